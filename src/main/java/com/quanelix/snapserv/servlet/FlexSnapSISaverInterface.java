package com.quanelix.snapserv.servlet;

/**
 * This interface supports the save functionality in FlexSnapSI. These methods
 * (or some kind of method similar to the idea) apply to the new parts of UI in
 * FlexSnapSI that support modals for saving of document content.
 * <p/>
 * <P>NOTE: Depending on the saver that is broken into, you might need to do additional
 * things to actually cause the file to be saved out to the file system
 * (local, webdav, db, etc.). For example, if the code uses the ByteCompiler, it is
 * necessary to pass that InputStream object to your storage mechanisms. It is
 * up to the user to make sure that things like "ServerFileDialogHelper" are
 * used. If none are used, it is up to the user to manually save - the same
 * as it was in previous versions.</p>
 * <P>With that said, this does give a uniform way for saving.</p>
 *
 */
public interface FlexSnapSISaverInterface {

    /**
     * Save returns a composed document with annotations applied, if any. This
     * method also will apply redaction to a document. The image will utilize
     * the loaded annotations and other settings in the client viewer user
     * interface. Saves are different from publishes in that they potentially
     * operate on much smaller datasets. Additionally, and fundamentally, saves
     * actually do contain the process of taking an InputStream (array of bytes)
     * from a servlet on the FlexSnapSIContentRetriever side and then actually
     * getting them across the wire, through the client, and then out to
     * somewhere. Simply put, this is the difference between this and the
     * <code>publishDocument</code> method.
     *
     * @param inputData contains all primary components necessary for this method.
     * @return The input object has KEY_DOCUMENT_CONTENT as an array of bytes. This is returned directly
     * to the http invoker. If there is problem during the saving of this object, the method writer
     * should return null.
     * <p/>
     * </P>
     */
    ContentHandlerResult saveDocumentContent(ContentHandlerInput inputData) throws FlexSnapSIAPIException;

    /**
     * This method allows the user to save a complete bookmark. A bookmark is a
     * set of pages in a document with some information pertaining to the pages.
     * Bookmarks are used to show selected pages, print those pages, burn those
     * pages, and periodically, export pieces to different format. A bookmark
     * can be thought of as a small catalog of pages. The data that is passed up
     * into this method is a small and very precise set of literal text that
     * tells the execution framework what pages were selected and the types of
     * opperations that are to be performed. A typical operation on bookmarks is
     * "burn" a file into a full resolution image by selecting the pages and
     * applying this to the method. Successful saving should always generate
     * <code>VALUE_BOOKMARK_SAVE_MESSAGE_SUCCESS</code>. If this cannot or is
     * not appropriate, then an exception should be thrown.
     *
     * @param input contains all primary components necessary for this method. Note that there is a Hashtable in the input object
     *              that this class (for future reuse due to change perhaps) should use to get the byte[] of the bookmark.
     * @return The return may contain data, but it is ignored and should not be deemed as meaningful.
     */
    ContentHandlerResult saveBookmarkContent(ContentHandlerInput input) throws FlexSnapSIAPIException;
    
    /**
     * Gets the document components. 
     * <P>NOTE: Depending on the export that is broken into, you might need to do additional
     * things to actually cause the file to be saved out to the file system 
     * (local, webdav, db, etc.). This does give a uniform way for export format saving and later 
     * incorporation of different formats. Generally the format is a list of an ordered set 
     * of compositedimages. Examples are (in the current distribution) TIFF, PDF. ZIP 
     * is another/might be another way to bundle the list of imagedata. The implementing class 
     * may independently decide how many images should go into a particular folder.
     *
     * @param inputData - This hashtable has the following key:
     * {@link ContentHandlerInput#KEY_EXPORT_FORMAT_NAME}
     *
     * @return The input object has keys: {@link ContentHandlerResult#KEY_EXPORT_PAGE_BYTES_VECTORS} as a Vector of
     * vectors containing a byte[]. A list of bytes objects (each a Vector) is passed up to the http invoker. 
     * If there is problem during the saving of this object, the method writer
     * should return a friendly string indicating the error in the WARNING key of the ContentHandlerResult. The
     * The return may contain data, but it is ignored and should not be deemed as meaningful.
     * </p>
     * <p
     * A partial error could be returned from the client retriever. This might occur if the user manually erased some files out of 
     * a temporary directory before export format composition. This method need only handle complete failure, partial failure
     * would be possible to get to the user if this method at least advertises that it might occur. In this case the method
     * should choose to send up the best images it can and a warning signalling that things went wrong at the client
     * retriever side. 
     * </p>
     */
    ContentHandlerResult saveDocumentComponents(ContentHandlerInput inputData) throws FlexSnapSIAPIException;

	/**
	 * Gets the document components. 
	 * <P>NOTE: Depending on the export that is broken into, you might need to do additional
	 * things to actually cause the file to be saved out to the file system 
	 * (local, webdav, db, etc.). This does give a uniform way for export format saving and later 
	 * incorporation of different formats. Generally the format is a list of an ordered set 
	 * of compositedimages. Examples are (in the current distribution) TIFF, PDF. ZIP 
	 * is another/might be another way to bundle the list of imagedata. The implementing class 
	 * may independently decide how many images should go into a particular folder.
	 *
	 * @param inputData - This hashtable has the following key:
	 * {@link ContentHandlerInput#KEY_EXPORT_FORMAT_NAME}
	 *
	 * @return The input object has keys: {@link ContentHandlerResult#KEY_EXPORT_PAGE_BYTES_VECTORS} as a Vector of
	 * vectors containing a byte[]. A list of bytes objects (each a Vector) is passed up to the http invoker. 
	 * If there is problem during the saving of this object, the method writer
	 * should return a friendly string indicating the error in the WARNING key of the ContentHandlerResult. The
	 * The return may contain data, but it is ignored and should not be deemed as meaningful.
	 * </p>
	 * <p
	 * A partial error could be returned from the client retriever. This might occur if the user manually erased some files out of 
	 * a temporary directory before export format composition. This method need only handle complete failure, partial failure
	 * would be possible to get to the user if this method at least advertises that it might occur. In this case the method
	 * should choose to send up the best images it can and a warning signalling that things went wrong at the client
	 * retriever side. 
	 * </p>
	 */
	ContentHandlerResult saveDocumentComponentsAs(ContentHandlerInput inputData) throws FlexSnapSIAPIException;

    /**
     * Saves an annotation. Successful saving calls for a message to appear to the user.
     * <p/>
     * <p>Must implement the following methods in the input
     * {@link ContentHandlerInput#getData()} to get the following. If it is not
     * present, then it means that the implementing method does not need it.
     * these fields should be implemented if it makes sense.
     * <p/>
     * <ul>
     * <li>{@link ContentHandlerInput#getAnnotationName()}</li>
     * <li>{@link ContentHandlerInput#getAnnotationContent()}</li>
     * </ul>
     *
     * @param inputData the Data will contain a Modal, which in the case of XFL is the xfldoc
     *                  that this method pertains to.
     * @result The return may contain data but it is ignored and should be deemed as meaningful
     */
    ContentHandlerResult saveAnnotationContent(ContentHandlerInput inputData) throws FlexSnapSIAPIException;

    /**
     * This method publishes the document content. This will receive the raw
     * byte[] that is generated during a print operation. In the current way
     * that printing works, the publish method should receive a
     * BufferedInputStream. This method assumes that the event notification
     * field "publish" is set to true by a button or something to that effect.
     * The method has the responsibility to do whatever it can with this raw
     * data (e.g. write it to the file system).
     *
     * @param inputData contains all primary components necessary for this method.
     * @return The input object has KEY_DOCUMENT_CONTENT as an array of bytes
     * If there is problem during the saving of this object, the method writer
     * should return null.
     * </P>
     */
    ContentHandlerResult publishDocument(ContentHandlerInput inputData) throws FlexSnapSIAPIException;
}
