/*
 * Finds a page's format code through Snowbnd. getPageFormat reads the file type, and when isTiff
 * accepts it, reads TIFF tag 259 (compression) for the page and lets determineTiffFormat replace
 * the code with one tied to that compression. The stream and path overloads differ only in how
 * they reach the data. isTif repeats isTiff's test, and isPDF checks three codes.
 */
package com.quanelix.clientcontentserver;

import Snow.Snowbnd;

import java.io.DataInputStream;

public class PageUtilities {
	/**
	 * Compression tag values that determineTiffFormat compares against the tag read from the page.
	 */
	private static final int TIFF_COMP_NONE = 1;
	private static final int TIFF_COMP_GIII = 2;
	private static final int TIFF_COMP_GIIIP = 3;
	private static final int TIFF_COMP_GIII2D = 45;
	private static final int TIFF_COMP_G4 = 4;
	private static final int TIFF_COMP_LZW = 5;
	private static final int TIFF_COMP_PACK = 32773;
	private static final int TIFF_COMP_JPEG = 6;
	private static final int TIFF_COMP_JPEG_GRAY = 7;
	private static final int TIFF_COMP_PNG = 8;
	private static final int TIFF_COMP_ABIC = 32010;
	private static final int TIFF_COMP_ABIC_BW = 32008;
	private static final int TIFF_COMP_G4_FO = 4000;
	private static final int TIFF_COMP_G4_STRIP = 4001;
	private static final int TIFF_COMP_JBIG = 34661;

	public static int getPageFormat(Snowbnd snow, DataInputStream inputStream,
			int pageIndex) {
		int inputPageFormat = snow.IMGLOW_get_filetype(inputStream);

		if (isTiff(inputPageFormat)) {
			// One-slot array that receives the compression value read for pageIndex.
			int[] result_array = new int[1];
			// 259 is the TIFF compression tag
			snow.IMGLOW_get_tiff_tag(259, 0,
					result_array, inputStream, null, pageIndex);
			int tiffCompression = result_array[0];
			inputPageFormat = determineTiffFormat(inputPageFormat,
					tiffCompression);
		}
		return inputPageFormat;
	}

	public static int getPageFormat(Snowbnd snow, String filePath, int pageIndex) {
		int inputPageFormat = snow.IMGLOW_get_filetype(filePath);

		if (isTiff(inputPageFormat)) {
			int[] result_array = new int[1];
			// 259 is the TIFF compression tag
			snow.IMGLOW_get_tiff_tag(259, 0,
					result_array, filePath, null, pageIndex);
			int tiffCompression = result_array[0];
			inputPageFormat = determineTiffFormat(inputPageFormat,
					tiffCompression);
		}
		return inputPageFormat;
	}

	private static int determineTiffFormat(int inputPageFormat,
			int tiffCompression) {
		// A compression value with no case, such as 7 or 8, leaves the file-type code unchanged;
		// compression 5 turns the code into 9, and 3 or 45 both turn it into 8.
		switch (tiffCompression) {
		case TIFF_COMP_NONE:
			inputPageFormat = 0;
			break;
		case TIFF_COMP_GIII:
			inputPageFormat = 8;
			break;
		case TIFF_COMP_GIIIP:
			inputPageFormat = 8;
			break;
		case TIFF_COMP_GIII2D:
			inputPageFormat = 8;
			break;
		case TIFF_COMP_G4:
			inputPageFormat = 10;
			break;
		case TIFF_COMP_LZW:
			inputPageFormat = 9;
			break;
		case TIFF_COMP_PACK:
			inputPageFormat = 16;
			break;
		case TIFF_COMP_JBIG:
			inputPageFormat = 66;
			break;
		case TIFF_COMP_JPEG:
			inputPageFormat = 40;
			break;
		}
		return inputPageFormat;
	}

	/**
	 * Tests against a fixed list of fourteen format codes that includes every code
	 * determineTiffFormat can return, so its output still counts as TIFF.
	 */
	public static boolean isTiff(int format) {
		if (format == 17
				|| format == 46
				|| format == 47
				|| format == 8
				|| format == 10
				|| format == 51
				|| format == 67
				|| format == 7
				|| format == 66
				|| format == 40
				|| format == 73
				|| format == 9
				|| format == 16
				|| format == 0) {
			return true;
		}
		return false;
	}

	public static boolean isTif(int format) {
		if (format == 17
				|| format == 46
				|| format == 47
				|| format == 8
				|| format == 10
				|| format == 51
				|| format == 67
				|| format == 7
				|| format == 66
				|| format == 40
				|| format == 73
				|| format == 9
				|| format == 16
				|| format == 0) {
			return true;
		}
		return false;
	}

	public static boolean isPDF(int format) {
		if (format == 59
				|| format == 79
				|| format == 88) {
			return true;
		}
		return false;
	}
}
