/*
 * Holds one image tile for a document plus the tile's x and y position, which read -1 until
 * addTile is called.
 */
package com.quanelix.ajax.servlet;

public class TiledImage
{
  private String documentId;
  private byte[] imageTile;
  private int xpos;
  private int ypos;

  public TiledImage(String documentId, int numberOfBytes)
  {
    this.documentId = documentId;
    imageTile = new byte[numberOfBytes];
    xpos = -1;
    ypos = -1;
  }

  /**
   * Stores the caller's array itself, so the buffer sized in the constructor is dropped.
   */
  public void addTile(byte[] tile, int xpos, int ypos)
  {
    this.xpos = xpos;
    this.ypos = ypos;
    imageTile = tile;
  }

  public int getXPos()
  {
    return xpos;
  }

  public int getYPos()
  {
    return ypos;
  }

  public String getDocumentId()
  {
    return documentId;
  }

  public byte[] getTile()
  {
    return imageTile;
  }

}
