package com.caltaza.ichange.main.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 应用状态集合: the status of every type, by type name.
 */
public class TypeStatusSet
{
    public synchronized void setTypeStatus(TypeStatus status)
    {
        // A status with the same name replaces the old one but keeps its first position in the XML
        // order.
        m_map.put(status.getName(), status);
    }

    public synchronized HashMap toMap()
    {
        // A HashMap copy, so insertion order is lost; the TypeStatus objects themselves are
        // shared.
        return new HashMap(m_map);
    }

    /**
     * The statuses as XML text, in UTF-8.
     */
    public synchronized InputStream getDataInputStream()
    {
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<typestatus>\n");
        for (Iterator it = m_map.values().iterator(); it.hasNext();)
        {
            ((TypeStatus) it.next()).toXml(xml);
        }
        xml.append("</typestatus>\n");
        return new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private HashMap m_map = new LinkedHashMap();
}
