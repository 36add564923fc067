/*
 * Exposes native decoder and UDP calls implemented in the ffmpegutils library; the static block
 * loads it when the class initializes, and throws UnsatisfiedLinkError if it is missing.
 */
package com.calnonia.testservice;

public class H264Android {
	public native int initDecoder(int width,int height);
	public native int dalDecoder(byte[] bufin, int nLenIn, byte[] bufout);
	public native int releaseDecoder();
	public native static int openUdp(String host,int localport);
	public native static int closeUdp();
	public native static int send(byte[] bufin,int count);

	public H264Android() {
		super();
	}

	static {
		System.loadLibrary("ffmpegutils");
	}


}
