/*
 * Assembles a document model's pages into saved bytes or files and hands them, with annotation
 * layers, bookmarks, notes and custom properties, to the content handler of the retrieval servlet
 * paired with this upload servlet. Saving goes through the private saveDocumentModel, which fills
 * a BasicContentHandlerInput; sending, publishing and exporting go through assembleDocument,
 * applyPDFRedactions or getDocumentFile. Those walk the pages with one Snowbnd object, extracting
 * or decompressing each page, applying rotation, inversion and optionally burned-in annotations,
 * then writing or appending the page into a temp file. Server-side pages are fetched by
 * getDocumentStruct and held in a per-call Hashtable keyed by document id, so a source document is
 * retrieved once per assembly. Every handler, config and retrieval lookup goes through the static
 * gRetrievalServletNameHash, which must be filled before these methods run.
 */
package com.quanelix.clientcontentserver;

import Snow.ANN_GRAPHIC_STRUCT;
import Snow.ExportInterface;
import Snow.Format;
import Snow.FormatHash;
import Snow.SANN_RECT;
import Snow.SnowAnn;
import Snow.SnowXMLParser;
import Snow.SnowXMLWriter;
import Snow.Snowbnd;
import Snow.XMLNode;

import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.ImageUtils;
import com.quanelix.common.utils.Logger;
import com.quanelix.snapserv.servlet.AnnotationLayer;
import com.quanelix.snapserv.servlet.ContentHandlerResult;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.transport.ActualAnnotationData;
import com.quanelix.snapserv.transport.ContentServerRetrievalInterface;
import com.quanelix.snapserv.transport.ContentServerUploadInterface;
import com.quanelix.snapserv.transport.EmailProperties;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerInfo;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerManager;
import com.quanelix.snapserv.transport.pagedata.AnnotationPageLayer;
import com.quanelix.snapserv.transport.pagedata.ByteArrayPageData;
import com.quanelix.snapserv.transport.pagedata.ClientFilePageData;
import com.quanelix.snapserv.transport.pagedata.DocumentModel;
import com.quanelix.snapserv.transport.pagedata.FlexSnapSISnowAnn;
import com.quanelix.snapserv.transport.pagedata.PageData;
import com.quanelix.snapserv.transport.pagedata.PageReferencePageData;
import com.quanelix.snapserv.transport.pagedata.PermissionsEntities;
import com.quanelix.snapserv.transport.pagedata.ServerReferencePageData;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VirtualViewerLocalSavingProcessor implements ContentServerUploadInterface
{
  /**
   * Sentinel meaning no output format has been chosen yet. Wherever a format variable still holds
   * it, the format is derived from the input pages, normally once from the first page, after which
   * the variable holds a real code.
   */
  protected static final int DOCUMENT_FORMAT = -1;
  /**
   * Supplies the JPEG save quality, the annotation output format code, the extract-PDF-pages flag,
   * the clear-cache-on-save flag and the optional output format properties used by
   * getOutputFormat.
   */
  private UploadProcessorConfig mConfig;
  /**
   * Name of this upload servlet; it is the key into gRetrievalServletNameHash for finding the
   * paired retrieval servlet.
   */
  private String mServletName;

  private static final Logger gLogger = Logger.getInstance();

  /**
   * Maps upload servlet names to retrieval servlet names. This class only reads it, so it has to
   * be populated elsewhere before any save, send, publish or export call resolves a content
   * handler or configuration.
   */
  public static Hashtable gRetrievalServletNameHash;

  /**
   * Passed to SANN_write_ann_fnx in place of a real annotation id when layers are written in the
   * FNX annotation format.
   */
  public static final String FILENET_ANN_ID_PLACEHOLDER = "ANN_ID_PLACEHOLDER";
  private static final String MAIL_HANDLER_CLASS_NAME = "com.quanelix.snapserv.servlet.MailHandler";

  /*
   * Constructor
   */
  public VirtualViewerLocalSavingProcessor(String servletName, UploadProcessorConfig upConfig)
  {
    mServletName = servletName;
    mConfig = upConfig;
  }

  public UploadProcessorConfig getConfig()
  {
    return mConfig;
  }

  /**
   * Loads Snow.Exporter by reflection, so the exporter class is only needed when the export path
   * actually runs.
   */
  private ExportInterface getExporter()
  {
    try
    {
      Class exporterClass = Class.forName("Snow.Exporter");
      // Takes the first public constructor and calls it with no arguments; if that constructor
      // needs arguments, or the class cannot be loaded, the exception is logged and null is
      // returned instead.
      ExportInterface retVal = (ExportInterface) exporterClass.getConstructors()[0].newInstance();
      return retVal;
    }
    catch (Exception e)
    {
      gLogger.printStackTrace(e);
      return null;
    }
  }

  /*
   * Saves the document model.
   */
  public ContentHandlerResult saveDocumentModel(DocumentModel documentModel, String clientInstanceId, Object request)
    throws FlexSnapSIAPIException
  {
    // Regular save: pages, layers, bookmarks and notes are sent when modified, and the content
    // handler's saveDocumentComponents is used.
    return saveDocumentModel(documentModel, clientInstanceId, false, false, request);
  }

  /*
   * Saves the document model as a new document.
   */
  public ContentHandlerResult saveDocumentAs(DocumentModel documentModel, String clientInstanceId, Object request)
    throws FlexSnapSIAPIException
  {
    // Same as a regular save except that the input goes to the content handler's
    // saveDocumentComponentsAs.
    return saveDocumentModel(documentModel, clientInstanceId, false, true, request);
  }

  /*
   * Saves only the annotations of the document model.
   */
  public ContentHandlerResult saveAnnotations(DocumentModel documentModel, String clientInstanceId, Object request)
    throws FlexSnapSIAPIException
  {
    // Annotations-only save: no page content or bookmark content is sent and the method returns
    // null instead of the handler result.
    return saveDocumentModel(documentModel, clientInstanceId, true, false, request);
  }

  /*
   * Implements all basic document saving.
   */
  private ContentHandlerResult saveDocumentModel(DocumentModel documentModel, String clientInstanceId,
                                                 boolean annotationsOnly, boolean saveDocumentAs, Object request)
    throws FlexSnapSIAPIException
  {
    // Gathers each modified part of the model into one BasicContentHandlerInput and sends it to
    // the content handler resolved through the paired retrieval servlet. Page content is rebuilt
    // only when pages changed and the save is not annotations-only; layers, bookmarks and notes
    // are each gathered on their own conditions. After a full save postSaveDocument may drop the
    // document from the retrieval cache.
    gLogger.log(
      Logger.FINEST,
      "saveDocumentModel");

    // Local constant false, so modified pages travel as a byte array built by getDocumentBytes
    // rather than as a file from getDocumentFile.
    boolean passFileParameter = false;

    ContentHandlerResult result = null;

    byte[] documentBytes;
    byte[] bookmarkBytes = null;
    byte[] notesBytes = null;

    File documentFile;
    AnnotationLayer[] layers = null;
    AssembledDocumentBytes assembledDocumentBytes = null;
    AssembledDocumentFile assembledDocumentFile = null;

    // Get the content handler of the retrieval processor
    ContentHandlerBrokerInterface contentSaver = getContentSaver(mServletName);

    // Stays DOCUMENT_FORMAT when page content is not rebuilt, so the handler then receives the
    // sentinel value as the document format alongside null content.
    int outputFormat = DOCUMENT_FORMAT;

    // Unchanged pages are not reassembled; only the layers and other parts below are sent, with
    // document bytes and file both null.
    if (documentModel.arePagesModified() == false || annotationsOnly)
    {
      documentBytes = null;
      assembledDocumentFile = null;
      documentFile = null;

      gLogger.log(
        Logger.FINEST,
        "Document content not changed.");
    }
    else if (passFileParameter == true)
    {

      assembledDocumentFile = getDocumentFile(
        documentModel,
        clientInstanceId,
        request,
        null,
        DOCUMENT_FORMAT);

      documentBytes = null;
      documentFile = assembledDocumentFile.getFile();
      outputFormat = assembledDocumentFile.getFormat();
    }
    else
    {
      // Builds the whole document with the format derived from the pages themselves; the bytes are
      // copied out before the temp file is cleaned up on the next lines.
      assembledDocumentBytes = getDocumentBytes(
        documentModel,
        clientInstanceId,
        request);
      documentBytes = assembledDocumentBytes.getContent();
      assembledDocumentFile = null;
      documentFile = null;
      outputFormat = assembledDocumentBytes.getFormat();
      // Only the bytes are sent, so the temp file they were read from goes now.
      assembledDocumentBytes.cleanUp();
    }

    // Collected in both modes; getAnnotationLayers returns null unless annotations or pages were
    // modified.
    layers = getAnnotationLayers(
      documentModel,
      clientInstanceId,
      request);

    // Bookmarks are skipped only when unmodified in a normal save; in annotations-only mode they
    // are converted anyway, although that branch later sets bookmark content to null before
    // sending.
    if (documentModel.areBookmarksModified() == false && annotationsOnly == false)
    {
      gLogger.log(
        Logger.FINEST,
        "Bookmarks were not modified, skipping");
    }
    else
    {
      try
      {
        // On an IOException the stack trace is printed and bookmarkBytes stays null, so the save
        // continues without bookmark content.
        bookmarkBytes = BookmarkXMLConverter.getDocumentModelXMLBytes(documentModel);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        // ignore will use null
      }
      gLogger.log(
        Logger.FINEST,
        "Bookmark Bytes to be saved:" + new String(bookmarkBytes));
    }

    // Same rule as bookmarks: notes are converted when modified or in annotations-only mode, and a
    // null notes XML leaves notesBytes null. getBytes() uses the platform default charset.
    if (documentModel.areNotesModified() == false && annotationsOnly == false)
    {
      gLogger.log(
        Logger.FINEST,
        "Notes were not modified, skipping");
    }
    else
    {
      String notesXML = documentModel.getNotesXML();
      if (notesXML != null)
      {
        notesBytes = notesXML.getBytes();
        gLogger.log(
          Logger.FINEST,
          "Document notes will be saved");
      }
    }

    BasicContentHandlerInput input;

    // Full save: content, file, format, layers, bookmarks and notes are all set, even when some
    // are null because they were not modified.
    if (annotationsOnly == false)
    {
      input = new BasicContentHandlerInput();

      input.setHttpServletRequest(request);
      input.setClientInstanceId(clientInstanceId);
      input.setDocumentId(documentModel.getDocumentId());

      gLogger.log(
        Logger.FINEST,
        "setting documentBytes to " + documentBytes);
      input.setDocumentContent(documentBytes);
      input.setDocumentDisplayName(documentModel.getDisplayName());
      input.setDocumentFormat(outputFormat);
      input.setDocumentFile(documentFile);
      input.setAnnotationLayers(layers);
      input.setBookmarkContent(bookmarkBytes);
      input.setNotesContent(notesBytes);
      // Each custom property of the model is copied onto the input as an extra key/value pair, so
      // the content handler can read them next to the standard fields.
      Hashtable customProperties = documentModel.getCustomProperties();
      if (customProperties != null)
      {
        Enumeration propEnum = customProperties.keys();
        while (propEnum.hasMoreElements())
        {
          Object key = propEnum.nextElement();
          Object value = customProperties.get(key);
          input.put(
            key,
            value);
        }
      }

      // The two branches differ only in the handler method called; each call is timed and logged
      // through timeStamp.
      if (saveDocumentAs)
      {
        long preCall = System.currentTimeMillis();
        result = contentSaver.saveDocumentComponentsAs(input);
        long postCall = System.currentTimeMillis();
        long duration = postCall - preCall;
        timeStamp(
          "ContentHandler saveDocumentComponentsAs()",
          duration);
      }
      else
      {
        long preCall = System.currentTimeMillis();
        result = contentSaver.saveDocumentComponents(input);
        long postCall = System.currentTimeMillis();
        long duration = postCall - preCall;
        timeStamp(
          "ContentHandler saveDocumentComponents()",
          duration);
      }

      // Post save
      postSaveDocument(
        documentModel,
        clientInstanceId,
        request,
        result);
    }
    else
    {
      // Annotations-only path: file, content and bookmark content are forced to null so only the
      // layers reach saveDocumentComponents. postSaveDocument is not called, so the retrieval
      // cache keeps the document, and the handler result is discarded.
      input = new BasicContentHandlerInput();

      input.setHttpServletRequest(request);
      input.setClientInstanceId(clientInstanceId);
      input.setDocumentId(documentModel.getDocumentId());

      gLogger.log(
        Logger.FINEST,
        "setting documentBytes to " + documentBytes);
      input.setDocumentFile(null);
      input.setDocumentContent(null);
      input.setBookmarkContent(null);
      input.setAnnotationLayers(layers);

      long preCall = System.currentTimeMillis();
      result = contentSaver.saveDocumentComponents(input);
      long postCall = System.currentTimeMillis();
      long duration = postCall - preCall;
      timeStamp(
        "ContentHandler saveDocumentComponents()",
        duration);
      // no PostSave

      return null;

    }
    // return results if available to the Browser
    return result;
  } // end of saveDocumentModel()

  /*
   * Burn annotations into document, use the decompress, save method of assembling the document.
   */
  @SuppressWarnings("unused")
  private AssembledDocumentBytes assembleUsingDecompressSave(DocumentModel documentModel, Snowbnd snow,
                                                             String clientInstanceId, boolean burnAnnotations,
                                                             ContentHandlerBrokerInterface contentHandler,
                                                             int outputFormat, Hashtable contentHash, Object request,
                                                             int dpi)
    throws FlexSnapSIAPIException
  {
    // Time stamp this part of the code.
    long preAssemble = System.currentTimeMillis();

    // Assembly by decompressing every page into the shared Snowbnd, rotating and inverting it,
    // promoting it to 24 bits per pixel, merging annotations when asked, and saving each page to
    // the same temp file path. The file is read back into memory and returned together with the
    // temp file, so the caller must call cleanUp on the result.
    DocumentIdAndContent documentStruct;
    int outputWidth;
    int outputHeight;

    // Supplies the vector-PDF flag used in the crop decision below; the dpi comes from the caller.
    RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();

    // Set the PDF input settings
    snow.IMGLOW_set_pdf_input(
      dpi,
      24);

    byte[] savedDocumentBytes = null;
    AssembledDocumentBytes assembledDocument;

    // The temp name always ends in .tif whatever format is actually saved into it.
    File tempFile = getTempFile(
      "documentModel",
      ".tif");
    String outputFile = tempFile.getAbsolutePath();

    // Starts as the requested format; when that is DOCUMENT_FORMAT it is replaced by the format
    // chosen for page 0, and getOutputFormat later checks pages against it.
    int firstPageFormat = outputFormat;

    /*
     * Loop through pages. Decompress each page and save it to the output file.
     */
    for (int pageIndex = 0; pageIndex < documentModel.size(); pageIndex++)
    {
      // Stays 0 when the page is none of the handled page types.
      int inputPageFormat = 0;
      PageData pageData = documentModel.getPageData(pageIndex);

      // Uploaded or captured pages: the whole page content is wrapped in a stream, its file type
      // detected, and page 0 of that content decompressed into snow.
      if (pageData instanceof ByteArrayPageData || pageData instanceof ClientFilePageData)
      {
        // For uploaded or captured pages
        // get the input stream
        DataInputStream imageInputStream;
        imageInputStream = new DataInputStream(new ByteArrayInputStream(
          pageData.getPageContent(
            clientInstanceId,
            null,
            0,
            0)));

        // Get Format
        inputPageFormat = snow.IMGLOW_get_filetype(imageInputStream);

        long preCall = System.currentTimeMillis();
        snow.IMG_decompress_bitmap(
          imageInputStream,
          0);
        long postCall = System.currentTimeMillis();
        long duration = postCall - preCall;
        VirtualViewerRetrievalProcessor.timeStampDecompress(
          "InputStream",
          0,
          duration);
      }
      // for server side pages
      else if (pageData instanceof ServerReferencePageData)
      {
        int translatedPageIndex;
        DataInputStream documentInputStream;

        /*
         * Get the PageRef and use to find the DocumentStruct
         */
        ServerReferencePageData serverData = (ServerReferencePageData) pageData;
        // Server pages: the source document comes from contentHash or the content handler, then
        // the page's document-wide index is mapped to one content element and a page index within
        // that element before decompressing.
        documentStruct = getDocumentStruct(
          contentHandler,
          clientInstanceId,
          contentHash,
          serverData,
          rpConfig,
          request);
        int elementIndex = documentStruct.getElementIndexForPageIndex(serverData.getPageIndex());
        translatedPageIndex = documentStruct.translatePageIndexWithinElement(serverData.getPageIndex());
        documentInputStream = documentStruct.getDataInputStream(elementIndex);

        inputPageFormat = PageUtilities.getPageFormat(
          snow,
          documentInputStream,
          translatedPageIndex);

        long preCall = System.currentTimeMillis();
        snow.IMG_decompress_bitmap(
          documentInputStream,
          translatedPageIndex);
        long postCall = System.currentTimeMillis();
        long duration = postCall - preCall;
        VirtualViewerRetrievalProcessor.timeStampDecompress(
          serverData.getDocumentId(),
          translatedPageIndex,
          duration);

      }

      // extract orientation info
      if (pageData.getRotateAngle() != 0)
      {
        // Rotation and inversion are applied to the bitmap before any annotations are merged, so
        // merged annotations are drawn onto the already rotated and inverted page.
        snow.IMG_rotate_bitmap(pageData.getRotateAngle());
      }
      if (pageData.getInvertImage())
      {
        snow.IMG_invert_bitmap();
      }

      // Promote image to 24 bits per pixel
      snow.IMG_promote_24();

      // Layers are merged in layer-manager order; a layer counts when visible or when it is a
      // redaction layer, so redactions are burned in even from hidden layers.
      if (burnAnnotations)
      {
        AnnotationLayerManager layerManager = documentModel.getLayerManager();
        FlexSnapSISnowAnn ann;
        for (int layerIndex = 0; layerIndex < layerManager.getLayerCount(); layerIndex++)
        {
          AnnotationLayerInfo layer = layerManager.getLayer(layerIndex);

          if (layer.isVisible() || layer.isRedaction())
          {
            ann = null;
            AnnotationPageLayer apl = pageData.getAnnotationLayer(layer);
            if (apl != null)
            {
              // The page's annotation layer is turned into its annotation object on demand; pages
              // without that layer, or with no annotation object, are skipped for this layer.
              ann = (FlexSnapSISnowAnn) apl.getActualAnn(
                clientInstanceId,
                getContentServerRetrievalInterface(),
                request);
            }

            if (ann != null)
            {
              try
              {
                // Set the crop rect before merging the annotations
                if (firstPageFormat == 59 && rpConfig.isVectorPDF() && documentModel.size() == 1)
                {
                  // Only for a single-page document whose first format is code 59 with vector PDF
                  // configured: the display crop in pixels is converted to points by dividing by
                  // dpi and multiplying by 72. For example dis_crop_xe 1700 at 200 dpi gives 1700
                  // / 200 * 72 = 612.
                  int ann_crop_xs = (int) (((double) snow.dis_crop_xs) / ((double) dpi) * 72d);
                  int ann_crop_ys = (int) (((double) snow.dis_crop_ys) / ((double) dpi) * 72d);
                  int ann_crop_xe = (int) (((double) snow.dis_crop_xe) / ((double) dpi) * 72d);
                  int ann_crop_ye = (int) (((double) snow.dis_crop_ye) / ((double) dpi) * 72d);

                  ann.SANN_set_croprect(
                    ann_crop_xs,
                    ann_crop_ys,
                    ann_crop_xe,
                    ann_crop_ye);
                }
                else
                {
                  // Otherwise the crop rectangle is the whole bitmap in pixels, taken from snow's
                  // current width and height after rotation.
                  ann.SANN_set_croprect(
                    0,
                    0,
                    snow.getWidth(),
                    snow.getHeight());
                }
              }
              catch (Exception e)
              {
                // A failure setting the crop is only printed; the merge still runs with whatever
                // crop the annotation already had.
                e.printStackTrace(System.out);
              }

              gLogger.log("Merging Annotations - ");

              try
              {
                // The merge draws the annotations into snow's bitmap. Any Throwable, including
                // errors, is logged and rethrown as FlexSnapSIAPIException carrying only the
                // message, which stops assembly of the whole document.
                ann.SANN_merge_annotations(
                  snow,
                  null);
              }
              catch (Throwable t)
              {
                gLogger.printStackTrace(t);
                throw new FlexSnapSIAPIException(
                    t.getMessage());
              }
            }
          } // end if visible || redaction
        }
      }// end if burnAnnotaions

      // at this point outputFormat must have valid value.
      if (outputFormat == DOCUMENT_FORMAT)
      {
        // Resolved only while outputFormat is still DOCUMENT_FORMAT. After page 0 assigns it a
        // real code the condition is false, so every later page is saved in page 0's output
        // format.
        outputFormat = getOutputFormat(
          inputPageFormat,
          firstPageFormat,
          pageIndex,
          documentModel.size());

        if (pageIndex == 0)
        {
          firstPageFormat = outputFormat;
        }
      }

      gLogger.log("Output format is " + outputFormat + ", " + FormatHash.getInstance().getFormatName(outputFormat));

      long preCall = System.currentTimeMillis();
      // JPEG quality is set before every save, so it applies whenever the chosen format compresses
      // with JPEG.
      snow.IMGLOW_set_comp_quality(mConfig.getJpegSaveQuality());
      // Converts the bitmap size from pixels to points at the given dpi; for example 1700 by 2200
      // pixels at 200 dpi gives 612 by 792.
      outputWidth = (int) (((float) snow.getWidth()) * 72 / (float) dpi);
      outputHeight = (int) (((float) snow.getHeight()) * 72 / (float) dpi);

      if (outputFormat == 59)
      {
        gLogger.log(Logger.INFO, "Setting PDF output to " + outputWidth + " x " + outputHeight);
      }
      snow.IMGLOW_set_pdf_output(
        outputWidth,
        outputHeight);
      snow.IMG_save_bitmap(
        outputFile,
        outputFormat);
      long postCall = System.currentTimeMillis();
      long duration = postCall - preCall;
      timeStamp(
        "IMG_save_bitmap",
        duration);
    }

    try
    {
      // The whole assembled file is read into memory; a read failure is rethrown as
      // FlexSnapSIAPIException with the IOException message.
      savedDocumentBytes = ClientServerIO.getFileBytes(tempFile);
    }
    catch (IOException ie)
    {
      throw new FlexSnapSIAPIException(
          ie.getMessage());
    }

    long postAssemble = System.currentTimeMillis();
    long durationAssemble = postAssemble - preAssemble;
    timeStamp(
      "Assemble Document",
      durationAssemble);

    assembledDocument = new AssembledDocumentBytes(
      tempFile,
      savedDocumentBytes,
      outputFormat,
      documentModel.getDocumentId());

    return assembledDocument;
  }

  /*
   * Use extractPage, append method of burning annotations. This method is used for TIFF output and avoids
   * unnecessary decompressions of data.
   */
  private AssembledDocumentBytes assembleUsingAppend(DocumentModel documentModel, Snowbnd snow,
                                                     String clientInstanceId, boolean burnAnnotations,
                                                     ContentHandlerBrokerInterface contentHandler, int outputFormat,
                                                     Hashtable contentHash, Object request, int dpi)
    throws FlexSnapSIAPIException
  {
    // TIFF-oriented assembly: TIFF source pages needing no rotation or inversion are carried as
    // raw page bytes without decompressing, and every other page is decompressed into the shared
    // snow. An AssembledTiffPage holds whichever form applies, is switched to a bitmap when
    // annotations must be burned in, converted to TIFF bytes by forceTif, and appended to the temp
    // file with code 9.
    gLogger.log(
      Logger.FINEST,
      "Assemble Using \"Extract -> Append\" /  \"Decompress -> Save -> Append\"");
    DocumentIdAndContent documentStruct;

    FormatHash formatHash = FormatHash.getInstance();

    // Time stamp this part of the code.
    long preAssemble = System.currentTimeMillis();

    RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();

    // Set the PDF input settings
    snow.IMGLOW_set_pdf_input(
      dpi,
      24);

    byte[] savedDocumentBytes = null;
    AssembledDocumentBytes assembledDocument;

    File tempFile = getTempFile(
      "documentModel",
      ".tif");
    String tempFileName = tempFile.getAbsolutePath();

    // Never changes in this method, so the vector-PDF crop test below depends only on the format
    // the caller requested.
    int firstPageFormat = outputFormat;

    // loop through pages. Extract unchanged tif pages, decompress all others, and append each page to the
    // output file.
    for (int pageIndex = 0; pageIndex < documentModel.size(); pageIndex++)
    {
      // A fresh holder per page keeps either the page's raw TIFF bytes or a reference to the
      // decompressed snow.
      AssembledTiffPage tifpage = new AssembledTiffPage();

      int inputPageFormat = 0;
      PageData pageData = documentModel.getPageData(pageIndex);

      if (pageData instanceof ByteArrayPageData || pageData instanceof ClientFilePageData)
      {
        // For uploaded or captured pages
        // get the input stream
        byte[] pageContent = pageData.getPageContent(
          clientInstanceId,
          null,
          0,
          0);

        DataInputStream imageInputStream;
        imageInputStream = new DataInputStream(new ByteArrayInputStream(
          pageContent));

        // Get Format
        inputPageFormat = snow.IMGLOW_get_filetype(imageInputStream);

        // Pass-through needs a TIFF input and no rotation or inversion, because raw bytes cannot
        // be rotated or inverted without decoding them.
        if (formatHash.getFormat(inputPageFormat).isTiff() && pageData.getRotateAngle() == 0 && !pageData.getInvertImage())
        {
          byte[] tifData = pageContent;
          tifpage.setTifData(tifData);

        }
        else
        {
          // Decompress the content and set Snowbnd object in the AssembledTiffPage object.
          long preCall = System.currentTimeMillis();
          snow.IMG_decompress_bitmap(
            imageInputStream,
            0);
          long postCall = System.currentTimeMillis();
          long duration = postCall - preCall;
          VirtualViewerRetrievalProcessor.timeStampDecompress(
            "InputStream",
            0,
            duration);

          // The decompressed bitmap stays in the shared snow; the holder only refers to it, so it
          // must be used before the next page is decompressed.
          tifpage.setQuanelixObject(snow);
        }
      }
      // for server side pages
      else if (pageData instanceof ServerReferencePageData)
      {
        int translatedPageIndex;
        DataInputStream documentInputStream;

        // Get the PageRef and use to find the DocumentStruct
        ServerReferencePageData serverData = (ServerReferencePageData) pageData;

        documentStruct = getDocumentStruct(
          contentHandler,
          clientInstanceId,
          contentHash,
          serverData,
          rpConfig,
          request);
        int elementIndex = documentStruct.getElementIndexForPageIndex(serverData.getPageIndex());
        translatedPageIndex = documentStruct.translatePageIndexWithinElement(serverData.getPageIndex());
        documentInputStream = documentStruct.getDataInputStream(elementIndex);

        inputPageFormat = PageUtilities.getPageFormat(
          snow,
          documentInputStream,
          translatedPageIndex);

        if (formatHash.getFormat(inputPageFormat).isTiff() && pageData.getRotateAngle() == 0 && !pageData.getInvertImage())
        {
          int[] extractStat = new int[1];
          // Copies the page's compressed data straight out of the source stream at the translated
          // index, skipping the decode step.
          byte[] tifData = snow.IMGLOW_extract_page(
            documentInputStream,
            translatedPageIndex,
            extractStat);

          tifpage.setTifData(tifData);
        }
        else
        {

          long preCall = System.currentTimeMillis();
          snow.IMG_decompress_bitmap(
            documentInputStream,
            translatedPageIndex);
          long postCall = System.currentTimeMillis();
          long duration = postCall - preCall;
          VirtualViewerRetrievalProcessor.timeStampDecompress(
            serverData.getDocumentId(),
            translatedPageIndex,
            duration);

          tifpage.setQuanelixObject(snow);
        }

      }

      // extract orientation info
      if (pageData.getRotateAngle() != 0)
      {
        // Pass-through pages always have angle 0 and no inversion, so these rotate and invert
        // calls act only on pages decompressed into snow above.
        snow.IMG_rotate_bitmap(pageData.getRotateAngle());
      }

      if (pageData.getInvertImage())
      {
        snow.IMG_invert_bitmap();
      }

      // Promotion happens at most once per page and only when some layer has annotations for it,
      // so pages with nothing to burn keep their original bit depth.
      boolean alreadyPromoted24 = false;
      if (burnAnnotations)
      {
        AnnotationLayerManager layerManager = documentModel.getLayerManager();
        FlexSnapSISnowAnn ann;
        for (int layerIndex = 0; layerIndex < layerManager.getLayerCount(); layerIndex++)
        {
          AnnotationLayerInfo layer = layerManager.getLayer(layerIndex);
          if (layer.isVisible() || layer.isRedaction())
          {
            ann = null;
            AnnotationPageLayer apl = pageData.getAnnotationLayer(layer);
            if (apl != null)
            {
              ann = (FlexSnapSISnowAnn) apl.getActualAnn(
                clientInstanceId,
                getContentServerRetrievalInterface(),
                request);
            }

            if (ann != null)
            {
              // Called for every annotated layer, before the one-time promotion and the merge into
              // snow, so a page held as raw bytes is given the snow bitmap before drawing.
              tifpage.forceQuanelix(snow);
              if (!alreadyPromoted24)
              {
                snow.IMG_promote_24();
                alreadyPromoted24 = true;
              }

              // Set the crop rect before merging the annotations
              try
              {
                // Same crop rule as the decompress-and-save path: points for a single-page code-59
                // request with vector PDF configured, otherwise the full bitmap in pixels.
                if (firstPageFormat == 59 && rpConfig.isVectorPDF() && documentModel.size() == 1)
                {
                  int ann_crop_xs = (int) (((double) snow.dis_crop_xs) / ((double) dpi) * 72d);
                  int ann_crop_ys = (int) (((double) snow.dis_crop_ys) / ((double) dpi) * 72d);
                  int ann_crop_xe = (int) (((double) snow.dis_crop_xe) / ((double) dpi) * 72d);
                  int ann_crop_ye = (int) (((double) snow.dis_crop_ye) / ((double) dpi) * 72d);

                  ann.SANN_set_croprect(
                    ann_crop_xs,
                    ann_crop_ys,
                    ann_crop_xe,
                    ann_crop_ye);
                }
                else
                {
                  ann.SANN_set_croprect(
                    0,
                    0,
                    snow.getWidth(),
                    snow.getHeight());
                }
              }
              catch (Exception e)
              {
                e.printStackTrace(System.out);
              } // end try set the croprect

              gLogger.log("Merging Annotations - ");
              try
              {
                // Merge failures end the assembly with a FlexSnapSIAPIException carrying the
                // Throwable's message.
                ann.SANN_merge_annotations(
                  snow,
                  null);
              }
              catch (Throwable t)
              {
                gLogger.printStackTrace(t);
                throw new FlexSnapSIAPIException(
                    t.getMessage());
              } // end catch
            }
          } // end if visible
        }// end for
      }// end if burnAnnotaions

      // Produces the TIFF bytes for the page from whichever form the holder has, raw bytes or the
      // snow bitmap.
      tifpage.forceTif();

      // Appends this page to the temp file; the file already exists empty because getTempFile
      // creates it, and pages are appended in document order.
      snow.IMGLOW_append_page(
        tempFileName,
        tifpage.getTiffData(),
        9);
    } // for all pages

    try
    {
      savedDocumentBytes = ClientServerIO.getFileBytes(tempFile);
    }
    catch (IOException ie)
    {
      throw new FlexSnapSIAPIException(
          ie.getMessage());
    }

    long postAssemble = System.currentTimeMillis();
    long durationAssemble = postAssemble - preAssemble;
    timeStamp(
      "Assemble Document",
      durationAssemble);

    // With no forced format the document is the TIFF the pages were appended to with code 9.
    assembledDocument = new AssembledDocumentBytes(
      tempFile,
      savedDocumentBytes,
      outputFormat == DOCUMENT_FORMAT ? 9 : outputFormat,
      documentModel.getDocumentId());

    return assembledDocument;
  }

  /*
   * Assemble a document and apply the changes made to the pages and the annotations.
   */
  private AssembledDocumentBytes assembleDocument(DocumentModel documentModel, String clientInstanceId,
    boolean burnAnnotations, ContentHandlerBrokerInterface contentHandler, int outputFormat, Object request,
    boolean clientUsedVectorPDF, int clientDPI)
    throws FlexSnapSIAPIException
  {

    // Chooses the assembly path from the first page alone. Page 0 is probed for its format:
    // uploaded or captured pages are fully decompressed, server pages are retrieved and only their
    // format read. The contentHash filled during the probe is handed to the chosen path, so the
    // first page's source document is not fetched twice.
    DocumentIdAndContent documentStruct;
    int translatedPageIndex;
    DataInputStream documentInputStream;
    int firstInputPageFormat = 0;
    // One Snowbnd is created here and shared with whichever assembly method runs.
    Snowbnd snow = new Snowbnd();
    PageData firstPageData = documentModel.getPageData(0);

    RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();

    // hashtable to hold retrieved contents. key is the documnetId and value is the document content
    Hashtable contentHash = new Hashtable();

    // The first-page format stays 0 if page 0 is neither uploaded, captured nor a server
    // reference.
    if (firstPageData instanceof ByteArrayPageData || firstPageData instanceof ClientFilePageData)
    {
      // For uploaded or captured pages

      // get the input stream
      DataInputStream imageInputStream;
      imageInputStream = new DataInputStream(new ByteArrayInputStream(
        firstPageData.getPageContent(
          clientInstanceId,
          null,
          0,
          0)));

      // Get Format
      firstInputPageFormat = snow.IMGLOW_get_filetype(imageInputStream);

      long preCall = System.currentTimeMillis();
      snow.IMG_decompress_bitmap(
        imageInputStream,
        0);
      long postCall = System.currentTimeMillis();
      long duration = postCall - preCall;
      VirtualViewerRetrievalProcessor.timeStampDecompress(
        "InputStream",
        0,
        duration);

    }
    // for server side pages
    else if (firstPageData instanceof ServerReferencePageData)
    {

      // Get the PageRef and use to find the DocumentStruct
      ServerReferencePageData serverData = (ServerReferencePageData) firstPageData;

      documentStruct = getDocumentStruct(
        contentHandler,
        clientInstanceId,
        contentHash,
        serverData,
        rpConfig,
        request);
      int elementIndex = documentStruct.getElementIndexForPageIndex(serverData.getPageIndex());
      translatedPageIndex = documentStruct.translatePageIndexWithinElement(serverData.getPageIndex());
      documentInputStream = documentStruct.getDataInputStream(elementIndex);

      firstInputPageFormat = PageUtilities.getPageFormat(
        snow,
        documentInputStream,
        translatedPageIndex);
    }

    // Only true when the client was using the vector PDF.
    boolean exportPDF = clientUsedVectorPDF && useExportToAssemblePDF() && firstInputPageFormat == 59 &&
                        (outputFormat == DOCUMENT_FORMAT || outputFormat == 59 ||
                         outputFormat == 88);

    // FormatHash translates format codes into Format objects, used below for the TIFF checks and
    // the logged format name.
    FormatHash formatHash = FormatHash.getInstance();

    // If the output format matches the input format and both are TIF then the Extract - append method
    // needs to be applied and not the decompress -> save
    boolean extractAppendTif = (formatHash.getFormat(firstInputPageFormat).isTiff() && outputFormat == DOCUMENT_FORMAT) ||
                               ((outputFormat != DOCUMENT_FORMAT) && formatHash.getFormat(outputFormat).isTiff());

    // Logging the output format
    // or the input format in case the output format is not to be changed
    // and therefore the input format is to be used.
    if (outputFormat != DOCUMENT_FORMAT)
    {
      gLogger.log(
        Logger.INFO,
        "Output Format is " + FormatHash.getInstance().getFormatName(outputFormat));
    }
    else
    {
      gLogger.log(
        Logger.INFO,
        "Output Format is the same as the original format which is  " +
            FormatHash.getInstance().getFormatName(firstInputPageFormat));
    }

    // Export is chosen only when the client used vector PDF, export is enabled by config, page 0
    // is code 59 and the output is DOCUMENT_FORMAT, 59 or 88. publishDocumentModel passes 88 with
    // clientUsedVectorPDF true, so publishing a code-59 document takes this path when config
    // allows.
    if (exportPDF)
    {
      return assembleUsingExport(
        snow,
        request,
        clientInstanceId,
        documentModel,
        burnAnnotations,
        contentHandler,
        outputFormat);
    }
    else
    {
      // Configured dpi for code 59 by default; when the server renders vector PDF but the client
      // did not use it, the client's dpi is used instead. For example a client at 150 dpi makes
      // 150 the divisor for every pixel-to-point conversion.
      int dpi = rpConfig.getConfiguredDPI(59);

      if (rpConfig.isVectorPDF() && !clientUsedVectorPDF)
      {
        dpi = clientDPI;
      }

      // check to see if we should do the decompress, save way.
      if (extractAppendTif)
      {
        // The append path is taken when output is DOCUMENT_FORMAT and page 0 is TIFF, or when an
        // explicit TIFF output was requested; any other combination decompresses and saves every
        // page.
        return assembleUsingAppend(
          documentModel,
          snow,
          clientInstanceId,
          burnAnnotations,
          contentHandler,
          outputFormat,
          contentHash,
          request,
          dpi);
      }
      else
      {
        return assembleUsingDecompressSave(
          documentModel,
          snow,
          clientInstanceId,
          burnAnnotations,
          contentHandler,
          outputFormat,
          contentHash,
          request,
          dpi);
      }
    }
  }

  /*
   * Takes the Redaction annotations for one page and burns them into the PDF content with PDF annotations
   */
  private AssembledDocumentBytes applyPDFRedactions(DocumentModel documentModel, String clientInstanceId,
    ContentHandlerBrokerInterface contentHandler, Object request)
    throws FlexSnapSIAPIException
  {
    // Redacts every page of a document built only from server pages: each page is extracted raw,
    // measured at the configured dpi, redacted with the rectangles of the fixed redactions layer
    // in black, and written or appended into a temp file under code 59. A page that is not a
    // server reference makes the method log and return null.
    DocumentIdAndContent documentStruct;
    int translatedPageIndex;

    Snowbnd snow = new Snowbnd();

    DataInputStream documentInputStream;

    // Time start
    long preMethod = System.currentTimeMillis();

    gLogger.log(
      Logger.FINEST,
      "Apply PDF Redactions");
    File tempFile = getTempFile(
      "tempApplyRedactions",
      ".pdf");
    String tempName = tempFile.getAbsolutePath();

    // hashtable to hold retrieved contents. key is the documnetId and value is the document content
    Hashtable contentHash = new Hashtable();

    RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();

    int dpi = rpConfig.getConfiguredDPI(59);

    AnnotationLayerManager layerManager = documentModel.getLayerManager();
    // The redaction layer is found by this fixed name; pages without that layer keep their
    // extracted bytes unchanged.
    AnnotationLayerInfo redactionLayer = layerManager.getLayer("**Redactions**");

    try
    {
      for (int pageIndex = 0; pageIndex < documentModel.size(); pageIndex++)
      {
        PageData pageData = documentModel.getPageData(pageIndex);

        // for only server side pages
        if (pageData instanceof ServerReferencePageData)
        {

          /*
           * Get the PageRef and use to find the DocumentStruct
           */
          ServerReferencePageData pageRef = (ServerReferencePageData) pageData;

          // Retrieved sources are held in contentHash, so several pages from the same source cost
          // one handler call.
          documentStruct = getDocumentStruct(
            contentHandler,
            clientInstanceId,
            contentHash,
            pageRef,
            getRetrievalProcessorConfig(),
            request);
          int elementIndex = documentStruct.getElementIndexForPageIndex(pageRef.getPageIndex());
          translatedPageIndex = documentStruct.translatePageIndexWithinElement(pageRef.getPageIndex());
          documentInputStream = documentStruct.getDataInputStream(elementIndex);
        }
        else
        {
          gLogger.log(
            Logger.SEVERE,
            "Not able to apply pdf redactions to this document. Page info does not represent an existing document page");
          return null;
        }

        /*
         * Extract original page
         */

        int[] stat = new int[1];
        byte[] extractedBytes = null;
        // An extraction Throwable, a negative status and a null buffer all end in the same
        // FlexSnapSIAPIException, so a caller cannot tell them apart.
        try
        {
          extractedBytes = snow.IMGLOW_extract_page(
            documentInputStream,
            translatedPageIndex,
            stat);
        }
        catch (Throwable t)
        {
          System.out.println("I get here");
          throw new FlexSnapSIAPIException(
            "Error extracting pdf page during publishing of redactions.The file may be encrypted");
        }

        if (stat[0] < 0)
        {
          throw new FlexSnapSIAPIException(
            "Error extracting pdf page during publishing of redactions.The file may be encrypted");
        }
        else if (extractedBytes == null)
        {
          throw new FlexSnapSIAPIException(
            "Error extracting pdf page during publishing of redactions.The file may be encrypted");
        }

        DataInputStream singlePageStream = new DataInputStream(new ByteArrayInputStream(
          extractedBytes));

        // Sets how the single page is read before its info is queried, so the width and height
        // read next are in pixels at the same dpi later used to turn rectangles into points.
        snow.IMGLOW_set_document_input(
          dpi,
          1,
          59);

        snow.IMGLOW_get_fileinfo(
          singlePageStream,
          0);

        int imageHeight = snow.getHeight();
        int imageWidth = snow.getWidth();

        // Colour value passed to IMGLOW_redact_page for every rectangle.
        int redactionColor = 0; // Black

        /*
         * Get Redactions
         */

        FlexSnapSISnowAnn ann = null;
        AnnotationPageLayer apl = pageData.getAnnotationLayer(redactionLayer);
        if (apl != null)
        {
          ann = (FlexSnapSISnowAnn) apl.getActualAnn(
            clientInstanceId,
            getContentServerRetrievalInterface(),
            request);
        }

        Rectangle2D.Double[] redactionRects = null;
        if (ann != null)
        {
          Vector vRects = new Vector();
          // Walks the annotation's linked list of graphic objects and takes the bounding rectangle
          // of each one, whatever its kind.
          for (ANN_GRAPHIC_STRUCT fcs = ann.ann_fcs; fcs != null; fcs = fcs.next)
          {

            Rectangle2D.Double rect = getRectangleFromSannRect(
              fcs.rc,
              imageWidth,
              imageHeight,
              dpi);

            vRects.add(rect);
          }

          // Copied into an array for the redact call. An annotation with no graphic objects yields
          // a zero-length array, not null, so IMGLOW_redact_page still runs with no rectangles.
          redactionRects = new Rectangle2D.Double[vRects.size()];
          for (int rectIndex = 0; rectIndex < redactionRects.length; rectIndex++)
          {
            redactionRects[rectIndex] = (Rectangle2D.Double) vRects.elementAt(rectIndex);

          }
        }

        byte[] appliedPageBytes = null;
        // Only a page with no annotation object at all keeps its extracted bytes as they are.
        if (redactionRects == null)
        {
          appliedPageBytes = extractedBytes;
        }
        else
        {
          appliedPageBytes = snow.IMGLOW_redact_page(
            singlePageStream,
            redactionRects,
            0,
            redactionColor,
            stat);
        }

        // Page 0 replaces the empty temp file's content; every later page is appended to it under
        // code 59.
        if (pageIndex == 0)
        {
          ClientServerIO.saveFileBytes(
            appliedPageBytes,
            tempFile);
        }
        else
        {
          snow.IMGLOW_append_page(
            tempName,
            appliedPageBytes,
            59);
        }
      }// end for all document pages
    }
    catch (FlexSnapSIAPIException fsapi)
    {
      // API exceptions pass through unchanged; any other Throwable below deletes the temp file and
      // is wrapped with its message.
      throw fsapi;
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      tempFile.delete();
      throw new FlexSnapSIAPIException(
          t.getMessage());
    }

    long postMethod = System.currentTimeMillis();
    long durationMethod = postMethod - preMethod;
    timeStamp(
      "Assemble (via Export)",
      durationMethod);

    try
    {
      byte[] content = ClientServerIO.getFileBytes(tempFile);

      AssembledDocumentBytes aDoc = new AssembledDocumentBytes(
        tempFile,
        content,
        59,
        documentModel.getDocumentId());
      return aDoc;
    }
    catch (IOException ie)
    {
      throw new FlexSnapSIAPIException(
          ie.getMessage());
    }
  }

  /*
   * Converts the annotation rectangle that is read from the XML string into a rectangle useful to create a redactions
   * PDF document.
   * 
   * Four things need to happen to decode the annotationRect into a javaRect. 1) The y coordinates grow in the opposite
   * direction. 0 is at the upper left corner for the annotation rectangle and at the bottom left for a Java rectangle.
   * 2) The Java rectangle is expected in pts and the annotation rectangle is expected in pixels 3) The rectangle
   * obtained from the XML annotation rect attributes is of the opposite sign for the y ie. top: 1698, bottom: 1688.
   * Means bottom closer to the Y = 0 of the image. Where a Java rectangle should have the Y of top close to the Y = 0.
   * 4) The rectangle's x and y is supposed to be LL corner of the rectangle.
   * 
   * In order to properly set the Java rectangle used to create the redactions PDF document it is useful to make all the
   * calculations as ints, the conversion of pixels to pts is done using 72 / dpi.
   */
  private Rectangle2D.Double getRectangleFromSannRect(SANN_RECT rc, int imageWidth, int imageHeight, int dpi)
  {
    // Each term is truncated to int separately. At 200 dpi the factor is 0.36: rc left 100, right
    // 300, top 500, bottom 700 on a 2200-pixel-high image gives x 36, width 72, height 72 and y =
    // 792 - 252 = 540, measured up from the bottom edge. A dpi of 0 gives an infinite factor
    // rather than an exception.
    float pixelsToPts = (float) 72 / dpi;

    int rectX = (int) (rc.left * pixelsToPts);
    int rectWidth = (int) ((rc.right - rc.left) * pixelsToPts);
    int rectHeight = (int) ((rc.bottom - rc.top) * pixelsToPts);
    // Flips the y axis: the image height in points minus the bottom edge in points gives the
    // rectangle's lower-left y.
    int rectY = (int) (imageHeight * pixelsToPts) - (int) (rc.bottom * pixelsToPts);

    Rectangle2D.Double javaRect = new Rectangle2D.Double(
      rectX,
      rectY,
      rectWidth,
      rectHeight);

    return javaRect;
  }

  /*
   * Assemble a document from the pages in pageIndices and save to outputFileType.
   */
  private AssembledDocumentFile getDocumentFile(DocumentModel documentModel, String clientInstanceId, Object request,
                                                int[] pageIndices, int outputFileType)
    throws FlexSnapSIAPIException
  {
    // Builds the requested pages into one temp file in one output format. Each page takes the
    // first applicable route: raw TIFF extract and append, raw PDF extract when configured, or
    // decompress, rotate, invert and save; code-59 output is saved one page at a time through a
    // separate temp PDF. The returned file belongs to the caller, who must delete it.
    gLogger.log(
      Logger.FINEST,
      "getDocumentFile");

    File outputFile = null;
    String outputFileName = null;
    DocumentIdAndContent documentStruct;

    String uploadServletName = this.mServletName;
    // Resolved the same way as the content saver: upload servlet name to retrieval servlet name to
    // that processor's content handler.
    ContentHandlerBrokerInterface contentHandler = getContentHandler(uploadServletName);

    Snowbnd snow = new Snowbnd();

    // Created empty here; later pages are appended to it by path name.
    outputFile = getTempFile(
      "documentModel",
      ".tmp");
    outputFileName = outputFile.getAbsolutePath();
    gLogger.log(
      Logger.FINEST,
      "Creating temp file at " + outputFileName);

    // hashtable to hold retrieved contents. key is the documnetId and value is the document content
    Hashtable contentHash = new Hashtable();

    // Remembers the format chosen for the first page so getOutputFormat can keep later pages
    // compatible with it.
    int firstPageOutputFileType = DOCUMENT_FORMAT;

    // A null selection means every page in model order; for a three-page model the indices become
    // 0, 1, 2.
    if (pageIndices == null)
    {
      pageIndices = new int[documentModel.size()];

      for (int i = 0; i < pageIndices.length; i++)
      {
        pageIndices[i] = i;
      }
    }

    for (int pageSetIndex = 0; pageSetIndex < pageIndices.length; pageSetIndex++)
    {
      long pageStartTime = System.currentTimeMillis();
      int modelIndex = pageIndices[pageSetIndex];
      gLogger.log(
        Logger.FINEST,
        "Processing pageIndex: " + modelIndex);

      int translatedPageIndex;
      DataInputStream documentInputStream;
      PageData pageData = documentModel.getPageData(modelIndex);
      if (pageData instanceof ByteArrayPageData || pageData instanceof ClientFilePageData)
      {
        gLogger.log(
          Logger.FINEST,
          "Processing ByteArray / ClientFile...");
        // For uploaded or captured pages

        // get the input stream
        DataInputStream inputStream;

        // Unlike the assembly methods, this passes the retrieval interface when reading the page
        // content.
        inputStream = new DataInputStream(new ByteArrayInputStream(pageData.getPageContent(
          clientInstanceId,
          getContentServerRetrievalInterface(),
          0,
          0)));

        // The page is decompressed before its format is probed below.
        snow.IMG_decompress_bitmap(
          inputStream,
          0);

        // Get Format
        if (outputFileType == DOCUMENT_FORMAT)
        {
          // Resolved only while outputFileType is still DOCUMENT_FORMAT, so page 0 fixes the
          // format for all pages; a caller passing a real code, as getExportedDocument can, skips
          // getOutputFormat entirely.
          outputFileType = getOutputFormat(
            PageUtilities.getPageFormat(
              snow,
              inputStream,
              0),
            firstPageOutputFileType,
            modelIndex,
            documentModel.size());
        }

        // save the first page's format in order to apply to all pages.
        if (pageSetIndex == 0)
        {
          firstPageOutputFileType = outputFileType;
        }

      }
      // for server side pages
      else if (pageData instanceof PageReferencePageData)
      {

        /*
         * Get the PageRef and use to find the DocumentStruct
         */
        PageReferencePageData serverData = (PageReferencePageData) pageData;
        documentStruct = getDocumentStruct(
          contentHandler,
          clientInstanceId,
          contentHash,
          serverData,
          getRetrievalProcessorConfig(),
          request);
        int elementIndex = documentStruct.getElementIndexForPageIndex(serverData.getPageIndex());
        translatedPageIndex = documentStruct.translatePageIndexWithinElement(serverData.getPageIndex());
        documentInputStream = documentStruct.getDataInputStream(elementIndex);

        // File type of the whole source stream, used for the extract decisions; the per-page
        // format from PageUtilities drives getOutputFormat.
        int inputFileType = snow.IMGLOW_get_filetype(documentInputStream);

        if (outputFileType == DOCUMENT_FORMAT)
        {
          outputFileType = getOutputFormat(
            PageUtilities.getPageFormat(
              snow,
              documentInputStream,
              translatedPageIndex),
            firstPageOutputFileType,
            modelIndex,
            documentModel.size());
        }

        // save the first page's format in order to apply to all pages.
        if (pageSetIndex == 0)
        {
          firstPageOutputFileType = outputFileType;
        }

        Format inputFormat = FormatHash.getInstance().getFormat(inputFileType);
        Format outputFormat = FormatHash.getInstance().getFormat(outputFileType);

        // TIFF in and TIFF out with no rotation or inversion: the raw page is extracted and
        // appended with code 10 without decoding. A null buffer leaves the page out, and continue
        // skips the save, rotation and timing steps below.
        if (inputFormat.isTiff() && outputFormat.isTiff() && pageData.getRotateAngle() == 0 &&
            pageData.getInvertImage() == false)
        {
          /*
           * If The file is a tif extract and append otherweise decompress
           */
          int[] stat = new int[1];
          byte[] buff = snow.IMGLOW_extract_page(
            documentInputStream,
            translatedPageIndex,
            stat);

          if (buff != null)
          {
            stat[0] = snow.IMGLOW_append_page(
              outputFileName,
              buff,
              10);
          }

          continue;
        }
        else if (inputFileType == 59 && outputFileType == 59 &&
                 pageData.getRotateAngle() == 0 && pageData.getInvertImage() == false && mConfig.isExtractPDFPages())
        {
          // Code 59 in and out with no rotation or inversion, when page extraction is enabled: the
          // raw page is copied. Missing PDF classes or an empty buffer fall through to
          // decompressing the page instead.
          boolean extractPDFError = false;
          int[] error = new int[1];
          byte[] buff;
          try
          {
            buff = snow.IMGLOW_extract_page(
              documentInputStream,
              translatedPageIndex,
              error);
          }
          catch (NoClassDefFoundError classError)
          {
            gLogger.log(
              Logger.FINEST,
              "Classes not found for PDF extraction. Will resort to decompress / save");
            buff = null;
          }

          if (buff != null && buff.length != 0)
          {
            // Page 0 overwrites the empty temp file; later pages are appended under code 59.
            if (pageSetIndex == 0)
            {
              ClientServerIO.saveFileBytes(
                buff,
                outputFile);
            }
            else
            {
              snow.IMGLOW_append_page(
                outputFileName,
                buff,
                59);
            }
            continue;
          }
        }
        // else drop through and decompress the file and then
        // save the file using the outputFileType

        if (inputFormat.isVectorFormat())
        {
          // Vector inputs are rendered at the dpi and bit depth configured for their own format
          // before decompressing.
          RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();
          int bitDepth = rpConfig.getConfiguredBitDepth(inputFormat.getFormatCode());
          int dpi = rpConfig.getConfiguredDPI(inputFormat.getFormatCode());

          snow.IMGLOW_set_document_input(
            dpi,
            bitDepth,
            inputFormat.getFormatCode());
          gLogger.log(
            Logger.FINEST,
            "Decompressing vector format, " + inputFormat.getFormatName() + ", at " + dpi + " dpi and " + bitDepth +
                "-bit color.");
        }

        long preCall = System.currentTimeMillis();
        snow.IMG_decompress_bitmap(
          documentInputStream,
          translatedPageIndex);
        long postCall = System.currentTimeMillis();
        long duration = postCall - preCall;
        VirtualViewerRetrievalProcessor.timeStampDecompress(
          serverData.getDocumentId(),
          translatedPageIndex,
          duration);

      }

      // Rotation and inversion apply to both uploaded and decompressed server pages, never to the
      // extracted pages that continued above.
      if (pageData.getRotateAngle() != 0)
      {
        snow.IMG_rotate_bitmap(pageData.getRotateAngle());
      }

      if (pageData.getInvertImage())
      {
        snow.IMG_invert_bitmap();
      }

      // Pages below 24 bits per pixel are promoted when the output code is 40.
      if (outputFileType == 40 && snow.getBitsPerPixel() < 24)
      {
        snow.IMG_promote_24();
      }

      long saveStart = System.currentTimeMillis();

      boolean appendPDFSuccess = false;
      if (outputFileType == 59)
      {
        /*
         * Save the page to a temporary PDF file, extract it and append it to the output file.
         */

        File specialPDFPageFile = getTempFile(
          "pdfPage",
          ".pdf");
        String specialPDFFileName = specialPDFPageFile.getAbsolutePath();

        gLogger.log(
          Logger.FINEST,
          "Creating temp file, " + specialPDFFileName);

        RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();
        int dpi = rpConfig.getConfiguredDPI(59);

        // Convert the image size (in pixels) to size in points.
        // note that the dpi in this code is the dpi of the actual
        // data in the image.
        int outputWidth = (int) (((float) snow.getWidth()) * 72 / (float) dpi);
        int outputHeight = (int) (((float) snow.getHeight()) * 72 / (float) dpi);

        // Size is the bitmap in pixels converted to points at the configured code-59 dpi; for
        // example 2550 by 3300 pixels at 300 dpi gives 612 by 792.
        gLogger.log(Logger.INFO, "dpi: " + dpi + " Setting PDF output to " + outputWidth + " x " + outputHeight);
        snow.IMGLOW_set_pdf_output(
          outputWidth,
          outputHeight);

        long preCall = System.currentTimeMillis();
        snow.IMG_save_bitmap(
          specialPDFFileName,
          outputFileType);
        long postCall = System.currentTimeMillis();
        long duration = postCall - preCall;
        timeStamp(
          "IMG_save_bitmap",
          duration);

        int[] error = new int[1];
        byte[] buff;

        try
        {
          buff = snow.IMGLOW_extract_page(
            specialPDFFileName,
            0,
            error);
        }
        catch (NoClassDefFoundError classError)
        {
          buff = null;
        }
        finally
        {
          gLogger.log(
            Logger.FINEST,
            "Deleting temp file, " + specialPDFFileName);
          specialPDFPageFile.delete();
        }

        // Without an extracted buffer appendPDFSuccess stays false and the page is saved directly
        // to the output file by the general save below.
        if (buff != null)
        {
          if (pageSetIndex == 0)
          {
            ClientServerIO.saveFileBytes(
              buff,
              outputFile);
          }
          else
          {
            snow.IMGLOW_append_page(
              outputFileName,
              buff,
              59);
          }

          appendPDFSuccess = true;
        }

      }

      // General save, also the fallback for code-59 pages whose extraction failed: JPEG quality
      // and PDF size are set, then the bitmap is saved to the same output path for each page.
      if (!appendPDFSuccess)
      {
        long preCall = System.currentTimeMillis();
        snow.IMGLOW_set_comp_quality(mConfig.getJpegSaveQuality());

        RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();
        int dpi = rpConfig.getConfiguredDPI(59);

        // Convert the image size (in pixels) to size in points.
        // note that the dpi in this code is the dpi of the actual
        // data in the image.
        int outputWidth = (int) (((float) snow.getWidth()) * 72 / (float) dpi);
        int outputHeight = (int) (((float) snow.getHeight()) * 72 / (float) dpi);

        if (outputFileType == 59)
        {
          gLogger.log(Logger.INFO, "dpi: " + dpi + " Setting PDF output to " + outputWidth + " x " + outputHeight);
        }
        snow.IMGLOW_set_pdf_output(
          outputWidth,
          outputHeight);

        snow.IMG_save_bitmap(
          outputFileName,
          outputFileType);
        long postCall = System.currentTimeMillis();
        long duration = postCall - preCall;
        timeStamp(
          "IMG_save_bitmap",
          duration);
      }
      long saveEnd = System.currentTimeMillis();
      gLogger.log(
        Logger.FINEST,
        "page writing took " + (saveEnd - saveStart));

      long pageEndTime = System.currentTimeMillis();

      gLogger.log(
        Logger.FINEST,
        "page processing took " + (pageEndTime - pageStartTime));

    } // for each page

    // The returned format is the last resolved output type, which is the one chosen for page 0
    // unless the caller fixed it.
    return new AssembledDocumentFile(
      outputFile,
      outputFileType,
      documentModel.getDocumentId());
  }

  /*
   * Assemble all pages of the document and return the saved bytes.
   */
  private AssembledDocumentBytes getDocumentBytes(DocumentModel documentModel, String clientInstanceId, Object request)
    throws FlexSnapSIAPIException
  {

    // Wraps getDocumentFile for the whole document in its own derived format and reads the result
    // into memory; the file is kept in the result so the caller can remove it with cleanUp.
    byte[] savedBytes = null;
    File myFile;

    AssembledDocumentFile assembledDocumentFile = null;

    // Now we are ready to save the file
    assembledDocumentFile = getDocumentFile(
      documentModel,
      clientInstanceId,
      request,
      null,
      DOCUMENT_FORMAT);

    myFile = assembledDocumentFile.getFile();

    try
    {
      savedBytes = ClientServerIO.getFileBytes(myFile);
    }
    catch (Throwable t)
    {
      // Any Throwable while reading the file becomes a FlexSnapSIAPIException with its message.
      throw new FlexSnapSIAPIException(
          t.getMessage());
    }

    return new AssembledDocumentBytes(
      myFile,
      savedBytes,
      assembledDocumentFile.getFormat(),
      assembledDocumentFile.getDocumentId());
  }

  private AnnotationLayer[] getAnnotationLayers(DocumentModel documentModel, String clientInstanceId, Object request)
    throws FlexSnapSIAPIException
  {
    // Builds one AnnotationLayer per layer when annotations or pages changed, otherwise returns
    // null. Each layer is written across all pages in the annotation format chosen by config: 1
    // native, 0 XML, 2 FNX, 3 IDM.
    AnnotationLayer[] layers = null;

    if (documentModel.areAnnotationsModified() || documentModel.arePagesModified())
    {
      AnnotationLayerManager layerManager = documentModel.getLayerManager();

      layers = new AnnotationLayer[layerManager.getLayerCount()];

      for (int layerIndex = 0; layerIndex < layerManager.getLayerCount(); layerIndex++)
      {
        AnnotationLayerInfo layerInfo = layerManager.getLayer(layerIndex);

        layers[layerIndex] = new AnnotationLayer();

        layers[layerIndex].setNew(layerInfo.isNew());
        // A page change marks every layer modified, whether or not the layer itself changed.
        layers[layerIndex].setModified(layerInfo.isModified(documentModel) || documentModel.arePagesModified());
        layers[layerIndex].setDocumentId(documentModel.getDocumentId());
        layers[layerIndex].setLayerName(layerInfo.getAnnotationId());

        Hashtable props = new Hashtable();
        // The redaction flag is always set; permission entities are added only when the layer has
        // them.
        Boolean isRedaction = new Boolean(layerInfo.isRedaction());
        props.put(
          AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG,
          isRedaction);
        PermissionsEntities entities = layerInfo.getPermissionsEntities();
        if (entities != null)
        {
          props.put(
            AnnotationLayer.PROPERTIES_KEY_PERMISSIONS_ENTITIES,
            layerInfo.getPermissionsEntities());
        }
        layers[layerIndex].setProperties(props);
        // The layer's object id is its annotation id, the same value used as its name.
        layers[layerIndex].setLayerObjectId(layerInfo.getAnnotationId());

        // Keeps the last byte count written; -1 marks a buffer produced whole by the FNX or IDM
        // writers, which is then used without trimming.
        int actualByteCount = 0;

        SnowXMLWriter xmlwriter = null;
        FlexSnapSISnowAnn firstPageAnn = null;

        int pageCount = documentModel.size();
        // The native and XML writers fill this buffer; it is grown with ImageUtils.increaseBytes
        // whenever a write overflows it.
        int initialArraySize = 50000;
        // This will be enlarged if necessary anywhere below
        byte[] byteAnnOut = new byte[initialArraySize];

        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++)
        {
          AnnotationPageLayer apl = documentModel.getPageData(pageIndex).getAnnotationLayer(layerInfo);
          FlexSnapSISnowAnn ann = null;

          if (apl != null)
          {
            ann = (FlexSnapSISnowAnn) apl.getActualAnn(
              clientInstanceId,
              getContentServerRetrievalInterface(),
              request);
          }

          // Pages without this layer get an empty annotation object, so every page is still
          // visited and, in XML mode, still given a page entry.
          if (ann == null)
          {
            ann = new FlexSnapSISnowAnn();
          }

          // keep reference for later use
          if (firstPageAnn == null)
          {
            // The first page's annotation object is later used to write the XML document wrapper
            // for the whole layer.
            firstPageAnn = ann;
          }

          // Place loop while the buffer size keeps increasing
          boolean annSaved = false;
          // Repeats until the configured writer succeeds; only the native writer retries, and a
          // write of 0 bytes is treated like an overflow and also enlarges the buffer.
          while (annSaved == false)
          {
            // Native annotation format
            if (mConfig.getAnnotationFormat() == 1)
            {
              try
              {
                actualByteCount = writeAnnPages(
                  ann,
                  byteAnnOut);
                if (actualByteCount > 0)
                {
                  annSaved = true;
                }
              }
              catch (ArrayIndexOutOfBoundsException aoobe)
              {
                // buffer too small, it is enlarged below
              }

              if (annSaved == false)
              {
                byteAnnOut = ImageUtils.increaseBytes(byteAnnOut);
              }
            }
            // XML annotation format
            else if (mConfig.getAnnotationFormat() == 0)
            {
              //
              // Set pageNumber
              //
              ann.pageNumber = pageIndex;
              // The XML writer is threaded through the pages, each call adding the page numbered
              // just above and returning the writer for the next page.
              try
              {
                xmlwriter = ann.SANN_write_ann_xml_page(xmlwriter);
                annSaved = true;
              }
              catch (ArrayIndexOutOfBoundsException aoobe)
              {
                // the page writer takes no buffer, so the same call would fail again
                throw new FlexSnapSIAPIException(
                    aoobe.getMessage());
              }
              catch (IOException e)
              {
                e.printStackTrace();
                throw new FlexSnapSIAPIException(
                    e.getMessage());
              }
            }
            // FileNet FNX annotation format
            else if (mConfig.getAnnotationFormat() == 2)
            {
              // Only pages with annotations are written; each write replaces byteAnnOut with the
              // writer's own array. If no page has annotations the buffer stays the initial one
              // with count 0, so it is trimmed to length 0 below.
              if (ann.hasAnnotation())
              {
                int[] stat = new int[1];

                ann.pageNumber = pageIndex;

                // If the annotations were modified, set autoDetect to false
                // so Snowbnd doesn't overwrite them when it loads the FNX data.
                if (ann.isModified())
                {
                  ann.setAutoDetect(false);
                }

                byteAnnOut = ann.SANN_write_ann_fnx(
                  FILENET_ANN_ID_PLACEHOLDER,
                  stat);
                actualByteCount = -1;
              }
              annSaved = true;
            }
            // IDM annotation format
            else if (mConfig.getAnnotationFormat() == 3)
            {
              // Status passed to SANN_write_ann_idm: 1 for a new layer, 2 for a modified one, 0
              // otherwise, with fixed user and group names.
              if (ann.hasAnnotation())
              {
                // Fixed user and group names
                String userName = "VirtualViewer";
                String groupName = "VirtualViewer";

                int[] stat = new int[1];

                ann.pageNumber = pageIndex;

                int idm_annotation_status = 0;
                if (layers[layerIndex].isNew())
                {
                  idm_annotation_status = 1;
                }
                else if (layers[layerIndex].isModified())
                {
                  idm_annotation_status = 2;
                }
                byteAnnOut = ann.SANN_write_ann_idm(
                  userName,
                  groupName,
                  idm_annotation_status,
                  pageIndex,
                  stat);

                actualByteCount = -1;
              }
              annSaved = true;
            }
          }
        }

        // Set only in XML mode after at least one page was written; the document-level write then
        // fills byteAnnOut, retrying with a larger buffer after each overflow.
        if (xmlwriter != null)
        {
          // Place loop while the buffer size keeps increasing
          boolean xmlWritten = false;
          while (xmlWritten == false)
          {
            try
            {
              xmlwriter = firstPageAnn.SANN_write_ann_xml_document(xmlwriter);
              actualByteCount = firstPageAnn.SANN_write_ann_xml(
                byteAnnOut,
                xmlwriter);
              xmlWritten = true;
            }
            catch (ArrayIndexOutOfBoundsException aoobe)
            {
              // buffer too small, it is enlarged below
            }
            catch (IOException e)
            {
              e.printStackTrace();
              throw new FlexSnapSIAPIException(
                  e.getMessage());
            }

            if (xmlWritten == false)
            {
              byteAnnOut = ImageUtils.increaseBytes(byteAnnOut);
            }
          }
        }

        byte[] realBytes;

        // Positive or zero counts trim the buffer to the bytes actually written; -1 keeps the
        // writer's array as it is.
        if (actualByteCount != -1)
        {
          realBytes = ImageUtils.trimBytes(
            byteAnnOut,
            actualByteCount);
        }
        else
        {
          realBytes = byteAnnOut;
        }

        layers[layerIndex].setData(realBytes);
      }
    }
    return layers;
  }

  private void postSaveDocument(DocumentModel documentModel, String clientInstanceId, Object request,
                                ContentHandlerResult result)
    throws FlexSnapSIAPIException
  {
    // The cache entry is dropped only when config asks for it and the pages changed; annotation,
    // bookmark or notes changes alone keep it. The cache key is built from the document id, client
    // instance id and request.
    String uploadServletName = this.mServletName;
    String retrievalServletName = (String) gRetrievalServletNameHash.get(uploadServletName);
    if (mConfig.isClearCacheOnSave() == true && documentModel.arePagesModified())
    {
      // first, remove the document from the cache

      VirtualViewerRetrievalProcessor.removeDocumentFromCache(
        retrievalServletName,
        VirtualViewerRetrievalProcessor.generateCacheKey(
          documentModel.getDocumentId(),
          clientInstanceId,
          request));
    }
    else
    {
      gLogger.log(
        Logger.FINEST,
        "Keeping the cache entry the same per web.xml");
    }
  }

  /*
   * Assemble the pages of the document using export
   */
  private AssembledDocumentBytes assembleUsingExport(Snowbnd snow, Object request, String clientInstanceId,
                                                     DocumentModel documentModel, boolean burnAnnotations,
                                                     ContentHandlerBrokerInterface contentHandler, int outputFormat)
    throws FlexSnapSIAPIException
  {

    // Rebuilds each code-59 page through the exporter: the page is decompressed to learn its
    // rotation, extracted raw, opened in a new exporter, given one PDF content stream per
    // annotated layer, and closed; the output is written or appended to a temp PDF. A non-server
    // page, a negative extract status or a failed open return null.
    DocumentIdAndContent documentStruct;
    int translatedPageIndex;
    DataInputStream documentInputStream;

    // Time start
    long preMethod = System.currentTimeMillis();

    gLogger.log(
      Logger.FINEST,
      "Assembling Using Export");
    File tempFile = getTempFile(
      "tempExport",
      ".pdf");
    String tempName = tempFile.getAbsolutePath();

    // hashtable to hold retrieved contents. key is the documnetId and value is the document content
    Hashtable contentHash = new Hashtable();

    try
    {

      for (int pageIndex = 0; pageIndex < documentModel.size(); pageIndex++)
      {
        PageData pageData = documentModel.getPageData(pageIndex);

        // only get existing document pages.
        if (pageData instanceof ServerReferencePageData)
        {
          ServerReferencePageData pageRef = (ServerReferencePageData) pageData;

          documentStruct = getDocumentStruct(
            contentHandler,
            clientInstanceId,
            contentHash,
            pageRef,
            getRetrievalProcessorConfig(),
            request);
          int elementIndex = documentStruct.getElementIndexForPageIndex(pageRef.getPageIndex());
          translatedPageIndex = documentStruct.translatePageIndexWithinElement(pageRef.getPageIndex());
          documentInputStream = documentStruct.getDataInputStream(elementIndex);

        }
        else
        {
          gLogger.log(Logger.SEVERE, "Not able to publish this document using Export");
          return null;
        }

        // A new exporter is created for every page, writing into that page's own output stream.
        ExportInterface pExporter = getExporter();

        // Makes the decompress below handle vector data, as the trailing note says, so dis_rotate
        // reflects the page.
        snow.decomp_vect = true; // i.e. decompress pdf/svg
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int[] stat = new int[1];

        long preCall = System.currentTimeMillis();
        snow.IMG_decompress_bitmap(
          documentInputStream,
          translatedPageIndex);
        long postCall = System.currentTimeMillis();
        long duration = postCall - preCall;
        VirtualViewerRetrievalProcessor.timeStampDecompress(
          ((ServerReferencePageData) pageData).getDocumentId(),
          translatedPageIndex,
          duration);

        // Read after decompressing and passed to SANN_output_pdf so annotation content is placed
        // for the page's rotation.
        int rotateAngle = snow.dis_rotate;

        byte[] extractedBytes = snow.IMGLOW_extract_page(
          documentInputStream,
          translatedPageIndex,
          stat);
        if (stat[0] < 0)
        {
          return null;
        }

        DataInputStream singlePageStream = new DataInputStream(new ByteArrayInputStream(
          extractedBytes));

        if (pExporter.open(
          singlePageStream,
          1,
          baos) < 0)
        {
          return null;
        }

        if (burnAnnotations)
        {
          /*
           * get annotations from the document
           */
          AnnotationLayerManager layerManager = documentModel.getLayerManager();
          for (int layerIndex = 0; layerIndex < layerManager.getLayerCount(); layerIndex++)
          {

            AnnotationLayerInfo layer = layerManager.getLayer(layerIndex);

            FlexSnapSISnowAnn ann;

            // don't process invisible layers
            if (layer.isVisible() || layer.isRedaction())
            {
              ann = null;
              AnnotationPageLayer apl = pageData.getAnnotationLayer(layer);
              if (apl != null)
              {
                ann = (FlexSnapSISnowAnn) apl.getActualAnn(
                  clientInstanceId,
                  getContentServerRetrievalInterface(),
                  request);
              }

              if (ann != null)
              {
                int annOutputWidth, annOutputHeight;

                RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();
                int dpi = rpConfig.getConfiguredDPI(59);

                // Layers whose annotation has no graphic objects add no content to the page.
                if (ann != null && ann.ann_fcs != null)
                {
                  // With vector PDF configured the annotation's width and height are used
                  // unchanged; otherwise they are pixels converted to points at the code-59 dpi,
                  // for example 2550 at 300 dpi gives 612.
                  if (rpConfig.isVectorPDF())
                  {
                    annOutputWidth = ann.ann_width;
                    annOutputHeight = ann.ann_height;
                  }
                  else
                  {
                    annOutputWidth = (int) (((double) ann.ann_width) / ((double) dpi) * 72d);
                    annOutputHeight = (int) (((double) ann.ann_height) / ((double) dpi) * 72d);
                  }

                  byte[] cont_buff = ann.SANN_output_pdf(
                    annOutputWidth,
                    annOutputHeight,
                    0.0,
                    0.0,
                    rotateAngle,
                    stat);

                  pExporter.addContent(cont_buff);
                }
              }
            }// end if visible || redaction
          }
        }
        // Closing finishes the exporter's output into baos, which then holds the whole page.
        pExporter.close();

        byte[] extractedPage = baos.toByteArray();

        // Page 0 overwrites the empty temp file; later pages are appended under code 59.
        if (pageIndex == 0)
        {
          ClientServerIO.saveFileBytes(
            extractedPage,
            tempFile);
        }
        else
        {
          snow.IMGLOW_append_page(
            tempName,
            extractedPage,
            59);
        }

        baos.close();
      }
    }
    catch (Throwable t)
    {
      // Any Throwable removes the temp file and is rethrown with its message.
      t.printStackTrace();
      tempFile.delete();
      throw new FlexSnapSIAPIException(
          t.getMessage());
    }

    long postMethod = System.currentTimeMillis();
    long durationMethod = postMethod - preMethod;
    timeStamp(
      "Assemble (via Export)",
      durationMethod);

    try
    {
      byte[] content = ClientServerIO.getFileBytes(tempFile);

      AssembledDocumentBytes aDoc = new AssembledDocumentBytes(
        tempFile,
        content,
        59,
        documentModel.getDocumentId());
      return aDoc;
    }
    catch (IOException ie)
    {
      throw new FlexSnapSIAPIException(
          ie.getMessage());
    }
  }

  private static ContentHandlerBrokerInterface getContentSaver(String uploadServletName)
  {

    // Looks up the paired retrieval servlet and returns its processor's content handler;
    // getContentHandler below does the same lookup.
    String retrievalServletName = (String) gRetrievalServletNameHash.get(uploadServletName);

    VirtualViewerRetrievalProcessor rp = VirtualViewerRetrievalProcessor.getRetrievalProcessor(retrievalServletName);
    // get the content handler for this processor
    return rp.getContentHandler();
  }

  private static ContentHandlerBrokerInterface getContentHandler(String uploadServletName)
  {
    // Same lookup as getContentSaver; both names return the retrieval processor's content handler.
    String retrievalServletName = (String) gRetrievalServletNameHash.get(uploadServletName);

    VirtualViewerRetrievalProcessor rp = VirtualViewerRetrievalProcessor.getRetrievalProcessor(retrievalServletName);
    // get the content handler for this processor
    return rp.getContentHandler();
  }

  private RetrievalProcessorConfig getRetrievalProcessorConfig()
  {
    // Configuration of the paired retrieval servlet, used for dpi, bit depth and the vector-PDF
    // flag.
    String retrievalServletName = (String) gRetrievalServletNameHash.get(this.mServletName);

    return ContentServerConfigHash.getConfig(retrievalServletName);
  }

  /**
   * Get an empty file in the tmpdir location. If the configuration is defined in the Upload servlet context should use
   * that.
   * 
   * @param prefix
   *          the prefix to be used in the file name.
   * @param extension
   *          the extension of the file to be created with the dot. Example. TIF extension will be .tif
   * @return File reference to the created file.
   */
  private File getTempFile(String prefix, String extension)
    throws FlexSnapSIAPIException
  {
    // The configured tmpDir is used only when it exists at call time; otherwise a SEVERE message
    // is logged and the system default temp directory is used. Either way the returned file
    // already exists and is empty.
    File tempFile = null;

    File tempDir = null;
    if (UploadProcessorConfig.getTmpDir() != null)
    {
      tempDir = new File(
        UploadProcessorConfig.getTmpDir());

      if (!tempDir.exists())
      {
        gLogger.log(
          Logger.SEVERE,
          "The directory configured by the 'tmpDir' param, '" + UploadProcessorConfig.getTmpDir() +
              "', does not exist. The server will use the default temp directory as assigned by the OS.");
      }
    }
    else
    {
      gLogger.log(
        Logger.SEVERE,
        "There is no temp directory configured in web.xml under the init-param 'tmpDir'. The server will use the default temp directory as assigned by the OS.");
    }

    if (tempDir != null && tempDir.exists())
    {
      try
      {
        tempFile = File.createTempFile(
          prefix,
          extension,
          tempDir);
      }
      catch (IOException ioe)
      {
        throw new FlexSnapSIAPIException(
            "Configuration: Unable to create temp file at " + tempDir + " : " + ioe.getMessage());
      }
    }
    else
    {

      try
      {
        tempFile = File.createTempFile(
          prefix,
          extension);
      }
      catch (IOException ioe)
      {
        throw new FlexSnapSIAPIException(
            "Configuration: Unable to create temp file.");
      }
    }

    return tempFile;
  }

  /**
   * Write the annotations of the document to a byte array in the NATIVE annotation format.
   * 
   * @param ann
   *          the annotation object that holds the annotations. This could be SnowAnn or FlexSnapSISnowAnn based on
   *          retrieval.
   * @param outputBytes
   *          the buffer the annotations are written to.
   * @return the number of bytes written.
   */
  private static int writeAnnPages(SnowAnn ann, byte[] outputBytes)
  {
    // Writes all of the annotation's data at offset 0 of the buffer; an
    // ArrayIndexOutOfBoundsException from a too-small buffer reaches the caller, which enlarges
    // the buffer and retries.
    int bytesWritten;
    bytesWritten = ann.SANN_write_ann_pages(
      outputBytes,
      0,
      null);
    return bytesWritten;
  }

  /**
   * Generate the annotation file name.
   * 
   * @param fileName
   *          name of the file that the text will be appended to.
   * @param paramTmpDir
   *          the directory where the annotations are to be saved.
   * @return the annotations file with full path at the tmpDir.
   */
  @SuppressWarnings("unused")
  private static String generateAnnotationFileName(String fileName, String paramTmpDir)
  {
    // Plain concatenation with no separator added, so paramTmpDir must end with one: a directory
    // given as a path ending in a separator plus name doc yields that path, doc and .ann joined
    // directly.
    String tempPath = paramTmpDir + fileName + ".ann";
    return tempPath;
  }

  public static void timeStamp(String message, long duration)
  {
    // Delegates to the retrieval processor's timing log so save and retrieval timings appear
    // together.
    VirtualViewerRetrievalProcessor.timeStamp(
      message,
      duration);
  }

  /**
   * Check the formats of the config file to see if export should be tried for pdf files.
   * 
   * @return true when export is configured.
   */
  private boolean useExportToAssemblePDF()
  {
    RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();

    // Export is allowed when page extraction is enabled in the upload config or vector PDF is
    // enabled in the retrieval config.
    return (mConfig.isExtractPDFPages() || rpConfig.isVectorPDF());
  }

  private static boolean multipageFormatsCompatible(int firstPageFormat, int outputFormat)
  {
    // A first page still at DOCUMENT_FORMAT accepts any output; two TIFF codes or two PDF codes
    // count as compatible even when the codes differ, and otherwise only identical codes match.
    if (firstPageFormat == DOCUMENT_FORMAT)
    {
      return true;
    }

    if (PageUtilities.isTif(firstPageFormat) && PageUtilities.isTif(outputFormat))
    {
      return true;
    }

    if (PageUtilities.isPDF(firstPageFormat) && PageUtilities.isPDF(outputFormat))
    {
      return true;
    }

    if (firstPageFormat == outputFormat)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public ContentHandlerResult sendDocument(DocumentModel documentModel, String clientInstanceId,
                                           boolean withAnnotations, Object request, boolean clientUsedVectorPDF,
                                           int clientDPI)
    throws FlexSnapSIAPIException
  {
    // Always assembles in the format derived from the first page, since outputFormat stays
    // DOCUMENT_FORMAT. withAnnotations decides both burning in and the mergeAnnotations flag the
    // handler sees, and the temp file is cleaned up after the handler returns.
    ContentHandlerResult result = null;

    int outputFormat = DOCUMENT_FORMAT;

    ContentHandlerBrokerInterface contentHandler = getContentHandler(mServletName);

    AssembledDocumentBytes assembledDocument = assembleDocument(
      documentModel,
      clientInstanceId,
      withAnnotations,
      contentHandler,
      outputFormat,
      request,
      clientUsedVectorPDF,
      clientDPI);
    // Export assembly gives null for a page it cannot take, such as an uploaded one.
    if (assembledDocument == null)
    {
      throw new FlexSnapSIAPIException(
          "Not able to send this document");
    }

    BasicContentHandlerInput input = new BasicContentHandlerInput();

    input.setHttpServletRequest(request);
    input.setClientInstanceId(clientInstanceId);
    input.setDocumentId(documentModel.getDocumentId());
    input.setMergeAnnotations(withAnnotations);
    input.setDocumentContent(assembledDocument.getContent());
    input.setDocumentFormat(assembledDocument.getFormat());

    long preCall = System.currentTimeMillis();
    result = contentHandler.sendDocumentContent(input);
    long postCall = System.currentTimeMillis();
    long duration = postCall - preCall;
    timeStamp(
      "ContentHandler sendDocument()",
      duration);

    assembledDocument.cleanUp();

    return result;
  }

  /**
   * Assembles the document with burned-in annotations and passes it to the content handler for publishing.
   * 
   * @param documentModel
   *          the document model to publish.
   * @param clientInstanceId
   *          the id for the client instance of VV
   * @param stampStatus
   *          the stamp status passed to the content handler.
   * @param request
   *          the actual request from the browser. This parameter helps the server to maintain sessions.
   * @return the ContentHandlerResult of the content handler, or a publish error result.
   * @throws FlexSnapSIAPIException
   *           the message will be displayed in the Browser.
   */
  public ContentHandlerResult publishDocumentModel(DocumentModel documentModel, String clientInstanceId,
                                                   String stampStatus, Object request)
    throws FlexSnapSIAPIException
  {
    // Publishes with output code 88, burned annotations, the client treated as having used vector
    // PDF, and 300 dpi passed as the client dpi.
    int publishFormat = 88;

    ContentHandlerResult result = null;

    String uploadServletName = this.mServletName;
    ContentHandlerBrokerInterface contentHandler = getContentHandler(uploadServletName);

    // Get the content handler of the retrieval processor
    ContentHandlerBrokerInterface contentSaver = getContentSaver(uploadServletName);

    try
    {
      AssembledDocumentBytes assembledDocument = assembleDocument(
        documentModel,
        clientInstanceId,
        true,
        contentHandler,
        publishFormat,
        request,
        true,
        300);
      byte[] savedBytes = assembledDocument.getContent();
      // The bytes are already in memory, so the temp file is removed before publishing.
      assembledDocument.cleanUp();

      // Publish
      if (savedBytes == null)
      {
        result = getPublishErrorResult();
      }
      else
      {
        // we have some bytes... time to Publish them.

        BasicContentHandlerInput input = new BasicContentHandlerInput();

        input.setHttpServletRequest(request);
        input.setClientInstanceId(clientInstanceId);
        input.setDocumentId(documentModel.getDocumentId());
        input.setDocumentContent(savedBytes);
        input.setDocumentFormat(assembledDocument.getFormat());
        input.setStampStatus(stampStatus);

        long preCall = System.currentTimeMillis();
        result = contentSaver.publishDocument(input);
        long postCall = System.currentTimeMillis();
        long duration = postCall - preCall;
        timeStamp(
          "ContentHandler publishDocument()",
          duration);
      }
    }
    catch (Exception e)
    {
      gLogger.printStackTrace(e);
      result = getPublishErrorResult();
    }

    return result;
  }

  public ContentHandlerResult publishPDFRedactions(DocumentModel documentModel, String clientInstanceId, Object request)
    throws FlexSnapSIAPIException
  {

    // Unlike publishDocumentModel, API exceptions are rethrown here; only other exceptions become
    // a publish error result.
    ContentHandlerResult result = null;

    String uploadServletName = this.mServletName;
    ContentHandlerBrokerInterface contentHandler = getContentHandler(uploadServletName);

    ContentHandlerBrokerInterface contentSaver = getContentSaver(uploadServletName);

    try
    {
      AssembledDocumentBytes assembledDocument = applyPDFRedactions(
        documentModel,
        clientInstanceId,
        contentHandler,
        request);
      byte[] savedBytes = assembledDocument.getContent();
      assembledDocument.cleanUp();

      // Publish
      if (savedBytes == null)
      {
        result = getPublishErrorResult();
      }
      else
      {
        // we have some bytes... time to Publish them.

        BasicContentHandlerInput input = new BasicContentHandlerInput();

        input.setHttpServletRequest(request);
        input.setClientInstanceId(clientInstanceId);
        input.setDocumentId(documentModel.getDocumentId());
        input.setDocumentContent(savedBytes);
        input.setDocumentFormat(59);

        long preCall = System.currentTimeMillis();

        // Handlers that are not redaction interfaces are not called, and the result then stays
        // null.
        if (contentSaver.isRedactionInterface())
        {
          result = contentSaver.saveRedactionContent(input);
        }
        long postCall = System.currentTimeMillis();
        long duration = postCall - preCall;
        timeStamp(
          "ContentHandler publishDocument()",
          duration);
      }
    }
    catch (FlexSnapSIAPIException fsapie)
    {
      throw fsapie;
    }
    catch (Exception e)
    {
      gLogger.printStackTrace(e);
      result = getPublishErrorResult();
    }

    return result;
  }

  /**
   * Remotely remove the layer from existence in the content handler.
   * 
   * @param documentId
   *          document id
   * @param layerId
   *          Annotation id
   * @param clientInstanceId
   *          client instance id
   * @throws FlexSnapSIAPIException
   */
  public void deleteAnnotation(String documentId, String layerId, String clientInstanceId, Object request)
    throws FlexSnapSIAPIException
  {
    // The layer is identified to the content handler by document id and annotation id; the
    // handler's return value is not used.
    String uploadServletName = this.mServletName;
    ContentHandlerBrokerInterface contentRetriever = getContentHandler(uploadServletName);

    BasicContentHandlerInput input = new BasicContentHandlerInput();
    input.setClientInstanceId(clientInstanceId);
    input.setDocumentId(documentId);
    input.setAnnotationId(layerId);
    input.setHttpServletRequest(request);

    long preCall = System.currentTimeMillis();
    contentRetriever.deleteAnnotation(input);
    long postCall = System.currentTimeMillis();
    long duration = postCall - preCall;
    timeStamp(
      "ContentHandler deleteAnnotation()",
      duration);
  }

  /**
   * Remotely rename the layer in the content handler.
   * 
   * @param documentId
   *          document id
   * @param oldLayerId
   *          old annotation id
   * @param newLayerId
   *          new annotation id
   * @param clientInstanceId
   *          client instance id
   * @throws FlexSnapSIAPIException
   * @precondition both oldLayerId and newLayerId are valid layer ids.
   * @postcondition The layer that used to be referenced by oldLayerId is referenced by newLayerId.
   */
  public void renameAnnotation(String documentId, String oldLayerId, String newLayerId, String clientInstanceId,
                               Object request)
    throws FlexSnapSIAPIException
  {
    // Renames by copy: the old layer's content and properties are read, the old layer deleted,
    // then the same data saved under the new id. A null result from getAnnotationContent means
    // nothing is deleted or saved.
    String uploadServletName = this.mServletName;
    ContentHandlerBrokerInterface contentRetriever = getContentHandler(uploadServletName);

    long preCall = System.currentTimeMillis();
    // Retrieve old layer
    BasicContentHandlerInput oldInput = new BasicContentHandlerInput();
    oldInput.setClientInstanceId(clientInstanceId);
    oldInput.setDocumentId(documentId);
    oldInput.setAnnotationId(oldLayerId);
    oldInput.setHttpServletRequest(request);

    byte[] annBytes = null;
    Hashtable props = null;

    ContentHandlerResult result = contentRetriever.getAnnotationContent(oldInput);
    if (result != null)
    {
      annBytes = result.getAnnotationContent();
      props = result.getAnnotationProperties();

      // delete old layer
      deleteAnnotation(
        documentId,
        oldLayerId,
        clientInstanceId,
        request);

      // Save new layer
      ContentHandlerBrokerInterface contentSaver = getContentHandler(mServletName);
      // The saved layer keeps the old content and properties unchanged; only the annotation id
      // differs.
      BasicContentHandlerInput newInput = new BasicContentHandlerInput();
      newInput.setHttpServletRequest(request);
      newInput.setClientInstanceId(clientInstanceId);
      newInput.setDocumentId(documentId);
      newInput.setAnnotationId(newLayerId);
      newInput.setAnnotationContent(annBytes);
      newInput.setAnnotationProperties(props);
      contentSaver.saveAnnotationContent(newInput);

      long postCall = System.currentTimeMillis();
      long duration = postCall - preCall;
      timeStamp(
        "ContentHandler renameAnnotation()",
        duration);
    }
    else
    {
      gLogger.log(
        Logger.INFO,
        "Layer does not exist on server, nothing to rename");
      long postCall = System.currentTimeMillis();
      long duration = postCall - preCall;
      timeStamp(
        "ContentHandler renameAnnotation()",
        duration);
      return;
    }
  }

  public ContentHandlerResult uploadBookmarks(DocumentModel documentModel, String clientInstanceId, Object request)
    throws FlexSnapSIAPIException
  {
    // Returns null without calling the handler when bookmarks are unchanged; a conversion
    // IOException is thrown as a FlexSnapSIAPIException rather than ignored as in
    // saveDocumentModel.
    ContentHandlerResult result = null;
    byte[] bookmarkBytes = null;

    if (documentModel.areBookmarksModified() == false)
    {
      gLogger.log(
        Logger.FINEST,
        "Bookmarks were not modified, skipping");
    }
    else
    {
      try
      {
        bookmarkBytes = BookmarkXMLConverter.getDocumentModelXMLBytes(documentModel);
      }
      catch (IOException e)
      {
        throw new FlexSnapSIAPIException(
            e.getMessage());
      }

      gLogger.log(
        Logger.FINEST,
        "Bookmark Bytes to be saved:" + new String(bookmarkBytes));

      ContentHandlerBrokerInterface contentRetriever = getContentHandler(mServletName);

      BasicContentHandlerInput input = new BasicContentHandlerInput();
      input.setClientInstanceId(clientInstanceId);
      input.setDocumentId(documentModel.getDocumentId());
      input.setBookmarkContent(bookmarkBytes);
      input.setHttpServletRequest(request);

      long preCall = System.currentTimeMillis();
      result = contentRetriever.saveBookmarkContent(input);
      long postCall = System.currentTimeMillis();
      long duration = postCall - preCall;
      timeStamp(
        "ContentHandler saveBookmarkContent()",
        duration);
    }
    return result;
  }

  public void uploadAnnotationDotNet(String xmlString, String clientInstanceId, Object request)
    throws Exception
  {
    // Parses every array element of the XML into annotation data, but only the first element is
    // sent; an XML string with no array elements makes the first-element access throw. The saved
    // layer is always marked as not a redaction.
    ActualAnnotationData[] annotations = null;

    gLogger.log(
      Logger.FINEST,
      "uploadAnnotationDotNet: " + xmlString);
    Vector annotationsXML = SnowXMLParser.getXMLTagValue(
      xmlString,
      "array");
    annotations = new ActualAnnotationData[annotationsXML.size()];

    for (int annotationIndex = 0; annotationIndex < annotationsXML.size(); annotationIndex++)
    {

      annotations[annotationIndex] = ActualAnnotationData.createAADFromXML(((XMLNode) annotationsXML.elementAt(annotationIndex)).getChildXML());
    }

    BasicContentHandlerInput input = new BasicContentHandlerInput();

    input.setHttpServletRequest(request);
    input.setClientInstanceId(clientInstanceId);
    input.setDocumentId(annotations[0].getImageDocumentId());
    input.setAnnotationId(annotations[0].getAnnotationId());
    input.setAnnotationContent(annotations[0].getData());
    Hashtable permissions = new Hashtable();
    Boolean isRedaction = new Boolean(false);
    permissions.put(
      AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG,
      isRedaction);
    input.setAnnotationProperties(permissions);

    getContentHandler(mServletName).saveAnnotationContent(input);
  }

  public byte[] getExportedDocument(String clientInstanceId, DocumentModel documentModel, int outputFormat,
                                    int[] pageIndices, Object request)
    throws FlexSnapSIAPIException
  {
    // Builds the selected pages in the requested format, reads them into memory and deletes the
    // temp file in the finally block whether or not the read succeeded.
    AssembledDocumentFile assembledDocumentFile = getDocumentFile(
      documentModel,
      clientInstanceId,
      request,
      pageIndices,
      outputFormat);

    File exportedFile = assembledDocumentFile.getFile();
    byte[] retVal = null;

    try
    {
      retVal = ClientServerIO.getFileBytes(exportedFile);
    }
    catch (IOException ie)
    {
      gLogger.log(
        Logger.FINEST,
        "Deleting temp file :: " + exportedFile.getAbsolutePath());
      exportedFile.delete();
      throw new FlexSnapSIAPIException(
          ie.getMessage());

    }
    finally
    {

      gLogger.log(
        Logger.FINEST,
        "Deleting temp file :: " + exportedFile.getAbsolutePath());
      exportedFile.delete();
    }

    return retVal;
  }

  /**
   * Retrieve the content of the referenced document from the content handler, reusing content already held in
   * contentHash.
   * 
   * @param contentHandler
   * @param clientInstanceId
   * @param contentHash
   * @param pageRefData
   * @param config
   * @param request
   * @return the corresponding documentIdAndContent object
   * @throws FlexSnapSIAPIException
   */
  private DocumentIdAndContent getDocumentStruct(ContentHandlerBrokerInterface contentHandler,
                                                 String clientInstanceId, Hashtable contentHash,
                                                 PageReferencePageData pageRefData, RetrievalProcessorConfig config,
                                                 Object request)
    throws FlexSnapSIAPIException
  {
    // Returns the cached source for the page's document id, or fetches it from the content
    // handler, converts it with the retrieval config and stores it in contentHash for later pages
    // of the same document.
    DocumentIdAndContent documentStruct = null;

    if (contentHash != null)
    {
      documentStruct = (DocumentIdAndContent) contentHash.get(pageRefData.getDocumentId());
    }

    if (documentStruct == null)
    {
      Logger.getInstance().log("Need to get the content from the contentHandler");

      // setup up the ContentHandlerInput
      BasicContentHandlerInput input = new BasicContentHandlerInput();
      input.setClientInstanceId(clientInstanceId);
      input.setDocumentId(pageRefData.getDocumentId());
      input.setHttpServletRequest(request);

      long preCall = System.currentTimeMillis();
      ContentHandlerResult result = contentHandler.getDocumentContent(input);
      long postCall = System.currentTimeMillis();
      long duration = postCall - preCall;
      timeStamp(
        "ContentHandler getDocumentContent()",
        duration);

      // convert result into DocumentIdAndContent
      if (result != null)
      {
        documentStruct = DocumentIdAndContent.createFromContentHandlerResult(
          pageRefData.getDocumentId(),
          result,
          config);
      }

      if (contentHash != null)
      {
        contentHash.put(
          pageRefData.getDocumentId(),
          documentStruct);
      }
    }

    return documentStruct;
  }

  private int getOutputFormat(int inputPageFormat, int firstPageFormat, int pageIndex, int totalPages)
  {
    // Without output format properties the input format is returned unchanged and no multipage
    // check is made. Otherwise the property named after the input format plus .format is used,
    // then default.format.
    if (mConfig.getOutputFormatProperties() == null)
    {
      return inputPageFormat;
    }

    String inputFormatName = FormatHash.getInstance().getFormatName(inputPageFormat);
    String outputFormatName = mConfig.getOutputFormatProperties().getProperty(inputFormatName + ".format");

    if (outputFormatName == null)
    {
      outputFormatName = mConfig.getOutputFormatProperties().getProperty("default.format");

      if (outputFormatName == null)
      {
        gLogger.log(
          Logger.SEVERE,
          "No output format is defined for input format: " + inputFormatName);
      }
    }

    // The configured name is turned back into a format code for the checks below.
    int outputFormat = FormatHash.getInstance().getFormatCode(outputFormatName);

    // in the case of multipage documents have the second through last pages be
    // mutipage compatible formats.
    // if the outputFormat is not multipage compatible then use the default multipage format.
    if (totalPages > 1 && formatSupportsMultipage(outputFormat) == false)
    {
      return getDefaultMultipageFormat();
    }

    // A format incompatible with the first page's falls back to the first page's format; for
    // example, with page 0 resolved to a TIFF code, a second page configured to a different
    // non-TIFF, non-PDF code keeps the TIFF code.
    if (multipageFormatsCompatible(
      firstPageFormat,
      outputFormat))
    {
      return outputFormat;
    }
    else
    {
      return firstPageFormat;
    }
  }

  private static boolean formatSupportsMultipage(int formatValue)
  {
    // Multipage support comes from the FormatHash entry for the code.
    Format myFormat = FormatHash.getInstance().getFormat(formatValue);

    if (myFormat.isMultipage())
    {
      return true;
    }

    return false;
  }

  private static int getDefaultMultipageFormat()
  {
    // Code 9, the same code assembleUsingAppend uses when appending TIFF pages.
    return 9;
  }

  public ContentHandlerResult handleEmailDocument(DocumentModel documentModel, String clientInstanceId,
                                                  EmailProperties emailProperties, boolean withAnnotations,
                                                  Object request)
    throws FlexSnapSIAPIException
  {
    // Email is not handled by this processor: the method returns null without reading its
    // arguments.
    return null;
  }

  private static ContentHandlerResult getPublishErrorResult()
  {
    // The error result carries only the publish status key with the value Publish Error.
    ContentHandlerResult result = new ContentHandlerResult();
    result.put(
      "KEY_PUBLISH_STATUS",
      "Publish Error");
    return result;
  }

  private ContentServerRetrievalInterface getContentServerRetrievalInterface()
  {
    // The paired retrieval processor itself serves as the retrieval interface passed to
    // getActualAnn and getPageContent.
    String retrievalServletName = (String) gRetrievalServletNameHash.get(this.mServletName);
    return VirtualViewerRetrievalProcessor.getRetrievalProcessor(retrievalServletName);
  }

}
