package standin;

/*
 * Stand-in of the community server's HTTP side: POST /interface/app.aspx?op={method} (form or
 * multipart fields, JSON replies), the card list (wgfunc op=28), ad images and links (zhfunc
 * op=32/33), red packet pick-up and use under /s/, the /wap/ pages, uploaded files under /data/ and
 * the update package of the state's version under /download/. Served on port 80 of the address too.
 * Wrong requests get a non-2xx status where the app reads no business field.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HttpSide {
	static final Charset UTF8 = StandardCharsets.UTF_8;
	/* A 1x1 PNG, for shop, goods and ad pictures. */
	static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
	final State st;
	final HttpServer server;
	/* The same pages on port 80, which the app asks for at serverWan without a port (the shop photo); null where it can't be bound. */
	HttpServer web;
	final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin-http");
		t.setDaemon(true);
		return t;
	});
	final Path files = Files.createTempDirectory("standin");
	final Random random = new Random();

	record Reply(int status, String type, byte[] body) { }

	static class Refuse extends RuntimeException {
		final int status;
		Refuse(int status, String msg) { super(msg); this.status = status; }
	}

	HttpSide(State st, int port) throws IOException {
		this.st = st;
		server = listen(port);
		if (port == 80) return;
		try {
			web = listen(80);
		} catch (IOException e) {
			System.out.println("stand-in: port 80 not bound (" + e.getMessage() + "), so pictures at serverWan won't load");
		}
	}

	/* These pages on the given port of HOST. */
	HttpServer listen(int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(CommunityServer.HOST, port), 0);
		s.createContext("/", this::handle);
		s.setExecutor(pool);
		s.start();
		return s;
	}

	void close() {
		server.stop(0);
		if (web != null) web.stop(0);
		pool.shutdownNow();
	}

	void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			Map<String, String> f = new HashMap<>();
			Map<String, byte[]> parts = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), f);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (ct.startsWith("multipart/form-data")) multipart(body, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), f, parts);
			else if (body.length > 0) form(new String(body, UTF8), f);
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
			synchronized (st) {
				r = route(ex.getRequestURI().getPath(), f, parts, host);
			}
		} catch (Refuse e) {
			r = new Reply(e.status, "application/json; charset=utf-8",
					("{\"result\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(UTF8));
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF8));
		}
		ex.getResponseHeaders().set("Content-Type", r.type());
		ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
		ex.getResponseBody().write(r.body());
		ex.close();
	}

	Reply route(String path, Map<String, String> f, Map<String, byte[]> parts, String host) throws Exception {
		String op = s(f, "op");
		switch (path) {
		case "/interface/app.aspx":
			if (op.equals("postBytes_repair")) return text(repair(f, parts));
			if (op.equals("postBytes_visitorCheckIn")) return text(checkIn(f, parts));
			return json(200, app(op, f, host));
		case "/interface/wgfunc.aspx":
			if (op.equals("28")) return json(200, cards(f));
			break;
		case "/interface/zhfunc.aspx":
			JSONObject ad = null;
			for (JSONObject a : State.list(st.ads.getJSONArray("images"))) if (a.getString("name").equals(s(f, "name"))) ad = a;
			if (ad == null) throw new Refuse(404, "没有该广告");
			if (op.equals("32")) return new Reply(200, "image/png", PNG);
			if (op.equals("33")) return json(200, new JSONObject().put("url", link(host, ad.getString("url"))));
			break;
		case "/s/getredpacket.aspx":
			return json(200, pickUp(f));
		case "/s/redpacketused.aspx":
			return json(200, usePacket(f));
		case "/s/redpacket_use_record.aspx":
			StringBuilder uses = new StringBuilder();
			for (State.Packet p : st.packets) if (p.id.equals(s(f, "id"))) for (String u : p.uses) uses.append("<li>").append(u);
			return html("使用记录", uses.length() == 0 ? "<p>暂无使用记录</p>" : "<ul>" + uses + "</ul>");
		case "/wap/more.aspx":
			return more(f);
		case "/wap/loan.aspx":
			return html("花易借", "<p>申请人：" + esc(s(f, "name")) + "</p><p>手机号：" + esc(s(f, "phone")) + "</p><p>请填写借款金额后提交申请。</p>");
		}
		if (path.startsWith("/s/img/") || path.startsWith("/o2o_ec/")) return new Reply(200, "image/png", PNG);
		if (path.startsWith("/data/")) {
			Path file = files.resolve(path.substring(1)).normalize();
			if (file.startsWith(files) && Files.isRegularFile(file)) return new Reply(200, "image/jpeg", Files.readAllBytes(file));
		}
		// UpdateService's name: model, then the version as the app writes a float (2 -> 2.0), e.g. WJY2_2.0.apk
		if (path.matches("/download/[A-Za-z0-9]+_" + Pattern.quote(Float.toString(Float.parseFloat(st.version))) + "\\.apk"))
			return new Reply(200, "application/vnd.android.package-archive", apk());
		throw new Refuse(404, "没有该页面");
	}

	/* The stand-in's own update package: a zip, as an apk is, that holds only the version; it is never installed. */
	byte[] apk() throws IOException {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(b)) {
			z.putNextEntry(new java.util.zip.ZipEntry("version.txt"));
			z.write(st.version.getBytes(UTF8));
		}
		return b.toByteArray();
	}

	JSONObject app(String op, Map<String, String> f, String host) throws Exception {
		JSONObject r = new JSONObject();
		State.User me = st.users.get(s(f, "username"));
		switch (op) {
		case "sendSmsByPhone": {
			String phone = s(f, "phone");
			if (!phone.matches("1\\d{10}")) throw new Refuse(400, "手机号有误");
			String code = String.format("%06d", random.nextInt(1000000));
			st.sms.put(phone, code);
			System.out.println("SMS to " + phone + ": " + code);
			return r.put("result", "ok");
		}
		case "RegisterByPhone": {
			String phone = s(f, "phone"), code = s(f, "code"), pw = s(f, "password");
			String res = st.users.containsKey(phone) ? "该手机号已注册"
					: code.isEmpty() || !code.equals(st.sms.get(phone)) ? "验证码错误" : pw.isEmpty() ? "密码不能为空" : "ok";
			if (res.equals("ok")) {
				st.sms.remove(phone);
				st.addUser(phone, pw);
			}
			return r.put("result", res);
		}
		case "getUserInfo": {
			if (f.containsKey("who")) {
				State.User who = st.users.get(s(f, "who"));
				if (who == null) throw new Refuse(404, "用户不存在");
				return r.put("username", who.username).put("phone", who.phone);
			}
			me = user(me);
			State.Area a = st.areas.get(me.area);
			r.put("uid", me.uid).put("name", me.name).put("phone", me.phone).put("idcard", me.idcard)
					.put("province", a == null ? "" : a.province).put("city", a == null ? "" : a.city)
					.put("lng", a == null ? "" : a.lng).put("lat", a == null ? "" : a.lat);
			JSONArray areas = new JSONArray();
			for (int id : me.areas) areas.put(new JSONObject().put("areaid", id).put("areaname", st.areas.get(id).areaname));
			return r.put("areas", areas);
		}
		case "setUserInfo": {
			me = user(me);
			String phone = s(f, "phone");
			if (!phone.equals("1") && !phone.equals(me.phone)) {
				if (!s(f, "code").equals(st.sms.get(phone))) throw new Refuse(403, "验证码错误");
				st.sms.remove(phone);
				me.phone = phone;
			}
			me.name = s(f, "name");
			me.idcard = s(f, "idcard");
			return r.put("result", "ok");
		}
		case "changePassword":
			me = user(me);
			if (!me.password.equals(s(f, "oldpw"))) throw new Refuse(403, "原密码错误");
			me.password = need(f, "newpw");
			return r.put("result", "ok");
		case "resetpwd": {
			State.User u = st.users.get(s(f, "username"));
			if (u == null) throw new Refuse(404, "用户不存在");
			if (!u.phone.equals(s(f, "phone")) || !s(f, "code").equals(st.sms.get(u.phone))) throw new Refuse(403, "验证码错误");
			u.password = need(f, "password");
			st.sms.remove(u.phone);
			return r.put("result", "ok");
		}
		case "getAreaMessage": {
			me = user(me);
			int areaid = i(f, "areaid");
			State.Area a = st.areas.get(areaid);
			if (areaid > 0 && (a == null || !me.areas.contains(areaid))) throw new Refuse(403, "未加入该小区");
			State.Binding b = me.rooms.get(areaid);
			long since = State.parseTime(s(f, "reftime"));
			JSONArray recs = new JSONArray(), ups = new JSONArray(), doors = new JSONArray();
			// new records, and in recordupdate the older ones whose result the property office changed since
			for (State.Record x : st.records)
				if (x.areaid == areaid && (x.stamp > since || x.changed > since) && (x.roomid.isEmpty() || b != null && x.roomid.equals(b.roomid)))
					(x.stamp > since ? recs : ups).put(new JSONObject().put("stime", x.stime).put("etime", x.etime).put("recordtype", x.recordtype)
							.put("from1", x.from1).put("from2", x.from2).put("to1", x.to1).put("to2", x.to2)
							.put("result", x.result).put("note1", x.note1));
			for (State.Door d : st.doorsFor(me, a))
				doors.put(new JSONObject().put("areaid", areaid).put("equid", d.equid).put("equname", d.name));
			boolean due = b != null && a.rooms.get(b.roomid).unpaid > 0;
			return r.put("record", recs).put("recordupdate", ups).put("opendoor", doors)
					.put("reftime", State.fmt(st.lastStamp)).put("payment", due ? "true" : "false");
		}
		case "SelectArea": {
			me = user(me);
			int id = i(f, "areaid");
			State.Area a = st.areas.get(id);
			if (a == null) throw new Refuse(404, "小区不存在");
			if (s(f, "sop").equals("true")) {
				me.areas.add(id);
				me.area = id;
				State.Binding b = me.rooms.get(id);
				return r.put("roomid", b == null ? "" : b.roomid).put("subequ", "" + (b == null ? 0 : b.sub)).put("areaname", a.areaname);
			}
			if (!s(f, "sop").equals("delete")) throw new Refuse(400, "操作有误");
			if (id == me.area || !me.areas.remove(id)) throw new Refuse(409, "不能删除该小区");
			return r.put("result", "ok");
		}
		case "getRoomByCard": {
			String card = s(f, "cardid").toUpperCase();
			for (State.Area a : st.areas.values())
				for (State.Room room : a.rooms.values())
					for (State.Card c : room.cards)
						if (c.card.equals(card)) {
							if (me != null) st.cardLookups.put(me.username, a.areaid + "/" + room.roomid);
							return r.put("hasRoom", "true").put("areaid", a.areaid).put("areaname", a.areaname)
									.put("roomid", room.roomid).put("cardholder", c.holder).put("phone", c.phone);
						}
			return r.put("hasRoom", "false");
		}
		case "setRoomByCard": {
			me = user(me);
			int id = i(f, "toareaid");
			String roomid = s(f, "toroomid");
			State.Area a = st.areas.get(id);
			int sub = -1;
			String msg;
			if (a == null || !a.rooms.containsKey(roomid)) msg = "房间不存在";
			else if (!(id + "/" + roomid).equals(st.cardLookups.get(me.username))) msg = "请先查询IC卡";
			else if ((sub = st.freeSub(id, roomid, me)) < 0) msg = "该房间绑定的手机已满";
			else {
				msg = "ok";
				me.rooms.put(id, new State.Binding(roomid, sub));
				me.areas.add(id);
				if (me.area <= 0) me.area = id;
			}
			return r.put("msg", msg).put("subequ", Math.max(sub, 0));
		}
		case "defence": {
			me = user(me);
			int gate = i(f, "gateId");
			Set<String> off = me.disarmed.computeIfAbsent(gate, k -> new TreeSet<>());
			List<String> names = new ArrayList<>();
			for (String n : s(f, "devNames").split(",")) if (!n.trim().isEmpty()) names.add(n.trim());
			if (s(f, "sop").equals("insert") && !names.isEmpty()) off.addAll(names);
			else if (s(f, "sop").equals("delete")) {
				if (names.isEmpty()) off.clear();
				else off.removeAll(names);
			} else throw new Refuse(400, "操作有误");
			return r.put("gateId", gate).put("disarmed", String.join(",", off));
		}
		case "readShopList2": {
			Matcher m = Pattern.compile("type\\s*=\\s*'((?:[^']|'')*)'").matcher(s(f, "sqlCondition"));
			String type = m.find() ? m.group(1).replace("''", "'") : null;
			boolean desc = s(f, "orderBy").matches("(?i).*stime\\s+desc.*");
			List<JSONObject> shops = new ArrayList<>();
			for (JSONObject sh : State.list(st.shops)) if (type == null || sh.getString("type").equals(type)) shops.add(sh);
			shops.sort(Comparator.comparing(sh -> sh.optString("stime")));
			if (desc) Collections.reverse(shops);
			JSONArray data = new JSONArray();
			for (JSONObject sh : page(shops, i(f, "start"), i(f, "pageSize")))
				data.put(new JSONObject().put("shopname", sh.getString("shopname")).put("stime", sh.getString("stime"))
						.put("detail", sh.getString("detail")).put("shopid", sh.getInt("shopid")));
			return r.put("data1", data);
		}
		case "readShopDetail": {
			JSONObject sh = st.shop(i(f, "shopid"));
			return r.put("data1", sh == null ? new JSONArray() : new JSONArray().put(sh));
		}
		case "getShopnamebyId": {
			JSONArray data = new JSONArray();
			for (String id : s(f, "rangeIds").split(",")) {
				JSONObject sh = id.trim().matches("\\d+") ? st.shop(Integer.parseInt(id.trim())) : null;
				if (sh != null) data.put(new JSONObject().put("shopname", sh.getString("shopname")).put("shopid", sh.getInt("shopid")));
			}
			return r.put("data1", data);
		}
		case "around_order": {
			me = user(me);
			int shopid = i(f, "shopid");
			if (st.shop(shopid) == null) throw new Refuse(404, "店铺不存在");
			String type = s(f, "ordertype");
			LocalDateTime t1 = time(s(f, "time1")), t2 = time(s(f, "time2"));
			if (!type.equals("预约上门") && !type.equals("预约到店")) throw new Refuse(400, "请选择预约方式");
			if (t1 == null || t2 == null || t2.isBefore(t1) || t1.plusHours(4).isBefore(t2)) throw new Refuse(400, "预约时间不合理");
			State.Booking b = new State.Booking();
			b.orderid = st.nextOrder++;
			b.username = me.username;
			b.shopid = shopid;
			b.ordertype = type;
			b.time1 = s(f, "time1");
			b.time2 = s(f, "time2");
			b.stime = State.fmt(st.stamp());
			st.bookings.add(b);
			return r.put("result", "ok").put("orderid", "" + b.orderid);
		}
		case "around_orderList": {
			me = user(me);
			List<State.Booking> mine = new ArrayList<>();
			for (State.Booking b : st.bookings) if (b.username.equals(me.username)) mine.add(0, b);
			JSONArray data = new JSONArray();
			for (State.Booking b : page(mine, i(f, "start"), i(f, "pageSize"))) {
				JSONObject sh = st.shop(b.shopid);
				data.put(new JSONObject().put("shopname", sh.getString("shopname")).put("stime", b.stime)
						.put("subdetail", sh.getString("detail")).put("time1", b.time1)
						.put("sendtime", ChronoUnit.MINUTES.between(time(b.time1), time(b.time2))).put("statu", b.statu)
						.put("user_from", b.ordertype).put("etime", b.etime).put("note", b.note)
						.put("shopid", b.shopid).put("orderid", "" + b.orderid));
			}
			return r.put("data1", data);
		}
		case "around_ordercancel": {
			me = user(me);
			State.Booking b = null;
			for (State.Booking x : st.bookings)
				if (("" + x.orderid).equals(s(f, "orderid")) && x.username.equals(me.username)) b = x;
			if (b == null) throw new Refuse(404, "预约不存在");
			if (!b.statu.equals("等待确认") && !b.statu.equals("已接受预约")) throw new Refuse(409, "该预约已结束");
			b.statu = "交易失败";
			b.note = s(f, "note");
			b.etime = State.fmt(st.stamp());
			return r.put("result", "ok");
		}
		case "getPromotionList": {
			List<JSONObject> list = State.list(st.promotions);
			list.sort(Comparator.comparing((JSONObject p) -> p.optString("stime")).reversed());
			JSONArray data = new JSONArray();
			for (JSONObject p : page(list, i(f, "start"), i(f, "pageSize")))
				data.put(new JSONObject().put("title", p.getString("title")).put("to1", p.getString("to1"))
						.put("to2", p.getString("to2")).put("isvalid", p.getString("isvalid")).put("img", p.getString("img"))
						.put("id", "" + p.getInt("id")).put("shopname", st.shop(p.getInt("shopid")).getString("shopname")));
			return r.put("data1", data);
		}
		case "getPromotionDetail": {
			JSONArray data = new JSONArray();
			for (JSONObject p : State.list(st.promotions))
				if (("" + p.getInt("id")).equals(s(f, "id")))
					data.put(new JSONObject().put("title", p.getString("title")).put("to1", p.getString("to1"))
							.put("to2", p.getString("to2")).put("img", p.getString("img")).put("note1", p.getString("note1"))
							.put("stime", p.getString("stime")).put("from1", "" + p.getInt("shopid"))
							.put("shopname", st.shop(p.getInt("shopid")).getString("shopname")));
			return r.put("data1", data);
		}
		case "getRedpacket": {
			me = user(me);
			long since = State.parseTime(s(f, "reftime"));
			JSONArray packets = new JSONArray(), vouchers = new JSONArray();
			for (State.Packet p : st.packets)
				if (p.username.equals(me.username) && !p.used && p.stamp > since) {
					JSONObject m = st.model(p.modelid);
					boolean voucher = m.getString("type").equals("10");
					(voucher ? vouchers : packets).put(new JSONObject().put("id", p.id).put("modelid", "" + p.modelid)
							.put("shopid", "" + m.getInt("shopid")).put("type", m.getString("type")).put("money", money(m.getDouble("money")))
							.put("range", m.getString("range")).put("condition", voucher ? money(p.left) : m.getString("condition"))
							.put("sdate", m.getString("sdate")).put("edate", m.getString("edate")).put("statu", voucher ? "可使用" : "未使用")
							.put("stime", p.stime).put("shopname", st.shop(m.getInt("shopid")).getString("shopname")));
				}
			return r.put("data1", packets).put("data2", vouchers);
		}
		case "checkRedpacket": {
			me = user(me);
			if (s(f, "type").equals("10")) {
				State.Packet p = packet(me, s(f, "ids"));
				if (p == null) throw new Refuse(404, "现金券不存在");
				return r.put("moneyleft", money(p.left)).put("etime", p.etime);
			}
			List<String> used = new ArrayList<>();
			for (String id : s(f, "ids").split(",")) {
				State.Packet p = packet(me, id.trim());
				if (!id.trim().isEmpty() && (p == null || p.used)) used.add(id.trim());
			}
			return r.put("used", String.join(",", used));
		}
		case "getMB": {
			me = user(me);
			LocalDate today = LocalDate.now();
			int before = me.coins, add = 0;
			if (!me.lastSign.equals(today.toString())) {
				me.streak = me.lastSign.equals(today.minusDays(1).toString()) ? me.streak + 1 : 1;
				me.lastSign = today.toString();
				add = Math.min(me.streak, 7);
				me.coins += add;
			}
			JSONArray raffles = new JSONArray();
			for (JSONObject ra : State.list(st.raffles)) {
				List<String> gids = new ArrayList<>(), names = new ArrayList<>(), prices = new ArrayList<>(), shops = new ArrayList<>();
				double win = 0; // the app's "rate": one chance (0..1) of landing on a prize with a price
				for (JSONObject p : State.list(ra.getJSONArray("prizes"))) {
					gids.add("" + p.getInt("gid"));
					names.add(p.getString("gname"));
					prices.add(p.getString("gprice"));
					if (Double.parseDouble(p.getString("gprice")) > 0) win += Double.parseDouble(p.getString("rate")) / 100;
					shops.add(p.getString("shopid"));
				}
				raffles.put(new JSONObject().put("gids", String.join("|", gids)).put("gnames", String.join("|", names))
						.put("mb", "" + ra.getInt("mb")).put("gprice", String.join("|", prices))
						.put("rate", "" + win).put("shopids", String.join("|", shops)));
			}
			return r.put("MB", "" + before).put("add", "" + add).put("tomorrow", "" + Math.min(me.streak + 1, 7)).put("raffles", raffles);
		}
		case "raffle_start": {
			me = user(me);
			int mb = i(f, "mb");
			boolean known = false;
			for (JSONObject ra : State.list(st.raffles)) known |= ra.getInt("mb") == mb;
			if (!known) throw new Refuse(400, "没有该抽奖");
			if (me.coins < mb) throw new Refuse(409, "芝麻币不足");
			me.coins -= mb;
			me.spinPending = true;
			return r.put("MB", me.coins);
		}
		case "convertMB": {
			me = user(me);
			int gid = i(f, "gid"), price = i(f, "price");
			if (!me.spinPending) throw new Refuse(409, "请先抽奖");
			if (prize(gid) == null || (int) Float.parseFloat(prize(gid).getString("gprice")) != price) throw new Refuse(400, "奖品有误");
			me.spinPending = false;
			r.put("MB", me.coins).put("add", price);
			me.coins += price;
			return r;
		}
		case "buy_func": {
			me = user(me);
			String gid = s(f, "goodsid");
			if (!me.spinPending) throw new Refuse(409, "请先抽奖");
			if (!gid.matches("\\d+") || prize(Integer.parseInt(gid)) == null) throw new Refuse(400, "奖品有误");
			me.spinPending = false;
			me.claims.add(gid + "@" + s(f, "shopid"));
			return r.put("result", "ok");
		}
		case "o2o_getGoods": {
			Set<String> pids = new HashSet<>(Arrays.asList(s(f, "pids").split(",")));
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject g : State.list(st.goods))
				if (pids.contains(g.getString("pid")) && Double.parseDouble(g.getString("goodsPrice")) <= i(f, "maxprice")) found.add(g);
			int size = Math.max(i(f, "size"), 1);
			JSONArray result = new JSONArray();
			for (JSONObject g : page(found, (Math.max(i(f, "page"), 1) - 1) * size, size))
				result.put(new JSONObject().put("goodsId", g.getString("goodsId")).put("path", g.getString("path"))
						.put("sellName", g.getString("sellName")).put("goodsPrice", g.getString("goodsPrice")));
			return r.put("result", result);
		}
		case "o2o_isPaid": {
			String trade = st.paid.get(s(f, "orderid"));
			if (trade == null) throw new Refuse(402, "未支付");
			return r.put("trade_no", trade);
		}
		case "getAdImageNames": {
			List<String> names = new ArrayList<>();
			for (JSONObject a : State.list(st.ads.getJSONArray("images"))) names.add(a.getString("name"));
			return r.put("filenames", String.join("|", names)).put("ad2", new JSONArray(st.ads.getJSONArray("blocks").toString()));
		}
		case "readVisitorList": {
			me = user(me);
			State.Binding b = me.rooms.get(i(f, "areaid"));
			JSONArray data = new JSONArray();
			for (State.Visitor v : st.visitors)
				if (b != null && v.areaid == i(f, "areaid") && v.roomid.equals(b.roomid))
					data.put(new JSONObject().put("idcard", v.idcard).put("name", v.name).put("sdate", v.sdate)
							.put("edate", v.edate).put("imgname", v.imgname).put("stime", v.stime).put("id", "" + v.id)
							.put("isstay", LocalDate.parse(v.edate).isBefore(LocalDate.now()) ? 0 : 1));
			return r.put("data1", data);
		}
		case "editVisitorList": {
			me = user(me);
			State.Visitor v = null;
			for (State.Visitor x : st.visitors) {
				State.Binding b = me.rooms.get(x.areaid);
				if (("" + x.id).equals(s(f, "id")) && b != null && b.roomid.equals(x.roomid)) v = x;
			}
			if (v == null) throw new Refuse(404, "访客不存在");
			if (!v.idcard.equals(s(f, "idcard"))) throw new Refuse(403, "身份证号不符");
			stayDates(v.sdate, s(f, "edate"));
			v.edate = s(f, "edate");
			return r.put("result", "ok");
		}
		case "huayijie_getToken": {
			me = user(me);
			String phone = s(f, "phone");
			if (!phone.matches("1\\d{10}") || !phone.equals(me.phone)) throw new Refuse(400, "手机号有误");
			long ts = State.now() / 1000;
			return r.put("token", md5(phone + ts + "standin")).put("ts", "" + ts);
		}
		case "huayijie_login": {
			String phone = s(f, "phone"), ts = s(f, "ts");
			if (!ts.matches("\\d+") || State.now() / 1000 - Long.parseLong(ts) > 600
					|| !md5(phone + ts + "standin").equals(s(f, "token"))) throw new Refuse(403, "授权已失效");
			String url = "http://" + host + "/wap/loan.aspx?phone=" + enc(phone) + "&name=" + enc(s(f, "name"));
			return r.put("applyUrl", enc(url));
		}
		}
		throw new Refuse(404, "没有该操作");
	}

	/* op=28: cards that open some doors (data1 {c,e}) and cards that open all (data2 {c}), changed after reftime. */
	JSONObject cards(Map<String, String> f) throws JSONException {
		State.Area a = st.areas.get(i(f, "areaid"));
		if (a == null) throw new Refuse(404, "小区不存在");
		long since = State.parseTime(s(f, "reftime"));
		JSONArray some = new JSONArray(), all = new JSONArray();
		for (State.Room room : a.rooms.values())
			for (State.Card c : room.cards) {
				if (c.stamp <= since) continue;
				if (c.doors.isEmpty()) all.put(new JSONObject().put("c", c.card));
				else for (String e : c.doors.split(",")) some.put(new JSONObject().put("c", c.card).put("e", e.trim()));
			}
		return new JSONObject().put("data1", some).put("data2", all).put("reftime", State.fmt(st.lastStamp));
	}

	/* A scanned red packet code: gives the user a packet of that kind, once. */
	JSONObject pickUp(Map<String, String> f) throws Exception {
		State.User me = user(st.users.get(s(f, "username")));
		if (!md5(s(f, "id") + me.username + "123456").equals(s(f, "sign"))) throw new Refuse(403, "签名有误");
		JSONObject m = s(f, "id").matches("\\d+") ? st.model(Integer.parseInt(s(f, "id"))) : null;
		if (m == null) throw new Refuse(404, "红包不存在");
		for (State.Packet p : st.packets)
			if (p.username.equals(me.username) && p.modelid == m.getInt("modelid")) throw new Refuse(409, "已领取过该红包");
		return new JSONObject().put("result", "ok").put("id", st.addPacket(me, m).id);
	}

	/* The shop scanned the user's packet (or voucher, with money): it is used up (or its balance goes down). */
	JSONObject usePacket(Map<String, String> f) throws Exception {
		State.User me = user(st.users.get(s(f, "username")));
		State.Packet p = packet(me, s(f, "id"));
		if (p == null) throw new Refuse(404, "红包不存在");
		if (p.used) throw new Refuse(409, "红包已使用");
		double spend = p.left;
		if (st.model(p.modelid).getString("type").equals("10")) {
			spend = f.containsKey("money") ? Double.parseDouble(s(f, "money")) : -1;
			if (spend <= 0 || spend > p.left) throw new Refuse(400, "金额有误");
		}
		p.left -= spend;
		p.used = p.left <= 0;
		p.etime = State.fmt(st.stamp());
		p.uses.add(p.etime + " 使用" + money(spend) + "元");
		return new JSONObject().put("result", "ok").put("moneyleft", money(p.left));
	}

	String repair(Map<String, String> f, Map<String, byte[]> parts) throws IOException {
		State.User me = user(st.users.get(s(f, "username")));
		int areaid = i(f, "areaid"), type = i(f, "type");
		State.Binding b = me.rooms.get(areaid);
		if (b == null) throw new Refuse(403, "尚未绑定房间");
		String note = need(f, "note");
		if (type != 0 && type != 1 || note.getBytes("GBK").length >= (type == 0 ? 50 : 400)) throw new Refuse(400, "内容超过限制");
		String img = "";
		if (parts.containsKey("img")) {
			img = "/data/repair/" + areaid + "/" + State.now() + "_" + s(f, "fileName").replaceAll("[^\\w.]", "");
			save(img, parts.get("img"));
		}
		st.addRecord(areaid, type == 0 ? State.REPAIR : State.COMPLAINT, b.roomid, me.username, me.name, "物业管理处", img,
				"", note); // no result yet: the app shows it as waiting
		return type == 0 ? "报修已提交" : "投诉已提交";
	}

	String checkIn(Map<String, String> f, Map<String, byte[]> parts) throws IOException {
		State.User me = user(st.users.get(s(f, "username")));
		int areaid = i(f, "areaid");
		State.Binding b = me.rooms.get(areaid);
		if (b == null) throw new Refuse(403, "尚未绑定房间");
		State.Visitor v = new State.Visitor();
		v.stime = need(f, "stime");
		if (!v.stime.matches("\\d+")) throw new Refuse(400, "参数有误");
		v.name = need(f, "name");
		v.idcard = need(f, "idcard");
		v.phone = need(f, "phone");
		v.relationship = need(f, "relationship");
		v.sdate = need(f, "sdate");
		v.edate = need(f, "edate");
		stayDates(v.sdate, v.edate);
		v.id = st.visitors.size() + 1;
		v.areaid = areaid;
		v.roomid = b.roomid;
		v.imgname = "v" + v.id;
		for (int k = 0; k < 3; k++)
			if (parts.containsKey("img" + k))
				save("/data/visitorcheckin/" + areaid + "/" + v.stime + "/" + v.imgname + "_" + k + ".jpg", parts.get("img" + k));
		st.visitors.add(v);
		return "登记成功";
	}

	/* The /wap/ pages of the "more" menu: the fee reminder shows the room's unpaid fee, the others the community's notices. */
	Reply more(Map<String, String> f) {
		State.Area a = st.areas.get(s(f, "areaid").matches("\\d+") ? i(f, "areaid") : 0);
		if (a == null) return html("更多", "<p>请先绑定小区</p>");
		StringBuilder b = new StringBuilder("<p>" + esc(a.areaname) + "</p>");
		State.Room room = a.rooms.get(s(f, "roomid"));
		if (s(f, "p").equals("0") && s(f, "i").equals("4"))
			b.append(room == null ? "<p>尚未绑定房间</p>" : room.unpaid > 0 ? "<p>房间" + room.roomid + "待缴物业费：" + money(room.unpaid) + "元</p>" : "<p>暂无待缴费用</p>");
		else
			for (State.Record x : st.records)
				if (x.areaid == a.areaid && x.roomid.isEmpty()) b.append("<p>").append(esc(x.stime + " " + x.note1)).append("</p>");
		return html("更多", b.toString());
	}

	/* Both dates yyyy-MM-dd, the stay at most 30 days. */
	static void stayDates(String sdate, String edate) {
		try {
			LocalDate s = LocalDate.parse(sdate), e = LocalDate.parse(edate);
			if (e.isBefore(s) || s.plusDays(30).isBefore(e)) throw new Refuse(400, "居住时间不合理");
		} catch (java.time.format.DateTimeParseException ex) {
			throw new Refuse(400, "日期有误");
		}
	}

	void save(String path, byte[] data) throws IOException {
		Path file = files.resolve(path.substring(1)).normalize();
		if (!file.startsWith(files)) throw new Refuse(400, "文件名有误");
		Files.createDirectories(file.getParent());
		Files.write(file, data);
	}

	JSONObject prize(int gid) throws JSONException {
		for (JSONObject ra : State.list(st.raffles))
			for (JSONObject p : State.list(ra.getJSONArray("prizes"))) if (p.getInt("gid") == gid && gid >= 0) return p;
		return null;
	}

	State.Packet packet(State.User me, String id) {
		for (State.Packet p : st.packets) if (p.id.equals(id) && p.username.equals(me.username)) return p;
		return null;
	}

	static State.User user(State.User u) {
		if (u == null) throw new Refuse(403, "请先登录");
		return u;
	}

	static <T> List<T> page(List<T> l, int start, int size) {
		return l.subList(Math.min(Math.max(start, 0), l.size()), Math.min(Math.max(start, 0) + Math.max(size, 0), l.size()));
	}

	static LocalDateTime time(String s) {
		try {
			return LocalDateTime.parse(s.replace('/', '-'), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String s(Map<String, String> f, String k) { return f.getOrDefault(k, ""); }

	static String need(Map<String, String> f, String k) {
		if (s(f, k).isEmpty()) throw new Refuse(400, k + "不能为空");
		return s(f, k);
	}

	static int i(Map<String, String> f, String k) {
		try {
			return Integer.parseInt(s(f, k).trim());
		} catch (NumberFormatException e) {
			throw new Refuse(400, k + "有误");
		}
	}

	static String money(double v) { return v == Math.rint(v) ? "" + (long) v : "" + v; }

	static String link(String host, String url) { return url.startsWith("/") ? "http://" + host + url : url; }

	static String enc(String s) { return URLEncoder.encode(s, UTF8); }

	static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

	static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))) b.append(String.format("%02x", x));
		return b.toString();
	}

	static Reply json(int status, JSONObject o) {
		return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(UTF8));
	}

	static Reply text(String s) { return new Reply(200, "text/plain; charset=utf-8", s.getBytes(UTF8)); }

	static Reply html(String title, String body) {
		return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
				+ "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>").getBytes(UTF8));
	}

	static void form(String q, Map<String, String> f) {
		if (q == null) return;
		for (String kv : q.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) f.put(URLDecoder.decode(kv.substring(0, e), UTF8), URLDecoder.decode(kv.substring(e + 1), UTF8));
		}
	}

	/* multipart/form-data: text parts into f, file parts (with a filename) into files. */
	static void multipart(byte[] body, String boundary, Map<String, String> f, Map<String, byte[]> files) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next) break;
			String head = new String(body, start, headEnd - start, UTF8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
			if (name.find()) {
				if (head.contains("filename=")) files.put(name.group(1), content);
				else f.put(name.group(1), new String(content, UTF8));
			}
			pos = next;
		}
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}
}
