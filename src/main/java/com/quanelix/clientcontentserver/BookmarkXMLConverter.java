/*
 * Serializes the bookmark names of a DocumentModel to XML bytes: a snbd_bookmarks root holding one
 * page element per page that has at least one non-blank name, each with its bookmark children. For
 * example, if page index 0 has names "A" and " ", the output holds page pagenumber="1" with a
 * single bookmark name="A". A null or empty model yields just the root element.
 */
package com.quanelix.clientcontentserver;

import Snow.SnowXMLWriter;

import com.quanelix.snapserv.transport.pagedata.DocumentModel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

public class BookmarkXMLConverter
{
  public static byte[] getDocumentModelXMLBytes(DocumentModel documentModel) throws IOException
  {
    Writer writer = new StringWriter ();
    SnowXMLWriter xmlwriter = new SnowXMLWriter ( writer);

    boolean pageElementCreated = false;
    xmlwriter.writeEntity("snbd_bookmarks");
    if(documentModel != null && documentModel.size() > 0)
    {
      for(int y = 0; y < documentModel.size(); y++)
      {
        // Reset for every page so a page element is opened lazily, only once its first non-blank
        // name is found, and closed only if it was opened.
        pageElementCreated = false;

        String pageNumber = Integer.toString(y+1);
        Vector bookmarks = documentModel.getPageData(y).getBookmarkNames();
        if(bookmarks != null && bookmarks.size() > 0)
        {
          for(int x = 0; x < bookmarks.size(); x++)
          {
            if(((String)bookmarks.elementAt(x)).trim().length() > 0)
            {
              if(!pageElementCreated)
              {
                xmlwriter.writeEntity("page").writeAttribute("pagenumber", pageNumber);
                pageElementCreated = true;
              }
              xmlwriter.writeEntity("bookmark").writeAttribute("name", (String)bookmarks.elementAt(x)).writeText("").endEntity();
            }
          }
          if(pageElementCreated)
          {
            xmlwriter.endEntity(); // page
          }
        }
      }
    }
    xmlwriter.endEntity(); // snbd_bookmarks

    try
    {
      BufferedWriter bufferedWriter = new BufferedWriter(writer);
      bufferedWriter.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    xmlwriter.close();
    String xmlStr = writer.toString();

    // Encodes with the platform default charset.
    byte[] data = xmlStr.getBytes();


    return data;
  }

}
