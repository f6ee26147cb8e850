/*
 * Represents one page of an image file given by a path on the server's file system, and renders it
 * with the Snowbnd imaging library. getPageContent hands the stored path and page index to
 * getFileContent. For TIFF files the page is extracted directly; other formats are decompressed
 * and saved again. Any negative library status becomes a FlexSnapSIAPIException. toXML and toJSON
 * add the URL-encoded path and page index to the shared fields that PageData writes. The static
 * getLocalImageData needs no instance: it builds an ImageData holding the page bytes and page
 * count from a prefixed document id.
 */
package com.quanelix.snapserv.transport.pagedata;

import Snow.ErrorCodes;
import Snow.Format;
import Snow.FormatHash;
import Snow.Snowbnd;

import com.quanelix.common.utils.ImageUtils;
import com.quanelix.common.utils.Logger;
import com.quanelix.common.utils.SnowURLEncoder;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.transport.ContentServerRetrievalInterface;
import com.quanelix.snapserv.transport.ImageData;
import com.quanelix.snapserv.transport.ThumbnailKey;
import com.quanelix.snapserv.transport.XMLStringBuffer;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to annotate and draw local files or UNC resources.
 */
public class LocalFilePageData extends PageReferencePageData implements PageDataInterface, Serializable {

    private String mFullLocalPath;
    /**
     * Stored as a short, so the constructor narrows its int: 40000 becomes -25536.
     */
    private short pageIndex = 0;
    private String fullServerPath;

    public LocalFilePageData(int pPageIndex, String fullPath) {
        pageIndex = (short)pPageIndex;
        mFullLocalPath = fullPath;
    }
    public String getDocumentId() {
        return mFullLocalPath;
    }
    /**
     * Neither this class nor PageData defines equals or hashCode, so this key matches only this
     * same instance.
     */
    public Object getCacheKey() {
        return this;
    }
    /**
     * clientInstanceId, dataRetriever, bitDepth and dpi are not used; the page always comes from
     * the local path.
     */
    public byte[] getPageContent(String clientInstanceId, ContentServerRetrievalInterface dataRetriever, int bitDepth, int dpi) throws FlexSnapSIAPIException {
        return getFileContent(pageIndex, mFullLocalPath);
    }
    public byte[] getFileContent(int pageIndex, String pathToFile) throws FlexSnapSIAPIException {
        Logger gLogger = Logger.getInstance();
        File localFile = new File(pathToFile);
        // A missing file is only logged, and processing goes on with the same path.
        if (!localFile.exists()) {
            gLogger.log(Logger.FINE, "Client file " + pathToFile + "  does not exist.");
        }
        Snowbnd snow = new Snowbnd();
        String fullFilePath = localFile.getAbsolutePath();
        int fileType = snow.IMGLOW_get_filetype(fullFilePath);
        Format fileFormat = FormatHash.getInstance().getFormat(fileType);
        byte[] retVal = null;
        // This one-element array is an out-parameter: each library call leaves its status in
        // statError[0]. The check below treats a negative status as failure.
        int[] statError = new int[1];

        if (fileFormat.isTiff()) {
            retVal = snow.IMGLOW_extract_page(fullFilePath, pageIndex, statError);
        } else {
            // Non-TIFF pages are first decompressed into the Snowbnd object and then saved from
            // it. Each later step is skipped once the status goes negative, so statError[0] keeps
            // the first failure.
            statError[0] = snow.IMG_decompress_bitmap(fullFilePath, pageIndex);

            if (statError[0] >= 0)
                retVal = snow.IMG_save_bitmap(25000, 25000, 43, statError);
            // Runs only after a successful save, passing the buffer and the save's non-negative
            // status to trimBytes. TIFF pages are returned untrimmed.
            if (statError[0] >= 0)
                retVal = ImageUtils.trimBytes(retVal, statError[0]);
        }
        // A failed extract, decompress or save is reported, not returned as the page
        if (statError[0] < 0) {
            throw new FlexSnapSIAPIException(ErrorCodes.getErrorMessage(statError[0]));
        }
        return retVal;

    }
    public int getPageIndex() {
        return pageIndex;
    }
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("LocalFilePageData ");
        sb.append("mFullLocalPath: " + mFullLocalPath);
        sb.append(", Page Index: " + pageIndex);
        return sb.toString();
    }
    public String getThumbnailKeyString(){
        return ThumbnailKey.getKeyString("ClientFile: "+mFullLocalPath,pageIndex);
    }

    /**
     * @return String XML encoding
     * @see com.quanelix.common.transport.XMLEncodable#toXML()
     */
    public String toXML() {
        XMLStringBuffer sbuf = new XMLStringBuffer();
        sbuf.appendln("<PageData class=\"ClientFilePageData\">");
        sbuf.append(super.getInternalXML());
        // The class attribute is ClientFilePageData, so PageData.createVectorFromNodeList rebuilds
        // this page through that class, not through LocalFilePageData.
        sbuf.appendSingleTag("clientFileName", SnowURLEncoder.encodeURIComponent(mFullLocalPath));
        sbuf.appendSingleTag("pageIndex", pageIndex);
        sbuf.appendln("</PageData>");
        return sbuf.toString();

    }

    public JSONObject toJSON() {
        // Starts from the shared fields so that one object holds everything; a JSONException is
        // only printed, and the object is returned as filled so far.
        JSONObject json = super.getInternalJSON();
        try {
            json.put("class", "ClientFilePageData");
            json.put("clientFileName", SnowURLEncoder.encodeURIComponent(mFullLocalPath));
            json.put("pageIndex", pageIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    public static ImageData getLocalImageData(String documentId, String clientInstanceId, int dpi,
            int bitDepth, int pageIndex, String[] burnLayers, boolean forceReload, Object request) throws FlexSnapSIAPIException {
        Logger logger = Logger.getInstance();
        try {
            ImageData idata = new ImageData();
            logger.log(Logger.FINEST, "getLocalImageData: " + documentId + ", page index=" + pageIndex);
            // documentId must begin with DocumentModel.LOCAL_DOCUMENT_PREFIX. The prefix is cut
            // off by its length without a check, and the rest is taken as the file path.
            String filePath = documentId.substring(DocumentModel.LOCAL_DOCUMENT_PREFIX.length());
            File file = new File(filePath);
            idata.setDocumentName(file.getName());
            idata.setObjectId(documentId);
            Snowbnd snow = new Snowbnd();
            // The page count is read before the requested page is decompressed. clientInstanceId,
            // dpi, bitDepth, burnLayers, forceReload and request are not used.
            int totalPages = snow.IMGLOW_get_pages(filePath);
            int stat = snow.IMG_decompress_bitmap(filePath, pageIndex);
            if (stat < 0) {
                throw new FlexSnapSIAPIException(ErrorCodes.getErrorMessage(stat));
            }
            int error[] = new int[1];
            byte[] savedBytes = snow.IMG_save_bitmap(50000, 2000, 9, error);
            if (error[0] < 0) {
                throw new FlexSnapSIAPIException(ErrorCodes.getErrorMessage(error[0]));
            }

            idata.setTotalPages(totalPages);
            idata.setData(savedBytes);
            return idata;
        } catch (Exception e) {
            e.printStackTrace();
            throw new FlexSnapSIAPIException(e.getMessage());
        }
    }
}
