package standin;

/*
 * Stand-in of the devices the phone reaches over a door station's own Wi-Fi:
 * - the door station's TCP port (5000): door-open (0x87) and time (0x89) frames, card-list
 *   bags (0x80, answered), and the "XXXCID" frames of a type-2 alarm gateway;
 * - a type-3 alarm gateway on UDP (9000): Wi-Fi credentials and study/arm commands.
 * It answers as the app expects and keeps a readable line for each frame it got.
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class WifiDevices {
	final ServerSocket door;
	final DatagramSocket gateway;
	final List<String> received = new ArrayList<>();

	WifiDevices(int doorPort, int gatewayPort) throws IOException {
		door = new ServerSocket();
		door.setReuseAddress(true);
		door.bind(new InetSocketAddress(CommunityServer.HOST, doorPort));
		gateway = new DatagramSocket(new InetSocketAddress(CommunityServer.HOST, gatewayPort));
		Thread t = new Thread(() -> {
			while (!door.isClosed()) {
				try (Socket s = door.accept()) {
					serve(s);
				} catch (IOException e) {
					// closed by stop(), or the phone went away
				}
			}
		}, "standin-wifi-door");
		t.setDaemon(true);
		t.start();
		UdpSide.listen(gateway, (s, b, from) -> {
			if (b.length < 9 || !UdpSide.isHead(b)) return;
			log(gatewayLine(b));
			UdpSide.send(s, DoorStations.copy(b, 2, b[8]), from);
		});
	}

	void close() throws IOException {
		door.close();
		gateway.close();
	}

	synchronized void log(String line) {
		received.add(line);
	}

	synchronized List<String> received() {
		return new ArrayList<>(received);
	}

	void serve(Socket s) throws IOException {
		s.setSoTimeout(5000);
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		int first;
		while ((first = in.read()) != -1) {
			if (first == 0x7e) {
				byte[] f = new byte[18];
				f[0] = 0x7e;
				readFully(in, f, 1);
				doorFrame(f, out);
			} else if (first == 'X') {
				byte[] h = new byte[9];
				h[0] = 'X';
				readFully(in, h, 1);
				byte[] f = Arrays.copyOf(h, h[6] == 2 ? 58 : 31);
				readFully(in, f, 9);
				log(gatewayLine(f));
				out.write(DoorStations.copy(Arrays.copyOf(f, 31), 2, f[8]));
			}
		}
	}

	void doorFrame(byte[] f, OutputStream out) throws IOException {
		int cmd = f[1] & 0xff, sum = 0;
		for (int k = 1; k < 16; k++) sum += cmd == 0x80 ? f[k] : f[k] & 0xff;
		byte check = (byte) sum;
		if (cmd != 0x80 && (check == 126 || check == 13)) check--;
		boolean ok = check == f[16] && f[17] == 0x0d;
		if (cmd == 0x87)
			log("open areaid=" + ((f[2] & 0xff) | (f[3] & 0xff) << 8) + " room=" + new String(f, 4, 11).trim()
					+ (ok ? "" : " bad-checksum"));
		else if (cmd == 0x89)
			log(String.format("time %02d%02d-%02d-%02d %02d:%02d:%02d", f[4], f[5], f[6], f[7], f[8], f[9], f[10])
					+ (ok ? "" : " bad-checksum"));
		else if (cmd == 0x80) {
			List<String> cards = new ArrayList<>();
			for (int j = 0; j < 4; j++) {
				String c = String.format("%02X%02X%02X", f[4 + 3 * j], f[5 + 3 * j], f[6 + 3 * j]);
				if (!c.equals("000000")) cards.add(c);
			}
			log("cards " + (f[3] + 1) + "/" + f[2] + " " + String.join(",", cards) + (ok ? "" : " bad-checksum"));
			byte[] r = f.clone();
			r[1] = (byte) (ok ? 0x80 : 0);
			out.write(r);
		} else log("unknown frame " + Integer.toHexString(cmd));
	}

	static String gatewayLine(byte[] b) {
		if (b[6] == 2 && b.length >= 78)
			return "gateway ssid=" + UdpSide.gbk(b, 8, 25) + " password=" + UdpSide.gbk(b, 33, 25) + " equid="
					+ UdpSide.equidAt(b, 58) + " areaid=" + UdpSide.getInt(b, 74);
		if (b[6] == 2 && b.length >= 58)
			return "gateway ssid=" + UdpSide.gbk(b, 8, 25) + " password=" + UdpSide.gbk(b, 33, 25);
		if (b[6] == 1 && b.length >= 31) {
			int op = b[28] & 0xff;
			String what = op == 1 ? "study" : op == 2 ? "delete" : op == 0x10 ? "clear" : op == 0x40 ? "reset" : "op" + op;
			return "gateway " + what + " equid=" + UdpSide.equidAt(b, 8) + " areaid=" + UdpSide.getInt(b, 24)
					+ (b.length > 31 ? " name=" + UdpSide.gbk(b, 31, b.length - 31) : "");
		}
		if (b[6] == 9 || b[6] == 10) return "gateway " + (b[6] == 9 ? "start" : "stop") + " equid=" + UdpSide.equidAt(b, 8);
		return "gateway command " + b[6];
	}

	static void readFully(InputStream in, byte[] b, int from) throws IOException {
		for (int n = from; n < b.length; ) {
			int r = in.read(b, n, b.length - n);
			if (r < 0) throw new IOException("frame cut short");
			n += r;
		}
	}
}
