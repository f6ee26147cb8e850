/*
 * Shows one page as a thumbnail panel: a page image is rendered to a small buffered image by one
 * of the createThumb, updateThumbImage or updateThumb paths, then handed to setPaintImage, which
 * swaps the loading animation for the image. A zoom rectangle is kept both as fractions of the
 * image (mLastZoomRectApplied) and as panel pixels (thumbZoomRect*), and setZoomRect converts the
 * first into the second using the current image size and centering. paintComponent layers the
 * background, the centered image or a loading placeholder, the annotation mask, the viewed and
 * zoom borders, the manipulation border and the attached overlay. Colors, placeholder images and
 * the loading icon are static and shared by every panel, so their setters affect all thumbnails.
 */
package com.quanelix.common.components;

import Snow.ErrorCodes;
import Snow.FormatHash;
import Snow.Snowbnd;

import com.quanelix.common.utils.AssetManager;
import com.quanelix.common.utils.ImageUtils;
import com.quanelix.common.utils.Logger;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The <code>AwtImageThumbPanel</code> class is used to display a thumbnail of an image.
 */
public class AwtImageThumbPanel extends JPanel
{
    private static final Color SELECTED_PREVIEW_COLOR = new Color( 0, 0, 0xC0 );
    private static final float SELECTED_ALPHA = 0.3f;
    /**
     * Zoom rectangle as last requested, in fractions of the image, kept so it can be projected
     * again when a new paint image with another size arrives.
     */
    private DoubleRect mLastZoomRectApplied;
    private static final int CURRENTLY_VIEWED_THICKNESS = 3;
    private static final int ZOOM_THICKNESS = 2;
    private static final int SELECTED_FOR_MANIPULATION_THICKNESS = 3;
    private static final Color DEFAULT_MANIPULATED_COLOR = new Color( 61, 108, 192 );
    private static Color gManipulatedColor = DEFAULT_MANIPULATED_COLOR;
    private static Color gCurrentlyViewedColor;
    private static Color gImageBorderColor = Color.gray;
    private static Color gZoomBorderColor;
    private static final Color DEFAULT_BACKGROUND_COLOR = new Color( 238, 242, 251 );
    private static final Color DEFAULT_BORDER_COLOR = Color.black;
    /**
     * Static images and icon are set through the static setters and are read at paint or animation
     * time, so a later setter call is picked up by existing panels.
     */
    private static Image gLoadingImage;
    private static Image gPageNotFoundImage;
    private static ImageIcon gLoadingAnimationIcon;
    private Image mPaintImage;
    private int mPageIndex;
    private boolean mCurrentlyViewed = false;
    private boolean mSelectedForManipulation = false;
    private boolean hasAnnotation = false;
    private static Image gAnnotationMask;
    /**
     * Zoom rectangle in panel pixels, derived by setZoomRect or set directly by setZoomLocation,
     * and clamped further when painted.
     */
    private int thumbZoomRectX;
    private int thumbZoomRectY;
    private int thumbZoomRectWidth;
    private int thumbZoomRectHeight;
    private final AssetManager gAssets = AssetManager.getInstance();
    private Color backgroundColor = DEFAULT_BACKGROUND_COLOR;
    private Color borderColor = DEFAULT_BORDER_COLOR;
    private static Image gBlankImage;
    private JLabel mAnimatedPanel;
    private boolean attachedInPreview = false;

    protected static Image getPageNotFoundImage()
    {
        return gPageNotFoundImage;
    }

    protected static Image getBlankImage()
    {
        // Built lazily on first use and then shared: a white 93 by 125 indexed image used when
        // createThumb gets no image.
        if ( gBlankImage == null )
        {
            gBlankImage = new BufferedImage( 93, 125, BufferedImage.TYPE_BYTE_INDEXED );
            Graphics g = gBlankImage.getGraphics();
            g.setColor( Color.white );
            g.fillRect( 0, 0, gBlankImage.getWidth( null ), gBlankImage.getHeight( null ) );
        }
        return gBlankImage;
    }

    public AwtImageThumbPanel( Dimension size )
    {
        setSize( size );
        setPreferredSize( size );
        backgroundColor = gAssets.getColor( "thumbnails.thumbnail.background.color", DEFAULT_BACKGROUND_COLOR );
        borderColor = gAssets.getColor( "thumbnails.thumbnail.border.color", DEFAULT_BORDER_COLOR );
        setLayout( new BorderLayout() );
        // The label holds whatever icon setLoadingAnimation has stored so far; displayAnimation
        // reads the static again, so a later setLoadingAnimation call is picked up on the next
        // display.
        mAnimatedPanel = new JLabel( gLoadingAnimationIcon );
        mAnimatedPanel.setVisible( true );
        displayAnimation();
        add( mAnimatedPanel, BorderLayout.CENTER ); // in the center, we display loading
    }

    public void displayAnimation()
    {
        mAnimatedPanel.setIcon( gLoadingAnimationIcon );
    }

    public void hideAnimation()
    {
        mAnimatedPanel.setIcon( null );
    }

    public void setPaintImage( Image paintImage )
    {
        mPaintImage = paintImage;
        if ( mPaintImage != null )
        {
            // The pixel zoom rectangle depends on the image size and centering, so a new image
            // requires the stored fractional rectangle to be projected again.
            if ( mLastZoomRectApplied != null )
            {
                setZoomRect( mLastZoomRectApplied.getX(), mLastZoomRectApplied.getY(), mLastZoomRectApplied.getWidth(), mLastZoomRectApplied.getHeight() );
            }
            hideAnimation();
        }
        else
        {
            // A null image brings back the loading animation, and paintComponent then draws the
            // white placeholder band instead.
            displayAnimation();
        }
        repaint();
    }

    public boolean isCurrentlyViewed()
    {
        return mCurrentlyViewed;
    }

    public boolean isSelectedForManipulation()
    {
        return mSelectedForManipulation;
    }

    public static void setColors( Color currentlyViewedColor, Color zoomRectColor )
    {
        gCurrentlyViewedColor = currentlyViewedColor;
        gZoomBorderColor = zoomRectColor;
    }

    public void setCurrentlyViewed( boolean currentlyViewed )
    {
        mCurrentlyViewed = currentlyViewed;
        if ( !currentlyViewed )
        {
            // Clearing the view also clears the stored fractional rectangle, so a later
            // setPaintImage projects an empty rectangle rather than the old one.
            setZoomRect( 0, 0, 0, 0 );
        }
        repaint();
    }

    public void setSelectedToManipulate( boolean manipulated )
    {
        mSelectedForManipulation = manipulated;
        repaint();
    }

    public int getPageIndex()
    {
        return mPageIndex;
    }

    public void setAnnotationFlag( boolean flag )
    {
        hasAnnotation = flag;
        repaint();
    }

    public static void setAnnotationMask( Image mask )
    {
        gAnnotationMask = mask;
    }

    public void setZoomRect( double zoomRectX, double zoomRectY, double zoomRectWidth, double zoomRectHeight )
    {
        // Stored before the null check, so a rectangle set while no image is present is still
        // applied once setPaintImage supplies one.
        mLastZoomRectApplied = new DoubleRect( zoomRectX, zoomRectY, zoomRectWidth, zoomRectHeight );
        // Sanity checks.
        Image paintImage = mPaintImage;
        if ( paintImage != null )
        {
            // Only the origin is clamped at 0 and only the size at 1; an origin of 0.8 with a size
            // of 1 still reaches past the image edge, and paintComponent trims that when drawing.
            zoomRectX = Math.max( zoomRectX, 0 );
            zoomRectWidth = Math.min( zoomRectWidth, 1 );
            zoomRectY = Math.max( zoomRectY, 0 );
            zoomRectHeight = Math.min( zoomRectHeight, 1 );
            int imageWidth = paintImage.getWidth( null );
            int imageHeight = paintImage.getHeight( null );
            // Example: panel 100 by 130 with an image 80 by 100 gives startx 10 and starty 15; x
            // 0.25 and width 0.5 then give thumbZoomRectX 10 + 1 + 20 = 31 and thumbZoomRectWidth
            // 40. The +1 matches the one-pixel offset used when the image is drawn.
            int startx = ( getSize().width - imageWidth ) / 2;
            int starty = ( getSize().height - imageHeight ) / 2;
            thumbZoomRectX = ( int ) ( startx + 1 + ( ( ( imageWidth ) * zoomRectX ) ) );
            thumbZoomRectY = ( int ) ( starty + 1 + ( ( ( imageHeight ) * zoomRectY ) ) );
            thumbZoomRectWidth = ( int ) ( ( imageWidth ) * zoomRectWidth );
            thumbZoomRectHeight = ( int ) ( ( imageHeight ) * zoomRectHeight );
            repaint();
        }
    }

    public void printZoomLocation()
    {
        Logger.getInstance().log( thumbZoomRectX + " " + thumbZoomRectY + " " + thumbZoomRectWidth + " " + thumbZoomRectHeight );
    }

    /**
     * Inverts setZoomRect for the origin only, returning x and y as fractions of the image; it
     * reads the paint image size, so a paint image must already be set. With the example above,
     * (31 - 10 - 1) / 80 gives 0.25.
     */
    public double[] projectZoomToImage()
    {
        double[] retVal = new double[ 2 ];
        int imageWidth = mPaintImage.getWidth( null );
        int imageHeight = mPaintImage.getHeight( null );
        int startx = ( getSize().width - imageWidth ) / 2;
        int starty = ( getSize().height - imageHeight ) / 2;
        double zoomRectX = ( thumbZoomRectX - startx - 1 ) / ( double ) imageWidth;
        double zoomRectY = ( thumbZoomRectY - starty - 1 ) / ( double ) imageHeight;
        retVal[ 0 ] = zoomRectX;
        retVal[ 1 ] = zoomRectY;
        return retVal;
    }

    /**
     * Moves the pixel rectangle without touching mLastZoomRectApplied and without repainting, so
     * the next setPaintImage projects the stored fractional rectangle again and replaces this
     * position.
     */
    public void setZoomLocation( int rectX, int rectY )
    {
        thumbZoomRectX = rectX;
        thumbZoomRectY = rectY;
    }

    public static void setLoadingImage( Image loadingImage )
    {
        gLoadingImage = loadingImage;
    }

    public static void setPageNotFoundImage( Image pageNotFoundImage )
    {
        gPageNotFoundImage = pageNotFoundImage;
    }

    public static void setLoadingAnimation( byte[] loadingAnimation )
    {
        gLoadingAnimationIcon = new ImageIcon( loadingAnimation );
    }

    public void setPageIndex( int index )
    {
        mPageIndex = index;
    }

    public Image getPaintImage()
    {
        return mPaintImage;
    }

    public synchronized void createThumb( Snowbnd simage )
    {
        createThumb( simage, BufferedImage.TYPE_INT_RGB );
    }

    public void createBlankThumb()
    {
        setPaintImage( null );
    }

    /**
     * Renders the whole image at thumbnail size into a new buffered image of the given type. The
     * Snowbnd passed in is finalized in the finally block on every path except a null argument, so
     * callers must not use it afterwards.
     */
    public synchronized void createThumb( Snowbnd simage, int imageType )
    {
        if ( simage == null )
        {
            setPaintImage( getBlankImage() );
            return;
        }
        try
        {
            int imageWidth = simage.getWidth();
            int imageHeight = simage.getHeight();
            int xDPI = simage.getXdpi();
            int yDPI = simage.getYdpi();
            // The thumbnail size comes from the panel's preferred width together with the image's
            // pixel size and its horizontal and vertical DPI.
            Dimension thumbSize = ImageUtils.getThumbnailSize( getPreferredSize().width, // thumbNail width
                    imageWidth, imageHeight, xDPI, yDPI );
            Image newPaintImage = new BufferedImage( thumbSize.width, thumbSize.height, imageType );
            Graphics gImage = newPaintImage.getGraphics();
            // set antialias
            simage.alias = 4;
            // Crop to the full image so the whole page is scaled into the thumbnail.
            simage.set_croprect( 0, 0, imageWidth, imageHeight );
            // Holds the image's monitor while drawing, so other code that locks the same Snowbnd
            // does not use it at the same moment.
            synchronized ( simage )
            {
                simage.IMG_display_bitmap( gImage, 0, 0, thumbSize.width + ImageUtils.getVSBAdjustment( simage ), thumbSize.height + ImageUtils.getHSBAdjustment( simage ) );
            }
            setPaintImage( newPaintImage );
        }
        catch ( Throwable t )
        {
            Logger.getInstance().printStackTrace( t );
        }
        finally
        {
            simage.finalize();
        }
    }

    public void updateThumbImage( Snowbnd imagePanelSnowImage )
    {
        // Draws from a copy so the caller's image is left untouched; the finally block finalizes
        // the copy only when it is a different object from the argument.
        Snowbnd simage = new Snowbnd( imagePanelSnowImage );
        try
        {
            int imageWidth = simage.getWidth();
            int imageHeight = simage.getHeight();
            // Scale is whatever ratio fits the image into the preferred size; for example a ratio
            // of 0.1 on a 1000 by 1300 image gives a 100 by 130 thumbnail.
            double ratio = ImageUtils.fitToFrame( simage, getPreferredSize() );
            int dispWid = ( int ) ( ratio * imageWidth );
            int dispHit = ( int ) ( ratio * imageHeight );
            Image newPaintImage = new BufferedImage( dispWid, dispHit, BufferedImage.TYPE_INT_ARGB );
            Graphics gImage = newPaintImage.getGraphics();
            simage.set_croprect( 0, 0, imageWidth, imageHeight );
            synchronized ( simage )
            {
                simage.IMG_display_bitmap( gImage, 0, 0, dispWid + ImageUtils.getVSBAdjustment( simage ), dispHit + ImageUtils.getHSBAdjustment( simage ) );
            }
            // set the paint image
            setPaintImage( newPaintImage );
        }
        catch ( Throwable t )
        {
            Logger.getInstance().printStackTrace( t );
        }
        finally
        {
            if ( simage != imagePanelSnowImage )
            {
                simage.finalize();
            }
        }
    }

    /**
     * For each of the three document input modes that the shared FormatHash still reports as
     * supported, configure that input on the new image. A status of -24 clears that flag in
     * FormatHash, so later thumbnails skip the call.
     */
    private void setThumbnailDocumentInput( Snowbnd tmpImg )
    {
        FormatHash formatHash = FormatHash.getInstance();

        if ( formatHash.isDocSupported() )
        {
            int stat = tmpImg.IMGLOW_set_document_input( 72, 24, 'V' );
            if ( stat == -24 )
            {
                formatHash.setDocSupported( false );
            }
        }


        if ( formatHash.isExcelSupported() )
        {
            int stat = tmpImg.IMGLOW_set_document_input( 72, 24, 'T' );
            if ( stat == -24 )
            {
                formatHash.setExcelSupported( false );
            }       
        }
        
        
        if ( formatHash.isPDFSupported() )
        {
            int stat = tmpImg.IMGLOW_set_document_input( 72, 24, 59 );
            if ( stat == -24 )
            {
                formatHash.setPDFSupported( false );
            }
        }
    }


    public synchronized void createThumb( Container container, String name, int page, int visibleStartRange, int visibleEndRange,
                                          int mode, byte[] cachedRemoteImage )
    {
        // The engine is configured for document input before any decompression is attempted.
        Snowbnd tmpImg = new Snowbnd(); // create new snow image
        setThumbnailDocumentInput(tmpImg);
        try
        {
            int stat = -1;
            // check whether remote image.
            if ( name.startsWith( "http" ) )
            {
                if ( cachedRemoteImage != null )
                {
                    DataInputStream fileStream = new DataInputStream( new ByteArrayInputStream( cachedRemoteImage ) );
                    stat = tmpImg.IMG_decompress_bitmap( fileStream, page );
                }
                else
                {
                    stat = tmpImg.IMG_decompress_bitmap_stream( name, page );
                    if ( stat < 0 )
                    {
                        Logger.getInstance().log( Logger.SEVERE, "IMG_decompress_bitmap_stream( " + name + " ) returned  " + ErrorCodes.getErrorMessage( stat ) );
                    }
                }
            }
            else
            {
                // create snow image from file
                stat = tmpImg.IMG_decompress_bitmap( name, page );
            }
            // A negative status means the page could not be loaded, and the page-not-found image
            // is shown instead.
            if ( stat >= 0 )
            {
                createThumb( tmpImg );
                // createThumb has finalized it already
                tmpImg = null;
            }
            else
            {
                setPaintImage( getPageNotFoundImage() );
            }
        }
        catch ( Throwable t )
        {
            // image load error
            Logger.getInstance().printStackTrace( t );
        }
        finally
        {
            if ( tmpImg != null )
            {
                tmpImg.finalize();
            }
        }
    }

    /**
     * Paints this thumbnail.
     *
     * @param g the <code>Graphics</code> instance used for painting
     */
    @Override
    public void paintComponent( Graphics g )
    {
        super.paintComponent( g );

        Dimension size = getSize();
        int width = size.width;
        int height = size.height;
        // draw background
        g.setColor( backgroundColor );
        g.fillRect( 0, 0, width, height );
        // draw border.
        g.setColor( borderColor );
        g.drawRect( 0, 0, width - 1, height - 1 );
        // draw image
        int startx = 0;
        int starty = 0;
        if ( mPaintImage != null )
        {
            int imageWidth = mPaintImage.getWidth( null );
            int imageHeight = mPaintImage.getHeight( null );
            // The image is centered, drawn one pixel in and scaled two pixels smaller in each
            // dimension so that the gray outline sits around it.
            startx = ( width - imageWidth ) / 2;
            starty = ( height - imageHeight ) / 2;
            g.drawImage( mPaintImage, startx + 1, starty + 1, imageWidth - 2, imageHeight - 2, null );
            g.setColor( gImageBorderColor );
            g.drawRect( startx + 1, starty + 1, imageWidth - 2, imageHeight - 3 );
        }
        else
        {
            // Without an image, a white band inset 20 pixels from each side fills the panel
            // height, with the loading image centered on it if one has been set.
            final int margin = 20;
            g.setColor( Color.white );
            g.fillRect( margin, 1, width - ( 2 * margin ), height - 2 );
            if ( gLoadingImage != null )
            {
                int loadingWidth = gLoadingImage.getWidth( null );
                int loadingHeight = gLoadingImage.getHeight( null );
                g.drawImage( gLoadingImage, getWidth() / 2 - ( loadingWidth / 2 ), getHeight() / 2 - ( loadingHeight / 2 ), null );
            }
        }
        // paint annotation - if required.
        if ( hasAnnotation )
        {
            // The shared annotation mask is drawn at the top-left corner, over the image.
            g.drawImage( gAnnotationMask, 0, 0, null );
        }
        // paint a rect based on page being displayed 
        if ( isCurrentlyViewed() && mPaintImage != null )// draw this border only if image is present.
        {
            g.setColor( gCurrentlyViewedColor );
            for ( int i = 0; i < CURRENTLY_VIEWED_THICKNESS; i++ )
            {
                // Three nested outlines, each inset by one more pixel, form a border three pixels
                // thick at the panel edge.
                g.drawRect( i, i, width - ( 1 + ( 2 * i ) ), height - ( 1 + ( 2 * i ) ) );
            }
            // paint a zoom rect.
            g.setColor( gZoomBorderColor );

            int paintRectX = thumbZoomRectX;
            int paintRectY = thumbZoomRectY;
            int paintRectWidth = thumbZoomRectWidth;
            int paintRectHeight = thumbZoomRectHeight;

            // The zoom rectangle is kept from starting before the image origin or inside the
            // three-pixel viewed border, and its size is cut so that it ends before the opposite
            // border. Example: x 2 becomes 3, and in a 100-wide panel the width is then at most
            // 100 - 3 - 3 = 94.
            paintRectX = Math.max( paintRectX, startx );
            paintRectY = Math.max( paintRectY, starty );
            // check that we are not painting on the view area border.
            paintRectX = Math.max( paintRectX, CURRENTLY_VIEWED_THICKNESS );
            paintRectY = Math.max( paintRectY, CURRENTLY_VIEWED_THICKNESS );
            paintRectWidth = Math.min( paintRectWidth, width - paintRectX - CURRENTLY_VIEWED_THICKNESS );
            paintRectHeight = Math.min( paintRectHeight, height - paintRectY - CURRENTLY_VIEWED_THICKNESS );
            // Two outlines, the second inset one pixel on every side, give the zoom box its
            // two-pixel thickness.
            for ( int i = 0; i < ZOOM_THICKNESS; i++ )
            {
                g.drawRect( paintRectX + i, paintRectY + i, paintRectWidth - ( 2 * i ), paintRectHeight - ( 2 * i ) );
            }
        }
        // paint a rect representing selected image for manipulation.
        if ( isSelectedForManipulation() && mPaintImage != null )// draw this border only if image is present.
        {
            g.setColor( gManipulatedColor );
            // The loop runs i from 2 to 4, so the three outlines start on the innermost ring of
            // the viewed border and extend two pixels further inward.
            for ( int i = ( CURRENTLY_VIEWED_THICKNESS - 1 ); i < ( CURRENTLY_VIEWED_THICKNESS + SELECTED_FOR_MANIPULATION_THICKNESS - 1 ); i++ )
            {
                g.drawRect( i, i, width - ( 1 + ( 2 * i ) ), height - ( 1 + ( 2 * i ) ) );
            }
        }
        if ( attachedInPreview )
        {
            Graphics2D g2 = ( Graphics2D ) g;

            // A 30% opaque blue fill tints the whole thumbnail, including its borders, when it is
            // attached.
            g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, SELECTED_ALPHA ) );
            g2.setColor( SELECTED_PREVIEW_COLOR );
            g2.fillRect( 0, 0, getWidth(), getHeight() );
            // The composite is set back to fully opaque so anything painted later through the same
            // Graphics is not translucent.
            g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1.0f ) );
        }
    }


    public synchronized void updateThumb( Image dispImage ) throws Exception
    {
        // reset zoom
        setZoomRect( 0, 0, 0, 0 );
        // set paint image.
        setPaintImage( dispImage );
    }

    public void setAttached( boolean selected )
    {
        // Only toggles the translucent overlay drawn last in paintComponent; nothing else reads
        // this flag.
        attachedInPreview = selected;
        repaint();
    }

    public boolean isAttached()
    {
        return attachedInPreview;
    }
}
