// Stands in for the ID-card recognition (OCR) engine that StaticRecFromCamera hands its picture to;
// the engine is outside code and no registry serves it. A plain stand-in: it recognises nothing.
package cn.welrirel.android.ncr.engine;

public class IdCardEngine {

	/** Returns {name, idcard} read from the JPEG image, or null when nothing is recognised. */
	public static String[] recognise(byte[] image) {
		return null;
	}
}
