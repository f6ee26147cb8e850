// Stand-in for the imaging library's error texts (package Snow): a message for each negative status the stand-in returns.
package Snow;

public class ErrorCodes {
    /** Never null, and free of '$' and '\'. */
    public static String getErrorMessage(int code) {
        switch (code) {
        case -1: return "The image could not be read or written";
        case -7: return "The requested data is not in the document";
        case -11: return "Page not found in the document";
        case -12: return "No image has been decompressed";
        case -24: return "Format not supported";
        case -38: return "No input data";
        default: return code < 0 ? "Imaging error " + code : "No error";
        }
    }
}
