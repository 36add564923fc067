package belnerel.service;

/*
 * Uploads of repair/complaint and visitor check-in pictures: a multipart/form-data POST,
 * written over a plain Socket, to sysInfo.server's /interface/app.aspx?op={method name}.
 * Returns the reply body, or null on a non-2xx status or when no connection can be made.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

import belnerel.wc.newhome.HttpRequest;
import belnerel.wc.newhome.Pub;

public class SocketHttpRequester {

	public static byte[] postBytes_repair(byte[] jpeg, String fileName, String note, int type) throws IOException {
		Map<String, String> fields = HttpRequest.identity();
		fields.put("note", note);
		fields.put("type", "" + type);
		fields.put("fileName", fileName);
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		Map<String, String> names = new LinkedHashMap<String, String>();
		files.put("img", jpeg);
		names.put("img", fileName);
		return post("postBytes_repair", fields, files, names);
	}

	public static byte[] postBytes_visitorCheckIn(byte[] img0, byte[] img1, byte[] img2, String stime, String name,
			String idcard, String phone, String relationship, String sdate, String edate) throws IOException {
		Map<String, String> fields = HttpRequest.identity();
		fields.put("stime", stime);
		fields.put("name", name);
		fields.put("idcard", idcard);
		fields.put("phone", phone);
		fields.put("relationship", relationship);
		fields.put("sdate", sdate);
		fields.put("edate", edate);
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		Map<String, String> names = new LinkedHashMap<String, String>();
		byte[][] imgs = { img0, img1, img2 };
		for (int i = 0; i < imgs.length; i++) {
			files.put("img" + i, imgs[i]);
			names.put("img" + i, "img" + i + ".jpg");
		}
		return post("postBytes_visitorCheckIn", fields, files, names);
	}

	static byte[] post(String op, Map<String, String> fields, Map<String, byte[]> files, Map<String, String> names)
			throws IOException {
		String server = Pub.getData().sysInfo.server;
		String host = server;
		int port = 80;
		int colon = server.lastIndexOf(':');
		if (colon > 0) {
			host = server.substring(0, colon);
			port = Integer.parseInt(server.substring(colon + 1));
		}
		String boundary = "----------" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
			body.write((e.getValue() == null ? "" : e.getValue()).getBytes("UTF-8"));
			body.write("\r\n".getBytes("UTF-8"));
		}
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			if (e.getValue() == null) continue;
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"; filename=\"" + names.get(e.getKey()) + "\"\r\nContent-Type: image/jpeg\r\n\r\n")
					.getBytes("UTF-8"));
			body.write(e.getValue());
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));

		Socket socket = new Socket();
		try {
			try {
				socket.connect(new InetSocketAddress(host, port), 10000);
			} catch (IOException e) {
				return null;
			}
			socket.setSoTimeout(10000);
			OutputStream os = socket.getOutputStream();
			os.write(("POST /interface/app.aspx?op=" + op + " HTTP/1.1\r\n"
					+ "Host: " + server + "\r\n"
					+ "Content-Type: multipart/form-data; boundary=" + boundary + "\r\n"
					+ "Content-Length: " + body.size() + "\r\n"
					+ "Connection: close\r\n\r\n").getBytes("UTF-8"));
			body.writeTo(os);
			os.flush();

			InputStream is = socket.getInputStream();
			String status = readLine(is);
			if (status == null) return null;
			String[] parts = status.split(" ");
			int code = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
			int length = -1;
			boolean chunked = false;
			String line;
			while ((line = readLine(is)) != null && line.length() > 0) {
				int i = line.indexOf(':');
				if (i < 0) continue;
				String name = line.substring(0, i).trim();
				String value = line.substring(i + 1).trim();
				if (name.equalsIgnoreCase("Content-Length")) length = Integer.parseInt(value);
				else if (name.equalsIgnoreCase("Transfer-Encoding") && value.equalsIgnoreCase("chunked")) chunked = true;
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			if (chunked) {
				int size;
				while ((size = Integer.parseInt(readLine(is).split(";")[0].trim(), 16)) > 0) {
					copy(is, reply, size);
					readLine(is);
				}
			} else if (length >= 0) {
				copy(is, reply, length);
			} else {
				copy(is, reply, Integer.MAX_VALUE);
			}
			return (code >= 200 && code < 300) ? reply.toByteArray() : null;
		} finally {
			socket.close();
		}
	}

	/* Reads one CRLF-terminated header line; null at end of stream. */
	static String readLine(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int c;
		while ((c = is.read()) != -1) {
			if (c == '\n') break;
			if (c != '\r') bos.write(c);
		}
		if (c == -1 && bos.size() == 0) return null;
		return bos.toString("UTF-8");
	}

	/* Copies up to n bytes, or until the stream ends. */
	static void copy(InputStream is, OutputStream os, int n) throws IOException {
		byte[] buf = new byte[4096];
		int r;
		while (n > 0 && (r = is.read(buf, 0, Math.min(buf.length, n))) != -1) {
			os.write(buf, 0, r);
			n -= r;
		}
	}
}
