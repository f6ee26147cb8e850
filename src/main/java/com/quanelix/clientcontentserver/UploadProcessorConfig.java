/*
 * Holds the settings that control how uploads are saved: cache clearing, PDF page extraction, JPEG
 * quality, annotation format and its output properties, and the temp directory.
 * UploadProcessorConfigurator.readParameters fills an instance from server parameters. The temp
 * directory is static, so one value is shared by all instances. Output properties stay null until
 * loadOutputFormatProperties or the setter runs.
 */
package com.quanelix.clientcontentserver;

import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class UploadProcessorConfig {
	private boolean mClearCacheOnSave = true;
	/**
	 * Static, yet set through an instance method, so the last successful setTmpDir applies to
	 * every instance; null means the OS default temp directory is used.
	 */
	private static String gTmpDir = null;
	private boolean mExtractPDFPages = true;
	private int mJpegSaveQuality = DEFAULT_JPEG_SAVE_QUALITY;
	/**
	 * 0 is the value UploadProcessorConfigurator maps from "Quanelix".
	 */
	private int mAnnotationOutputFormat = 0;
	/**
	 * Null until loadOutputFormatProperties or setOutputFormatProperties is called.
	 */
	private Properties mOutputFormatProperties;
	private String mRetrievalServletName;
	
	private static final int DEFAULT_JPEG_SAVE_QUALITY = 50;
	
	/**
	 * A null path and any Throwable from loading, including errors, both lead to the shared
	 * default properties, so after this call the field is never left unset.
	 */
	public void loadOutputFormatProperties(String outputConfigPath) {
	    // read the properties file, falling back to the default output properties
	    if (outputConfigPath != null)
	    {
	    	try {
	    		mOutputFormatProperties = ClientServerIO.loadProperties(outputConfigPath);
	    	} catch (Throwable t) {
	    		mOutputFormatProperties = DefaultOutputProperties.getInstance();
	    	}
	    }
	    else
	    {
    		mOutputFormatProperties = DefaultOutputProperties.getInstance();	        
	    }
	}
	
	public boolean isClearCacheOnSave() {
		return mClearCacheOnSave;
	}
	public void setClearCacheOnSave(boolean pclearCacheOnSave) {
		mClearCacheOnSave = pclearCacheOnSave;
	}
	public static String getTmpDir() {
		return gTmpDir;
	}
	/**
	 * Rejects null, missing or unwritable directories by returning early, so a bad value leaves
	 * the previous directory in place.
	 */
	public void setTmpDir(String pTmpDir) {
		
		if (pTmpDir == null) {
			return;
		}
		
		Logger logger = Logger.getInstance();
		
		File tempDir = new File(pTmpDir);
		if (tempDir.exists() == false) {
			logger.log(Logger.SEVERE, "The directory configured by the 'tmpDir' param, '" + 
					pTmpDir + "', does not exist. The server will use the default temp directory as " +
					"assigned by the OS.");
			return;
		}
		
		try {
			// Checks that the directory is writable by creating a throwaway file in it and
			// deleting it at once.
			File tempFile = File.createTempFile("tmp", "tmp", tempDir);
			tempFile.delete();
		} catch (IOException ioe) {
			logger.log(Logger.SEVERE, "Error Establishing " + pTmpDir + " as a temp directory, " + 
					ioe.getMessage());
			return;
		}
		
		// Only reached once the directory exists and the probe file was created.
		gTmpDir = pTmpDir;
	}
	public boolean isExtractPDFPages() {
		return mExtractPDFPages;
	}
	public void setExtractPDFPages(boolean pExtractPDFPages) {
		mExtractPDFPages = pExtractPDFPages;
	}

	public int getJpegSaveQuality() {
		return mJpegSaveQuality;
	}

	public void setJpegSaveQuality(int pJpegSaveQuality) {
		// No range check is done here; the value is stored as given.
		mJpegSaveQuality = pJpegSaveQuality;
	}

	public int getAnnotationFormat() 
	{
		return mAnnotationOutputFormat;
	}

	public void setAnnotationFormat(int annFormat)
	{
		mAnnotationOutputFormat = annFormat;
	}
	
	/**
	 * retrieves the properties for the format which annotations will be saved in.
	 * the properties are loaded via loadOutputFormatProperties(String)
	 * @return the annotation output format properties
	 */
	public Properties getOutputFormatProperties()
	{
	    return mOutputFormatProperties;
	}
	
	public void setOutputFormatProperties(Properties pOutputFormatProperties) {
		mOutputFormatProperties = pOutputFormatProperties;
	}

	public String getRetrievalServletName() {
		return mRetrievalServletName;
	}

	public void setRetrievalServletName(String pRetrievalServletName) {
		mRetrievalServletName = pRetrievalServletName;
	}
}
