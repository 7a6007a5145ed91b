package com.velnonex.ibis.plugins.cryptographer.hmac;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.cryptographer.SimpleCryptographerHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.io.MacOutputStream;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Implements a cryptographer plugin for HMAC message signatures.<br/>
 * HMAC is essentially an H(key, message) function.<br/>
 * H is a hash function and the key has to be padded to a certain length specific to the hash function (mostly 512 bits).<br/>
 * <br/>
 * <pre>
 *      1. extend key with zero bytes to fit the digests required input block size<br/>
 *      2. XOR every byte of the key with 0x36<br/>
 *      3. add the original message to the end of the key<br/>
 *      4. hash the extended key (complete input of step 3) with H<br/>
 *      5. XOR every byte of the padded key from step 1. with 0x5C<br/>
 *      6. add the hash from step 4. to the end of the extended key from step 5.<br/>
 *      7. hash again (complete input of step 6.) with H<br/>
 *      8. output is the hash from step 7.<br/>
 * </pre>
 * <br/>
 * Uses the Bouncy Castle implementations HMac and MacOutputStream.<br/>
 */
public class MACHandler implements SimpleCryptographerHandler {

    private static final IBISTracer TRACER = IBISTracer.getTracer(MACHandler.class);

    @Override
    public String getType() {
        return "HMAC";
    }

    @Override
    public Optional<Class<? extends ModuleEditorWizardBasePanel>> getWizardPanelClass() {
        return Optional.of(MACWizardPanel.class);
    }

    @Override
    public String getTitleMessageKey() {
        return "CryptographerMACTitle";
    }

    /**
     * Produces the raw MAC bytes, not Base64 or hex, from the key, key encoding and digest
     * properties. Any failure is rethrown as VelnonexException. Both streams are closed in every
     * case, so callers cannot reuse them afterwards.
     */
    @Override
    public void handle(InputStream messageInputStream, OutputStream signatureOutputStream, IBISPropertyHandler propertyHandler)
            throws VelnonexException {
        TRACER.debug("execute HMAC");
        try {
            KeyParameter keyParameter = readKey(propertyHandler.getProperty(MACPropertyKeys.HMAC_KEY),
                    propertyHandler.getProperty(MACPropertyKeys.HMAC_KEY_ENCODING));
            Digest digest = DigestFactory.createDigestClass(propertyHandler.getProperty(MACPropertyKeys.HMAC_DIGEST));

            byte[] signature = signMessage(messageInputStream, keyParameter, digest);

            // The length equals the digest output size, for example 32 bytes for SHA256 or 64 for
            // SHA512.
            signatureOutputStream.write(signature);
            signatureOutputStream.flush();
        } catch (Exception ex) {
            throw new VelnonexException("InternalPluginError", ex, "Cryptographer - HMAC");
        } finally {
            IOUtils.closeQuietly(messageInputStream);
            IOUtils.closeQuietly(signatureOutputStream);
        }
    }

    /**
     * A new HMac is built for each message, so no state carries over between calls. getMac must
     * come after the full copy, because it finalizes over everything written to the stream.
     */
    private byte[] signMessage(InputStream messageInputStream, KeyParameter key, Digest digest) throws IOException {
        HMac hmac = new HMac(digest);
        hmac.init(key);
        try (MacOutputStream mos = new MacOutputStream(hmac)) {
            IOUtils.copy(messageInputStream, mos);
            return mos.getMac();
        }
    }

    /**
     * A null key is rejected here, before any decoding.
     */
    private KeyParameter readKey(String keyString, String encoding) {
        if (keyString == null) {
            throw new IllegalArgumentException("HMAC key is null.");
        }
        var binaryKey = decodeKey(keyString, parseEncodingBackwardsCompatible(encoding));
        return new KeyParameter(binaryKey);
    }

    /**
     * The rethrown message names only the encoding and drops the cause, so the key text never
     * appears in errors or traces.
     */
    private byte[] decodeKey(String keyString, DataEncodingType encodingType) {
        try {
            return switch (encodingType) {
                // Always UTF-8, even when an older configuration stored a different charset name.
                case PLAINTEXT -> keyString.getBytes(StandardCharsets.UTF_8);
                case BASE64 -> Base64.getDecoder().decode(keyString);
                case HEX -> Hex.decodeHex(keyString);
            };
        } catch (DecoderException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Could not parse given key with encoding [" + encodingType.name() + "].");
        }
    }

    // older configurations stored a charset name here, which means a plain text key
    private DataEncodingType parseEncodingBackwardsCompatible(String encoding) {
        // Charset names are checked before enum names, so a value such as "UTF-8" or "ISO-8859-1"
        // maps to PLAINTEXT. A null encoding makes isSupported throw before the enum lookup.
        if (Charset.isSupported(encoding))
            return DataEncodingType.PLAINTEXT;

        try {
            // Enum names are case-sensitive, so "base64" is rejected.
            return DataEncodingType.valueOf(encoding);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Binary key encoding not supported: [" + encoding + "].");
        }
    }
}
