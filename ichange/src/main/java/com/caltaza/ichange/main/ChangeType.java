/*
 * Wraps a type name as the platform's IChangeType. The constructor is package-private, so only
 * this package creates instances, and the static getType rejects IChangeType objects not created
 * here, throwing an E_Unknown XChange that names the claimed type.
 */
package com.caltaza.ichange.main;

import com.caltaza.common.exception.E;
import com.caltaza.common.i18n.Message;
import com.caltaza.ichange.api.IChangeType;
import com.caltaza.ichange.main.exception.XChange;

/** 
 * <p>Description: 应用对象 </p>
 */
public final class ChangeType implements IChangeType
{
  ChangeType (String tp)
  {
    m_type = tp;
  }
  
  public String getType()
  {
    return m_type;
  }
  
  static String getType(IChangeType tp) throws XChange {
    if (!(tp instanceof ChangeType)) {
      throw (XChange)new XChange().set(
          E.E_Unknown,
          null,
          new Message("The change type object claimed to be {0} is not recognized.",tp.getType()));
    }
    return tp.getType(); 
  }
  
  private String m_type = null;
}
