/*
 * Extends HaspCrypt with access to one memo file on the key: reading, writing and applying an
 * update string. Every operation checks the buffer against the memo file's reported size, logging
 * in on demand, then calls the library and maps any nonzero last-error code to HaspException.
 */
package com.caltaza.ichange.ukey;

/**
 * Haps操作封装类。
 * 
 */
public class HaspWrapper extends HaspCrypt {

	/**
	 * 最多使用Memo区的数据长度
	 */
	public static final int MAX_MEMO_DATA_LEN = 48;
	
	/**
	 * 最多使用加密位的数据长度
	 */
	public static final int MAX_LISENCE_DATA_LEN = 48;
	
	/**
	 * 往UKEY记事本 memo区写入数据
	 * @param memoBuffer
	 * @throws HaspException
	 */
	public void write(byte[] memoBuffer) throws HaspException {
		if(!isLogin) {
			login();
		}
		compareSize(memoBuffer);
		// Writes the whole buffer starting at offset 0 of the memo file.
		hasp.write(65520L, 0, memoBuffer);
		/* 获得hasp最后一次的错误码 */
		int s = hasp.getLastError();
		switch (s) {
		case 0: {
			return;
		}
		case 1: {
			throw new HaspException();
		}
		case 9: {
			throw new HaspException();
		}
		case 10: {
			throw new HaspException();
		}
		case 31: {
			throw new HaspException();
		}
		default: {
			throw new HaspException();
		}
		}
	}
	/*
	 * 读取 memo 区域
	 * @param memoBuffer
	 * @throws HaspException
	 */
	public void read(byte[] memoBuffer) throws HaspException {
		// Here the size check runs first and logs in itself through getHaspSize, so the isLogin
		// test that follows is already satisfied.
		compareSize(memoBuffer);
		if(!isLogin) {
			login();
		}
		hasp.read(65520L, 0, memoBuffer);
		/* 获得hasp最后一次的错误码 */
		int s = hasp.getLastError();
		switch (s) {
		case 0: {
			return;
		}
		case 1: {
			throw new HaspException();
		}
		case 9: {
			throw new HaspException();
		}
		case 10: {
			throw new HaspException();
		}
		case 31: {
			throw new HaspException();
		}
		default: {
			throw new HaspException();
		}
		}
	}
	
    /**
     * 更新ukey
     * 
     * @throws HaspException
     */
    public void update(byte[] updata) throws HaspException {
    	// The update data is size-checked like memo data, then turned into a String with the
    	// platform charset before it is passed to the library.
    	compareSize(updata);
		if(!isLogin) {
			login();
		}
        hasp.update(new String(updata));
        /* 获得hasp最后一次的错误码 */
        int s = hasp.getLastError();
        switch (s) {
        case 0: {
            /* UPDATE */
            return;
        }
        case 1: {
            throw new HaspException();
        }
        case 9: {
            throw new HaspException();
        }
        case 10: {
            throw new HaspException();
        }
        case 31: {
            throw new HaspException();
        }
        default: {
            /* hasp系统错误 */
            throw new HaspException();
        }
        }
    }
	/**
	 * 获得haps中Memo区的数据大小
	 * @return size
	 * @throws HaspException
	 */
    private int getHaspSize() throws HaspException {
        if (!isLogin) {
            login();
        }
        // The size is used only when the status is 0; otherwise it is discarded and an exception
        // is thrown.
        int fsize = hasp.getSize(65520L);

        /* 获得hasp最后一次的错误码 */
        int s = hasp.getLastError();
        switch (s) {
        case 0: {
            /* 正确 */
            return fsize;
        }
        case 9: {
            throw new HaspException();
        }
        case 10: {
            throw new HaspException();
        }
        case 31: {
            throw new HaspException();
        }
        default: {
            throw new HaspException();
        }
        }
    }
	/**
	 * 比较 memoBuffer 的长度和 Memo 区的大小
	 * @param memoBuffer
	 * @return boolean
	 * @throws HaspException
	 */
    private boolean compareSize(byte[] memoBuffer) throws HaspException {
        // Queries the key on every call, so each read, write or update makes an extra library
        // call. A buffer longer than the file throws, equal lengths pass, and the boolean result
        // is always true.
        int hSize = getHaspSize();
        if (memoBuffer.length > hSize) {
            throw new HaspException("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u83a9\u951f\u65a4\u62f7\u5374\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c");
        }
        return true;
    }
}
