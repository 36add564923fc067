/*
 * Each server operation is a one-line method that passes its name/value pairs to post(), which
 * lays them over identity() as a URL-encoded form and hands the body to GetOrPostInThread(), which
 * does the exchange on a new thread per call. Two methods skip post() and issue a plain GET of a
 * URL the caller built, so they send no identity fields. The object keeps no state between
 * requests; callers learn the outcome only through their HttpResult.
 */
package belnerel.wc.newhome;

/*
 * HTTP calls to the community server (sysInfo.server). Each method posts its parameters
 * plus the user's identity to /interface/app.aspx?op={method name}; the JSON object reply
 * goes to the HttpResult on the main thread, any failure to onFailed().
 */

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequest {

	/**
	 * Unless the caller passes null, exactly one of these is called once per request, and always
	 * on the main thread.
	 */
	public interface HttpResult {
		void onSuccess(JSONObject root);
		void onFailed();
	}

	public HttpRequest() {
	}

	/* GET when post is null, else POST of the form body post. */
	public void GetOrPostInThread(final String url, final String post, final HttpResult result) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null after an exception, a status outside 2xx or a reply that is not a
				// JSON object; each of these ends in onFailed.
				JSONObject root = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					if (post != null) {
						byte[] body = post.getBytes("UTF-8");
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						// The declared length is the UTF-8 byte count, not the character count: a
						// value with one Chinese character adds three bytes.
						conn.setFixedLengthStreamingMode(body.length);
						OutputStream os = conn.getOutputStream();
						os.write(body);
						os.close();
					}
					int code = conn.getResponseCode();
					// For other statuses no body is read, so root stays null.
					if (code >= 200 && code < 300) {
						InputStream is = conn.getInputStream();
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						int n;
						while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
						is.close();
						// A reply that is a JSON array, empty or plain text throws here and is
						// reported as a failure.
						root = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
					}
				} catch (Exception e) {
					root = null;
				} finally {
					if (conn != null) conn.disconnect();
				}
				// Without a callback the request still goes out and the reply is simply dropped.
				if (result == null) return;
				final JSONObject r = root;
				// The reply is handed to the main looper so callbacks may update views directly.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (r != null) result.onSuccess(r);
						else result.onFailed();
					}
				});
			}
		}).start();
	}

	/* The logged-in user's identity fields, sent with every request. */
	public static Map<String, String> identity() {
		// Read at each call, so a change of user or room in sysInfo applies to the next request
		// without a new HttpRequest.
		classes.SystemInfo si = Pub.getData().sysInfo;
		// Insertion order is kept, so every body starts with username, areaid, roomid, subequno
		// and uid, followed by the operation's own fields.
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("username", si.username);
		m.put("areaid", "" + si.areaid);
		m.put("roomid", si.roomid);
		m.put("subequno", "" + si.subequno);
		m.put("uid", si.uid);
		return m;
	}

	/* Form POST of name/value pairs kv plus the identity fields; a pair of the same name replaces one. */
	private void post(String op, HttpResult result, String... kv) {
		Map<String, String> form = identity();
		// Pairs are read two at a time and a trailing unpaired element is ignored. resetpwd passes
		// "username", which overwrites the identity value but keeps its first position in the
		// body.
		for (int i = 0; i + 1 < kv.length; i += 2) form.put(kv[i], kv[i + 1]);
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : form.entrySet()) {
				if (sb.length() > 0) sb.append('&');
				// Only values are URL-encoded; keys are the fixed literals passed by the methods
				// below. A null value is sent as an empty field, e.g. "code=".
				sb.append(e.getKey()).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// The operation name goes unencoded into the query string, while all data travels in the
		// POST body.
		GetOrPostInThread("http://" + Pub.getData().sysInfo.server + "/interface/app.aspx?op=" + op, sb.toString(), result);
	}

	public void sendSmsByPhone(String phone, HttpResult result) {
		post("sendSmsByPhone", result, "phone", phone);
	}

	public void RegisterByPhone(String phone, String code, String password, HttpResult result) {
		post("RegisterByPhone", result, "phone", phone, "code", code, "password", password);
	}

	public void getUserInfo(HttpResult result) {
		post("getUserInfo", result);
	}

	public void getUserInfo(String username, HttpResult result) {
		// The extra "who" field names the user to look up, while the identity fields still name
		// the caller.
		post("getUserInfo", result, "who", username);
	}

	public void setUserInfo(String name, String phone, String idcard, String code, HttpResult result) {
		post("setUserInfo", result, "name", name, "phone", phone, "idcard", idcard, "code", code);
	}

	public void changePassword(String oldpw, String newpw, HttpResult result) {
		post("changePassword", result, "oldpw", oldpw, "newpw", newpw);
	}

	public void resetpwd(String username, String code, String phone, String password, HttpResult result) {
		post("resetpwd", result, "username", username, "code", code, "phone", phone, "password", password);
	}

	public void getAreaMessage(HttpResult result) {
		post("getAreaMessage", result, "reftime", Pub.getData().sysInfo.lastRefTime);
	}

	public void SelectArea(int areaid, String op, HttpResult result) {
		// The caller's op travels as "sop", apart from the op=SelectArea already in the URL.
		post("SelectArea", result, "areaid", "" + areaid, "sop", op);
	}

	public void getRoomByCard(String cardid, HttpResult result) {
		post("getRoomByCard", result, "cardid", cardid);
	}

	public void setRoomByCard(int areaid, String roomid, HttpResult result) {
		post("setRoomByCard", result, "toareaid", "" + areaid, "toroomid", roomid);
	}

	public void defence(int gateId, String devNames, String op, HttpResult result) {
		post("defence", result, "gateId", "" + gateId, "devNames", devNames, "sop", op);
	}

	public void readShopList2(String sqlCondition, String orderBy, int pageSize, int start, HttpResult result) {
		post("readShopList2", result, "sqlCondition", sqlCondition, "orderBy", orderBy,
				"pageSize", "" + pageSize, "start", "" + start);
	}

	public void readShopDetail(int shopid, HttpResult result) {
		post("readShopDetail", result, "shopid", "" + shopid);
	}

	public void getShopnamebyId(String rangeIds, HttpResult result) {
		post("getShopnamebyId", result, "rangeIds", rangeIds);
	}

	public void around_order(int shopid, String ordertype, String time1, String time2, HttpResult result) {
		post("around_order", result, "shopid", "" + shopid, "ordertype", ordertype, "time1", time1, "time2", time2);
	}

	public void around_orderList(int start, int pageSize, HttpResult result) {
		post("around_orderList", result, "start", "" + start, "pageSize", "" + pageSize);
	}

	public void around_ordercancel(long orderid, String note, HttpResult result) {
		post("around_ordercancel", result, "orderid", "" + orderid, "note", note);
	}

	public void getPromotionList(int start, int pageSize, HttpResult result) {
		post("getPromotionList", result, "start", "" + start, "pageSize", "" + pageSize);
	}

	public void getPromotionDetail(String id, HttpResult result) {
		post("getPromotionDetail", result, "id", id);
	}

	public void getRedpacket(String reftime, HttpResult result) {
		post("getRedpacket", result, "reftime", reftime);
	}

	public void checkRedpacket(String type, String ids, HttpResult result) {
		post("checkRedpacket", result, "type", type, "ids", ids);
	}

	/* The caller builds the URL from the scanned code. */
	public void getRedpacketById(String url, HttpResult result) {
		// Plain GET: no identity fields and no form body, so the URL must carry every parameter.
		GetOrPostInThread(url, null, result);
	}

	public void getMB(HttpResult result) {
		post("getMB", result);
	}

	public void raffle_start(int mb, HttpResult result) {
		post("raffle_start", result, "mb", "" + mb);
	}

	public void convertMB(int gid, int price, HttpResult result) {
		post("convertMB", result, "gid", "" + gid, "price", "" + price);
	}

	/* raffle's 领走奖品: the order's success reaches raffle as its message 6. */
	public void buy_func(String goodsid, String shopid, String packetkind, String buytype, String buydtlid,
			int addtype, float price, String goodsname, int packetitemid) {
		// The callback is built here, so the caller gets no result and a failed order passes
		// silently.
		post("buy_func", new HttpResult() {
			@Override
			public void onSuccess(JSONObject root) {
				// Runs on the main thread, as HttpResult callbacks do.
				com.zhy.view.raffle.sendmsg2(6, "", 0);
			}

			@Override
			public void onFailed() {
			}
		}, "goodsid", goodsid, "shopid", shopid, "packetkind", packetkind,
				"buytype", buytype, "buydtlid", buydtlid, "addtype", "" + addtype, "price", "" + price,
				"goodsname", goodsname, "packetitemid", "" + packetitemid);
	}

	public void o2o_getGoods(String pids, int page, int maxprice, int size, int sort, HttpResult result) {
		post("o2o_getGoods", result, "pids", pids, "page", "" + page, "maxprice", "" + maxprice,
				"size", "" + size, "sort", "" + sort);
	}

	public void o2o_isPaid(String orderid, HttpResult result) {
		post("o2o_isPaid", result, "orderid", orderid);
	}

	public void getAdImageNames(HttpResult result) {
		post("getAdImageNames", result);
	}

	/* The caller builds the zhfunc.aspx?op=33 URL. */
	public void getAdImageUrl(String url, HttpResult result) {
		// Plain GET like getRedpacketById: nothing is added to the caller's URL.
		GetOrPostInThread(url, null, result);
	}

	public void readVisitorList(HttpResult result) {
		post("readVisitorList", result);
	}

	public void editVisitorList(String id, String edate, String idcard, HttpResult result) {
		post("editVisitorList", result, "id", id, "edate", edate, "idcard", idcard);
	}

	public void huayijie_getToken(String phone, HttpResult result) {
		post("huayijie_getToken", result, "phone", phone);
	}

	public void huayijie_login(String phone, String name, String idcard, String address, String token, String ts,
			HttpResult result) {
		post("huayijie_login", result, "phone", phone, "name", name, "idcard", idcard, "address", address,
				"token", token, "ts", ts);
	}
}
