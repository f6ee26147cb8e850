/*
 * Keeps an optional list of bookmark names for a page. The Vector is created on the first
 * addBookmark and set back to null by removeAllBookmarks, and reads and bulk sets go through
 * shallow clones of it.
 */
package com.quanelix.snapserv.transport.pagedata;

import java.io.Serializable;
import java.util.Vector;

/**
 * Perhaps BookmarkPageData should extend PageData?
 */
public abstract class BookmarkPageData implements Serializable
{
   /**
    * List of bookmarks stored as Strings
    */
   protected Vector bookmarkNames;

   public BookmarkPageData() {}

   public Vector getBookmarkNames()
   {
      if( bookmarkNames != null )
         return (Vector) bookmarkNames.clone();
      else
         return null;
   }

   public void addBookmark( String bookmark )
   {
      if( bookmarkNames == null )
         bookmarkNames = new Vector();

      bookmarkNames.addElement( bookmark );
   }

   public void removeBookmark( int index )
   {
      // Precondition: the list exists. Before the first add, or after removeAllBookmarks, the
      // field is null and this call fails.
      bookmarkNames.removeElementAt( index );
   }

   /**
    * Clear the bookmark names.
    */
   public void removeAllBookmarks()
   {
      bookmarkNames = null;
   }

   public void setBookmarks( Vector pBookmarkNames )
   {
      // A null argument leaves the current list in place; it does not clear it.
      if( pBookmarkNames != null )
         this.bookmarkNames = (Vector) pBookmarkNames.clone();
   }
}
