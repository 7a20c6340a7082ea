/*
 * Wraps a Hasp key handle for login, logout, block encryption and reading the key id. Each call's
 * last error code becomes either a normal return or a thrown HaspException or HaspError. The
 * isLogin flag, set by login and cleared by logout, lets getUkeyId log in on demand. isTask
 * decides whether login fetches the vendor code again from UKeyUtil or reuses the one held in the
 * field.
 */
package com.caltaza.ichange.ukey;

import Aladdin.Hasp;

import com.caltaza.common.exception.Ex;
import com.caltaza.common.security.ShutdownJob;

/**
 * Hasp系统级加密类。
 */
public class HaspCrypt {
    /**
     * AES最小数据块
     */
    public static final int AES_MIN_DATA_LEN = 16;
    /**
     * 是否是定时检测任务
     */
    private boolean isTask = false;
    /**
     * 是否已经登陆
     */
    protected boolean isLogin = false;
    /**
     * hasp的实例对象
     */
    protected Hasp hasp;
    /**
     * vendor code。
     */
    private String vendorCode;

    /**
     * 构造haps实例
     */
    public HaspCrypt() {
        hasp = new Hasp(-49152L);
    }

    /**
     * 使用vendor code登陆hasp锁。
     */
    public boolean login() {
        /* 定时检测任务直接使用内存中的ukey串登陆ukey，否则重新获取 */
        if (!isTask) {
            try {
                vendorCode = new UKeyUtil().getKey();
            } catch (Ex ex) {
                ex.printStackTrace();
                throw new HaspError();
            }
        }
        hasp.login(vendorCode);
        /* 获得hasp最后一次的错误码 */
        int s = hasp.getLastError();
        // Only status 0 returns, and it returns true; status 7 ends the process, status 11 falls
        // through to the trailing throw, and every other status throws HaspError, so callers never
        // see false.
        switch (s) {
        case 0: {
            /* 认证成功 */
            isLogin = true;
            return isLogin;
        }
        case 7: {
            /* 关闭系统 */
            new ShutdownJob(6);
            System.exit(0);
            break;
        }
        case 11: {
            break;
        }
        case 14: {
            throw new HaspError();
        }
        case 22: {
            throw new HaspError();
        }
        case 31: {
            throw new HaspError();
        }
        default: {
            System.out.print("login status:" + s);
            throw new HaspError();
        }
        }
        /* hasp系统错误 */
        throw new HaspError();
    }

    /**
     * 注销硬件锁。
     */
    public void logout() {
        hasp.logout();
        isLogin = false;
    }

    /**
     * AES系统级别加密
     *
     * @param pData input byte data
     * @throws HaspException
     */
    public void encrypt(byte[] pData) throws HaspException {
        // Inputs shorter than one 16-byte AES block are rejected before the key is touched; the
        // array is encrypted in place.
        if (pData.length < AES_MIN_DATA_LEN) {
            throw new HaspException("\u951f\u65a4\u62f7\u83a9\u951f\u65a4\u62f7\u7f3a\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7 16");
        }
        hasp.encrypt(pData);
        /* 获得hasp最后一次的错误码 */
        int s = hasp.getLastError();
        // Any nonzero status throws; the listed cases behave the same as the default.
        switch (s) {
        case 0: {
            return;
        }
        case 8: {
            throw new HaspException();
        }
        case 9: {
            throw new HaspException();
        }
        case 23: {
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
     * AES系统级别解密
     *
     * @param pData input byte data
     * @throws HaspException
     */
    public void decrypt(byte[] pData) throws HaspException {
        // Decrypts in place under the same length check and status handling as encrypt.
        if (pData.length < AES_MIN_DATA_LEN) {
            throw new HaspException("\u951f\u65a4\u62f7\u83a9\u951f\u65a4\u62f7\u7f3a\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7 16");

        }
        hasp.decrypt(pData);
        /* 获得hasp最后一次的错误码 */
        int s = hasp.getLastError();
        switch (s) {
        case 0: {
            return;
        }
        case 8: {
            throw new HaspException();
        }
        case 9: {
            throw new HaspException();
        }
        case 23: {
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
     * 取得加密锁的UKeyId
     *
     * @return 加密锁ID
     */
    public String getUkeyId() throws HaspException {
        // Logging in here may throw the unchecked HaspError rather than HaspException.
        if (!isLogin) {
            login();
        }
        String sessionInfo = hasp.getSessionInfo(Hasp.HASP_KEYINFO);
        /* 获得hasp最后一次的错误码 */
        int s = hasp.getLastError();
        switch (s) {
        case 0: {
            String beginStr = "<haspid>";
            String endStr = "</haspid>";
            // The id is the text between the first <haspid> and </haspid> tags of the session
            // info; for "...<haspid>12345</haspid>..." beginPo points just past the opening tag
            // and the result is 12345.
            int beginPo = sessionInfo.indexOf(beginStr) + beginStr.length();
            int endPo = sessionInfo.indexOf(endStr);
            return sessionInfo.substring(beginPo, endPo);
        }
        case 9: {
            throw new HaspException();
        }
        case 15: {
            throw new HaspException();
        }
        case 31: {
            throw new HaspException();
        }
        default: {
        }
        }
        /* hasp系统错误 */
        throw new HaspException();

    }

    public String getVendorCode() {
        return vendorCode;
    }

    public void setVendorCode(String vendorCode) {
        this.vendorCode = vendorCode;
    }

    /**
     * Set before login so that the stored vendor code is reused instead of fetched.
     */
    public void setTask(boolean task) {
        isTask = task;
    }
}
