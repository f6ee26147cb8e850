/*
 * Adapts the generic broker contract to a servlet-side content handler by wrapping one handler
 * object and forwarding calls to it. Each public operation first passes the incoming
 * BasicContentHandlerInput through translateInput, which builds a ContentHandlerInput. It then
 * invokes the same-named method on the wrapped handler, returns that result unchanged and lets any
 * FlexSnapSIAPIException propagate. Operations that belong to optional capabilities first check
 * with instanceof whether the wrapped handler also implements the matching interface, and return
 * null when it does not. The is-prefixed predicates expose those same checks, so callers can tell
 * an unsupported operation apart from a handler that returned null.
 */
package com.quanelix.snapserv.servlet;

import com.quanelix.clientcontentserver.BasicContentHandlerInput;
import com.quanelix.clientcontentserver.ContentHandlerBrokerInterface;

public class ServletContentHandlerBroker implements ContentHandlerBrokerInterface {
	/**
	 * The forwarding methods and getInterfaceName throw NullPointerException if this is null,
	 * while the capability methods and predicates treat null as implementing nothing, because
	 * instanceof on null is false.
	 */
	FlexSnapSIContentHandlerInterface mRealSIInterface;

	/**
	 * Accepts the untyped handler that the configurator passes in and casts it, so an object that
	 * does not implement FlexSnapSIContentHandlerInterface fails here with ClassCastException
	 * rather than on a later call.
	 */
	public ServletContentHandlerBroker(Object myInterface) {
		this((FlexSnapSIContentHandlerInterface)myInterface);
	}

	/**
	 * Reports the runtime class of the wrapped handler, not of this broker; wrapping a
	 * FileContentHandler yields that class's fully qualified name.
	 */
	public String getInterfaceName() {
		return mRealSIInterface.getClass().getName();
	}
	
	public ServletContentHandlerBroker(FlexSnapSIContentHandlerInterface myInterface) {
		mRealSIInterface = myInterface;
	}
	
	/**
	 * This is the single conversion point from the generic input to the servlet-layer input, and
	 * every forwarding method calls it once per request, so the handler never receives a
	 * BasicContentHandlerInput.
	 */
	public ContentHandlerInput translateInput(BasicContentHandlerInput basicInput) {
		return ContentHandlerInput.createFromBasic(basicInput);
	}
	
	/*------------- Document Content Retrieval methods----------------------*/
	
	/**
	 * Retrieves the document content from the wrapped content handler.
	 * @param input user parameters
	 */
	public ContentHandlerResult getDocumentContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException {

		return mRealSIInterface.getDocumentContent(translateInput(input));
	}


	public ContentHandlerResult getAnnotationContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException{
		return mRealSIInterface.getAnnotationContent(translateInput(input));
	}

	
	
	/**
	 * Saving and reading preferences are separate forwarded calls and the broker keeps nothing
	 * between them, so any state linking a save to a later read lives in the handler.
	 */
	public ContentHandlerResult saveClientPreferencesXML(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
		return mRealSIInterface.saveClientPreferencesXML(translateInput(input));
	}

	
	public ContentHandlerResult getClientPreferencesXML(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
		return mRealSIInterface.getClientPreferencesXML(translateInput(input));
	}
	
	public ContentHandlerResult getAvailableDocumentIds(BasicContentHandlerInput input) throws FlexSnapSIAPIException {

		return mRealSIInterface.getAvailableDocumentIds(translateInput(input));
	}

	public ContentHandlerResult getBookmarkContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException{
		return mRealSIInterface.getBookmarkContent(translateInput(input));
	}


	public ContentHandlerResult getAnnotationNames(BasicContentHandlerInput input) throws FlexSnapSIAPIException{
		return mRealSIInterface.getAnnotationNames(translateInput(input));
	}
	/**
	 * This and the other void operations give the caller no result, so a failure is signalled only
	 * by the handler throwing.
	 */
	public void eventNotification(BasicContentHandlerInput input) throws FlexSnapSIAPIException{
		mRealSIInterface.eventNotification(translateInput(input));
	}

	public ContentHandlerResult getAnnotationProperties(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
		return mRealSIInterface.getAnnotationProperties(translateInput(input));
	}


	public ContentHandlerResult sendDocumentContent(
			BasicContentHandlerInput input) throws FlexSnapSIAPIException {
		return mRealSIInterface.sendDocumentContent(translateInput(input));
	}


	public ContentHandlerResult saveDocumentComponentsAs(
			BasicContentHandlerInput input) throws FlexSnapSIAPIException {
		return mRealSIInterface.saveDocumentComponentsAs(translateInput(input));
	}


	public ContentHandlerResult saveDocumentComponents(
			BasicContentHandlerInput input) throws FlexSnapSIAPIException {
		return mRealSIInterface.saveDocumentComponents(translateInput(input));
	}


	public void saveAnnotationContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
		mRealSIInterface.saveAnnotationContent(translateInput(input));
	}


	public void deleteAnnotation(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
		mRealSIInterface.deleteAnnotation(translateInput(input));
	}


	public ContentHandlerResult publishDocument(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
		return mRealSIInterface.publishDocument(translateInput(input));
	}


	public ContentHandlerResult saveBookmarkContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
		return mRealSIInterface.saveBookmarkContent(translateInput(input));
	}

	
    /**
     * Get all annotations for a document
     * Required interface:  AllAnnotationsInterface
     * @param input user parameters
     * @return the handler's result, or null if the interface is not implemented
     */
    public ContentHandlerResult getAllAnnotationsForDocument(BasicContentHandlerInput input)  throws FlexSnapSIAPIException {
    	// The cast below is reached only after this check succeeds, so a handler without the
    	// capability yields null instead of a ClassCastException; the capability methods further
    	// down follow the same pattern.
    	if (mRealSIInterface instanceof AllAnnotationsInterface) {
    		AllAnnotationsInterface aaInterface = (AllAnnotationsInterface) mRealSIInterface;
    		return aaInterface.getAllAnnotationsForDocument(translateInput(input));
    	}
    	// Null here means the handler lacks the capability, not that the document has no
    	// annotations; isAllAnnotationsInterface tells the two apart.
    	return null;
    }
    
    /**
     * Uses the same test as getAllAnnotationsForDocument, so a true result guarantees that call
     * reaches the handler.
     */
    public boolean isAllAnnotationsInterface() {
    	return mRealSIInterface instanceof AllAnnotationsInterface;
    }

    
    

    /**
     * A true result means validateCache delegates; it says nothing about the invalidation methods,
     * which test for CacheInvalidator instead.
     */
    public boolean isCacheValidator() {
    	return mRealSIInterface instanceof CacheValidator;
    }
    
    /**
     * A true result covers both getUsersAndGroups and getCurrentUserName, which share this test.
     */
    public boolean isUsersAndGroups() {
    	return mRealSIInterface instanceof UsersAndGroupsInterface;
    }
    
    public boolean isRedactionInterface() {
    	return mRealSIInterface instanceof RedactionInterface;
    }
    
    /**
     * A true result covers all three notes methods, which share this test.
     */
    public boolean isDocumentNotesInterface() {
    	return mRealSIInterface instanceof DocumentNotesInterface;
    }
    
   
    
    /**
     * Returns the user's notes permissions
     * Required interface: DocumentNotesInterface
     * @param input user parameters
     */
    public ContentHandlerResult getNotesPermissions(BasicContentHandlerInput input) throws FlexSnapSIAPIException{
    	// Permissions, templates and content all depend on this one DocumentNotesInterface check,
    	// so through this broker a handler supports either all three notes operations or none.
    	if (mRealSIInterface instanceof DocumentNotesInterface) {
    		DocumentNotesInterface notesInterface = (DocumentNotesInterface) mRealSIInterface;
    		return notesInterface.getNotesPermissions(translateInput(input));
    	}
    	return null;
    }
    
    
    
    /**
     * Returns the notes templates available for the document
     * Required interface: DocumentNotesInterface
     * @param input user parameters
     */
    public ContentHandlerResult getNotesTemplates(BasicContentHandlerInput input) throws FlexSnapSIAPIException{
    	if (mRealSIInterface instanceof DocumentNotesInterface) {
    		DocumentNotesInterface notesInterface = (DocumentNotesInterface) mRealSIInterface;
    		return notesInterface.getNotesTemplates(translateInput(input));
    	}
    	return null;

    }
    
    
    /**
     * The content of a specific notes section
     * Required interface: DocumentNotesInterface
     * @param input user parameters
     */
    public ContentHandlerResult getNotesContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException{

    	if (mRealSIInterface instanceof DocumentNotesInterface) {
    		DocumentNotesInterface notesInterface = (DocumentNotesInterface) mRealSIInterface;
    		return notesInterface.getNotesContent(translateInput(input));
    	}
    	return null;

    }
    
    

    /**
     * Return all users and groups
     * Required interface: UsersAndGroupsInterface
     */

    public ContentHandlerResult getUsersAndGroups(BasicContentHandlerInput input) throws FlexSnapSIAPIException{
    	// Same guard as getCurrentUserName, so the two user lookups are available together or not
    	// at all.
    	if (mRealSIInterface instanceof UsersAndGroupsInterface) {
    		UsersAndGroupsInterface usersInterface = (UsersAndGroupsInterface) mRealSIInterface;
    		return usersInterface.getUsersAndGroups(translateInput(input));
    	}
    	return null;
    }
    
    
    
    /**
     * Return current user name
     * Required interface: UsersAndGroupsInterface
     */

    public ContentHandlerResult getCurrentUserName(BasicContentHandlerInput input) throws FlexSnapSIAPIException{

    	if (mRealSIInterface instanceof UsersAndGroupsInterface) {
    		UsersAndGroupsInterface usersInterface = (UsersAndGroupsInterface) mRealSIInterface;
    		return usersInterface.getCurrentUserName(translateInput(input));
    	}
    	return null;
    }

    
    /**
     * Saving of user's redactions
     * Required interface: RedactionInterface
     * @param input user parameters
     */
    public ContentHandlerResult saveRedactionContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException{
    	if (mRealSIInterface instanceof RedactionInterface) {
    		// Reached only when isRedactionInterface would return true; otherwise the redactions
    		// are not passed on and null is returned.
    		RedactionInterface redactor = (RedactionInterface) mRealSIInterface;
    		return redactor.saveRedactionContent(translateInput(input));
    	}
    	return null;
    }
    
    
    
    /**
     * Validate client cache status
     * Required interface: CacheValidator
     * @param input user parameters
     */
    public ContentHandlerResult validateCache(BasicContentHandlerInput input){
    	// Unlike the forwarding methods above, this and both invalidation methods declare no
    	// FlexSnapSIAPIException.
    	if (mRealSIInterface instanceof CacheValidator) {
    		CacheValidator validator = (CacheValidator) mRealSIInterface;
    		return validator.validateCache(translateInput(input));
    	}
    	return null;
    }
    
  
    
    /**
     * Invalidate cache associated with current client session
     * Required interface: CacheInvalidator
     * @param input user parameters
     */
    public ContentHandlerResult invalidateSessionCache(BasicContentHandlerInput input){
    	// Relies on CacheInvalidator, a different interface from the CacheValidator that
    	// isCacheValidator tests, so that predicate does not predict whether this call delegates.
    	if (mRealSIInterface instanceof CacheInvalidator) {
    		CacheInvalidator invalidator = (CacheInvalidator) mRealSIInterface;
    		return invalidator.invalidateSessionCache(translateInput(input));
    	}
    	return null;
    }
    /**
     * Invalidate cache associated with all client sessions
     * Required interface: CacheInvalidator
     * @param input user parameters
     */
    public ContentHandlerResult invalidateAllCaches(BasicContentHandlerInput input){
    	// Same guard as invalidateSessionCache; the two differ only in which handler method runs.
    	if (mRealSIInterface instanceof CacheInvalidator) {
    		CacheInvalidator invalidator = (CacheInvalidator) mRealSIInterface;
    		return invalidator.invalidateAllCaches(translateInput(input));
    	}
    	return null;
    }
}
