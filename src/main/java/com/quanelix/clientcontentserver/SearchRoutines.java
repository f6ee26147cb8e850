/*
 * Turns the extracted text of one document page into word rectangles and search hits. Every page
 * lookup goes through getExtractedText, which checks a shared static cache keyed by document ID
 * and page before asking the Snowbnd instance to extract the text. The text is stored only after a
 * successful extraction. getTextRects parses the text into pixel rectangles, and the
 * getWordLocations overloads pass it to the toolkit's text search.
 */
package com.quanelix.clientcontentserver;

import Snow.IMG_RECT;
import Snow.SNBD_SEARCH_RESULT;
import Snow.Snowbnd;

import com.quanelix.common.transport.WordRect;
import com.quanelix.common.utils.ImageUtils;
import com.quanelix.common.utils.LRUByteLimitedHashtable;
import com.quanelix.common.utils.Logger;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * This class provides a set of routines that are useful in implementing
 * text search within a server application. The routines extract, cache and search
 * the text of document pages.
 */
public class SearchRoutines
{
	private static Logger gLogger = Logger.getInstance();
	/**
	 * Null until the first text is stored, so lookups before then miss without touching a table.
	 */
	private static LRUByteLimitedHashtable gTextHash = null;
	/**
	 * Read only when the cache is first built, so changing it later has no effect on an existing
	 * cache.
	 */
	public static long gTextCacheCapacity = SearchRoutines.DEFAULT_TEXT_CACHE_CAPACITY;
	protected static final int DEFAULT_TEXT_CACHE_CAPACITY = 1000000;
	
	public static WordRect[] getTextRects(Snowbnd reqSnowbnd, String documentId, 
		int pageIndex, String clientInstanceId, int dpi, DataInputStream documentStream, int sourceFormat)
	{
		Logger logger=Logger.getInstance();
		logger.log(Logger.FINEST,"getTextRects: " + documentId + " for page " + pageIndex);

		WordRect wordRect;
		Vector vResults=new Vector();
		
		byte buf[] = getExtractedText(reqSnowbnd, documentId, documentStream,
			pageIndex, dpi, sourceFormat);

		if(buf==null)
		{
			gLogger.log(Logger.INFO,"No Text found in this document");
			return new WordRect[0];
		}
		String pageText=new String(buf);
		
		// Each word record starts with this marker, so element 0 holds whatever comes before the
		// first word and the loop below starts at 1.
		String[] sections = pageText.split("/Xpos ");
		
		for (int sIndex=1; sIndex<sections.length;sIndex++)
		{
			String textInfo=sections[sIndex];
			String[] infoLines=ImageUtils.splitString(textInfo, "\n");	
			String text = infoLines[5];
			float leftPoints = Float.parseFloat(infoLines[0]);
			float topPoints = Float.parseFloat(infoLines[1].substring(5).trim());
			float widthPoints = Float.parseFloat(infoLines[2].substring(6).trim());
			float heightPoints = Float.parseFloat(infoLines[3].substring(6).trim());
			
			// Moves the top down by 30% of the height and then up by the full height, which gives
			// top minus 0.7 of the height; for example, top 100 and height 10 give 93 points.
			topPoints = (float)(topPoints + (heightPoints*0.3)); // top = top + 30% of height
			topPoints = topPoints - heightPoints; //reduce the height from top
			
			// Points are converted to pixels at the requested dpi; at 144 dpi, 93 points becomes
			// 186 pixels and a height of 10 points becomes 20 pixels, and the cast truncates any
			// fraction.
			int left = (int)(leftPoints/(72f)*dpi);
			int top = (int)(topPoints/(72f)*dpi);
			
			int width = (int)(widthPoints/(72f)*dpi);
			int height = (int)(heightPoints/(72f)*dpi);
			
			IMG_RECT imgRect=new IMG_RECT();
			imgRect.left = left;
			imgRect.top = top;
			imgRect.right = left+width;
			imgRect.bottom = top+height;
			wordRect=new WordRect(text,imgRect);
			vResults.add(wordRect);
		}
		
		WordRect[] finalResult = new WordRect[vResults.size()];
		for (int vIndex= 0;vIndex<vResults.size();vIndex++)
			finalResult[vIndex]=(WordRect) vResults.elementAt(vIndex);
		return finalResult;
	}

	protected static byte[] getExtractedText(Snowbnd reqSnowbnd, String documentId,
		DataInputStream documentStream, int pageIndex, int dpi, int sourceFormat)
	{
		int[] length = new int[1];
		int[] error = new int[1];
		length[0]=0;
		error[0]=0;

		byte[] returnBytes = lookupCachedText(documentId, pageIndex);
		// The document input is set even on a cache hit, so the Snowbnd instance is configured the
		// same way whichever path returns the text.
		reqSnowbnd.IMGLOW_set_document_input(dpi,1,sourceFormat);

		if (returnBytes == null)
		{
			gLogger.log("Text not found in text cache. Extracting text...");
			returnBytes = reqSnowbnd.IMGLOW_extract_text(documentStream,length,error,pageIndex);
			// A null result is never cached, so a page without text is extracted again on every
			// call.
			cacheExtractedText(documentId, pageIndex, returnBytes);
		}

		return returnBytes;
	}

	private static byte[] lookupCachedText(String documentId, int pageIndex)
	{
		if (gTextHash == null)
			return null;

		Object key = generateTextExtractKey(documentId, pageIndex);
		byte[] retVal = (byte[])gTextHash.get(key);
		if (retVal != null)
			gLogger.log("Text retrieved from cache");

		return retVal;
	}

	private static void cacheExtractedText(String documentId, int pageIndex,
		byte[] extractedText)
	{
		if (extractedText == null)
			return;

		if (gTextHash == null)
		{
			gTextHash = new LRUByteLimitedHashtable(gTextCacheCapacity);
		}

		Object key = generateTextExtractKey(documentId, pageIndex);
		gLogger.log(Logger.FINEST, "Caching extracted text");
		gTextHash.put(key, extractedText);
	}

	private static Object generateTextExtractKey(String documentId, int pageIndex)
	{
		// The document ID and page together form the key, so each page of a document has its own
		// cache entry.
		String key = documentId + "--page--" + pageIndex;
		return key;
	}

	/**
	 * Standard Java static main method.
	 */
	public static void main(String args[])
	{
	}

	/**
	 * Extracts text without the cache and searches it with flag 0, the value the boolean overload
	 * uses for case-insensitive search; any Throwable is logged and null is returned.
	 */
	public static SNBD_SEARCH_RESULT[] getWordLocations( String searchString, int pageIndex, Snowbnd reqSnowbnd, 
		String documentStream, int dpi)
	{
		int[] length = new int[1];
		int[] error = new int[1];
		int[] errorA = new int[1];
		length[0]=0;
		error[0]=0;
		errorA[0]=0;
		SNBD_SEARCH_RESULT[] results = null;
	
		try{
			byte buf[] = reqSnowbnd.IMGLOW_extract_text(documentStream,length,error,pageIndex);
			results=reqSnowbnd.IMGLOW_search_text(buf,searchString,0,errorA);
		}
		catch (Throwable t)
		{
			gLogger.printStackTrace(t);
		}
		return results;
	}

	/**
	 * Determine whether a document can be searched or not.
	 * 
	 * @param reqSnowbnd The working Snowbnd object.
	 * @param documentId The document resource ID.
	 * @param documentStream The document stream.
	 * @param dpi The DPI value.
	 * @param sourceFormat The source format of the document to be extracted.
	 * @return Is the document searchable.
	 */
	public static boolean isDocumentSearchable(Snowbnd reqSnowbnd, String documentId,
		DataInputStream documentStream, int dpi, int sourceFormat)
	{
		// Only the first page is tested, and as a side effect its text goes into the cache for
		// later searches.
		final int pageIndex = 0;

		byte[] extractedText = getExtractedText(reqSnowbnd, documentId,
			documentStream, pageIndex, dpi, sourceFormat);

		if (extractedText == null)
			return false;
		else
			return true;
	}

	public static SNBD_SEARCH_RESULT[] getWordLocations( Snowbnd reqSnowbnd, String documentId, String searchString,
		boolean caseSensitive, int pageIndex, DataInputStream documentStream, int dpi, int sourceFormat)
	{
		byte[] extractedText = getExtractedText(reqSnowbnd, documentId, documentStream,
			pageIndex, dpi, sourceFormat);

		return getWordLocations(reqSnowbnd, extractedText, documentId, 
			searchString, caseSensitive, pageIndex, documentStream, dpi);
	}

	public static SNBD_SEARCH_RESULT[] getWordLocations(Snowbnd reqSnowbnd, 
		byte[] extractedText, String documentId, String searchString,
		boolean caseSensitive, int pageIndex, DataInputStream documentStream, int dpi)
	{		
		int[] errorA = new int[1];
		errorA[0]=0;
		SNBD_SEARCH_RESULT[] results = null;
		
		// The toolkit takes the case flag as an int: 1 means case-sensitive and 0 means
		// case-insensitive.
		int caseBool = 0;
		if (caseSensitive)
			caseBool = 1;

		try{

			// No extracted text means no search is run, and the caller receives null rather than
			// an empty array.
			if (extractedText == null)
			{
				gLogger.log(Logger.FINE, 
					"Text search for \"" + searchString +"\" not found. Returning null.");
				return null;
			}
			results=reqSnowbnd.IMGLOW_search_text(
				extractedText, searchString, caseBool, errorA);
		}
		catch (Throwable t)
		{
			Logger.getInstance().printStackTrace(t);
		}
		return results;
	}
}
