package com.caltaza.ichange.main.utils;

import com.caltaza.ichange.main.ChangeServerImp;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用状态: the status of one type and of its databases, inside (internal) and outside
 * (external) the private network.
 */
public class TypeStatus
{
    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public void setDesc(String desc)
    {
        m_desc = desc;
    }

    public void setTypeCodeAndInfo(String code, String info)
    {
        m_code = code;
        m_info = info;
    }

    /**
     * Appends rather than replaces; the same database added twice is listed twice.
     */
    public void setInternalSourceDb(DbInfo db)
    {
        m_internalSourceDbs.add(db);
    }

    public void setExternalSourceDb(DbInfo db)
    {
        m_externalSourceDbs.add(db);
    }

    public void setInternalTargetDb(DbInfo db)
    {
        m_internalTargetDbs.add(db);
    }

    public void setExternalTargetDb(DbInfo db)
    {
        m_externalTargetDbs.add(db);
    }

    /**
     * Sets the code and info on the internal database of that name, or on all internal databases
     * when the status names none; a database not yet known is added as a target. The status set
     * is held in memory only, so persist changes nothing.
     */
    public void setInternalCodeAndInfo(DbInfo status, boolean persist)
    {
        setCodeAndInfo(m_internalSourceDbs, m_internalTargetDbs, status);
    }

    /**
     * As setInternalCodeAndInfo, for the external databases.
     */
    public void setExternalCodeAndInfo(DbInfo status, boolean persist)
    {
        setCodeAndInfo(m_externalSourceDbs, m_externalTargetDbs, status);
    }

    private void setCodeAndInfo(List sources, List targets, DbInfo status)
    {
        // A joined copy lets one loop cover both lists. The DbInfo objects are shared, so updates
        // reach the originals.
        List all = new ArrayList(sources);
        all.addAll(targets);
        boolean found = false;
        for (int i = 0; i < all.size(); i++)
        {
            DbInfo db = (DbInfo) all.get(i);
            // A status without a name matches every database; names compare case-sensitively.
            if (status.getName() == null || status.getName().equals(db.getName()))
            {
                db.setCode(status.getCode());
                db.setInfo(status.getInfo());
                // A null description keeps the existing one, while code and info are always
                // overwritten, null included.
                if (status.getDesc() != null)
                    db.setDesc(status.getDesc());
                found = true;
            }
        }
        // The status object itself is stored, so later changes to it show in the XML; an unnamed
        // status is never added.
        if (!found && status.getName() != null)
            targets.add(status);
    }

    /**
     * Writes the attributes first, then the four database lists in a fixed order: internal source,
     * external source, internal target, external target.
     */
    void toXml(StringBuffer xml)
    {
        xml.append("<type");
        attribute(xml, "name", m_name);
        attribute(xml, "desc", m_desc);
        attribute(xml, "code", m_code);
        attribute(xml, "info", m_info);
        xml.append(">\n");
        dbsToXml(xml, "internalsourcedb", m_internalSourceDbs);
        dbsToXml(xml, "externalsourcedb", m_externalSourceDbs);
        dbsToXml(xml, "internaltargetdb", m_internalTargetDbs);
        dbsToXml(xml, "externaltargetdb", m_externalTargetDbs);
        xml.append("</type>\n");
    }

    private static void dbsToXml(StringBuffer xml, String tag, List dbs)
    {
        for (int i = 0; i < dbs.size(); i++)
        {
            DbInfo db = (DbInfo) dbs.get(i);
            xml.append("<").append(tag);
            attribute(xml, "name", db.getName());
            attribute(xml, "desc", db.getDesc());
            attribute(xml, "code", db.getCode());
            attribute(xml, "info", db.getInfo());
            xml.append("/>\n");
        }
    }

    private static void attribute(StringBuffer xml, String name, String value)
    {
        // Null values produce no attribute at all, so a type with only a name writes <type
        // name="orders">.
        if (value == null)
            return;
        xml.append(' ').append(name).append("=\"").append(ChangeServerImp.escapeHtml(value));
        xml.append('"');
    }

    private String m_name = null;
    private String m_desc = null;
    private String m_code = null;
    private String m_info = null;
    private List m_internalSourceDbs = new ArrayList();
    private List m_externalSourceDbs = new ArrayList();
    private List m_internalTargetDbs = new ArrayList();
    private List m_externalTargetDbs = new ArrayList();
}
