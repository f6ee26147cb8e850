/*
 * Stores and serves documents, annotation layers, notes, bookmarks and per-client preference XML
 * as plain files, building each path by joining an id directly onto a configured folder prefix.
 * For document D, a layer L lives in "D.L.ann", or in "D.L-redactionEdit.ann" or
 * "D.L-redactionBurn.ann" when it is a redaction layer, and the layer "**Redactions**" may also
 * live in "D.redactions.xml". The listing, property, read, save and delete methods all derive file
 * names from this one scheme, so a change to it must be made in all of them. A layer's properties
 * are inferred from which of its files exists, and the read path uses those properties to choose
 * the file. Many methods pass the built path through fileInFolder, which refuses any file that
 * resolves outside its folder.
 */
package com.quanelix.clientcontentserver;

import Snow.FormatHash;

import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.Logger;
import com.quanelix.snapserv.servlet.AnnotationLayer;
import com.quanelix.snapserv.servlet.ContentHandlerResult;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.servlet.NotesTemplate;
import com.quanelix.snapserv.transport.pagedata.PermissionsEntities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Also acts as its own FilenameFilter, so getAvailableDocumentIds can pass this to File.list to
 * drop annotation and Finder metadata files.
 */
public class LocalFileContentHandler implements BasicContentHandlerInterface, FlexSnapSISaverInterface, FilenameFilter {

	/**
	 * Names of the init parameters that configure the document folder, the preferences folder and
	 * id path parsing.
	 */
	protected static final String	PARAM_FILE_PATH 					= "filePath";
	protected static final String	PARAM_PREFERENCES_PATH				= "preferencesPath";
	protected static final String	PARAM_PARSE_PATHS_IN_DOCUMENT_ID	= "parsePathsInDocumentId";
	
    /**
     * Static prefix shared by every instance; ids are appended with no separator, so "/data/imgs/"
     * plus "a.tif" gives "/data/imgs/a.tif", while "/data/imgs" would give "/data/imgsa.tif",
     * which fileInFolder then refuses. The empty default resolves against the working directory.
     */
    protected static String gFilePath = "";
    /**
     * Static folder prefix for "<clientInstanceId>.preferences.xml" files; like gFilePath, it must
     * end with a separator for files to land inside it.
     */
    protected static String gPreferencesPath = "c:/imgs/";
    /**
     * Separators that getAnnotationNames looks for when splitting a folder off a document id.
     */
    private static final String	FORWARD_SLASH = "/";
    private static final String	BACK_SLASH = "\\";
    /**
     * Per-instance flag, unlike the static folders: when set, getAnnotationNames splits the folder
     * off the id by searching for "/" or "\" itself.
     */
    private boolean parsePathsInDocumentKey = false;
    
    /**
     * Because both folder fields are static, calling init on any instance changes the folders for
     * all instances; the current value is passed to each parse call along with the parameter name.
     */
    public void init (ContentServerParameterReader parameterReader) throws FlexSnapSIAPIException {
    	gFilePath = parameterReader.parseStringParam(gFilePath, PARAM_FILE_PATH);
    	gPreferencesPath = parameterReader.parseStringParam(gPreferencesPath, PARAM_PREFERENCES_PATH);
    	parsePathsInDocumentKey = parameterReader.parseBooleanParam(parsePathsInDocumentKey, PARAM_PARSE_PATHS_IN_DOCUMENT_ID);
    } //==================================================================

    /**
     * Replaces the preferences folder for all instances, bypassing init.
     */
    public static void setPreferencesPath (String path) { //============
    	gPreferencesPath = path;
    }

    /**
     * Returns the file if, resolved canonically, it lies inside the folder; refuses it otherwise,
     * so that no document, client or layer id reaches a file outside its folder.
     */
    protected static File fileInFolder (String folder, File file) throws FlexSnapSIAPIException {
    	// Appending File.separator stops a sibling folder with a shared prefix from passing: with
    	// folder "/data/imgs", the file "/data/imgs2/x" is refused. Canonical resolution removes
    	// ".." steps, so "/data/imgs/../etc/x" is refused too. The folder itself is also refused,
    	// because its own path lacks the trailing separator.
    	try {
    		if (file.getCanonicalPath().startsWith(new File (folder).getCanonicalPath() + File.separator)) {
    			return file;
    		}
    	} catch (IOException e) {
    		// refused below
    	}
    	// Reached both when the check fails and when canonical resolution throws; only the escaped
    	// short name goes into the message.
    	throw new FlexSnapSIAPIException("File not found: " + ClientServerIO.makeXssSafe(file.getName()));
    }
    
    /**
     * The display name is the document id unchanged.
     */
    public ContentHandlerResult getDisplayName (BasicContentHandlerInput input) throws FlexSnapSIAPIException {
    	String documentId = input.getDocumentId();
        ContentHandlerResult result = new ContentHandlerResult();
        result.put( "KEY_DOCUMENT_DISPLAY_NAME", documentId );
        return result;
    } //==================================================================
    
    /**
     * Lists the annotation layer ids of a document by scanning its folder for file names that
     * begin with the document's name. Example: id "scans/p.tif" gives folder "scans/" and name
     * "p.tif"; the file "p.tif.L1.ann" yields "L1", "p.tif.R-redactionBurn.ann" yields "R", and
     * "p.tif.redactions.xml" yields "**Redactions**". getExistingAnnotationsHash relies on these
     * ids matching the layer names that clients send.
     */
    public ContentHandlerResult getAnnotationNames (BasicContentHandlerInput input ) throws FlexSnapSIAPIException {
    	String clientInstanceId = input.getClientInstanceId();
    	String documentId = input.getDocumentId();
    	String [] arrayAnnotationIds;
    	Vector vAnnotationIds = new Vector ();
        int		annNameEndIndex;
        String fullPathToDocument = documentId;
        // Get the directory to search for annotations
        File documentFile = new File (fullPathToDocument);
        // A bare id such as "p.tif" has no parent, so the folder part becomes empty and the scan
        // runs in gFilePath itself.
        File documentFolder = documentFile.getParentFile();
        String fullPathToFolder = (documentFolder == null) ? "" : documentFolder.getPath() + File.separator;
        fullPathToDocument = documentFile.getName();
        
        // Manual splitting takes the text up to and including the last separator as the folder and
        // the rest as the name. "/" is checked first, so an id containing both kinds of separator
        // is split at the last "/".
        if (parsePathsInDocumentKey) {
	        boolean	pathFound	= false;	
	        String	pathSeparator = "";
	        
	        // Path was passed in the id (e.g. camedia/images)
	        if (documentId.indexOf (FORWARD_SLASH) != -1) {
	        	pathFound = true;
	        	pathSeparator = FORWARD_SLASH;
	        } else if (documentId.indexOf (BACK_SLASH) != -1) {
	        	pathFound = true;
	        	pathSeparator = BACK_SLASH;	        	
	        }
	        
	        if (pathFound) {
	        	// For "camedia/images/p.tif", pathPoint is 15, which gives folder
	        	// "camedia/images/" and name "p.tif".
	        	int pathPoint = documentId.lastIndexOf (pathSeparator) + 1;
	        	// This is the page directory
				fullPathToFolder = documentId.substring (0, pathPoint);
	
	            // Just the page image name
				fullPathToDocument = documentId.substring (pathPoint);
	        }
        }
        
        String annPath = LocalFileContentHandler.gFilePath + fullPathToFolder;
        File	imgDirectory = new File (annPath);
        String []	files = imgDirectory.list ();
        for (int i=0; i<files.length; i++)
        {
            String	fileName = files [i];

            // The document file itself is skipped, so only companion files are considered.
            if (!fileName.equals(fullPathToDocument))
            {
                int	nameBegin;
                // The match must start at position 0, so "xp.tif.L1.ann" does not count for
                // "p.tif".
                if (fileName.indexOf (fullPathToDocument) == 0)
                {
                    // Starts with the name of our file, then we have other requirements to see if it is an annotation
                    if (fileName.endsWith (".ann") )
                    {
                        // The +1 skips the dot between the document name and the layer id,
                        // matching the "D.L.ann" naming used when layers are saved.
                        nameBegin = fullPathToDocument.length () + 1;
                        annNameEndIndex = fileName.lastIndexOf(".ann");
                        // If it has a "redactionBurn" or "redactionEdit" (permission level-based redaction),
                        // strip the type entirely to allow a permission level change to change the type
                        if (fileName.indexOf("-redactionBurn") != -1) {
                        	annNameEndIndex = fileName.lastIndexOf("-redactionBurn");
                        }
                        else if (fileName.indexOf("-redactionEdit") != -1) {
                        	annNameEndIndex = fileName.lastIndexOf("-redactionEdit");
                        }
                        String annotationId = fileName.substring (nameBegin, annNameEndIndex);
		                vAnnotationIds.addElement (annotationId);
                    }
                }
                // Check to see if old-style redaction exists
                if (fileName.equals(fullPathToDocument + ".redactions.xml")) {
                    String annotationId = "**Redactions**";
	                vAnnotationIds.addElement (annotationId);
                }
            }
        }	
        // Copies the Vector into a String array in scan order, which is File.list order.
        arrayAnnotationIds = new String [vAnnotationIds.size ()];
        for (int i = 0; i < arrayAnnotationIds.length; i++) {
            arrayAnnotationIds [i] = (String) vAnnotationIds.elementAt (i);
        }        
        ContentHandlerResult result = new ContentHandlerResult();
        result.put( "KEY_ANNOTATION_NAMES", arrayAnnotationIds );
        return result;
    } //==================================================================
    
    /**
     *  Returns a Hashtable of the current annotations (layers) using the name of the annotation as the key.
     *  This is needed so that when annotations are saved, one can compare against an existing set of
     *  annotations and, if any are no longer present, they can be deleted.
     */
	private Hashtable getExistingAnnotationsHash (String documentId, String clientInstanceId) throws FlexSnapSIAPIException {
		BasicContentHandlerInput input = new BasicContentHandlerInput();
		input.setDocumentId(documentId);
		input.setClientInstanceId(clientInstanceId);
		// Get the Annotation names for comparison
		ContentHandlerResult annResult = getAnnotationNames(input);
		String [] annNames = annResult.getAnnotationNames();
		Hashtable existingAnnHash = new Hashtable();
		if (annNames != null) {
			// The hash values are not used
			for (int annIndex=0; annIndex < annNames.length; annIndex ++) {
				existingAnnHash.put(annNames[annIndex], annNames[annIndex]);
			}
		}
		return existingAnnHash;
	}

    /**
     * Unpacks the input and delegates to the six-argument overload.
     */
    public ContentHandlerResult saveAnnotationContent (BasicContentHandlerInput input) throws FlexSnapSIAPIException  {
        Object request = input.get(input.KEY_HTTP_SERVLET_REQUEST);
        String clientInstanceId = input.getClientInstanceId();
        String documentKey = input.getDocumentId();
        String annotationKey = input.getAnnotationId();
        byte[] data = input.getAnnotationContent();
        Hashtable annProperties = input.getAnnotationProperties();
        return (saveAnnotationContent (request, clientInstanceId, documentKey, annotationKey, data, annProperties));
    }
    
    /**
     * Writes one layer to exactly one of its three possible files, after deleting all three, so a
     * change of redaction state or permission level leaves no stale copy behind. Example: document
     * "a.tif", layer "L1", with the permission level at or below PERM_REDACTION, writes
     * "a.tif.L1-redactionBurn.ann"; with the redaction flag set and a higher level it writes
     * "-redactionEdit.ann"; otherwise it writes "a.tif.L1.ann". Null data returns null and touches
     * no file.
     */
    public ContentHandlerResult saveAnnotationContent (Object request, String clientInstanceId, String documentKey, String annotationKey, byte[] data, Hashtable annProperties) throws FlexSnapSIAPIException {
        if (data == null) {
            return null;
        }               

        String baseFilePath = LocalFileContentHandler.gFilePath + documentKey + "." + annotationKey;
        String annFilePath = baseFilePath + ".ann";
        // The "**Redactions**" layer's plain file is the document-level ".redactions.xml"; its
        // edit and burn paths still use the normal "D.L" base.
        if (annotationKey.equals ("**Redactions**")) {
        	annFilePath = LocalFileContentHandler.gFilePath + documentKey + ".redactions.xml";
        }
        String editFilePath = baseFilePath + "-redactionEdit.ann";
        String burnFilePath = baseFilePath + "-redactionBurn.ann";
        String fullFilePath = annFilePath;
        // With null properties, the plain file is chosen, and any permissions-entities file is
        // left untouched.
        if (annProperties != null) {
	        Boolean tmpRedactionFlag = (Boolean)annProperties.get (AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG);
	        Integer tmpPermissionLevel = (Integer)annProperties.get (AnnotationLayer.PROPERTIES_KEY_PERMISSION_LEVEL);
	        PermissionsEntities permissionsEntities = (PermissionsEntities)annProperties.get (AnnotationLayer.PROPERTIES_KEY_PERMISSIONS_ENTITIES);
	        boolean redactionFlag = false;
	        // A missing permission level counts as PERM_DELETE and a missing flag counts as false,
	        // so a layer without these properties is not stored as burned.
	        int permissionLevel = PERM_DELETE;
	        if (tmpRedactionFlag != null) {
	        	redactionFlag = tmpRedactionFlag.booleanValue();
	        }
	        if (tmpPermissionLevel != null) {
	        	permissionLevel = tmpPermissionLevel.intValue();
	        }
	        // The level test comes first, so a layer at or below PERM_REDACTION is stored as
	        // burned even when its redaction flag is false.
	        if (permissionLevel <= PERM_REDACTION) {
	        	fullFilePath = burnFilePath;
	        } else if (redactionFlag) {
	        	fullFilePath = editFilePath;
	        }
	        if (permissionsEntities != null) {
	        	// The entities file is named after the plain ".ann" path whichever file the layer
	        	// goes to, e.g. "a.tif.L1.ann.permissions-entities.xml"; because it does not end
	        	// in ".ann", getAnnotationNames does not list it as a layer.
	        	String permissionsEntitiesFilePath = annFilePath + ".permissions-entities.xml";
	        	File entitiesFile = fileInFolder (gFilePath, new File (permissionsEntitiesFilePath));
	        	// String.getBytes() encodes the XML with the platform default charset.
	        	byte [] entitiesData = permissionsEntities.toXML().getBytes();
	        	try {
		        	ClientServerIO.saveFileBytes(entitiesData, entitiesFile);
			    } catch (Exception e) {
			        Logger.getInstance().printStackTrace(e);
			        throw new FlexSnapSIAPIException("Annotation layer permissions not saved: " + annotationKey);
			    }
	        }
        }
        // All three variants are removed before the write, so if the write then fails, the layer
        // is left with no file at all.
        File file = fileInFolder (gFilePath, new File (annFilePath));
        if (file.exists()) {
            file.delete();
        }
        file = fileInFolder (gFilePath, new File (burnFilePath));
        if (file.exists()) {
            file.delete();
        }
        file = fileInFolder (gFilePath, new File (editFilePath));
        if (file.exists()) {
            file.delete();
        }
        Logger.getInstance().log(Logger.FINEST, "saveAnnotationContent..."+annotationKey);        
        file = fileInFolder (gFilePath, new File (fullFilePath));
        try {
        ClientServerIO.saveFileBytes(data, file);
        } catch (Exception e) {
            Logger.getInstance().printStackTrace(e);
            throw new FlexSnapSIAPIException("Annotation layer not saved: " + annotationKey);
        }
        return new ContentHandlerResult();
	}

    /**
     * Order of work: document content first (byte content wins over a file), then layers, then
     * notes, then bookmarks. Example: on disk {A, B, C}, submitted A modified and B unchanged; A
     * is rewritten, B is skipped, and C, never removed from the table, is deleted. Notes and
     * bookmarks are only written when their bytes are non-null.
     */
    public ContentHandlerResult saveDocumentComponents(BasicContentHandlerInput input) throws FlexSnapSIAPIException  {

    	Object request = input.get(input.KEY_HTTP_SERVLET_REQUEST);
        String clientInstanceId = input.getClientInstanceId();
        String documentId = input.getDocumentId();
        byte[] data = input.getDocumentContent();
        File file = input.getDocumentFile();
        AnnotationLayer [] annotations = input.getAnnotationLayers();
        byte[] bookmarkBytes = input.getBookmarkContent();
        byte[] noteBytes = input.getNotesContent();
        Logger.getInstance().log("saveDocumentContents");
        if (data != null) {
            saveDocumentContent(request, clientInstanceId, documentId, data);
        } else if (file != null) {
            saveDocumentContent(request, clientInstanceId, documentId, file);        	
        }
        if (annotations != null) {
			// Get the list of Annotation Layers that might need to be deleted
			Hashtable existingAnnHash = getExistingAnnotationsHash(documentId, clientInstanceId);
			// Save each layer
            for (int annIndex = 0; annIndex < annotations.length; annIndex ++) {
                AnnotationLayer annLayer = annotations [annIndex];
                // Remove from the hash of possible existing layers that need to be deleted
                existingAnnHash.remove(annLayer.getLayerName());
                if (annLayer.isNew() || annLayer.isModified()) {
	            	// New layer or updates to an existing layer should be saved
	                saveAnnotationContent (request, clientInstanceId, documentId, annLayer.getLayerName(), annLayer.getData(), annLayer.getProperties());
	            } else {
	            	Logger.getInstance().log(Logger.FINEST, "Skipping unmodified Layer: " + annLayer.getLayerName());
	            }
            }
            // Handle the case where a user deletes a layer entirely.
            // The hash should contain only a single entry for each layer that was deleted (eliminated).
            deleteUnsavedExistingLayers(documentId, existingAnnHash);
    	}
        // Save the notes and bookmark files (if they are being sent)
        saveNotesContent(request, clientInstanceId, documentId, noteBytes);
        saveBookmarkContent(request, clientInstanceId, documentId, bookmarkBytes);
        ContentHandlerResult result = new ContentHandlerResult();
        // The caller is told to reload the same document id.
        result.put("DOCUMENT_ID_TO_RELOAD", documentId);
        return result;
    }

	/**
	 * Every key left in the table names a layer that exists on disk but was not submitted; each
	 * one has all of its files removed.
	 */
	private void deleteUnsavedExistingLayers (String documentId, Hashtable existingAnnHash) throws FlexSnapSIAPIException {
		Enumeration hashEnum = existingAnnHash.keys();
		while (hashEnum.hasMoreElements()) {
			String deleteLayerId = (String) hashEnum.nextElement();
			Logger.getInstance().log(Logger.INFO, "About to delete layer: " + deleteLayerId);
			// Delete Annotation Layer
			deleteAnnotationLayer (documentId, deleteLayerId);
		}
    }
    
    /**
     * Removes every file a layer might occupy: the plain ".ann", the edit and burn variants, and
     * for "**Redactions**" the document's ".redactions.xml". A path that resolves outside
     * gFilePath makes fileInFolder throw before any file is removed.
     */
    private void deleteAnnotationLayer (String documentId, String layerId) throws FlexSnapSIAPIException {
    	String annotationFilename =  documentId + "." + layerId + ".ann";
		String fullFilePath = LocalFileContentHandler.gFilePath + annotationFilename;            
		File annFile = fileInFolder (gFilePath, new File (fullFilePath));
		if (annFile.exists()) {
			annFile.delete ();
		}
		// A redaction layer is stored as its edit or burn file
		new File (LocalFileContentHandler.gFilePath + documentId + "." + layerId + "-redactionEdit.ann").delete ();
		new File (LocalFileContentHandler.gFilePath + documentId + "." + layerId + "-redactionBurn.ann").delete ();
		// and the redaction layer saved without the flag as the document's .redactions.xml
		if (layerId.equals ("**Redactions**")) {
			fileInFolder (gFilePath, new File (LocalFileContentHandler.gFilePath + documentId + ".redactions.xml")).delete ();
		}
    }
    
    /**
     * Saving under a new name works exactly like saving in place here; the same document id is
     * written.
     */
    public ContentHandlerResult saveDocumentComponentsAs(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
        return saveDocumentComponents(input);
    }

    /**
     * Returns true for any input without looking at the file system.
     */
    public boolean hasAnnotations(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
        String clientInstanceId = input.getClientInstanceId();
        String documentId = input.getDocumentId();
    	boolean hasAnnotations = true;
    	return hasAnnotations;
    }

    /**
     * Unpacks the input and delegates to the byte-array overload.
     */
    public ContentHandlerResult saveDocumentContent(BasicContentHandlerInput input ) throws FlexSnapSIAPIException {
        Object request = input.get (input.KEY_HTTP_SERVLET_REQUEST);
        String clientInstanceId = input.getClientInstanceId();
        String documentKey = input.getDocumentId();
        byte[] data = input.getDocumentContent();
        return saveDocumentContent (request, clientInstanceId, documentKey, data);
    }
    
    /**
     * Writes the bytes over gFilePath plus the id; null data returns null. A refused path raises
     * FlexSnapSIAPIException from fileInFolder.
     */
    public ContentHandlerResult saveDocumentContent (Object request, String clientInstanceId, String documentId, byte[] data) throws FlexSnapSIAPIException {
        if (data == null) {
            return null;
        }
        String fileName = LocalFileContentHandler.gFilePath + documentId;
        File saveFile = fileInFolder (gFilePath, new File (fileName));
        ClientServerIO.saveFileBytes(data, saveFile);
        ContentHandlerResult result = new ContentHandlerResult ();
        result.put("DOCUMENT_ID_TO_RELOAD", documentId);
    	return result;
    }

    /**
     * Copies an uploaded file over the document. Failures, including a refusal from fileInFolder
     * since it runs inside the try, come back as an ERROR_MESSAGE entry instead of an exception. A
     * null file returns null.
     */
    public ContentHandlerResult saveDocumentContent (Object request, String clientInstanceId, String documentKey, File inputfile) {
    	ContentHandlerResult result = new ContentHandlerResult ();
		if (inputfile == null) {
			return null;
		}
		File saveFile = new File (LocalFileContentHandler.gFilePath + documentKey);
		try {
			ClientServerIO.copyFile (inputfile, fileInFolder (gFilePath, saveFile));
		} catch (Exception e) {
			result.put("ERROR_MESSAGE", e.getMessage());		
			return result;
		}
        result.put("DOCUMENT_ID_TO_RELOAD", documentKey);		
		return result;
    }

    /**
     * Reads one layer, choosing its file from the properties that getAnnotationProperties infers
     * from which files exist. "**Redactions**" without the flag reads "D.redactions.xml"; a
     * flagged layer reads the burn file when its level is below PERM_VIEW and the edit file
     * otherwise; any other layer reads "D.L.ann". Any read failure or path refusal returns null.
     */
    public ContentHandlerResult getAnnotationContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException {

    	Logger logger = Logger.getInstance ();
        
        String clientInstanceId = input.getClientInstanceId();
        String documentKey = input.getDocumentId();
        String annotationKey = input.getAnnotationId();
        
        logger.log (Logger.FINEST, "getAnnotationContent()");
        
        String annotationFilename = documentKey + "." + annotationKey + ".ann";
        String fullFilePath = LocalFileContentHandler.gFilePath + annotationFilename;
        logger.log (Logger.FINEST, "Retrieving annotation file: " + fullFilePath);

        Hashtable props = null;
        // getAnnotationProperties returns a table in every case, which is empty when none of the
        // layer's ".ann" variants exist.
        ContentHandlerResult propsResult = getAnnotationProperties (input);
        if (propsResult != null) {
        	props = propsResult.getAnnotationProperties();
        }
        Boolean tmpRedactionFlag = null;
        if (props != null) {
        	tmpRedactionFlag = ((Boolean)props.get(AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG));
        }
        Integer tmpPermissionLevel = ((Integer)props.get(AnnotationLayer.PROPERTIES_KEY_PERMISSION_LEVEL));
        boolean redactionFlag = false;
        // Defaults match saveAnnotationContent: no flag counts as false and no level counts as
        // PERM_DELETE.
        int permissionLevel = PERM_DELETE;
        if (tmpRedactionFlag != null) {
        	redactionFlag = tmpRedactionFlag.booleanValue();
        }
        if (tmpPermissionLevel != null) {
        	permissionLevel = tmpPermissionLevel.intValue();
        }
        // The ".redactions.xml" file is used only when no redaction flag was found, which happens
        // when no "D.**Redactions**" ".ann" variant exists.
        if (annotationKey.equals ("**Redactions**") && !redactionFlag) {
        	annotationFilename = documentKey + ".redactions.xml";
        	fullFilePath = LocalFileContentHandler.gFilePath + annotationFilename;
        } else {
	        if (redactionFlag && (permissionLevel < PERM_VIEW)) {
	        	annotationFilename = documentKey + "." + annotationKey + "-redactionBurn.ann";
	        	fullFilePath = LocalFileContentHandler.gFilePath + annotationFilename;
	        } else if (redactionFlag && (permissionLevel >= PERM_VIEW)) {
	        	annotationFilename = documentKey + "." + annotationKey + "-redactionEdit.ann";
	        	fullFilePath = LocalFileContentHandler.gFilePath + annotationFilename;
	        }
        }
        
        try 
        {
        	File file = fileInFolder (gFilePath, new File (fullFilePath));
            byte [] bytes = ClientServerIO.getFileBytes(file);
            ContentHandlerResult result = new ContentHandlerResult();
            result.put("KEY_ANNOTATION_CONTENT", bytes );
            // The display name returned is the raw annotation id.
            result.put("KEY_ANNOTATION_DISPLAY_NAME", input.getAnnotationId())  ;
            // The inferred properties are passed back so the client learns the layer's redaction
            // state and permission level.
            if (props != null) {
            	result.put("KEY_ANNOTATION_PROPERTIES", props);
            }
            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Infers a layer's permission level and redaction flag from which of its three files exists.
     * The checks run plain, then edit, then burn, and each later hit overwrites the earlier
     * values, so burn wins: with both an edit and a burn file present, the result is
     * PERM_REDACTION with the flag set. When none exist, the table is empty.
     */
    public ContentHandlerResult getAnnotationProperties (BasicContentHandlerInput input) throws FlexSnapSIAPIException {
    	Object request = input.get (input.KEY_HTTP_SERVLET_REQUEST);
    	String clientInstanceId = input.getClientInstanceId();
    	String documentKey = input.getDocumentId();
        String annotationKey = input.getAnnotationId();
    	Logger.getInstance().log (Logger.FINEST, "getAnnotationProperties()");

        Hashtable properties = new Hashtable ();
        // Check to see if there are redaction annotations (burn or edit)
        String baseAnnFilename = documentKey + "." + annotationKey;
        String annFilename = LocalFileContentHandler.gFilePath + baseAnnFilename + ".ann"; 
        String redactionEditFilename = LocalFileContentHandler.gFilePath + baseAnnFilename + "-redactionEdit.ann"; 
        String redactionBurnFilename = LocalFileContentHandler.gFilePath + baseAnnFilename + "-redactionBurn.ann"; 
        
        File file = new File (annFilename);
        if (file.exists()) {
        	// The level is put as a bare int and autoboxed to Integer, which is the type that the
        	// readers of this table cast to.
        	properties.put (AnnotationLayer.PROPERTIES_KEY_PERMISSION_LEVEL, PERM_DELETE);
        	properties.put (AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG, new Boolean(false));
        }
        file = new File (redactionEditFilename);
        if (file.exists()) {
        	properties.put (AnnotationLayer.PROPERTIES_KEY_PERMISSION_LEVEL, PERM_DELETE);        	
        	properties.put (AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG, new Boolean(true));
        }
        file = new File (redactionBurnFilename);
        if (file.exists()) {
        	properties.put (AnnotationLayer.PROPERTIES_KEY_PERMISSION_LEVEL, PERM_REDACTION);        	        	
        	properties.put (AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG, new Boolean(true));
        }
        
        ContentHandlerResult result = new ContentHandlerResult ();
        result.put ("KEY_ANNOTATION_PROPERTIES", properties);
        return result;
    }
    
    /**
     * Reads "D.bookmarks.xml"; a missing, unreadable or refused file returns null instead of
     * raising an exception.
     */
    public ContentHandlerResult getBookmarkContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
        String clientInstanceId = input.getClientInstanceId();
        String documentKey = input.getDocumentId();
        
        Logger.getInstance().log(Logger.FINEST, "GetBookmarkContent: clientInstanceId "+clientInstanceId);

        String bookmarkFilename = documentKey + ".bookmarks.xml";
        String fullFilePath = LocalFileContentHandler.gFilePath + bookmarkFilename;
        Logger.getInstance().log(Logger.FINEST, "Retrieving bookmark file: " + fullFilePath);
        
        try 
        {
        	File file = fileInFolder (gFilePath, new File (fullFilePath));
            byte [] bytes = ClientServerIO.getFileBytes(file);
            ContentHandlerResult result = new ContentHandlerResult();
            result.put( "KEY_BOOKMARK_CONTENT", bytes );
            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /**
     * Reads "D.notes.xml" in the same way as bookmarks; any failure returns null.
     */
    public ContentHandlerResult getNotesContent (BasicContentHandlerInput input) throws FlexSnapSIAPIException {
        String clientInstanceId = input.getClientInstanceId();
        String documentKey = input.getDocumentId();
        
        Logger.getInstance().log (Logger.FINEST, "getNotesContent: clientInstanceId "+clientInstanceId);

        String notesFilename = documentKey + ".notes.xml";
        String fullFilePath = LocalFileContentHandler.gFilePath + notesFilename;
        Logger.getInstance().log(Logger.FINEST, "Retrieving notes file: " + fullFilePath);
        
        try 
        {
        	File file = fileInFolder (gFilePath, new File(fullFilePath));
            byte [] bytes = ClientServerIO.getFileBytes(file);
            ContentHandlerResult result = new ContentHandlerResult();
            result.put( "KEY_NOTES_CONTENT", bytes );
            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    } //==================================================================    
    
    
    /**
     * Unpacks the input and delegates to the private overload.
     */
    public ContentHandlerResult saveBookmarkContent(BasicContentHandlerInput input ) throws FlexSnapSIAPIException {
        Object request = input.get (input.KEY_HTTP_SERVLET_REQUEST);
        String clientInstanceId = input.getClientInstanceId();
        String documentKey = input.getDocumentId();
        byte[] data = input.getBookmarkContent();
        return saveBookmarkContent (request, clientInstanceId, documentKey, data);
    }

    /**
     * Overwrites "D.bookmarks.xml"; null data returns null and writes nothing. A write failure or
     * a path refusal is logged and rethrown with the document id escaped for HTML.
     */
    private ContentHandlerResult saveBookmarkContent(Object request, String clientInstanceId, String documentKey, byte[] data) throws FlexSnapSIAPIException {
        if (data == null) {
            return null;
        }               
        Logger.getInstance().log(Logger.FINEST, "saveBookmarkContent..."+documentKey + 
                "clientInstanceId: " + clientInstanceId );        
        String fullFilePath = LocalFileContentHandler.gFilePath + documentKey + ".bookmarks.xml";
        File file = new File (fullFilePath);
        try {
        ClientServerIO.saveFileBytes(data, fileInFolder (gFilePath, file));
        } catch (Exception e) {
            Logger.getInstance().printStackTrace(e);
            throw new FlexSnapSIAPIException("Bookmarks not saved: " + ClientServerIO.makeXssSafe(documentKey));
        }
        return new ContentHandlerResult();
    }    

    /**
     * Overwrites "D.notes.xml" with the same null and failure handling as saveBookmarkContent.
     */
    private ContentHandlerResult saveNotesContent(Object request, String clientInstanceId, String documentKey, byte[] data) throws FlexSnapSIAPIException {
        if (data == null) {
            return null;
        }               
        Logger.getInstance().log(Logger.FINEST, "saveNotesContent..." + documentKey + 
                                 "clientInstanceId: " + clientInstanceId );        
        String fullFilePath = LocalFileContentHandler.gFilePath + documentKey + ".notes.xml";
        File file = new File (fullFilePath);
        
        try 
        {
        	ClientServerIO.saveFileBytes(data, fileInFolder (gFilePath, file));
        } 
        catch (Exception e) 
        {
            Logger.getInstance().printStackTrace(e);
            throw new FlexSnapSIAPIException("Notes not saved: " + ClientServerIO.makeXssSafe(documentKey));
        }
        
        return new ContentHandlerResult ();
    } //==================================================================
    
    /**
     * The id is URL-decoded before it is joined to the folder, so "my%20doc.tif" reads "my
     * doc.tif", while the display name keeps the undecoded key. fileInFolder runs outside the try,
     * so a refused path throws, a missing file throws "Document not found", and any other read
     * error returns null.
     */
    public ContentHandlerResult getDocumentContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
        String clientInstanceId = input.getClientInstanceId();
        String key = input.getDocumentId();
        Logger.getInstance().log("FileContentHandler.getDocumentContent("+key+")");
        String fullFilePath = LocalFileContentHandler.gFilePath +  URLDecoder.decode(key);
        File file = fileInFolder (gFilePath, new File (fullFilePath));
        ContentHandlerResult result = new ContentHandlerResult ();
        
        try 
        {        	
            result.put( "KEY_DOCUMENT_CONTENT", ClientServerIO.getFileBytes(file) );
        }
        catch (FileNotFoundException fnfe)
        {
        	Logger.getInstance().log (Logger.SEVERE, fnfe.getMessage());
        	throw new FlexSnapSIAPIException("Document not found: " + ClientServerIO.makeXssSafe(key)); 
        }
        catch (Exception e)
        {
            return null;
        }
        result.put( "KEY_DOCUMENT_DISPLAY_NAME", key );
        return result;
    } //==================================================================
    
    /**
     * Deletes every file of the named layer; any error, including a refused path, is only logged,
     * and the method returns null in every case.
     */
    public ContentHandlerResult deleteAnnotation(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
        String clientInstanceId = input.getClientInstanceId();
        String documentKey = input.getDocumentId();
        String annotationKey = input.getAnnotationId();
        
        String annotationFilename = documentKey + "." + annotationKey + ".ann";
        String fullFilePath = LocalFileContentHandler.gFilePath + annotationFilename;
        Logger.getInstance().log(Logger.FINEST, "Deleting annotation file: " + fullFilePath);

        try {
            deleteAnnotationLayer (documentKey, annotationKey);
        } catch (Throwable t) {
            Logger.getInstance().log(Logger.INFO, "Attempt to delete layer "+annotationKey+": "+t.getMessage());
        }
        return null;
     } //==================================================================
     
    /**
     * Case-insensitive suffix test with the dot added: "SCAN.Tif" matches the known extension
     * "tif", but "scantif" does not.
     */
    private static boolean filenameHasKnownExtension(String filename, String [] knownExtensions) {
    	boolean knownExtension = false;
    	for (int arrayIndex = 0; arrayIndex < knownExtensions.length; arrayIndex ++) {
    		if (filename.toUpperCase().endsWith("." + knownExtensions[arrayIndex].toUpperCase())) {
    			knownExtension = true;
    			break;
    		}
    	}
    	return knownExtension;
    }
    
    /**
     * Lists only the top level of gFilePath. The filter in accept first drops ".ann" and
     * ".ds_store" names, then only names with an extension known to FormatHash are kept. The bare
     * file names returned serve directly as document ids.
     */
    public ContentHandlerResult getAvailableDocumentIds(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
    	// Valid file extensions to be returned in the directory listing
    	String [] validExtensions = FormatHash.getInstance().getKnownExtensions();
    	
        String clientInstanceId = input.getClientInstanceId();
        
        File    imgDirectory = new File (gFilePath);
        String [] listArray = imgDirectory.list(this);
        Vector validFiles = new Vector();
        for (int listIndex = 0; listIndex < listArray.length; listIndex++) {
        	String filename = listArray [listIndex];
        	if (filenameHasKnownExtension(filename, validExtensions)) {
        		validFiles.addElement(filename);
        	}
        }
        
        
        String [] validArray = new String [validFiles.size()];
        for (int validIndex = 0; validIndex < validArray.length; validIndex ++) {
        	validArray [validIndex] = (String) validFiles.elementAt(validIndex); 
        }
        ContentHandlerResult result = new ContentHandlerResult ();
        result.put ("KEY_AVAILABLE_DOCUMENT_IDS", validArray);
        return result;
    } //==================================================================
	
    // Filename filter - filenames ending in '.ann' and .DS_Store should be excluded
    
    public boolean accept (java.io.File dir, String filename) {
        // Exclude all annotation files.
        if (filename.toLowerCase().endsWith (".ann")) {
            return false;
        }
        if (filename.toLowerCase().endsWith (".ds_store")) {
            return false;
        }
        return true;
    }
    
    /**
     * Redaction content is saved through the same path as publishing.
     */
    public ContentHandlerResult saveRedactionContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
        return publishDocument (input);
    }

    /**
     * Writes the content as "published-" plus the id with its last extension replaced by ".pdf":
     * "report.tif" gives "published-report.pdf", "a.b.tif" gives "published-a.b.pdf", and
     * "archive" gives "published-archive.pdf". Null content returns null; success returns an empty
     * result.
     */
    public ContentHandlerResult publishDocument(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
        ContentHandlerResult retVal = new ContentHandlerResult();

        Object request = input.get (input.KEY_HTTP_SERVLET_REQUEST);
        String clientInstanceId = input.getClientInstanceId();
        String documentKey = input.getDocumentId();
        byte[] data = input.getDocumentContent();
        String stampStatus = input.getStampStatus();
        if (data == null) {
            return null;
        }               
        
        String original = documentKey;
        int lastDot = original.lastIndexOf(".");
        String filestem = original;
        if (lastDot != -1) {
            filestem = original.substring(0, lastDot);
        }
        String publishFilename = filestem + ".pdf";
        String publishFullPath = LocalFileContentHandler.gFilePath + "published-" + publishFilename;
        
        // Save the file
        File saveFile = new File (publishFullPath);
        ClientServerIO.saveFileBytes(data, saveFile);
        
        return retVal;
    } //==================================================================    
    
    public ContentHandlerResult sendDocumentContent(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
        ContentHandlerResult retVal = new ContentHandlerResult();

        Object request = input.get (input.KEY_HTTP_SERVLET_REQUEST);
        String clientInstanceId = input.getClientInstanceId();
        String documentKey = input.getDocumentId();
        // mergeAnnotations is called before the content is read, so the bytes written are whatever
        // the input holds after that call.
        input.mergeAnnotations();
        byte[] data = input.getDocumentContent();
        
        // Save the file
        File saveFile = new File (LocalFileContentHandler.gFilePath + "sendDocument-" + documentKey);
        ClientServerIO.saveFileBytes(data, saveFile);
        
        return retVal;
    } //==================================================================
    
    /**
     * Reads "<clientInstanceId>.preferences.xml" from the preferences folder; the bytes become a
     * String in the platform default charset, the same charset getBytes() uses when they are
     * saved. Any failure or refusal returns null.
     */
    public ContentHandlerResult getClientPreferencesXML(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
        String clientInstanceId = input.getClientInstanceId();        
        Logger.getInstance().log(Logger.FINEST, "getClientPreferencesXML: clientInstanceId "+clientInstanceId);

        String preferencesFilename = clientInstanceId + ".preferences.xml";
        String fullFilePath = LocalFileContentHandler.gPreferencesPath + preferencesFilename;
        Logger.getInstance().log(Logger.FINEST, "Retrieving preferences file: " + fullFilePath);
        
        try {
        File file = fileInFolder (gPreferencesPath, new File (fullFilePath));
            String xmlString = new String(ClientServerIO.getFileBytes(file));
            ContentHandlerResult result = new ContentHandlerResult();
            result.put( "KEY_CLIENT_PREFERENCES_XML", xmlString);
            return result;
        }
        catch (Exception e)
        {
            return null;
        }
	} //==================================================================

    /**
     * Overwrites the client's preferences file; success returns ContentHandlerResult.VOID, and any
     * failure, including a null XML string, returns null.
     */
    public ContentHandlerResult saveClientPreferencesXML(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
        String clientInstanceId = input.getClientInstanceId();
        String preferencesFilename = clientInstanceId + ".preferences.xml";
        String fullFilePath = LocalFileContentHandler.gPreferencesPath + preferencesFilename;
        Logger.getInstance().log(Logger.FINEST, "Saving preferences file: " + fullFilePath);

        try {
            File file = fileInFolder (gPreferencesPath, new File (fullFilePath));
            String xmlString = input.getClientPreferencesXML();
            ClientServerIO.saveFileBytes(xmlString.getBytes(), file);
            return ContentHandlerResult.VOID;
        }
        catch (Exception e)
        {
            return null;
        }
    } //==================================================================

    /**
     * Logs each input entry except the client instance id and "action" at FINEST; each logged
     * value is cast to String, so a value of another type throws ClassCastException. Returns VOID
     * in every case.
     */
    public ContentHandlerResult eventNotification(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
    	Logger logger = Logger.getInstance();
    	logger.log(Logger.INFO, "FileContentHandler.eventNotification");
    	Enumeration paramEnum = input.keys();
    	while (paramEnum.hasMoreElements()) {
    		Object key = paramEnum.nextElement();
    		if (!(key.equals (BasicContentHandlerInput.KEY_CLIENT_INSTANCE_ID) ||
    				key.equals ("action"))) {
    			String value = (String) input.get(key);
    			logger.log(Logger.FINEST, "Key: " + key + ", value: " + value);	    			
    		}
    	}
    	return ContentHandlerResult.VOID;
    } //==================================================================  
    
    /**
     * Every caller gets the fixed permission string "PERM_DELETE", for any document.
     */
    public ContentHandlerResult getNotesPermissions(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
        ContentHandlerResult result = new ContentHandlerResult ();
        result.put( "KEY_NOTES_PERMISSIONS", "PERM_DELETE");
    	return result;
    } //==================================================================
    
    /**
     * Returns two fixed templates, "Sample" and "Approve", in that order, whatever the input.
     */
    public ContentHandlerResult getNotesTemplates(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
        ContentHandlerResult result = new ContentHandlerResult ();
        Vector vTemplates = new Vector ();
        NotesTemplate template1 = new NotesTemplate("Sample", "This is a sample");
        NotesTemplate template2 = new NotesTemplate("Approve", "I approve this document!");
        vTemplates.add (template1);
        vTemplates.add (template2);
        result.put( "KEY_NOTES_TEMPLATES", vTemplates);
    	return result;
    } //==================================================================    
}
