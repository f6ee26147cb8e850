/*
 * A Hashtable used as a typed parameter bag passed into content handlers: each setter stores a
 * value under one of the static key objects and the matching getter reads it back with a cast.
 * Most setters ignore null, so calling them with null leaves any earlier value in place instead of
 * clearing it. Getters return null for absent keys, except getDocumentFormat and mergeAnnotations,
 * which fall back to -1 and false.
 */
package com.quanelix.clientcontentserver;

import com.quanelix.snapserv.servlet.AnnotationLayer;

import java.io.File;
import java.util.Hashtable;

public class BasicContentHandlerInput extends Hashtable
{
  /**
   * Each key is a distinct new Object(), so Hashtable lookups match it only by identity and no
   * String key put into this table can collide with it.
   */
  public static final Object KEY_CACHE_ACTION  = new Object();
  /**
   * Unlike the identity keys, these two values are Strings, so a separately built equal string
   * also matches them under equals.
   */
  public static final Object VALUE_CACHE_ACTION_GET = "VALUE_CACHE_ACTION_GET";
  public static final Object VALUE_CACHE_ACTION_PUT =  "VALUE_CACHE_ACTION_PUT";
  public static final Object KEY_CLIENT_INSTANCE_ID = new Object();
  public static final Object KEY_CLIENT_PREFERENCES_XML = new Object();
  public static final Object KEY_DOCUMENT_ID = new Object();
  public static final Object KEY_DOCUMENT_DISPLAY_NAME = new Object();
  public static final Object KEY_ANNOTATION_ID = new Object();
  public static final Object KEY_HTTP_SERVLET_REQUEST = new Object();
  public static final Object KEY_MERGE_ANNOTATIONS = new Object();
  public static final Object KEY_DOCUMENT_CONTENT = new Object();
  public static final Object KEY_DOCUMENT_FORMAT = new Object();
  public static final Object KEY_DOCUMENT_FILE = new Object();
  public static final Object KEY_BOOKMARK_CONTENT = new Object();
  public static final Object KEY_NOTES_CONTENT = new Object();
  public static final Object KEY_ANNOTATION_CONTENT = new Object();
  public static final Object KEY_ANNOTATION_LAYERS = new Object();
  public static final Object KEY_STAMP_STATUS = new Object();
  public static final Object KEY_ANNOTATION_PROPERTIES = new Object();

  public String getClientInstanceId()
  {
    return (String)get(KEY_CLIENT_INSTANCE_ID);
  }

  public String getDocumentId()
  {
    return (String)get(KEY_DOCUMENT_ID);
  }

  public String getAnnotationId()
  {
    return (String)get(KEY_ANNOTATION_ID);
  }

  /**
   * Returns -1 when no format was set; a value of another type put under the key by a raw put
   * would throw ClassCastException here.
   */
  public int getDocumentFormat()
  {
    Integer integerObject = (Integer)get(KEY_DOCUMENT_FORMAT);
    if (integerObject != null)
    {
      return integerObject.intValue();
    }
    return -1;
  }

  public void setDocumentDisplayName(String displayName)
  {
    if(displayName != null)
    {
      put(KEY_DOCUMENT_DISPLAY_NAME, displayName);
    }
  }

  public String getDocumentDisplayName()
  {
    return (String)get(KEY_DOCUMENT_DISPLAY_NAME);
  }

  /**
   * A missing flag reads as false, so this answers true only after setMergeAnnotations(true) or an
   * equal Boolean put directly.
   */
  public boolean mergeAnnotations()
  {
    Boolean mergeObject = (Boolean)get(KEY_MERGE_ANNOTATIONS);
    if (mergeObject != null)
    {
      return mergeObject.booleanValue();
    }
    return false;
  }

  public byte[] getDocumentContent()
  {
    return (byte[])get(KEY_DOCUMENT_CONTENT);
  }

  public File getDocumentFile()
  {
    return (File)get(KEY_DOCUMENT_FILE);
  }

  public byte[] getAnnotationContent()
  {
    return (byte[])get(KEY_ANNOTATION_CONTENT);
  }

  public byte[] getBookmarkContent()
  {
    return (byte[])get(KEY_BOOKMARK_CONTENT);
  }

  public byte[] getNotesContent()
  {
    return (byte[])get(KEY_NOTES_CONTENT);
  }

  /**
   * The null check matters because Hashtable.put throws NullPointerException on a null value; the
   * same guard appears in the other null-checked setters.
   */
  public void setClientInstanceId(String clientInstanceId)
  {
    if (clientInstanceId != null)
    {
      put(KEY_CLIENT_INSTANCE_ID, clientInstanceId);
    }
  }

  /**
   * No null guard here: passing null makes Hashtable.put throw NullPointerException, as it does in
   * setAnnotationId, setAnnotationProperties and setStampStatus.
   */
  public void setClientPreferencesXML(String xml)
  {
    put(KEY_CLIENT_PREFERENCES_XML, xml);
  }

  public String getClientPreferencesXML()
  {
    return (String)get(KEY_CLIENT_PREFERENCES_XML);
  }

  public void setDocumentId(String documentId)
  {
    if (documentId != null)
    {
      put(KEY_DOCUMENT_ID, documentId);
    }
  }

  public void setAnnotationId(String annotationId)
  {
    put(KEY_ANNOTATION_ID, annotationId);
  }

  public void setHttpServletRequest(Object httpServletRequest)
  {
    if (httpServletRequest != null)
    {
      put(KEY_HTTP_SERVLET_REQUEST, httpServletRequest);
    }
  }

  /**
   * Boxes the flag so it can be a Hashtable value; mergeAnnotations unboxes it.
   */
  public void setMergeAnnotations(boolean mergeAnnotations)
  {
    put(KEY_MERGE_ANNOTATIONS, new Boolean(mergeAnnotations));
  }

  public void setDocumentContent(byte[] content)
  {
    if (content != null)
    {
      put(KEY_DOCUMENT_CONTENT, content);
    }
  }

  /**
   * Stores the key even for -1, which getDocumentFormat then cannot tell apart from an unset
   * format.
   */
  public void setDocumentFormat(int format)
  {
    put(KEY_DOCUMENT_FORMAT, new Integer(format));
  }

  public void setDocumentFile(File contentFile)
  {
    if (contentFile != null)
    {
      put(KEY_DOCUMENT_FILE, contentFile);
    }
  }

  public void setAnnotationContent(byte[] annContent)
  {
    if (annContent != null)
    {
      put(KEY_ANNOTATION_CONTENT, annContent);
    }
  }

  public void setBookmarkContent(byte[] bookmarkContent)
  {
    if (bookmarkContent != null)
    {
      put(KEY_BOOKMARK_CONTENT, bookmarkContent);
    }
  }

  public void setNotesContent(byte[] notesContent)
  {
    if (notesContent != null)
    {
      put(KEY_NOTES_CONTENT, notesContent);
    }
  }

  /**
   * The array is stored by reference, so later changes to its elements show through
   * getAnnotationLayers.
   */
  public void setAnnotationLayers(AnnotationLayer[] layers) {
    if (layers != null) {
      put(KEY_ANNOTATION_LAYERS, layers);
    }
  }

  public AnnotationLayer[] getAnnotationLayers() {
    return (AnnotationLayer[]) get(KEY_ANNOTATION_LAYERS);
  }

  public void setAnnotationProperties(Hashtable props) {
    put(KEY_ANNOTATION_PROPERTIES, props);
  }

  public Hashtable getAnnotationProperties() {
    return (Hashtable) get(KEY_ANNOTATION_PROPERTIES);
  }
  
  public void setStampStatus(String stampStatus) {
    put(KEY_STAMP_STATUS, stampStatus);
  }
  
  public String getStampStatus() {
    return (String) get(KEY_STAMP_STATUS);
  }

}
