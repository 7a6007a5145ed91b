/*
 * Turns Base64 cipher text into a UTF-8 string using a Cipher the caller has already initialised
 * in decrypt mode.
 */
package com.velnonex.ibis.utils.cipherdecipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

public class Base64CipherDecryptor {

    public String decryptBase64CipherText(String base64CipherText, Cipher cipher) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        byte[] content = Base64.getDecoder().decode(base64CipherText);
        // getOutputSize is an upper bound. len counts only the bytes actually written by update
        // plus doFinal, so padding and unused buffer bytes are dropped. For example, one 16-byte
        // padded block holding a 5-byte password gives len 5.
        byte[] decrypted = new byte[cipher.getOutputSize(content.length)];
        int len = cipher.update(content, 0, content.length, decrypted, 0);
        // For GCM, doFinal is where the authentication tag is checked. A mismatch throws
        // AEADBadTagException, a BadPaddingException.
        len += cipher.doFinal(decrypted, len);
        return new String(decrypted, 0, len, StandardCharsets.UTF_8);
    }
}
