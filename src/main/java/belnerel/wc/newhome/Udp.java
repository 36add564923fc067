/*
 * Runs one UDP socket that exchanges packets with a server and with peer devices, using three
 * background threads that start() launches after opening the socket and building a pool of
 * outgoing slots. The receive thread hands each datagram to getdata. getdata switches on the byte
 * at offset 6 and the subtype at offset 8, updates the shared call and system state held by Pub,
 * replies on the same socket and clears matching pending sends through stopSend. sendDataInThread
 * fills a free slot and wakes the send thread, which resends each slot on a timer until a reply
 * clears it or its send count runs out; then sendFailed runs a fallback chosen by packet type. The
 * heartbeat thread reports to the server when due and can join a listed wifi network, while the
 * local IP and MAC lookups fill localip and localmac.
 */
package belnerel.wc.newhome;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.concurrent.Semaphore;

import org.apache.http.conn.util.InetAddressUtils;

import belnerel.activity.RecordType;
import belnerel.activity.about;
import belnerel.activity.call;
import belnerel.activity.city;
import belnerel.activity.login;
import belnerel.activity.opendoor;
import belnerel.inter.Recorder;

import wc.myView.MyPlayer;

public class Udp {

	private Thread threadRec;
	private Thread threadHeart;
	private Thread threadSend;
	/**
	 * Shared run flag for all three threads; each loop checks it once per pass, and close() is the
	 * only code here that clears it.
	 */
	private boolean threadtag = true;
	/**
	 * The single socket used for both receiving and sending, so replies leave from the same local
	 * port that peers and the server see.
	 */
	public DatagramSocket mysocket;
	public int localport;
	/**
	 * Epoch seconds of the last heartbeat sent by the heartbeat thread; it is reset to 0 when that
	 * thread starts, so the first pass always sends.
	 */
	public static int lastreporttime = 0;
	/**
	 * When true, an incoming call request is answered with the busy subtype instead of being
	 * passed on.
	 */
	public boolean isCalling = false;
	/**
	 * Counts queued sends; it is created in startThread, so sendDataInThread needs startThread to
	 * have run first.
	 */
	public Semaphore semaphoreSend;
	public Context context;
    /**
     * Capacity in bytes of each slot buffer and of the receive buffer; a queued packet longer than
     * this makes the copy in sendDataInThread throw.
     */
    final int BBMaxLENGTH= 2048;
    /**
     * Number of send slots; when every slot is taken, a newly queued packet is dropped.
     */
    final int BBNUM = 100;
	
	/**
	 * Stores only the context; the socket, slots and threads come from start().
	 */
	public Udp(Context u) {
        app.log("new Udp");
        context = u;
    }
	
	/**
	 * Order matters: the MAC and IP are read first, and open() must build the slot pool before
	 * startThread() starts the send thread that reads it.
	 */
	public void start(){
        app.log("start()");
		getLocalMac();
		localip = getLocalIp();
		open();
		startThread();
	}
	
	/**
	 * Creates the socket on a port chosen by the system, then replaces every slot in sendsinfo
	 * with a blank one holding its own 2048-byte buffer; calling it again discards any pending
	 * sends.
	 */
	public boolean open() {
		try {
			mysocket = new DatagramSocket();
			localport = mysocket.getLocalPort();

            app.log("localport:"+localport);
        } catch (IOException e) {
			e.printStackTrace();

            app.alert("打开udp失败");
        }

        for (int i=0;i<BBNUM;i++){
            sendsinfo[i]=new SendInfo();
            sendsinfo[i].isBlank=true;
            sendsinfo[i].bbsend=new byte[BBMaxLENGTH];
        }
        return true;
	}
	
	/**
	 * Each thread is created only if its field is null, and each thread sets its field back to
	 * null when its loop ends.
	 */
	public void startThread() {
        app.log("startThread");

		if (threadRec == null) {
			threadRec = new Thread() {
				public void run() {
					// Prepares a message loop on this thread, which Android requires before a
					// Handler can be created on it.
					Looper.prepare();
					// One buffer and packet are reused for every datagram, so getdata must finish
					// with the bytes before the next receive overwrites them; getdata also edits
					// these bytes in place when it echoes a reply.
					byte[] data = new byte[BBMaxLENGTH];
					DatagramPacket packet = new DatagramPacket(data, data.length);
					while (threadtag) {
						try {
							mysocket.receive(packet);
                            getdata(packet);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// The socket is closed here, after the loop, so later sends through senddata
					// end in the exceptions it catches.
					mysocket.close();
					threadRec = null;
				};
			};

            threadRec.start();


        }
		if (threadHeart == null) {
			threadHeart = new Thread() {
				public void run() {
					lastreporttime = 0;
					while (threadtag) {
						if(app.getInstance() == null){
							Log.v("wc_UI", "Be Kill");
						}
						   Recorder.isRecording();
							// Sends a heartbeat when more seconds than sysInfo.reporttime have
							// passed since the last one, or on every pass while offline; with
							// lastreporttime at 0 the difference is the current epoch time, so the
							// first pass always sends.
							if (((int) (System.currentTimeMillis() / 1000) - lastreporttime) > Pub.getData().sysInfo.reporttime
									|| !Pub.getData().sysInfo.online) {
                                app.log(threadRec.getId() + ":" + Pub.getData().sysInfo.username + ","
                                        + Pub.getData().sysInfo.equid + ","
                                        + Pub.getData().sysInfo.areaid + ","
                                        + (System.currentTimeMillis() / 1000 - lastreporttime) + ","
                                        + Pub.getData().sysInfo.reporttime + ","
                                        + Pub.getData().sysInfo.wifi);

								// Stamped before Heartbeat() runs, so the next interval counts
								// from the attempt, not from a reply.
								lastreporttime = (int) (System.currentTimeMillis() / 1000);
								udpfunc.Heartbeat();
							}
						    // Only when both settings are 1 and udpfunc reports the current time
						    // inside an open span does it look for a listed network present in the
						    // scan results and connect to it; the bounds check keeps the index
						    // inside wifilist.
						    if (Pub.getData().sysInfo.wifi == 1 && Pub.getData().sysInfo.wifimode ==1) {
                                int spanindex = udpfunc.isInOpenTimespan();
                                if (spanindex != -1) {
                                    int index = udpfunc.getIndexFromWifilistWhichInScanResults(context);
                                    if (index > -1 && index < Pub.getData().wifilist.length)
                                        udpfunc.isConnectToWifi(context, Pub.getData().wifilist[index].ssid, "");
                                }
						    }
						try {
							// Passes run about every 3 seconds, so the heartbeat interval is in
							// effect the next multiple of 3 above reporttime: a reporttime of 10
							// gives a heartbeat every 12 seconds.
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					app.log("线程结束");
					threadHeart = null;
				};
			};

            threadHeart.start();

        }
		if (threadSend == null) {
            // Starts with zero permits; each queued packet adds one, and the thread blocks here
            // until at least one exists.
            semaphoreSend=new Semaphore(0);
            threadSend = new Thread() {
				public void run() {
					while (threadtag) {
                        semaphoreSend.acquireUninterruptibly();
                        boolean hasDataSend=true;
                        // Once woken, the thread cycles over all slots every 10 ms until a full
                        // pass finds none in use, so one permit can drain several slots; leftover
                        // permits only cause extra empty passes later.
                        while(hasDataSend){
                            hasDataSend=false;
                            for(int i=0;i<BBNUM;i++){
                                if(!sendsinfo[i].isBlank){
                                    hasDataSend=true;
                                    // Timeline of a slot with sendTimesMax 6 and waitPerSend 333:
                                    // waitTime grows by 10 per tick and resets at 340, so sends go
                                    // out at 0, 340, … 1700 ms. At 2040 ms sendTimes reaches 7
                                    // without a send, and on the next tick the slot is freed and
                                    // sendFailed runs.
                                    if(sendsinfo[i].sendTimes<=sendsinfo[i].sendTimesMax){
                                        if(sendsinfo[i].waitTime==0) {
                                            if(sendsinfo[i].sendTimes<sendsinfo[i].sendTimesMax) {
                                                // A packet of type 0x96 or 0xe6 with subtype 1
                                                // addressed somewhere other than the server goes to
                                                // port 8301 on its first send. Each resend goes both
                                                // to the slot's port and to 8302, while all other
                                                // packets always use the slot's own port.
                                                if ((sendsinfo[i].bbsend[6]==(byte)0x96||sendsinfo[i].bbsend[6]==(byte)0xe6) && sendsinfo[i].bbsend[8] == 1 && !sendsinfo[i].remote_ip.equals(Pub.getData().sysInfo.serverWan)) {
                                                    if (sendsinfo[i].sendTimes == 0) {
                                                        senddata(sendsinfo[i].bbsend,sendsinfo[i].bblen, sendsinfo[i].remote_ip, 8301);
                                                    } else {
                                                        senddata(sendsinfo[i].bbsend,sendsinfo[i].bblen, sendsinfo[i].remote_ip, sendsinfo[i].remote_port);
                                                        senddata(sendsinfo[i].bbsend, sendsinfo[i].bblen, sendsinfo[i].remote_ip, 8302);
                                                    }
                                                } else {
                                                    senddata(sendsinfo[i].bbsend,sendsinfo[i].bblen, sendsinfo[i].remote_ip, sendsinfo[i].remote_port);
                                                }
                                            }
                                            sendsinfo[i].sendTimes++;
                                        }
                                        sendsinfo[i].waitTime+=10;
                                        if(sendsinfo[i].waitTime>=sendsinfo[i].waitPerSend){
                                            sendsinfo[i].waitTime=0;
                                        }
                                    }else {
                                        // Freed before sendFailed runs, so a fallback that queues
                                        // a new packet can reuse this slot.
                                        sendsinfo[i].isBlank=true;
                                        sendFailed(sendsinfo[i].bbsend,i);
                                    }
                                }
                            }
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
					threadSend = null;
				};
			};

            threadSend.start();

        }
	}

	// 停止收发线程
	public void close() {
            // Only clears the shared flag; each thread leaves its loop the next time it checks it,
            // and the receive thread then closes the socket.
            threadtag=false;

	}

	/**
	 * Dispatches one received datagram: offset 6 selects the packet type, offset 8 the subtype,
	 * and the low two bits of offset 7 (1 or 2) often pick between two handling paths. Replies
	 * reuse the received buffer with offset 7 or 8 rewritten and go back to the sender's address
	 * and port.
	 */
	public void getdata(DatagramPacket packet) {
		byte rbb[] = packet.getData();
		int rbblen = packet.getLength();
		// Anything shorter than 9 bytes cannot hold offsets 6 to 8 and is dropped.
		if (rbblen < 9)
			return;

		if (packet.getPort() == 11111) {
			// Forwarding happens only while call.play exists and either isbsg is false or issend
			// is true.
			boolean isSend = call.play != null && !call.play.isbsg;
			isSend |= call.play != null && call.play.issend;

			if (isSend && packet.getAddress().toString().replace("/", "").equals("127.0.0.1")) {
                byte bb[] = new byte[rbblen+9];
                tools.addHeadToBB(bb);
                bb[6] = (byte) 0x96;
                bb[7] = 1;
                bb[8] = 0x16;
                System.arraycopy(rbb, 0, bb, 9, rbblen);
                senddata(bb, bb.length, Pub.getData().remoteInfo.ip, Pub.getData().remoteInfo.port);
            }
			return;
		}
		// Only datagrams starting with this fixed six-byte header, whose sixth byte may take
		// either of two values, are parsed; others are ignored.
		if (rbb[0] == (byte) 0x58 && rbb[1] == (byte) 0x58 && rbb[2] == (byte) 0x58 && rbb[3] == (byte) 0x43
				&& rbb[4] == (byte) 0x49 && (rbb[5] == (byte) 0x44 || rbb[5] == (byte) 0x45)) {

			// InetAddress.toString() puts a slash before the address, which is stripped so it
			// compares with stored address strings.
			String ip = packet.getAddress().toString().replace("/", "");
			int port = packet.getPort();

                switch (rbb[6]) {
                    case (byte)0x96:
                        if (rbb[8] == 0x01) // 请求通话
                        {

                            // With tiaoshi_bujie above zero, every call request is refused with an
                            // alert unless it comes from that one fixed address.
                            if ((Pub.getData().sysInfo.tiaoshi_bujie > 0)&&(!ip.equals("203.0.113.10"))) {
                                app.alert("不接");
                                return;
                            }else {
                                app.log("被叫");
                                boolean isMsgShow = isCalling;
                                // Busy reply: offset 8 is rewritten to 2 and the packet is echoed
                                // to the caller when dndst is 1 or isCalling is set.
                                if (Pub.getData().sysInfo.dndst == 1 | isMsgShow) {
                                    rbb[8] = 2;//设置忙标志
                                    senddata(rbb, rbblen, ip, port);
                                    return;
                                }

                                // Requests that avFun.isCallMe rejects are ignored. When idle
                                // (statu 0) a request starts an incoming call; otherwise the
                                // caller's equid is read from offset 9 with a length derived from
                                // byte 9. A repeat request from the current peer only refreshes
                                // the peer address and gets subtype 4 back, and any other caller
                                // gets the busy reply.
                                if (avFun.isCallMe(rbb)) {
                                    if (Pub.getData().remoteInfo.statu == 0) {
                                        Pub.getData().remoteInfo.avfun.BeCall(rbb, rbblen, ip, port, 0);
                                    } else {
                                        int equlen = tools.getEquidLen(rbb[9]);
                                        byte tempbb[] = new byte[equlen];
                                        System.arraycopy(rbb, 9, tempbb, 0, equlen);
                                        String equid = new String(tempbb);
                                        if (equid.equals(Pub.getData().remoteInfo.equid)) {
                                            Pub.getData().remoteInfo.ip = ip;
                                            Pub.getData().remoteInfo.port = port;
                                            rbb[8] = 4;
                                            senddata(rbb, rbblen, ip, port);
                                            return;
                                        }

                                        rbb[8] = 2;//设置忙标志
                                        senddata(rbb, rbblen, ip, port);
                                    }
                                }

                            }
                        } else if (rbb[8] == 0x02) {
                            // A subtype-2 packet with low bits 1 updates the UI and cancels the
                            // pending call request; with low bits 2 it cancels a pending subtype-2
                            // packet, but only when not idle.
                            if((rbb[7]&0x03)==0x01){
                                Pub.getData().remoteInfo.avfun.refUI(tools.getStringByName("watch6"));
                                stopSend((byte)0x96, 0x01);
                            } else if((rbb[7]&0x03)==0x02 && Pub.getData().remoteInfo.statu!=0){
                                stopSend((byte)0x96, 0x02);
                            }
                        } else if (rbb[8] == 0x04) // 请求反馈
                        {
                            app.log("呼叫反馈");
                            // A subtype-4 packet is passed on only while idle; in any other state
                            // it is ignored.
                            if (Pub.getData().remoteInfo.statu == 0)
                                Pub.getData().remoteInfo.avfun.CallSuccess(rbb, rbblen, ip, port);
                        } else if (rbb[8] == 0x06) // 通话申请
                        {
                            // Subtype 6 with low bits 1 is echoed back with offset 7 set to 2 and,
                            // in state 4, answers the call. With low bits 2 it cancels the pending
                            // subtype-6 packet, and in state 6 it sets MyPlayer.isshort only when
                            // offset 7 is exactly 0x02 or 0xc2 before reporting success.
                            if((rbb[7]&0x03)==0x01){
                                rbb[7] = 0x02;
                                senddata(rbb, rbblen, ip, port);
                                if (Pub.getData().remoteInfo.statu == 4) {
                                    MyPlayer.isshort=true;
                                    Pub.getData().remoteInfo.avfun.CallAnswer();
                                }
                            }else if((rbb[7]&0x03)==0x02){
                                stopSend((byte)0x96, 0x06);
                                if(Pub.getData().remoteInfo.statu==6){
                                    if(rbb[7]==0x02 | rbb[7]==(byte)0xc2){
                                        MyPlayer.isshort=true;
                                    }else{
                                        MyPlayer.isshort=false;
                                    }
                                    Pub.getData().remoteInfo.avfun.BeCallAnswerSuccess();
                                }
                            }
                        } else if (rbb[8] == 0x07 | rbb[8] == 0x08 |  rbb[8] == 0x11) // AUDIO数据包 8视频数据
                        {
                            // These media subtypes are accepted only in states 5, 6 or 8 and only
                            // from the stored remote address; the AMR and H264 subtypes below
                            // check the state but not the sender.
                            boolean isCall = Pub.getData().remoteInfo.statu == 5;
                            isCall |= Pub.getData().remoteInfo.statu == 6;
                            isCall |= Pub.getData().remoteInfo.statu == 8;
                            if (isCall) {
                                if (ip.equals(Pub.getData().remoteInfo.ip)) {
                                    Pub.getData().remoteInfo.avfun.AVData(rbb, rbblen, ip, port);
                                }
                            }
                        } else if (rbb[8] == 0x09) {//心跳
                            // A packet with low bits 1 resets remoteInfo.lasttime and gets a reply
                            // with offset 7 set to 2 only in states 4 or 5; any other value resets
                            // lasttime without a reply.
                            if((rbb[7]&0x03)==1){
                                if(Pub.getData().sysInfo.isTiaoshi>2)
                                    app.alert("对方保持连接");
                                boolean isCall = Pub.getData().remoteInfo.statu == 4;
                                isCall |= Pub.getData().remoteInfo.statu == 5;
                                if (isCall) {
                                    Pub.getData().remoteInfo.lasttime = 0;
                                    rbb[7] = 2;
                                    senddata(rbb, rbblen, ip, port);
                                }
                            }
                            else{
                                Pub.getData().remoteInfo.lasttime = 0;
                            }
                        }
                        else if(rbb[8]==0x0a){
                            if((rbb[7]&0x03)==0x02){
                                stopSend((byte)0x96,0x0a);
                                app.alert(tools.getStringByName("becall2"));
                            }
                        }else if (rbb[8] == 0x14) // AMR音频数据
                        {
                            boolean isCall = Pub.getData().remoteInfo.statu == 5;
                            isCall |= Pub.getData().remoteInfo.statu == 6;
                            isCall |= Pub.getData().remoteInfo.statu == 8;
                            if (isCall) {
                                Pub.getData().remoteInfo.avfun.AData_amr(rbb, rbblen, ip, port);
                            }
                        } else if (rbb[8] == 0x15) // H264视频帧数据
                        {
                            if (Pub.getData().remoteInfo.statu != 5 && Pub.getData().remoteInfo.statu != 6
                                    && Pub.getData().remoteInfo.statu != 8) return;
                            Pub.getData().remoteInfo.avfun.VData_H264(rbb, rbblen, ip, port);
                        } else if (rbb[8] == 0x16) // 去掉包头后转发到本地端口11111
                        {
                            if (Pub.getData().remoteInfo.statu != 5 && Pub.getData().remoteInfo.statu != 6
                                    && Pub.getData().remoteInfo.statu != 8) return;


                            // Strips the 9-byte header and passes the payload to the local port
                            // 11111; rbblen is at least 9 here, so the copy length is never
                            // negative.
                            byte bb[] = new byte[rbblen - 9];
                            System.arraycopy(rbb, 9, bb, 0, bb.length);
                            senddata(bb, bb.length, "127.0.0.1", 11111);
                        } else if (rbb[8] == 0x17 | rbb[8] == 0x1e) // 挂机包
                        {
                            // A hang-up with low bits 1 is echoed with offset 7 set to 2 and ends
                            // the call only in states 4, 5, 6 or 8 and when avFun.isToMe accepts
                            // it. Any other value cancels the pending 0x96/0x1e packet and ends
                            // the call.
                            if((rbb[7]&0x03)==1){
                                boolean isCall = Pub.getData().remoteInfo.statu == 4;
                                isCall |= Pub.getData().remoteInfo.statu == 5;
                                isCall |= Pub.getData().remoteInfo.statu == 6;
                                isCall |= Pub.getData().remoteInfo.statu == 8;
                                if (isCall) {
                                    if(Pub.getData().sysInfo.isTiaoshi>2)
                                        app.alert("挂机："+tools.getEquidFromBB(rbb,33));
                                    if (avFun.isToMe(rbb)) {
                                        rbb[7] = 2;
                                        senddata(rbb, rbblen, ip, port);
                                        call.sendmsg2(3, null,0);// 挂机
                                    }
                                }
                            }else{
                                stopSend((byte)0x96, 0x1e);
                                call.sendmsg2(3, null,0);// 挂机
                            }
                        }


                        break;
                    case (byte)0x9b:
                        // Offset 7 values 2, 4 and 6 go to three different avfun handlers; other
                        // values are ignored.
                        if (rbb[7] == 2) {
                            app.log("解析反馈：" + ip);
                            Pub.getData().remoteInfo.avfun.NSToServerReply(rbb, rbblen, ip, port);
                        } else if (rbb[7] == 4) {
                            Pub.getData().remoteInfo.avfun.NSToServerReply2(rbb, rbblen, ip, port);
                        } else if (rbb[7] == 6) {
                            app.log("转服务器：" + ip);
                            Pub.getData().remoteInfo.avfun.NSToOtherServer(rbb, rbblen, ip, port);
                        }
                        break;
                    case (byte)0xD7:
                        // Cancels the first pending 0xD7 packet whatever its subtype, then hands
                        // the reply to city.areaGot.
                        stopSend((byte)0xD7,-1);
                        city.areaGot(rbb,rbblen);
                        break;
                    case 4:
                        app.log("心跳包反馈");
                        // Only packets whose low bits are 2 count: the pending heartbeat is
                        // cancelled, the reply time is stored, and the report interval becomes the
                        // 16-bit value at offset 28, which the heartbeat thread then uses.
                        if((rbb[7] &0x03)==0x02){
                            stopSend((byte)4,-1);
                            Pub.getData().sysInfo.lastReportReply=(int)(System.currentTimeMillis()/1000);
                            Pub.getData().sysInfo.reporttime = tools.getShortFromBB(rbb, 28);
                            // Value 6 also has low bits 2, so this branch runs inside the check
                            // above. It assigns a room only while roomid still equals that
                            // literal, reading 10 GBK bytes from offset 9.
                            if(rbb[7]==6){
                                if (Pub.getData().sysInfo.roomid.equals("9999010101")) {
                                    Pub.getData().sysInfo.roomid = tools.getGBKFromBB(rbb, 9, 10).trim();
                                    if(!Pub.getData().sysInfo.roomid.equals("9999010101")){
                                        // A zero at offset 19 keeps the current subequno. The new
                                        // equid is "S" + roomid + subequno, so roomid 1234567890
                                        // and subequno 2 give S12345678902; both parts are
                                        // persisted before the main screen restarts.
                                        if(rbb[19]!=0)
                                        Pub.getData().sysInfo.subequno=rbb[19]&0xff;
                                        Pub.getData().sysInfo.equid = "S" + Pub.getData().sysInfo.roomid
                                                + Pub.getData().sysInfo.subequno;
                                        Pub.getData().setSysInfo("subequno", Pub.getData().sysInfo.subequno + "");
                                        Pub.getData().setSysInfo("roomid", Pub.getData().sysInfo.roomid + "");
                                        main.restartInMain();
                                        app.getInstance().getUserInfo();
                                    }
                                }
                            }
                            // Marks the device online on the first accepted reply, which also
                            // stops the heartbeat thread from sending on every pass.
                            if(!Pub.getData().sysInfo.online){//更新状态
                                Pub.getData().sysInfo.online = true;
                                main.setOnlineStatuInMain();
                            }
                        }
                        break;
                    case 0x77:
                        // Each 0x77 subtype cancels its own pending request before handing the
                        // packet on, except 0x67, which goes to app.sendmsg with code 302 and
                        // cancels nothing.
                        if (rbb[8] == 0x65) {// 登录/注册结果
                            stopSend((byte)0x77,0x65);
                            login.logOrRegisterResult(rbb, rbblen);
                        } else if (rbb[8] == 0x67) {
                            app.sendmsg(302,rbb,0);
                        } else if (rbb[8] == 0x6e) { // 开门
                            // Both branches cancel the pending 0x6e request; only a value other
                            // than 2 at offset 7 also calls opendoor.stopWave with that value and
                            // the name looked up from the equid at offset 9.
                            if(rbb[7]==2){
                                stopSend((byte)0x77,0x6e);
                            }else{
                                stopSend((byte)0x77,0x6e);
                                opendoor.stopWave(rbb[7],RecordType.getNameByEquid(tools.getEquidFromBB(rbb, 9),false));
                            }

                        }
                        else if(rbb[8]==0x6f){
                            // Values 2 and 4 cancel the pending request; only 2 passes the 6-byte
                            // GBK string at offset 9 to the about and main screens.
                            if(rbb[7]==2 | rbb[7]==4){
                                stopSend((byte)0x77,0x6f);
                                String versionStr = tools.getGBKFromBB(rbb, 9, 6);
                                if(rbb[7]==2){
                                    about.sendmsg2(1, versionStr,0);
                                    main.sendmsg2(8, versionStr,0);
                                }
                            }
                        }
                        else if(rbb[8]==0x72){
                            stopSend((byte)0x77,0x72);
                            city.cityGot(rbb,rbblen);
                        }
                        break;
                    case (byte)0x9c:
                        // 打洞：取包中的端口和IP
                        int port1 = 0;
                        // These values stay in place unless the device is idle and offset 7 is 1
                        // or 3, and they are still written into pending slots below.
                        String ip1 = "127.0.0.1";
                        if (Pub.getData().remoteInfo.statu == 0) {
                            // Value 1 is answered three times to port 8303 with offset 7 set to 2,
                            // stores the sender's port as the remote port and clears is3G.
                            if (rbb[7] == 1) {
                                classes.RemoteInfo.is3G = false;
                                rbb[7] = 2;
                                senddata(rbb, rbblen, ip, 8303);
                                senddata(rbb, rbblen, ip, 8303);
                                senddata(rbb, rbblen, ip, 8303);
                                // The port is little-endian at offsets 26 and 27, so bytes 0x6D
                                // and 0x20 give 109 + 8192 = 8301; offsets 28 to 31 give the
                                // dotted IPv4 address in order.
                                port1 = (rbb[26] & 0xff) + (((rbb[27] << 8) & 0xff00));
                                Pub.getData().remoteInfo.port = port;
                                ip1 = (rbb[28] & 0xff) + "." + (rbb[29] & 0xff) + "."
                                        + (rbb[30] & 0xff) + "." + (rbb[31] & 0xff);
                                if(Pub.getData().sysInfo.isTiaoshi>2)
                                    app.alert("第一次打洞："+Pub.getData().remoteInfo.port+"->"+port1);

                            } else if (rbb[7] == 3) {
                                rbb[7] = 2;
                                senddata(rbb, rbblen, ip, 8302);
                                port1 = (rbb[26] & 0xff) + (((rbb[27] << 8) & 0xff00));
                                if(Pub.getData().sysInfo.isTiaoshi>2)
                                    app.alert("第二次打洞："+Pub.getData().remoteInfo.port+"->"+port1);
                                // is3G is set and the remote port switched to the one from the
                                // packet only when that port differs from the stored one and
                                // neither equals 8302.
                                if(Pub.getData().remoteInfo.port!=port1& port1!=8302& Pub.getData().remoteInfo.port!=8302){
                                    classes.RemoteInfo.is3G = true;
                                    Pub.getData().remoteInfo.port = port1;
                                }

                                ip1 = (rbb[28] & 0xff) + "." + (rbb[29] & 0xff) + "."
                                        + (rbb[30] & 0xff) + "." + (rbb[31] & 0xff);
                            }
                        }
                        // Pending 0xe6 packets are redirected to ip1:port1 and resent on the next
                        // tick, with sendTimes 1 so one send counts as spent and the send thread
                        // treats them as resends. If none was pending, a new 28-byte 0xe6 packet
                        // carrying this device's equid at offset 8 is queued for 6 sends over 6
                        // seconds, one per second.
                        boolean issend=false;
                        for(int i=0;i<BBNUM;i++){
                            if(!sendsinfo[i].isBlank&&sendsinfo[i].bbsend[6]==(byte)0xe6){
                                sendsinfo[i].remote_ip=ip1;
                                sendsinfo[i].remote_port=port1;
                                sendsinfo[i].sendTimes=1;
                                sendsinfo[i].waitTime=0;
                                issend=true;
                            }
                        }
                        if(!issend) {
                            byte[] bb=new byte[28];
                            tools.addHeadToBB(bb);
                            bb[6]=(byte)0xe6;
                            bb[7]=1;
                            tools.addEquidToBB(bb, Pub.getData().sysInfo.equid, 8);
                            sendDataInThread(bb,28,ip1,port1, 6, 6);
                        }

                        break;
                    case (byte)0xe6:
                        // 收到对方打洞包，改用对方地址重发呼叫
                        if (Pub.getData().remoteInfo.statu == 0) {
                            Pub.getData().remoteInfo.getDadong = true;
                            if(Pub.getData().sysInfo.isTiaoshi>2)
                                app.alert("收到打洞："+Pub.getData().remoteInfo.port+"->"+port);
                            Pub.getData().remoteInfo.ip = ip;
                            Pub.getData().remoteInfo.port = port;
                            Log.v("wc_UI", "收到打洞："+Pub.getData().remoteInfo.port);
                            for(int i=0;i<BBNUM;i++){
                                if(!sendsinfo[i].isBlank&&(sendsinfo[i].bbsend[6]==(byte)0x96 | sendsinfo[i].bbsend[6]==(byte)0x98)){
                                    sendsinfo[i].bbsend[28]=1;
                                    sendsinfo[i].remote_ip=ip;
                                    sendsinfo[i].remote_port=port;
                                    sendsinfo[i].sendTimes=1;
                                    sendsinfo[i].waitTime=0;
                                }
                            }
                        }
                        break;

                }

		}
	}
    /**
     * Sends once, immediately and on the caller's thread, to the server address in
     * sysInfo.serverWan.
     */
    public void sendDataToServer(byte[] bb,int bblen, int port) {
        senddata(bb,bblen,Pub.getData().sysInfo.serverWan,port);
    }


    /**
     * Queues the packet for 2 sends over 4 seconds, one every 2 seconds, with isTransfer set, so a
     * failed heartbeat or call request gets the 8302 fallback in sendFailed.
     */
    public void sendDataToServerInThread(byte[] bb,int bblen, int port) {
        app.log("sendDataToServerInThread");
        sendDataInThread(bb,bblen,Pub.getData().sysInfo.serverWan,port,2 ,4,true);
    }
   
	/**
	 * Runs on the send thread when a slot uses up its sends without being cancelled, and switches
	 * on the type byte of the packet that failed.
	 */
	private void sendFailed(byte[] bb,int index){
		switch(bb[6]){
			case 4://心跳包
                // A failed heartbeat sent with isTransfer is queued again to the server on port
                // 8302 for 2 sends over 2 seconds, with isTransfer false so a second failure does
                // not repeat this.
                if(sendsinfo[index].isTransfer)
                    sendDataInThread(bb,sendsinfo[index].bblen,Pub.getData().sysInfo.serverWan, 8302, 2, 2,false);
                break;
			case 0x77:
                  // The login, door and city handlers receive the unanswered request itself in
                  // place of a reply.
                  if(bb[8]== 0x65)
                      login.logOrRegisterResult(bb, bb.length);
                else if(bb[8]== 0x6e)//开门
					opendoor.stopWave(6, RecordType.getNameByEquid(tools.getEquidFromBB(bb, 9),false));
                else if(bb[8]== 0x72){
                      city.cityGot(bb,bb.length);
                  }
				break;
			case (byte)0xd7:
				city.areaGot(bb,bb.length);
				break;
			case (byte)0x96:
				if(bb[8] == 0x01){
                    // A failed call request sent with isTransfer switches the remote peer to the
                    // server on port 8302. It then queues a 62-byte copy (the first 57 bytes of
                    // the request, a zero at 57 and the areaid at offset 58) for 3 sends over 4
                    // seconds, one about every 1.34 seconds.
                    if(sendsinfo[index].isTransfer){
                        Pub.getData().remoteInfo.avfun.refUI(tools.getStringByName("call7"));
                        Pub.getData().remoteInfo.ip=Pub.getData().sysInfo.serverWan;
						Pub.getData().remoteInfo.port=8302;
                        byte bb2[]=new byte[62];
                        System.arraycopy(bb, 0, bb2, 0, 57);
                        bb2[57]=0;
                        tools.addIntToPos(bb2, Pub.getData().sysInfo.areaid,58);
                        app.getUdp().sendDataInThread(bb2,bb2.length,Pub.getData().remoteInfo.ip,8302, 3, 4);
                    }else {
                        Pub.getData().remoteInfo.avfun.refUI(tools.getStringByName("call6"));
                    }
				}else if(bb[8]==0x1e){//挂机失败
                    call.sendmsg2(3, null, 0);
                }
				break;
			case 1:
                if(bb[7]==2){

                }
				break;
			case (byte)0x9a:
                Pub.getData().remoteInfo.avfun.NSToServer(null);
				break;

			default:

		}
	}
    
    /**
     * Same as the full form with isTransfer false.
     */
    public void sendDataInThread(byte[] bb,int bblen, String ip, int port,int sendtimsmax, float waittimemax) {
    	sendDataInThread(bb, bblen, ip, port,sendtimsmax, waittimemax,false); 
    }
    // One caller at a time claims a slot, and a slot is marked taken only once it is filled, as
    // the send thread reads every slot that is not blank.
    public synchronized void sendDataInThread(byte[] bb,int bblen, String ip, int port,int sendtimsmax, float waittimemax, boolean isTransfer) {
        // Non-positive values fall back to 6 sends and 2 seconds; with both defaults, waitPerSend
        // is 2000 / 6 = 333 ms.
        if(sendtimsmax<=0)
            sendtimsmax=6;
        if(waittimemax<=0)
            waittimemax=2;
        // Takes the first blank slot in index order; when all 100 are in use, the loop ends
        // without queueing and the caller gets no signal.
        for(int i=0;i<BBNUM;i++){
            if(!sendsinfo[i].isBlank)
                continue;
            sendsinfo[i].sendTimes=0;
			sendsinfo[i].sendTimesMax =sendtimsmax;
            sendsinfo[i].waitTime=0;
            sendsinfo[i].waitTimeMax=(int)waittimemax;
            // The cast applies to the product before the division, so a wait of 2.5 seconds over 6
            // sends gives 2500 / 6 = 416 ms between sends.
            sendsinfo[i].waitPerSend=(int)(waittimemax*1000)/sendtimsmax;
            sendsinfo[i].remote_ip=ip;
            sendsinfo[i].remote_port=port;
            sendsinfo[i].bblen=bblen;
            sendsinfo[i].isTransfer=isTransfer;
            // The bytes are copied into the slot's own buffer, so the caller may reuse bb once
            // this returns.
            System.arraycopy(bb, 0, sendsinfo[i].bbsend, 0, bblen);
            sendsinfo[i].isBlank=false;
            // One permit per queued packet wakes the send thread.
            semaphoreSend.release();
            break;
        }
    }
    
    /**
     * A slash from InetAddress.toString() is removed before lookup, and a hostname here is
     * resolved on the calling thread. Socket errors are dropped silently and other I/O errors are
     * only printed.
     */
    public void senddata(byte[] bb,int bblen, String ip, int port) {
		try {
            InetAddress serverAddress = InetAddress.getByName(ip.replace("/", ""));
            DatagramPacket packet = new DatagramPacket(bb, bblen, serverAddress, port);
            mysocket.send(packet);
        } catch (SocketException e) {
        }catch (UnknownHostException e) {
            e.printStackTrace();
        }catch (IOException e) {
			e.printStackTrace();
		}
	}
    /**
     * Sends a prebuilt packet as it is, with its own address and port.
     */
    public void senddata(DatagramPacket packet) {
        try {
            mysocket.send(packet);
        } catch (SocketException e) {
            e.printStackTrace();
        }catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
			e.printStackTrace();
		}
    }
    /**
     * One pending outgoing packet and its retry timing; isBlank is volatile because callers and
     * the receive thread set it while the send thread reads it.
     */
    class SendInfo{
        volatile boolean isBlank;
        byte[] bbsend;
        int bblen = 0;
        /**
         * Sends already made; it reaches sendTimesMax + 1 before the slot is released.
         */
        int sendTimes = 0;
        int sendTimesMax = 0;
        /**
         * Milliseconds since the last send point, stepped by 10 per send-thread tick and reset to
         * 0 on reaching waitPerSend; sends happen only when it is 0.
         */
        int waitTime = 0;
        int waitTimeMax = 0;
        int waitPerSend;
        String remote_ip;
        int remote_port;
        boolean isTransfer;
    }
    /**
     * Created with 100 null entries that open() fills, so nothing may touch a slot before open()
     * has run.
     */
    SendInfo sendsinfo[] =new SendInfo[BBNUM];
    /**
     * Each stopSend variant clears only the first matching slot in index order and returns its
     * index, or -1 when none matches; this one matches on the type byte at offset 6 alone.
     */
    public int stopSend(byte[] bb){
        for(int i=0;i<BBNUM;i++){
            if(!sendsinfo[i].isBlank && sendsinfo[i].bbsend[6]==bb[6]) {
                sendsinfo[i].isBlank=true;
                return i;
            }
        }
        return -1;
    }
    /**
     * b2 of -1 matches any subtype; otherwise the byte at offset 8 must equal b2 too. Both values
     * are cast to byte before comparing, so 0x96 passed as an int matches the stored byte.
     */
    public int stopSend(int b1, int b2){
        for(int i=0;i<BBNUM;i++){
            if(!sendsinfo[i].isBlank&& sendsinfo[i].bbsend[6]==(byte) b1){
                if(b2==-1){
                    sendsinfo[i].isBlank=true;
                    return i;
                }else if(sendsinfo[i].bbsend[8]==(byte)b2){
                    sendsinfo[i].isBlank=true;
                    return i;
                }
            }
        }
        return -1;
    }
    /**
     * Same match as above, but the slot's remote_ip must also equal ip exactly, so the string
     * needs the same form, without a slash.
     */
    public int stopSend(int b1, int b2,String ip){
        for(int i=0;i<BBNUM;i++){
            if(!sendsinfo[i].isBlank && sendsinfo[i].bbsend[6]==(byte) b1&& sendsinfo[i].remote_ip.equals(ip)){
                if(b2==-1){
                    sendsinfo[i].isBlank=true;
                    return i;
                }else if(sendsinfo[i].bbsend[8]==(byte)b2){
                    sendsinfo[i].isBlank=true;
                    return i;
                }
            }
        }
        return -1;
    }
	public String localip="0.0.0.0";
	/**
	 * When wifi is off, the address comes from scanning the network interfaces; otherwise it is
	 * the wifi connection's address.
	 */
	public String getLocalIp() {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
            String ip="";
			if(!wm.isWifiEnabled()) {
                ip=getAllIp();
            }else{

			WifiInfo wi = wm.getConnectionInfo();
			int ipAdd = wi.getIpAddress();


			ip = intToIp(ipAdd);
            localip=ip;
            }
		return ip;

	}


	/**
	 * The int holds the address with the first octet in the low byte, so 0x0100A8C0 becomes
	 * 192.168.0.1.
	 */
	public String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	/**
	 * 获取手机的IP
	 */
	public String getAllIp() {
        String reg="0.0.0.0";
        String temp="0.0.0.0";
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String ipv4 = inetAddress.getHostAddress();
                    if (!inetAddress.isLoopbackAddress()
                            & InetAddressUtils.isIPv4Address(ipv4))
                    {
                        // Turning dots into spaces and splitting isolates the first octet for the
                        // comparison with "10".
                        if(inetAddress.getHostAddress().toString().replace(".", " ").split(" ")[0].equals("10")){
                            temp = inetAddress.getHostAddress().toString();
                        }else{
                            reg=inetAddress.getHostAddress().toString();
                        }
                    }
                }
            }
        }
        catch (SocketException ex)
        {

        }
        if (reg.equals("0.0.0.0")&!temp.equals("0.0.0.0")) {
            reg=temp;
        }
        localip=reg;
        return reg;
	}
	public String localmac;
	public void getLocalMac(){
        // A stored MAC equal to one of these two fixed strings is looked up again; any other
        // stored value is reused as it is.
        if("00:00:00:00:00:00".equals(Pub.getData().sysInfo.localmac)
                || "02:00:00:00:00:00".equals(Pub.getData().sysInfo.localmac) ){
            try {
                // getMacSuc persists each value it is given, so the next start skips this lookup
                // once some other value is stored.
                getMacSuc(tools.macAddress());
            } catch (SocketException e) {
                e.printStackTrace();

                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                String wifimac=info.getMacAddress();
                // When a switched-off radio gives no MAC, a background thread turns wifi on and
                // polls up to 100 times at 50 ms, about 5 seconds. It stores the first non-null
                // MAC and turns wifi off again. Meanwhile the all-zero string is stored at once,
                // so a later start retries if the thread found nothing.
                if (wifimac == null && !wifi.isWifiEnabled()) {
                    // 临时打开wifi读取MAC，读完再关闭
                    new Thread(){
                        @Override
                        public void run() {
                            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                            wifi.setWifiEnabled(true);
                             String wifimac;
                            for (int i = 0; i < 100; i++) {
                                WifiInfo info = wifi.getConnectionInfo();
                                wifimac = info.getMacAddress();
                                if (wifimac != null) {
                                    getMacSuc(wifimac);
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                            wifi.setWifiEnabled(false);
                        }
                    }.start();
                    wifimac ="00:00:00:00:00:00";
                }
                getMacSuc(wifimac);
            }
        }else{
            localmac = Pub.getData().sysInfo.localmac;
        }
	}
    /**
     * Stores the current MAC only when it has six colon-separated parts and differs from localmac;
     * lookup failures are ignored.
     */
    public void getLocalMacCheckChange() {
        try {
            String macaddress = tools.macAddress();
            if (macaddress != null && macaddress.split(":").length == 6 && !macaddress.equals(localmac))
                getMacSuc(macaddress);
        } catch (SocketException e) {
        }
    }
    /**
     * Shows the value as an alert, then keeps it in localmac, in sysInfo and in persisted settings
     * through setSysInfo.
     */
    public void getMacSuc(String wifimac){
        app.alert(wifimac);
        localmac=wifimac;
        Pub.getData().sysInfo.localmac=wifimac;
        Pub.getData().setSysInfo("localmac",wifimac);
    }



}
