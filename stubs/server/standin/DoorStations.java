package standin;

/*
 * Stand-in of the community's door stations, management centres and indoor units for intercom
 * calls (0x96): one UDP socket on the server host answers for every device equid in the data.
 * A call to a device rings, is answered after a moment and kept alive; a device can call a
 * phone (incoming call), open its door during a call (0x0a) and hang up (0x1e).
 */

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

class DoorStations {
	static final int KEEPALIVE_MS = 3000, SILENCE_MS = 20000, RING_LIMIT_MS = 30000, TALK_LIMIT_MS = 120000;
	final State st;
	final DatagramSocket sock;
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "standin-doors-timer");
		t.setDaemon(true);
		return t;
	});
	final Map<String, Call> calls = new HashMap<>();
	volatile int ringMillis = 2000;

	class Call {
		String door, phone;
		InetSocketAddress peer;
		byte[] base;
		boolean incoming, ringAcked, talking, answerAcked, hangingUp;
		long heard = State.now(), started = heard;
	}

	DoorStations(State st) throws IOException {
		this.st = st;
		sock = new DatagramSocket(new InetSocketAddress(CommunityServer.HOST, 0));
		UdpSide.listen(sock, (s, b, from) -> fromPhone(b, from));
	}

	InetSocketAddress address() {
		return (InetSocketAddress) sock.getLocalSocketAddress();
	}

	void close() {
		timer.shutdownNow();
		sock.close();
	}

	/* A packet from a phone, straight to this socket or relayed by the server's 8302. */
	synchronized void fromPhone(byte[] b, InetSocketAddress from) throws IOException {
		if ((b[6] & 0xff) != 0x96 || b.length < 53 || !UdpSide.isHead(b)) return;
		int sub = b[8], dir = b[7] & 3;
		String door = UdpSide.equidAt(b, 33);
		boolean toDevice = st.deviceArea(door) != null;
		if (!toDevice) door = UdpSide.equidAt(b, 9);
		if (st.deviceArea(door) == null) return;
		Call c = calls.get(door);
		if (sub == 1 && dir == 1 && toDevice) {
			if (c != null && !c.peer.equals(from)) {
				send(copy(b, 1, 2), from); // busy
				return;
			}
			if (c == null) startCall(door, UdpSide.equidAt(b, 9), from, java.util.Arrays.copyOf(b, 512), false);
			byte[] r = copy(b, 1, 4);
			r[21] = 12;
			r[22] = (byte) ((b[22] & 0xff) + 3);
			send(r, from);
			return;
		}
		if (sub == 0x0a && dir == 1) { // open the door during a call
			send(copy(b, 2, 0x0a), from);
			State.Phone ph = phoneByEquid(UdpSide.equidAt(b, 33));
			if (ph != null) st.openDoor(ph.username, st.deviceArea(door).areaid, door, "通话开门");
			return;
		}
		if ((sub == 0x1e || sub == 0x17) && dir == 1) send(copy(b, 2, sub), from);
		if (c == null || !c.peer.equals(from)) return;
		c.heard = State.now();
		if (sub == 4) c.ringAcked = true;
		else if (sub == 2) calls.remove(door);
		else if (sub == 6 && dir == 1) {
			send(copy(b, 2, 6), from);
			c.talking = true;
		} else if (sub == 6) c.answerAcked = c.talking = true;
		else if (sub == 9 && dir == 1) send(copy(b, 2, 9), from);
		else if (sub == 0x1e || sub == 0x17) calls.remove(door);
	}

	/* The door station calls the phone last seen with roomEquid ("S"+roomid+sub, or "S"+roomid for any phone of the room). */
	synchronized boolean call(String door, String roomEquid) throws IOException {
		if (calls.containsKey(door) || st.deviceArea(door) == null) return false;
		State.Phone ph = null;
		synchronized (st) {
			for (State.Phone p : st.phones.values())
				if ((roomEquid.length() >= 12 ? p.equid.equals(roomEquid) : p.equid.startsWith(roomEquid))
						&& (ph == null || p.seen > ph.seen)) ph = p;
		}
		if (ph == null) return false;
		byte[] b = UdpSide.packet(512, 0x96, 1, 1);
		UdpSide.putAscii(b, door, 9);
		System.arraycopy(sock.getLocalAddress().getAddress(), 0, b, 29, 4);
		UdpSide.putAscii(b, ph.equid, 33);
		System.arraycopy(ph.addr.getAddress().getAddress(), 0, b, 53, 4);
		b[21] = 12;
		b[22] = 3;
		Call c = startCall(door, ph.equid, ph.addr, b, true);
		repeat(c, b, 6, 1000, () -> !c.ringAcked);
		return true;
	}

	synchronized void hangUp(String door) {
		Call c = calls.get(door);
		if (c == null || c.hangingUp) return;
		c.hangingUp = true;
		repeat(c, copy(c.base, 1, 0x1e), 6, 500, () -> true);
		timer.schedule(() -> end(c), 3500, TimeUnit.MILLISECONDS);
	}

	synchronized String state(String door) {
		Call c = calls.get(door);
		return c == null ? "idle" : c.talking ? "talking" : "ringing";
	}

	Call startCall(String door, String phone, InetSocketAddress peer, byte[] base, boolean incoming) {
		Call c = new Call();
		c.door = door;
		c.phone = phone;
		c.peer = peer;
		c.base = base;
		c.incoming = incoming;
		calls.put(door, c);
		if (!incoming)
			timer.schedule(() -> {
				synchronized (this) {
					if (calls.get(door) == c && !c.talking) repeat(c, copy(base, 1, 6), 3, 1000, () -> !c.answerAcked);
				}
			}, ringMillis, TimeUnit.MILLISECONDS);
		timer.scheduleWithFixedDelay(() -> keepAlive(c), KEEPALIVE_MS, KEEPALIVE_MS, TimeUnit.MILLISECONDS);
		return c;
	}

	/* Every few seconds: a keep-alive, or the end of a silent, unanswered or overlong call. */
	synchronized void keepAlive(Call c) {
		if (calls.get(c.door) != c) throw new IllegalStateException("call over"); // stops the schedule
		long now = State.now();
		if (now - c.heard > SILENCE_MS) end(c);
		else if (!c.talking && c.incoming && now - c.started > RING_LIMIT_MS || now - c.started > TALK_LIMIT_MS) hangUp(c.door);
		else {
			byte[] k = java.util.Arrays.copyOf(copy(c.base, 1, 9), 60);
			k[57] = 1;
			send(k, c.peer);
		}
	}

	synchronized void end(Call c) {
		calls.remove(c.door, c);
	}

	/* Sends b up to times times, every periodMs, while the call lasts and needed says so. */
	void repeat(Call c, byte[] b, int times, long periodMs, BooleanSupplier needed) {
		for (int i = 0; i < times; i++)
			timer.schedule(() -> {
				synchronized (this) {
					if (calls.get(c.door) == c && needed.getAsBoolean()) send(b, c.peer);
				}
			}, i * periodMs, TimeUnit.MILLISECONDS);
	}

	State.Phone phoneByEquid(String equid) {
		synchronized (st) {
			for (State.Phone p : st.phones.values()) if (p.equid.equals(equid)) return p;
		}
		return null;
	}

	static byte[] copy(byte[] b, int dir, int sub) {
		byte[] r = b.clone();
		r[7] = (byte) dir;
		r[8] = (byte) sub;
		return r;
	}

	void send(byte[] b, InetSocketAddress to) {
		try {
			UdpSide.send(sock, b, to);
		} catch (IOException e) {
			// the phone is gone; the watchdog ends the call
		}
	}
}
