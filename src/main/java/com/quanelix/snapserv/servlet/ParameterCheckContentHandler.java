/*
 * Wraps content and saver operations of FileContentHandler with checks that report missing input
 * values, then delegates unchanged to the superclass. A missing value only prints a stack trace;
 * the request still proceeds, so results and exceptions are those of FileContentHandler. Most
 * methods check only the client instance id; deleteAnnotation and getDocumentContent also check
 * their document-specific keys, and init checks nothing.
 */
package com.quanelix.snapserv.servlet;

import javax.servlet.ServletConfig;

/**
 * This class checks that the required values in the input parameter are set and
 * prints a stack trace for each one that is missing. You usually use this to test
 * if you are setting the parameters correctly in the client
 */
public class ParameterCheckContentHandler extends FileContentHandler implements
		FlexSnapSIContentHandlerInterface, FlexSnapSISaverInterface
{
	/**
	 * Throwing and catching locally makes the printed trace show which handler method found the
	 * gap, while the caller never sees an exception. A value counts as missing whenever get
	 * returns null for the key.
	 */
	private void checkForNull(ContentHandlerInput pInput, Object pParam){
		Object o = pInput.get( pParam);
		try
		{
			if ( o == null)
			{
				throw new Exception(
						pParam + " parameter is null " );
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	/* So we can see what was set */
	@Override
	public ContentHandlerResult deleteAnnotation(
		ContentHandlerInput pInput ) throws FlexSnapSIAPIException
	{
	    // Deletion checks three keys, the most of any method here; each is reported on its own, so
	    // one request may print several traces.
	    checkForNull( pInput, ContentHandlerInput.KEY_CLIENT_INSTANCE_ID );
	    checkForNull( pInput, ContentHandlerInput.KEY_ANNOTATION_ID );
	    checkForNull( pInput, ContentHandlerInput.KEY_DOCUMENT_ID );
	    
        return super.deleteAnnotation( pInput );
	}
	@Override
	public ContentHandlerResult getAnnotationContent(
		ContentHandlerInput pInput ) throws FlexSnapSIAPIException
	{
		checkForNull( pInput, ContentHandlerInput.KEY_CLIENT_INSTANCE_ID );
		// Only the client instance id is checked before delegating.
		return super.getAnnotationContent( pInput );
	}
	
	@Override
	public ContentHandlerResult getAnnotationNames(
		ContentHandlerInput pInput ) throws FlexSnapSIAPIException
	{
		// Same single check as the other annotation reads.
		checkForNull( pInput, ContentHandlerInput.KEY_CLIENT_INSTANCE_ID );
		return super.getAnnotationNames( pInput );
	}
	@Override
	public ContentHandlerResult getAnnotationProperties(
		ContentHandlerInput pInput ) throws FlexSnapSIAPIException
	{
		checkForNull( pInput, ContentHandlerInput.KEY_CLIENT_INSTANCE_ID );
		return super.getAnnotationProperties( pInput );
	}
	@Override
	public ContentHandlerResult getAvailableDocumentIds(
		ContentHandlerInput pInput ) throws FlexSnapSIAPIException
	{
		// Listing ids needs no document key, so only the client instance id is checked.
		checkForNull( pInput, ContentHandlerInput.KEY_CLIENT_INSTANCE_ID );
		return super.getAvailableDocumentIds( pInput );
	}
	@Override
	public ContentHandlerResult getBookmarkContent( ContentHandlerInput pInput ) throws FlexSnapSIAPIException
	{
		checkForNull( pInput, ContentHandlerInput.KEY_CLIENT_INSTANCE_ID );
		return super.getBookmarkContent( pInput );
	}
	@Override
	public ContentHandlerResult getClientPreferencesXML(
			ContentHandlerInput pInput ) throws FlexSnapSIAPIException
	{
		checkForNull( pInput, ContentHandlerInput.KEY_CLIENT_INSTANCE_ID );
		return super.getClientPreferencesXML( pInput );
	}
	@Override
	public ContentHandlerResult getDocumentContent(
		ContentHandlerInput pInput ) throws FlexSnapSIAPIException
	{
		checkForNull( pInput, ContentHandlerInput.KEY_CLIENT_INSTANCE_ID );
		// The client instance id is checked first and the document id second, so their traces
		// print in that order.
		checkForNull( pInput, ContentHandlerInput.KEY_DOCUMENT_ID );
		return super.getDocumentContent( pInput );
	}
	@Override
	public boolean hasAnnotations(
		ContentHandlerInput pInput ) throws FlexSnapSIAPIException
	{
		checkForNull( pInput, ContentHandlerInput.KEY_CLIENT_INSTANCE_ID );
		return super.hasAnnotations( pInput );
	}
	@Override
	public void init(ServletConfig pConfig) throws FlexSnapSIAPIException
	{
		// No check here; initialisation is left wholly to FileContentHandler.
		super.init( pConfig );
	}
	@Override
	public ContentHandlerResult saveClientPreferencesXML(ContentHandlerInput pInput) throws FlexSnapSIAPIException
	{
		checkForNull( pInput, ContentHandlerInput.KEY_CLIENT_INSTANCE_ID );
		return super.saveClientPreferencesXML( pInput );
	}
	
	@Override
	public ContentHandlerResult sendDocumentContent(ContentHandlerInput pInput) throws FlexSnapSIAPIException
	{
		checkForNull( pInput, ContentHandlerInput.KEY_CLIENT_INSTANCE_ID );
		// Sending and publishing below check only the client instance id, then hand the input on
		// unchanged.
		return super.sendDocumentContent( pInput );
	}
	
	@Override
	public ContentHandlerResult publishDocument(ContentHandlerInput pInput) throws FlexSnapSIAPIException
	{
		checkForNull( pInput, ContentHandlerInput.KEY_CLIENT_INSTANCE_ID );
		return super.publishDocument( pInput );
	}
	
	
	// FlexSnapSISaverInterface Methods
	@Override
	public ContentHandlerResult saveAnnotationContent(
		ContentHandlerInput pInput ) throws FlexSnapSIAPIException
	{
		// Saver methods follow the same pattern: one check on the client instance id, then
		// delegate.
		checkForNull( pInput, ContentHandlerInput.KEY_CLIENT_INSTANCE_ID );
		return super.saveAnnotationContent( pInput );
	}
	@Override
	public ContentHandlerResult saveBookmarkContent(ContentHandlerInput input) throws FlexSnapSIAPIException
	{
		checkForNull( input, ContentHandlerInput.KEY_CLIENT_INSTANCE_ID );
		return super.saveBookmarkContent( input );
	}
	@Override
	public ContentHandlerResult saveDocumentComponents( ContentHandlerInput pInput ) throws FlexSnapSIAPIException
	{
		checkForNull( pInput, ContentHandlerInput.KEY_CLIENT_INSTANCE_ID );
		return super.saveDocumentComponents( pInput );
	}
	@Override
	public ContentHandlerResult saveDocumentComponentsAs( ContentHandlerInput pInput ) throws FlexSnapSIAPIException
	{
		checkForNull( pInput, ContentHandlerInput.KEY_CLIENT_INSTANCE_ID );
		return super.saveDocumentComponentsAs( pInput );
	}
	
	@Override
	public ContentHandlerResult saveDocumentContent( ContentHandlerInput pInput ) throws FlexSnapSIAPIException
	{
		checkForNull( pInput, ContentHandlerInput.KEY_CLIENT_INSTANCE_ID );
		// Last of the saver overrides; like the rest, a missing client instance id is only printed
		// and the save still runs.
		return super.saveDocumentContent( pInput );
	}
	

}
