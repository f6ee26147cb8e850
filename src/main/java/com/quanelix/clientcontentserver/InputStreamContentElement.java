/*
 * Wraps one InputStream as a content element; each getDataInputStream call makes a new wrapper
 * over that same stream, so readers share its position.
 */
package com.quanelix.clientcontentserver;

import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.snapserv.servlet.ContentElement;

import java.io.DataInputStream;
import java.io.InputStream;

public class InputStreamContentElement extends ContentElement {

	private InputStream mInputStream;

	public InputStreamContentElement(InputStream inputStream) {
		mInputStream = inputStream;
	}

	public DataInputStream getDataInputStream() {
		return new DataInputStream(mInputStream);
	}

	public byte[] getBytes() {
		return ClientServerIO.getBytes(mInputStream);
	}

	/**
	 * Always zero, so these elements add nothing to getSizeInCache totals.
	 */
	public int getSizeInCache() {
		int retVal = 0;
		return retVal;
	}

}
