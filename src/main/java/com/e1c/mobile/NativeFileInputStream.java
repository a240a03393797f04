/*
 * InputStream over a native file handle: available, every read and skip are passed to static
 * native methods with mNativeFile. close calls NativeClose and sets the handle to 0. mark and
 * reset do nothing and markSupported is false, so the stream cannot be rewound.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.io.InputStream;

public class NativeFileInputStream extends InputStream {

	/**
	 * Native handle, set by the constructor and zeroed by close.
	 */
	long mNativeFile;

	@Override
	public int available() throws IOException {
		return NativeAvailable(mNativeFile);
	}

	@Override
	public void close() {
		NativeClose(mNativeFile);	
		mNativeFile = 0;
	}
	
	@Override
	public void mark(int readlimit) {
	}
	
	@Override
	public boolean markSupported() {
		return false;
	}
		
	@Override
	public int read(byte[] buffer) throws IOException {
		return NativeReadFull(mNativeFile, buffer);
	}	
	
	@Override
	public int read() throws IOException {
		return NativeReadByte(mNativeFile);
	}	
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		// Passes buffer.length as capacity so the native side can check offset plus count against
		// the array.
		return NativeRead(mNativeFile, buffer, buffer.length, byteOffset, byteCount);
	}
	
	@Override
	public synchronized void reset() {
	}
	
	@Override
	public long skip(long byteCount) throws IOException {
		return NativeSkip(mNativeFile, byteCount);
	}
	
	NativeFileInputStream(long aNativeFile) {
		mNativeFile = aNativeFile;
	}
	
	public static native int NativeAvailable(long aPtr);
	public static native void NativeClose(long aPtr);
	public static native int  NativeRead(long aPtr, byte[] aBuf, int aCapacity, int aByteOffset, int ammount);
	public static native int  NativeReadByte(long aPtr);
	public static native int  NativeReadFull(long aPtr, byte[] aBuf);
	public static native long NativeSkip(long aPtr, long aCount);
	
	
}
