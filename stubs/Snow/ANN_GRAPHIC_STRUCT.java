// Stand-in for the imaging library's annotation object (package Snow): one node of SnowAnn's next-linked object list.
package Snow;

public class ANN_GRAPHIC_STRUCT implements java.io.Serializable {
    public int graphic_id;                  // type id, SnowAnn.FILLED_RECT ... SnowAnn.TEXT
    public int fred, fgreen, fblue;         // foreground (line, fill, text) colour
    public int bred, bgreen, bblue;         // background colour
    public int line_width;
    public int font_height;
    public String font_name;
    public String text;
    public transient java.awt.Component edit_hwnd;  // the text editor while the object is edited
    public SANN_RECT rc = new SANN_RECT();  // left/top is the start and right/bottom the end of lines and arrows
    public ANN_GRAPHIC_STRUCT next;
    int[] points;                           // x, y pairs of freehand lines and polygons
}
