package com.caltaza.ichange.main.utils;

/**
 * 文件后处理: a processed file, and whether it is to be deleted or kept for recovery.
 */
public class FileProcess
{
    /**
     * The name and flags are fixed here; there are no setters, so a changed decision needs a new
     * instance.
     */
    public FileProcess(String fileName, boolean delete, boolean recover)
    {
        m_fileName = fileName;
        m_delete = delete;
        m_recover = recover;
    }

    public String getFileName()
    {
        return m_fileName;
    }

    public boolean isDelete()
    {
        return m_delete;
    }

    public boolean isRecover()
    {
        return m_recover;
    }

    private String m_fileName;
    private boolean m_delete;
    private boolean m_recover;
}
