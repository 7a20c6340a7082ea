/*
 * Loops forever: it sleeps ChangeServerImp.I_moniterSleepTime milliseconds, then calls
 * ChangeConfig.testNetwork, but only when ChangeServerImp reports that it is configured. An
 * interrupt prints a stack trace and the loop goes on.
 */
package com.caltaza.ichange.main.utils;

import com.caltaza.ichange.main.ChangeConfig;
import com.caltaza.ichange.main.ChangeServerImp;

public class NetWorkTestTask extends Thread
{

    public NetWorkTestTask()
    {
        super();
    }

    public void run()
    {
        while (true)
        {
            try
            {
                this.sleep(ChangeServerImp.I_moniterSleepTime);
                if(ChangeServerImp.configured())
                    ChangeConfig.testNetwork();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

}
