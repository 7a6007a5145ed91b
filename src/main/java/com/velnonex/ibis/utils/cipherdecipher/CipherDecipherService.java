/*
 * Front door for ciphering and deciphering stored passwords, plus XML property handling. Ciphering
 * delegates non-empty input to the single CipherProcessor. Deciphering short-circuits the known
 * empty-password cipher texts, registers Bouncy Castle, and then tries each DecipherProcessor in
 * list order. It falls back to DESede with a separate key when none matches. Checked cryptography
 * exceptions are all rethrown as CipherDecipherException, split into configuration and runtime
 * messages. The same ordered list drives isCipheredWithAlgorithm and the XML prefix stripping.
 */
package com.velnonex.ibis.utils.cipherdecipher;

import com.velnonex.ibis.utils.StringUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.List;
import java.util.Optional;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.dom4j.Element;

/**
 * Class responsible for handling all cipher/decipher flows.
 * It delegates to some processors specific implementations.
 */
public class CipherDecipherService {

    private final List<DecipherProcessor> decipherProcessorList;
    private final CipherProcessor cipherProcessor;
    private static final BouncyCastleProvider BOUNCY_CASTLE_PROVIDER = new BouncyCastleProvider();
    private final DESedeProcessor fallBackProcessor;

    public CipherDecipherService() {
        this(CipherDecipherHandlerConfiguration.getDecipherProcessors(),
                CipherDecipherHandlerConfiguration.getCipherProcessor(),
                CipherDecipherHandlerConfiguration.getFallBackProcessor());
    }

    private CipherDecipherService(final List<DecipherProcessor> decipherProcessorList,
                                  final CipherProcessor cipherProcessor,
                                  final DESedeProcessor fallbackProcessor) {
        this.decipherProcessorList = decipherProcessorList;
        this.cipherProcessor = cipherProcessor;
        this.fallBackProcessor = fallbackProcessor;
    }

    public String cipherPassword(String data, SecretKey secretKey) {
        try {
            if (null == data || data.isEmpty()) {
                // empty input maps to the fixed empty-string cipher text
                return CipherDecipherConstants.EMPTY_STRING_CIPHER.getValue();
            }
            return cipherProcessor.cipherPassword(data, secretKey);
        } catch (InvalidAlgorithmParameterException | InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException e) {
            throw new CipherDecipherException("Unable to cipher the password due to configuration error: " + e.getMessage(), e);
        } catch (IllegalBlockSizeException | BadPaddingException | ShortBufferException | NoSuchProviderException e) {
            throw new CipherDecipherException("Unable to cipher the password due to runtime error: " + e.getMessage(), e);
        }
    }

    /**
     * secretAesKey goes to whichever prefixed processor matches. secretKey is used only by the
     * DESede fallback.
     */
    public String decipherPassword(String cipheredData, SecretKey secretAesKey, SecretKey secretKey) {
        try {
            // Checked before provider registration, so null, "" and both empty-password constants
            // never touch a cipher.
            if (isCipheredSecretEmpty(cipheredData)) {
                return "";
            }

            // Every processor asks for the "BC" provider by name, so it must be installed before
            // dispatch. The single static instance keeps repeated calls from adding duplicates.
            if (null == Security.getProvider(BOUNCY_CASTLE_PROVIDER.getName())) {
                Security.addProvider(BOUNCY_CASTLE_PROVIDER);
            }

            for (DecipherProcessor decipherProcessor : decipherProcessorList) {
                // The first processor whose canProcess is true wins, and later ones are never
                // tried for that input.
                if (decipherProcessor.canProcess(cipheredData)) return decipherProcessor.decipherPassword(cipheredData, secretAesKey);
            }

            // no prefixed format matched: treat as legacy DESede cipher text
            return fallBackProcessor.decipherPassword(cipheredData, secretKey);
        } catch (InvalidAlgorithmParameterException | InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new CipherDecipherException("Unable to decipher the password due to configuration error: " + e.getMessage(), e);
        } catch (IllegalBlockSizeException | BadPaddingException | ShortBufferException e) {
            throw new CipherDecipherException("Unable to decipher the password due to runtime error: " + e.getMessage(), e);
        }
    }

    private boolean isCipheredSecretEmpty(String cipheredSecret) {
        return null == cipheredSecret || cipheredSecret.isEmpty() || CipherDecipherConstants.EMPTY_STRING_CIPHER.getValue().equals(cipheredSecret) ||
                CipherDecipherConstants.EMPTY_STRING_CIPHER_WITH_AES_PREFIX.getValue().equals(cipheredSecret);
    }

    /**
     * indicates whether the given String has been ciphered by one of the registered decipher processors.
     *
     * @param cipheredPassword A String indicating the password to be analyzed.
     * @return A boolean indicating whether one of the registered decipher processors can process the password.
     */
    public boolean isCipheredWithAlgorithm(String cipheredPassword) {
        // Null, or a value rejected by StringUtil.isSet, yields false without consulting any
        // processor. Otherwise the result is true when any processor's canProcess accepts it.
        return Optional.ofNullable(cipheredPassword)
                .filter(StringUtil::isSet)
                .flatMap(process -> decipherProcessorList.stream().filter(p -> p.canProcess(cipheredPassword)).findFirst())
                .isPresent();
    }

    /**
     * The element gets text only when some processor claims the value. An unmatched value leaves
     * the element unchanged.
     */
    public void processCipheredValue(final String pwPropertyCipheredValue, final Element rootElement) {
        String decipheredPropertyValue = getDeCipheredPropertyValue(pwPropertyCipheredValue);
        if (null != decipheredPropertyValue) {
            rootElement.addText(decipheredPropertyValue);
        }
    }

    /**
     * Uses the first matching processor's getDecipheredPropertyValue, which for AESProcessor only
     * strips the "AES-" prefix and does not decrypt.
     */
    private String getDeCipheredPropertyValue(final String encryptedValue) {
        return decipherProcessorList.stream()
                .filter(processor -> processor.canProcess(encryptedValue))
                .findFirst()
                .map(processor -> processor.getDecipheredPropertyValue(encryptedValue))
                .orElse(null);
    }


}
