package cn.welrirel.android.ncr.display.domain;

import java.io.Serializable;

/**
 * Serializable base of the display domain objects; each carries the id its subclass gives it.
 */
public class BaseDomain implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;

	public BaseDomain(int id) {
		this.id = id;
	}
}
