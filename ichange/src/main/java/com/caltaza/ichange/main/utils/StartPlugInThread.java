/*
 * Waits 30 seconds, then walks the type iterator. For each type whose m_bActive is set, it starts
 * a separate StartThread for that type's source plugin, passing the application name for logging.
 */
package com.caltaza.ichange.main.utils;

import com.caltaza.ichange.main.ChangeConfigType;
import com.caltaza.ichange.main.ChangeTypeSetIterator;

public class StartPlugInThread extends Thread
{
    private ChangeTypeSetIterator m_it=null;
    
    private static final int I_SleepTime=30000;
    
    public StartPlugInThread(ChangeTypeSetIterator it)
    {
         super();
         m_it=it;
    }
    public void run()
    {
        try
        {
            this.sleep(this.I_SleepTime);
        }
        catch(InterruptedException e){}
        
        while (this.m_it.hasNext())
        {
            ChangeConfigType typeConfig=m_it.nextType();
            if (!typeConfig.m_bActive)
                continue;
            new StartThread(typeConfig.m_appName,typeConfig.getSourePlugin()).start();
        }
    }
}
