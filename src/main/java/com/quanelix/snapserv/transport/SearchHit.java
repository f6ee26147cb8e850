/*
 * Pairs one search result with the index of the page it was found on. It also carries a visibility
 * flag that callers set and read.
 */
package com.quanelix.snapserv.transport;

import Snow.SNBD_SEARCH_RESULT;

import java.io.Serializable;

public class SearchHit implements Serializable
{
    int pageIndex;
    SNBD_SEARCH_RESULT result;
    boolean visible;

    public SearchHit(SNBD_SEARCH_RESULT result, int pageIndex)
    {
        this.pageIndex = pageIndex;
        this.result = result;
        // Each new hit starts hidden until setVisible(true) is called.
        this.visible = false;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    public SNBD_SEARCH_RESULT getResult()
    {
        return result;
    }

    public void setResult(SNBD_SEARCH_RESULT result)
    {
        this.result = result;
    }

    public void setVisible(boolean yn)
    {
        this.visible = yn;
    }

    public boolean getVisible()
    {
        return visible;
    }

}
