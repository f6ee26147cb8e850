/*
 * Holds thumbnails for a contiguous page range. The array's slot 0 belongs to page
 * thumbStartRange.
 */
package com.quanelix.snapserv.transport;

import java.io.Serializable;

/**
 * A container for thumbnail data for specific pages only
 */
public class ThumbnailData implements Serializable
{
    private Object thumbs[];
    private int thumbStartRange;
    private int thumbEndRange;

    public void setThumbStartRange(int num)
    {
        this.thumbStartRange = num;
    }

    public int getThumbStartRange()
    {
        return this.thumbStartRange;
    }

    public void setThumbEndRange(int num)
    {
        this.thumbEndRange = num;
    }

    public int getThumbEndRange()
    {
        return this.thumbEndRange;
    }

    public Object[] getThumbs()
    {
        return this.thumbs;
    }

    public Object getThumbForPage(int page)
    {
        // Shifts by the start page, so with thumbStartRange 5, page 7 reads thumbs[2]; a page
        // outside the array throws ArrayIndexOutOfBoundsException.
        return this.thumbs[page - this.thumbStartRange];
    }

    public void setThumbs(Object[] th)
    {
        this.thumbs = th;
    }
}
