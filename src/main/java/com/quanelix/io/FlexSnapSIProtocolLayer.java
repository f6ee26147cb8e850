package com.quanelix.io;

import Snow.CustomStampData;
import Snow.CustomStampDataRetriever;
import Snow.SNBD_SEARCH_RESULT;

import com.quanelix.common.components.DocumentNotes;
import com.quanelix.common.transport.WordRect;
import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.IOConfig;
import com.quanelix.common.utils.Logger;
import com.quanelix.snapserv.servlet.ContentHandlerResult;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.transport.AbstractAnnotationData;
import com.quanelix.snapserv.transport.ActualAnnotationData;
import com.quanelix.snapserv.transport.ContentServerRetrievalInterface;
import com.quanelix.snapserv.transport.ContentServerUploadInterface;
import com.quanelix.snapserv.transport.EmailProperties;
import com.quanelix.snapserv.transport.ErrorResponse;
import com.quanelix.snapserv.transport.ImageData;
import com.quanelix.snapserv.transport.KeepAliveRequestSender;
import com.quanelix.snapserv.transport.LocalDocumentRetriever;
import com.quanelix.snapserv.transport.MultipageSearchResult;
import com.quanelix.snapserv.transport.PageCountResult;
import com.quanelix.snapserv.transport.ThumbnailKey;
import com.quanelix.snapserv.transport.ThumbnailRequest;
import com.quanelix.snapserv.transport.ThumbnailResponse;
import com.quanelix.snapserv.transport.UsersAndGroups;
import com.quanelix.snapserv.transport.XMLEncoder;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerModelData;
import com.quanelix.snapserv.transport.pagedata.ClientFilePageData;
import com.quanelix.snapserv.transport.pagedata.DocumentModel;
import com.quanelix.snapserv.transport.pagedata.FlexSnapSISnowAnn;
import com.quanelix.snapserv.transport.pagedata.PageData;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Provides the methods used to access the remote FlexSnap SI content server
 * over HTTP.
 */
public class FlexSnapSIProtocolLayer extends FlexSnapIOLayer implements CustomStampDataRetriever, KeepAliveRequestSender,
                                                                        ContentServerRetrievalInterface, ContentServerUploadInterface {

    /** Milliseconds Delay before timing out a network connection, in this case, 20 seconds */
    public static final int NETWORK_TIMEOUT = 20000;

    /** single client instance id */
    private static final String DEFAULT_CLIENT_INSTANCE_ID = "DefaultClientID";


	/** Shared Logger instance */
	private static Logger gLogger = Logger.getInstance ();

	/** Encapsulates the IOConfiguration parameters such as cache page count etc. */
	private IOConfig mConfig;       // Client Configuration for IO

	/** CLient-side Document Cache */
    private DocumentCache docuCache;
        
    private String mClientFileDirectory = null;       
    
    /**
     * stores the client-supplied cookies  
     */
    private String mCookieString; 
    
    /** Utility to create URLs for the FlexSnapSI Content Server */
    private FlexSnapSIURLs mURLMaker;

    private LocalDocumentRetriever mLocalDocumentRetriever;

	/** CONSTRUCTOR -- Makes the FlexSnapSIProtocolLayer from the given Server URL and IO Configuration
	  * @param url base URL of the FlexSnap SI Server Instance
	  * @param configuration IO Configuration for Caching and other configuration parameters
	  * @param hostApplet base class of the host client
	  * @param localDocumentRetriever retriever used for local documents, may be null
	  */
	 public FlexSnapSIProtocolLayer(String url, IOConfig configuration, Class hostApplet, LocalDocumentRetriever localDocumentRetriever) {
        super (url, configuration, hostApplet);

        mConfig = configuration;
        mURLMaker = new FlexSnapSIURLs(configuration);
        mLocalDocumentRetriever = localDocumentRetriever;
    }

	/** CONSTRUCTOR -- Makes the FlexSnapSIProtocolLayer from the given Server URL and IO Configuration
	  * @param url base URL of the FlexSnap SI Server Instance
	  * @param configuration IO Configuration for Caching and other configuration parameters
	  * @param hostApplet base class of the host client
	  */
    public FlexSnapSIProtocolLayer(String url, IOConfig configuration, Class hostApplet) {
        this(url, configuration, hostApplet, null);
    }
    
    public void setCookieString(String pCookieString) {
    	mCookieString = pCookieString;
    }
	    
    public boolean supportsRedactions() {
    	return false;
    }

    public String getCookieString() {
    	return mCookieString;
    } 
    
    /** Sets the server URL used to build the request URLs.
      * @param newURL the new server URL
    */
    public void setURL (String newURL) 
    {   
        mURLMaker.setURL(newURL);
    }
    
    /**
     * Method for full text viewing. Gets the SNBD_SEARCH_RESULT objects for a specific page
     * 
     * @param documentId id of the current document
     * @param clientInstanceId id of the client instance
     * @param pageIndex page # to retrieve
     * @param searchString text to search for, also known as term
     * @param caseSensitive whether or not the search should be case-sensitive
     */
    public SNBD_SEARCH_RESULT[] getSearchPageResult (String documentId, String clientInstanceId,
                                                     int pageIndex,
                                                     String searchString, boolean caseSensitive,
                                                     Object httpServletRequest)
    {
    	String requestURL = mURLMaker.getSearchPageURL(clientInstanceId, 
                                                       documentId, 
                                                       searchString,
                                                       caseSensitive,
                                                       pageIndex);
    	SNBD_SEARCH_RESULT[] retVal = null;
    	try {
    	    retVal = (SNBD_SEARCH_RESULT[]) getRemoteObject(requestURL);
    	} catch (Exception e) {
    	    Logger.getInstance().printStackTrace(e);
    	}
    	return retVal;
    }
    
    public void sendKeepAliveMessage (String sessionID) {    
        String sURL = mURLMaker.createKeepAliveURL(sessionID);
        this.sendRequest(sURL);
    }
    
    /**
     * Method for full text viewing. Gets MultipageSearchResult object for many pages that match
     * the given term
     * 
     * @param searchString text to search for, also known as term
     * @param uniqueDocID id of the current document
     * @param sessionID id of the client instance
     * @param firstPage starting page # for retrieval
     * @param lastPage ending page # for retrieval
     * @param caseSens whether or not the search should be case-sensitive
     * @return Object MultipageSearchResult object of the contents of the searched terms
     */
    public MultipageSearchResult getMultipageSearchResult(String searchString, 
                                                          String uniqueDocID, 
                                                          String sessionID, 
                                                          int firstPage, 
                                                          int lastPage, 
                                                          boolean caseSens, 
                                                          Object httpServletRequest) 
        throws FlexSnapSIAPIException{

        String requestURL = mURLMaker.getSearchDocumentURL(sessionID, 
                                                           uniqueDocID, 
                                                           searchString, 
                                                           caseSens, 
                                                           firstPage,
                                                           lastPage);
        MultipageSearchResult retVal = null;
        try {
            retVal = (MultipageSearchResult) getRemoteObject(requestURL);
        } catch (Exception e) {
            Logger.getInstance().printStackTrace(e);
        }
        return retVal;
    }
    
    
    /**
     * Gets the text rectangles for the specified page of the document
     * from the server. If they cannot be retrieved, a warning is logged
     * and an empty array is returned.
     *
     * @param uniqueDocId id of the document
     * @param sessionID id of the client instance
     * @param pageIndex page # to retrieve
     * @return WordRect[] List of all text rectangles found on the page
     */
    public WordRect[] getTextRects (String uniqueDocId, 
                                    String sessionID, 
                                    int pageIndex,
                                    Object httpServletRequest)
        throws FlexSnapSIAPIException
    {
        
    	String requestURL = mURLMaker.getTextRectURL(sessionID, uniqueDocId, pageIndex);
    	WordRect[] retVal = new WordRect[0];
        try {
            retVal = (WordRect[]) getRemoteObject(requestURL);
        } catch (Exception e) {
            gLogger.log(Logger.INFO, "Text Unavailable");
        }
        return retVal;
    }


    /**
     * Sends the serialized client preferences to the server to be saved.
     *
     * @param clientPreferencesXML the preferences as XML
     * @param sessID id of the client instance
     */
    public void saveClientPreferences(String clientPreferencesXML,
                                      String sessID,
                                      Object request)
        throws FlexSnapSIAPIException
    {
        this.uploadString(mURLMaker.getSaveClientPreferencesURL(sessID), clientPreferencesXML);
    }


    public boolean isDocumentSearchable(String documentId, String sessionID, Object httpServletRequest) throws FlexSnapSIAPIException {
    	Boolean retVal = new Boolean(false);
        String sURL = mURLMaker.createIsDocumentSearchableURL(sessionID, documentId);
        try {
            retVal = (Boolean) getRemoteObject(sURL);
        } catch (Exception e) {
            Logger.getInstance().printStackTrace(e);
        }
        return retVal;
     }
    
    
    /**
     * Retrieves the annotation layer models as XML from the given URL
     * and parses them. Returns null if they cannot be retrieved.
     */
    private AnnotationLayerModelData[] getAnnotationLayerModels (String requestURL) {
    	
    	Logger.getInstance().log ("getMultiAnnotation Data: About to call getRemoteObject with " + requestURL);
    	AnnotationLayerModelData[] retVal = null;
    	try {
    		String xml = getRemoteXML (requestURL, mCookieString, mConfig.postHttpRequests());
    		retVal = AnnotationLayerModelData.createArrayFromXML (xml);
    	} catch (Exception e) {
    		Logger.getInstance().printStackTrace(e);
    	}
    	return retVal;
    }

    /**
     * This will take the server URL and and return
     * the serialized object retrieved from it.
     * It sends a GET request to the server, this should be used to retrieve
     * objects.
     */
    private Object getRemoteObject (String sURL) throws FlexSnapSIAPIException { 
    	Logger logger = Logger.getInstance();
    	logger.log (Logger.FINEST, "URL: " + sURL);
        try {
            URL u = new URL(sURL);
            URLConnection conn = u.openConnection ();
 
			// Setting the client-passed cookie to the servlet server
            if (null != mCookieString && !mCookieString.trim().equals("")) {
                conn.setRequestProperty("Cookie", mCookieString);
            }


            HttpURLConnection http = null;
            if (conn instanceof HttpURLConnection) {
            	http = (HttpURLConnection)conn;
            }
            
			// Return Server-side error message though HTTP 500 (UNKNOWN ERROR) Code
            if (http != null && http.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            	Logger.getInstance().log (Logger.FINE, "Object requested from " + sURL + " not found!");
				logError(http);
				throw new FlexSnapSIAPIException (http.getResponseMessage());
            }
            
            InputStream in = conn.getInputStream();
            
            ObjectInputStream ois = new ObjectInputStream (in);
            Object obj = ois.readObject();
            ois.close();
            in.close();
        
            //Check for Error Response
            if (obj instanceof ErrorResponse) {
                ErrorResponse error = (ErrorResponse) obj;
                throw new FlexSnapSIAPIException (error.getErrorMessage());
            }
            return obj;
      } catch (java.lang.ClassNotFoundException e) {
        logger.log (Logger.SEVERE, "Object requested from " + sURL + " not found!");
        return null;
      } catch (java.io.IOException e) {
        logger.log (Logger.SEVERE, "Object requested from " + sURL + " not found!");
        throw new FlexSnapSIAPIException (e.getMessage());
      }  catch (FlexSnapSIAPIException e) {
        logger.log (Logger.SEVERE, "Object requested from " + sURL + " not found!");
        throw e;
      } 	
     	
     }

    private static void logError(HttpURLConnection http) {
    	try {
    		BufferedReader reader = new BufferedReader(new InputStreamReader(http.getErrorStream()));
    		String line;
    		StringBuffer sb = new StringBuffer();
    		while ((line = reader.readLine()) != null) {
    			sb.append(line + "\n");
    		}
    		Logger.getInstance().log(Logger.SEVERE, sb.toString());
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * This will take the server URL and return the XML string retrieved from it.
     * The request is sent as a POST (with the query string as body) or as a GET.
     * Returns null if the server responds with no content.
     */
    public static String getRemoteXML (String rawURL, String cookieString, boolean post) throws FlexSnapSIAPIException { 
    	Logger logger = Logger.getInstance();
    	String method = "POST";
    	if (!post) {
    		method = "GET";
    	}
    	logger.log (Logger.FINEST, "getRemoteXML() URL: " + method + " " +rawURL);

        try {
			String urlString = rawURL;
			if (post) {
				urlString = rawURL.split("\\?")[0];
			}
            URL u = new URL(urlString);
            URLConnection conn = u.openConnection ();

            if (null != cookieString && !cookieString.trim().equals("")) {
                conn.setRequestProperty("Cookie", cookieString);
            }

            HttpURLConnection http = null;
            if (conn instanceof HttpURLConnection) {
            	http = (HttpURLConnection)conn;
            }

            if (post && http != null) {
	            String urlParameters = rawURL.split("\\?")[1];
            	http.setRequestMethod("POST");
				http.setDoInput(true);
				http.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream (http.getOutputStream ());
				wr.writeBytes (urlParameters);
				wr.flush();
				wr.close ();
            }

            // Return Server-side error message though HTTP 500 (UNKNOWN ERROR) Code
            if (http != null && http.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            	String errorTrace = "";
            	String errorMessage = "";
            	Logger.getInstance().log (Logger.FINE, "Object requested from " + rawURL + " not found!");
	            String server = http.getHeaderField ("Server");
				errorMessage = http.getResponseMessage ();
				if (server != null && server.indexOf ("Coyote") > -1) {
					errorTrace = errorMessage;
				} else {
					InputStream in = http.getErrorStream ();
					errorTrace = ClientServerIO.readStringFromInputStream (in);
					if (errorMessage.equalsIgnoreCase ("Internal Server Error")) {
						errorMessage = errorTrace;
					}
				}
				gLogger.log (Logger.SEVERE, errorTrace);
				throw new FlexSnapSIAPIException (errorMessage);
            }

			if (http != null && http.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
				return null;
			}

            InputStream in = conn.getInputStream();
            String returnString = ClientServerIO.readStringFromInputStream(in);
            
            if (returnString.indexOf("ErrorResponse") != -1) {
            	// throw server returned exception if one occurred.
                ErrorResponse error = ErrorResponse.createFromXML(returnString);
                throw new FlexSnapSIAPIException (error.getErrorMessage());
            }
            return returnString;
        } catch (java.io.IOException e) {
          logger.log (Logger.SEVERE, "Object requested from " + rawURL + " not found!");
          throw new FlexSnapSIAPIException (e.getMessage());
        }  catch (FlexSnapSIAPIException e) {
          logger.log (Logger.SEVERE, "Object requested from " + rawURL + " not found!");
          throw e;
        } 	
    }



    /**
     * This will take the server URL and return the input stream retrieved from it.
     * The request is sent as a POST or as a GET.
     * 
     * This method is provided as a way to get at the raw input stream rather than managing
     * the entire response as a object or string.
     */
    public static InputStream getRemoteXMLStream (String rawURL, String cookieString, boolean post) throws FlexSnapSIAPIException { 
    	Logger logger = Logger.getInstance();
    	String method = "POST";
    	if (!post) {
    		method = "GET";
    	}
    	logger.log (Logger.FINEST, "getRemoteXMLStream() URL: " + method + " " +rawURL);

        try {
			String urlString = rawURL;
			if (post) {
				urlString = rawURL.split("\\?")[0];
			}
            URL u = new URL(urlString);
            URLConnection conn = u.openConnection ();

            if (null != cookieString && !cookieString.trim().equals("")) {
                conn.setRequestProperty("Cookie", cookieString);
            }

            HttpURLConnection http = null;
            if (conn instanceof HttpURLConnection) {
            	http = (HttpURLConnection)conn;
            }

            if (post && http != null) {
	            String urlParameters = rawURL.split("\\?")[1];
            	http.setRequestMethod("POST");
				http.setDoInput(true);
				http.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream (http.getOutputStream ());
				wr.writeBytes (urlParameters);
				wr.flush();
				wr.close ();
            }

            // Return Server-side error message though HTTP 500 (UNKNOWN ERROR) Code
            if (http != null && http.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            	String errorTrace = "";
            	String errorMessage = "";
            	Logger.getInstance().log (Logger.FINE, "Object requested from " + rawURL + " not found!");
	            String server = http.getHeaderField ("Server");
				errorMessage = http.getResponseMessage ();
				if (server != null && server.indexOf ("Coyote") > -1) {
					errorTrace = errorMessage;
				} else {
					InputStream in = http.getErrorStream ();
					errorTrace = ClientServerIO.readStringFromInputStream (in);
					if (errorMessage.equalsIgnoreCase ("Internal Server Error")) {
						errorMessage = errorTrace;
					}
				}
				gLogger.log (Logger.SEVERE, errorTrace);
				throw new FlexSnapSIAPIException (errorMessage);
            }

			if (http != null && http.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
				return null;
			}

            InputStream in = conn.getInputStream();
            return in;
        } catch (java.io.IOException e) {
          logger.log (Logger.SEVERE, "Object requested from " + rawURL + " not found!");
          throw new FlexSnapSIAPIException (e.getMessage());
        }  catch (FlexSnapSIAPIException e) {
          logger.log (Logger.SEVERE, "Object requested from " + rawURL + " not found!");
          throw e;
        }
    }

    /**
     * This will take the server URL and return the image data retrieved from it.
     * The document properties and metadata are read from the response headers,
     * the image bytes from the response body.
     */
    public static ImageData getRemoteImageData (String rawURL, String cookieString, boolean post) throws FlexSnapSIAPIException {
    	Logger logger = Logger.getInstance();
    	String method = "POST";
    	if (!post) {
    		method = "GET";
    	}
    	logger.log (Logger.FINEST, "getRemoteImageData() URL: " + method + " " +rawURL);

        try {
			String urlString = rawURL;
			if (post) {
				urlString = rawURL.split("\\?")[0];
			}
            URL u = new URL(urlString);
            URLConnection conn = u.openConnection ();

            if (null != cookieString && !cookieString.trim().equals("")) {
                conn.setRequestProperty("Cookie", cookieString);
            }

            HttpURLConnection http = null;
            if (conn instanceof HttpURLConnection) {
            	http = (HttpURLConnection)conn;
            }

            if (post && http != null) {
	            String urlParameters = rawURL.split("\\?")[1];
            	http.setRequestMethod("POST");
				http.setDoInput(true);
				http.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream (http.getOutputStream ());
				wr.writeBytes (urlParameters);
				wr.flush();
				wr.close ();
            }

            // Return Server-side error message though HTTP 500 (UNKNOWN ERROR) Code
            if (http != null && http.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            	String errorTrace = "";
            	String errorMessage = "";
            	Logger.getInstance().log (Logger.FINE, "Object requested from " + rawURL + " not found!");
	            String server = http.getHeaderField ("Server");
				errorMessage = http.getResponseMessage ();
				if (server != null && server.indexOf ("Coyote") > -1) {
					errorTrace = errorMessage;
				} else {
					InputStream in = http.getErrorStream ();
					errorTrace = ClientServerIO.readStringFromInputStream (in);
					if (errorMessage.equalsIgnoreCase ("Internal Server Error")) {
						errorMessage = errorTrace;
					}
				}
				gLogger.log (Logger.SEVERE, errorTrace);
				throw new FlexSnapSIAPIException (errorMessage);
            }

			if (http != null && http.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
				return null;
			}

			ImageData idata = new ImageData();
			String error = http.getHeaderField("errorMessage");
			if (error != null && !error.equals("")) {
				throw new FlexSnapSIAPIException(error);
			}
			idata.setDocumentName(http.getHeaderField("documentName"));
			idata.setObjectId(http.getHeaderField("objectId"));
			int imageType = Integer.parseInt(http.getHeaderField("fileType"));
			idata.setImageType(imageType);
			int totalPages = Integer.parseInt(http.getHeaderField("totalPages"));
			idata.setTotalPages(totalPages);
			String metadataKeys = http.getHeaderField("metadataKeys");
			if (metadataKeys != null) {
				Hashtable metadataHash = new Hashtable();
				StringTokenizer strTok = new StringTokenizer(metadataKeys, ",");
				while(strTok.hasMoreTokens()) {
					String headerKey = strTok.nextToken();
					String metaKey = URLDecoder.decode(headerKey.substring("METADATA".length()), "UTF-8");
					String metaValue = URLDecoder.decode(http.getHeaderField(headerKey), "UTF-8");
					metadataHash.put(metaKey, metaValue);
				}
				idata.setMetadata(metadataHash);
			}
			InputStream in = conn.getInputStream();
			byte[] data = ClientServerIO.getBytes(in);
			idata.setData(data);
			return idata;
        } catch (java.io.IOException e) {
          logger.log (Logger.SEVERE, "Object requested from " + rawURL + " not found!");
          throw new FlexSnapSIAPIException (e.getMessage());
        }  catch (FlexSnapSIAPIException e) {
          logger.log (Logger.SEVERE, "Object requested from " + rawURL + " not found!");
          throw e;
        }
    }

    private static String extractBoundary(String line) {

		int index = line.lastIndexOf("boundary=");

		if (index == -1) {
			return null;
		}

		String boundary = line.substring(index+9);//9 for "boundary="

		if (boundary.charAt(0) == '"') {
			index = boundary.lastIndexOf('"');
			boundary = boundary.substring(1, index);
		}

		boundary = "--" + boundary;

		return boundary;
	}
    
    
    /**
     * This sends a request for the image data of the page
     * corresponding to the requested documentId and pageIndex.
     * Pages already in the client-side cache are returned from there
     * unless forceReload is set.
     *
     * @param documentId id of the document
     * @param sessionID id of the client instance
     * @param burnLayers specifies the list of annotation layer to burn
     *                   and return in the image data
     * @param forceReload if true the cache is bypassed
     * @return the image data of the page
     */
    public ImageData getImageData(String documentId, 
                                  String sessionID, 
                                  int dpi, 
                                  int bitDepth, 
                                  int pageIndex, 
                                  String [] burnLayers,
                                  boolean [] burnTypes,
                                  boolean forceReload,
                                  Object request) throws FlexSnapSIAPIException {
        
		if (! forceReload) {
			if ((docuCache != null) && (documentId.equals (docuCache.getDocumentId ()))) {
				if (docuCache.hasPage (pageIndex)) {
					return docuCache.getPage (pageIndex);
				}
			}
		}
        boolean xml = mConfig.getImageWithXML();
    	String requestURL = mURLMaker.createImageRequestURL(sessionID, documentId, pageIndex, bitDepth, dpi, xml, burnLayers);
        ImageData retData = null;

		displayStatus ("Waiting for Image Data from the Server");

		if (xml) {
			InputStream imageDataXMLStream = getRemoteXMLStream (requestURL, mCookieString, mConfig.postHttpRequests());
			retData = ImageData.createFromXMLInputStream (imageDataXMLStream);
			try {
				imageDataXMLStream.close ();
			} catch (IOException ie) {
				gLogger.printStackTrace (ie);
			}
		} else {
			retData = getRemoteImageData (requestURL, mCookieString, mConfig.postHttpRequests());
		}
		
		displayStatus ("Image Data Receieved from the Server");        
        if (retData != null) {
			if (docuCache == null || documentId == null || ! documentId.equals (docuCache.getDocumentId ())) {
                docuCache = new DocumentCache(retData.getDocumentName(), mConfig.getMaxClientCachePages());
			}
            try {
                docuCache.addData(pageIndex, retData);
            } catch (Exception e) {
            	Logger.getInstance().printStackTrace(e);
			}
        } else {
            Logger.getInstance().log("Unable to retrieve image data from Server " + requestURL);
        }
        return retData;    
    } // getImageData()
   
    
    /**
     * Asks the server to discard the given document object
     * @param sessionID id of the client instance
     * @param objectId Document object to discard
     */
    public void sendCloseDocument(String sessionID, String objectId) 
    {    
        String url = mURLMaker.createImageRemoveURL(sessionID, objectId);
        this.sendRequest(url);
    }
    
	/**
     * Sends event information to the server. The event information is passed
     * as key/value pairs, such as EventType/Highlight
     * @param clientInstanceId id of the client instance
     * @param details the event information as key/value pairs
     */
    public void handleEventNotification (String clientInstanceId, Hashtable details) throws FlexSnapSIAPIException {
     	String requestURL = mURLMaker.createEventNotificationURL(clientInstanceId, details);
     	getRemoteXML (requestURL, mCookieString, mConfig.postHttpRequests());
    }
    
	public ContentHandlerResult handleEmailDocument (DocumentModel documentModel, String sessionID, EmailProperties emailProperties, boolean burnAnnotations, Object request) throws FlexSnapSIAPIException {
        	ContentHandlerResult result = null;
        	Object retObj = uploadData (mURLMaker.createEmailDocumentURL(sessionID, emailProperties, burnAnnotations), documentModel);
        	if (retObj instanceof ContentHandlerResult ) {
        		result = (ContentHandlerResult) retObj;
        	}
        	return result;
    }
    
    /**
     * This sends the ThumbnailRequest as an XML string to the server
     * and parses the returned ThumbnailResponse
     *
     * @return ThumbnailResponse the response of the server
     */
    public ThumbnailResponse processThumbnailRequest(ThumbnailRequest thumbnailRequest,
                                                     int longEdge,
                                                     String sessionID,
                                                     boolean extractedPageThumbnail,
                                                     Object httpServletRequest)
        throws FlexSnapSIAPIException{

        // use the thumbnailRequest.toXML() method to serialize it.
        String returnXML = this.uploadString(mURLMaker.createThumbnailResponseURL(sessionID, longEdge, extractedPageThumbnail), thumbnailRequest.toXML());
        ThumbnailResponse retData = ThumbnailResponse.createFromXML(returnXML);
        return retData;
    	
    }
    
    /**
     * Get the thumbnail response for the first page of a document.
     * @param sessionID the current session ID
     * @param documentID the id of the document
     * @param longEdge the size of the thumbnail
     * @param extractedPageThumbnails whether extracted page thumbnails are requested
     * @return the thumbnail response for the first page
     */
    public ThumbnailResponse getFirstPageThumbResponse(String sessionID, String documentID, int longEdge, boolean extractedPageThumbnails) throws FlexSnapSIAPIException{
        ThumbnailRequest request = new ThumbnailRequest();
        ThumbnailKey key = new ThumbnailKey(documentID, 0);
        request.addThumbnailKey(key);
                
        String xml = this.uploadString(mURLMaker.createThumbnailResponseURL(sessionID, longEdge, extractedPageThumbnails), request.toXML());
        
        ThumbnailResponse retData = ThumbnailResponse.createFromXML(xml);
        return retData;
    }   

	/**
     * Allows client to request the annotation layer models of a document
     * from the server. Local files are read through the local document retriever.
     * 
     * @param documentId id of the document
     * @param sessionID id of the client instance
     * @param totalPages number of pages of the document
     */
    public AnnotationLayerModelData[] getAnnotationLayerModels (String documentId,
                                                                String sessionID,
                                                                int totalPages,
                                                                Object httpServletRequest) throws FlexSnapSIAPIException {
        gLogger.log (Logger.FINEST, "Requesting Annotation Info");
        if (DocumentModel.isLocalFile(documentId)) {
            return getLocalAnnotationLayerModels(documentId, sessionID, totalPages);
        }
    	String requestURL = mURLMaker.createAnnotationLayerModelRequestURL (sessionID, documentId, totalPages);
    	return getAnnotationLayerModels(requestURL);
    }


    /**
     * Gets the annotation layer models of a local document
     * through the local document retriever.
     * 
     * @param documentId id of the document
     * @param sessionID id of the client instance
     * @param totalPages number of pages of the document
     */
    public AnnotationLayerModelData[] getLocalAnnotationLayerModels (String documentId,
                                                         String sessionID,
                                                         int totalPages) throws FlexSnapSIAPIException {
            return mLocalDocumentRetriever.getLocalAnnotationData(documentId, sessionID, totalPages);
    }

    /**
     * Gets the annotation of a single layer on a single page.
     * Returns null if an error occurs.
     * 
     * @param documentId id of the document
     * @param layerName the name of the layer to retrieve
     * @param sourcePageIndex page # to retrieve
     */
    public FlexSnapSISnowAnn getSinglePageAnnotation (String sessionID,
                                                      String documentId, 
                                                      String layerName,
                                                      int sourcePageIndex,
                                                      Object httpServletRequest) {
        try {
            if (DocumentModel.isLocalFile(documentId)) {
                return getLocalSinglePageAnnotation(sessionID, documentId, layerName, sourcePageIndex);
            }
            String requestURL = mURLMaker.createSinglePageAnnotationRequestURL (sessionID, 
                                                                                documentId,
                                                                                layerName, 
                                                                                sourcePageIndex);
            return getServerSnowAnn(requestURL);
        } catch (Throwable t) {
            gLogger.printStackMessage(t);
        }
        return null;
    }

    /**
     * Gets the annotation of a single layer on a single page of a local document.
     * 
     * @param documentId id of the document
     * @param annotationLayerName the name of the layer to retrieve
     * @param sourcePageIndex page # to retrieve
     */
    private FlexSnapSISnowAnn getLocalSinglePageAnnotation (String sessionId, 
                                                            String documentId, 
                                                            String annotationLayerName,
                                                            int sourcePageIndex) throws FlexSnapSIAPIException {
        return mLocalDocumentRetriever.getSinglePageAnnotation(sessionId, documentId, annotationLayerName, sourcePageIndex);
    }


    
    /**
     * Retrieves the annotation XML from the given URL and parses it.
     * Returns null if it cannot be retrieved.
     */
    private FlexSnapSISnowAnn getServerSnowAnn (String url) throws Exception {
         
        FlexSnapSISnowAnn retVal = null;
        try {
            String xml = getRemoteXML (url, mCookieString, mConfig.postHttpRequests());
            retVal = FlexSnapSISnowAnn.createFromXML (xml);
        } catch (Exception e) {
            Logger.getInstance().printStackTrace(e);
        }
        return retVal;
    }

	/** 
	 * Returns a list of documents that this user can access on the server.
	 * @return list of documentIds available by this user  
	 */
    public String[] getAvailableDocumentIds (String sessionID, Object httpServletRequest) throws FlexSnapSIAPIException {

        String requestURL = mURLMaker.createAvailableDocumentIdsURL (sessionID);
        String[] retVal = null;
        try {
            String xml =  getRemoteXML (requestURL, mCookieString, mConfig.postHttpRequests());
            retVal = XMLEncoder.createStringArrayFromXML (xml);
        } catch (Exception e) {
            Logger.getInstance().printStackTrace(e);
        }
        return retVal;
    }
    
    public UsersAndGroups getPermissionsEntityNames(String documentId, String sessionID, Object httpServletRequest) throws FlexSnapSIAPIException {
        UsersAndGroups retVal = null;
        String requestURL = mURLMaker.createPermissionsEntityNamesURL (sessionID, documentId);
        try {
            String xml = getRemoteXML (requestURL, mCookieString, mConfig.postHttpRequests());
            retVal = UsersAndGroups.createFromXML(xml);
        } catch (Exception e) {
            Logger.getInstance().printStackTrace(e);
        }
        return retVal;
    }
    
    public String getPermissionsUserName(String documentId, String sessionID, Object httpServletRequest) throws FlexSnapSIAPIException {
        String retVal = null;
        String requestURL = mURLMaker.createPermissionsCurrentUserNameURL (sessionID, documentId);
        try {
            retVal = getRemoteXML (requestURL, mCookieString, mConfig.postHttpRequests());
        } catch (Exception e) {
            Logger.getInstance().printStackTrace(e);
        }
        return retVal;
    }
    
    
    /**
     * This will take the client file and the upload URL and upload the file
     * to the server, returning the object the server sends back
     */
    private Object uploadFile (String uploadURL, File file) throws FlexSnapSIAPIException {
    	gLogger.log (Logger.FINEST, "uploadFile: " + file.getAbsolutePath());
        boolean success = false;
        URL url = null;
        URLConnection urlConn = null;
        Object retVal = null;
                 
        try {
            url = new URL(uploadURL);
            urlConn = url.openConnection();
            if (null != mCookieString && !mCookieString.trim().equals("")) {
                urlConn.setRequestProperty("Cookie", mCookieString);
            }
        } catch (IOException e) {
            Logger.getInstance().printStackTrace(e);
            return null;
        }
        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);
        urlConn.setUseCaches(false);
        urlConn.setRequestProperty("Content-Type", "application/octet-stream");
        try {
            OutputStream uos = urlConn.getOutputStream();
            FileInputStream fis = new FileInputStream(file);
            ClientServerIO.transferStreams(fis, uos);
            
            HttpURLConnection httpConn = null;
            if (urlConn instanceof HttpURLConnection) {
            	httpConn = (HttpURLConnection)urlConn;
            }
            try {
            	// Return Server-side error message though HTTP 500 (UNKNOWN ERROR) Code
	            if (httpConn != null && httpConn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
	            	String server = httpConn.getHeaderField ("Server");
					String errorMessage = httpConn.getResponseMessage ();
					String errorTrace;
					if (server != null && server.indexOf ("Coyote") > -1) {
						errorTrace = errorMessage;
					} else {
						InputStream in = httpConn.getErrorStream ();
						errorTrace = ClientServerIO.readStringFromInputStream (in);
						if (errorMessage.equalsIgnoreCase ("Internal Server Error")) {
							errorMessage = errorTrace;
						}
					}
					gLogger.log (Logger.SEVERE, errorTrace);
					Logger.getInstance().log (Logger.FINE, "Object requested from " + uploadURL + " not found!");	            	
					throw new FlexSnapSIAPIException (errorMessage);
	            }           
            } catch (IOException eIO) {
            	Logger.getInstance().printStackTrace(eIO);            
            }
            ObjectInputStream ois = new ObjectInputStream (urlConn.getInputStream ());
            retVal = ois.readObject ();
            uos.close();
            fis.close();
        } catch (java.lang.ClassNotFoundException e) {
            Logger.getInstance().printStackTrace(e);
        } catch (IOException e) {
            Logger.getInstance().printStackTrace(e);
            throw new FlexSnapSIAPIException (e.getMessage());
        }

        gLogger.log (Logger.FINEST, "Return object from Server: " + retVal);
        if (retVal instanceof ErrorResponse) {
            ErrorResponse error = (ErrorResponse) retVal;
            throw new FlexSnapSIAPIException (error.getErrorMessage());
        }
        
        return retVal;
    }// uploadFile(String, File)


    /**
     * This will take the server URL and an objects data.
     * It posts the serialized object to the server, this should be used to save objects
     */
    private Object uploadData (String uploadURL, Object data) throws FlexSnapSIAPIException {
    	gLogger.log (Logger.FINEST, "uploadData: " + data);
        boolean success = false;
        URL url = null;
        URLConnection urlConn = null;
        Object retVal = null;

        try {
            url = new URL(uploadURL);
            urlConn = url.openConnection();
            if (null != mCookieString && !mCookieString.trim().equals("")) {
                urlConn.setRequestProperty("Cookie", mCookieString);
            }
        } catch (IOException e) {
            Logger.getInstance().printStackTrace(e);
            return null;
        }
        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);
        urlConn.setUseCaches(false);
        urlConn.setRequestProperty("Content-Type", "application/octet-stream");
        try {
            ObjectOutputStream oos = new ObjectOutputStream(urlConn.getOutputStream());
            oos.writeObject(data);
            oos.flush();
 			
 			HttpURLConnection httpConn = null;
            if (urlConn instanceof HttpURLConnection) {
            	httpConn = (HttpURLConnection)urlConn;
            }
            try {
	            if (httpConn != null && httpConn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
	            	String server = httpConn.getHeaderField ("Server");
					String errorMessage = httpConn.getResponseMessage ();
					String errorTrace;
					if (server != null && server.indexOf ("Coyote") > -1) {
						errorTrace = errorMessage;
					} else {
						InputStream in = httpConn.getErrorStream ();
						errorTrace = ClientServerIO.readStringFromInputStream (in);
						if (errorMessage.equalsIgnoreCase ("Internal Server Error")) {
							errorMessage = errorTrace;
						}
					}
					gLogger.log (Logger.SEVERE, errorTrace);
					Logger.getInstance().log (Logger.FINE, "Object requested from " + uploadURL + " not found!");	            	
					throw new FlexSnapSIAPIException (errorMessage);
	            }           
            } catch (IOException eIO) {
            	Logger.getInstance().printStackTrace(eIO);            
            }

            ObjectInputStream ois = new ObjectInputStream (urlConn.getInputStream ());
            retVal = ois.readObject ();

            oos.close();
            ois.close();
        } catch (java.lang.ClassNotFoundException e) {
            Logger.getInstance().printStackTrace(e);
        } catch (IOException e) {
            Logger.getInstance().printStackTrace(e);
        }

        gLogger.log (Logger.FINEST, "Return object from Server: " + retVal);
        if (retVal instanceof ErrorResponse) {
            ErrorResponse error = (ErrorResponse) retVal;
            throw new FlexSnapSIAPIException (error.getErrorMessage());
        }
                 
        return retVal;
    }


    /**
     * This will take the server URL and a string of XML data.
     * It posts the string to the server and returns the response as a string
     */
    private String uploadString (String uploadURL, String data) throws FlexSnapSIAPIException {

        boolean success = false;
        URL url = null;
        URLConnection urlConn = null;
                 
        try {
            url = new URL(uploadURL);
            urlConn = url.openConnection();
            if (null != mCookieString && !mCookieString.trim().equals("")) {
                urlConn.setRequestProperty("Cookie", mCookieString);
            }
        } catch (IOException e) {
            Logger.getInstance().printStackTrace(e);
            return null;
        }

        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);
        urlConn.setUseCaches(false);
        urlConn.setRequestProperty("Content-Type", "text/xml");
        OutputStreamWriter writer;
        BufferedReader reader;

        try {
            writer = new OutputStreamWriter(urlConn.getOutputStream());
            writer.write(data);
            writer.flush();
            writer.close();
            reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String returnString = sb.toString();
            return returnString;
        } catch(IOException e) {
            HttpURLConnection httpConn = null;
            if (urlConn instanceof HttpURLConnection) {
            	httpConn = (HttpURLConnection)urlConn;
            }
            try {
            	// Return Server-side error message though HTTP 500 (UNKNOWN ERROR) Code
            	String errorMessage = "";
            	String errorTrace = "";
	            if (httpConn != null && httpConn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
	            	String server = httpConn.getHeaderField ("Server");
					errorMessage = httpConn.getResponseMessage ();
					if (server != null && server.indexOf ("Coyote") > -1) {
						errorTrace = errorMessage;
					} else {
						InputStream in = httpConn.getErrorStream ();
						errorTrace = ClientServerIO.readStringFromInputStream (in);
						if (errorMessage.equalsIgnoreCase ("Internal Server Error")) {
							errorMessage = errorTrace;
						}
					}
					gLogger.log (Logger.SEVERE, errorTrace);
					Logger.getInstance().log (Logger.FINE, "Object requested from " + uploadURL + " not found!");	            	
					throw new FlexSnapSIAPIException (errorMessage);
	            }           
            } catch (IOException eIO) {
            	Logger.getInstance().printStackTrace(eIO);            
            }
            throw new FlexSnapSIAPIException (e.getMessage());
        }
    }

    public void uploadClientFiles (String clientInstanceId, DocumentModel dm) throws FlexSnapSIAPIException {
        // Upload all the Different Client Files which have been used for the file pages.
        Vector uploadedFiles = new Vector();
        for (int pageIndex = 0; pageIndex < dm.size(); pageIndex++) {
            PageData pageData = dm.getPageData (pageIndex);
            if (pageData instanceof ClientFilePageData) {
                ClientFilePageData clientData = (ClientFilePageData) pageData;
                String fileToUpload = clientData.getClientFileName();
                
                if (!uploadedFiles.contains(fileToUpload)) {
                    uploadedFiles.addElement(fileToUpload);                   
                    File clientFile = new File(mClientFileDirectory, fileToUpload);  
                    String uploadURL = mURLMaker.createUploadClientFileURL(clientInstanceId, fileToUpload);
                    uploadFile(uploadURL, clientFile);
                }
            }
        }
    }

    /**
     * Uploads the client files of a non-local document and then
     * the serialized document model to the FlexSnap SI Server Instance
     *
     * @param clientInstanceId id of the client instance
     */
    public ContentHandlerResult saveDocumentModel (DocumentModel documentModel,
                                                   String clientInstanceId,
                                                   Object request) 
        throws FlexSnapSIAPIException{

        if (! documentModel.isLocalFile()) {
            this.uploadClientFiles(clientInstanceId, documentModel);
        }

        ContentHandlerResult result = null;
        Object retObj = uploadData(mURLMaker.createDocumentModelUploadURL(clientInstanceId), documentModel);

       	if (retObj instanceof ContentHandlerResult) {
    		result = (ContentHandlerResult) retObj;
    	}       
        return result;
    }

    public byte[] getExportedDocument(String sessionID,
                                      DocumentModel documentModel,
                                      int exportType,
                                      int [] pageIndices,
                                      Object httpServletRequest) throws FlexSnapSIAPIException {
        Object retObj = uploadData(mURLMaker.createExportURL(sessionID, exportType, pageIndices), documentModel);
        byte [] result = null;
        if (retObj instanceof byte[]) {
            result = (byte[]) retObj;
        }
        return result;
    }


    /**
     * Uploads the serialized document model to be published
     * with the given stamp status to the FlexSnap SI Server Instance
     *
     * @param clientInstanceId id of the client instance
     */
    public ContentHandlerResult publishDocumentModel (DocumentModel documentModel,
                                                      String clientInstanceId,
                                                      String stampStatus,
                                                      Object request) 
        throws FlexSnapSIAPIException {
        ContentHandlerResult result = null;
        Object retObj = uploadData(mURLMaker.createPublishDocumentURL(clientInstanceId, stampStatus), documentModel);
    	if (retObj instanceof ContentHandlerResult ) {
    		result = (ContentHandlerResult) retObj;
    	}
        return result;
    }

    /**
     * Uploads the serialized document model to publish its PDF redactions
     * on the FlexSnap SI Server Instance
     *
     * @param sessionID id of the client instance
     */
    public ContentHandlerResult publishPDFRedactions(DocumentModel documentModel, String sessionID, Object request) throws FlexSnapSIAPIException {
        ContentHandlerResult result = null;
        Object retObj = uploadData(mURLMaker.createPublishPDFRedactionsURL(sessionID), documentModel);
        if (retObj instanceof ContentHandlerResult ) {
            result = (ContentHandlerResult) retObj;
        }
        return result;
    }    
    
    /**
     * Uploads the serialized document model to be saved as a new document
     * on the FlexSnap SI Server Instance
     *
     * @param sessionID id of the client instance
     */
    public ContentHandlerResult saveDocumentAs (DocumentModel documentModel, 
                                                String sessionID, 
                                                Object request)
        throws FlexSnapSIAPIException {
        ContentHandlerResult result = null;
        Object retObj = uploadData(mURLMaker.createSaveDocumentAsURL(sessionID), documentModel);
        if (retObj instanceof ContentHandlerResult ) {
            result = (ContentHandlerResult) retObj;
        }
        return result;
    }


    /**
     * Uploads the serialized document model to be sent
     * by the FlexSnap SI Server Instance
     *
     * @param sessionID id of the client instance
     */
    public ContentHandlerResult sendDocument (DocumentModel documentModel, 
                                              String sessionID, 
                                              boolean burnAnnotations,
                                              Object request,                                                
                                              boolean vectorsOn, 
                                              int dpi)
        throws FlexSnapSIAPIException{
        ContentHandlerResult result = null;
        Object retObj = uploadData(mURLMaker.createSendDocumentURL(sessionID,
                                                                   vectorsOn, 
                                                                   burnAnnotations, 
                                                                   dpi),
                                   documentModel);

        if (retObj instanceof ContentHandlerResult ) {
            result = (ContentHandlerResult) retObj;
        }
       return result;
        
    }


    /**
     * Uploads the serialized document model to save its annotations
     * on the FlexSnap SI Server Instance
     *
     * @param sessionID id of the client instance
     */
    public ContentHandlerResult saveAnnotations (DocumentModel documentModel, 
                                                 String sessionID, 
                                                 Object request)
        throws FlexSnapSIAPIException {
        ContentHandlerResult result = null;
        Object retObj = uploadData(mURLMaker.createAnnotationUploadURL(sessionID), documentModel);
        if (retObj instanceof ContentHandlerResult ) {
            result = (ContentHandlerResult) retObj;
        }
        return result;
    }

    /**
     * Uploads the serialized document model to save its bookmarks
     * on the FlexSnap SI Server Instance
     *
     * @param sessionID id of the client instance
     */
    public ContentHandlerResult uploadBookmarks (DocumentModel documentModel, 
                                                 String sessionID, 
                                                 Object request)
        throws FlexSnapSIAPIException {
        ContentHandlerResult result = null;
        Object retObj = uploadData(mURLMaker.createBookmarksUploadURL(sessionID), documentModel);
        if (retObj instanceof ContentHandlerResult ) {
            result = (ContentHandlerResult) retObj;
        }
        return result;
    }

    
    /**
     * This will serialize the new annotation list and
     * upload it to the server
     */
    public Object sendUpdatedAnnotation (String sessionID,
                                         AbstractAnnotationData[] transferAnnotations)
    throws FlexSnapSIAPIException {
        return uploadData(mURLMaker.createAnnotationUploadURL(sessionID), transferAnnotations);
    }


    /**
     * Asks the server to delete the annotation layer given by annotationId
     * @param annotationId name of the annotation layer being deleted
     */
    public void deleteAnnotation(String documentId, 
                                 String annotationId,
                                 String sessionID,                                  
                                 Object servletRequest) throws FlexSnapSIAPIException {
        OutputStream op = null;
        ObjectOutputStream output = null;
        InputStream in = null;
        ObjectInputStream input = null;
        boolean success = false;
        URL url = null;
        URLConnection urlConn = null;

        try {
            url = new URL(mURLMaker.deleteAnnotationURL(sessionID, annotationId, documentId));      
            urlConn = url.openConnection();
            if (null != mCookieString && !mCookieString.trim().equals("")) {
            	urlConn.setRequestProperty("Cookie", mCookieString);
            }
        } catch (IOException e) {
            Logger.getInstance().printStackTrace(e);
            return;
        }
        urlConn.setDoOutput(true);      
        String response;
        try {
            OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());

            wr.flush();       
            in = urlConn.getInputStream();
            input = new ObjectInputStream(in);
            Object reply = input.readObject();
            if (reply instanceof ErrorResponse) {
                throw new FlexSnapSIAPIException (((ErrorResponse) reply).getErrorMessage());
            }
            response = (String) reply;
            if ("OK".equals(response)) {
                success = true;
                Logger.getInstance().log("Succesfully deleted the layer");
            } 
            else {                
                Logger.getInstance().log("Layer could not be deleted");
                throw new FlexSnapSIAPIException("Delete failed");
            }  
            wr.close();
            in.close();        
        } catch (java.lang.ClassNotFoundException e) {
            Logger.getInstance().printStackTrace(e);
        } catch (IOException e) {
            HttpURLConnection httpConn = null;
            if (urlConn instanceof HttpURLConnection) {
                httpConn = (HttpURLConnection)urlConn;
            }
            try {
                // Return Server-side error message though HTTP 500 (UNKNOWN ERROR) Code
                if (httpConn != null && httpConn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    Logger.getInstance().log (Logger.FINE, "Object requested from " + url + " not found!");                           
                    throw new FlexSnapSIAPIException (httpConn.getResponseMessage());
                }           
            } catch (IOException eIO) {
                Logger.getInstance().printStackTrace(eIO);            
            }
            throw new FlexSnapSIAPIException("Delete failed");
        } 
    }


	public void renameAnnotation(String documentId,
					  String oldAnnotationLayerName,
		 			  String newAnnotationLayerName,
                      String sessionID, Object servletRequest) throws FlexSnapSIAPIException {
        OutputStream op = null;
        ObjectOutputStream output = null;
        InputStream in = null;
        ObjectInputStream input = null;
        boolean success = false;
        URL url = null;
        URLConnection urlConn = null;

        try {
        	String requestURL = mURLMaker.renameAnnotationURL(sessionID, oldAnnotationLayerName, newAnnotationLayerName, documentId);
            url = new URL(requestURL);      
            urlConn = url.openConnection();
            if (null != mCookieString && !mCookieString.trim().equals("")) {
            	urlConn.setRequestProperty("Cookie", mCookieString);
            }
        } catch (IOException e) {
            Logger.getInstance().printStackTrace(e);
            return;
        }
        urlConn.setDoOutput(true);      
        String response;
        try {
            OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());

            wr.flush();       
            in = urlConn.getInputStream();
            input = new ObjectInputStream(in);
            Object reply = input.readObject();
            if (reply instanceof ErrorResponse) {
                throw new FlexSnapSIAPIException (((ErrorResponse) reply).getErrorMessage());
            }
            response = (String) reply;
            if ("OK".equals(response)) {
                success = true;
                Logger.getInstance().log("Succesfully renamed the layer");
            } 
            else {                
                Logger.getInstance().log("Layer could not be renamed");
                throw new FlexSnapSIAPIException("Rename failed");
            }  
            wr.close();
            in.close();        
        } catch (java.lang.ClassNotFoundException e) {
            Logger.getInstance().printStackTrace(e);
        } catch (IOException e) {
            HttpURLConnection httpConn = null;
            if (urlConn instanceof HttpURLConnection) {
                httpConn = (HttpURLConnection)urlConn;
            }
            try {
                // Return Server-side error message though HTTP 500 (UNKNOWN ERROR) Code
                if (httpConn != null && httpConn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    Logger.getInstance().log (Logger.FINE, "Object requested from " + url + " not found!");                           
                    throw new FlexSnapSIAPIException (httpConn.getResponseMessage());
                }           
            } catch (IOException eIO) {
                Logger.getInstance().printStackTrace(eIO);            
            }
            throw new FlexSnapSIAPIException("Rename failed");
        } 

	}

	/** 
	 * Returns a count of the number of pages in the specified document.
	 * @return number of pages of the document
	 */
    public int countPages (String documentId, String sessionID, Object httpServletRequest)
        throws FlexSnapSIAPIException{
    	int pageCount;
		String requestURL = mURLMaker.createCountPagesURL (sessionID, documentId);
		String xml = getRemoteXML (requestURL, mCookieString, mConfig.postHttpRequests());
		PageCountResult pcr = PageCountResult.createFromXML (xml);
        pageCount = pcr.getPageCount();
        return pageCount;
    }

	public void logoff(String sessionID) {
		sendRequest (mURLMaker.createLogoffURL (sessionID));
	}
	
	
    /**
     * Sends a request for the URL to the server and waits until it
     * is finished, does not return anything
     * @param sURL the URL string to call
     */
    private void sendRequest(String sURL) {
        try {            
            ClientServerIO.getURLBytes(sURL);
        } catch (Exception e) {
            Logger.getInstance().printStackTrace(e);
        }        
    } 


    /**
     * Grabs all the bookmarks from the server in XML form
     * @return xml String containing all of the bookmarks
     */
    public String getBookmarksXml (String documentId, String sessionID, Object request) 
        throws FlexSnapSIAPIException {
        gLogger.log (Logger.FINEST, "Loading Bookmarks");
        if (documentId.startsWith("file://")) {  // return no bookmarks for local documents
            return getLocalBookmarksXml();
        }
        String requestURL = mURLMaker.createBookmarkRequestURL(sessionID, documentId);
		String retVal = getAllBookmarksData (requestURL);
		return retVal;
    }

    /**
     *  Local files do not currently support bookmarks.
     */
    public String getLocalBookmarksXml () {
        return null;
    }

    /**
     * Grabs all the notes from the server in XML form
     * @return xml String containing all of the notes and page information
     */
    public String getNotesXml (String documentId, String sessionID, Object request) 
            throws FlexSnapSIAPIException {
        gLogger.log (Logger.FINEST, "Loading Notes");
        String requestURL = mURLMaker.createNotesRequestURL(sessionID, documentId);
		String retVal = getAllNotesData (requestURL);
		return retVal;
    }
    
   /**
    * Grabs the note permissions of the current user for the given
    * document as returned by the server
    * @param documentId is the document to check permissions on for the user logged in
    * @return the string representing all allowed permissions
    */
   public String getNotesPermissionString(String documentId,
                                          String sessionID,
                                          Object request) 
       throws FlexSnapSIAPIException{

               gLogger.log (Logger.FINEST, "Loading Notes");
               String requestURL = mURLMaker.createNotesPermissionsRequestURL(sessionID, documentId);
               String permissionString = getRemoteXML (requestURL, mCookieString, mConfig.postHttpRequests());

               return permissionString;
   }

   public Vector getNotesTemplates(String documentId,
                                    String sessionID,
                                    Object request)
   throws FlexSnapSIAPIException{
       gLogger.log (Logger.FINEST, "Loading Notes");
       String requestURL = mURLMaker.createNotesTemplateRequestURL(sessionID, documentId);       
       Vector retVal = getAllNotesTemplates(requestURL);
       return retVal;
   }

    /**
     * This will take the server URL and get
     * all the bookmark data for a specific document
     */
    private String getAllBookmarksData (String requestURL) throws FlexSnapSIAPIException { 

    	String xml = getRemoteXML (requestURL, mCookieString, mConfig.postHttpRequests());
    	return xml;
    }

    /**
     * This will get all the notes given by the server
     */
    private String getAllNotesData (String requestURL) throws FlexSnapSIAPIException {
    	String xml =  getRemoteXML (requestURL, mCookieString, mConfig.postHttpRequests());
    	return xml;
    }

    /**
     * This will get all the notes templates given by the server
     */
    private Vector getAllNotesTemplates (String requestURL)  throws FlexSnapSIAPIException{
       	String xml =  getRemoteXML (requestURL, mCookieString, mConfig.postHttpRequests());
       	return DocumentNotes.createTemplatesFromXML(xml);
    }
    
    
	// ------------------ 
	// Implementation of CustomStampDataRetriever
	// -------------------
	
	public CustomStampData getStampData(String sessionID, String documentId, String status) {
		String requestURL = mURLMaker.createCustomStampDataRequestURL (sessionID, documentId, status);
		try {
			CustomStampData retVal = (CustomStampData) getRemoteObject(requestURL);
			return retVal;
		} catch (Throwable t) {
			gLogger.printStackTrace(t);
			return null;
		} 
	}

	/**
	 * get the full document in the format specified.
	 * @param documentID The ID of the document to be retrieved.
	 * @param sessionID The current session ID provided by the client
	 * @param imageFormat The format to convert the document to.
	 * @param layerList list of annotation layers
	 */
	public byte[] getFullDocumentWithFormat(String documentID,
											String sessionID,
											String imageFormat,
											String[] layerList,
											Object httpServletRequest) throws FlexSnapSIAPIException {
      	boolean xml = false;
    	String requestURL = mURLMaker.createFullDocumentFormatURL (documentID, sessionID, imageFormat, layerList);
        byte[] retData = null;

		displayStatus ("Waiting for Image Data from the Server...");

		retData = getRemoteFile (requestURL, mCookieString);  

		if (retData == null) {
            gLogger.log("Unable to retrieve image data from the Server " + requestURL);
		} else {
			displayStatus ("Image Data received from the Server.");
		}

		return retData;
	}
	
    public void setClientFileDirectory(String pClientFileDirectory) {
        mClientFileDirectory = pClientFileDirectory;
    }

    public String getClientFileDirectory(String sessionId) {
        return mClientFileDirectory;
    }

    public ActualAnnotationData[] getAnnotationDotNet(String documentId, String sessionID,
                                                      Object servletRequest) throws FlexSnapSIAPIException {
        return null;
    }
    
    public String getClientPreferences(String sessionID, Object servletRequest) throws FlexSnapSIAPIException {
        return null;
    }
    
    public byte[] getSingleThumbnailBytes(String documentID, int pageIndex,
            String sessionID, int longEdge, boolean extractedPageThumbnails,
            Object httpServletRequest) throws FlexSnapSIAPIException {
        return null;
    }

    public ThumbnailResponse handleSingleThumbnailRequest(String documentID, int pageIndex,
            String sessionID, int longEdge, boolean extractedPageThumbnails,
            Object httpServletRequest) throws FlexSnapSIAPIException {
        ThumbnailRequest thumbRequest = new ThumbnailRequest();
        ThumbnailKey key = new ThumbnailKey(documentID, pageIndex);
        thumbRequest.addThumbnailKey(key);
        String xml = getRemoteXML(mURLMaker.createSinglePageThumbnailURL(documentID, pageIndex, sessionID, longEdge, extractedPageThumbnails), mCookieString, mConfig.postHttpRequests());

        ThumbnailResponse retData = ThumbnailResponse.createFromXML(xml);
        return retData;      
    }
    
    public void uploadAnnotationDotNet(String xmlString, String sessionID, Object httpServletRequest) throws Exception {
    }
    
    public Properties getServerConfigProperties(String sessionID, Object servletRequest) throws FlexSnapSIAPIException {
        String url = mURLMaker.getServerConfigPropertiesURL(sessionID);
        String propsString = getRemoteXML(url, mCookieString, mConfig.postHttpRequests());
        Properties retVal = new Properties();
        try {
            retVal.loadFromXML(new ByteArrayInputStream(propsString.getBytes()));
            return retVal;
        } catch (Exception e) {
            throw new FlexSnapSIAPIException(e.getMessage());
        }
    }

    

    public ImageData getLocalImageData(String documentId, 
                                       String sessionInstanceID,
                                       int dpi,
                                       int bitDepth,
                                       int indexPage, 
                                       String [] burnLayers,
                                       boolean forceReload,
                                       Object request) 
        throws FlexSnapSIAPIException {
        if (null == mLocalDocumentRetriever) {
            System.out.println("Returning null due to no local doc retriever");
            return null;
        }
        return mLocalDocumentRetriever.getLocalImageData(documentId, sessionInstanceID, dpi, bitDepth, indexPage, burnLayers, forceReload, request);
    }


	public void invalidateSessionCache(String sessionID, Object httpServletRequest) throws FlexSnapSIAPIException {
		gLogger.log (Logger.FINEST, "Loading Bookmarks");
		String requestURL = mURLMaker.createInvalidateSessionCacheURL(sessionID);
    	getRemoteXML (requestURL, mCookieString, mConfig.postHttpRequests());
	}	


	public void invalidateAllCaches(Object httpServletRequest) throws FlexSnapSIAPIException {
		gLogger.log (Logger.FINEST, "Loading Bookmarks");
		String requestURL = mURLMaker.createInvalidateAllCachesURL();
    	getRemoteXML (requestURL, mCookieString, mConfig.postHttpRequests());
	}        
}
