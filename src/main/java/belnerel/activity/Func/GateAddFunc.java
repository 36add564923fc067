/*
 * Registers an alarm gateway and sends it learning commands over the local network, using UDP or
 * TCP depending on the gateway type read from its SSID. Callers share the instance from
 * getInstance. AddAlarmGateInThread and StudyInThread store the target fields, set isAdding or
 * isStudying, and start a background thread. That thread builds a byte request with the tools
 * helpers, sends it, and waits for a reply whose byte 7 is 2. Results go back through static calls
 * on alarmGateAdd and alarmGateStudy, and the two flags are shared between the callers and the
 * worker threads.
 */
package belnerel.activity.Func;

import android.util.Log;
import android.widget.ProgressBar;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import belnerel.activity.alarmGateAdd;
import belnerel.activity.alarmGateStudy;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.tools;

public class GateAddFunc {
	private int gate_id;
	private String gate_name;
	private String gate_ssid;
	private String ap_ssid;
	private String ap_password;
	/**
	 * Created lazily by getInstance and shared by every caller; the fields above are read by the
	 * background threads.
	 */
	public static GateAddFunc instance;
	/**
	 * Time budget in milliseconds; the UDP add loop subtracts 500 per attempt, so it runs 21
	 * attempts, at 10000, 9500, and so on down to 0.
	 */
	int TIMEOUT = 10000;
	/**
	 * Remaining budget shared with the running UDP thread; a repeated add call resets it to
	 * TIMEOUT, which lengthens the wait of the thread already running.
	 */
	int lefttime;
	/**
	 * Cleared by release, which ends both add loops at their next check.
	 */
	public boolean isAdding = false;
	public boolean isStudying = false;

	public static GateAddFunc getInstance() {
		if (instance == null) {
			instance = new GateAddFunc();
		}
		return instance;
	}

	public void release() {
		// Only the add loops stop here; a running study keeps going because isStudying is left as
		// it is.
		isAdding = false;
	}

	/**
	 * 将AP的ssid和密码发送给网关，添加报警网关。
	 */
	public void AddAlarmGateInThread(int gate_id, String gate_name, String gate_ssid, String ap_ssid, String ap_password, ProgressBar pb) {
		this.gate_id = gate_id;
		this.gate_name = gate_name;
		this.gate_ssid = gate_ssid;
		this.ap_ssid = ap_ssid;
		this.ap_password = ap_password;
		// While an add is running, the new values are stored, the progress bar is reset and the
		// countdown restarts, and no second thread is started.
		if (isAdding) {
			pb.setProgress(0);
			lefttime = TIMEOUT;
		} else {
			isAdding = true;
			// Type 1 and type -1 take the else branch, which clears the flag without starting a
			// thread or calling back.
			int gatetype = getAlarmGateTypeBySSID(gate_ssid);

			if (gatetype == 2) {
				AddGate_ap2();
			} else if (gatetype == 3) {
				AddGate_ap3();
			} else {
				isAdding = false;
			}
		}
	}

	/**
	 * Prefixes are checked in order: "nuap" gives 1, a leading "G" gives 2, "home" in any case
	 * gives 3, and one exact name also gives 3. For example, "Gate01" gives 2, while "Home" gives
	 * -1 because null or a length of four or less is rejected first.
	 */
	public int getAlarmGateTypeBySSID(String ssid) {
		if (ssid == null || ssid.length() <= 4)
			return -1;
		if (ssid.substring(0, 4).equals("nuap"))
			return 1;
		if (ssid.substring(0, 1).equals("G"))
			return 2;
		if (ssid.substring(0, 4).toLowerCase().equals("home"))
			return 3;
		if (ssid.equals("D-Link_DIR-612"))
			return 3;
		return -1;
	}

	void AddGate_ap3() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The request holds the header, bytes 6 and 7, the SSID from offset 8, the
				// password from 33, the id "S"+roomid+gate_id from 58 and the area id at 74.
				byte[] bb = new byte[78];
				tools.addHeadToBB(bb);
				bb[6] = 2;
				bb[7] = 1;
				tools.addGBKToBB(bb, ap_ssid, 8);
				tools.addGBKToBB(bb, ap_password, 33);
				tools.addEquidToBB(bb, "S" + Pub.getData().sysInfo.roomid + gate_id, 58);
				tools.addIntToPos(bb, Pub.getData().sysInfo.areaid, 74);

				int reg = -1;
				lefttime = TIMEOUT;
				DatagramSocket mysocket = null;
				while (isAdding && lefttime >= 0) {
					try {
						if (mysocket == null)
							mysocket = new DatagramSocket();

						InetAddress serverAddress = InetAddress.getByName(Pub.getData().sysInfo.doorip);
						DatagramPacket packet = new DatagramPacket(bb, bb.length, serverAddress, 9000);

						app.log("\u53d1\u9001:" + mysocket.getLocalPort());

						mysocket.send(packet);
						byte[] data = new byte[0x800];
						DatagramPacket packet2 = new DatagramPacket(data, 0x800);
						// 500毫秒超时
						mysocket.setSoTimeout(500);
						mysocket.receive(packet2);
						// Only byte 7 is inspected, so a reply with any other value still uses up
						// an attempt.
						if ((packet2.getData())[7] == 2) {
							reg = 1;
							alarmGateAdd.AddSuc(gate_name, gate_ssid);
							app.alert(tools.International("\u6dfb\u52a0\u6210\u529f"));
							break;
						}
					} catch (SocketException e) {
					} catch (UnknownHostException e) {
					} catch (IOException e) {
					}

					lefttime = lefttime - 500;
					// After the first failed attempt lefttime is 9500, which gives
					// (10000-9500)*100/10000 = 5 percent.
					int pro = (TIMEOUT - lefttime) * 100 / TIMEOUT;
					alarmGateAdd.setPBProgress(pro);
				}
				isAdding = false;
				if (mysocket != null) {
					mysocket.close();
				}
				// reg is still -1 when the budget ran out or release cleared the flag, so the
				// failure alert also shows after release.
				if (reg == -1) {
					app.alert(tools.International("\u6dfb\u52a0\u5931\u8d25"));
				}
			}
		}).start();
	}

	void AddGate_ap2() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each pass opens a new connection to doorip port 5000 with 3 s connect and read
				// timeouts. There is no time budget: the loop ends only on success or when
				// isAdding is cleared.
				while (isAdding) {
					try {
						Socket s = new Socket();
						SocketAddress remote = new InetSocketAddress(Pub.getData().sysInfo.doorip, 5000);
						s.connect(remote, 3000);

						s.setSoTimeout(3000);
						DataOutputStream dos = new DataOutputStream(s.getOutputStream());

						// This 58-byte request carries only the header, SSID and password, without
						// the id and area fields of the UDP form.
						byte[] bb = new byte[98 - 40];
						tools.addHeadToBB(bb);
						bb[6] = 2;
						bb[7] = 1;
						tools.addGBKToBB(bb, ap_ssid, 8);
						tools.addGBKToBB(bb, ap_password, 33);

						dos.write(bb);

						// 读取返回信息
						int p = 3;
						boolean suc = false;

						InputStream is = s.getInputStream();
						// 读取失败时跳过本次结果检查，直接重试
						readLoop: while (p > 0) {
							p--;
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							int readBytes = 0;
							while (readBytes < 31) {
								int leftbytes = 31 - readBytes;
								int r;
								try {
									r = is.read(bb, readBytes, leftbytes);
								} catch (Exception e) {
									continue readLoop;
								}
								// At end of stream the partial bytes are still checked; byte 7
								// keeps the request value 1 unless the reply reached it.
								if (r == -1)
									break;
								readBytes += r;
							}
							try {
								if (bb[7] == 2) {
									suc = true;
									break;
								}
							} catch (Exception e) {
							}
						}
						is.close();
						dos.flush();
						dos.close();
						s.close();

						if (suc) {
							isAdding = false;
							alarmGateAdd.AddSuc(gate_name, gate_ssid);
							app.alert(tools.International("\u6dfb\u52a0\u6210\u529f"));
							return;
						}
					} catch (InterruptedIOException e) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					} catch (Exception e) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	public void StudyInThread(final String op, String gate_ssid, int gate_id, final String name) {
		this.gate_ssid = gate_ssid;
		this.gate_id = gate_id;

		// A study request made while another study is running gets -1 at once.
		if (isStudying) {
			alarmGateStudy.StudyResult(op, -1, name);
		} else {
			isStudying = true;
			int gatetype = getAlarmGateTypeBySSID(gate_ssid);
			app.log("op:" + gatetype);
			if (gatetype == 2) {
				study_ap2(op, name);
			} else if (gatetype == 3) {
				study_ap3(op, name);
			} else {
				isStudying = false;
				alarmGateStudy.StudyResult(op, -1, name);
			}
		}
	}

	void study_ap3(final String op, final String name) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				app.log("op:3");
				int reg = -1;
				// Every op except study gets a budget of 3, so it gets one attempt (3 becomes
				// -497). Study gets 20000, which allows 41 attempts.
				lefttime = 3;
				DatagramSocket mysocket = null;
				// The request holds the header, the id from offset 8, the area at 24, an op byte
				// at 28 with two marker bytes at 29 and 30, and the name from 31. For start, stop
				// and unknown ops, bytes 28 to 30 stay zero.
				byte[] bb = new byte[41];
				tools.addHeadToBB(bb);
				bb[6] = 1;
				bb[7] = 1;
				tools.addEquidToBB(bb, "S" + Pub.getData().sysInfo.roomid + gate_id, 8);
				tools.addIntToPos(bb, Pub.getData().sysInfo.areaid, 24);
				if (op.equals("study")) {
					lefttime = TIMEOUT * 2;
					bb[28] = 1;
					bb[29] = (byte) 254;
					bb[30] = (byte) 254;
				} else if (op.equals("delete")) {
					bb[28] = 2;
					bb[29] = (byte) 254;
					bb[30] = (byte) 254;
				} else if (op.equals("start")) {
					bb[6] = 9;
				} else if (op.equals("stop")) {
					bb[6] = 10;
				} else if (op.equals("clear")) {
					bb[28] = 0x10;
					bb[29] = (byte) 255;
					bb[30] = (byte) 255;
				} else if (op.equals("reset")) {
					bb[28] = 0x40;
					bb[29] = (byte) 255;
					bb[30] = (byte) 255;
				}
				tools.addGBKToBB(bb, name, 31);
				while (isStudying && lefttime >= 0) {
					try {
						if (mysocket == null)
							mysocket = new DatagramSocket();

						// Sent to broadcastip, while the other exchanges use doorip.
						InetAddress serverAddress = InetAddress.getByName(Pub.getData().sysInfo.broadcastip);
						DatagramPacket packet = new DatagramPacket(bb, bb.length, serverAddress, 9000);

						app.log("\u53d1\u9001:" + mysocket.getLocalPort());

						mysocket.send(packet);
						byte[] data = new byte[0x800];
						DatagramPacket packet2 = new DatagramPacket(data, 0x800);
						// 500毫秒超时
						mysocket.setSoTimeout(500);
						mysocket.receive(packet2);
						if ((packet2.getData())[7] == 2) {
							reg = 1;
							break;
						}
					} catch (SocketException e) {
					} catch (UnknownHostException e) {
					} catch (IOException e) {
					}

					lefttime = lefttime - 500;
				}
				isStudying = false;
				if (mysocket != null) {
					mysocket.close();
				}
				// Reports 1 or -1 whether the loop ended by reply, by budget or because isStudying
				// was cleared.
				alarmGateStudy.StudyResult(op, reg, name);
			}
		}).start();
	}

	void study_ap2(final String op, final String name) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Sets the number of reads below as timeout/1000: 5 for study, 2 for the other
					// ops.
					int timeout = 2000;
					if (op.equals("study"))
						timeout = 5000;
					Socket s = new Socket();
					SocketAddress remote = new InetSocketAddress(Pub.getData().sysInfo.doorip, 5000);
					s.connect(remote, 3000);
					s.setSoTimeout(3000);
					DataOutputStream dos = new DataOutputStream(s.getOutputStream());

					// Same layout as the first 31 bytes of the UDP request; start and stop have no
					// branch here, so bytes 28 to 30 are sent as zero.
					byte[] bb = new byte[31];
					tools.addHeadToBB(bb);
					bb[6] = 1;
					bb[7] = 1;
					tools.addEquidToBB(bb, "S" + Pub.getData().sysInfo.roomid + gate_id, 8);
					tools.addIntToPos(bb, Pub.getData().sysInfo.areaid, 24);
					if (op.equals("study")) {
						bb[28] = 1;
						bb[29] = (byte) 254;
						bb[30] = (byte) 254;
					} else if (op.equals("delete")) {
						bb[28] = 2;
						bb[29] = (byte) 254;
						bb[30] = (byte) 254;
					} else if (op.equals("clear")) {
						bb[28] = 0x10;
						bb[29] = (byte) 255;
						bb[30] = (byte) 255;
					} else if (op.equals("reset")) {
						bb[28] = 0x40;
						bb[29] = (byte) 255;
						bb[30] = (byte) 255;
					}
					dos.write(bb);

					// 读取返回信息
					int p = timeout / 1000;
					boolean suc = false;
					InputStream is = s.getInputStream();
					while (p > 0) {
						p--;
						try {
							int readBytes = 0;
							while (readBytes < 31) {
								int leftbytes = 31 - readBytes;

								// The reply is read into the request buffer, so if no bytes
								// arrive, byte 7 still holds the request value 1.
								int r = is.read(bb, readBytes, leftbytes);
								if (r == -1)
									break;
								readBytes += r;
							}
							if (bb[7] == 2) {
								suc = true;
								break;
							}
							// Shows a reply value that is not success, then pauses one second
							// before the next read.
							app.alert("\u8fd4\u9988:" + bb[7]);
						} catch (Exception e) {
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					is.close();
					dos.flush();
					dos.close();
					s.close();
					// Only success returns early; no reply, a failed connection or any exception
					// falls through to clear the flag and report -1.
					if (suc) {
						isStudying = false;
						alarmGateStudy.StudyResult(op, 1, name);
						return;
					} else {
						app.alert("\u65e0\u8fd4\u9988");
					}
				} catch (InterruptedIOException ex) {
					Log.v("wc_UI", ex.getMessage());
				} catch (Exception ex) {
					Log.v("wc_UI", "1:" + ex.getMessage());
				}

				if (op.equals("study")) {

				} else if (op.equals("delete")) {

				} else if (op.equals("clear")) {

				}
				isStudying = false;
				alarmGateStudy.StudyResult(op, -1, name);

			}
		}).start();
	}
}
