package com.caltaza.ichange.ukey;

import com.caltaza.common.exception.Ex;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * UKey工具类，解密保存的密钥
 */
public class UKeyUtil {
    /**
     * ecipher is never initialised here. Only dcipher is set up.
     */
    Cipher ecipher;
    Cipher dcipher;

    // 8-byte Salt
    byte[] salt = {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };

    // Iteration count
    static final int iterationCount = 19;

    public UKeyUtil() throws Ex {
        // The passphrase comes from the vendor.code system property as hex text. If it is missing,
        // passPhrase is null and getBytes throws a NullPointerException.
        String passPhrase = System.getProperty("vendor.code");
        try {
            // Create the key
            KeySpec keySpec = new PBEKeySpec(new String(new Hex().decode(passPhrase.getBytes())).toCharArray(), salt, iterationCount);
            SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);

            //生成解密的Chiper
            dcipher = Cipher.getInstance(key.getAlgorithm());

            // Prepare the parameters to the cipthers
            AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
            // The same salt and iteration count must be used as when the stored key was encrypted,
            // or doFinal fails with a padding error.
            dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
        } catch (InvalidAlgorithmParameterException e) {
            throw new Ex().set(e);
        } catch (InvalidKeySpecException e) {
            throw new Ex().set(e);
        } catch (NoSuchPaddingException e) {
            throw new Ex().set(e);
        } catch (NoSuchAlgorithmException e) {
            throw new Ex().set(e);
        } catch (InvalidKeyException e) {
            throw new Ex().set(e);
        } catch (DecoderException e) {
            throw new Ex().set(e);
        }
    }

    /**
     * 获得ukey串
     *
     * @throws Ex
     */
    public String getKey() throws Ex {
        // Decode base64 to get bytes
        try {
            Base64.Decoder decoder = Base64.getMimeDecoder();
            // Decodes the Base64 value from Key. A null value from Key.getIKey would fail here.
            byte[] dec = decoder.decode(com.caltaza.ichange.ukey.Key.getIKey());
            // Decrypt
            byte[] utf8 = dcipher.doFinal(dec);
            return new String(utf8);
        } catch (BadPaddingException e) {
            throw new Ex().set(e);
        } catch (IllegalBlockSizeException e) {
            throw new Ex().set(e);
        }
    }

}
