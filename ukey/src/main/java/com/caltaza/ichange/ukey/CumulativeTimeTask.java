/*
 * Timer task that keeps a usage total in the key's memo area and ends the process once the total
 * reaches the licensed limit. Each run reads the memo through HaspWrapper. A record that starts
 * with the used marker has its count parsed, checked, raised by mainTime and written back with the
 * current time; any other content is replaced by a zero record.
 */
package com.caltaza.ichange.ukey;

import com.caltaza.common.security.ShutdownJob;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * 累计使用时间检测
 */
public class CumulativeTimeTask extends TimerTask{
	
	static Logger log = Logger.getLogger(Object.class);
	
	public static final String F_USERD = "#used_";
	public static final String F_ENDTIME = "#endtime_";
	public static final String F_END = "$";
	//每次检测增加的时间
	private long mainTime;
	//总共可使用的毫秒数
	private long lisenceTime;
	
	public CumulativeTimeTask(long mainTime, long lisenceTime) {
		this.mainTime=mainTime;
		this.lisenceTime=lisenceTime;
	}

	@Override
	public void run(){
		HaspWrapper hasp = new HaspWrapper();
		byte[] bContent = new byte[HaspWrapper.MAX_MEMO_DATA_LEN]; 
		hasp.login();
		try {
			hasp.read(bContent);
			String sContent = new String(bContent);
			if(sContent.startsWith("#used_")){
				int s = sContent.indexOf(F_ENDTIME);
				String used = sContent.substring(F_USERD.length(),s);
				long lUsed = Long.parseLong(used);
				// The check comes before the increment: with used 800, step 100 and limit 900,
				// this run writes 900 and the next run exits.
				if(lUsed>=lisenceTime){
					new ShutdownJob(2);
					System.exit(0);
				}
				lUsed +=mainTime;
				String current = F_USERD + String.valueOf(lUsed) + F_ENDTIME + System.currentTimeMillis() + F_END;
				hasp.write(current.getBytes());
			}else{
				// 初始化UKEY记事本的内容
				String iContent = F_USERD + "0" + F_ENDTIME + System.currentTimeMillis() + F_END;
				hasp.write(iContent.getBytes());
			}
		} catch (HaspException e) {
			new HaspError();
		}
		hasp.logout();
	}
}
