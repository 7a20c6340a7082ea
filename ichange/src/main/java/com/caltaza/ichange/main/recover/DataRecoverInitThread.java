/*
 * Gives collected data files a .recover suffix so they can be recovered. run drains the type
 * iterator and passes each type to dataFileProcess, which skips types whose isRecover is false.
 * For the other types, findFileList walks dataDir/type recursively and collects non-empty files
 * whose name contains @ChangeData@ and that do not already have a recover extension. Each
 * collected file goes to renameFile. The collected set is the fileList field, which the recursion
 * shares and which is emptied after each type.
 */
package com.caltaza.ichange.main.recover;

import com.caltaza.ichange.main.ChangeConfigType;
import com.caltaza.ichange.main.ChangeTypeSetIterator;
import com.caltaza.ichange.main.utils.StringProcess;

import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Category;

/*
 * 初始化线程: 将需要恢复的采集类型数据目录中的数据文件
 * 重命名为 .recover 文件
 */
public class DataRecoverInitThread extends Thread
{

    private Category s_log=Category.getInstance(DataRecoverInitThread.class);
    /**
     * Sorted set of File objects, so files are renamed in pathname order; recursive findFileList
     * calls add into it directly and their return value is ignored.
     */
    private TreeSet fileList=null;
    private ChangeTypeSetIterator m_iterator=null;
    public DataRecoverInitThread(ChangeTypeSetIterator iterator)
    {
        m_iterator=iterator;
        fileList=new TreeSet();
    }

    public void run()
    {
 
       while (m_iterator.hasNext())
       {
            this.dataFileProcess(m_iterator.nextType());
       }
    }

    private TreeSet findFileList(String path)
    {
        
        File rootDir = new File(path);
        if (rootDir.isDirectory())
        {
            File[] listFiles = rootDir.listFiles();
    
            for(int i=0;listFiles!=null && i<listFiles.length;i++)
            {
                if(listFiles[i].isDirectory())
                {
                    findFileList(listFiles[i].getAbsolutePath());
                }
                else
                {
                    String fileName = listFiles[i].getName();
                    boolean hasMarker= StringProcess.existSubString(fileName,"@ChangeData@");
                    // A name without a dot never counts as a recover file; otherwise the extension
                    // from getEndSubString is compared to recover ignoring case, so a.RECOVER is
                    // skipped too.
                    boolean isRecoverFile=StringProcess.existSubString(fileName,".");
                    String extension="";
                    if(isRecoverFile)
                    {
                        extension=StringProcess.getEndSubString(fileName,".");
                        if(extension.equalsIgnoreCase("recover"))
                            isRecoverFile=true;
                        else
                            isRecoverFile=false;
                    }
                    if (hasMarker && !isRecoverFile)
                    {
                        // Zero-length files are never renamed.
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
    
  public void dataFileProcess(ChangeConfigType type)
  {
    
    if (!(type.isRecover()))
    {
        return;
    }
    String srcDataPath =type.m_strdataDir+ File.separator +type.m_strType;
    fileList=this.findFileList(srcDataPath);
    for(Iterator it=fileList.iterator();it.hasNext();)
    {
        File file =(File)it.next();
        if (file.isFile() && file.exists())
        {
            boolean renamed=this.renameFile(file);  
            // renameFile is called again on the same File every 2 ms for as long as it returns
            // true; a false first attempt leaves the file untouched.
            while (renamed)
            {
                try
                {
                Thread.sleep(2);
                }
                catch(InterruptedException e){}
                renamed=this.renameFile(file); 
            } 
        }
    }
    // Emptied so the next type's scan starts without this type's files.
    fileList = new TreeSet();
    
  }
  
  private boolean renameFile(File file)
  {
      String fileName = file.getAbsolutePath();
      File destFile = null;
      boolean renameSuccess=false;
      // Only paths containing the marker get a new name; otherwise destFile has the same path as
      // the source.
      if ( StringProcess.existSubString(fileName, RecoverProcessTask.Str_FilePrix))
      {
          String path = StringProcess.getFirstSubString(fileName, File.separator);
          fileName = path + File.separator
                  +file.getName()
                  +"."+"recover";
      }
      destFile = new File(fileName);
      renameSuccess = file.renameTo(destFile);    
      return renameSuccess;
  }
  
}
