/*
 * Builds and parses the UDP packets of an intercom session: it finds the remote device by
 * multicast or through a server, starts or answers a call or watch, opens a door, ends the
 * session, and reassembles incoming audio and video. Session state lives in
 * Pub.getData().remoteInfo. Its statu field selects the byte offsets used when parsing and gates
 * which packets are sent; here it is set to 0 (idle), 4, 5, 6 and 8. The reply handlers fill in
 * the remote ip, port and equid, which Watch, Call and the answer and end methods then send to.
 * Audio goes into a static 100-slot ring, and video fragments collect in vbbs until their frame is
 * complete.
 */
package belnerel.wc.newhome;

import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;

import com.calnonia.testservice.Util;
import com.calnonia.testservice.player.H264VideoPlayer;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import belnerel.activity.call;

import wc.myView.MyPlayer;

public class avFun {
	/**
	 * Built by ini_confirm_packet around confirmbb and addressed to the current remote ip and
	 * port.
	 */
	public DatagramPacket confirm_packet;
	/**
	 * Audio ring of 100 slots of 64 bytes each (6400 bytes). It is static, so every instance
	 * shares it, and the constructor reallocates it.
	 */
	public static byte[] Adata;
	public ArrayList<byte[]> abbs;
	/**
	 * A_p is the slot of the oldest sample and A_num the number stored (0..100); the next write
	 * goes to slot (A_p + A_num) % 100.
	 */
	public static int A_p, A_num;
	/**
	 * Parsing scratch for AVData, kept in fields between the lookup and the copy.
	 */
	int alen, bag_index,blen;
	public static byte[] confirmbb;
	/**
	 * Set true before each scan of vbbs and cleared when a fragment matches a frame already
	 * pending.
	 */
	boolean isNewBag;
	/**
	 * Frames being reassembled, in arrival order; a completed frame causes the entries in front of
	 * it to be removed.
	 */
	public ArrayList<V> vbbs = new ArrayList<V>();
	V v;
	/**
	 * One frame under reassembly. bb has the full frame length, bag_num is the expected fragment
	 * count and rec_bag_num the count received so far.
	 */
	public class V {
		public int iframe_index;
		public byte[] bb;
		public boolean full;
		int bag_num;
		int rec_bag_num;
	}
	int iframe_index;
	byte[] tempbb=new byte[64];
	/**
	 * Allocates a fresh audio ring and empties it, replacing the static one used by any earlier
	 * instance.
	 */
	public avFun() {
		Adata = new byte[6400];
		A_p = 0;
		A_num = 0;
		
	}

	public void NS() {		
		classes.RemoteInfo.is3G=false;
		byte[] bb = new byte[56];
		tools.addHeadToBB(bb);
		bb[6] = (byte) 0x9a;
		bb[7] = 0x01;
		tools.addEquidToBB(bb, Pub.getData().sysInfo.equid, 8);
		tools.addIpToPos(bb, app.getUdp().localip, 28);
		tools.addEquidToBB(bb, Pub.getData().remoteInfo.equid, 32);
		tools.addIntToPos(bb, 0, 52);
		app.getUdp().sendDataInThread(bb,
				bb.length, "238.9.9.1", 8302,3,1,false);
	}
	
	/**
	 * Same layout as NS, but with type 0x9b and the area id at 52. With areaid -1 only the watch4
	 * text is shown and nothing is sent. A null serverip uses the default server path; otherwise
	 * the request goes to the given address.
	 */
	public void NSToServer(String serverip) {	
		classes.RemoteInfo.is3G=false;
		if (Pub.getData().sysInfo.areaid == -1) {
			Pub.getData().remoteInfo.avfun.refUI(tools
					.getStringByName("watch4"));
		} else {
			Pub.getData().remoteInfo.avfun.refUI(tools
					.getStringByName("watch8"));			
			byte[] bb = new byte[56];
			tools.addHeadToBB(bb);
			bb[6] = (byte) 0x9b;
			bb[7] = 0x01;
			tools.addEquidToBB(bb, Pub.getData().sysInfo.equid, 8);
			tools.addIpToPos(bb, app.getUdp().localip, 28);
			tools.addEquidToBB(bb, Pub.getData().remoteInfo.equid, 32);
			tools.addIntToPos(bb, Pub.getData().sysInfo.areaid, 52);	
			if(serverip == null){
				app.getUdp().sendDataToServerInThread(bb, bb.length, 8302);
			}
			else
				app.getUdp().sendDataInThread(bb, bb.length,serverip,
							8302,3,6,false);		
		}
	}

	/**
	 * Takes 11 bytes at offset 33 and compares them with "S" + roomid. Any zero padding stays in
	 * the decoded string, so the match needs the id to fill all 11 bytes.
	 */
	public static boolean isCallMe(byte[] rbb) {
		byte[] tempbb = new byte[11];
		System.arraycopy(rbb, 33, tempbb, 0, 11);
		String equid = new String(tempbb);
		if (equid.equals("S" + Pub.getData().sysInfo.roomid))
			return true;
		return false;
	}

	public static boolean isToMe(byte[] rbb) {
		return isToMyRoom(rbb);
	}

	/**
	 * The offset of the 12-byte target equid depends on session state: 32 when idle, 33 in states
	 * 6 and 8, and 9 otherwise. It is then compared with the own equid.
	 */
	public static boolean isNSMe(byte[] rbb) {
		byte[] tempbb = new byte[12];
		if (Pub.getData().remoteInfo.statu == 0) {
			System.arraycopy(rbb, 32, tempbb, 0, 12);
		} else if (Pub.getData().remoteInfo.statu == 6
				| Pub.getData().remoteInfo.statu == 8) {
			System.arraycopy(rbb, 33, tempbb, 0, 12);
		} else {
			System.arraycopy(rbb, 9, tempbb, 0, 12);
		}
		String equid = new String(tempbb);
		if (equid.equals(Pub.getData().sysInfo.equid))
			return true;
		return false;
	}

	/**
	 * Same offset choice as isNSMe, but reads 11 bytes and compares them with "S" + roomid.
	 */
	public static boolean isToMyRoom(byte[] rbb) {
		byte[] tempbb = new byte[11];
		if (Pub.getData().remoteInfo.statu == 0) {
			System.arraycopy(rbb, 32, tempbb, 0, 11);
		} else if (Pub.getData().remoteInfo.statu == 6
				| Pub.getData().remoteInfo.statu == 8) {
			System.arraycopy(rbb, 33, tempbb, 0, 11);
		} else {
			System.arraycopy(rbb, 9, tempbb, 0, 11);
		}
		String equid = new String(tempbb);
		if (equid.equals("S" + Pub.getData().sysInfo.roomid))
			return true;
		return false;
	}

	public void BeNS(byte[] bb, int bblen, String ip, int port) {// 广播方式接收到
		// ip,port是UDP包的发出方
		if (isNSMe(bb)) {
			// 回应消息是单次udp消息
			byte[] bbsend = new byte[512];
			// The reply keeps the first 32 header bytes of the request and then overwrites the
			// type bytes.
			System.arraycopy(bb, 0, bbsend, 0, 32);
			bbsend[6] = (byte) 0x9a;
			bbsend[7] = 0x02;
			bbsend[32] = 1; // 编号数
			tools.addEquidToBB(bbsend, Pub.getData().sysInfo.equid, 33);
			tools.addIpToPos(bbsend, app.getUdp().localip,
					53);
			// Sends bblen + 1 bytes. For a 56-byte request that is 57, enough to include the ip
			// written at 53..56.
			app.getUdp().senddata(bbsend, bblen + 1, ip,
					port);
		} else if (isToMyRoom(bb)) {// 发往我所在房号的，按呼叫包转发回发出方
			// A request aimed at this room is sent back to its sender with type 0x96, the same
			// type byte Call uses.
			bb[6] = (byte) 0x96;
			app.getUdp().sendDataInThread(bb,
					bblen, ip, port,6,2);
		}
	}

	/**
	 * Continues only when stopSend does not return -1. It then takes a server ip from offset 33 of
	 * the packet, stores it and repeats NSToServer against that server.
	 */
	public void NSToOtherServer(byte[] bb, int bblen, String ip, int port) {

		int i = app.getUdp().stopSend(155, -1, ip);
		Log.v("wc_UI", "NSToOtherServer" + i);
		if (i != -1) {
			Pub.getData().remoteInfo.serverip = tools.getIpFromBB(bb,
					33);
			// bb是对方，ip, port是服务器
			NSToServer(Pub.getData().remoteInfo.serverip);
		}
	}

	/**
	 * The reply lists count entries (byte 32), each 32 bytes long and starting at 33, with equid
	 * at +0, ip at +20 and port at +24. For example, entry 1 has its equid at 65, ip at 85 and
	 * port at 89. A remote equid of "Z0000" accepts the first entry and adopts its equid. If no
	 * entry matches, watch4 is shown.
	 */
	public void NSToServerReply(byte[] bb, int bblen, String ip, int port) {
		// ip,port=服务器ip

		int i = app.getUdp().stopSend(155, -1);
		if (i != -1) {
			Pub.getData().remoteInfo.serverip = ip;

			// bb[32] is a signed byte, so a count above 127 turns negative and the loop does not
			// run.
			int count = bb[32];
			String equid;
			for (int p = 0; p < count; p++) {
				equid = tools.getEquidFromBB(bb, 32 * p + 33); // Id DPos Port
																// userStatu
				if (equid.equals(Pub.getData().remoteInfo.equid)
						| Pub.getData().remoteInfo.equid
								.equals("Z0000")) {
					if (Pub.getData().remoteInfo.equid.equals("Z0000"))
						Pub.getData().remoteInfo.equid = equid;
					Pub.getData().remoteInfo.ip = tools.getIpFromBB(bb,
							32 * p + 53);
					Pub.getData().remoteInfo.port = tools
							.getPortFromBB(bb, 32 * p + 57);
					app.log("解析反馈：" + equid + ","
							+ Pub.getData().remoteInfo.ip + ","
							+ Pub.getData().remoteInfo.port);
					if (Pub.getData().remoteInfo.keyboard_isWatch) {
						refUI(tools.getStringByName("watch2"));
						Watch();
					} else {
						app.log("解析反馈：call");
						refUI(tools.getStringByName("call2"));
						Call();
						if (Pub.getData().sysInfo.isTiaoshi > 2) {
							app.alert("开始重新解析："
									+ Pub.getData().remoteInfo.port
									+ "->");
						}
						// 向服务器8303端口发送重新解析
						byte[] bb2 = new byte[56];
						tools.addHeadToBB(bb2);
						bb2[6] = (byte) 0x9b;
						bb2[7] = 0x03;
						tools.addEquidToBB(bb2,
								Pub.getData().sysInfo.equid, 8);
						tools.addIpToPos(bb2,
								app.getUdp().localip, 28);
						tools.addEquidToBB(bb2,
								Pub.getData().remoteInfo.equid, 32);
						tools.addIntToPos(bb2,
								Pub.getData().sysInfo.areaid, 52);

						app.getUdp().sendDataInThread(bb2,
								bb2.length, ip, 8303, 3, 6, false);
					}
					return;
				}
			}
			refUI(tools.getStringByName("watch4"));
		}
	}

	/**
	 * Handles the 8303 re-resolution answer. Once getDadong is set, it only stops the resend.
	 * Otherwise the first entry's port at 57 must be nonzero before the list is searched as in
	 * NSToServerReply.
	 */
	public void NSToServerReply2(byte[] bb, int bblen, String ip, int port) {
		// ip,port=服务器ip
		if (Pub.getData().remoteInfo.getDadong) {
			app.getUdp().stopSend(155, -1);
		} else {
			int port2 = tools.getPortFromBB(bb, 57);
			if (Pub.getData().sysInfo.isTiaoshi > 2) {
				app.alert("重新解析成功："
						+ Pub.getData().remoteInfo.port + "->" + port2);
			}
			if (port2 != 0) {
				app.getUdp().stopSend(155, -1); // 停掉后续

				int count = bb[32];
				String equid;
				for (int p = 0; p < count; p++) {
					equid = tools.getEquidFromBB(bb, 32 * p + 33); // Id DPos
																	// Port
																	// userStatu
					if (equid.equals(Pub.getData().remoteInfo.equid)
							| Pub.getData().remoteInfo.equid
									.equals("Z0000")) {
						if (Pub.getData().remoteInfo.equid
								.equals("Z0000"))
							Pub.getData().remoteInfo.equid = equid;
						Pub.getData().remoteInfo.ip = tools
								.getIpFromBB(bb, 32 * p + 53);
						port2 = tools.getPortFromBB(bb, 32 * p + 57);
						// Switches to the new port only when it is neither 8302 nor the current
						// port, the current port is not 8302, and getDadong is still false. It
						// then marks the link as is3G and calls again.
						if (port2 != 8302
								& port2 != Pub.getData().remoteInfo.port
								& Pub.getData().remoteInfo.port != 8302
								& !Pub.getData().remoteInfo.getDadong) {
							Pub.getData().remoteInfo.port = port2;
							classes.RemoteInfo.is3G = true;
							app.getUdp()
									.stopSend(150, 1); // 停掉后续

							Call();
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Uses the sender's address of the reply itself as the remote endpoint.
	 */
	public void NSReply(byte[] bb, int bblen, String ip, int port) {
		if (app.getUdp().stopSend(bb) != -1) {
			Pub.getData().remoteInfo.ip = ip;
			Pub.getData().remoteInfo.port = port;
			if (Pub.getData().remoteInfo.keyboard_isWatch) {
				refUI(tools.getStringByName("watch2"));
				Watch();
			} else {
				refUI(tools.getStringByName("call2"));
				Call();
			}
		}
	}

	/**
	 * Builds a 512-byte packet with the caller's equid/ip at 9/29 and the callee's at 33/53.
	 * Active means this device is the caller; passive swaps the two, so both ends write the same
	 * order.
	 */
	public byte[] iniBB(boolean isActive) {
		byte[] bb = new byte[512];
		tools.addHeadToBB(bb);
		bb[6] = (byte) 0x98;
		bb[7] = 0x01;
		bb[8] = 0x01;
		if (isActive) {
			tools.addEquidToBB(bb, Pub.getData().sysInfo.equid, 9);
			tools.addIpToPos(bb, app.getUdp().localip, 29);
			tools.addEquidToBB(bb, Pub.getData().remoteInfo.equid, 33);
			tools.addIpToPos(bb, Pub.getData().remoteInfo.ip, 53);
		} else {
			tools.addEquidToBB(bb, Pub.getData().remoteInfo.equid, 9);
			tools.addIpToPos(bb, Pub.getData().remoteInfo.ip, 29);
			tools.addEquidToBB(bb, Pub.getData().sysInfo.equid, 33);
			tools.addIpToPos(bb, app.getUdp().localip, 53);
		}
		return bb;
	}

	public void Watch() {

		// Sends only when idle, so a repeated reply cannot start a second watch.
		if (Pub.getData().remoteInfo.statu == 0) {
			byte[] bb = iniBB(true);
			bb[6] = (byte) 0x98;
			bb[7] = 0x01;
			bb[8] = 1;

			app.getUdp().sendDataInThread(bb, bb.length,
					Pub.getData().remoteInfo.ip,
					Pub.getData().remoteInfo.port, 6, 3);
		}
	}

	public void WatchEnd() {
		// Resets the state before sending sub-command 0x1e, so AVData drops media that arrives
		// afterwards.
		Pub.getData().remoteInfo.statu = 0;
		byte[] bb = iniBB(true);
		bb[6] = (byte) 0x98;
		bb[7] = 0x01;
		bb[8] = 0x1e; // 停止监视

		app.getUdp().sendDataInThread(bb, bb.length,
				Pub.getData().remoteInfo.ip,
				Pub.getData().remoteInfo.port, -1, -1);
	}

	public void Call() {

		// Sends only when idle. CallSuccess and BeCall move the state out of 0, so later replies
		// do not resend.
		if (Pub.getData().remoteInfo.statu == 0) {
			Pub.getData().remoteInfo.getDadong = false;
			byte[] bb = iniBB(true);
			bb[6] = (byte) 0x96;
			bb[7] = 0x01;
			bb[8] = 0x01;
			// bb[21] carries connectType + 10. bb[22] carries 3, which BeCall raises by 3;
			// CallSuccess then reads 6 - 3 = 3 and sets avTag 3.
			bb[21] = (byte) (Pub.getData().sysInfo.connectType + 10);
			bb[22] = (byte) (3);
			if (Pub.getData().sysInfo.areaid == -1)
				app.getUdp().sendDataInThread(bb,
						bb.length, Pub.getData().remoteInfo.ip,
						Pub.getData().remoteInfo.port, 6, 3);
			else
				app.getUdp().sendDataInThread(bb,
						bb.length, Pub.getData().remoteInfo.ip,
						Pub.getData().remoteInfo.port, 6, 6,true);

		}
	}

	public void CallSuccess(byte[] rbb, int rbblen, String ip, int port) {

		Pub.getData().remoteInfo.statu = 4;
		// A value of 10 or more carries the peer's connect type plus 10; lower values mean none
		// was sent, giving -1.
		if ((rbb[21] & 0x000000ff) >= 10) {
			Pub.getData().remoteInfo.connecttype = rbb[21] - 10;
		} else {
			Pub.getData().remoteInfo.connecttype = -1;
		}
		if ((rbb[22] & 0x000000ff) - 3 != 3) {
			Pub.getData().remoteInfo.avTag = 2;
		} else {
			Pub.getData().remoteInfo.avTag = 3;
		}
		boolean iscontact = false;
		// Database errors are swallowed and leave iscontact false, so the plain label without a
		// contact name is shown.
		try {
			Pub.getData().sqler.open("call_record", 1);
			Pub.getData().sqler
					.rsqlr("select name from contacts where equid='"
							+ Pub.getData().remoteInfo.equid.replace("'", "''") + "'");
			if (Pub.getData().sqler.cursor.moveToNext()) {
				iscontact = true;
				Pub.getData().remoteInfo.avfun.refUI(tools
						.getStringByName("call3")
						+ "  "
						+ Pub.getData().sqler.cursor.getString(0)
						+ "("
						+ tools.equid2equname(Pub.getData().remoteInfo.equid)
						+ ")");
			}
		} catch (Exception e) {

		}
		if (iscontact == false) {
			Pub.getData().remoteInfo.avfun.refUI(tools
					.getStringByName("call3")
					+ tools.equid2equname(Pub.getData().remoteInfo.equid));
		}
		// Stops the repeated call requests, then starts keep-alive and ringing.
		app.getUdp().stopSend(150, 1); // 停掉后续呼叫
		Pub.getData().remoteInfo.avfun.keepConnect();
		call.play.Ring();
	}

	public void CallAnswer() {
		// State 5 marks the call as answered on this side.
		Pub.getData().remoteInfo.statu = 5;
		boolean iscontact = false;
		try {
			Pub.getData().sqler.open("call_record", 1);
			Pub.getData().sqler
					.rsqlr("select name from contacts where equid='"
							+ Pub.getData().remoteInfo.equid.replace("'", "''") + "'");
			if (Pub.getData().sqler.cursor.moveToNext()) {
				iscontact = true;
				refUI(tools.getStringByName("call4")
						+ "  "
						+ Pub.getData().sqler.cursor.getString(0)
						+ "("
						+ tools.equid2equname(Pub.getData().remoteInfo.equid)
						+ ")");
			}
		} catch (Exception e) {

		}
		if (iscontact == false) {
			refUI(tools.getStringByName("call4")
					+ tools.equid2equname(Pub.getData().remoteInfo.equid));
		}
		if (call.play != null)
			call.play.Talk();
	}

	public void CallEnd() {

		byte[] bb = iniBB(true);
		bb[6] = (byte) 0x96;
		bb[7] = 0x01;
		bb[8] = 0x1e; // 停止呼叫

		app.getUdp().sendDataInThread(bb, bb.length,
				Pub.getData().remoteInfo.ip,
				Pub.getData().remoteInfo.port, -1, -1);

	}

	/**
	 * Acts only when idle. It replies with the incoming buffer itself after rewriting bytes 8, 22,
	 * 7 and 21, then adopts the sender as the remote peer.
	 */
	public void BeCall(byte[] bb, int bblen, String ip, int port, int from) {
		// 向来访者返回已准备成功，并将自已状态转入准备 及来访者UDP属性
		if (Pub.getData().remoteInfo.statu == 0) {

			Pub.getData().remoteInfo.statu = 6;
			bb[8] = 4;
			if (Pub.getData().sysInfo.isTiaoshi > 2)
				app.alert("bb22:" + (bb[22] & 0x000000ff));

			if ((bb[22] & 0x000000ff) != 3)
			{
				Pub.getData().remoteInfo.avTag = 2;
			} else
				Pub.getData().remoteInfo.avTag = 3;
			bb[22] = (byte) ((bb[22] & 0x000000ff) + 3);
			// Reads the incoming flag bits of bb[7] before they are overwritten below. Bit 0x10
			// clear and bit 0x08 set selects 320x240, giving a pixel buffer of 320*240*2 = 153600
			// bytes; anything else selects 640x480.
			if ((bb[7] & 0x10) != 0x10 & (bb[7] & 8) == 8) {
				if (Pub.getData().sysInfo.isTiaoshi > 2)
					app.alert(Integer.toHexString(bb[21] & 0x000000ff) + "320*240");
				MyPlayer.issmall = true;
				H264VideoPlayer._w = 320;
				H264VideoPlayer._h = 240;
				H264VideoPlayer.mPixel = new byte[H264VideoPlayer._w
						* H264VideoPlayer._h * 2];
				H264VideoPlayer.buffer = ByteBuffer
						.wrap(H264VideoPlayer.mPixel);
			} else {
				if (Pub.getData().sysInfo.isTiaoshi > 2)
					app.alert(Integer.toHexString(bb[21] & 0x000000ff) + "640*480");
				MyPlayer.issmall = false;
				H264VideoPlayer._w = 640;
				H264VideoPlayer._h = 480;
				H264VideoPlayer.mPixel = new byte[H264VideoPlayer._w
						* H264VideoPlayer._h * 2];
				H264VideoPlayer.buffer = ByteBuffer
						.wrap(H264VideoPlayer.mPixel);
			}

			// With video off, flag 0x41 goes back instead of 0x01.
			if (Pub.getData().sysInfo.video == 0) {
				app.alert("视频已关闭");
				bb[7] = 0x41;
			} else
				bb[7] = 0x01;
			// Takes the caller's connect type before bb[21] is replaced with this device's own.
			if ((bb[21] & 0x000000ff) >= 10) {
				Pub.getData().remoteInfo.connecttype = bb[21] - 10;
			} else {
				Pub.getData().remoteInfo.connecttype = -1;

			}
			bb[21] = (byte) (Pub.getData().sysInfo.connectType + 10);

			// A from value of 1 sends through the repeating sender; anything else sends once.
			if (from == 1)
				app.getUdp().sendDataInThread(bb, bblen,
						ip, port, 1,0.01F);
			else
				app.getUdp()
						.senddata(bb, bblen, ip, port);

			Pub.getData().remoteInfo.ip = ip;
			Pub.getData().remoteInfo.port = port;
			// The caller's equid starts at 9, and its length comes from tools.getEquidLen applied
			// to its first byte.
			int equlen = tools.getEquidLen(bb[9]);
			byte[] tempbb = new byte[equlen];
			System.arraycopy(bb, 9, tempbb, 0, equlen);
			Pub.getData().remoteInfo.equid = new String(tempbb);
			Pub.getData().remoteInfo.time = 0;
			Pub.getData().remoteInfo.lasttime = 0;
			app.sendmsg(303, null, 0);
			Pub.getData().remoteInfo.avfun.keepConnect();
			
		}
	}

	public void BeCallAnswer() {

		// Passive layout, sub-command 6 with flag 0x41.
		byte[] bb = iniBB(false);
		bb[6] = (byte) 0x96;
		bb[7] = (byte) 0x41;
		bb[8] = 6;
		app.getUdp().sendDataInThread(bb, bb.length,
				Pub.getData().remoteInfo.ip,
				Pub.getData().remoteInfo.port, 3, 3);
		if (Pub.getData().sysInfo.isTiaoshi > 2)
			app.alert(Pub.getData().remoteInfo.ip + ":"
					+ Pub.getData().remoteInfo.port);
	}

	public void BeCallAnswerSuccess() {
		// State 8 marks the incoming call as answered.
		Pub.getData().remoteInfo.statu = 8;
		boolean iscontact = false;
		try {
			Pub.getData().sqler.open("call_record", 1);
			Pub.getData().sqler
					.rsqlr("select name from contacts where equid='"
							+ Pub.getData().remoteInfo.equid.replace("'", "''") + "'");
			if (Pub.getData().sqler.cursor.moveToNext()) {
				iscontact = true;
				refUI(tools.getStringByName("call4")
						+ "  "
						+ Pub.getData().sqler.cursor.getString(0)
						+ "("
						+ tools.equid2equname(Pub.getData().remoteInfo.equid)
						+ ")");
			}
		} catch (Exception e) {

		}
		if (iscontact == false) {
			refUI(tools.getStringByName("call4")
					+ tools.equid2equname(Pub.getData().remoteInfo.equid));
		}
		if (call.play != null)
			call.play.Talk();
	}

	public void BeCallOpenDoor() {

		// Sub-command 0x0a, the same one OpenDoor sends to any device.
		byte[] bb = iniBB(false);
		bb[6] = (byte) 0x96;
		bb[7] = 0x01;
		bb[8] = 0x0a;
		app.getUdp().sendDataInThread(bb, bb.length,
				Pub.getData().remoteInfo.ip,
				Pub.getData().remoteInfo.port, 2, 4);
	}

	public void OpenDoor(String equid, String ip, int port) {
		// A 57-byte packet is just long enough for the local ip at 53..56.
		byte[] bb = new byte[57];

		tools.addHeadToBB(bb);
		bb[6] = (byte) 0x96;
		bb[7] = 0x01;
		bb[8] = 0x0a;

		tools.addEquidToBB(bb, equid, 9);
		tools.addIpToPos(bb, ip, 29);
		tools.addEquidToBB(bb, Pub.getData().sysInfo.equid, 33);
		tools.addIpToPos(bb, app.getUdp().localip, 53);
		app.getUdp().sendDataInThread(bb, bb.length,
				ip, port, 2, 4,false);

	}

	public void BeCallEnd() {
		byte[] bb = iniBB(false);
		bb[6] = (byte) 0x96;
		bb[7] = (byte) 0x01;
		bb[8] = 0x1e; // 停止呼叫
		app.getUdp().sendDataInThread(bb, bb.length,
				Pub.getData().remoteInfo.ip,
				Pub.getData().remoteInfo.port, -1, -1);
	}

	/**
	 * Caller layout in state 3, callee layout in state 6. In any other state only the header and
	 * bytes 7, 8 and 57 are set.
	 */
	public void ini_confirm_packet() {
		confirmbb = new byte[512];
		tools.addHeadToBB(confirmbb);
		if (Pub.getData().remoteInfo.statu == 3) {
			confirmbb[6] = (byte) 0x98;
			tools.addEquidToBB(confirmbb, Pub.getData().sysInfo.equid, 9);
			tools.addIpToPos(confirmbb,
					app.getUdp().localip, 29);
			tools.addEquidToBB(confirmbb,
					Pub.getData().remoteInfo.equid, 33);
			tools.addIpToPos(confirmbb, Pub.getData().remoteInfo.ip, 53);
		} else if (Pub.getData().remoteInfo.statu == 6) {
			confirmbb[6] = (byte) 0x96;
			tools.addEquidToBB(confirmbb,
					Pub.getData().remoteInfo.equid, 9);
			tools.addIpToPos(confirmbb, Pub.getData().remoteInfo.ip, 29);
			tools.addEquidToBB(confirmbb, Pub.getData().sysInfo.equid, 33);
			tools.addIpToPos(confirmbb,
					app.getUdp().localip, 53);
		}
		confirmbb[7] = 1;
		confirmbb[8] = 9;
		confirmbb[57] = 1;

		try {
			confirm_packet = new DatagramPacket(confirmbb, 512,
					InetAddress.getByName(Pub.getData().remoteInfo.ip),
					Pub.getData().remoteInfo.port);
			if (Pub.getData().sysInfo.isTiaoshi > 2)
				app.alert("对方端口：" + Pub.getData().remoteInfo.port);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	public void keepConnect() {
		// Rebuilds the confirm packet for the current peer before anything is signalled.
		ini_confirm_packet();
		if (Pub.getData().remoteInfo.statu == 4) {
			call.sendmsg2(1, null, 0);

		}

		else if (Pub.getData().remoteInfo.statu == 4) {
			
			call.sendmsg2(1, null, 0);
		}

	}

	public void AData_amr(byte[] rbb, int bblen, String ip, int port) {
	}

	/**
	 * frame index:2 framelen:4 bag index:2 bag_num:2 //包数 bagleng:2 AVdata:AV
	 * */
	public void VData_H264(byte[] rbb, int bblen, String ip, int port) {
		// Layout: frame index (2 bytes) at 13, frame length (4) at 15, bag index at 19, bag count
		// at 21 and payload length at 23, with the payload at 25. Bag n lands at n*500; for
		// example, bag 2 of 300 bytes fills 1000..1299.
		int bagleng = 500;
		int frame = tools.getPortFromBB(rbb, 13);
		int framelen = tools.getIntFromBB(rbb, 15);
		int bag = tools.getPortFromBB(rbb, 19);
		int bagnum = tools.getPortFromBB(rbb, 21);
		int len = tools.getPortFromBB(rbb, 23);
		Log.v("wc_UI", "收到：" + frame + ":" + bag + "/" + bagnum + " 长度：" + framelen);
		try {
			// Packets shorter than their stated payload are ignored.
			if (len + 25 <= bblen) {
				isNewBag = true;
				for (int p = 0; p < vbbs.size(); p++) {
					v = vbbs.get(p);
					if (this.v.iframe_index == frame) {
						isNewBag = false;
						// An out-of-range fragment stops the scan without being counted.
						if (!fits(25, rbb.length, bag * bagleng,
								this.v.bb.length, len))
							break;
						this.v.rec_bag_num++;
						System.arraycopy(rbb, 25, this.v.bb,
								bag * bagleng, len);
						vbbs.set(p, this.v);
						// When all bags are in, the frame goes to Util.setOrgetByte. Entries 0..p
						// are removed, which covers older unfinished frames and this one, and the
						// player is signalled with -5.
						if (this.v.bag_num == this.v.rec_bag_num) {
							Util.setOrgetByte(0, v.bb);
							for (int p2 = 0; p2 <= p; p2++) {
								if (vbbs.get(0).iframe_index != frame) {
									Log.v("wc_UI", "删除1：" + frame);
								}
								vbbs.remove(0);
							}

							if (call.play != null && call.play.handler != null) {
								call.play.handler.sendEmptyMessage(-5);
							}
						}
						break;
					}
				}
				if (isNewBag) {
					// The frame length must be at most bagnum * max(500, len); for example, 3 bags
					// allow up to 1500 bytes.
					if (framelen < 0
							|| framelen > bagnum * Math.max(bagleng, len)
							|| !fits(25, rbb.length, bag * bagleng, framelen, len))
						return;
					v = new V();
					v.iframe_index = frame;
					v.bb = new byte[framelen];
					v.bag_num = bagnum;
					v.rec_bag_num = 1;
					v.full = false;
					System.arraycopy(rbb, 25, v.bb, bag * bagleng, len);
					// A frame sent in a single bag is delivered at once and never stored.
					if (v.bag_num == v.rec_bag_num
							& framelen == len) {// 单包即是整帧
						Util.setOrgetByte(0, v.bb);
						// 刷帧
						 if (call.play != null && call.play.handler != null) {
							Log.v("wc_UI", "播放2：" + frame);
							call.play.handler.sendEmptyMessage(-5);
						}
						return;
					}
					vbbs.add(v);
				}
			}
		} catch (Exception e) {
			Log.v("wc_UI", "VData_H264错误" + "frame=" + frame + ",framelen="
					+ framelen + ",bag=" + bag + ",bagnum=" + bagnum + ",len="
					+ len);
		}
	}

	public void AVData(byte[] rbb, int bblen, String ip, int port) {
	
		// Media is dropped while idle or when there is no player.
		if (Pub.getData().remoteInfo.statu != 0) {
			if (call.play != null) {
				if (rbb[8] == 0x11) { // 17 语音
					// Type 0x11 carries 64 audio bytes at 9. With 100 stored, the write goes to
					// slot A_p and A_p advances: A_p = 0, A_num = 100 writes slot 0 and A_p
					// becomes 1.
					System.arraycopy(rbb, 9, Adata, ((A_p+A_num)%100) * 64, 64);
					if(A_num>99)
						A_p=(A_p+1)%100;
					else
						A_num++;
					if (call.play.A_lock == false)
						call.play.Play_Semaphore.release();
				} else {
					// A 0x45 packet has its payload at 77, any other type at 86.
					if (rbb[5] == 0x45) {
						MyPlayer.lv = "u";
					} else {
						MyPlayer.lv = "a";
					}
					if (rbb[61] == 0x01) {// 音频
						if (rbb[5] == 0x45) {
							System.arraycopy(rbb, 77, Adata, ((A_p+A_num)%100) * 64, 64);
						} else {
							System.arraycopy(rbb, 86, Adata, ((A_p+A_num)%100) * 64, 64);
						}
						if(A_num>99)
							A_p=(A_p+1)%100;
						else
							A_num++;
						if (call.play.A_lock == false)
							call.play.Play_Semaphore.release();
					} else {// 视频
						// The first video packet of the 0x45 layout creates a 352x240 back bitmap
						// once.
						if (rbb[5] == 0x45 & MyPlayer.isLooked == false) {
							MyPlayer.isLooked = true;
							if (rbb[61] == 0x04 | rbb[61] == 0x05) {
								call.play.backbitmap = Bitmap.createBitmap(352,
										240, Bitmap.Config.ARGB_8888);

							} else {
								call.play.backbitmap = Bitmap.createBitmap(352,
										240, Bitmap.Config.ARGB_8888);
							}

						}
						// The frame index is little-endian at 63..64: bytes 0x34 and 0x12 give
						// 0x1234. The mask strips sign extension from the high byte.
						iframe_index = (rbb[63] & 0x000000ff)
								+ ((rbb[64] << 8) & 0x0000ff00);
						isNewBag = true;
						for (int p = 0; p < vbbs.size(); p++) {
							v = vbbs.get(p);
							if (this.v.iframe_index == iframe_index) {
								isNewBag = false;
								// Payload length is at 73..74. The bag index at 71 is 1-based, so
								// bag 1 goes to offset 0 and bag 2 to 1200.
								blen = (rbb[73] & 0x000000ff)
										+ ((rbb[74] << 8) & 0x0000ff00);
								bag_index = rbb[71] & 0x000000ff;
								if (!fits(rbb[5] == 0x45 ? 77 : 86, rbb.length,
										(bag_index - 1) * 1200,
										this.v.bb.length, blen))
									break;
								this.v.rec_bag_num++;
								if (rbb[5] == 0x45) {
									System.arraycopy(rbb, 77,
											this.v.bb,
											(bag_index - 1) * 1200, blen);
								} else {
									System.arraycopy(rbb, 86,
											this.v.bb,
											(bag_index - 1) * 1200, blen);
								}
								vbbs.set(p, this.v);
								if (this.v.bag_num == this.v.rec_bag_num) {
									// Removes the p entries in front, leaving the completed frame
									// first in vbbs.
									for (int p2 = 0; p2 < p; p2++) {
										Pub
												.getData().remoteInfo.avfun.vbbs
												.remove(0);
									}
									this.v.full = true;
									if (call.play != null
											&& call.play.V_lock == false) {
										Message msg = new Message();
										msg.what = p;
										if (call.play.handler != null)
											call.play.handler.sendMessage(msg);
									}
								}
								break;
							}
							v = null;
						}
						if (isNewBag) {
							// Total frame length is at 65..66 and the bag count at 69.
							alen = (rbb[65] & 0x000000ff)
									+ ((rbb[66] << 8) & 0x0000ff00);
							blen = (rbb[73] & 0x000000ff)
									+ ((rbb[74] << 8) & 0x0000ff00);
							bag_index = rbb[71] & 0x000000ff;
							if (!fits(rbb[5] == 0x45 ? 77 : 86, rbb.length,
									(bag_index - 1) * 1200, alen, blen))
								return;
							v = new V();
							v.bag_num = rbb[69] & 0x000000ff;
							v.rec_bag_num = 1;
							v.iframe_index = iframe_index;
							v.bb = new byte[alen];
							v.full = false;
							if (rbb[5] == 0x45) {
								System.arraycopy(rbb, 77, v.bb,
										(bag_index - 1) * 1200, blen);
							} else {
								System.arraycopy(rbb, 86, v.bb,
										(bag_index - 1) * 1200, blen);
							}
							vbbs.add(v);
						}
					}
				}
			}
		}
	}

	/**
	 * The sums are done in long so that large offsets cannot overflow past the bounds check; all
	 * positions and the length must also be non-negative.
	 */
	private static boolean fits(int srcPos, int srcLen, int destPos,
			int destLen, int len) {
		return len >= 0 && srcPos >= 0 && destPos >= 0
				&& (long) srcPos + len <= srcLen
				&& (long) destPos + len <= destLen;
	}

	public void refUI(String value) {
		// Forwards the text to the call screen as message 2.
		call.sendmsg2(2, value, 0);
	}

	public void ini() {
		// Setting state 0 first makes AVData ignore new packets, so vbbs stays empty after the
		// clear that follows the 200 ms pause.
		Pub.getData().remoteInfo.statu = 0;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}
		vbbs.clear();
		if (MyPlayer.isLooked) {
			MyPlayer.isLooked = false;
		}
		if (call.play != null) {
			call.play.release();
			call.play.destroyDrawingCache();
			call.play = null;
		}
		Pub.getData().remoteInfo.lasttime = 0;
		Pub.getData().remoteInfo.time = 0;
		A_p = 0;
		A_num=0;
	}
}
