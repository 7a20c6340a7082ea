/*
 * Base for platform requests, holding the request type and session id as public fields, with clone
 * giving a shallow copy.
 */
package com.caltaza.ichange.main;

/**
 * 通用平台请求抽象类
 */
public abstract class ChangeRequest implements Cloneable {
	public String m_strRequestType = null;

	public String m_strSessionId = null;

	/**
   * 返回一个相同的请求对象
   * @return Object
   */
  public Object clone() {
    try {
      // Because the class implements Cloneable, Object.clone does not throw here, so the null
      // branch is not reached.
      return super.clone();
    }
    catch (CloneNotSupportedException ex) {
      return null;
    }
  }

  public String getRequestType() {
    return m_strRequestType;
  }
  
  protected void setRequestType(String tp) {
    m_strRequestType = tp;
  }
}
