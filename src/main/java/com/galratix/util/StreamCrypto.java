package com.galratix.util;

import android.content.Context;

import app.crypto.keys.RsaAesEncryptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.log4j.Logger;

public class StreamCrypto {
    static Logger log = LogFactory.getLogger(StreamCrypto.class);

    public static byte[] decrypt(Context context, byte[] signedData, byte[] keyData)
    {
        byte[] decryptedData = null;
        ByteArrayOutputStream decrytedStream = new ByteArrayOutputStream();

        try {
            RsaAesEncryptor encryptor = new RsaAesEncryptor(
                    new ByteArrayInputStream(keyData), 128);

            encryptor.encryptStream(new ByteArrayInputStream(signedData), decrytedStream);

            decryptedData = decrytedStream.toByteArray();

        }catch(Exception e){
            e.printStackTrace();

            log.error(e);
        }

        return decryptedData;
    }
}
