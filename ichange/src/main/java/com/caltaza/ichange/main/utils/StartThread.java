/*
 * Starts one source plugin on its own thread with an empty DataAttributes. A null plugin is
 * ignored. An Ex from start is only logged as a warning that names the application, and other
 * exceptions are not caught here.
 */
package com.caltaza.ichange.main.utils;

import com.caltaza.common.exception.Ex;
import com.caltaza.ichange.api.DataAttributes;
import com.caltaza.ichange.api.ISourcePlugin;
import com.caltaza.ichange.main.ChangeServerImp;

public class StartThread extends Thread
{
    ISourcePlugin m_source=null;
    String typeName=null;
    public StartThread(String type,ISourcePlugin source)
    {
        super();
        typeName=type;
        m_source=source;
    }
    public void run()
    {
        if (m_source!=null)
        {
           try
           {
                m_source.start(new DataAttributes());
           }
           catch(Ex ex)
           {
                ChangeServerImp.s_log.warn("应用"+typeName+"启动数据源端失败.");
           }
        }
   }
}
