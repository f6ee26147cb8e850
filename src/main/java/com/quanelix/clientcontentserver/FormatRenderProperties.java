/*
 * Mutable holder of a bit depth, dpi and format code that start at 0 until the constructor sets
 * them; getRenderFormat and setFormat share the same format field.
 */
package com.quanelix.clientcontentserver;

public class FormatRenderProperties {
	private int bitDepth = 0;
	private int dpi = 0;
	private int format = 0;

	public FormatRenderProperties(int bitDepth, int dpi, int format) {
		this.bitDepth = bitDepth;
		this.dpi = dpi;
		this.format = format;
	}

	public int getBitDepth() {
		return bitDepth;
	}

	public void setBitDepth(int b) {
		bitDepth = b;
	}

	public int getDpi() {
		return dpi;
	}

	public void setDpi(int d) {
		dpi = d;
	}

	public int getRenderFormat() {
		return format;
	}

	public void setFormat(int f) {
		format = f;
	}

}
