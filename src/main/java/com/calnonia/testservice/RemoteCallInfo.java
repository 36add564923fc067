package com.calnonia.testservice;

/**
 * 远程呼叫通信信息
 */
public class RemoteCallInfo {

	public int remoteStae;// 远程连接状态

	/**
	 * Held as an int, so the time unit used must keep values within 32 bits.
	 */
	public int lasttime;// 最后一次发送的时间

	public String equid;// 终端唯一id

	public String ip;// 终端ip的地址信息

	public int port;// 端口

	public byte[] bb;

}
