/*
 * Checked exception thrown by key operations when the library reports a nonzero status.
 */
package com.caltaza.ichange.ukey;

/**
 * Hasp操作加密锁异常。
 */
public class HaspException extends Exception {

	public HaspException() {
		super();
	}

	public HaspException(String info) {
		super(info);
	}

	public HaspException(Throwable e) {
		super(e);
	}

	public HaspException(String info, Throwable e) {
		super(info, e);
	}

}
