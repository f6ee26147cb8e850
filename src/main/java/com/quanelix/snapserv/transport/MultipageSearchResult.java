/*
 * Collects search hits for one search string across many pages and keeps a cursor over them. Each
 * added hit is stored twice: in a flat list in arrival order, which the cursor indexes, and in a
 * per-page list keyed by its page index. Navigation moves the cursor along the flat list, clamped
 * at both ends. Page methods look up a page's list and either jump the cursor to its first hit or
 * change visibility.
 */
package com.quanelix.snapserv.transport;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MultipageSearchResult implements Serializable {
    /**
     * Maps a page index, as an Integer, to a Vector of that page's hits in the order they were
     * added.
     */
    private Hashtable pages = new Hashtable();
    private Vector vHits = new Vector();
    /**
     * Index into vHits. It starts at 0, and setCurrentHit stores -1 when the hit is not in the
     * list.
     */
    private int currentIndex;
    private String searchString;
    private boolean isActive=true;


    public MultipageSearchResult(String searchString) {
        this.searchString = searchString;
    }

    public String getSearchString() {
        return searchString;
    }

    /**
     * Keys come out in Hashtable order, so the returned pages are not sorted.
     */
    public Integer[] getPages() {
        Vector v = new Vector();
        Enumeration e = pages.keys();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }

        Integer[] pgs = new Integer[v.size()];
        for (int i = 0; i < v.size(); i++) {
            pgs[i] = (Integer)v.elementAt(i);
        }
        return pgs;
    }


    /**
     * The hit is appended to both lists. Adding the same hit twice puts it in each list twice, and
     * indexOf then finds the first copy.
     */
    public void addHit(SearchHit hit) {
        Integer pageNum = new Integer(hit.getPageIndex());
        Vector page = (Vector)pages.get(pageNum);

        if (page == null) {
            page = new Vector();
            pages.put(pageNum, page);
        }
        page.addElement(hit);
        this.vHits.addElement(hit);
    }

    public SearchHit getCurrentHit() {
        return getHit(this.currentIndex);
    }

    public void setCurrentHit(SearchHit hit) {
        this.currentIndex = indexOf(hit);
    }

    public int indexOf(SearchHit hit) {
        return this.vHits.indexOf(hit);
    }

    public SearchHit getFirstHitOnPage(int page) {

        Vector p = (Vector)pages.get(new Integer(page));
        if (p != null) {
            SearchHit hit = (SearchHit)p.elementAt(0);
            this.currentIndex = this.indexOf(hit);
            return hit;
        }
        return null;
    }

    /**
     * Hides only the hit at the cursor, then shows every hit on the given page. Hits elsewhere
     * keep their visibility, and the cursor does not move.
     */
    public void makeHitsOnPageVisible(int page) {


        Vector p = (Vector)pages.get(new Integer(page));
        SearchHit testHit = this.getHit(this.currentIndex);
        if (testHit != null) {
            testHit.setVisible(false);
        }
        if (p != null) {
            for (int x=0; x<p.size(); x++) {
                testHit = (SearchHit)p.elementAt(x);
                testHit.setVisible(true);
            }
        }
    }

    /**
     * With no hits this returns null for any index; otherwise the index must lie within the list.
     */
    public SearchHit getHit(int index) {
        if (this.vHits.size() > 0) {
            return (SearchHit)this.vHits.elementAt(index);
        }
        return null;
    }

    public SearchHit[] getHitsOnPage(int pageNum) {
        Vector page = (Vector)pages.get(new Integer(pageNum));
        if (page != null && page.size() > 0) {
            SearchHit[] hits = new SearchHit[page.size()];
            for (int i = 0; i < page.size(); i++) {
                hits[i] = (SearchHit)page.elementAt(i);
            }
            return hits;
        }
        return null;
    }


    public int getHitCount() {
        return this.vHits.size();
    }

    /**
     * Example: with 3 hits and the cursor at 2, the cursor moves to 3, is clamped back to 2, and
     * the last hit is returned again.
     */
    public SearchHit getNextHit() {
        this.currentIndex++;
        if (this.currentIndex > this.vHits.size()-1) {
            this.currentIndex = this.vHits.size()-1;
        }
        return this.getCurrentHit();
    }

    /**
     * Example: with the cursor at 0, it drops to -1 and is clamped to 0, so the first hit is
     * returned again.
     */
    public SearchHit getPreviousHit() {
        this.currentIndex--;
        if (this.currentIndex < 0) {
            this.currentIndex = 0;
        }
        return this.getCurrentHit();
    }

    public String toString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("Multipage Search Result:\n");
        sbuf.append("Search Term: " + this.searchString + "\n");
        sbuf.append("Search Hits: " + this.vHits + "\n");
        return sbuf.toString();
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

}
