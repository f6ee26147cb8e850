/*
 * Extends the Snow annotation engine with modification tracking, transform bookkeeping and
 * persistence. The ui_ and SANN_ overrides set isModified or notify an AnnotationModifiedListener
 * around their delegation to SnowAnn. The flip and rotate overrides record each applied transform
 * so reset can undo it. toByteArray stores the whole object with Java serialization, and toXML
 * wraps those bytes as Base64 beside the transform fields. createFromXML and createFromByteArray
 * reverse this, reading only the classes listed in SERIALIZED_CLASSES. merge joins annotations by
 * linking their graphic struct lists.
 */
package com.quanelix.snapserv.transport.pagedata;

import Snow.ANN_GRAPHIC_STRUCT;
import Snow.SANN_RECT;
import Snow.SnowAnn;
import Snow.SnowXMLParser;

import com.quanelix.common.components.AnnotationModifiedListener;
import com.quanelix.common.transport.XMLEncodable;
import com.quanelix.common.utils.ImageUtils;
import com.quanelix.snapserv.transport.Base64Processor;
import com.quanelix.snapserv.transport.XMLStringBuffer;

import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Title: FlexSnapSISnowAnn</p>
 * <p>Description: Extends the Snow.SnowAnn class to add additional methods
 * needed on the server.
 */
public class FlexSnapSISnowAnn extends SnowAnn implements Serializable, XMLEncodable, AnnotationWrapper
{
   /**
    *  This is requied to store layer info into a tiff
    *  
    */
   public static final String TIFF_TAG_LAYER = "TIFF_TAG_LAYER";
   
   /**
    * The starting buffer size used when saving an annotation.  It is
    * doubled each time the buffer turns out to be too small.
    */
   static public int gInitialByteSize = 25000;

   /**
    * Default for the ann_use_exact_points switch of each new annotation.
    */
   static public boolean gUseExactPoints = false;

   /**
    * The classes toByteArray writes: the annotation, its objects and their arrays.
    * createFromByteArray reads no other class.
    */
   private static final List SERIALIZED_CLASSES = Arrays.asList( new String[] {
      FlexSnapSISnowAnn.class.getName(), SnowAnn.class.getName(), ANN_GRAPHIC_STRUCT.class.getName(),
      SANN_RECT.class.getName(), int[].class.getName(), boolean[].class.getName() } );

   /**
    * Set true by ui_startresize and by each left-button press; no method here sets it back to
    * false.
    */
   private boolean isResizing    = false;
   /**
    * Set by the overrides that change the annotation and cleared only through setModified(false);
    * not transient, so it travels with the serialized object.
    */
   private boolean isModified    = false;

   /**
    * Toggled by every SANN_flipx and SANN_flipy call, so an even number of flips leaves the flag
    * false; reset reads these flags to undo the flips.
    */
   private boolean flipx   = false;
   private boolean flipy   = false;
   /**
    * Running sum of rotations applied through SANN_rotate, wrapped below 36000; reset rotates by
    * whatever remains up to 36000.
    */
   private int rotated = 0;
   private String mLayerName;
   /**
    * Transient, so neither the listener nor the pre-edit text goes into the toByteArray output,
    * and a deserialized annotation has no listener until one is set again.
    */
   private transient AnnotationModifiedListener mModificationListener;
   public transient String mTextOfAnnotationBeforeEdit;
   

   public FlexSnapSISnowAnn()
   {
      this(0,0);
   }
   
   public int getAction() {
      return this.action;
   }

   public FlexSnapSISnowAnn(int width, int height)
   {
      super(width,height);
      // Reads the static default at construction time, so a change to gUseExactPoints affects only
      // annotations created afterwards.
      ann_use_exact_points = gUseExactPoints; // Set the system-wide default ann_use_exact_points switch
      EnableProperties = true;
      EnableEditText = true;
   }

   public Object getAnnotationData()
   {
      return this;
   }

   /**
    * Flip annotation package and individual annotations
    */
   public void flipx()
   {
      SANN_flipx();
   }


   /**
    * Flip annotation package and individual annotations
    */
   public void flipy()
   {
      SANN_flipy();
   }

   public boolean hasAnnotation()
   {
      // True when the linked list of graphic structs holds at least one object.
      if( ann_fcs != null )
         return true;
      else
         return false;
   }

   public void rotate(int degrees)
   {
      // Objects are deactivated before the rotation is applied.
      SANN_deactivate_all_objects();
      SANN_rotate(degrees);
   }
   
   /**
    * This method will append the annotations of the sourceAnnWrapper parameter
    * to the current annotation.
    * @param sourceAnnWrapper
    */
   public void merge( AnnotationWrapper sourceAnnWrapper )
   {
      // A null source is accepted and leaves this annotation unchanged; a wrapper of any other
      // type fails this cast.
      FlexSnapSISnowAnn sourceAnn = (FlexSnapSISnowAnn) sourceAnnWrapper;
      if( sourceAnn == null )
         return;
         
      ANN_GRAPHIC_STRUCT fcs = ann_fcs;
      if( fcs == null )
      {
         // With no objects of its own, this annotation takes the source's list outright.
         ann_fcs = sourceAnn.ann_fcs;
         return;
      }
      
      while( fcs.next != null )
         fcs = fcs.next;

      // Links the source's structs onto the tail without copying them, so both annotations then
      // share those nodes, and a change made through either shows in both.
      fcs.next = sourceAnn.ann_fcs;  
   }

   public int ui_rotate_object( final Container sf, int degrees )
   {
      this.setModified( true );
      return super.ui_rotate_object( sf, degrees );
   }
   
   public int SANN_deactivate_object(int graphic_num)
   {
      boolean wasInEditMode = false;
      // Fetched before delegating so the text can still be checked after the object leaves edit
      // mode; a non-null edit_hwnd marks a text edit in progress.
      ANN_GRAPHIC_STRUCT fcs = this.SANN_get_graphic_struct(graphic_num);
      if( fcs.edit_hwnd != null )
         wasInEditMode = true;
      
      int retVal = super.SANN_deactivate_object( graphic_num );
      
      if( wasInEditMode )
      {
         if( mModificationListener != null )
         {
            String newText = new String( fcs.text );
            // The listener hears of the edit when no pre-edit text was recorded or when the
            // trimmed texts differ; "Note " against "Note" fires no event.
            if( newText == null || mTextOfAnnotationBeforeEdit == null || 
                newText.trim().equals( mTextOfAnnotationBeforeEdit.trim()) == false )
            mModificationListener.annotationModified( this );
         }
      }
      
      return retVal;
   }
   
   protected int ui_wm_endmove(Container cnt)
   {
      int retVal = super.ui_wm_endmove( cnt );
      // Every finished move, and likewise every finished resize below, notifies the listener
      // whether or not the position changed.
      if( mModificationListener != null )
         mModificationListener.annotationModified( this );
      return retVal;
   }

   protected int ui_wm_endresize(Container cnt)
   {
      int retVal = super.ui_wm_endresize( cnt );
      if( mModificationListener != null )
         mModificationListener.annotationModified( this );
      return retVal;
   }
   
   /**
    * Sets whether the annotation has been modified.
    */
   public void setModified( boolean tf )
   {
      this.isModified = tf;
   }

   /**
    * This method indicates whether a draw annotation has been modified.
    * It does not look at the ANN_GRAPHIC_STRUCT flags or anything.
    */
   public boolean isModified()
   {
      return isModified;
   }

   public boolean isResizing()
   {
      return isResizing;
   }

   public int ui_startmove(Container cnt)
   {
      this.setModified( true );
      return super.ui_startmove( cnt );
   }

   public int ui_delete(Container cnt)
   {
      this.setModified( true );
      return super.ui_delete( cnt );
   }

   public int ui_startresize( Container cnt )
   {
      this.setModified( true );
      isResizing = true;
      int ret = super.ui_startresize( cnt );
      return ret;
   }

   public int ui_wm_lbuttondown( Container ctr, int x, int y, byte[] keyState )
   {
      // Through this overload, a press marks the annotation modified whenever graphic_id is
      // positive.
      return ui_wm_lbuttondown( ctr, x, y, keyState, true );
   }
   
   public int ui_wm_lbuttondown( Container ctr, int x, int y, byte[] keyState, boolean markModified )
   {
      // markModified lets a caller press without marking the annotation; isResizing is set after
      // every press either way.
      if( this.graphic_id > 0 && markModified )
         this.setModified( true );

      int ret = super.ui_wm_lbuttondown(ctr, x, y, keyState );
      isResizing   = true;
      return ret;
   }

   public void reset()
   {
      // Example: after rotations summing 9000, this calls SANN_rotate(27000), so rotated reaches
      // 36000 and wraps to 0. The flips go through the overridden methods too, so each true flag
      // toggles back to false, and each undo marks the annotation modified.
      if( rotated != 0 )
         SANN_rotate( 36000 - rotated );
      if( flipx )
         SANN_flipx();
      if( flipy )
         SANN_flipy();
   }

   public int SANN_flipx()
   {
      this.setModified( true );
      flipx = !flipx;
      return super.SANN_flipx();
   }

   public int SANN_flipy()
   {
      this.setModified( true );
      flipy = !flipy;
      return super.SANN_flipy();
   }

   public int SANN_rotate( int rotate )
   {
      this.setModified( true );
      rotated += rotate;
      // Only one subtraction is made, so the sum stays within 0 to 35999 only while the incoming
      // total is non-negative and below 72000.
      if( rotated >= 36000 )
         rotated -= 36000;

      return super.SANN_rotate( rotate );
   }

   public byte[] toByteArray()
   {
      try {

         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         // Serializes the whole annotation, including its Snow structures and transform fields; an
         // IOException yields null instead of bytes.
         ObjectOutputStream  oos = new ObjectOutputStream( bos );
         oos.writeObject( this );
         oos.flush();
         return bos.toByteArray();
      }
      catch (IOException ioe)
      {
         return null;
      }
   }
   
   public byte[] toByteArrayOld()
   {
      byte[] byteAnnOut       = new byte[FlexSnapSISnowAnn.gInitialByteSize];
      boolean annSaved        = false;
      int     actualByteCount = 0;

      // Each attempt that writes nothing or overruns the array doubles the shared static size and
      // retries, for example 25000, then 50000, then 100000. The larger size persists for later
      // calls on any annotation.
      while (annSaved == false)
      {
         try
         {
            actualByteCount = SANN_write_ann_pages(byteAnnOut, 0, null);
            if( actualByteCount > 0 )
               annSaved = true;
         }
         catch (ArrayIndexOutOfBoundsException aoobe)
         {
            // Nothing need be done here
         }

         if (annSaved == false)
         {
            FlexSnapSISnowAnn.gInitialByteSize *= 2;
            byteAnnOut = new byte[FlexSnapSISnowAnn.gInitialByteSize];
         }
      }
      // keep only the bytes actually written
      byte[] realBytes = ImageUtils.trimBytes(byteAnnOut, actualByteCount);
      return realBytes;
   }
//--------------------------XML Code ------------------------------------------
   public String toXML()
   {
      XMLStringBuffer sbuf = new XMLStringBuffer();
      sbuf.appendln("<FlexSnapSISnowAnn>");
      // Holds the serialized bytes as Base64; rotated and the flip flags are also written as
      // separate tags, which createFromXML applies over the deserialized values.
      sbuf.appendSingleTag( "data", Base64Processor.encode(toByteArray()) );
      sbuf.appendSingleTag( "rotated", rotated);
      sbuf.appendSingleTag( "flipx", flipx );
      sbuf.appendSingleTag( "flipy", flipy );
      sbuf.appendln("</FlexSnapSISnowAnn>");
      return sbuf.toString();
   }

   static public FlexSnapSISnowAnn createFromByteArray( byte[] data )
   {
      try
      {
         ByteArrayInputStream bin = new ByteArrayInputStream( data );
         ObjectInputStream  ois = new ObjectInputStream( bin )
         {
            protected Class resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
            {
               // resolveClass runs for every class descriptor in the stream, so any name outside
               // SERIALIZED_CLASSES, at any depth, stops the read with InvalidClassException.
               if( !SERIALIZED_CLASSES.contains( desc.getName() ) )
                  throw new InvalidClassException( desc.getName(), "not part of an annotation" );
               return super.resolveClass( desc );
            }
         };
         return (FlexSnapSISnowAnn)ois.readObject();
      }
      catch( Exception e )
      {
         // Every failure, whether a null or truncated array, a rejected class or a wrong top-level
         // type, comes back as null.
         return null;
      }
   }

   static public FlexSnapSISnowAnn createFromXML( String xml )
   {
      try
      {
         String childXML = SnowXMLParser.getSingleValue(xml, "FlexSnapSISnowAnn");
         String dataString = SnowXMLParser.getSingleValue( childXML, "data");
         String rotatedString=SnowXMLParser.getSingleValue(childXML, "rotated");
         boolean flipxBoolean=SnowXMLParser.getSingleBoolean(childXML, "flipx");
         boolean flipyBoolean=SnowXMLParser.getSingleBoolean(childXML, "flipy");
         byte[] data = Base64Processor.decode( dataString );
         FlexSnapSISnowAnn sann = createFromByteArray(data);
         // The fields are assigned directly rather than through SANN_flipx or SANN_rotate, so the
         // stored geometry is not transformed again and the annotation is not marked modified. If
         // createFromByteArray returned null, this line throws and the method returns null.
         sann.flipx=flipxBoolean;
         sann.flipy=flipyBoolean;
         sann.rotated=Integer.parseInt(rotatedString);
         return sann;
      }
      catch( Exception e )
      {
         e.printStackTrace();
         return null;
      }
   }


   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      sb.append( "FlexSnapSISnowAnn\n" );
      sb.append( "\tmodified: " + isModified + "\n" );
      sb.append( "\twidth: "  + this.ann_width + "\n" );
      sb.append( "\theight: " + this.ann_height + "\n" );
      sb.append( "\tFCS list:\n" );
      // Walks the linked list of graphic structs from ann_fcs to its end.
      ANN_GRAPHIC_STRUCT fcs = this.ann_fcs;
      while( fcs != null )
      {
         sb.append( "\t\tfcs.graphic_id: " + fcs.graphic_id + "\n" );
         sb.append( "\t\tfcs.rc: " + fcs.rc + "\n" );
         sb.append( "\n" );
         fcs = fcs.next;
      }
      return sb.toString();
   }


   public String getLoggingInfo()
   {
      StringBuffer sbuf = new StringBuffer();
      if( fcs != null )
         sbuf.append( "ann.fcs.graphic_id" + fcs.graphic_id + "\n" );
      sbuf.append( this.SANN_get_object_info( 0 ) );
      return sbuf.toString();
   }
   
   public String getLayerName()
   {
      return this.mLayerName;
   }

   public void setLayerName( String layerName )
   {
      this.mLayerName = layerName;
   }

   public void setAnnotationModifiedListener( AnnotationModifiedListener listener )
   {
      this.mModificationListener = listener;
   }
}
