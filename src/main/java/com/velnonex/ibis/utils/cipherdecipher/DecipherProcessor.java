/*
 * Strategy contract for recognising and deciphering one prefixed password format.
 * CipherDecipherService walks its list in order and uses the first implementation whose canProcess
 * is true, for deciphering, detection and XML property handling alike.
 */
package com.velnonex.ibis.utils.cipherdecipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

interface DecipherProcessor {
    boolean canProcess(String cipheredPassword);

    String getType();

    /**
     * In the shown implementations this either strips the format's prefix without decrypting, or
     * always throws UnsupportedOperationException.
     */
    String getDecipheredPropertyValue(String s);

    String decipherPassword(String cipheredPassword, SecretKey secretKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, ShortBufferException;
}
