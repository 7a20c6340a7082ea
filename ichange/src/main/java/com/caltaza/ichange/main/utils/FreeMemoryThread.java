/*
 * Waits the given number of milliseconds once, then requests garbage collection with System.gc; an
 * interrupt during the wait skips that request.
 */
package com.caltaza.ichange.main.utils;

/**
 * 等待指定时间后执行一次垃圾回收
 */
public class FreeMemoryThread extends Thread
{
    private long m_sleepTime=0;
    public FreeMemoryThread(long time)
    {
        m_sleepTime=time;
    }
    public void run()
    {
        try
        {
            this.sleep(m_sleepTime);
            System.gc();
        }
        catch(InterruptedException e)
        {
        }
    }
}
