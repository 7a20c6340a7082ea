/*
 * A thread whose run does nothing, so starting it has no effect.
 */
package com.caltaza.ichange.main.utils;

/**
 * 该类用于配置时的初始化,目前不进行任何处理
 *
 */
public class StartInitThread extends Thread
{
    public void run()
    {
    }
}
