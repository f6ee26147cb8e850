package com.quanelix.clientcontentserver;

import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.Logger;
import com.quanelix.snapserv.servlet.ContentHandlerResult;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLDecoder;

/*
 * Content handler extending the local file content handler, retrieving
 * files from server disk by path, inside the filePath folder, and returning
 * them as an input stream.
 */
public class InputStreamContentHandler extends LocalFileContentHandler {

	/**
	 * Get the document from a relative or absolute path on server disk; a path
	 * outside the filePath folder is refused
	 * 
	 * @param contentInput
	 *            Input including a relative or absolute file path
	 * @return the document in InputStream format
	 * @throws FlexSnapSIAPIException
	 */
	
	public ContentHandlerResult getDocumentContent(
			BasicContentHandlerInput contentInput) throws FlexSnapSIAPIException {

		contentInput.getClientInstanceId();
		String key = contentInput.getDocumentId();
		Logger.getInstance().log(
				"InputStreamContentHandler.getDocumentContent(" + key + ")");
		String fullFilePath = URLDecoder.decode(key);
		File file = fileInFolder(gFilePath, new File(fullFilePath));

		ContentHandlerResult results = new ContentHandlerResult();

		try {
			byte[] bytes = ClientServerIO.getFileBytes(file);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
			results.put("KEY_DOCUMENT_INPUT_STREAM", inputStream);

		} catch (FileNotFoundException fnfe) {
			Logger.getInstance().log(Logger.SEVERE, fnfe.getMessage());
			throw new FlexSnapSIAPIException("Document not found: "
					+ ClientServerIO.makeXssSafe(key));
		} catch (Exception e) {
			return null;
		}
		results.put("KEY_DOCUMENT_DISPLAY_NAME", key);
		return results;
	}

}
