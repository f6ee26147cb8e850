// Stand-in for the imaging library's file format description (package Snow): a format code with its name and file extensions.
package Snow;

public class Format {
    private final int code;
    private final String name;
    final String[] extensions;

    Format(int code, String name, String... extensions) {
        this.code = code;
        this.name = name;
        this.extensions = extensions;
    }

    public int getFormatCode() {
        return code;
    }

    public String getFormatName() {
        return name;
    }

    /** The TIFF family, as PageUtilities.isTiff lists it. */
    public boolean isTiff() {
        switch (code) {
        case 0: case 7: case 8: case 9: case 10: case 16: case 17: case 40: case 46: case 47: case 51: case 66: case 67: case 73:
            return true;
        default:
            return false;
        }
    }

    public boolean isMultipage() {
        return isTiff() || code == 59;
    }

    /** PDF and the page-description and Office formats (rendered at a chosen dpi). */
    public boolean isVectorFormat() {
        switch (code) {
        case 24: case 49: case 57: case 59: case 76: case 82: case 84: case 86: case 93: case 95:
            return true;
        default:
            return false;
        }
    }
}
