/*
 * Unchecked Error for key failures, with a fixed default message when none is given.
 */
package com.caltaza.ichange.ukey;

/**
 * 操作加密锁失败.
 * 
 */
public class HaspError extends java.lang.Error {
	public HaspError() {
		super("操作加密锁失败.");
	}

	public HaspError(String info) {
		super(info);
	}

	public HaspError(Throwable e) {
		super(e);
	}

	public HaspError(String info, Throwable e) {
		super(info, e);
	}

}
