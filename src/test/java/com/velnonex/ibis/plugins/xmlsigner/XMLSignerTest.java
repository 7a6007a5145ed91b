package com.velnonex.ibis.plugins.xmlsigner;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.plugins.TestKeys;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Signs a message with a private and public key, then verifies it with the public key, as the wizard stores the keys. */
class XMLSignerTest {

    private static String key(String pem) {
        return new String(Encoder.encode(pem.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII);
    }

    @Test
    void signedMessageVerifiesAndATamperedOneDoesNot() throws Exception {
        TestKeys keys = new TestKeys("Signer");
        IBISPropertyHandler sign = new IBISPropertyHandler();
        sign.setProperty("xml.sign", "true");
        sign.setProperty("xml.private.key", key(TestKeys.pem(keys.keys.getPrivate())));
        sign.setProperty("xml.public.key", key(TestKeys.pem(keys.keys.getPublic())));
        String signed = EngineRun.run(XMLSigner.class, sign, null, "<order><id>1</id></order>".getBytes(StandardCharsets.UTF_8)).text();
        assertTrue(signed.contains("<order><id>1</id><Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"), signed);

        IBISPropertyHandler verify = new IBISPropertyHandler();
        verify.setProperty("xml.verify", "true");
        verify.setProperty("xml.public.key", key(TestKeys.pem(keys.keys.getPublic())));
        String verified = EngineRun.run(XMLSigner.class, verify, null, signed.getBytes(StandardCharsets.UTF_8)).text();
        assertTrue(verified.contains("<id>1</id>"), verified);
        String tampered = signed.replace("<id>1</id>", "<id>2</id>");
        Exception refused = assertThrows(Exception.class, () -> EngineRun.run(XMLSigner.class, verify, null, tampered.getBytes(StandardCharsets.UTF_8)));
        assertTrue(refused.getMessage().contains("XMlSignVerifyInvalidSignature"), refused.getMessage());
    }
}
