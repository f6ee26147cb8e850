package com.quanelix.common.utils;

/**
 * Layout of plain text documents when they are rendered as pages. Sizes in thousandths of an
 * inch; the defaults are those Print uses for ASCII printing (letter, portrait).
 */
public class AsciiAttributes {
    public int XDpi = 600;
    public int YDpi = 600;
    public int leftMargin = 1000;
    public int rightMargin = 1000;
    public int topMargin = 750;
    public int bottomMargin = 0;
    public int tabStop = 8;
    public int pageWidth = 8500;
    public int pageHeight = 11000;
    public int pointSize = -1;
    public int charsPerLine = 80;
    public int linesPerPage = 60;
    public int lineSpacing = 0;
    public boolean weight = false;
    public boolean italic = false;
    public String typeFace = "Courier";
    public double charSpacing = 0;
}
