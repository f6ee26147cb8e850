/*
 * Serves a document whose key lists comma-separated file names, reading each file under the
 * configured file path into its own in-memory stream and returning them as separate content
 * elements. Saving takes the content back as one byte array and writes it to a single file.
 */
package com.quanelix.snapserv.servlet;

import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * This content handler treats the Document Key as a comma-separated list of
 * file names relative to the file path and returns each file as a separate
 * content element.
 */
public class MultiContentElementContentHandler extends FileContentHandler
{
	public MultiContentElementContentHandler()
	{
	}

	@SuppressWarnings("unchecked")
	@Override
	public ContentHandlerResult
			getDocumentContent( ContentHandlerInput pInput )
					throws FlexSnapSIAPIException
	{
		Vector contentVector = new Vector();
		pInput.getClientInstanceId();
		String key = pInput.getDocumentId();
		Logger
				.getInstance()
				.log( "MultiContentElementContentHandler.getDocumentContent(" + key + ")" );

		// Splitting happens before URL decoding, so an encoded comma stays inside one name; for
		// example "p1.tif,p2.tif" yields two elements in that order.
		String[] filenames = key.split( "," );

		ContentHandlerResult finalResult = new ContentHandlerResult();
		for (int elementIndex = 0; elementIndex < filenames.length; elementIndex++)
		{
			try
			{
				File file = resolveInFilePath( URLDecoder.decode( filenames[elementIndex] ) );
				ByteArrayInputStream stream = new ByteArrayInputStream(
						ClientServerIO.getFileBytes( file ) );
				contentVector.add( stream );
			}
			catch (FileNotFoundException fnfe)
			{
				// A name outside the base directory also lands here, because resolveInFilePath
				// reports it as a FileNotFoundException.
				Logger.getInstance().log( Logger.SEVERE,
						fnfe.getMessage() );

				throw new FlexSnapSIAPIException( "Document not found: "
						+ ClientServerIO.makeXssSafe( key ) );
			}
			catch (Exception e)
			{
				// Any other failure, such as a read error, drops every element and returns null.
				return null;
			}

		}

		finalResult.put(
				"KEY_DOCUMENT_CONTENT_ELEMENTS",
				contentVector );
		finalResult.put(
				"KEY_DOCUMENT_DISPLAY_NAME",
				key );
		return finalResult;
	}

	private static File resolveInFilePath( String pName ) throws IOException
	{
		String base = FileContentHandler.gFilePath == null ? "" : FileContentHandler.gFilePath;
		// Appending "x" and taking the parent gives the directory the base denotes: a base of
		// "/data/docs/" gives "/data/docs", and an empty base gives the working directory.
		File baseDir = new File( base + "x" ).getAbsoluteFile().getParentFile().getCanonicalFile();
		String basePath = baseDir.getPath();
		if (!basePath.endsWith( File.separator ))
		{
			basePath += File.separator;
		}
		File file = new File( base + pName );
		// With that base, "a.tif" resolves to "/data/docs/a.tif" and passes, while "../b.tif"
		// canonicalises to "/data/b.tif" and is refused.
		if (!file.getCanonicalPath().startsWith( basePath ))
		{
			throw new FileNotFoundException( "File not found: " + pName );
		}
		return file;
	}

	@Override
	public ContentHandlerResult
			saveDocumentContent( HttpServletRequest pRequest,
					String pClientInstanceId,
					String pDocumentID,
					byte[] pBytes )
					throws FlexSnapSIAPIException
	{
		/*
		 * The whole content is received back as one set of bytes, so it is
		 * saved out as a single file.
		 */
		if (pBytes == null) return null;
		File f = new File( gFilePath + "MultipleElements.tif" );
		ClientServerIO.saveFileBytes( pBytes, f );

		ContentHandlerResult ret = new ContentHandlerResult();
		ret.put( "DOCUMENT_ID_TO_RELOAD",
				pDocumentID );
		return ret;

	}
}
