package com.calnonia.testservice;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Util {

	public static ArrayList<Bitmap> list=new ArrayList<Bitmap>(8);

	public static ArrayList<byte[]> video=new ArrayList<byte[]>();

	/**
	 * Style 0 appends mBitmap and returns null. Style 1 removes and returns the oldest bitmap
	 * (FIFO), or null when there is none. Any other style does nothing and returns null.
	 */
	public synchronized static Bitmap setOrgetBitmap(int style,Bitmap mBitmap){
		Bitmap bitmap=null;
		switch (style) {
			case 0:
				list.add(mBitmap);
				break;
			case 1:
				// As in setOrgetByte, an empty list makes style 1 return null.
				if(list.size()>0){
					bitmap=list.get(0);
					list.remove(0);
				}
				break;

		}
		return bitmap;
	}
	public synchronized static byte[] setOrgetByte(int style,byte[] bb){
		byte[] bb2=null;
		switch (style) {
			case 0:
				video.add(bb);
				break;
			case 1:
				// An empty queue makes style 1 return null.
				if(video.size()>0){
					bb2 =video.get(0);
					video.remove(0);
				}
				break;

		}
		return bb2;
	}

}
