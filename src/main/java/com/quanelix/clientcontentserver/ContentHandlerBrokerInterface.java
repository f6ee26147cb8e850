/*
 * Contract through which callers reach a content handler: the basic document, annotation,
 * bookmark, preference and save operations taking a BasicContentHandlerInput, plus capability
 * flags and the optional operations an implementation may answer. BasicContentHandlerBroker
 * implements it by forwarding the basic operations and answering false to every flag and null to
 * every optional operation.
 */
package com.quanelix.clientcontentserver;

import com.quanelix.snapserv.servlet.ContentHandlerResult;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;

/**
 * This interface is similar to the BasicContentHandlerInterface but provides methods for identifying
 * whether the interface is a certain type that can perform extra tasks.
 */
public interface ContentHandlerBrokerInterface
{
  /**
   * BasicContentHandlerBroker returns the class name of the wrapped handler rather than its own.
   */
  public String getInterfaceName();

  public ContentHandlerResult getDocumentContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult getAnnotationContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult saveClientPreferencesXML(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult getClientPreferencesXML(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult getAvailableDocumentIds(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult getBookmarkContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult getAnnotationNames(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  /**
   * Declared void, so an implementation that wraps a handler returning a result must drop it, as
   * BasicContentHandlerBroker does.
   */
  public void eventNotification(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult getAnnotationProperties(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult sendDocumentContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult saveDocumentComponentsAs(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult saveDocumentComponents(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public void saveAnnotationContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public void deleteAnnotation(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult publishDocument(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult saveBookmarkContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  /**
   * From here down, BasicContentHandlerBroker returns null without consulting its handler, so a
   * caller of a basic broker must accept null results.
   */
  public ContentHandlerResult getAllAnnotationsForDocument(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  /**
   * Capability flags; BasicContentHandlerBroker answers false to all five.
   */
  public boolean isAllAnnotationsInterface();

  public boolean isCacheValidator();

  public boolean isUsersAndGroups();
  
  public boolean isRedactionInterface();

  public boolean isDocumentNotesInterface();

  /**
   * The three notes methods each return null in BasicContentHandlerBroker.
   */
  public ContentHandlerResult getNotesPermissions(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult getNotesTemplates(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult getNotesContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult getUsersAndGroups(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult getCurrentUserName(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  public ContentHandlerResult saveRedactionContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException;

  /**
   * These three cache methods declare no FlexSnapSIAPIException, so an implementation cannot throw
   * that checked exception from them.
   */
  public ContentHandlerResult validateCache(BasicContentHandlerInput input);

  public ContentHandlerResult invalidateSessionCache(BasicContentHandlerInput input);

  public ContentHandlerResult invalidateAllCaches(BasicContentHandlerInput input);
}
