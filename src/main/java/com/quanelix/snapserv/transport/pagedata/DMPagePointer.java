/*
 * Points at one page of a DocumentModel by index and remembers the last image size recorded
 * through setPageSize.
 */
package com.quanelix.snapserv.transport.pagedata;

import java.awt.Dimension;

public class DMPagePointer
{
   private DocumentModel documentModel;
   private int            pageIndex;
   private Dimension      sizeOfLastImage;


   public DMPagePointer(DocumentModel documentModel, int pageIndex)
   {
      this.documentModel = documentModel;
      this.pageIndex     = pageIndex;
   }


   public void setPageSize(Dimension size)
   {
      sizeOfLastImage = size;
   }


   public Dimension getPageSize()
   {
      // getSize returns a new Dimension, so callers cannot alter the stored one; setPageSize must
      // be called first because the field starts out null.
      return sizeOfLastImage.getSize();
   }


   public DocumentModel getDocumentModel()
   {
      return documentModel;
   }


   public void setDocumentModel(DocumentModel documentModel)
   {
      this.documentModel = documentModel;
   }


   public int getPageIndex()
   {
      return pageIndex;
   }


   public void setPageIndex(int pageIndex)
   {
      this.pageIndex = pageIndex;
   }

}
