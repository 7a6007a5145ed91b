/*
 * Contract for turning a plain password into cipher text with a secret key. CipherDecipherService
 * holds one instance, calls it only for non-empty input, and wraps every declared checked
 * exception in CipherDecipherException.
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

interface CipherProcessor {

    String cipherPassword(String data, SecretKey secretKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, ShortBufferException;
}
