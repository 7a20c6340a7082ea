/*
 * Timer task that checks the key by logging in, then logs out even if login throws.
 */
package com.caltaza.ichange.ukey;

import java.util.TimerTask;

/**
 * Hasp定时检测的任务。
 */
public class IntervalCheckTask extends TimerTask {

	@Override
	public void run() {
		HaspCrypt hash = new HaspCrypt();
		
		try {
			hash.login();
		} finally {
			hash.logout();
		}
	}
}
