/*
 * Times code blocks in the content server by printing how long a step took. Callers pass one of
 * the label constants and an elapsed time in milliseconds to logTimeStamp. It stamps the line with
 * the current date and prints the duration in seconds to standard output. All calls share one
 * static formatter, and the method is synchronized to protect it.
 */
package com.quanelix.clientcontentserver;

import com.quanelix.common.utils.DefaultLogWriter;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * This class provides an easy way for logging the time elapsed between
 * different blocks of code within the methods of the content server.
 * 
 */
public class TimeStamp {
    /**
     * Fixed labels naming the ContentHandler operation being timed, so every line for one
     * operation carries the same text.
     */
    public static final String CONTENT_HANDLER_GET_DOCUMENT_CONTENT = "ContentHandler getDocumentContent()";
    public static final String CONTENT_HANDLER_GET_ANNOTATION_NAMES = "ContentHandler getAnnotationNames()";
    public static final String CONTENT_HANDLER_GET_ANNOTATION_CONTENT = "ContentHandler getAnnotationContent()";
    public static final String CONTENT_HANDLER_GET_ANNOTATION_PROPERTIES = "ContentHandler getAnnotationProperties()";
    public static final String CONTENT_HANDLER_DELETE_ANNOTATION = "ContentHandler deleteAnnotation()";
    public static final String CONTENT_HANDLER_RENAME_ANNOTATION = "ContentHandler renameAnnotation()";
    public static final String CONTENT_HANDLER_GET_BOOKMARK_CONTENT = "ContentHandler getBookmarkContent()";
    public static final String CONTENT_HANDLER_GET_NOTES_CONTENT = "ContentHandler getNotesContent()";
    public static final String CONTENT_HANDLER_GET_NOTES_TEMPLATES = "ContentHandler getNotesTemplates()";
    public static final String CONTENT_HANDLER_SEND_DOCUMENT = "ContentHandler sendDocument()";
    public static final String CONTENT_HANDLER_GET_CLIENT_PREFERENCES = "ContentHandler getClientPreferencesXML()";
    public static final String CONTENT_HANDLER_SAVE_CLIENT_PREFERENCES = "ContentHandler saveClientPreferencesXML()";
    public static final String CONTENT_HANDLER_GET_AVAILABLE_DOCUMENT_IDS = "ContentHandler getAvailableDocumentIds()";
    public static final String CONTENT_HANDLER_SAVE_BOOKMARK_CONTENT = "ContentHandler saveBookmarkContent()";    
    public static final String CONTENT_HANDLER_SAVE_DOCUMENT_COMPONENTS = "ContentHandler saveDocumentComponents()";
    public static final String CONTENT_HANDLER_SAVE_DOCUMENT_COMPONENTS_AS = "ContentHandler saveDocumentComponentsAs()";
    public static final String CONTENT_HANDLER_SAVE_ANNOTATION_CONTENT = "ContentHandler saveAnnotationContent()";
    public static final String CONTENT_HANDLER_PUBLISH_DOCUMENT = "ContentHandler publishDocument()";
	   
	/**
	 * Prints at most three decimals, drops trailing zeros and leaves out a leading zero, so 0.25
	 * prints as ".25".
	 */
	private static final DecimalFormat TIMESTAMP_DURATION_FORMAT = new DecimalFormat( "#.###" );
    
    /**
     * DecimalFormat is not thread-safe, so the method is synchronized to keep concurrent callers
     * from corrupting the shared formatter.
     */
    public static synchronized void logTimeStamp(String message, long duration)
    {
        String dateStr = DefaultLogWriter.gDateFormat.format(Calendar.getInstance().getTime());
        // The duration is taken as milliseconds and divided by 1000.0 to get fractional seconds,
        // so 1234 becomes "1.234 seconds." and 250 becomes ".25 seconds.".
        String durationString = TIMESTAMP_DURATION_FORMAT.format(duration / 1000.0) + " seconds.";
        // Goes straight to standard output, not through a Logger instance.
        System.out.println(dateStr + " TimeStamp: " + message + " " + durationString);
	}
}
