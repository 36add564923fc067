/*
 * Loads images as Drawables from a local file path or a URL, keeping soft references to them keyed
 * by the requested string. loadDrawable answers from that cache when it can; otherwise it starts a
 * thread that calls loadImageFromUrl, stores the result and posts it to a Handler made on the
 * calling thread, which passes it to the ImageCallback. For URLs containing one of several path
 * markers, loadImageFromUrl also saves a copy under /sdcard/ehome/img/ before fetching the content
 * again to build the drawable.
 */
package wc.list;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import belnerel.wc.newhome.tools;

public class AsyncImageLoader {
	// Loader threads add to it while the caller's thread reads it, so the map is synchronized.
	private Map<String, SoftReference<Drawable>> imageCache;

	public AsyncImageLoader() {
		imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	}

	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {
		// A soft reference the garbage collector has cleared gives null here, so the image is
		// reloaded just as if the key were absent.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		// Handler() binds to the calling thread's Looper, so imageLoaded runs on the thread that
		// called loadDrawable, which must have a Looper.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				// A failed load caches a reference to null, which the check above treats as a miss
				// on the next call.
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		// Null means the result will arrive later through the callback.
		return null;
	}

	@SuppressLint("NewApi")
	public static Drawable loadImageFromUrl(String url) {
		Drawable drawable = null;
		// A string without "http" is first tried as a local file; if no file exists there it falls
		// through to the URL branch.
		if (url.indexOf("http") < 0) {
			File file = new File(url);
			if (file.exists()) {

				Bitmap bmp;
				try {
					bmp = tools.File2BMP(url);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					if (bmp != null) {
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						InputStream bais = new ByteArrayInputStream(baos
								.toByteArray());
						drawable = Drawable.createFromStream(bais, "src");
						bmp.recycle();
						baos.close();
						bais.close();
						return drawable;
					} else {
						// A file that cannot be turned into a bitmap is deleted, and null is
						// returned.
						file.delete();
						return null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		InputStream i = null;
		try {
			URL m = new URL(url);
			i = (InputStream) m.getContent();
			// The first marker found, tried in this order, marks where the saved relative path
			// starts; a match at index 0 is ignored by the > 0 test below.
			int imgi = url.indexOf("ad");
			if (imgi < 0) {
				imgi = url.indexOf("s/img/");
			}
			if (imgi < 0) {
				imgi = url.indexOf("tup");
			}
			if (imgi < 0) {
				imgi = url.indexOf("data/visitor/");
			}
			if (imgi < 0) {
				imgi = url.indexOf("data/repair/");
			}
			if (imgi < 0) {
				imgi = url.indexOf("v/img/");
			}
			if (imgi > 0) {
				String mm = url
						.substring(imgi, url.length())
						.replace("tup", "visitor").replace("data/", "")
						.replace("v/img", "vote");
				String mmm = "/sdcard/ehome/img/" + mm;
				String vi = "";
				String pi = "";
				// Comparing canonical paths skips the save when the target, for example through
				// ".." segments, resolves outside the image directory.
				if (isInImageDir(mmm)) {
				if (mmm.indexOf("/visitor/") > -1) {
					// For the example target, splitting on "/" gives 8 parts with mi[5] = "7" and
					// mi[6] = "9", so both nested directories are created before writing.
					String[] mi = mmm.split("\\/");
					if (mi.length == 8) {
						vi = mi[5];
						String visitorDir = "/sdcard/ehome/img/visitor/" + vi
								+ "/";
						File dest = new File(visitorDir);
						if (!dest.exists()) {
							dest.mkdirs();
						}
						pi = mi[6];
						String projectidDir = "/sdcard/ehome/img/visitor/" + vi
								+ "/" + pi + "/";
						File dest1 = new File(projectidDir);
						if (!dest1.exists()) {
							dest1.mkdirs();
						}
					}
				}
				File file = new File(mmm);
				DataInputStream dis = new DataInputStream(i); // 封装网络传输数据流
				try {
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024]; // 作为中转存储

					int byteread = 0; // 每次读取的字节数

					while ((byteread = dis.read(buffer)) != -1) // dis.Read将网络流中的数据读到buffer中
					{
						fos.write(buffer, 0, byteread); // 将读到的数据写入文件中
					}
					dis.close();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				}

			}
			// The first stream was consumed by the save, so the content is fetched again for the
			// drawable.
			i = (InputStream) m.getContent();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		drawable = Drawable.createFromStream(i, "src");
		return drawable;
	}

	/**
	 * Returns false when either path cannot be canonicalized.
	 */
	private static boolean isInImageDir(String path) {
		try {
			String base = new File("/sdcard/ehome/img/").getCanonicalPath()
					+ File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
