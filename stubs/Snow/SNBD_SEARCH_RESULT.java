// Stand-in for the imaging library's search result (package Snow): the rectangles of one match on a page.
package Snow;

public class SNBD_SEARCH_RESULT implements java.io.Serializable {
    public IMG_RECT[] rc;
}
