/*
 * Wraps a byte array as a ContentElement whose cache size is the array length; each
 * getDataInputStream call returns a new stream reading from byte 0, and getBytes returns the same
 * array, not a copy.
 */
package com.quanelix.clientcontentserver;

import com.quanelix.snapserv.servlet.ContentElement;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class ByteArrayContentElement extends ContentElement
{
  private byte[] mBytes;

  public ByteArrayContentElement(byte[] bytes)
  {
    mBytes = bytes;
  }


  @Override
  public int getSizeInCache()
  {
    return mBytes.length;
  }


  @Override
  public DataInputStream getDataInputStream()
  {
    return new DataInputStream(new ByteArrayInputStream(mBytes));
  }


  @Override
  public byte[] getBytes()
  {
    return mBytes;
  }
}
