package com.caltaza.ichange.api;

import com.caltaza.common.exception.Ex;

import java.io.IOException;
import java.io.InputStream;

public interface IDataDisposer
{

    /**
     * Shared marker string exposed to every implementation of this interface.
     */
    String       Str_FilePrix = "@ChangeData@";

    /**
     * Handles file data read from a stream and returns the resulting attributes.
     */
    DataAttributes disposeFile(InputStream in, DataAttributes attributes,
                            String remotepath) throws Ex, IOException;

    /**
     * Same as the stream variant, but reads the data from a named file.
     */
    DataAttributes disposeFile(String fileName, DataAttributes attributes,
                            String remotePath) throws Ex, IOException;

    DataAttributes disposeControl(String strControlType,
        DataAttributes properties, String objectName) throws Ex;

    /**
     * Writes the stream's data and returns a string result; isEncrypt selects whether the data is
     * encrypted.
     */
    String writeFile(InputStream in, DataAttributes propertyCollection,
                   boolean isEncrypt) throws  Ex;
}
