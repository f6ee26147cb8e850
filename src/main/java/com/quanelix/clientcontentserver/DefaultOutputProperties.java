package com.quanelix.clientcontentserver;

import java.util.Properties;

/**
 *         Properties detailing the mapping of input file types to output
 *         file types. See the list below for more details.
 */

// The following is a list detailing the mapping of input file types to output
// file
// types.
//
// File type Output
// Type
// BMP_UNCOMPRESSED TIFF_JPEG
// BMP_COMPRESSED TIFF_JPEG
// GIF TIFF_JPEG
// JPEG TIFF_JPEG
// JPEG2000 TIFF_JPEG
// TIFF_JPEG TIFF_JPEG
// PNG TIFF_JPEG
// TIFF_LZW TIFF_LZW
// TIFF_PACK TIFF_PACK
// TIFF_G4_FAX TIFF_G4_FAX
// TIFF_G3_FAX TIFF_G3_FAX
// TIFF_G4_FAX_STRIP TIFF_G4_FAX_STRIP
// TIFF_G4_FAX_FO TIFF_G4_FAX_FO
// TIFF_JBIG TIFF_JBIG
// TIFF_HUFFMAN TIFF_HUFFMAN
// TIFF_UNCOMPRESSED TIFF_UNCOMPRESSED
// TIFF_CMYK TIFF_CMYK
// PDF PDF
// Documents: ASCII, MMR, PTOCA, IOCA, AFP TIFF_G4_FAX

public class DefaultOutputProperties extends Properties {
	private static DefaultOutputProperties gInstance = null;

	public static DefaultOutputProperties getInstance() {
		if (gInstance == null)
			gInstance = new DefaultOutputProperties();
		return gInstance;
	}

	private DefaultOutputProperties() {

		super();
		put("BMP_UNCOMPRESSED.format", "TIFF_JPEG");
		put("BMP_COMPRESSED.format", "TIFF_JPEG");
		put("GIF.format", "TIFF_JPEG");
		put("GIF_INTERLACED.format", "TIFF_JPEG");
		put("JPEG.format", "TIFF_JPEG");
		put("PNG.format", "TIFF_JPEG");
		put("JPEG2000.format", "TIFF_JPEG");
		put("TIFF_LZW.format", "TIFF_LZW");
		put("PDF.format", "PDF");
		put("AFP.format", "TIFF_G4_FAX");
		put("ASCII.format", "TIFF_G4_FAX");
		put("IOCA.format", "TIFF_G4_FAX");
		put("MMR.format", "TIFF_G4_FAX");
		put("PTOCA.format", "TIFF_G4_FAX");
		put("TIFF_2D.format", "TIFF_2D");
		put("TIFF_ABIC.format", "TIFF_ABIC");
		put("TIFF_ABIC_BW.format", "TIFF_ABIC_BW");
		put("TIFF_CMYK.format", "TIFF_CMYK");
		put("TIFF_G3_FAX.format", "TIFF_G3_FAX");
		put("TIFF_G4_FAX.format", "TIFF_G4_FAX");
		put("TIFF_G4_FAX_FO.format", "TIFF_G4_FAX_FO");
		put("TIFF_G4_FAX_STRIP.format", "TIFF_G4_FAX_STRIP");
		put("TIFF_HUFFMAN.format", "TIFF_HUFFMAN");
		put("TIFF_JBIG.format", "TIFF_JBIG");
		put("TIFF_JPEG.format", "TIFF_JPEG");
		put("TIFF_PACK.format", "TIFF_PACK");
		put("TIFF_UNCOMPRESSED.format", "TIFF_UNCOMPRESSED");
		put("default.format", "TIFF_LZW");
	}

}
