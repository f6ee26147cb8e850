/*
 * Loads images and raw bytes either as class-path resources, found through the base class passed
 * to the constructor, or from URLs. Image tags with a jar: prefix are read as resources, and
 * others are fetched from the codebase followed by the tag. Both paths block on a shared
 * MediaTracker until the image is loaded, and may copy it into an ARGB BufferedImage when the
 * IOConfig asks for it. Status strings are forwarded to every registered StatusDisplayer in the
 * order they were added.
 */
package com.quanelix.io;

import com.quanelix.common.components.StatusDisplayer;
import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.IOConfig;
import com.quanelix.common.utils.Logger;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

public class FlexSnapIOLayer  {

    /**
     * Created lazily by getMediaTracker and then reused. Every image goes in under ID 0, so
     * waitForID(0) also covers images added earlier.
     */
    private MediaTracker            gMediaTracker;

    private static Toolkit          gToolkit = Toolkit.getDefaultToolkit();
    
    private final String            codebase;

    private Vector                  mStatusDisplayers;

    private IOConfig                mConfig;

    /**
     * A tag such as jar:/icons/open.gif becomes the resource name /icons/open.gif, resolved by
     * mBaseClass.getResource.
     */
    private static final String JAR_TAG = "jar:";

    private Class mBaseClass;

    /**
     * Creates the IO layer for the given codebase, which is prefixed to image tags that are not jar resources.
     */
    public FlexSnapIOLayer(String codebase, IOConfig config, Class baseClass) {


        this.codebase = codebase;
        this.mConfig = config;
        mBaseClass = baseClass;
        mStatusDisplayers = new Vector();
    }




    private MediaTracker getMediaTracker() {
        if (gMediaTracker == null) {


            // MediaTracker needs a Component to load against, and a bare Panel serves that role.
            gMediaTracker = new MediaTracker(new Panel());
        }
        return gMediaTracker;
    }


    
    public void addStatusDisplayer(StatusDisplayer displayer) {
        mStatusDisplayers.addElement(displayer);
    }

    protected void displayStatus(String status) {
        for (int i=0; i<mStatusDisplayers.size(); i++) {
            StatusDisplayer listener = (StatusDisplayer)mStatusDisplayers.elementAt(i);
            listener.displayStatus(status);
        }
    }


    public static byte[] getRemoteFile( String sURL ) {
       return getRemoteFile ( sURL, null);
    }

    /**
     * Any failure is logged and returns null, so callers must check for null rather than catch an
     * exception.
     */
    public static byte[] getRemoteFile( String sURL, String cookieString) {
        try {
            return ClientServerIO.getURLBytes ( sURL, cookieString) ;
        } catch (Exception e) {
            Logger.getInstance().printStackTrace(e);
            return null;
        }
    }


    public byte[] getFileResourceBytes( String name ) {

        try {
            return ClientServerIO.getBytes( getFileResource( name ) );
        } catch ( Exception e ) {
            // do nothing
            return null;
        }
    }


    /**
     * Returns an input stream to a file resource that may be inside a jar or not, looked up through
     * the constructor supplied class.
     */
    public InputStream getFileResource( String name) {
    	return getFileResource(mBaseClass, name);
    }

	/**
	 * A null name, a missing resource or an exception returns null. The caller owns the returned
	 * stream and must close it.
	 */
	public static InputStream getFileResource( Class classObject, String name) {
		if (name == null) {
			return null;
		}
		try {
			URL url = classObject.getResource(name);
			if (url == null) {
				return null;
			}

			return url.openStream();
		} catch (Exception e) {
			// do nothing
			return null;
		}
	}
    
    public Image getImage( String imageTag ) {
        if ( imageTag.startsWith(JAR_TAG) ) {
            return getImageResource( imageTag.substring(JAR_TAG.length()));
        } else {
            // No separator is inserted, so the codebase must end with one when the tag does not
            // start with one.
            return getImageFromURL(codebase + imageTag, this);
        }
    }

    public static Image getImageFromURL( String url, FlexSnapIOLayer io ) {
        try {
            URL imageURL = new URL( url );
            // createImage returns at once and loads asynchronously. The tracker wait in
            // addImageToMediaTracker is what makes the image usable.
            Image img = Toolkit.getDefaultToolkit().createImage( imageURL );            
            return io.addImageToMediaTracker(img);
        } catch ( Throwable t ) {
            Logger.getInstance().log(Logger.SEVERE, "Unable to create an image from " + url );
            return null;
        }

    }

    private Image getImageResource( String name ) {
    	
    	Image img = getImageResource( mBaseClass, name);
        return addImageToMediaTracker(img);
    }
    
    public Image addImageToMediaTracker(Image img)
    {
        MediaTracker mediaTracker = getMediaTracker();
        mediaTracker.addImage( img, 0 );

        try {
            // An interrupt is only logged, and the image is still returned, possibly incomplete.
            mediaTracker.waitForID(0);
        } catch (InterruptedException e) {
            Logger.getInstance().log(Logger.INFO, "Cannot load image");
        }
        
        if (img != null)
        {
            if (mConfig.fixToolkitImages()) {
            	// redraw into a BufferedImage so transparency is drawn correctly
            	return getWorkingTransparentImage(img);
            }
            else {
            	return img;
            }
        }
        else {
        	return null;
        }
        
    }


 
    /**
     * This method copies an image into an ARGB BufferedImage so that
     * its transparency is drawn correctly.
     * @param inputImage An input image for reading from, 
     *                   created by Toolkit.getImage().
     * @return A BufferedImage which can have correct transparency.
     */
    public static Image getWorkingTransparentImage(Image inputImage) {
         // Relies on the image being fully loaded, as the tracker wait ensures. Otherwise
         // getWidth(null) returns -1 and the BufferedImage constructor throws.
         BufferedImage outputImage = new BufferedImage(inputImage.getWidth(null),
                                                       inputImage.getHeight(null),
                                                       BufferedImage.TYPE_INT_ARGB);  
         Graphics outputG = outputImage.getGraphics();
         outputG.drawImage(inputImage, 0, 0, null);
         return outputImage;   
     }

	public static Image getImageResource(Class classObject, String name) {
		if (name == null) {
			return null;
		}
		try {
			URL url = classObject.getResource(name);
			if (url == null) {
				return null;
			}
			// Unlike the instance getImageResource, this static form does not wait for loading, so
			// the width and height may not yet be known.
			Image img = gToolkit.getImage(url);
			return  img;
		} catch (Exception e) {
			// do nothing
			return null;
		}
	}
    

}
