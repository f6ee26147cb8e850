/*
 * Holds the bit depth, resolution and format code for a render as a mutable value object with
 * getters and setters.
 */
package com.quanelix.common.utils;

public class FormatRenderProperties {

    private int bitDepth;
    private int dpi;
    private int format;

    public FormatRenderProperties(int bitDepth, int dpi, int format){
        this.bitDepth = bitDepth;
        this.dpi = dpi;
        this.format = format;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    /**
     * Returns the field set by the constructor and by setFormat, despite the different name.
     */
    public int getRenderFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }
    


}
