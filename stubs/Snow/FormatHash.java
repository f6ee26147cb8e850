// Stand-in for the imaging library's format table (package Snow): format codes, names and extensions, and which document kinds are supported.
package Snow;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class FormatHash {
    private static final FormatHash INSTANCE = new FormatHash();

    private final Hashtable<Integer, Format> byCode = new Hashtable<Integer, Format>();
    private final Hashtable<String, Format> byName = new Hashtable<String, Format>();
    private boolean docSupported = true, excelSupported = true, pdfSupported = true;

    private FormatHash() {
        Format[] all = {
            new Format(0, "TIFF_UNCOMPRESSED", "tif", "tiff"), new Format(1, "BMP_UNCOMPRESSED", "bmp"),
            new Format(2, "BMP_COMPRESSED"), new Format(3, "GIF", "gif"), new Format(4, "GIF_INTERLACED"),
            new Format(7, "TIFF_HUFFMAN"), new Format(8, "TIFF_G3_FAX"), new Format(9, "TIFF_LZW"),
            new Format(10, "TIFF_G4_FAX"), new Format(13, "JPEG", "jpg", "jpeg"), new Format(16, "TIFF_PACK"),
            new Format(17, "TIFF_2D"), new Format(20, "AFP"), new Format(21, "PTOCA"), new Format(22, "MMR"),
            new Format(23, "JPEG2000"), new Format(24, "IOCA"), new Format(38, "ASCII", "txt"),
            new Format(40, "TIFF_JPEG"), new Format(43, "PNG", "png"), new Format(46, "TIFF_ABIC"),
            new Format(47, "TIFF_ABIC_BW"), new Format(49, "MODCA"), new Format(51, "TIFF_CMYK"),
            new Format(57, "PCL_5"), new Format(59, "PDF", "pdf"), new Format(66, "TIFF_JBIG"),
            new Format(67, "TIFF_G4_FAX_FO"), new Format(73, "TIFF_G4_FAX_STRIP"), new Format(76, "PCL_6"),
            new Format(82, "HTML"), new Format(84, "XLS"), new Format(86, "DOC"), new Format(93, "DOCX"),
            new Format(95, "XLSX"),
        };
        for (Format f : all) {
            byCode.put(f.getFormatCode(), f);
            byName.put(f.getFormatName(), f);
        }
    }

    public static FormatHash getInstance() {
        return INSTANCE;
    }

    /** Never null: an unknown code gives a format named UNKNOWN. */
    public Format getFormat(int code) {
        Format f = byCode.get(code);
        return f != null ? f : new Format(code, "UNKNOWN");
    }

    /** Null for an unknown name (case does not matter). */
    public Format getFormat(String name) {
        return name == null ? null : byName.get(name.trim().toUpperCase(Locale.ROOT));
    }

    public String getFormatName(int code) {
        return getFormat(code).getFormatName();
    }

    /** -24 for an unknown name. */
    public int getFormatCode(String name) {
        Format f = getFormat(name);
        return f != null ? f.getFormatCode() : -24;
    }

    public boolean isVectorFormat(int code) {
        return getFormat(code).isVectorFormat();
    }

    /** Extensions (lower case, no dot) of the formats that can be opened. */
    public String[] getKnownExtensions() {
        List<String> l = new ArrayList<String>();
        for (Format f : byCode.values())
            for (String e : f.extensions)
                l.add(e);
        return l.toArray(new String[l.size()]);
    }

    public boolean isDocSupported() { return docSupported; }
    public void setDocSupported(boolean b) { docSupported = b; }
    public boolean isExcelSupported() { return excelSupported; }
    public void setExcelSupported(boolean b) { excelSupported = b; }
    public boolean isPDFSupported() { return pdfSupported; }
    public void setPDFSupported(boolean b) { pdfSupported = b; }
}
