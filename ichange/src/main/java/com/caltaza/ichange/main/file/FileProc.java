/*
 * Bundles one job's attributes, input file name and URL in public fields, stored as given, for
 * worker threads to read.
 */
package com.caltaza.ichange.main.file;

import com.caltaza.ichange.api.DataAttributes;

public class FileProc
{
	public FileProc( DataAttributes fp, String inFilename, String url )
	{
        m_DataAttributes = fp;
        m_strInFilename = inFilename;
        m_strURL = url;
	}

	public DataAttributes m_DataAttributes = null;
	public String m_strInFilename = null;
    public String m_strURL = null;
}
