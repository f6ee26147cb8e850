/*
 * Holds an open document as an ordered list of page objects, which are this Vector's own elements,
 * together with a shared annotation layer manager, optional notes, bookmarks and custom metadata.
 * One of initialize, initializeVirtualDocument or basicInitialize fills the pages from a
 * ContentServerRetrievalInterface, and initialize and basicInitialize then attach one
 * AnnotationPageLayer per page for each server layer. Later calls look up pages through
 * getPageData and layers through the layer manager, and they create annotations on demand for the
 * selected layer. Flags and a notes checksum record what changed since initialization.
 * toXML/createFromXML and toJSON/createFromJSON round-trip the id, display name, page-modified
 * flag, layers and pages.
 */
package com.quanelix.snapserv.transport.pagedata;

import Snow.SnowXMLParser;
import Snow.XMLNode;

import com.quanelix.common.components.DocumentNotes;
import com.quanelix.common.components.base.AnnotationEventNotifier;
import com.quanelix.common.transport.DocumentInfo;
import com.quanelix.common.transport.PermissionLevels;
import com.quanelix.common.transport.XMLEncodable;
import com.quanelix.common.utils.DOMUtils;
import com.quanelix.common.utils.Logger;
import com.quanelix.common.utils.ObjectCloner;
import com.quanelix.common.utils.SnowURLEncoder;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.transport.AbstractAnnotationData;
import com.quanelix.snapserv.transport.ContentServerRetrievalInterface;
import com.quanelix.snapserv.transport.ImageData;
import com.quanelix.snapserv.transport.SIProtocol;
import com.quanelix.snapserv.transport.XMLStringBuffer;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents the document being viewed.  It contains the
 * state of the document, such as annotation layers, their associated state and
 * their associated annotations, the bookmarks information, the document
 * identifier, etc.
 */
public class DocumentModel extends Vector implements
   Serializable, XMLEncodable
{
   /**
    * Static, so shared by every instance; incremented on each generateEmptyDocumentId call.
    */
   private static int newDocumentCreatedCount = 0;
   /**
    * Stem of the generated empty-document ids; isNewDocument looks for it anywhere in an id, not
    * only at the start.
    */
   private final static String NEW_DOCUMENT_STEM = "ViewerDocument";

   /**
    * Name used to find the fallback layer that removeDefaultLayer deletes, to stand in for a
    * disallowed redaction layer, and as the id of an auto-created layer when the caller gives
    * none.
    */
   public final static String DEFAULT_AUTO_CREATE_LAYER_NAME = "Default";
   /**
    * getSelectedAnnotation and createSelectedAnnotation compare a layer's name against this and
    * refuse or redirect it unless pdfRedactionOk is true.
    */
   public final static String REDACTION_LAYER_NAME = "**Redactions**";
   
   public final static String LOCAL_DOCUMENT_PREFIX = "file://";

   /**
    * Set by the constructor, but initialize replaces it with the server's object id when one is
    * returned.
    */
   private String documentId;
   /**
    * The name of the document.
    */
   private String displayName;
   
   /**
    * One manager for the whole document; each page maps its layers to per-page annotation data.
    * refreshAnnotationsLayerManager and the createFrom methods replace it outright.
    */
   private AnnotationLayerManager layerManager;
   /**
    * Stays null until initialize parses notes or getDocumentNotes creates an empty set; the notes
    * accessors treat null as having no notes.
    */
   private DocumentNotes mNotes;
   /**
    * Assigned only when initialize runs with loadNotes true; null otherwise.
    */
   private java.util.Vector mNotesTemplates;
 
   /**
    * True if the page order (if the pages were reordered, new
    * ones added, old ones deleted) is different from the document's
    * state from when it was initialized from the 
    * server.
    */
   private boolean pagesModifiedSinceInit;

   /**
    * True if the bookmarks are different from when the document model was
    * initialized from the server.
    */
   private boolean bookmarksModifiedSinceInit;

   /**
    * True if the document has annotations different from when the document model was
    * initialized from the server.
    */
   private boolean annotationsModifiedSinceInit;
   
   /**
    * Raised by setProperty and cleared by initialize; isAnythingModified does not consult it.
    */
   private boolean metadataModifiedSinceInit;

   /**
    * Handles the task of instantiating the appropriate implementation specific
    * objects.
    */
   private transient AnnotationObjectFactory annFactory;
   
   /**
    * Created lazily by setProperty; initialize replaces it with the table returned by the server's
    * metadata.
    */
   private java.util.Hashtable customProperties;
   

   
   /**
    * The file type of the initial page in this document.
    */
   private int mFiletypeOfFirstPage = -1;
   
   /**
    * A checksum for the notes XML currently stored on the server
    */
   private String lastSavedNotesChecksum = null;
   
   /**
    * Display name defaults to the id, and the layer manager starts empty; there are no pages until
    * an initialize method or a createFrom method adds them.
    */
   public DocumentModel(String pDocumentId)
   {
      documentId = pDocumentId;
      displayName = documentId;
      layerManager = new AnnotationLayerManager();
      // Factory used by getPageAnnForLayer to build empty annotations of a given width and height.
      annFactory = new FlexSnapSISnowAnnFactory();
   }
   
   public java.util.Vector getNotesTemplates() {
      return mNotesTemplates;
   }
   
   /**
    * Reports zero rather than failing when notes were never loaded.
    */
   public int getNoteCount() {
      if (mNotes == null) {
         return 0;
      }
      
      return mNotes.getNoteCount();
   }
   
   /**
    * Server dates are resolved before serializing, so the XML carries them; returns null, not
    * empty XML, when there are no notes.
    */
   public String getNotesXML() {
      if (mNotes == null) {
         return null;
      }
      mNotes.resolveServerDates();
      return mNotes.toXML();
   }
   
   /**
    * Lazily creates an empty notes object, so after this call mNotes is never null and
    * areNotesModified will compare checksums.
    */
   public DocumentNotes getDocumentNotes() {
      if (mNotes == null) {
         mNotes = new DocumentNotes();
      }
      
      return mNotes;
   }

   public int getFiletypeOfFirstPage()
   {
      return mFiletypeOfFirstPage;
   }
   
   /**
    * Called after we are certain that the entire document has been 
    * saved, and all the annotation objects within the document are no longer
    * marked as modified.
    *
    */
   public void markAllAnnotationLayersUnmodified() 
   {
      // Pages are cleared first, then every layer's new flag is reset, so a layer created in this
      // session reads as existing afterwards.
      int numPages = this.size();

      for( int i = 0; i < numPages; i++ )
      {
         // Relies on every element being a PageData, since getPageData returns null for any other
         // element.
         PageData pd = getPageData( i );
         pd.markAllAnnotationLayersUnmodified();
      }
      
      // The local variable hides the field but refers to the same manager.
      AnnotationLayerManager layerManager = getLayerManager();
      int numLayers = layerManager.getLayerCount();
      for (int i = 0; i < numLayers; i++) {
         AnnotationLayerInfo layer = layerManager.getLayer(i);
         layer.setNew(false);
      }
   }
   
   /**
    * Does nothing when no layer is found under the default name.
    */
   public void removeDefaultLayer() 
   {
      AnnotationLayerManager layers = getLayerManager();
      AnnotationLayerInfo defaultLayer = layers.getLayer(DEFAULT_AUTO_CREATE_LAYER_NAME);
      if (defaultLayer != null) {
         layers.removeLayer(defaultLayer);
      }
   }
   
   /**
    * Outer loop over layers and inner loop over pages, so the FINEST output is grouped by layer;
    * every page must hold an AnnotationPageLayer for every layer, because apl is dereferenced
    * directly.
    */
   public void logAnnotations() {
      Logger gLogger = Logger.getInstance();
      int numLayers = layerManager.getLayerCount();
      
      for (int j = 0; j < numLayers; j++) {
         AnnotationLayerInfo layer = layerManager.getLayer(j);
         
         for (int i = 0; i < this.size(); i++) {
            PageData pd = getPageData(i);
            AnnotationPageLayer apl = pd.getAnnotationLayer(layer);
            AnnotationWrapper annWrapper = apl.getActualAnn();
            
            if (annWrapper == null) {
               gLogger.log(Logger.FINEST, "null annotation for layer" + layer.getAnnotationId() + " at page " + i);
               continue;
            }
            gLogger.log(Logger.FINEST, "Have a populated annotation for layer" + layer.getAnnotationId() + " at page " + i);
            gLogger.log(Logger.FINEST, annWrapper.getLoggingInfo());
         }
      }
   }
   
   /**
    * Marks pages modified on any insertion through this method or add(int, Object);
    * Vector.addElement and add(Object) do not route through here, so the initialize and createFrom
    * methods leave the flag alone.
    */
   public void insertElementAt(Object object, int index)
   {
      super.insertElementAt(object, index);
      pagesModifiedSinceInit = true;
   }

   public void setDocumentId(String pDocumentId) {
      this.documentId = pDocumentId;
   }
   
   public void setAnnotationsModified(boolean modified)
   {
      this.annotationsModifiedSinceInit = modified;
   }
   
   public DocumentInfo getDocumentInfo()
   {
      // A new DocumentInfo is built on each call from the current id and display name.
      return new DocumentInfo(documentId, displayName);
   }
   
   public void setProperty(Object key, Object value)
   {
      // The flag is raised even if the new value equals the old one; Hashtable throws
      // NullPointerException for a null key or value.
      metadataModifiedSinceInit = true;
      if (customProperties == null)
      {
         customProperties = new Hashtable();
      }
      
      customProperties.put(key, value);
   }
   
   public Object getProperty(Object key)
   {
      if (customProperties == null)
         return null;
      return customProperties.get(key);
   }
   
   /**
    * Can be null if no property was ever set and initialize has not run.
    */
   public Hashtable getCustomProperties() {
      return customProperties;
   }
   
   public void setBookmarksModified(boolean modified)
   {
      this.bookmarksModifiedSinceInit = modified;
   }

   public boolean areBookmarksModified()
   {
      return bookmarksModifiedSinceInit;
   }

   /**
    * Notes count as modified when their current checksum differs from the one recorded at load or
    * by markNotesUnmodified.
    */
   public boolean areNotesModified() {
      if (mNotes == null) {
         return false;
      }
      
      //At the beginning we may have mNotes parsed from XML
      //returned by the server, but we may never have
      //an action set the lastSavedNotesChecksum
      //so this ensures this returns false
      if (lastSavedNotesChecksum == null && mNotes.getNoteCount() == 0) {
         return false;
      }
      
      String currentCheckSum = mNotes.getChecksum();
      // With no recorded checksum but at least one note, equals(null) is false, so this reports
      // modified; for example, notes added after a load that found none.
      if (currentCheckSum.equals(lastSavedNotesChecksum)) {
         return false;
      }
      
      return true;
   }
   
   /**
    * Scans forward from the page after currentIndex; if no later page has bookmarks, it returns
    * currentIndex itself. For example, with bookmarks only on page 3 of 0..4, index 1 gives 3 and
    * index 3 gives 3.
    */
   public int getIndexOfNextBookmarks( int currentIndex )
   {
      int retVal = currentIndex;
      
      for( int i = ( currentIndex + 1 ); i < this.size(); i++ )
      {
         PageDataInterface potentialPageData = (PageDataInterface) elementAt( i );
         // A page counts as bookmarked only when its name list is non-null and non-empty.
         if( potentialPageData.getBookmarkNames() != null && potentialPageData.getBookmarkNames().size() > 0 )
         {
            return i;
         }
      }
      return retVal;
   }
   
   /**
    * Mirror of getIndexOfNextBookmarks, scanning down to index 0 and returning currentIndex when
    * no earlier page has bookmarks.
    */
   public int getIndexOfPreviousBookmarks( int currentIndex )
   {
      int retVal = currentIndex;
      
      for( int i = currentIndex - 1; i > -1; i-- )
      {
         PageDataInterface potentialPageData = (PageDataInterface) elementAt( i );
         if( potentialPageData.getBookmarkNames() != null && potentialPageData.getBookmarkNames().size() > 0 )
         {
            return i;
         }
      }
      return retVal;
   }

   public void setModified(boolean modified)
   {
      this.pagesModifiedSinceInit = modified;
   }

   public boolean arePagesModified()
   {
      return pagesModifiedSinceInit;
   }
   
   /**
    * True as soon as any page has a nonzero rotate angle; isAnythingModified does not consult it,
    * and it is independent of pagesModifiedSinceInit.
    */
   public boolean rotationModified() {
      for (int i = 0; i < this.size(); i++)
      {
         PageData pageData = getPageData(i);
         int rotateAngle = pageData.getRotateAngle();
         if (rotateAngle != 0) {
            return true;
         }
      }
      
      return false;
   }

   public boolean areAnnotationsModified()
   {
      return annotationsModifiedSinceInit;
   }

   /**
    * Covers pages, annotations, bookmarks and notes only; metadata and rotation are checked
    * separately.
    */
   public boolean isAnythingModified()
   {
      return arePagesModified() || areAnnotationsModified() ||
         areBookmarksModified() || areNotesModified();
   }

   public String getDocumentId()
   {
      return documentId;
   }

   /**
    * Negative indices clamp to the first page; an index at or past size(), or an element that is
    * not a PageData, gives null. For example, -3 returns page 0 and size() returns null.
    */
   public PageData getPageData(int pageIndex)
   {
      if (pageIndex < 0) {
         pageIndex = 0;
      }
      
      if (pageIndex < size())
      {
         Object modelElement = elementAt(pageIndex);
         if( !( modelElement instanceof PageData ) )
         {
            return null;
         }
         return (PageData) elementAt(pageIndex);
      }
      return null;
   }

   public int getLayerCount()
   {
      return layerManager.getLayerCount();
   }

   public AnnotationLayerInfo getLayer(int x)
   {
      return layerManager.getLayer(x);
   }
   
   /**
    * Null-safe; the prefix match is case-sensitive.
    */
   public static boolean isLocalFile(String documentId) {
      if (documentId == null) {
         return false;
      }
      if (documentId.startsWith(LOCAL_DOCUMENT_PREFIX)) {
         return true;
      }
      return false;
   }
   
   public boolean isLocalFile() {
      return isLocalFile(this.getDocumentId());
   }

   /**
    * Loads the document's metadata, bookmarks, notes, pages and annotation layers.
    *
    * @exception Exception
    *                If there are any errors, an exception is thrown.
    */
   public byte[] initialize( String clientInstanceId, int paramPageIndex, ContentServerRetrievalInterface dataRetriever, boolean annotationsVisibleOnLoad, boolean loadBookmarks, boolean loadAnnotations, boolean loadNotes, Object httpRequest ) throws Exception
   {
      ImageData imageData = null;
      // Local ids use the local retriever and server ids the remote one; both request page
      // paramPageIndex with zero width and height.
      if (isLocalFile(documentId)) {
         imageData = dataRetriever.getLocalImageData(documentId, clientInstanceId, 0, 0, paramPageIndex, null, true, null);
      } else {
         imageData = dataRetriever.getImageData(documentId, clientInstanceId, 0, 0, paramPageIndex, null, null, true, httpRequest);
      }
      
      // Replaces any properties set before initialization and resets the metadata flag.
      customProperties = imageData.getMetadata();
      metadataModifiedSinceInit = false;
      mFiletypeOfFirstPage = imageData.getImageType();
      
      // When the server returns an object id, the id and display name are replaced, and every
      // later call in this method uses the new id.
      if (imageData.getObjectId() != null) {
         documentId = imageData.getObjectId();
         displayName = imageData.getDocumentName();
      }
      
      Hashtable bookmarksHashtable = null;
      if (loadBookmarks) 
      {
         String bookmarksXml = dataRetriever.getBookmarksXml(documentId, clientInstanceId, null);
         // Blank or whitespace-only bookmark XML is treated as having no bookmarks.
         if ((bookmarksXml != null) && (!bookmarksXml.trim().equalsIgnoreCase("")))
         {
            bookmarksHashtable = createBookmarksHashtableFromXML(bookmarksXml);
         }
      }
      
      if (loadNotes) {
         String notesXML = dataRetriever.getNotesXml(documentId, clientInstanceId, null);
         if ((notesXML != null) && (!notesXML.trim().equalsIgnoreCase("")))
         {
            mNotes = new DocumentNotes(notesXML);
            // Records the checksum at load, so areNotesModified starts false for the loaded notes.
            lastSavedNotesChecksum = mNotes.getChecksum();
         }
         
         if (mNotes != null) {
            // Permissions are fetched only when notes exist, either parsed just now or created
            // earlier.
            String notesPermissionString = dataRetriever.getNotesPermissionString(documentId, clientInstanceId, null);
            int permissionLevel = PermissionLevels.getPermissionLevel(notesPermissionString);
            mNotes.setPermissions(permissionLevel);
         }
         
         mNotesTemplates = dataRetriever.getNotesTemplates(documentId, clientInstanceId, null);
      }


      for (int i = 0; i < imageData.getTotalPages(); i++) 
      {
         // Bookmark keys are 1-based page-number strings while page indices are 0-based, so index
         // 0 looks up key "1".
         String documentPage = Integer.toString(i + 1);
         Vector vBookmarks = null;
         if ((bookmarksHashtable != null) && (bookmarksHashtable.containsKey(documentPage))) {
            vBookmarks = (Vector) bookmarksHashtable.get(documentPage);
         }
         if (isLocalFile(documentId)) {
            // Local pages get the path without the prefix and carry no bookmarks.
            String fullPath = documentId.substring(LOCAL_DOCUMENT_PREFIX.length());
            addElement(new LocalFilePageData(i, fullPath));
         } else {
            addElement(new ServerReferencePageData(i, documentId, vBookmarks));
         }
      }
      
      // Must run after the pages are added, because initializeAnnotationData fetches each page
      // with getPageData.
      initializeAnnotationData(clientInstanceId, dataRetriever, annotationsVisibleOnLoad, loadAnnotations, imageData.getTotalPages(), httpRequest);

      // Cleared last, so the document starts unmodified whatever the steps above did.
      pagesModifiedSinceInit = false;

      // Returns the image bytes of the page requested by paramPageIndex.
      return imageData.getData();
   }

   /**
    * For each server layer, registers an AnnotationLayerInfo and gives every page an
    * AnnotationPageLayer built from the layer's per-page presence flag.
    */
   private void initializeAnnotationData(String clientInstanceId, ContentServerRetrievalInterface dataRetriever, boolean annotationsVisibleOnLoad, boolean loadAnnotations, int pageCount, Object requestObject) throws FlexSnapSIAPIException 
   {
      AnnotationLayerModelData[] annotationData = null;

      if (loadAnnotations)
      {
         // Now, get the layers
         annotationData = dataRetriever.getAnnotationLayerModels(documentId, clientInstanceId, pageCount, requestObject);
      }
      
      // Null when loadAnnotations is false or the retriever returns none; then no layers are
      // added.
      if (annotationData != null)
      {
         // For each layer, create an annotation page layer for every page
         for (int i = 0; i < annotationData.length; i++) 
         {
            AnnotationLayerModelData currentLayerData = annotationData[i];
            
            // The layer name is passed as an empty string; the id, owner, dates, flags and
            // permission come from the server data.
            AnnotationLayerInfo layer = new AnnotationLayerInfo(
                  currentLayerData.getAnnotationId(), "", currentLayerData.isNew(), 
                                    currentLayerData.getOwner(), currentLayerData.getCreatedDate(),
                                    currentLayerData.isDeletable(),
                  currentLayerData.isRedaction(),
                  currentLayerData.getPermissionLevel());
            
            layer.setPermissionsEntities(currentLayerData.getPermissionsEntities());
            
            
            // Layers are hidden when annotations should not show on load.
            if (!annotationsVisibleOnLoad)
               layer.setVisible(false);

            layerManager.addLayer(layer);

            // annPresenceArray is indexed by page and must hold at least pageCount entries.
            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) 
            {
               PageData pageData = getPageData(pageIndex);

               AnnotationPageLayer apl = new AnnotationPageLayer(
                     documentId, layer.getAnnotationId(), pageIndex, 
                     currentLayerData.annPresenceArray[pageIndex]);
               
               pageData.addAnnotationPageForLayer(layer, apl);
            }
         }
      }
   }
   
   /**
    * Builds pages from a definition in the id: the text after the first colon lists
    * comma-separated components, each "name", "name[n]" or "name[a-b]". For example,
    * "v:docA[2-4],docB" gives pages 2 to 4 of docA, then every page of docB.
    */
   public byte[] initializeVirtualDocument(String clientInstanceId, int paramPageIndex, ContentServerRetrievalInterface dataRetriever) throws Exception
   {
      try
      {
         // With no colon, indexOf gives -1, so the whole id is the definition.
         String documentDefinition = documentId.substring(documentId.indexOf(":") + 1);
         
         StringTokenizer st = new StringTokenizer(documentDefinition, ",");
         while (st.hasMoreTokens())
         {
            try 
            {   
               String documentComponent = st.nextToken();
               int openBracketIndex = documentComponent.indexOf("[");
               String documentName;
               int startRange = 0;
               int endRange = 0;
               
               if (openBracketIndex != -1)
               {
                  // A missing "]" makes substring throw, and the inner catch skips just that
                  // component.
                  int closeBracketIndex = documentComponent.indexOf("]");
                  documentName = documentComponent.substring(0, openBracketIndex);
                  
                  String range = documentComponent.substring(openBracketIndex + 1, closeBracketIndex);
                  int separator = range.indexOf("-");
                  if (separator == -1)
                  {
                     // A single number selects one page, so "[5]" gives start and end 5.
                     startRange = Integer.parseInt(range);
                     endRange = startRange;
                  }
                  else 
                  {
                     startRange = Integer.parseInt(range.substring(0, separator));
                     endRange = Integer.parseInt(range.substring(separator + 1));
                  }
               }
               else 
               {
                  documentName = documentComponent;
                  try 
                  {
                     // A bare name takes all of its pages, counted by the server.
                     int componentPageCount = dataRetriever.countPages(documentName, clientInstanceId, null);
                     startRange = 1;
                     endRange = componentPageCount;
                  } 
                  catch (Exception e)
                  {
                     e.printStackTrace();
                     // If counting fails, the component becomes one placeholder page under
                     // SIProtocol.DOCUMENT_ID_PAGE_NOT_FOUND.
                     documentName = SIProtocol.DOCUMENT_ID_PAGE_NOT_FOUND;
                     startRange = 1;
                     endRange = 1;
                  }
               }
               
               // The range is 1-based and inclusive, so [2-4] adds indices 1, 2 and 3; a start
               // greater than the end adds nothing.
               for (int realDocIndex = startRange; realDocIndex < endRange + 1; realDocIndex++)
               {
                  addElement(new ServerReferencePageData(realDocIndex - 1, documentName, null));
               }
            } 
            catch (Exception e)
            {
               // Each component fails on its own, so the other components still add their pages.
               Logger.getInstance().printStackTrace(e);
            }
         }
         
         pagesModifiedSinceInit = false;
      } 
      catch (Exception e) 
      {
         e.printStackTrace();
      }
      
      // Returns null; no image data is fetched for virtual documents.
      return null;
   }
   
   public byte[] basicInitialize( String clientInstanceId, boolean annotationsVisibleOnLoad, 
      int pageCount, 
      ContentServerRetrievalInterface dataRetriever, Object httpServletRequest ) throws Exception {
      
      // Annotations are always loaded here, and pages are created without fetching image data or
      // bookmarks.
      boolean loadAnnotations = true;
      for (int i = 0; i < pageCount; i++) {
         addElement(new ServerReferencePageData(i, this.documentId, null));
      }
      
      initializeAnnotationData(clientInstanceId, dataRetriever, annotationsVisibleOnLoad, loadAnnotations, pageCount, httpServletRequest);

      pagesModifiedSinceInit = false;

      return null;
   }
   
   public void refreshAnnotationsLayerManager(String clientInstanceId, int paramPageIndex, ContentServerRetrievalInterface dataRetriever, int selectedIndex, int totalPages) throws FlexSnapSIAPIException {
      // The old manager is discarded, so the new one holds only the layers the server returns now.
      layerManager = new AnnotationLayerManager();
      ImageData imageData = dataRetriever.getImageData(documentId, clientInstanceId, 0, 0, paramPageIndex, null, null, true, null);
      AnnotationLayerModelData[] annotationLayerModels = dataRetriever.getAnnotationLayerModels(documentId, clientInstanceId, totalPages, null);
      for (int i = 0; i < annotationLayerModels.length; i++) 
      {
         AbstractAnnotationData currentLayerData = annotationLayerModels[i];
         
         AnnotationLayerInfo layer = new AnnotationLayerInfo(
               currentLayerData.getAnnotationId(), "", currentLayerData.isNew(), 
                                 currentLayerData.getOwner(), currentLayerData.getCreatedDate(),
                                 currentLayerData.isDeletable(),
               currentLayerData.isRedaction(),
               currentLayerData.getPermissionLevel());
         
         
         layerManager.addLayer(layer);
         
         for (int pageIndex = 0; pageIndex < imageData.getTotalPages(); pageIndex++) 
         {
         }
      }
      // The index refers to the new manager's order, which follows the order of the server's layer
      // models.
      layerManager.setSelected(selectedIndex);
   }

   public AnnotationWrapper
      getSelectedAnnotation(boolean pdfRedactionOk, String layerName, int currentPage, Dimension size, int rotateAngle)
   {
      // An empty document, a page index that gives no page, a missing selected layer or a
      // disallowed redaction layer each yield null.
      if( size() == 0 )
      {
         return null;
      }

      PageData pd = getPageData(currentPage);
      if( pd == null )
      {
         return null;
      }

      // The layer is looked up by the caller's layerName through the manager's selection lookup.
      AnnotationLayerInfo layer = layerManager.getSelectedLayer(layerName);

      if( layer == null )
      {
         return null;
      }
      
      if (layer.getName().equals(REDACTION_LAYER_NAME) && !pdfRedactionOk)
      {
         return null;
      }

      // May create and attach an empty annotation if the page has none for this layer.
      return getPageAnnForLayer(pd, layer, size, rotateAngle);
   }

   public AnnotationWrapper
      createSelectedAnnotation(
            String layerAnnotationId,
            int currentPage, 
            boolean autocreate, 
            int width, 
            int height, 
            int rotateAngle, 
            com.quanelix.snapserv.transport.ContentServerRetrievalInterface dataRetriever, 
            AnnotationEventNotifier annNotifier, boolean pdfRedactionOk )
   {
      // Unlike getSelectedAnnotation, a missing layer here can be auto-created when autocreate is
      // true.
      if( size() == 0 )
      {
         return null;
      }

      PageData pd = getPageData(currentPage);

      AnnotationLayerInfo layer = layerManager.getSelectedLayer(layerAnnotationId);
      
      // A redaction layer is swapped for the default layer when redactions are disallowed; if no
      // default layer exists, layer becomes null and the auto-create path below applies.
      if( !pdfRedactionOk && layer != null && layer.getName().equals(REDACTION_LAYER_NAME))
      {
         // Redactions are not allowed here, so fall back to the default layer
         layer = layerManager.getLayer(DEFAULT_AUTO_CREATE_LAYER_NAME);
         if( layer != null )
         {
            layerManager.selectLayerByAnnotationId(DEFAULT_AUTO_CREATE_LAYER_NAME);
         }
      }

      // The auto-created layer uses the caller's id, or the default name when the id is null.
      String autoCreateId = layerAnnotationId;
      if (layerAnnotationId == null)
      {
         autoCreateId = DocumentModel.DEFAULT_AUTO_CREATE_LAYER_NAME;
      }
      
      if( layer == null )
      {
         if( !autocreate )
            return null;

         // The new layer is marked new and deletable, is not a redaction layer and has delete
         // permission; it is audited before being added and selected.
         layer = new AnnotationLayerInfo(autoCreateId, "", true, "", null, true, false, PermissionLevels.PERM_DELETE.intValue());
         
         String jsCommand = "Create Layer";
         String jsDocumentId = this.getDocumentId();
         String jsPageIndex = String.valueOf(currentPage);
         String jsLayerName = autoCreateId;
         if (annNotifier != null) {
            annNotifier.annotationAudit( jsCommand, jsDocumentId, jsPageIndex, jsLayerName );
         }
         layerManager.addLayer(layer);
         layerManager.setSelected(layer);
      }

      // Width and height are given as drawn; getPageAnnForLayer swaps them for quarter-turn
      // rotations.
      Dimension annSize = new Dimension(width, height);
      return getPageAnnForLayer(pd, layer, annSize, rotateAngle);
   }
   
   /**
    * Retrieved the annotations for the provided layer for the 
    * specified page.
    *
    * @param pd PageData for the page for which to get the annotation layer
    * @param layer Layer for which to get the annotation
    * @param size Size of the annotation if there is none and one needs to be created
    *
    * @return The annotation of the layer on the page, created if missing.
    */
   private AnnotationWrapper getPageAnnForLayer(PageData pd, AnnotationLayerInfo layer, Dimension size, int imageRotateAngle)
   {
      // A null size creates a zero-by-zero annotation.
      int width = 0;
      int height = 0;
      if (size != null) {
         width = size.width;
         height = size.height;
      }
      AnnotationPageLayer apl = pd.getAnnotationLayer(layer);

      AnnotationWrapper ann = null;

      if (apl == null)
      {
         // At 90 or 270 degrees, width and height swap, so an 800x600 request at 90 creates a
         // 600x800 annotation.
         if (imageRotateAngle != 90 && imageRotateAngle != 270) {
            ann = annFactory.createAnnotation(width, height);
         } else {
            ann = annFactory.createAnnotation(height, width);
         }
         
         // A page with no entry for this layer gets a new page layer wrapping the fresh
         // annotation.
         apl = new AnnotationPageLayer(ann);
         pd.addAnnotationPageForLayer(layer, apl);

         return ann;
      }

      ann = apl.getActualAnn();
      
      // The page layer exists but holds no annotation yet, so an empty one is created and stored
      // on it.
      if (ann == null) {
         if (imageRotateAngle != 90 && imageRotateAngle != 270) {
            ann = annFactory.createAnnotation(width, height);
         } else {
            ann = annFactory.createAnnotation(height, width);
         }
         
         apl.setActualAnn(ann);
      }

      return ann;
   }

   /**
    * This method merges all layers into a single new layer, hiding each of the
    * source layers.  Annotations already loaded are copied into the merged layer;
    * layers without a loaded annotation on a page are recorded to be merged later.
    *
    * @param mergedLayerId The id of the layer that will be created for the merged annotations.
    */
   public void mergeLayers( String mergedLayerId ) throws Exception
   {
      // The merged layer uses the same defaults as an auto-created layer: new, deletable, not a
      // redaction layer, with delete permission.
      AnnotationLayerInfo mergedLayer = new AnnotationLayerInfo(mergedLayerId, "", true, "", null, true, false, PermissionLevels.PERM_DELETE.intValue());

      for (int pageIndex = 0; pageIndex < size(); pageIndex++)
      {
         PageData pageData = getPageData(pageIndex);
         // Each page gets its own merged page layer, tied to this document and page index.
         AnnotationPageLayer mergedPageLayer = new AnnotationPageLayer( ((AnnotationWrapper) null ));
         mergedPageLayer.setDocumentId( getDocumentId() );
         mergedPageLayer.setPageIndex( pageIndex );
         AnnotationWrapper mergedAnn = null;

         for (int layerIndex = 0; layerIndex < layerManager.getLayerCount(); layerIndex++) 
         {
            AnnotationLayerInfo layer = layerManager.getLayer(layerIndex);
            // Every source layer is hidden; this repeats on each page with the same result.
            layer.setVisible(false);
            AnnotationPageLayer apl = pageData.getAnnotationLayer(layer);

            if (apl != null && apl.getActualAnn() != null) 
            {
               if (mergedAnn == null)
               {
                  // The first loaded annotation is deep-copied, so merging never alters the source
                  // layers' annotations.
                  mergedAnn = (AnnotationWrapper) ObjectCloner.deepCopy(apl.getActualAnn());
               } else {
                  mergeAnnotations(mergedAnn, apl.getActualAnn());
               }
              
               // After each merge a fresh copy of the running result is stored, so the page layer
               // ends up holding all loaded annotations combined.
               mergedPageLayer.setActualAnn((AnnotationWrapper) ObjectCloner.deepCopy(mergedAnn));
            } else {
               // Only set this if there isn't an actual annotation already built
               mergedPageLayer.addLayerToMerge(layer.getAnnotationId());
            }
            pageData.addAnnotationPageForLayer( mergedLayer, mergedPageLayer );
         }
      }
      // Added only after the loops, so the layer loop above never treats the merged layer as a
      // source.
      layerManager.addLayer(mergedLayer);
      layerManager.setSelected(mergedLayer);
   }
   
   /**
    * This method merges the destination AnnotationWrapper with the source AnnotationWrapper.  Before
    * calling this method, the implementation specific code should ensure that
    * the implementation specific version of destAnn/sourceAnn is being passed.
    *
    * @param destAnn The destination annotation
    * @param sourceAnn The source annotation
    */
   public void mergeAnnotations( AnnotationWrapper destAnn, AnnotationWrapper sourceAnn )
   {
      // Delegates to the wrapper's merge, which changes destAnn in place.
      destAnn.merge(sourceAnn);
   }

   public String getDisplayName()
   {
      return displayName;
   }

   public void setDisplayName(String pDisplayName)
   {
      // A rename counts as a page change, because it sets pagesModifiedSinceInit through
      // setModified.
      this.displayName = pDisplayName;
      this.setModified(true);
   }

   public AnnotationLayerManager getLayerManager()
   {
      return layerManager;
   }
   
   /**
    * Returns XML representing this object in its raw format, i.e. not base64 encoded.
    * @return XML representation of this object.
    */
   public String toXML()
   {
      XMLStringBuffer sbuf = new XMLStringBuffer();
      sbuf.appendln( "<DocumentModel>" );
      // The id and name are URI-encoded, and createFromXML decodes them; of the flags, only
      // pagesModifiedSinceInit is written, so notes, properties and the other flags are left out.
      sbuf.appendSingleTag( "documentId", SnowURLEncoder.encodeURIComponent( documentId ) );
      sbuf.appendSingleTag( "displayName", SnowURLEncoder.encodeURIComponent( displayName ) );
      sbuf.appendSingleTag( "pagesModifiedSinceInit", pagesModifiedSinceInit );

      sbuf.append( layerManager.toXML() );
      
      sbuf.appendln( "<pages>" );
      for( int pageIndex = 0; pageIndex < size(); pageIndex++ )
      {
         // The cast assumes every element is a PageData.
         PageData pageData = (PageData) elementAt(pageIndex);
         sbuf.append( pageData.toXML() );
      }
      sbuf.appendln( "</pages>" );
      
      sbuf.appendln( "</DocumentModel>" );
      return sbuf.toString();
   }
   
   public String toJSON() {
      // Mirrors toXML under the keys documentId, displayName, pagesModifiedSinceInit, layerManager
      // and pageData; on JSONException it returns whatever was put so far.
      JSONObject json = new JSONObject();
      try {
         json.put("documentId", SnowURLEncoder.encodeURIComponent( documentId ));
         json.put("displayName", SnowURLEncoder.encodeURIComponent( displayName ));
         json.put("pagesModifiedSinceInit", pagesModifiedSinceInit);
         json.put("layerManager", layerManager.toJSON());
         JSONArray pdArray = new JSONArray();
         for( int pageIndex = 0; pageIndex < size(); pageIndex++ )
         {
            PageData pageData = (PageData) elementAt(pageIndex);
            pdArray.put(pageData.toJSON());
         }
         
         json.put("pageData", pdArray);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      
      return json.toString();
   }

   /**
    * Creates a document model from the XML that is expected to be created from 
    * the toXML() method.
    * @param xml The xml from which to create the document model.
    * @return The newly created DocumentModel, or null if an error occurs.
    */
   public static DocumentModel createFromXML( String xml )
   {
      try 
      {
         DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
         // Reject DTDs and external entities in the supplied XML
         docBuilderFactory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
         docBuilderFactory.setXIncludeAware( false );
         docBuilderFactory.setExpandEntityReferences( false );
         DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
         // getBytes uses the platform default charset.
         ByteArrayInputStream iStream = new ByteArrayInputStream( xml.getBytes() );
         Document doc = docBuilder.parse( iStream);
         
         String documentId = null;
         String displayName = null;
         String sessionId = null;
         String pagesModifiedSinceInit = null;
         Node annotationLayerManager = null;
         NodeList pages = null;
         
         NodeList documentIdNodes = doc.getElementsByTagName( "documentId" );
         // Only a documentId element directly under the root is taken, so nested documentId tags,
         // such as any inside pages, are skipped; if several qualify, the last one wins.
         for( int x = 0; x < documentIdNodes.getLength(); x++ )
         {
            Node node = documentIdNodes.item( x );
            if( node.getParentNode() == doc.getDocumentElement() )
            {
               documentId = DOMUtils.getTextContent(node);
            }
         }
         // Takes the first displayName element anywhere in the document, not only under the root.
         NodeList displayNameNodes = doc.getElementsByTagName( "displayName" );
         if( displayNameNodes.getLength() > 0 )
         {
            displayName = DOMUtils.getTextContent(displayNameNodes.item( 0 ) );
         }
         NodeList sessionIdNodes = doc.getElementsByTagName( "sessionId" );
         if( sessionIdNodes.getLength() > 0 )
         {
            String text = DOMUtils.getTextContent(sessionIdNodes.item( 0 ));
            if (!text.equals("null")) {
               sessionId = DOMUtils.getTextContent(sessionIdNodes.item( 0 ));
            }
         }
         // A missing tag leaves the value null, which is treated as false below; the literal text
         // "null" also becomes false.
         NodeList pagesModifiedSinceInitNodes = doc.getElementsByTagName( "pagesModifiedSinceInit" );
         if( pagesModifiedSinceInitNodes.getLength() > 0 )
         {
            String text = DOMUtils.getTextContent(pagesModifiedSinceInitNodes.item( 0 ));
            if (!text.equals("null")) {
               pagesModifiedSinceInit = DOMUtils.getTextContent(pagesModifiedSinceInitNodes.item( 0 ));
            } else {
               pagesModifiedSinceInit = "false";
            }
         }
         // If no AnnotationLayerManager element exists, null is passed to createFromElement.
         NodeList annotationLayerManagerNodes = doc.getElementsByTagName( "AnnotationLayerManager" );
         if( annotationLayerManagerNodes.getLength() > 0 )
         {
            annotationLayerManager = annotationLayerManagerNodes.item( 0 );
         }
         
         // Collects every PageData element in the document, in document order.
         pages = doc.getElementsByTagName( "PageData" );

         // The id is decoded to undo the encodeURIComponent in toXML. The constructor also sets
         // displayName to this decoded id, kept when the XML has no displayName.
         DocumentModel m = new DocumentModel(
        		 SnowURLEncoder.decodeURIComponent(documentId) );
         if( displayName != null )
         {
            m.displayName = SnowURLEncoder.decodeURIComponent( displayName );
         }
         
         // Have the annotation layer manager created from the XML.
         AnnotationLayerManager layerManager = AnnotationLayerManager.createFromElement( (Element)annotationLayerManager );
         m.layerManager = layerManager;
         
         // Have all of the pages created from the XML.
         Vector pageDataVector = PageData.createVectorFromNodeList( pages );
         // Only the exact text "true" marks pages modified.
         if( "true".equals( pagesModifiedSinceInit ) )
         {
            m.setModified( true );
         } else {
            m.setModified( false );
         }
         for( int x = 0; x < pageDataVector.size(); x++ )
         {
            // add(Object) does not go through the insertElementAt override, so the flag set above
            // is kept.
            m.add( pageDataVector.get( x ) );
         }
         return m;
      } 
      catch( Exception e ) 
      {
         // Any parse or build failure returns null.
         e.printStackTrace();
         return null;
      }
   }
   
   public static DocumentModel createFromJSON( String jsonString ) {
      JSONObject json = null;
      DocumentModel m = null;
      try {
         json = new JSONObject(jsonString);
         // The id key is required; displayName is optional, and the name falls back to the decoded
         // id.
         m = new DocumentModel(SnowURLEncoder.decodeURIComponent(json.getString("documentId")));
         if (json.has("displayName")) {
            m.displayName = SnowURLEncoder.decodeURIComponent(json.getString("displayName"));
         }
         
         AnnotationLayerManager layerManager = 
            AnnotationLayerManager.createFromJSON(json.getJSONObject("layerManager"));
         m.layerManager = layerManager;
         
         Vector pageDataVector = PageData.createVectorFromJSON(json.getJSONArray("pageData"));
         // A missing or non-boolean flag throws JSONException.
         m.setModified( json.getBoolean("pagesModifiedSinceInit") );
         for( int x = 0; x < pageDataVector.size(); x++ )
         {
            m.add( pageDataVector.get( x ) );
         }
      } catch (JSONException e) {
         // After a failure, m is still returned: null if construction failed, otherwise a partly
         // built model, for example with layers but no pages.
         e.printStackTrace();
      }    
      
      return m;
   }
   
   private Hashtable createBookmarksHashtableFromXML(String bookmarksXml) throws Exception
   {
      // Maps a page-number string to a Vector of bookmark names; for example, a page with
      // pagenumber 3 holding a bookmark named Intro maps "3" to a list with "Intro".
      Hashtable bookmarksHashtable = new Hashtable();
      
      // Get all pages with at least one bookmark
      Vector vListOfPages = SnowXMLParser.getXMLTagValue(bookmarksXml, "page");  
                                          
      if (vListOfPages.size() > 0) 
      {
         for (int j = 0; j < vListOfPages.size(); j++) 
         {
            Vector vBookmarks = new Vector();
            XMLNode pageNode = (XMLNode) vListOfPages.get(j);
            String bookmarksString = pageNode.getChildXML();
            Hashtable attributes = pageNode.getAtttrbutes();
            
            // Read the page number
            String pageAttribute = (String) attributes.get("pagenumber");
            // Quote characters are replaced with spaces and trimmed, so the quoted value "3"
            // becomes 3.
            pageAttribute = pageAttribute.replace('"', ' ').trim();
            
            // Get all bookmarks for this page
            Vector vListOfBookmarks = SnowXMLParser.getXMLTagValue(bookmarksString, "bookmark");
            
            // Pages whose XML holds no bookmark element are left out of the table.
            if (vListOfBookmarks.size() > 0) 
            {
               for (int i = 0; i < vListOfBookmarks.size(); i++) 
               {
                  XMLNode bookmarkNode = (XMLNode)vListOfBookmarks.get(i);
                  Hashtable bookmarks  = bookmarkNode.getAtttrbutes();           
                  String bookmarkAtribute = (String) bookmarks.get("name");
                  bookmarkAtribute = bookmarkAtribute.replace('"',' ').trim();
                  
                  vBookmarks.add(bookmarkAtribute);
               }           
               // A repeated page number replaces the earlier page's list.
               bookmarksHashtable.put(pageAttribute, vBookmarks);
            }
         }
      }
      return bookmarksHashtable;
   }

   public int getNotesPermissionLevel() {
      // Requires notes to exist; mNotes is dereferenced directly.
      return mNotes.getPermissionLevel();
   }

   public void markNotesUnmodified() {
      if (mNotes == null) {
         return;
      }

      // Only records the checksum, so areNotesModified turns false; the per-note flags are
      // untouched, unlike setNotesUnmodified.
      lastSavedNotesChecksum = mNotes.getChecksum();
   }

   public void setNotesUnmodified() {
      if (mNotes == null) {
         return;
      }

      // Clears the notes' own modified state without recording a checksum, so areNotesModified is
      // unaffected.
      mNotes.setAllUnmodified();
   }

   public boolean isMetadataModifield() {
      return metadataModifiedSinceInit;
   }

   /**
    * Logs all document properties (metadata) using Logger.
    * This is useful for debugging and inspecting document metadata
    */
   public void logProperties() {
      Logger logger = Logger.getInstance();
      // Any exception while iterating is caught and logged instead of propagating.
      try {
         if (customProperties == null) {
            logger.log(Logger.FINEST, "Document has no properties:");
            return;
         }
         
         logger.log(Logger.FINEST, "Document Properties:");
         
         Enumeration<?> keys = customProperties.keys();
         while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = customProperties.get(key);
            
            logger.log(Logger.FINEST, "Key: " + key + ", Value: " + value);
         }
      } catch (Exception e) {
         logger.log(Logger.FINEST, "Error logging properties: " + e.getMessage());
      }
   }
   
   public static boolean isNewDocument(String pDocumentId) {
      // Substring match anywhere in the id; a null id throws NullPointerException.
      return pDocumentId.contains(NEW_DOCUMENT_STEM);
   }
   
   public static String generateEmptyDocumentId() {
      newDocumentCreatedCount++;
      // The id is the stem followed by the current millisecond clock value, so isNewDocument
      // recognizes it.
      return NEW_DOCUMENT_STEM + System.currentTimeMillis();
   }
}
