/*
 * Deciphers "AES-"-prefixed passwords with AES in ECB mode and PKCS7 padding through the "BC"
 * provider. canProcess gates on a set value with the prefix. decipherPassword removes the prefix
 * and lets Base64CipherDecryptor decode and decrypt the rest. getDecipheredPropertyValue only
 * strips the prefix, without decrypting.
 */
package com.velnonex.ibis.utils.cipherdecipher;

import com.velnonex.ibis.utils.StringUtil;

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

import org.apache.commons.lang3.StringUtils;

public class AESProcessor implements DecipherProcessor {

    private static final String AES_PREFIX = "AES-";
    private static final String CIPHER_TRANSFORMATION = "AES/ECB/PKCS7Padding";
    private static final String CIPHER_PROVIDER = "BC";
    private final Base64CipherDecryptor base64CipherDecryptor;


    AESProcessor(Base64CipherDecryptor base64CipherDecryptor) {
        this.base64CipherDecryptor = base64CipherDecryptor;
    }

    @Override
    public boolean canProcess(String cipheredPassword) {
        // The isSet check runs first, so the prefix test is reached only for a value StringUtil
        // accepts.
        return StringUtil.isSet(cipheredPassword) && cipheredPassword.startsWith(AES_PREFIX);
    }

    @Override
    public String getType() {
        return AES_PREFIX;
    }

    @Override
    public String getDecipheredPropertyValue(String cipheredPassword) {
        // removeStart leaves the input unchanged when the prefix is missing and returns null for
        // null. For example, "AES-abc" becomes "abc".
        return StringUtils.removeStart(cipheredPassword, AES_PREFIX);
    }

    @Override
    public String decipherPassword(String cipheredPassword, SecretKey secretKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, ShortBufferException {
        final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION, CIPHER_PROVIDER);
        // ECB takes no IV, so the key alone initialises decryption. The "BC" provider must already
        // be registered, which CipherDecipherService does before dispatching.
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        // Strips exactly four characters, relying on canProcess having matched.
        return base64CipherDecryptor.decryptBase64CipherText(cipheredPassword.substring(AES_PREFIX.length()), cipher);
    }

}
