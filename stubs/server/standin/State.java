package standin;

/*
 * Stand-in of the community server's database: users, communities (rooms, IC cards, doors),
 * records and messages, bookings, visitors, red packets, coins, and the phones last seen online.
 * It is loaded from data.json at start and changed by the requests; lock it while using it.
 */

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class State {
	/* Record types, as the app's record screens number them. */
	public static final int MESSAGE = 0, ALARM = 1, NOTICE = 2, REPAIR = 3, OPENDOOR = 5, COMPLAINT = 7;

	public static class User {
		public String username, password, name, idcard, uid, phone;
		public int coins, area, streak;
		public String lastSign = "";
		public boolean spinPending;
		public final Set<Integer> areas = new LinkedHashSet<>();
		public final Map<Integer, Binding> rooms = new HashMap<>();
		public final Map<Integer, Set<String>> disarmed = new HashMap<>();
		public final List<String> claims = new ArrayList<>();
	}

	public static class Binding {
		public final String roomid;
		public final int sub;
		Binding(String roomid, int sub) { this.roomid = roomid; this.sub = sub; }
	}

	public static class Area {
		public int areaid;
		public String areaname, province, city, lng, lat, centre = "";
		public final List<Door> doors = new ArrayList<>();
		public final Map<String, Room> rooms = new LinkedHashMap<>();
	}

	public static class Door {
		public String equid, name, roomPrefix = "";
		public boolean offline;
	}

	public static class Room {
		public String roomid;
		public double unpaid;
		public final List<Card> cards = new ArrayList<>();
	}

	public static class Card {
		public String card, holder, phone, doors = "";
		public long stamp;
	}

	public static class Record {
		public int areaid, recordtype;
		public String roomid = "", stime, etime = "", from1, from2, to1, to2, result, note1;
		public long stamp, changed; // changed: when the result was last changed, 0 never
	}

	public static class Booking {
		public long orderid;
		public int shopid;
		public String username, ordertype, time1, time2, stime, statu = "等待确认", etime = "", note = "";
	}

	public static class Visitor {
		public int id, areaid;
		public String roomid, name, idcard, phone, relationship, sdate, edate, stime, imgname;
	}

	public static class Packet {
		public String id, username, stime, etime = "";
		public int modelid;
		public long stamp;
		public boolean used;
		public double left;
		public final List<String> uses = new ArrayList<>();
	}

	/* A phone as last seen by the presence (heartbeat) packets. */
	public static class Phone {
		public String username, equid;
		public int areaid;
		public java.net.InetSocketAddress addr;
		public long seen;
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<Integer, Area> areas = new LinkedHashMap<>();
	public final List<Record> records = new ArrayList<>();
	public final List<Booking> bookings = new ArrayList<>();
	public final List<Visitor> visitors = new ArrayList<>();
	public final List<Packet> packets = new ArrayList<>();
	public final Map<String, Phone> phones = new HashMap<>();
	public final Map<String, String> sms = new HashMap<>();
	public final Map<String, String> cardLookups = new HashMap<>();
	public final Map<String, String> paid = new HashMap<>();
	public JSONArray shops, promotions, models, raffles, goods;
	public JSONObject ads;
	public String version;
	long lastStamp = now() / 1000;
	long nextOrder = 1001;
	Consumer<Record> onRecord = r -> { };

	static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	State(Path file) throws Exception {
		JSONObject d = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		version = d.getString("version");
		shops = d.getJSONArray("shops");
		promotions = d.getJSONArray("promotions");
		models = d.getJSONArray("redpackets");
		raffles = d.getJSONArray("raffles");
		goods = d.getJSONArray("goods");
		ads = d.getJSONObject("ads");
		for (JSONObject a : list(d.getJSONArray("areas"))) {
			Area area = fill(new Area(), a);
			for (JSONObject o : list(a.getJSONArray("doors"))) area.doors.add(fill(new Door(), o));
			for (JSONObject o : list(a.getJSONArray("rooms"))) {
				Room room = fill(new Room(), o);
				for (JSONObject c : list(o.getJSONArray("cards"))) {
					Card card = fill(new Card(), c);
					card.stamp = lastStamp;
					room.cards.add(card);
				}
				area.rooms.put(room.roomid, room);
			}
			areas.put(area.areaid, area);
			for (JSONObject o : list(a.getJSONArray("records"))) {
				Record r = fill(new Record(), o);
				r.areaid = area.areaid;
				r.stamp = parseTime(r.stime);
				records.add(r);
			}
		}
		for (JSONObject o : list(d.getJSONArray("users"))) {
			User u = fill(addUser(o.getString("username"), o.getString("password")), o);
			for (int i = 0; i < o.getJSONArray("areas").length(); i++) u.areas.add(o.getJSONArray("areas").getInt(i));
			for (JSONObject b : list(o.getJSONArray("rooms")))
				u.rooms.put(b.getInt("areaid"), new Binding(b.getString("roomid"), b.getInt("sub")));
			for (JSONObject p : list(o.getJSONArray("packets"))) {
				Packet pk = addPacket(u, model(p.getInt("modelid")));
				pk.stime = p.getString("stime");
				pk.stamp = parseTime(pk.stime);
			}
		}
		for (JSONObject o : list(d.getJSONArray("visitors"))) {
			Visitor v = fill(new Visitor(), o);
			v.id = visitors.size() + 1;
			v.imgname = "v" + v.id;
			visitors.add(v);
		}
	}

	static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	/* Copies the JSON values into the object's public fields of the same name (text, int, double, boolean). */
	static <T> T fill(T obj, JSONObject o) throws Exception {
		for (java.lang.reflect.Field f : obj.getClass().getFields())
			if (o.has(f.getName()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers()))
				f.set(obj, f.getType() == String.class ? o.getString(f.getName()) : f.getType() == int.class ? (Object) o.getInt(f.getName())
						: f.getType() == double.class ? (Object) o.getDouble(f.getName()) : (Object) o.getBoolean(f.getName()));
		return obj;
	}

	/* Wall-clock ms read through java.time: Robolectric swaps System.currentTimeMillis() for its own clock in loaded classes. */
	static long now() { return java.time.Instant.now().toEpochMilli(); }

	/* Seconds that only go up, so anything made later sorts after every reftime handed out before. */
	long stamp() {
		lastStamp = Math.max(now() / 1000, lastStamp + 1);
		return lastStamp;
	}

	static String fmt(long seconds) {
		return LocalDateTime.ofEpochSecond(seconds, 0, ZoneId.systemDefault().getRules()
				.getOffset(java.time.Instant.ofEpochSecond(seconds))).format(FMT);
	}

	/* Lenient "y-M-d H:m:s" (any separators, missing parts 0); 0 when unreadable. */
	static long parseTime(String s) {
		String[] p = s == null ? new String[0] : s.trim().split("\\D+");
		if (p.length < 3 || p[0].isEmpty()) return 0;
		try {
			int[] v = new int[6];
			for (int i = 0; i < 6 && i < p.length; i++) v[i] = Integer.parseInt(p[i]);
			return LocalDateTime.of(v[0], v[1], v[2], v[3], v[4], v[5]).atZone(ZoneId.systemDefault()).toEpochSecond();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	User addUser(String username, String password) {
		User u = new User();
		u.username = u.phone = username;
		u.password = password;
		u.name = u.idcard = "";
		u.uid = UUID.randomUUID().toString().toUpperCase();
		users.put(username, u);
		return u;
	}

	JSONObject model(int modelid) throws JSONException {
		for (JSONObject m : list(models)) if (m.getInt("modelid") == modelid) return m;
		return null;
	}

	JSONObject shop(int shopid) throws JSONException {
		for (JSONObject s : list(shops)) if (s.getInt("shopid") == shopid) return s;
		return null;
	}

	Packet addPacket(User u, JSONObject model) throws JSONException {
		Packet p = new Packet();
		p.id = UUID.randomUUID().toString().toUpperCase();
		p.username = u.username;
		p.modelid = model.getInt("modelid");
		p.left = model.getDouble("money");
		p.stamp = stamp();
		p.stime = fmt(p.stamp);
		packets.add(p);
		return p;
	}

	/* Adds a record or message and lets the phones of its community know. */
	public synchronized Record addRecord(int areaid, int type, String roomid, String from1, String from2, String to1,
			String to2, String result, String note1) {
		Record r = new Record();
		r.areaid = areaid;
		r.recordtype = type;
		r.roomid = roomid == null ? "" : roomid;
		r.from1 = from1;
		r.from2 = from2;
		r.to1 = to1;
		r.to2 = to2;
		r.result = result;
		r.note1 = note1;
		r.stamp = stamp();
		r.stime = r.etime = fmt(r.stamp);
		records.add(r);
		onRecord.accept(r);
		return r;
	}

	/* The property office sets the result of the area's newest record of that type (a repair handled, say). */
	public synchronized Record changeResult(int areaid, int type, String result) {
		for (int i = records.size() - 1; i >= 0; i--) {
			Record r = records.get(i);
			if (r.areaid == areaid && r.recordtype == type) {
				r.result = result;
				r.changed = stamp();
				return r;
			}
		}
		throw new IllegalArgumentException("no such record");
	}

	/* Doors of the area that the user's room there may open, by equid as the app sorts them. */
	List<Door> doorsFor(User u, Area a) {
		List<Door> l = new ArrayList<>();
		Binding b = a == null ? null : u.rooms.get(a.areaid);
		if (b != null)
			for (Door d : a.doors) if (b.roomid.startsWith(d.roomPrefix)) l.add(d);
		l.sort(Comparator.comparing(d -> d.equid));
		return l;
	}

	/* Opens a door for a user: 4 opened, 3 door offline, 5 refused; each try by a resident is recorded. */
	synchronized int openDoor(String username, int areaid, String equid, String how) {
		User u = users.get(username);
		Area a = areas.get(areaid);
		if (u == null || a == null) return 5;
		Door door = null;
		for (Door d : doorsFor(u, a)) if (d.equid.equals(equid)) door = d;
		Binding b = u.rooms.get(areaid);
		int res = door == null ? 5 : door.offline ? 3 : 4;
		if (b != null)
			addRecord(areaid, OPENDOOR, b.roomid, u.username, u.name, equid, door == null ? "" : door.name,
					res == 4 ? "成功" : res == 3 ? "门口机离线" : "失败", how);
		return res;
	}

	/* The area whose door station, management centre or indoor unit has this equid, or null. */
	synchronized Area deviceArea(String equid) {
		for (Area a : areas.values()) if (deviceEquid(a, equid) != null) return a;
		return null;
	}

	/* The equid that answers for target in area a ("Z0000" means its centre), or null. */
	static String deviceEquid(Area a, String target) {
		if (a == null || target == null) return null;
		if (target.equals("Z0000") || target.equals(a.centre)) return a.centre.isEmpty() ? null : a.centre;
		for (Door d : a.doors) if (d.equid.equals(target)) return target;
		if (target.length() == 12 && target.endsWith("0") && a.rooms.containsKey(target.substring(1, 11))) return target;
		return null;
	}

	/* Lowest free sub-device number (1..9) of a room for this user, or -1 when the room is full. */
	int freeSub(int areaid, String roomid, User me) {
		Set<Integer> used = new HashSet<>();
		for (User u : users.values()) {
			Binding b = u.rooms.get(areaid);
			if (b != null && b.roomid.equals(roomid)) {
				if (u == me) return b.sub;
				used.add(b.sub);
			}
		}
		for (int i = 1; i <= 9; i++) if (!used.contains(i)) return i;
		return -1;
	}

	/* Distinct provinces, and the cities of one, in data order; ids are index+1 and province*100+index+1. */
	List<String> provinces() {
		List<String> l = new ArrayList<>();
		for (Area a : areas.values()) if (!l.contains(a.province)) l.add(a.province);
		return l;
	}

	List<String> cities(String province) {
		List<String> l = new ArrayList<>();
		for (Area a : areas.values()) if (a.province.equals(province) && !l.contains(a.city)) l.add(a.city);
		return l;
	}

	int cityId(Area a) {
		return (provinces().indexOf(a.province) + 1) * 100 + cities(a.province).indexOf(a.city) + 1;
	}
}
