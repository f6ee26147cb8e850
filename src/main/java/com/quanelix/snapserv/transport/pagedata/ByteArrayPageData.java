/*
 * Page data whose content is a byte array held in memory and returned as it is, whatever client,
 * bit depth or dpi is asked for. The same bytes are written as Base64 after the fields PageData
 * contributes, inside a data element for XML or under a data key for JSON.
 */
package com.quanelix.snapserv.transport.pagedata;

import com.quanelix.snapserv.transport.Base64Processor;
import com.quanelix.snapserv.transport.ContentServerRetrievalInterface;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ByteArrayPageData extends PageData implements PageDataInterface, Serializable
{
   private byte[] content;

   public ByteArrayPageData( byte[] pContent )
   {
      setContent( pContent );
   }

   public Object getCacheKey()
   {
      // The page object itself serves as its cache key.
      return this;
   }

   public void setContent( byte[] pContent )
   {
      // Keeps the caller's array by reference, so later changes to that array show in the page
      // content.
      this.content = pContent;
   }

   public byte[] getPageContent( String clientInstanceId,
                                 ContentServerRetrievalInterface dataRetriever,
                                 int bitDepth,
                                 int dpi )
   {
      return content;
   }
//--------------------------XML Code ------------------------------------------
   public String toXML() {
      StringBuffer sbuf = new StringBuffer();
      sbuf.append("<PageData class=\"ByteArrayPageData\">");
      sbuf.append(super.getInternalXML());
      sbuf.append("<data>");
      sbuf.append(Base64Processor.encode(content));
      sbuf.append("</data>");
      sbuf.append("</PageData>");
      return sbuf.toString();
   }

   public JSONObject toJSON() {
      JSONObject json = super.getInternalJSON();

      try {
         json.put("class", "ByteArrayPageData");
         json.put("data", Base64Processor.encode(content));
      } catch (JSONException e) {
         // A failed put is only printed, and the object is still returned, possibly without its
         // class or data entries.
         e.printStackTrace();
      }
      return json;
   }

}
