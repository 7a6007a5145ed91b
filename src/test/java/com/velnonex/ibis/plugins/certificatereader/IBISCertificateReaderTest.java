/*
 * Runs the certificate reader plugin on PEM input and checks the XML description it returns, after
 * a licence check start that runs once for the class. One test joins two generated certificates
 * into one PEM stream and expects both subject names in the output. It also expects text holding
 * no certificate to be refused. The other test reads a stored PEM resource and checks the exact
 * wording of key usage and subject alternative names.
 */
package com.velnonex.ibis.plugins.certificatereader;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.plugins.TestKeys;
import com.velnonex.ibis.server.BehindLicenceCheck;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IBISCertificateReaderTest {

    @BeforeAll
    static void start() throws Exception {
        BehindLicenceCheck.start();
    }

    @Test
    void describesEachCertificateOfAPemChain() throws Exception {
        // Plain concatenation of two PEM blocks, read as one input that holds two certificates.
        String pem = new TestKeys("Alice").pem() + new TestKeys("Bob").pem();
        String xml = EngineRun.run(IBISCertificateReader.class, new IBISPropertyHandler(), null, pem.getBytes(StandardCharsets.US_ASCII)).text();
        assertTrue(xml.contains("CN=Alice") && xml.contains("CN=Bob"), xml);
        assertThrows(VelnonexException.class, () -> EngineRun.run(IBISCertificateReader.class, new IBISPropertyHandler(), null,
                "no certificate".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void namesKeyUsageAndSubjectAlternativeNames() throws Exception {
        // The resource name is resolved relative to this class's package on the test classpath.
        byte[] pem = IBISCertificateReaderTest.class.getResourceAsStream("carol.pem").readAllBytes();
        String xml = EngineRun.run(IBISCertificateReader.class, new IBISPropertyHandler(), null, pem).text();
        assertTrue(xml.contains("<keyUsage>Digital signature, Key encipherment</keyUsage>") && xml.contains(
                "<subjectAlternativeName>DNS name: carol.example.org, RFC 822 name: carol@example.org</subjectAlternativeName>"), xml);
    }
}
