/*
 * Serves document content by mapping a document id to a fixed file name through a hard-coded
 * table, then reading that file under the gFilePath prefix. Only getDocumentContent is overridden,
 * and its result carries the file bytes and the file name as display name.
 */
package com.quanelix.snapserv.servlet;

import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLDecoder;

public class TableLookupContentHandler extends FileContentHandler {
	/**
	 * Maps a unique key/identifier to a file name
	 * @param key the unique key value
	 * @return the file name, or an empty string for an unknown key
	 */
	public static String getFileNameFromKey(String key)
	{
		// Most keys are compared ignoring case, so "Big Country" maps to big-country.tif, but the
		// last two are compared exactly. Every key in the table is distinct, so the mix of if and
		// else-if still yields at most one match. A null key throws NullPointerException.
		String fileName = "";
		if(key.equalsIgnoreCase("JSMITH6")){
			fileName = "6-Pages.tif"; 
		}
		if(key.equalsIgnoreCase("12098")){
			fileName = "12098.pdf"; 
		}

		if(key.equalsIgnoreCase("big country")){
			fileName = "big-country.tif"; 
		}
		if(key.equalsIgnoreCase("844")){
			fileName = "844.pdf"; 
		}

		if(key.equalsIgnoreCase("12098_2")){
			fileName = "12098_2.pdf";
		}
		if(key.equalsIgnoreCase("temp Export")){
			fileName = "tempExport.pdf";
		}
		if(key.equalsIgnoreCase("1 2 3 4 5 6 7")){
			fileName = "1234567.pdf";
		}
		else if(key.equalsIgnoreCase("JSMITHWORD")){
			fileName = "word.doc";
		}
		else if(key.equals("JSMITHUMASS")){
			fileName = "wallpaper3-1024.gif";
		}
		else if(key.equals("JSMITHSAMPLE")){
			fileName = "sample.tif";
		}
		return fileName;
	}

	@Override
	public ContentHandlerResult getDocumentContent(ContentHandlerInput input)
	 throws FlexSnapSIAPIException{
		input.getClientInstanceId();
		String key = input.getDocumentId();
		Logger.getInstance().log("TableLookupContentHandler.getDocumentContent(" + key + ")");
		String fileName = getFileNameFromKey(key);
		// The name is URL-decoded with the platform default encoding, so a '+' becomes a space,
		// and is then appended to the prefix with no separator added.
		String fullFilePath = gFilePath + URLDecoder.decode(fileName);
		File file = new File(fullFilePath);

		ContentHandlerResult result = new ContentHandlerResult();
		// A missing file becomes a FlexSnapSIAPIException naming the mapped file, while any other
		// failure during reading returns null instead of a result.
		try {
			result
			.put("KEY_DOCUMENT_CONTENT",
					ClientServerIO.getFileBytes(file));
		} catch (FileNotFoundException fnfe) {
			Logger.getInstance().log(Logger.SEVERE, fnfe.getMessage());
			throw new FlexSnapSIAPIException("Document not found: " + fileName);
		}catch (Exception e) {
			return null;
		}

		result.put("KEY_DOCUMENT_DISPLAY_NAME",
				fileName);

		return result;
	}
}
