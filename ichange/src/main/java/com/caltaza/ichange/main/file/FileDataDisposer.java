/*
 * Supplies the local-file disposer, whose file, control and write calls take no action on their
 * arguments, so callers must cope with empty results.
 */
package com.caltaza.ichange.main.file;

import com.caltaza.common.exception.Ex;
import com.caltaza.ichange.api.DataAttributes;
import com.caltaza.ichange.api.IDataDisposer;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is a disposer for local files that implements IDataDisposer
 * interface. All operations are stubs that return null.
 */
public class FileDataDisposer implements IDataDisposer
{
	public FileDataDisposer()
	{
	}

	/**
	 * The stream is neither read nor closed here, so closing it stays with the caller.
	 */
	public DataAttributes disposeFile( InputStream is,
	                                     DataAttributes fp,
	                                     String url
	                                     )
	   throws Ex,IOException
    {
        return null;     
	}

	public DataAttributes disposeFile( String filename,
	                                     DataAttributes fp,
	                                     String url
	                                     )
	   throws Ex,IOException
    {
	    return null;
	}

    /**
     * The command is ignored, and callers get null rather than updated attributes.
     */
    public DataAttributes disposeControl( String command, DataAttributes fp, String url )
    	throws Ex
    {
        return null; 
   }

	/**
	 * Writes nothing and gives no path back, whatever isFinal is.
	 */
	public String writeFile(InputStream is, DataAttributes fileprops,boolean isFinal)
		throws Ex
    {
        return null;
    }
}
