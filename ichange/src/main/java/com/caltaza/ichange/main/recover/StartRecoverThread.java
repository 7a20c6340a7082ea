/*
 * Runs recovery passes forever: it sleeps for the configured interval, then starts a
 * RecoverProcessTask pass unless the task reports it is busy. The task is created once, and its
 * constructor configures the shared file manager.
 */
package com.caltaza.ichange.main.recover;

import com.caltaza.ichange.main.ChangeConfig;

/**
 * 数据恢复的线程:该线程按照配置中定义的周期,进行数据恢复
 * 处理任务
 *
 */
public class StartRecoverThread extends Thread
{
   //恢复处理任务
   private RecoverProcessTask m_proc=null;
   
   /**
    * constructors:主要进行数据恢复任务的初始化操作
    */
   public StartRecoverThread()
   {
        m_proc=new RecoverProcessTask();
   }
   /**
    * 线程启动
    */
   public void run()
   {
        while(true)
        {
            // The interval is in minutes, so 5 gives 5*60*1000 = 300000 ms; an interrupt only ends
            // the wait early.
            try
            {
            //配置中的周期单位为分钟
                this.sleep(ChangeConfig.m_recoverInterval*60*1000);
            }
            catch (InterruptedException e)
            {
            }
            //如果空闲状态的话,则进行数据处理工作
            if(!m_proc.getProcessStatus())
            {
                m_proc.process();
            }
            
        
        }
   }
}
