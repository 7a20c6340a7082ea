package com.caltaza.ichange.main.utils;

import com.caltaza.common.exception.E;
import com.caltaza.common.exception.Ex;
import com.caltaza.common.i18n.Message;

/**
 * 平台工具类
 */
public class ChangeUtils
{
    /**
     * Creates an object of the named class, which must be of the given type.
     */
    public static Object newObjectByClass(String className, Class type) throws Ex
    {
        try
        {
            Class c = Class.forName(className);
            // Checked before instantiation, so a class of the wrong type is never constructed.
            if (!type.isAssignableFrom(c))
            {
                throw new Ex().set(E.E_InvalidArgument, new Message("Class {0} is not a {1}.", className, type.getName()));
            }
            // Needs an accessible no-argument constructor; failures surface as Ex with
            // E_OperationFailed.
            return c.newInstance();
        }
        catch (ClassNotFoundException e)
        {
            // A missing class counts as a bad argument, not a failed operation.
            throw new Ex().set(E.E_InvalidArgument, e, new Message("Class not found:{0} ", className));
        }
        catch (InstantiationException e)
        {
            throw new Ex().set(E.E_OperationFailed, e, new Message("Could not create {0}.", className));
        }
        catch (IllegalAccessException e)
        {
            throw new Ex().set(E.E_OperationFailed, e, new Message("Could not create {0}.", className));
        }
    }
}
