/*
 * Ordered list of DocumentSetElement objects that also keeps a hash from each document key to its
 * element. Key-based navigation finds a position with indexOf and steps to the neighbour. Only
 * addElement and removeElement update the hash; other inherited Vector methods change the list
 * without touching it.
 */
package com.quanelix.snapserv.transport.pagedata;

import com.quanelix.common.transport.DocumentInfo;

import java.util.Hashtable;
import java.util.Vector;

public class DocumentSet extends Vector
{
   public DocumentSet()
   {
   }

   /**
    * A later element with the same key replaces the earlier entry here, while both stay in the
    * list.
    */
   public Hashtable elementHash = new Hashtable();

   public DocumentSetElement getPreviousDocument( String currentDocumentId )
   {
      DocumentSetElement currentElement = (DocumentSetElement) elementHash.get( currentDocumentId );
      int currentSetIndex = indexOf( currentElement );

      // Example: for [A, B, C], "B" has index 1 and gives A. "A" has index 0 and gives null, as
      // does a key missing from the hash, whose indexOf is -1.
      if( currentSetIndex > 0 )
         return (DocumentSetElement) elementAt( currentSetIndex - 1 );
      else
         return null;
   }

   public DocumentSetElement getFirstDocument()
   {
      // Throws Vector's ArrayIndexOutOfBoundsException on an empty set, as getLastDocument does.
      return (DocumentSetElement) elementAt( 0 );
   }

   public DocumentSetElement getLastDocument()
   {
      return (DocumentSetElement) elementAt( size() - 1 );
   }

   public DocumentSetElement getNextDocument( String currentDocumentId )
   {
      DocumentSetElement currentElement = (DocumentSetElement) elementHash.get( currentDocumentId );
      int currentSetIndex = indexOf( currentElement );

      // For [A, B, C], "B" gives C, and "C", at index 2, gives null.
      if( currentSetIndex < size() - 1 )
         return (DocumentSetElement) elementAt( currentSetIndex + 1 );
      else
         return null;
   }

   public void addElement( Object obj )
   {
      DocumentSetElement dse = (DocumentSetElement) obj;
      elementHash.put( dse.getDocumentKey(), dse );
      super.addElement( dse );
   }

   public String[] asStringArray()
   {
      String[] retVal = new String[size()];
      for( int arrayIndex = 0; arrayIndex < retVal.length; arrayIndex++ )
      {
         DocumentSetElement dse = (DocumentSetElement) elementAt( arrayIndex );
         retVal[arrayIndex] = dse.getDocumentKey();
      }
      return retVal;
   }

   public DocumentInfo[] asDocumentInfoArray()
   {
       DocumentInfo[] retVal = new DocumentInfo[size()];
       for( int arrayIndex = 0; arrayIndex < retVal.length; arrayIndex++ )
       {
          DocumentSetElement dse = (DocumentSetElement) elementAt( arrayIndex );
          // The document key fills both constructor arguments.
          retVal[arrayIndex] = new DocumentInfo(dse.getDocumentKey(), dse.getDocumentKey() );
       }
       return retVal;
   }
   
   public boolean removeElement( Object obj )
   {
      DocumentSetElement dse = (DocumentSetElement) obj;
      elementHash.remove( dse.getDocumentKey() );
      // Removes the first occurrence in the list and reports whether one was found; the hash entry
      // is dropped either way.
      return super.remove( dse );
   }

}
