/*
 * Static wiring for CipherDecipherService. It builds one shared processor list, one cipher
 * processor and the DESede fallback. All of these share one SecureRandom and one
 * Base64CipherDecryptor.
 */
package com.velnonex.ibis.utils.cipherdecipher;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

final class CipherDecipherHandlerConfiguration {

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private static final AESGCMProcessor AESGCM_PROCESSOR = new AESGCMProcessor(SECURE_RANDOM);
    private static final Base64CipherDecryptor BASE_64_CIPHER_DECRYPTOR = new Base64CipherDecryptor();
    /**
     * Must stay declared after the fields above. Static initialisers run in textual order, so
     * moving it up would put null entries into the list.
     */
    private static final List<DecipherProcessor> DECIPHER_PROCESSOR_LIST = registerDecipherProcessors();

    private CipherDecipherHandlerConfiguration() {

    }

    static List<DecipherProcessor> getDecipherProcessors() {
        return DECIPHER_PROCESSOR_LIST;
    }

    private static List<DecipherProcessor> registerDecipherProcessors() {
        List<DecipherProcessor> cipherProcessorList = new ArrayList<>();
        // add standard implementation
        cipherProcessorList.add(AESGCM_PROCESSOR);
        cipherProcessorList.add(new AESProcessor(BASE_64_CIPHER_DECRYPTOR));
        return cipherProcessorList;
    }

    static CipherProcessor getCipherProcessor() {
        return AESGCM_PROCESSOR;
    }

    static DESedeProcessor getFallBackProcessor() {
        // Returns a new instance on every call. It is cheap because it holds only the shared
        // decryptor.
        return new DESedeProcessor(BASE_64_CIPHER_DECRYPTOR);
    }
}
