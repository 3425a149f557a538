/*
 * Decrypts AES data in CBC mode with PKCS5 padding, using a key supplied by the caller and an IV
 * made from the UTF-8 bytes of a fixed string. A Base64 string is also exposed as a public static
 * field.
 */
package com.galratix.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    public static String encryptedPayload = "elMUGlhdlsZntF7beFwO9syZ47F8n0Qc5+WrTofA5Imm5JwDXy5ay25PSvzFqCR6+18tWs/NWmwuXDOartmW1LbA0g48n+PxBEw1XKyjTt66Z14Nkte3YbWDnDnfA2HvhboR/L/Mydrg4zB8NoaO4KA/XxyKSMUPGOxJkF/0Idy3Wge9Jk90Bxjlf53F2+E+jLkUSxjlAr4IhKaxFtT6RZ/CeaUa5hdN3IaWqPlI6jniEtn+xTcDwD2UgWWogQxYO0hrt+MXABEioA/0u9Lyq8IBPTGvDq5x5UCHV2rw7RPxnNbYOkC1Gn3wBtw+c37VjgcVrQAooiEnQJTT9uUdt3GY2HhEPTj2urD9AZCR3ihUBe7/GzRydsp7V6U8mVrJ5EKul75wpN9S8uCXlmCP7b4bYADwXcMZPuoB8/7SoKdOh7S1TgymDFQvGNiZYQ86AnSs05w/0+I0bXLCWZKAlnmHbtweuz2us8XXieJ5oQ40RYYIbWbk7ad/kLe0vHDOXZh0ite/bphgfvUGQT+vHIYKz7x66ANN8xH5ejNIJ3GEG5R5H4eOIZa6rHT8RwCPfr47CLgpuAwnhndGfz8cRBqRBrLf/JNeJC1v5MKP7zJ46AHhI9LgSaDZQvPToNSrHyFO6TectzzfUmW7P7WZAYAGqKuHTNRactCzjSwvWGQ2z3C4BuNxHGTjMRTH5j2X1YxtJnwUaGeLhBVT9xjO6tAyxe+zWSB55oEpmsacW0+I2iSGoD63o78DZHxmmEw6D972O2Wj9wHsZCXO8dmrLUzUUQUszZisnyQVyVecz5gICceXUhkgQBu1TSZrPiJ7jSphIHnpmKNM82b1qYBijvwpnB9w7tDMI7AXthRI4Iti4+5nAhxUvl50l3e+GQxIDXDQ/LOOOoiwM7Qh+tlcKQkIEjyu0LrzBXZpc+jHSlnrdkBeL2QIy5WtorpM/Dq9MtQgFc+seDY5s9CosnUSBtB/1pSGXn2QrWuO9nkbFhZzhWGraczORwwqQM1WlgLciil9Ou7Ns1y/ezob3JmI3g==";
    private static String ivSeed = "6@c&5#4*s#48^9)g";
    /**
     * Shared across calls; each decryptAes call replaces it with a key built from that call's
     * keyData.
     */
    private static SecretKeySpec secretKey;

    /**
     * The key must be 16, 24 or 32 bytes and the IV 16 bytes, or cipher init throws. A wrong key
     * or damaged data usually fails in doFinal with a padding exception. Every failure propagates
     * to the caller.
     */
    public static byte[] decryptAes(byte[] data, byte[] keyData) throws Exception {

        byte[] ivBytes = ivSeed.getBytes("UTF-8");

        byte[] key = keyData;
        secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));

        return  cipher.doFinal(data);
    }
}
