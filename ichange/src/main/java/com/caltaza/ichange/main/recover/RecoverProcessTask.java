/*
 * Hands recovery files of every recoverable change type to a FileProcManager. process points the
 * static iterator at ChangeConfig.s_types, marks the task busy and calls processTypes. For each
 * type with isRecover true, processTypes scans dataDir/type recursively for non-empty files whose
 * name contains @ChangeData@ and whose extension is exactly recover. Each such file is submitted
 * with the type name as its CHANGETYPE attribute. The iterator, the file set and the file manager
 * are static, so all instances share them, while the busy flag belongs to each instance.
 */
package com.caltaza.ichange.main.recover;

import com.caltaza.common.exception.Ex;
import com.caltaza.ichange.api.DataAttributes;
import com.caltaza.ichange.main.ChangeConfig;
import com.caltaza.ichange.main.ChangeConfigType;
import com.caltaza.ichange.main.ChangeTypeSetIterator;
import com.caltaza.ichange.main.exception.XChange;
import com.caltaza.ichange.main.file.FileProcManager;
import com.caltaza.ichange.main.utils.StringProcess;

import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Category;

/**
 *处理数据恢复的处理类
 */
public class RecoverProcessTask
{
    //category
    Category m_cat= Category.getInstance(RecoverProcessTask.class);
    
    //数据恢复时的标志
    public static final String Str_FilePrix="@ChangeData@";
  
    /**
     * constructors,将FileManager 进行初始化
     */
    public RecoverProcessTask()
    {
      try
      {
        // Every construction configures the shared static manager again; a failure is only logged
        // and construction goes on.
        m_fileManager.config();
      }
      catch (Ex ex)
      {
          m_cat.error("FileManager config faild.",ex);
      }
    }
  
    /**
     * 进行该类中的初始化操作
     */
    public void init()
    {
        // A fresh iterator is needed on each pass because the previous pass consumed the old one.
        collectTypes=ChangeConfig.s_types.iterator();
    }
    
    /**
     * 数据恢复处理过程
     */
    public void process()
    {
       if(m_cat.isDebugEnabled())
           m_cat.debug("Start Recover Process:");
       this.init();
       // The flag is true only while processTypes runs; StartRecoverThread reads it through
       // getProcessStatus before starting a pass.
       this.m_bProcessStatus=true;
       if(m_cat.isDebugEnabled())
        m_cat.debug("File rename and move operator.");
       // Must be non-null before processTypes, because findFileList adds into this field.
       fileList=new TreeSet();
       this.processTypes();
       m_bProcessStatus=false;
    }
  
    /**
     * 进行数据恢复处理的操作
     */
    private void processTypes()
    {
        String srcDataPath=null;
        ChangeConfigType changeType=null;
        //对于采集类型中的数据目录进行检索,找出符合条件的数据文件
        while(this.collectTypes.hasNext())
        {
             changeType=collectTypes.nextType();
             if (!(changeType.isRecover()))
            {
                continue;
            }
           srcDataPath =changeType.m_strdataDir+
                                         File.separator +changeType.m_strType;
           // Returns the static fileList itself, filled in place by findFileList and by its
           // recursive calls.
           fileList=this.findFileList(srcDataPath);
           for(Iterator it=fileList.iterator();it.hasNext();)
           {
               File file =(File)it.next();
               if (file.isFile())
               {
                   // Each failure is caught for its own file and logged with the file name, so one
                   // bad file does not stop the remaining files or types.
                   try
                   {
                       if(file.exists())
                       {
                            submitFile(file,changeType);
                       }
                   }
                   catch(XChange e)
                   {
                       m_cat.error("process File faild file name:"+file.getName(),e);
                   }
                   catch(Ex ex)
                   {
                        m_cat.error("process File faild file name"+file.getName(),ex);
                   }
                   catch(NullPointerException npe)
                   {
                       m_cat.error("process File faild file name"+file.getName(),npe);
                   }
                   catch(Exception exception)
                   {
                       m_cat.error("process File faild file name"+file.getName(),exception);
                   }
                   
               }
           }
           // Emptied so the next type does not resubmit this type's files.
           fileList=new TreeSet();
        }
    }
    
    /**
     * 对于文件的处理操作,将文件提交至FileManager
     * @param file File
     * @param changeType ChangeConfigType
     * @throws Ex, Exception
     */
    private void submitFile(File file,ChangeConfigType changeType) throws Ex ,Exception
    {
        if(m_cat.isDebugEnabled())
            m_cat.debug("processing  file is :"+file.getAbsolutePath());
        DataAttributes fp = new DataAttributes();
        // For a type named X the attributes hold CHANGETYPE=X; submit also gets the key CHANGETYPE
        // and a null last argument.
        fp.putValue("CHANGETYPE",changeType.m_strType);
        m_fileManager.submit("CHANGETYPE", fp,file.getAbsolutePath(),null);
    }
  
    /**
     * 获得采集处理的状态
     * @return boolean    
     */
    public boolean getProcessStatus()
    {
        return m_bProcessStatus;
    }
    
    /**
     * 获得某个路径下经过归档的事件文件的列表
     * @param path String
     * @return 文件列表
     */
    private static TreeSet findFileList(String path)
    {
        File rootDir = new File(path);
        if (rootDir.isDirectory())
        {
            //如果是目录,则对其获得其下的所有文件
            File[] listFiles = rootDir.listFiles();
            //对于每个文件进行处理操作
            for(int i=0;listFiles!=null && i<listFiles.length;i++)
            {
                if(listFiles[i].isDirectory())
                {
                    //如果是目录,递归调用
                    findFileList(listFiles[i].getAbsolutePath());
                }
                else
                {
                    //过滤不需要的文件
                    String fileName = listFiles[i].getName();
                    // Unlike DataRecoverInitThread, the extension match is case-sensitive and
                    // there is no separate check for a dot.
                    boolean hasMarker= StringProcess.existSubString(fileName,Str_FilePrix);
                    //获得扩展名
                    String extension=StringProcess.getEndSubString(fileName,".");
                    //过滤,只有在以目录标志和recover后缀名才是归档文件
                    if (hasMarker && extension.equals("recover"))
                    {
                        // Zero-length files are never submitted.
                        if(listFiles[i].length()>0)
                        {
                            if (fileList==null)
                                fileList = new TreeSet();
                            fileList.add(listFiles[i]);
                        }
                    }
                }
            
            }
        }   
        return fileList;
    }
    
    //可进行操作的采集类型信息集合的迭代类型
    private static ChangeTypeSetIterator collectTypes=null;
    //待处理的文件集合
    private static TreeSet fileList=null;
    //处理数据恢复时的状态,true为正在处理阶段,false:空闲状态
    private boolean m_bProcessStatus=false;
    //FileManager
    private static FileProcManager m_fileManager = new FileProcManager();

}
