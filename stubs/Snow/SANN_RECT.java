// Stand-in for the imaging library's annotation rectangle (package Snow): bounds of an annotation object in image pixels.
package Snow;

public class SANN_RECT implements java.io.Serializable {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
