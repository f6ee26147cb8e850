package com.quanelix.common.components.print;

import Snow.Snowbnd;

import com.quanelix.common.transport.DocumentInfo;
import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.ImageUtils;
import com.quanelix.common.utils.Logger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.JobAttributes;
import java.awt.PrintJob;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;

/**
 * Class handles all printing activities including page breaks.
 */
public class Print 
{     
    private String fileName;
    private byte[] fileBytes;
    private Frame frame;
    private Component imagePanel;
    private Object CURRENT_TYPE = null;
    private Object FILENAME_TYPE = new Object();
    private Object BYTEARRAY_TYPE = new Object();
    protected Snowbnd printSnowImage = new Snowbnd();        // store image to be printed    
    protected boolean isApplet = true;
    protected String customCoverPageLabel;
    
    // constant for conversion between s7x and java2d point
    public static final int S72_POINTS_PER_INCH = 72;
    
    /**
     * printedPageGeometry is set before EACH call to prePrintPaint.
     * You may use it to determine size and offset of printed page
     * and convert between screen and size coordinates
     */
    protected PrintedPageGeometry printedPageGeometry;
    
    protected static final Logger gLogger = Logger.getInstance();
    
    /*
     * Should the printing classes rotate landscape images
     * when the paper is in portrait orientation.
     */
    private boolean mAutoDetectLandscape = false;
    
    /**
     * Creates the print helper.
     *
     * @param imagePanel     parent panel to snow viewer
     * @param frame          parent frame
     * @param autoDetectLandscape whether or not landscape documents
     *                             should be rotated
     */
    public Print(Component imagePanel, Frame frame,
            boolean autoDetectLandscape) {
        this.imagePanel = imagePanel;
        this.frame = frame;
        mAutoDetectLandscape = autoDetectLandscape;
    }     
    
    /**
     * Set an image filename for viewing
     *
     * @param fileName name of file to set for the viewer
     */
    public void setFile(String fileName) {
        this.CURRENT_TYPE = FILENAME_TYPE;
        this.fileName = fileName;
    }
           
    /**
     * Show error messages.
     *
     * @param message message to show
     */
    public void showError(String message) {    
    } 
    
    /**
     * Set byte array to be used for viewing.
     *
     * @param fileBytes byte array to use for viewing
     */
    public void setFile(byte[] fileBytes) {
        this.CURRENT_TYPE = BYTEARRAY_TYPE;
        this.fileBytes = fileBytes;
    }
        
    /**
     * Helper method used to get a page
     *
     * @param documentKey document key to get page from
     * @param pageIndex number of page to retrieve
     *
     * @return image representing requested page
     */
    public Snowbnd getPage(String documentKey, int pageIndex) {
        // The type markers are compared by identity. Whichever setFile was called last decides the
        // source.
        if (CURRENT_TYPE == FILENAME_TYPE) {
            return getPageFileName(documentKey, pageIndex);
        } else if (CURRENT_TYPE == BYTEARRAY_TYPE) {
            return getPageFileBytes(pageIndex);
        }
        // Returns null if neither setFile method has been called.
        return null;
    }
    
    /*
     * Helper method to get a page based on byte array
     *
     * @param pageNum number of page to retrieve 
     *
     * @return image representing reqested page
     */
    private Snowbnd getPageFileBytes(int pageNum) {
        Snowbnd snowPage = new Snowbnd();
        snowPage.IMG_decompress_bitmap(new DataInputStream(new ByteArrayInputStream(fileBytes)), pageNum);
        return snowPage;
    }
    
    /*
     * Helper method to get a page based on filename
     *
     * @param filename file name to get page from
     * @param pageNum page number to get
     *
     * @returns image representing desired page
     */
    private Snowbnd getPageFileName(String filename, int pageNum) {
        Snowbnd snowPage = new Snowbnd();
        snowPage.IMG_decompress_bitmap(filename, pageNum);
        return snowPage;
    }

    /**
     * Hook for printing a custom cover page; does nothing by default.
     *
     * @param pg                 graphics to draw on
     * @param documentName       name of document to print on cover page
     * @param numPagesPrinted    number of pages to submit to printer
     */
    protected void printCoverPage(Graphics pg, String documentName, int numPagesPrinted) {        
    }
    
    /**
     * Method used for page notes when printing with Java 2D.
     *
     * @param pageNum page number, 0-based.
     * @param format  PageFormat
     * @param resolution resolution of discrete data.
     * @param pg  Graphics Object
     * @param notesData byte array of the notes data.
     */
    protected void printDocumentNotes2D(int pageNum, PageFormat format,int resolution,Graphics pg,byte [] notesData){

    }
    
    /**
     * Method used for page notes when printing with a PrintJob.
     *
     * @param pageNum notes page number, 0-based.
     * @param pj  PrintJob
     * @param resolution resolution of discrete data.
     * @param notesData byte array of the notes data.
     */
    protected void printDocumentNotes1D(int pageNum, PrintJob pj, int resolution,byte [] notesData){

    }

    /**
     * Method used for setting custom cover page label
     *
     * @param coverLabel label value to show on cover page
     */
    protected void setCoverPageLabel(String coverLabel){
        customCoverPageLabel = coverLabel;
    }

    /**
     * Method used to get total number of pages of a document.
     *
     * @param clientInstanceId the client instance id
     * @param documentId          ID of object
     * @return page count
     */
    protected int getPageCount(String clientInstanceId, String documentId) {
        return 0;
    }

    /**
     * Used for update of status label during print method
     *
     * @param currentPageNum current page index to be printed
     * @param numTotalPages number indicator of total number of pages
     */
    protected void showStatus(int currentPageNum, int numTotalPages)
    { 
    }
    
    /**
     * Used for setting status of print dialog when
     * printing is completed
     */
    protected void showPrintingCompleted()
    { 
    }

    // Creates a document set based on the current file name.
    private DocumentInfo[] getDefaultDocumentSet()
    {
        DocumentInfo[] retVal = new DocumentInfo[1];
        // The file name serves as both id and display name. In file-name mode getPage uses the
        // document id as the path.
        retVal[0] = new DocumentInfo(fileName, fileName);
        return retVal;
    }

    /**
     * This is the main method that controls the printing process.
     * @param startPage  0 based starting page number
     * @param endPage  0 based ending page number
     * @param complexPageSet
     *                  an array of ints representing page numbers to be printed
     * @param documentSet the set of documents to be printed
     * @param resolution  specified resolution for printing
     * @param printUsing2D true if SnowPrintable method is used. Otherwise, false when SnowPrintThread is used.
     * @param jobName  A String specifying the title of the Print Dialog window.
     * @param forbiddenPrinterNames
     *                  String array of forbidden printer names (see <code>printerIsForbidden</code>)
     * @param nativePrinting
     *                  true if the native printing method should be attempted
     * @param clientInstanceId
     *                  the client instance id
     * @param withNotes
     *                  a flag indicating if the document notes should be printed
     * @param notesOnly
     *                  a flag indication if only the document notes should be printed
     */
    public void print(int startPage, int endPage, int[] complexPageSet, DocumentInfo[] documentSet, int resolution,
            String jobName, boolean printUsing2D, String[] forbiddenPrinterNames, boolean nativePrinting,
            String clientInstanceId, boolean withNotes, boolean notesOnly) {

        boolean nativePrintingSuccess = false;
        if (nativePrinting) {
            nativePrintingSuccess =  printNatively(
                    startPage,
                    endPage,
                    complexPageSet,
                    documentSet,
                    resolution,
                    jobName,
                    forbiddenPrinterNames);
        }

        // The fallback runs when native printing was not requested or printNatively returned
        // false, which is the default.
        if (!nativePrintingSuccess) {
            // Sets with two or more documents always use the PrintJob path, because SnowPrintable
            // prints only the first document. A null set stands for the default set of one.
            if (printUsing2D && (documentSet == null || documentSet.length < 2)) {
                print2D(
                        startPage,
                        endPage,
                        complexPageSet,
                        documentSet,
                        resolution,
                        jobName,
                        forbiddenPrinterNames,
                        withNotes,
                        notesOnly);
            } else {
                print1D(
                        startPage,
                        endPage,
                        complexPageSet,
                        documentSet,
                        resolution,
                        jobName,
                        clientInstanceId,
                        withNotes,
                        notesOnly);
            }
        }
    }
    
    /**
     * Native printing is disabled by default. To have this feature active,
     * overwrite this method and return true and implement the PrintJob attributes
     *
     * @param startPage  0 based starting page number
     * @param endPage  0 based ending page number
     * @param complexPageSet an array of ints representing page amounts to be printed
     * @param documentSet the set of documents to be printed
     * @param resolution  specified resolution for printing
     * @param jobName  A String specifying the title of the Print Dialog window.
     * @param forbiddenPrinterNames
     *                  String array of forbidden printer names (see <code>printerIsForbidden</code>)
     *
     * @return <code>true</code> if native printing was successful.  Returns false so that code
     *   falls back to previous print methods.
     */
    public boolean printNatively(int startPage, int endPage, int[] complexPageSet,
        DocumentInfo[] documentSet, int resolution, String jobName, String[] forbiddenPrinterNames)
    {
        return false;
    }
    
    /**
     * Method used to tell whether a cover page is printed.
     *
     * @return false by default.
     */
    public boolean hasCoverPage(){
        return false;
    }
    
    /**
     * Method used for page notes.
     *
     * @return the notes data, null by default
     */
    public byte[] getNotesData(){
        return null;
    }
    
    /**
     * A poor man's test for printing PCL files.
     */
    public void printPclFile(File pFileHandle)
    {
        DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;

        byte[] theData = null;

        try {
            theData = ClientServerIO.getFileBytes(pFileHandle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

        PrintService[] pservices = PrintServiceLookup.lookupPrintServices(
            flavor, aset);

        // Every service that accepts the autosensed flavor is listed on standard output, with its
        // attribute names, before anything is printed.
        for (int j = 0; j < pservices.length; j++) {
            System.out.println("pservice = " + pservices[j]);
            PrintServiceAttributeSet psas =
                pservices[j].getAttributes();
            Attribute[] attributes =
                psas.toArray();
            for (int i = 0; i < attributes.length; i++) {
                System.out.println("    attribute = " +
                    attributes[i].getName());
            }

            System.out.println();
        }

        // With no matching service this throws instead of returning quietly.
        if (pservices.length == 0) {
            throw new IllegalArgumentException("No print services defined " +
                "for DocFlavor " );
        }

        if (pservices.length > 0) {
            // The first matching service is used, with an empty attribute set.
            DocPrintJob pj = pservices[0].createPrintJob();

            Doc doc = new InputStreamDoc(theData, flavor);

            try {
                pj.print(doc, aset);
            } catch (PrintException e) {
                e.printStackTrace();
            }
        }
    }

    private void printUsingPclFromServer(int startPage, int endPage, int[] complexPageSet,
        DocumentInfo[] documentSet, int resolution, String jobName, String[] forbiddenPrinterNames)
    {
    }

    /**
     * Prints in the background using a PrintJob and SnowPrintThread.
     * 
     * @param startPage  0 based starting page number
     * @param endPage  0 based ending page number
     * @param complexPageSet
     *                  an array of ints that represent the pages to print
     * @param documentSet the set of documents to be printed
     * @param resolution  specified resolution for printing
     * @param jobName  A String specifying the title of the Print Dialog window.
     * @param clientInstanceId
     *                  the client instance id
     * @param withNotes
     *                  a flag indicating if the document notes should be printed
     * @param onlyNotes
     *                  a flag indication if only the document notes should be printed
     */
    private void print1D(int startPage, int endPage, int[] complexPageSet, DocumentInfo[] documentSet,
        int resolution, String jobName, String clientInstanceId, boolean withNotes,boolean onlyNotes) {

        if (documentSet == null) {
            documentSet = getDefaultDocumentSet();
        }

        PrintJob pjob = null;
        try {
            JobAttributes jobAttr = new JobAttributes();
            // JobAttributes page numbers are 1-based, so 0-based pages 0 to 4 become 1 to 5.
            jobAttr.setFromPage(startPage + 1);
            jobAttr.setToPage(endPage + 1);

            pjob = imagePanel.getToolkit().getPrintJob(frame, jobName, jobAttr, null);

            // use the page range chosen in the dialog
            endPage = jobAttr.getPageRanges()[0][1] - 1;
            // The range chosen in the dialog replaces the caller's range, converted back to
            // 0-based. Only the first range is used, so a dialog selection of several ranges
            // prints just the first.
            startPage = jobAttr.getPageRanges()[0][0] - 1;
        } catch (Throwable t) {
            // If creating the job with attributes throws, the job is requested again without them.
            // In that case the caller's startPage and endPage are kept unchanged.
            gLogger.log(Logger.FINEST, "First attept at creating Print Job yielded: "
                    + t.getMessage() + ". Trying again...");

            // Second attempt without job attributes.
            pjob = imagePanel.getToolkit().getPrintJob(frame, jobName, null);
        }

        byte[] notesData = null;
        if (withNotes || onlyNotes){
            notesData = getNotesData();
        }

        SnowPrintThread printThread = new SnowPrintThread(pjob, startPage, endPage, complexPageSet,
            documentSet, resolution, hasCoverPage(), notesData, clientInstanceId,onlyNotes);
        printThread.setPriority(Thread.NORM_PRIORITY);

        printThread.start();        
    }
    
    /** 
     * This method thread class for printing in the background. 
     */
    class SnowPrintThread extends Thread {
        private PrintJob pjob;
        private int resolution;
        private int startPage;
        private int endPage;
        private int[] complexPageSet;
        private DocumentInfo[] documentSet;
        private boolean coverPage;
        private byte[] notesData;
        private String clientInstanceId;
        private int numNotesPages = 0;
        private boolean onlyNotes = false;

        SnowPrintThread(PrintJob printJob, int startPage, int endPage, int[] printThesePages,
            DocumentInfo[] documentSet, int resolution, boolean coverPage, byte[] notesData,
            String clientInstanceId, boolean onlyNotes) {
            this.pjob = printJob;
            this.coverPage = coverPage;
            this.startPage = startPage;
            this.endPage = endPage;
            this.complexPageSet = printThesePages;
            this.clientInstanceId = clientInstanceId;
            this.documentSet = documentSet;
            this.resolution = resolution;
            this.notesData = notesData;
            this.onlyNotes = onlyNotes;
                    
            if (notesData != null){
                // The notes are laid out once here. The same count is used for every document in
                // the set.
                numNotesPages = getNotesPageCount(notesData);
            }
        }

        private int getTotalPagesToPrint(String documentId, String clientInstanceId){
            int retVal = 0;
            // For a multi-document set the page count comes from getPageCount, which returns 0
            // unless overridden, so only notes pages would be counted.
            if (documentSet.length == 1) {
                if (complexPageSet != null) {
                    retVal = complexPageSet.length;
                } else {
                    retVal = endPage - startPage + 1;
                }
            } else {
                // Gets the page count for the specified document.
                retVal = getPageCount(clientInstanceId, documentId);
            }

            // Only the notes pages are printed.
            if (onlyNotes){
                // Only notes pages are printed, so image pages are dropped from the total.
                retVal = 0;
            }

            // The total includes notes pages. For example, pages 2 to 5 with 2 notes pages gives 4
            // + 2 = 6.
            return retVal + numNotesPages;
        }

        private int getPageIndexFromRangeIndex(int rangeIndex){
            if (documentSet.length > 1) {
                return rangeIndex;
            } else if (complexPageSet != null) {
                // Entries of complexPageSet are 0-based page numbers, not offsets from startPage.
                return complexPageSet[rangeIndex];
            } else {
                // For example, startPage 3 and rangeIndex 2 give page 5.
                return startPage + rangeIndex;
            }
        }

        /** 
         * This method is an override of Thread method
         */
        public void run() {
            // pjob is null when no print job could be created, for example when the dialog was
            // cancelled. In that case nothing is printed and showPrintingCompleted is not called.
            if (pjob == null) {
                return;
            }
            
            int rangeIndex;
            int documentIndex;

            try {
                for (documentIndex = 0; documentIndex < documentSet.length; documentIndex++) {                   
                    // Gets the total pages needed for the specified document.
                    int totalPageCount = getTotalPagesToPrint(documentSet[documentIndex].getDocumentId(),
                                clientInstanceId);


                    if (coverPage) { // Cover page
                        printCoverPage(pjob.getGraphics(), documentSet[documentIndex].getDisplayName(),
                                totalPageCount);
                    } // if coverPage

                    // Notes pages are printed again for each document in the set, after that
                    // document's cover page.
                    for (int notesPageIndex = 0; notesPageIndex < numNotesPages; notesPageIndex++) {
                        printDocumentNotes1D(notesPageIndex, pjob, resolution,notesData);
                    }

                    // The bound leaves out the notes pages already added to totalPageCount.
                    // showStatus still reports progress against the total that includes them.
                    for (rangeIndex = 0; rangeIndex < totalPageCount - numNotesPages && !onlyNotes; rangeIndex++) {
                        
                        showStatus(rangeIndex, totalPageCount);

                        // Map the iteration index to a document index
                        int pageIndex = getPageIndexFromRangeIndex(rangeIndex);
                        
                        printSnowImage = getPage(documentSet[documentIndex].getDocumentId(), pageIndex);

                        /*
                         * printerIsLandscape <code>true</code> if
                         * pix image is wider than it is tall and the printer paper
                         * setting is Portrait.  <code>false</code>, otherwise.
                         */
                        boolean printerIsLandscape = false;

                        Dimension pageSize = pjob.getPageDimension();
                        /*
                         * should we detect if the page needs to be printed in landscape?
                         */
                        if (autoDetectLandscape()){
                            // The image is rotated only when the paper is portrait and the page
                            // image is wider than it is tall. A landscape image on landscape paper
                            // is left as is.
                            if (pageSize.getHeight() > pageSize.getWidth() &&
                            printSnowImage.getWidth() > printSnowImage.getHeight()) {
                                printerIsLandscape = true;
                            }
                        }

                        // If the printerIsLandscape rotate the image 270
                        if (printerIsLandscape) {
                            printSnowImage.IMG_rotate_bitmap(27000);
                        }

                        // check to see if we need to filter the image
                        // for lower density
                        ImageUtils.adjustForXYDPI(printSnowImage);
                        
                        if (printSnowImage != null) {
                            if (printSnowImage.getBitsPerPixel() == 1) {
                                printSnowImage.alias = 0;  // cut down on the filtering
                            }
                        }                   

                        gLogger.log(Logger.FINEST, "Printing page " + (pageIndex + 1));

                        if ((pjob != null) && (printSnowImage != null)){
                            Graphics pg = pjob.getGraphics();
                            if (pg != null) {
                                printedPageGeometry = PrintedPageGeometry.
                                        getOneDimensionalGeometry(pjob, printSnowImage, resolution);
                                prePrintPaint(pg, pageIndex);                                       
                                // Offsets are multiplied before the integer division by 72. For
                                // example, an xs_offset of 36 at resolution 300 gives 36*300/72 =
                                // 150. The last argument gives 300*72/300 = 72 when sres equals
                                // resolution.
                                printSnowImage.IMG_print_bitmap(pg,
                                    printedPageGeometry.xs + printedPageGeometry.xs_offset * resolution / S72_POINTS_PER_INCH,
                                    printedPageGeometry.ys + printedPageGeometry.ys_offset * resolution / S72_POINTS_PER_INCH,
                                    printedPageGeometry.width,
                                    printedPageGeometry.height, 
                                    resolution * S72_POINTS_PER_INCH / printedPageGeometry.sres);

                                // If the printerIsLandscape rotate the image 90
                                if (printerIsLandscape) {
                                    // This undoes the earlier 270 rotation before postPrintPaint
                                    // runs, which gets isRotated to tell where the image was
                                    // drawn.
                                    printSnowImage.IMG_rotate_bitmap(9000);
                                }

                                postPrintPaint(pg, pageIndex, documentSet[documentIndex].getDocumentId(), printerIsLandscape);
                                // Disposing the page graphics of a PrintJob sends that page to the
                                // printer, so this must come after postPrintPaint has finished
                                // drawing.
                                pg.finalize();
                            } // if pg != null
                        }
                        
                        if (printSnowImage != null) {
                            // The page image is not reused after this page, unlike the cache in
                            // SnowPrintable.
                            printSnowImage.finalize();
                        }										
                    } // end page loop
                }

                // The job is ended only after all documents. If an exception is thrown, it is only
                // logged and the job is not ended here.
                pjob.end();
                
                showPrintingCompleted();
            } catch(Exception e) {
                gLogger.printStackTrace(e);
            }
        }
    }
    
    /**
     * Method used for drawing with the <code>Graphics</code> object. It is called
     * before the image is printed on the page.
     *
     * @param g graphics to use for drawing on the image
     * @param pageNumber 0-based page number
     */
    protected void prePrintPaint(Graphics g, int pageNumber) {
    }
    
    /**
     * Method used for drawing with the <code>Graphics</code> object over the image. This is
     * the final call at the end of printing the current page. Use this method
     * and do all the necessary tear down work.
     *
     * @param g graphics to use for drawing on the image
     * @param pageNumber page number in the document starting at 0
     * @param documentId Id of document currently in viewer
     * @param isRotated If the image was rotated for landscape printing.
     */
    protected void postPrintPaint(Graphics g, int pageNumber, String documentId, boolean isRotated) {
    }

    /**
     * Class that implements a Printable and Pageable interfaces for printing.
     */
    class SnowPrintable implements Printable, Pageable
    {
        private int cachedPageIndex = -99;
        private String cachedDocumentId = null;

        private int resolution;

        private PrinterJob printerJob;

        private int startPage;
        private int endPage;
        private int[] complexPageSet;
        private DocumentInfo[] documentSet;
        private String jobName;
        int pagesOfNotes = 0;
        byte[] notesHtmlData = null;
        private boolean onlyNotes = false;
        
        public SnowPrintable(PrinterJob printerJob, int startPage, int endPage, 
            int[] complexPageSet, DocumentInfo[] documentSet, int resolution, String jobName,
            byte[] notesData,boolean onlyNotes)
        {
            this.startPage = startPage;
            this.endPage = endPage;
            this.resolution = resolution;
            this.complexPageSet = complexPageSet;
            this.documentSet = documentSet;
            this.printerJob = printerJob;
            this.jobName = jobName;

            this.notesHtmlData = notesData;

            this.onlyNotes = onlyNotes;
        }

        public Printable getPrintable(int pageIndex) 
                throws IndexOutOfBoundsException {

            // This always returns this object because it implements
            // both the Printable and Pageable interface.
            return this;
        }

        public int getNumberOfPages() {
            int retVal = 0;
            // Notes pages and onlyNotes count alike for a complex page set and a range.
            if (complexPageSet != null) {
                retVal = complexPageSet.length;
            } else {
                retVal = endPage - startPage + 1;
            }

            if(onlyNotes){
                retVal = 0;
            }

            if (notesHtmlData != null){
                int localPagesOfNotes = getNotesPageCount(notesHtmlData);

                if (localPagesOfNotes > 0){
                    pagesOfNotes = localPagesOfNotes;
                    retVal += pagesOfNotes;
                }
            }
            return retVal;
        }

        public PageFormat getPageFormat(int pageIndex) 
                throws IndexOutOfBoundsException {
            // Every page uses the job's default page format, whatever the page index.
            return printerJob.defaultPage();
        }

        private int getPageIndexFromRangeIndex(int rangeIndex){
            if (documentSet.length > 1) {
                return rangeIndex;
            } else if (complexPageSet != null) {
                // Entries of complexPageSet are 0-based page numbers, not offsets from startPage.
                return complexPageSet[rangeIndex];
            } else {
                return startPage + rangeIndex;
            }
        }

        /**
         * Print a page to Graphics Object.
         *
         * @param pg
         *      The Graphics Object.
         * @param pageFormat
         *      The PageFormat Object.
         * @param jobIndex
         *      The index of the page in the job; notes pages come first.
         *
         * @return
         *      An <code>int</code> specifying the result of the print.
         */
        public int print(Graphics pg, PageFormat pageFormat, int jobIndex) {
            int retVal = -1;
         
            int documentIndex;
            // getNumberOfPages() also sets pagesOfNotes as a side effect. It has to run before the
            // pagesOfNotes comparison below, or the first call would see 0 notes pages.
            int totalPageCount = getNumberOfPages();

            // Notes pages come first in the job. For example, with 2 notes pages and 3 image
            // pages, job indexes 0 and 1 print notes and 2 to 4 print images.
            if (jobIndex < pagesOfNotes ) {
                //Print Document Notes
                retVal = Printable.PAGE_EXISTS;
                // The notes bytes are fetched again from getNotesData() here rather than taken
                // from notesHtmlData.
                byte notesData [] = getNotesData();
                printDocumentNotes2D(jobIndex, pageFormat, resolution, pg, notesData);

            } else { // Print each rasterized page.
                // After this shift, jobIndex counts image pages only. In the example above, job
                // index 4 becomes image index 2.
                jobIndex -= pagesOfNotes;
                imagePage:
                {
                    // Only the first document of the set is printed here. print() chooses this
                    // path only for sets with fewer than two documents.
                    documentIndex = 0;

                    // Returning NO_SUCH_PAGE is what ends the job. With 5 pages in total and 2 of
                    // them notes, image index 3 or more stops printing. onlyNotes stops at the
                    // first image page.
                    if((onlyNotes) || jobIndex >=(totalPageCount - pagesOfNotes)  ){
                         showPrintingCompleted();
                         retVal =  Printable.NO_SUCH_PAGE;
                         break imagePage;

                    }

                    showStatus(jobIndex, totalPageCount);

                    // Map the iteration index to a document index
                    int pageIndex = getPageIndexFromRangeIndex(jobIndex); // Select file from multi-doc set.


                    // The Java 2D printing system may call print() several times for the same
                    // page, so the decompressed page is kept and reused while the document id and
                    // page index stay the same. For this reason every change made to
                    // printSnowImage below (rotation, crop) must be undone before returning.
                    if (!documentSet[documentIndex].getDocumentId().equals(cachedDocumentId) ||
                        cachedPageIndex != pageIndex) {
                        printSnowImage = getPage(documentSet[documentIndex].getDocumentId(), pageIndex);
                        cachedDocumentId = documentSet[documentIndex].getDocumentId();
                        cachedPageIndex = pageIndex;
                    }

                    boolean printerIsLandscape = false;                    

                     /*
                       Portrait to landscape auto detection code
                       Checks if Printer Paper is set to Portrait while
                       the pix image is wider than it is tall.
                        If so, printerIsLandscape is set to true.
                        Later, through out the code, printerIsLandscape
                        triggers landscape printing.
                    */
                    if (autoDetectLandscape()){
                        if (pageFormat.getHeight() > pageFormat.getWidth() &&
                                printSnowImage.getWidth() > printSnowImage.getHeight()) {
                            printerIsLandscape = true;
                          }
                    }
                                                           
                    // If the printerIsLandscape rotate the image 270
                    if (printerIsLandscape) {
                        printSnowImage.IMG_rotate_bitmap(27000);
                    }

                    // Vector images are printed without cropping; the crop is restored afterwards.
                    int crop_xs = printSnowImage.dis_crop_xs;
                    int crop_ys = printSnowImage.dis_crop_ys;
                    int crop_xe = printSnowImage.dis_crop_xe;
                    int crop_ye = printSnowImage.dis_crop_ye;
                    if(printSnowImage.decomp_vect){                        
                        // The crop covers the whole image for vector pages, so nothing is cut off
                        // on paper. The saved values above are restored after printing.
                        printSnowImage.dis_crop_xs = 0;
                        printSnowImage.dis_crop_ys = 0;
                        printSnowImage.dis_crop_xe = printSnowImage.getWidth();
                        printSnowImage.dis_crop_ye = printSnowImage.getHeight();
                    }
                    // check to see if we need to filter the image
                    // for lower density
                    ImageUtils.adjustForXYDPI(printSnowImage);
                    if (printSnowImage.getBitsPerPixel() == 1) {
                        printSnowImage.alias = 0;  // cut down on the filtering
                    }

                    gLogger.log(Logger.FINEST, "Printing page " + (pageIndex + 1));

                    if (pg != null) {
                        printedPageGeometry = PrintedPageGeometry.
                                getTwoDimensionalGeometry(pageFormat, printSnowImage, resolution);                        

                        // Where on the paper to start the image
                        int xStart = printedPageGeometry.xs +
                                printedPageGeometry.xs_offset * resolution / S72_POINTS_PER_INCH;
                        int yStart = printedPageGeometry.ys +
                                printedPageGeometry.ys_offset * resolution / S72_POINTS_PER_INCH;


                        prePrintPaint(pg, pageIndex);

                        printSnowImage.IMG_print_bitmap(pg,
                                xStart,
                                yStart,
                                printedPageGeometry.width,
                                printedPageGeometry.height,
                                resolution * S72_POINTS_PER_INCH / printedPageGeometry.sres);

                        // If the printerIsLandscape rotate the image 90
                        if (printerIsLandscape) {
                            // Together with the earlier 270 rotation this makes a full turn, so
                            // the cached image is back in its original orientation if print() is
                            // called again for this page.
                            printSnowImage.IMG_rotate_bitmap(9000);
                        }

                        postPrintPaint(pg, pageIndex, documentSet[documentIndex].getDocumentId(), printerIsLandscape);
                    } // if pg != null
                    
                    // The original crop values are put back so a cached vector page starts from
                    // the same crop on the next call for this page.
                    if(printSnowImage.decomp_vect){
                        printSnowImage.dis_crop_xs = crop_xs;
                        printSnowImage.dis_crop_ys = crop_ys;
                        printSnowImage.dis_crop_xe = crop_xe;
                        printSnowImage.dis_crop_ye = crop_ye;
                    }

                    retVal = Printable.PAGE_EXISTS;
                }
            }
            return retVal;

        } //print
    } //SnowPrintable

    /**
     * For setting accurate ascii printing defaults.
     */
    private static void configureAsciiPrinting(Snowbnd snow){
        
        // getNotesPageCount lays out notes with these settings, so changing any of them changes
        // the notes page count used for page numbering in both print paths.
        int xdpi = 600;
        int ydpi = 600;
        int leftMargin = 1000;
        int rightMargin = 1000;
        int topMargin = 750;
        int bottomMargin = 0;
        int tabStop = 8;
        int pageWidth = 8500;
        int pageHeight = 11000;
        int pointSize = -1;
        int charsPerLine = 80;
        int linesPerPage = 60;
        int lineSpacing = 0;
        int charSpacing = 0;
        boolean weight = false;
        boolean italic = false;
        String typeFace = "Courier";

        // Assigns ASCII print s7x object attributes.
        snow.IMGLOW_set_ascii_attributes(xdpi, ydpi,
            leftMargin, rightMargin, topMargin, bottomMargin, tabStop, pageWidth,
            pageHeight, pointSize, charsPerLine, linesPerPage, weight, italic, typeFace,
            lineSpacing, charSpacing);
    }

    private int getNotesPageCount(byte [] pNotesData){
        // A separate Snowbnd is used so that counting notes pages leaves printSnowImage untouched.
        Snowbnd snow = new Snowbnd();
        configureAsciiPrinting(snow);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(pNotesData));
        return snow.IMGLOW_get_pages(dis);
    }

    /**
     * Prints using the Java 2D printing API.
     * @param startPage  0 based starting page number
     * @param endPage  0 based ending page number
     * @param complexPageSet
     *                  an array of ints that represent the pages to print
     * @param documentSet the set of documents to be printed
     * @param resolution  specified resolution for printing
     * @param jobName  A String specifying the title of the Print Dialog window.
     * @param forbiddenPrinterNames
     *                  String array of forbidden printer names (see <code>printerIsForbidden</code>)
     * @param withNotes
     *                  a flag indicating if the document notes should be printed
     * @param notesOnly
     *                  a flag indication if only the document notes should be printed
     *
     */
    private void print2D(int startPage, int endPage, int[] complexPageSet,
        DocumentInfo[] documentSet, int resolution, String jobName, String[] forbiddenPrinterNames,
        boolean withNotes, boolean notesOnly) {

        if (documentSet == null) {
            documentSet = getDefaultDocumentSet();
        }

        PrinterJob job = PrinterJob.getPrinterJob();
        byte[] notesData = null;
        if (withNotes || notesOnly){
            notesData = getNotesData();
        }

        if (job != null) { // Make sure printer job was obtained.
            
            job.setJobName(jobName);

            SnowPrintable snowPrint = new SnowPrintable(job, startPage, endPage, complexPageSet,
                documentSet, resolution, jobName, notesData,notesOnly);
            job.setPageable(snowPrint);
            boolean doneWithDialog = false;
            // The dialog is shown again when a forbidden printer is chosen or printing throws a
            // PrinterException. The loop ends only on cancel or on a successful print.
            while (!doneWithDialog) {
                if (job.printDialog()) {
                    // The check runs after the dialog, because only then is the chosen print
                    // service known. showError does nothing unless overridden.
                    if (printerIsForbidden(job.getPrintService().getName(), forbiddenPrinterNames)) {
                        showError("Viewer is configured not to print to the specified printer.");
                    } else {					
						
                        // After this call the job keeps asking for pages until print() returns
                        // NO_SUCH_PAGE, so the range check in print() is what stops printing.
                        job.setPrintable(snowPrint);
                        
                        try {
                            job.print();
                            doneWithDialog = true;
                        } catch (PrinterException pe) {
                            pe.printStackTrace();
                        }
                    }
                } else {
                    doneWithDialog = true;
                }
            }
        }
    }
       
    /**
     * @return true if this method has been configured to use heuristics
     *   to change the direction of landscape documents and
     *   <code>false</code> otherwise
     */
    protected boolean autoDetectLandscape(){
    	return mAutoDetectLandscape;
    }

    /**
     * Method used to get the display name of the document.
     *
     * @return the display name, null by default
     */
    public String getDocumentDisplayName(){
        return null;
    }
    
    /**
     * Checks the printer name against a list of printers
     * that the viewer is not allowed to print to.
     * The comparison ignores case and surrounding whitespace.
     *
     * @param printerName, String printer name
     * @param forbiddenPrinterNames, the names of forbidden printers
     * @return true if the viewer may not print to the printer and false if it may.
     */
    protected boolean printerIsForbidden(String printerName, String[] forbiddenPrinterNames) {
    	// A null list forbids no printer.
    	if (forbiddenPrinterNames == null) {
    		return false;
    	}

        for (int index = 0; index < forbiddenPrinterNames.length; index++) {
            // The match ignores case and surrounding whitespace, so " Lab Printer " matches "lab
            // printer".
            if (forbiddenPrinterNames[index].trim().equalsIgnoreCase(printerName.trim())) {
                return true;
            }
        }
        return false;
    }
}
