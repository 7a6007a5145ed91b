/*
 * Checks the IBISSMIME plugin in four directions: encrypt, decrypt, sign and verify. Each run is
 * configured the way the S/MIME panel stores its keys. The helper run builds a one-entry JKS
 * keystore in memory and stores it Base64-encoded in the module. It adds the alias and password,
 * plus the certificate encoded by Encoder, so a single key pair serves as both recipient and
 * signer. Each operation is a separate EngineRun; the output bytes of one run become the input of
 * the next.
 */
package com.velnonex.ibis.plugins.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.plugins.TestKeys;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** Encrypts and decrypts, signs and verifies a MIME part, keys as the S/MIME panel stores them (keystore and certificate data). */
class IBISSMIMETest {
    /**
     * A minimal MIME entity: one header, the empty line that ends the headers, and a plain-text
     * body with "&", so the test can search for the body text in the output.
     */
    private static final String PART = "Content-Type: text/plain; charset=UTF-8\r\n\r\nOrder 4711 & more\r\n";

    private static EngineRun run(TestKeys keys, String option, byte[] input, String... moreOptions) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        // Loading with null creates an empty keystore in memory instead of reading one from a
        // file.
        store.load(null, null);
        // The private key is stored under alias "me" together with its certificate chain. "secret"
        // is both the entry password and, below, the store password.
        store.setKeyEntry("me", keys.keys.getPrivate(), "secret".toCharArray(), new Certificate[] { keys.certificate });
        ByteArrayOutputStream jks = new ByteArrayOutputStream();
        store.store(jks, "secret".toCharArray());
        IBISPropertyHandler module = new IBISPropertyHandler();
        // Each operation is enabled by setting its option flag to "true". Extra flags such as
        // signature removal are added the same way.
        module.setProperty(option, "true");
        for (String more : moreOptions) {
            module.setProperty(more, "true");
        }
        module.setProperty(IBISSMIME.SMIME_OPTION_KEYSTORE_DATA, Base64.getEncoder().encodeToString(jks.toByteArray()));
        module.setProperty(IBISSMIME.SMIME_OPTION_KEYSTORE_ALIAS, "me");
        module.setProperty(IBISSMIME.SMIME_OPTION_KEYSTORE_ALIAS_PWD, "secret");
        module.setProperty(IBISSMIME.SMIME_OPTION_CERTIFICATE_DATA,
                new String(Encoder.encode(keys.certificate.getEncoded()), StandardCharsets.US_ASCII));
        // No workflow variables are passed in; the result's variables are read where the plugin
        // sets IS_SMIME_SIGNED.
        return EngineRun.run(IBISSMIME.class, module, null, input);
    }

    @Test
    void encryptThenDecryptAndSignThenVerify() throws Exception {
        TestKeys keys = new TestKeys("Mail");
        byte[] encrypted = run(keys, IBISSMIME.SMIME_OPTION_ENCRYPT, PART.getBytes(StandardCharsets.UTF_8)).output.toByteArray();
        String envelope = new String(encrypted, StandardCharsets.US_ASCII);
        // The output must be labelled as enveloped data and must not contain the plaintext body.
        assertTrue(envelope.contains("smime-type=enveloped-data") && !envelope.contains("Order 4711"), envelope);
        // Decrypting the envelope with the same keystore has to restore the original body text.
        assertTrue(run(keys, IBISSMIME.SMIME_OPTION_DECRYPT, encrypted).text().contains("Order 4711 & more"));

        byte[] signed = run(keys, IBISSMIME.SMIME_OPTION_SIGN, PART.getBytes(StandardCharsets.UTF_8)).output.toByteArray();
        EngineRun verified = run(keys, IBISSMIME.SMIME_OPTION_VERIFY, signed);
        assertTrue(verified.text().contains("Order 4711 & more"));
        // A successful verification has to set IS_SMIME_SIGNED to "true" in the returned
        // variables.
        assertEquals("true", verified.variables().getProperty(IBISSMIME.IS_SMIME_SIGNED));

        // Changing one digit in the signed body after signing breaks the signature, so
        // verification must throw.
        byte[] tampered = new String(signed, StandardCharsets.US_ASCII).replace("Order 4711", "Order 4712").getBytes(StandardCharsets.US_ASCII);
        assertThrows(Exception.class, () -> run(keys, IBISSMIME.SMIME_OPTION_VERIFY, tampered));
    }

    @Test
    void verifyWithSignatureRemovalWritesTheWorkflowVariablesOnce() throws Exception {
        TestKeys keys = new TestKeys("Mail");
        byte[] signed = run(keys, IBISSMIME.SMIME_OPTION_SIGN, PART.getBytes(StandardCharsets.UTF_8)).output.toByteArray();
        // Verification combined with SMIME_OPTION_SIGN_REMOVE still has to yield the body text.
        EngineRun verified = run(keys, IBISSMIME.SMIME_OPTION_VERIFY, signed, IBISSMIME.SMIME_OPTION_SIGN_REMOVE);
        assertTrue(verified.text().contains("Order 4711 & more"));
        // The second property output stream holds the XML properties the plugin wrote out.
        String written = verified.propertyOutputs[1].toString(StandardCharsets.UTF_8);
        // The first and last positions of "<Properties" are equal, so a second properties block
        // written after the first would fail this check.
        assertEquals(written.indexOf("<Properties"), written.lastIndexOf("<Properties"), written);
        assertEquals("true", verified.variables().getProperty(IBISSMIME.IS_SMIME_SIGNED));
    }
}
