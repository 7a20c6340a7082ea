package com.caltaza.ichange.ukey;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Properties;

/**
 * 从配置文件中获得本系统的Key
 */
public class Key {
    protected String _key = null;

    /**
     * Reads the Base64-encoded properties resource "/ichange" and takes my.code. On an
     * IOException, _key stays null.
     */
    private Key() {
        Properties prop = new Properties();
        try {
            Base64.Decoder base64decoder = Base64.getMimeDecoder();
            InputStream kcode = base64decoder.wrap(Key.class
                    .getResourceAsStream("/ichange"));
            prop.load(kcode);
            _key = prop.getProperty("my.code");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Key key = null;

    /**
     * Lazy singleton with no synchronization, so concurrent first calls may each build a Key.
     */
    public static String getIKey() {
        if (key == null) {
            key = new Key();
        }
        // May be null if loading failed or my.code is missing.
        return key._key;
    }
}
