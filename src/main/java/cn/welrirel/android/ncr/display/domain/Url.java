/*
 * Gives each new Url a sequential id from a shared counter, starting at 0.
 */
package cn.welrirel.android.ncr.display.domain;

/**
 * Url定义
 */
public class Url extends BaseDomain {

	private static int ID = 0;

	public Url() {
		super(ID++);
	}

	/**
	 * URL路径
	 */
	public String value;

	/**
	 * 类型
	 */
	public int type;
}
