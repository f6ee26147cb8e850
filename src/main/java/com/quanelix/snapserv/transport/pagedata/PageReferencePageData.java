package com.quanelix.snapserv.transport.pagedata;

/**
 * Base class for PageData objects that reference a page of a document by id.<br>
 */
public abstract class PageReferencePageData extends PageData {

  /**
   * Get the filename or the id you use to represent this object on the CS side.<br>
   */
  public abstract String getDocumentId();

  public abstract int getPageIndex();

  public PageReferencePageData() {
    super();
  }
}
