package standin;

/*
 * Stand-in of the community server that the app talks to, for tests and local runs: HTTP on
 * {host}:{port}, UDP on {host}:8302/8303, its stand-in door stations and indoor units, and the
 * Wi-Fi door station (TCP 5000) and alarm gateway (UDP 9000) a phone reaches on site. The HTTP side
 * also answers on port 80 of {host} where that port can be bound.
 * {host} is CommunityServer.HOST (system property standin.host, default 127.0.0.1).
 * Its data comes from data.json (system property standin.data, else stubs/server/standin/data.json).
 * SMS codes go to this program's log instead of an SMS gateway.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class CommunityServer {
	/* The loopback address every socket binds to (system property standin.host), so runs can live side by side. */
	public static final String HOST = System.getProperty("standin.host", "127.0.0.1");
	final State st;
	HttpSide http;
	DoorStations devices;
	UdpSide udp;
	WifiDevices wifi;

	CommunityServer(int httpPort) throws Exception {
		Path data = Paths.get(System.getProperty("standin.data", "stubs/server/standin/data.json"));
		st = new State(data);
		try {
			devices = new DoorStations(st);
			udp = new UdpSide(st, devices);
			http = new HttpSide(st, httpPort);
			wifi = new WifiDevices(Integer.getInteger("standin.wifiDoorPort", 5000), Integer.getInteger("standin.gatewayPort", 9000));
		} catch (Exception e) {
			stop(); // a port in use: release the ones already bound
			throw e;
		}
	}

	/* Binds every socket and loads the starting data; stop() releases them all. */
	public static CommunityServer start(int httpPort) {
		for (int tries = 1;; tries++) {
			try {
				return new CommunityServer(httpPort);
			} catch (java.net.BindException e) {
				if (tries == 50) throw new UncheckedIOException(e);
				try {
					Thread.sleep(100); // the last run's sockets are still being let go
				} catch (InterruptedException ie) {
					throw new IllegalStateException(ie);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public void stop() {
		if (http != null) http.close();
		if (udp != null) udp.close();
		if (devices != null) devices.close();
		try {
			if (wifi != null) wifi.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/* The code last sent to this phone (and not yet used), or null. */
	public String lastSmsCode(String phone) {
		synchronized (st) {
			return st.sms.get(phone);
		}
	}

	/* Adds a record or message (roomid "" = the whole community) and pushes the notice to its phones. */
	public State.Record addRecord(int areaid, int recordtype, String roomid, String from1, String from2, String to1,
			String to2, String result, String note1) {
		return st.addRecord(areaid, recordtype, roomid, from1, from2, to1, to2, result, note1);
	}

	/* The property office changes the result of the area's newest record of that type; phones get it in recordupdate. */
	public State.Record changeResult(int areaid, int recordtype, String result) {
		return st.changeResult(areaid, recordtype, result);
	}

	/* The door station (or centre / indoor unit) calls the phone of roomEquid; false when it is busy or no such phone was seen. */
	public boolean doorCalls(String doorEquid, String roomEquid) {
		try {
			return devices.call(doorEquid, roomEquid);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/* The device hangs up its current call. */
	public void hangUp(String doorEquid) {
		devices.hangUp(doorEquid);
	}

	/* "idle", "ringing" or "talking". */
	public String callState(String doorEquid) {
		return devices.state(doorEquid);
	}

	/* The property office binds the user to a room (the app learns it from the next heartbeat or login). */
	public void bindRoom(String username, int areaid, String roomid) {
		synchronized (st) {
			State.User u = st.users.get(username);
			State.Area a = st.areas.get(areaid);
			int sub = u == null || a == null || !a.rooms.containsKey(roomid) ? -1 : st.freeSub(areaid, roomid, u);
			if (sub < 0) throw new IllegalArgumentException("no such user or room, or the room is full");
			u.rooms.put(areaid, new State.Binding(roomid, sub));
			u.areas.add(areaid);
		}
	}

	/* The reporting interval sent with each heartbeat reply (default 30 s). */
	public void setReportTime(int seconds) {
		udp.reportSeconds = seconds;
	}

	/* How long a device rings before it answers a call (default 2000 ms). */
	public void setRingMillis(int millis) {
		devices.ringMillis = millis;
	}

	/* Resolve replies list this other device (at addr) before the target, as a server that knows several does. */
	public void listFirstInResolve(String equid, java.net.InetSocketAddress addr) {
		udp.otherAddr = addr;
		udp.otherEquid = equid;
	}

	/* Only a test sets an o2o order paid; unpaid otherwise. */
	public void markPaid(String orderid, String tradeNo) {
		synchronized (st) {
			st.paid.put(orderid, tradeNo);
		}
	}

	/* The server's data; lock it (synchronized) while reading. */
	public State state() {
		return st;
	}

	/* One readable line per frame the Wi-Fi door station and the alarm gateway received. */
	public List<String> wifiReceived() {
		return wifi.received();
	}

	public int httpPort() {
		return http.server.getAddress().getPort();
	}

	/* Starts on the given HTTP port (default 8080) and reads commands from stdin. */
	public static void main(String[] args) throws Exception {
		CommunityServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Community server stand-in: http " + s.http.server.getAddress() + ", udp 8302/8303, devices "
				+ s.devices.address() + ". Commands: call <door> <room equid> | hangup <door> | record <areaid> <type> <text>"
				+ " | result <areaid> <type> <text> | bind <username> <areaid> <roomid>");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null; ) {
			String[] w = line.trim().split("\\s+", 4);
			try {
				if (w[0].equals("call") && w.length == 3) System.out.println(s.doorCalls(w[1], w[2]) ? "calling" : "no such phone online, or busy");
				else if (w[0].equals("hangup") && w.length == 2) s.hangUp(w[1]);
				else if (w[0].equals("record") && w.length == 4)
					s.addRecord(Integer.parseInt(w[1]), Integer.parseInt(w[2]), "", "物业管理处", "", "全体业主", "", "", w[3]);
				else if (w[0].equals("result") && w.length == 4) s.changeResult(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3]);
				else if (w[0].equals("bind") && w.length == 4) s.bindRoom(w[1], Integer.parseInt(w[2]), w[3]);
				else if (!w[0].isEmpty()) System.out.println("unknown command");
			} catch (RuntimeException e) {
				System.out.println(e);
			}
		}
		Thread.currentThread().join();
	}
}
