package com.quanelix.common.utils;

/**
 * A collection of configuration parameters that are used to control HTTP image I/O behavior.
 */
public abstract class IOConfig {

    /**
     * These read static constants declared below. That is legal because static finals are
     * initialized before any instance exists.
     */
    protected String mRetrievalServletPathStem = DEFAULT_RETRIEVAL_SERVLET_PATH_STEM;
    protected String mUploadServletPathStem = DEFAULT_UPLOAD_SERVLET_PATH_STEM;

    private static final String DEFAULT_RETRIEVAL_SERVLET_PATH_STEM = "/ResponseServer";    // stem of URL for image retrieval servlet
    private static final String DEFAULT_UPLOAD_SERVLET_PATH_STEM = "/RequestServer";         // stem of URL for image upload/requesting servlet
    private static final int DEFAULT_MAX_CLIENT_CACHE_PAGES = 10; // max number of pages cached on the client

    /**
     * Subclasses set these protected fields directly. This class has no setters.
     */
    protected boolean mFixToolkitImages = true;
    protected boolean xmlImageRequest = false;
    protected boolean mPostHttpRequests = true;
    protected int mMaxCachePages = DEFAULT_MAX_CLIENT_CACHE_PAGES;                            // max number of pages cached on the client


    public boolean fixToolkitImages() {
        return mFixToolkitImages;
    }

    public int getMaxClientCachePages() {
        return mMaxCachePages;
    }

    /**
     * @return true if image pages should be requested with XML.
     */
    public boolean getImageWithXML() {
        return xmlImageRequest;
    }

    /**
     *
     * @return true if HTTP requests should be posted.
     */
    public boolean postHttpRequests() {
        return mPostHttpRequests;
    }


    /**
     * Returns a path stem such as "/RequestServer", not a full URL.
     */
    public String getUploadServletName() {
        return mUploadServletPathStem;
    }

    public String getRetrievalServletName() {
        return mRetrievalServletPathStem;
    }

}
