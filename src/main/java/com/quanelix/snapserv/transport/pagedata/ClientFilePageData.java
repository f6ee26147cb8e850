/*
 * Produces a page image from a file the client supplied. getPageContent asks the retriever for
 * that client instance's file directory, and getClientFileContent reads the named file there.
 * Snowbnd detects the file type: TIFF files take the page-extract path, while any other format is
 * decompressed and saved again with output format 43. A negative status from either path becomes a
 * FlexSnapSIAPIException carrying the library's error message. The file name and page index also
 * build the thumbnail key and are written out as XML or JSON.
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
import com.quanelix.snapserv.transport.ThumbnailKey;
import com.quanelix.snapserv.transport.XMLStringBuffer;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFilePageData extends PageData implements PageDataInterface, Serializable
{
   /**
    * Stored as a short, so indexes above 32767 do not survive the constructor's cast; for example,
    * 40000 becomes -25536.
    */
   private short pageIndex = 0;
   private String clientFileName;

   public ClientFilePageData(int pPageIndex, String pClientFileName)
   {
      this.pageIndex = (short) pPageIndex;
      this.clientFileName = pClientFileName;
   }


   public Object getCacheKey()
   {
      return this;
   }

   public byte[] getPageContent( String clientInstanceId,
                                 ContentServerRetrievalInterface dataRetriever,
                                 int bitDepth,
                                 int dpi )
            throws FlexSnapSIAPIException
   {
      // bitDepth and dpi play no part here; only the client's directory, the file name and the
      // page index choose the bytes.
      return getClientFileContent( dataRetriever.getClientFileDirectory( clientInstanceId ), pageIndex, clientFileName );
   }



   public byte[] getClientFileContent( String clientFileDirectory, int pageIndex, String clientFileName )
            throws FlexSnapSIAPIException
   {
      Logger gLogger = Logger.getInstance();
      File localFile = new File( clientFileDirectory, clientFileName );

      gLogger.log( Logger.FINE, "Reading client-file file at : " + localFile.getAbsolutePath() );
      // The existence check is only logged, and a missing file does not stop the method at this
      // point.
      if( localFile.exists() )
         gLogger.log( Logger.FINE, "client file exists " );
      else
         gLogger.log( Logger.FINE, "client file does not exist." );

      // determine filetype

      Snowbnd snow = new Snowbnd();
      String fullFilePath = localFile.getAbsolutePath();

      int fileType = snow.IMGLOW_get_filetype( fullFilePath );
      gLogger.log( Logger.FINE, "File Type is " + fileType );
      Format fileFormat = FormatHash.getInstance().getFormat( fileType );

      byte[] retVal = null;
      // One-element slot that every library call writes its status into; the single negative check
      // after the branch covers whichever step failed last.
      int[] statError = new int[1];
      if( fileFormat.isTiff() )
         retVal = snow.IMGLOW_extract_page( fullFilePath, pageIndex, statError );
      else
      {
         statError[0] = snow.IMG_decompress_bitmap( fullFilePath, pageIndex );
         // 43: PNG output format
         if( statError[0] >= 0 )
            retVal = snow.IMG_save_bitmap( 25000, 25000, 43, statError );
         // After a successful save, the non-negative status is used as the number of bytes to keep
         // from the returned buffer.
         if( statError[0] >= 0 )
            retVal = ImageUtils.trimBytes( retVal, statError[0] );
      }
      // A failed extract, decompress or save is reported, not returned as the page
      if( statError[0] < 0 )
         throw new FlexSnapSIAPIException( ErrorCodes.getErrorMessage( statError[0] ) );

      return retVal;
   }

   public int getPageIndex()
   {
      return pageIndex;
   }

   public String getClientFileName()
   {
      return this.clientFileName;
   }

   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      sb.append( "ClientFilePageData " );
      sb.append( "clientFileName: " + clientFileName );
      sb.append( ", Page Index: " + pageIndex );
      return sb.toString();
   }

   public String getThumbnailKeyString()
   {
      // Combines the prefixed file name with the page index.
      return ThumbnailKey.getKeyString( "ClientFile: " + clientFileName, pageIndex );
   }
//--------------------------XML Code ------------------------------------------
   public String toXML() {
      XMLStringBuffer sbuf = new XMLStringBuffer();
      sbuf.appendln("<PageData class=\"ClientFilePageData\">");
      sbuf.append(super.getInternalXML());
      // The file name is URL-component encoded here and in toJSON, while the page index is written
      // as a plain number.
      sbuf.appendSingleTag("clientFileName", SnowURLEncoder.encodeURIComponent(clientFileName));
      sbuf.appendSingleTag("pageIndex", pageIndex);
      sbuf.appendln("</PageData>");
      return sbuf.toString();
   }

   public JSONObject toJSON() {
      JSONObject json = super.getInternalJSON();
      try {
         json.put("class", "ClientFilePageData");
         json.put("clientFileName", SnowURLEncoder.encodeURIComponent(clientFileName));
         json.put("pageIndex", pageIndex);

      } catch (JSONException e) {
         e.printStackTrace();
      }
      return json;
   }

}
