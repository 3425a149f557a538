/*
 * Encrypts a byte array with an RsaAesEncryptor built from certificate bytes and gathers the
 * output in memory.
 */
package com.galratix.util;

import android.content.Context;

import app.crypto.keys.RsaAesEncryptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.log4j.Logger;

public class StreamCrypto {
    /**
     * Fetched when the class loads, so LogFactory.setAppContext must run before this class is
     * first used if its messages are to reach the log file.
     */
    static Logger log = LogFactory.getLogger(StreamCrypto.class);

    /**
     * Returns null instead of throwing when encryption fails; the exception is printed and logged.
     */
    public static byte[] encrypt(Context context, byte[] plainData, byte[] certificateData)
    {
        byte[] encryptedData = null;
        ByteArrayOutputStream encryptedStream = new ByteArrayOutputStream();

        try {
            RsaAesEncryptor encryptor = new RsaAesEncryptor(
                    new ByteArrayInputStream(certificateData), 128);

            encryptor.encryptStream(new ByteArrayInputStream(plainData), encryptedStream);

            encryptedData = encryptedStream.toByteArray();

        }catch(Exception e){
            e.printStackTrace();

            log.error(e);
        }

        return encryptedData;
    }
}
