/*
 * A content element that holds only a File. It reports zero cache size and no stream or bytes, so
 * callers must read it through getFile.
 */
package com.quanelix.snapserv.servlet;

import java.io.DataInputStream;
import java.io.File;

public class FileContentElement extends ContentElement{

	private File mFile;
	
	public FileContentElement(File pFile) {
		this.mFile = pFile;
	}

	@Override
	public int getSizeInCache() {
		return 0;
	}

	@Override
	public DataInputStream getDataInputStream() {
		return null;
	}

	@Override
	public byte[] getBytes() {
		return null;
	}
	
	@Override
	public File getFile(){
		return this.mFile;
	}
	
	
}
