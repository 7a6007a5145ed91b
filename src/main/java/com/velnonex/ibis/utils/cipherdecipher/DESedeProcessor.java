/*
 * Fallback decipherer for cipher text that no prefixed processor claims. It decrypts Triple DES in
 * CBC mode with PKCS5 padding via the "BC" provider. A new Cipher is built and initialised on each
 * call, then passed to the shared Base64CipherDecryptor.
 */
package com.velnonex.ibis.utils.cipherdecipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

class DESedeProcessor {

    /**
     * Eight bytes matches the DES block size that CBC requires for its IV. Java zero-fills the
     * array.
     */
    private final static byte[] NULL_BYTE_BLOCK8 = new byte[8];
    private static final String CIPHER_TRANSFORMATION = "DESede/CBC/PKCS5Padding";
    private static final String CIPHER_PROVIDER = "BC";
    private final Base64CipherDecryptor base64CipherDecryptor;

    DESedeProcessor(Base64CipherDecryptor base64CipherDecryptor) {
        this.base64CipherDecryptor = base64CipherDecryptor;
    }

    public String decipherPassword(String cipheredPassword, SecretKey secretKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, ShortBufferException {
        final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION, CIPHER_PROVIDER);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(NULL_BYTE_BLOCK8);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

        // The whole input is decoded as Base64, since this format carries no prefix to strip.
        return base64CipherDecryptor.decryptBase64CipherText(cipheredPassword, cipher);
    }
}
