package com.caltaza.ichange.main.utils;

/**
 * 数据库状态信息: name, description, status code and info of one database of a type.
 */
public class DbInfo
{
    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public String getDesc()
    {
        return m_desc;
    }

    public void setDesc(String desc)
    {
        m_desc = desc;
    }

    public String getCode()
    {
        return m_code;
    }

    public void setCode(String code)
    {
        m_code = code;
    }

    public String getInfo()
    {
        return m_info;
    }

    public void setInfo(String info)
    {
        m_info = info;
    }

    /**
     * Every field starts null. TypeStatus leaves null fields out of its XML and matches databases
     * by name with equals.
     */
    private String m_name = null;
    private String m_desc = null;
    private String m_code = null;
    private String m_info = null;
}
