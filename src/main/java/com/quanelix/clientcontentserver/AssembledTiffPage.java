package com.quanelix.clientcontentserver;

import Snow.Snowbnd;

import com.quanelix.common.utils.ImageUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * This class indicates if an object is already rendered into TIFF
 * data or if it is in the Quanelix Object state.
 * Some operations require TIFF data some require the Quanelix Object.  This object can save us from rendering back
 * and forth.
 */
public class AssembledTiffPage
{
  /**
   * At most one of these two fields is non-null at a time; both are null until a setter or force
   * call runs.
   */
  private Snowbnd mQuanelixObject = null;
  private byte[] mTifData = null;

  /**
   * Makes this page wrap a Quanelix Object
   * where the object may at some point be rendered to TIFF data
   */
  public void setQuanelixObject(Snowbnd snow)
  {
    mQuanelixObject = snow;
    mTifData = null;
  }

  /**
   * Makes this page wrap some TIFF data
   * where the TIFF data may some point be loaded into a Quanelix Object
   */
  public void setTifData(byte[] tifData)
  {
    mTifData = tifData;
    mQuanelixObject = null;
  }

  /**
   * Returns true if this object contains TIFF data
   */
  public boolean isTifData()
  {
    return mTifData != null;
  }

  /**
   * Loads the TIFF data into the given Quanelix Object and wraps that
   * object, unless this page already holds a Quanelix Object.
   */
  public void forceQuanelix(Snowbnd snow)
  {
    // When no object is held, mTifData must be non-null, because the stream below is built from
    // it.
    if(mQuanelixObject != null)
    {
      // already in quanelix format
      return;
    }
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(mTifData));
    snow.IMG_decompress_bitmap(dis, 0);
    // This also clears mTifData, so after decoding only the Quanelix form is held.
    setQuanelixObject(snow);
  }

  /**
   * Renders the wrapped Quanelix Object into TIFF data and keeps only
   * that data, unless this page already holds TIFF data or has no object.
   */
  public void forceTif()
  {
    if(mTifData != null)
    {
      // this object is already a tif object.
      return;
    }
    if(mQuanelixObject == null)
    {
      // there is no snowobject or tif object
      return;
    }

    // we have a quanelix object but no tif object
    int[] saveStat = new int[1];
    byte[] initalBytes = new byte[40000];
    byte[] newTifBytes = mQuanelixObject.IMG_save_bitmap(initalBytes, 2500, 9, saveStat);
    // Cut the returned buffer to saveStat[0] bytes, the length filled in by the save call.
    newTifBytes = ImageUtils.trimBytes(newTifBytes, saveStat[0]);
    // The object is dropped so that only the TIFF form is held from here on.
    mQuanelixObject= null;
    mTifData = newTifBytes;
  }

  /**
   * Returns the TIFF data for this page which is packed into class
   */
  public byte[] getTiffData()
  {
    // Null while the page is in Quanelix form; call forceTif first to get bytes.
    return mTifData;
  }


}
