package com.quanelix.snapserv.servlet;

/**
 * Enables the independent management of the FlexSnapSI cache. This becomes
 * useful during interactive viewing of documents when the Client may be aware
 * (through user interaction) that a change to the content has been made. An
 * example would be if a user deleted content in an xml file for which this
 * content retriever is responsible. The user must then tell the client that the
 * file has changed and then the cache must be invalidated in order to simulate
 * a document load.
 * <p>
 * In general, this interface has nothing to do with reading from or writing to
 * files. The only thing it deals with is the caching mechanism. (Note: all of
 * the caching purpose is to avoid file i/o.
 */
public interface CacheInvalidator {

    /**
     * Invalidates all caches.
     * <p>
     * There are many reasons for invalidating all caches. A typical situation
     * might be when a server wide cleanup script is run and the entire cache is
     * to be cleared.
     *
     * @param input contains all primary components needed for the method.
     * @result In general, this is only generated if there is an error. Normally,
     * an empty Hashtable will be returned.
     */
    ContentHandlerResult invalidateAllCaches(ContentHandlerInput input);

    /**
     * Invalidate the individual client cache.
     * <p>
     * This is put into place for the possible use of an external event
     * indicating that a files internals have been changed. In this case we dont
     * know exactly what to invalidate but we know that a change to the file has
     * been made and we know what file has been changed.
     *
     * @param input contains all primary components necessary for this method.
     * @result In general, this is only generated if there is an error. Normally,
     * an empty Hashtable will be returned.
     */
    ContentHandlerResult invalidateSessionCache(ContentHandlerInput input);
}
