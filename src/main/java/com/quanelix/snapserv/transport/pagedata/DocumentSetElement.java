/*
 * Holds the document key that DocumentSet uses both as its hash key and as its asStringArray
 * output.
 */
package com.quanelix.snapserv.transport.pagedata;

public class DocumentSetElement {

   private String documentKey;

   public DocumentSetElement(String documentKey) 
   {
      this.documentKey = documentKey;
   }
   
   public String getDocumentKey()
   {
      return documentKey; 
   }

   public void setDocumentKey( String documentKey )
   {
      this.documentKey = documentKey;
   }

}
