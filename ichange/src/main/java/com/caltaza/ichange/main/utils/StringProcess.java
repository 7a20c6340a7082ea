package com.caltaza.ichange.main.utils;

/**
 * 字符串处理
 */
public class StringProcess
{
    public static boolean existSubString(String str, String sub)
    {
        // An empty sub is always found.
        return str.indexOf(sub) >= 0;
    }

    /**
     * The part before the last occurrence of sub; the whole string when sub is absent.
     */
    public static String getFirstSubString(String str, String sub)
    {
        // "/d/t/f" split on "/" gives "/d/t".
        int i = str.lastIndexOf(sub);
        return i < 0 ? str : str.substring(0, i);
    }

    /**
     * The part after the first occurrence of sub; the whole string when sub is absent.
     */
    public static String getSubString(String str, String sub)
    {
        int i = str.indexOf(sub);
        return i < 0 ? str : str.substring(i + sub.length());
    }

    /**
     * The part after the last occurrence of sub; "" when sub is absent.
     */
    public static String getEndSubString(String str, String sub)
    {
        // "a.b.recover" with "." gives "recover"; "abc" gives "".
        int i = str.lastIndexOf(sub);
        return i < 0 ? "" : str.substring(i + sub.length());
    }
}
