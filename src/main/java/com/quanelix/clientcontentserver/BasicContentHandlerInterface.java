package com.quanelix.clientcontentserver;

import com.quanelix.snapserv.servlet.ContentHandlerResult;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;

/**
 * Extends FlexSnapSISaverInterface, so implementors also supply the save and publish methods the
 * broker forwards. The broker does not forward hasAnnotations. It discards the results of
 * eventNotification and deleteAnnotation.
 */
public interface BasicContentHandlerInterface extends FlexSnapSISaverInterface
{
  /**
   * Interface fields are implicitly public static final. The levels rise in steps of 10, from
   * PERM_HIDDEN at 0 to PERM_DELETE at 80.
   */
  Integer PERM_HIDDEN =          new Integer(  0 );
  Integer PERM_REDACTION =       new Integer( 10 );
  Integer PERM_PRINT_WATERMARK = new Integer( 20 );
  Integer PERM_VIEW_WATERMARK =  new Integer( 30 );
  Integer PERM_VIEW =            new Integer( 40 );
  Integer PERM_PRINT =           new Integer( 50 );
  Integer PERM_CREATE =          new Integer( 60 );
  Integer PERM_EDIT =            new Integer( 70 );
  Integer PERM_DELETE =          new Integer( 80 );

  /**
   * retrieves the content of the document given by the input.
   */
  public ContentHandlerResult getDocumentContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  /**
   * notifies the handler of an event concerning a document.
   */
  public ContentHandlerResult eventNotification(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  /**
   * Annotation calls read the document and annotation ids from the input's keyed entries.
   */
  public ContentHandlerResult getAnnotationNames(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult getAnnotationContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult getAnnotationProperties(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  /**
   * deletes an annotation based on the annotation id.
   */
  public ContentHandlerResult deleteAnnotation(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  /**
   * retrieves the bookmark content
   */
  public ContentHandlerResult getBookmarkContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  /**
   * sends a document content to an output stream given a document id
   * which can be retrived using objectInput.getDocumentId()
   */
  public ContentHandlerResult sendDocumentContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  /**
   * returns true if the given document has annotations, false if not.
   */
  public boolean hasAnnotations(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  /**
   * The save counterpart reads its XML from the KEY_CLIENT_PREFERENCES_XML entry of the input.
   */
  public ContentHandlerResult getClientPreferencesXML(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult saveClientPreferencesXML(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult getAvailableDocumentIds(BasicContentHandlerInput input) throws FlexSnapSIAPIException;
}
