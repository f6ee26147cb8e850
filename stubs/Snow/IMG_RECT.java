// Stand-in for the imaging library's rectangle (package Snow): pixel bounds of an image area.
package Snow;

public class IMG_RECT implements java.io.Serializable {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
