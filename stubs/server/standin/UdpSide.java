package standin;

/*
 * Stand-in of the community server's UDP side (HOST:8302, and 8303 for re-resolving):
 * login, presence, door opening, version, province/city/community lookup, call target
 * resolving, call relay to the stand-in door stations, and notice pushes to the phones.
 * Packets: "XXXCID" header, [6] command, [7] direction, [8] sub-command, little-endian numbers, GBK text.
 */

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

class UdpSide {
	static final Charset GBK = Charset.forName("GBK");
	final State st;
	final DoorStations devices;
	final DatagramSocket main, resolve;
	volatile int reportSeconds = 30;
	/* Another device that resolve replies list before the target (null: the target alone). */
	volatile String otherEquid;
	volatile InetSocketAddress otherAddr;

	UdpSide(State st, DoorStations devices) throws IOException {
		this.st = st;
		this.devices = devices;
		main = new DatagramSocket(new InetSocketAddress(CommunityServer.HOST, 8302));
		resolve = new DatagramSocket(new InetSocketAddress(CommunityServer.HOST, 8303));
		listen(main, this::handle);
		listen(resolve, this::handle);
		st.onRecord = this::push;
	}

	interface Receiver { void got(DatagramSocket s, byte[] b, InetSocketAddress from) throws Exception; }

	static void listen(DatagramSocket s, Receiver r) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[2048];
			while (!s.isClosed()) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
					r.got(s, Arrays.copyOf(p.getData(), p.getLength()), (InetSocketAddress) p.getSocketAddress());
				} catch (IOException e) {
					// closed by stop()
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "standin-udp-" + s.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	void close() {
		main.close();
		resolve.close();
	}

	void handle(DatagramSocket s, byte[] b, InetSocketAddress from) throws Exception {
		if (b.length < 9 || !isHead(b)) return;
		int cmd = b[6] & 0xff, sub = b[8] & 0xff;
		if (cmd == 0x04) heartbeat(s, b, from);
		else if (cmd == 0x77 && sub == 0x65) login(s, b, from);
		else if (cmd == 0x77 && sub == 0x6e) openDoor(s, b, from);
		else if (cmd == 0x77 && sub == 0x6f) {
			byte[] r = packet(15, 0x77, 2, 0x6f);
			putGbk(r, st.version, 9, 6);
			send(s, r, from);
		} else if (cmd == 0x77 && sub == 0x72) cities(s, b, from);
		else if (cmd == 0xd7) communities(s, b, from);
		else if (cmd == 0x9b && (b[7] == 1 || b[7] == 3)) resolveTarget(s, b, from);
		else if (cmd == 0x96) devices.fromPhone(b, from);
	}

	void login(DatagramSocket s, byte[] b, InetSocketAddress from) throws IOException {
		String name = gbk(b, 9, 40), pw = gbk(b, 49, 40);
		byte[] r = packet(104, 0x77, 11, 0x65);
		synchronized (st) {
			State.User u = st.users.get(name);
			if (u != null && u.password.equals(pw)) {
				r[7] = 2;
				putGbk(r, u.username, 9, 40);
				State.Area a = st.areas.get(u.area);
				State.Binding room = a == null ? null : u.rooms.get(a.areaid);
				if (a != null) {
					putGbk(r, a.areaname, 49, 40);
					putInt(r, a.areaid, 89);
				}
				putGbk(r, room == null ? "9999010101" : room.roomid, 93, 10);
				r[103] = (byte) (room == null ? 0 : room.sub);
			}
		}
		send(s, r, from);
	}

	/* Each heartbeat gets the reporting interval; a placeholder room gets the user's room if the server holds one. */
	void heartbeat(DatagramSocket s, byte[] b, InetSocketAddress from) throws IOException {
		if (b.length < 42) return;
		String username = b[7] == 3 ? gbk(b, 42, 40)
				: gbk(b, 60, Math.max(0, Math.min(getInt(b, 43), b.length - 60)));
		int areaid = getInt(b, 34);
		byte[] r = Arrays.copyOf(b, Math.max(b.length, 30));
		r[7] = 2;
		putShort(r, reportSeconds, 28);
		synchronized (st) {
			State.User u = st.users.get(username);
			if (u == null) return;
			State.Phone ph = new State.Phone();
			ph.username = username;
			ph.equid = equidAt(b, 8);
			ph.areaid = areaid;
			ph.addr = from;
			ph.seen = State.now();
			st.phones.put(username, ph);
			State.Binding room = u.rooms.get(areaid);
			if (b[7] == 3 && room != null) {
				r[7] = 6;
				Arrays.fill(r, 9, 20, (byte) 0);
				putGbk(r, room.roomid, 9, 10);
				r[19] = (byte) room.sub;
			}
		}
		send(s, r, from);
	}

	/* Ack, then the result with the door equid: 4 opened, 3 door offline, 5 failed. */
	void openDoor(DatagramSocket s, byte[] b, InetSocketAddress from) throws IOException {
		if (b.length < 61) return;
		String door = equidAt(b, 9);
		byte[] ack = b.clone();
		ack[7] = 2;
		send(s, ack, from);
		int res = st.openDoor(gbk(b, 61, Math.min(40, b.length - 61)), getInt(b, 57), door, "手机开门");
		byte[] r = packet(33, 0x77, res, 0x6e);
		putAscii(r, door, 9);
		send(s, r, from);
	}

	/* cid <= 0: provinces; a province id: its cities. The request echoed (cid at 9), [13] count, then per entry int id + 40 bytes GBK name from 14. */
	void cities(DatagramSocket s, byte[] b, InetSocketAddress from) throws IOException {
		int cid = b.length >= 13 ? getInt(b, 9) : 0;
		List<String> names;
		int base;
		synchronized (st) {
			List<String> provinces = st.provinces();
			if (cid <= 0) {
				names = provinces;
				base = 0;
			} else {
				names = cid <= provinces.size() ? st.cities(provinces.get(cid - 1)) : List.of();
				base = cid * 100;
			}
		}
		byte[] r = packet(14 + 44 * names.size(), 0x77, 2, 0x72);
		putInt(r, cid, 9);
		r[13] = (byte) names.size();
		for (int i = 0; i < names.size(); i++) {
			putInt(r, base + i + 1, 14 + 44 * i);
			putGbk(r, names.get(i), 18 + 44 * i, 40);
		}
		send(s, r, from);
	}

	/* Communities of a city (GBK name at 12, else the city id at 8). The 53-byte request echoed, [53] count, then int areaid + 40 bytes GBK name from 54. */
	void communities(DatagramSocket s, byte[] b, InetSocketAddress from) throws IOException {
		int id = b.length >= 12 ? getInt(b, 8) : 0;
		String city = b.length > 12 ? gbk(b, 12, Math.min(40, b.length - 12)) : "";
		byte[] r;
		synchronized (st) {
			List<State.Area> found = new java.util.ArrayList<>();
			for (State.Area a : st.areas.values())
				if (!city.isEmpty() ? a.city.equals(city) : id <= 0 || st.cityId(a) == id) found.add(a);
			r = Arrays.copyOf(b, 54 + 44 * found.size());
			r[7] = 2;
			r[53] = (byte) found.size();
			for (int i = 0; i < found.size(); i++) {
				putInt(r, found.get(i).areaid, 54 + 44 * i);
				putGbk(r, found.get(i).areaname, 58 + 44 * i, 40);
			}
		}
		send(s, r, from);
	}

	/* 0x9b/1 (or /3 on 8303): the target's address, an online phone or a stand-in device; count 0 when unknown. */
	void resolveTarget(DatagramSocket s, byte[] b, InetSocketAddress from) throws IOException {
		if (b.length < 56) return;
		String target = equidAt(b, 32), equid = null;
		int areaid = getInt(b, 52);
		InetSocketAddress addr = null;
		synchronized (st) {
			for (State.Phone ph : st.phones.values())
				if (ph.equid.equals(target) && ph.areaid == areaid
						&& State.now() - ph.seen < 3000L * Math.max(reportSeconds, 10)) {
					equid = target;
					addr = ph.addr;
				}
			if (addr == null) {
				equid = State.deviceEquid(st.areas.get(areaid), target);
				if (equid != null) addr = devices.address();
			}
		}
		String other = otherEquid;
		byte[] r = new byte[other == null ? 65 : 97];
		System.arraycopy(b, 0, r, 0, 32);
		r[7] = (byte) (b[7] == 3 ? 4 : 2);
		if (addr != null) {
			if (other != null) entry(r, other, otherAddr);
			entry(r, equid, addr);
		}
		send(s, r, from);
	}

	/* Adds a device to a resolve reply: count @32, then 32 bytes each from 33 (equid 20, ip 4, port LE 2). */
	static void entry(byte[] r, String equid, InetSocketAddress addr) {
		int at = 33 + 32 * r[32]++;
		putAscii(r, equid, at);
		System.arraycopy(addr.getAddress().getAddress(), 0, r, at + 20, 4);
		putShort(r, addr.getPort(), at + 24);
	}

	/* Notice 0x77/0x67 ([9] record type) to each phone of the record's community (and room). */
	void push(State.Record rec) {
		for (State.Phone ph : st.phones.values()) {
			if (ph.areaid != rec.areaid || !(rec.roomid.isEmpty() || ph.equid.startsWith("S" + rec.roomid))) continue;
			byte[] r = packet(20, 0x77, 1, 0x67);
			r[9] = (byte) rec.recordtype;
			try {
				send(main, r, ph.addr);
			} catch (IOException e) {
				// the phone is gone; the record stays for getAreaMessage
			}
		}
	}

	static void send(DatagramSocket s, byte[] b, InetSocketAddress to) throws IOException {
		s.send(new DatagramPacket(b, b.length, to));
	}

	static boolean isHead(byte[] b) {
		return b[0] == 'X' && b[1] == 'X' && b[2] == 'X' && b[3] == 'C' && b[4] == 'I' && (b[5] == 'D' || b[5] == 'E');
	}

	static byte[] packet(int len, int cmd, int dir, int sub) {
		byte[] b = new byte[len];
		putAscii(b, "XXXCID", 0);
		b[6] = (byte) cmd;
		b[7] = (byte) dir;
		b[8] = (byte) sub;
		return b;
	}

	static void putAscii(byte[] b, String s, int pos) {
		byte[] a = s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		System.arraycopy(a, 0, b, pos, Math.min(a.length, b.length - pos));
	}

	static void putGbk(byte[] b, String s, int pos, int max) {
		byte[] a = s.getBytes(GBK);
		System.arraycopy(a, 0, b, pos, Math.min(a.length, max));
	}

	/* GBK text up to the first 0, trimmed. */
	static String gbk(byte[] b, int pos, int len) {
		int end = pos;
		while (end < pos + len && end < b.length && b[end] != 0) end++;
		return new String(b, pos, end - pos, GBK).trim();
	}

	static void putInt(byte[] b, int v, int pos) {
		for (int i = 0; i < 4; i++) b[pos + i] = (byte) (v >> (8 * i));
	}

	static void putShort(byte[] b, int v, int pos) {
		b[pos] = (byte) v;
		b[pos + 1] = (byte) (v >> 8);
	}

	static int getInt(byte[] b, int pos) {
		return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
	}

	/* An equid by its type letter: S/H 12 characters, M 8, Z/W 5, else up to the first 0 (at most 20). */
	static String equidAt(byte[] b, int pos) {
		if (pos >= b.length) return "";
		char t = (char) b[pos];
		int len = t == 'S' || t == 'H' ? 12 : t == 'M' ? 8 : t == 'Z' || t == 'W' ? 5 : 20;
		len = Math.min(len, b.length - pos);
		int end = pos;
		while (end < pos + len && b[end] != 0) end++;
		return new String(b, pos, end - pos, java.nio.charset.StandardCharsets.US_ASCII);
	}
}
