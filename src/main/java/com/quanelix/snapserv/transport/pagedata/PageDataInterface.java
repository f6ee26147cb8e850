package com.quanelix.snapserv.transport.pagedata;

import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.transport.ContentServerRetrievalInterface;

import java.util.Vector;

/**
 * Interface allows us to get the content for the pageDatas Object <br>
 * 
 */
public interface PageDataInterface {
  /**
   * get the Image byte array from the client code <br>
   * 
   */
  public byte[] getPageContent(
    String clientInstanceId,
    ContentServerRetrievalInterface dataRetriever,
    int bitDepth,
    int dpi)
    throws FlexSnapSIAPIException;
  /**
   * get the cacheKey for this page <br>
   * the key is the what should be used to index the cached page <br>
   */
  public Object getCacheKey();
  /**
   * Bookmarks for this page <br>
   */
  public Vector getBookmarkNames();
  /**
   * @param string
   */
  public void addBookmark(String string);
  /**
   * remove bookmark
   */
  public void removeBookmark(int index);
  /**
   * remove all bookmarks
   */
  public void removeAllBookmarks();
  /**
   * set all the bookmarks at once
   */
  public void setBookmarks(Vector pBookmarkNames);
  /**
   * Get the Annotation layer that this layerInfo collects to
   *
   */
  public AnnotationPageLayer getAnnotationLayer(AnnotationLayerInfo layer);
}
