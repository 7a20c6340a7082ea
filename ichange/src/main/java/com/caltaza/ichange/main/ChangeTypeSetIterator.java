/*
 * Walks the values of a type map, casting each to ChangeConfigType; it uses the map's values view
 * directly rather than a copy.
 */
package com.caltaza.ichange.main;

import java.util.Iterator;
import java.util.Map;

/** 
 * <p>Description: 应用类型Iterator  </p>
 */
public class ChangeTypeSetIterator {
  public ChangeTypeSetIterator(Map typeMap) {
    m_iterator = typeMap.values().iterator();
  }

  public boolean hasNext(){
     return m_iterator.hasNext();
  }

  public ChangeConfigType nextType(){
     return (ChangeConfigType)m_iterator.next();
  }

  private Iterator m_iterator = null;
}
