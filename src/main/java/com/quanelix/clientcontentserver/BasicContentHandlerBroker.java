/*
 * Adapts a BasicContentHandlerInterface to ContentHandlerBrokerInterface by forwarding each basic
 * document, annotation, bookmark, preference and save call to the wrapped handler unchanged. The
 * optional capabilities are not supported here: every is* flag answers false, and the notes,
 * users, redaction, cache and all-annotations methods return null without touching the handler.
 * The wrapped handler is fixed at construction and shared by all calls.
 */
package com.quanelix.clientcontentserver;

import com.quanelix.snapserv.servlet.ContentHandlerResult;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;

public class BasicContentHandlerBroker implements ContentHandlerBrokerInterface
{
  /**
   * The handler every delegating method forwards to; it stays null after the no-argument
   * constructor, so any forwarding call on such a broker throws NullPointerException.
   */
  private BasicContentHandlerInterface basicInterface;

  public BasicContentHandlerBroker()
  {
  }

  /**
   * Reports the runtime class of the wrapped handler, so the result is that handler's fully
   * qualified class name, not this broker's.
   */
  public String getInterfaceName()
  {
    return basicInterface.getClass().getName();
  }

  /**
   * Accepts an untyped handler; the cast throws ClassCastException if obj does not implement
   * BasicContentHandlerInterface, and a null obj is stored as null.
   */
  public BasicContentHandlerBroker(Object obj)
  {
    this((BasicContentHandlerInterface)obj);
  }

  public BasicContentHandlerBroker(BasicContentHandlerInterface basicInterface)
  {
    this.basicInterface = basicInterface;
  }

  public ContentHandlerResult getDocumentContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return basicInterface.getDocumentContent(input);
  }


  public ContentHandlerResult getAnnotationContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return basicInterface.getAnnotationContent(input);
  }

  public ContentHandlerResult saveClientPreferencesXML(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return basicInterface.saveClientPreferencesXML(input);
  }

  public ContentHandlerResult getClientPreferencesXML(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return basicInterface.getClientPreferencesXML(input);
  }

  public ContentHandlerResult getAvailableDocumentIds(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return basicInterface.getAvailableDocumentIds(input);
  }

  public ContentHandlerResult getBookmarkContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return basicInterface.getBookmarkContent(input);
  }

  public ContentHandlerResult getAnnotationNames(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return basicInterface.getAnnotationNames(input);
  }

  /**
   * The handler's own ContentHandlerResult is discarded here because the broker interface declares
   * this method void.
   */
  public void eventNotification(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    basicInterface.eventNotification(input);
  }

  public ContentHandlerResult getAnnotationProperties(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return basicInterface.getAnnotationProperties(input);
  }

  public ContentHandlerResult sendDocumentContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return basicInterface.sendDocumentContent(input);
  }

  public ContentHandlerResult saveDocumentComponentsAs(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return basicInterface.saveDocumentComponentsAs(input);
  }

  public ContentHandlerResult saveDocumentComponents(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return basicInterface.saveDocumentComponents(input);
  }

  public void saveAnnotationContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    basicInterface.saveAnnotationContent(input);
  }

  public void deleteAnnotation(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    basicInterface.deleteAnnotation(input);
  }

  public ContentHandlerResult publishDocument(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return basicInterface.publishDocument(input);
  }

  public ContentHandlerResult saveBookmarkContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return basicInterface.saveBookmarkContent(input);
  }

  /**
   * Always returns null, matching the false answer from isAllAnnotationsInterface, so a caller
   * that ignores the flag gets null rather than an exception.
   */
  public ContentHandlerResult getAllAnnotationsForDocument(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return null;
  }

  /**
   * Each of these capability flags is fixed at false for a basic broker, since none of them
   * consults the wrapped handler.
   */
  public boolean isAllAnnotationsInterface()
  {
    return false;
  }

  public boolean isCacheValidator()
  {
    return false;
  }

  public boolean isUsersAndGroups()
  {
    return false;
  }

  public boolean isRedactionInterface()
  {
    return false;
  }

  public boolean isDocumentNotesInterface()
  {
    return false;
  }

  /**
   * This and the following notes, user, redaction and cache methods return null and never reach
   * the wrapped handler.
   */
  public ContentHandlerResult getNotesPermissions(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return null;
  }

  public ContentHandlerResult getNotesTemplates(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return null;
  }

  public ContentHandlerResult getNotesContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return null;
  }

  public ContentHandlerResult getUsersAndGroups(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return null;
  }

  public ContentHandlerResult getCurrentUserName(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return null;
  }

  public ContentHandlerResult saveRedactionContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException
  {
    return null;
  }

  /**
   * The cache methods declare no checked exception, unlike the rest, so their only way to report
   * an outcome is the returned result, which here is null.
   */
  public ContentHandlerResult validateCache(BasicContentHandlerInput input)
  {
    return null;
  }

  public ContentHandlerResult invalidateSessionCache(BasicContentHandlerInput input)
  {
    return null;
  }

  public ContentHandlerResult invalidateAllCaches(BasicContentHandlerInput input)
  {
    return null;
  }

}
