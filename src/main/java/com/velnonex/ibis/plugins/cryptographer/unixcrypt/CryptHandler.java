/*
 * Plugs the Unix crypt hash into the simple cryptographer handlers. handle reads the whole input
 * stream as the password, hashes it with the salt from the property handler and writes the ASCII
 * result to the output stream. handle closes both streams on every path, so callers must not use
 * them afterwards.
 */
package com.velnonex.ibis.plugins.cryptographer.unixcrypt;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.cryptographer.SimpleCryptographerHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.codec.digest.UnixCrypt;
import org.apache.commons.io.IOUtils;

/**
 * Hashes the input message (the password) with the traditional DES based Unix crypt(3). The salt
 * is taken from the property "Crypt.Salt" (two characters of [a-zA-Z0-9./]); without it a random
 * salt is used. The output is the 13 character crypt string, salt first.
 */
public class CryptHandler implements SimpleCryptographerHandler {

    /**
     * Property key read by handle; a null or empty value selects the unsalted crypt variant.
     */
    static final String CRYPT_SALT = "Crypt.Salt";

    private static final IBISTracer TRACER = IBISTracer.getTracer(CryptHandler.class);

    @Override
    public String getType() {
        return "UnixCrypt";
    }

    @Override
    public Optional<Class<? extends ModuleEditorWizardBasePanel>> getWizardPanelClass() {
        return Optional.empty();
    }

    @Override
    public String getTitleMessageKey() {
        return "CryptographerCryptTitle";
    }

    @Override
    public void handle(InputStream inputMessage, OutputStream outputMessage, IBISPropertyHandler propertyHandler)
            throws VelnonexException {
        TRACER.debug("execute Unix crypt");
        try {
            // The whole stream is buffered, so the password is the complete input, including any
            // trailing line break.
            byte[] password = IOUtils.toByteArray(inputMessage);
            String salt = propertyHandler.getProperty(CRYPT_SALT);
            // Without a salt, commons-codec draws a random one, so the same password hashes
            // differently on each call.
            String hash = salt == null || salt.isEmpty() ? UnixCrypt.crypt(password) : UnixCrypt.crypt(password, salt);
            outputMessage.write(hash.getBytes(StandardCharsets.US_ASCII));
            outputMessage.flush();
        } catch (Exception ex) {
            // Any exception from reading, hashing or writing is wrapped as InternalPluginError
            // with this plugin label.
            throw new VelnonexException("InternalPluginError", ex, "Cryptographer - Unix crypt");
        } finally {
            // In finally, so both streams are closed after a failure too; errors on close are
            // ignored.
            IOUtils.closeQuietly(inputMessage);
            IOUtils.closeQuietly(outputMessage);
        }
    }
}
