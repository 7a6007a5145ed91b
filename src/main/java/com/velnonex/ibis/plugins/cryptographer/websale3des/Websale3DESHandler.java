/*
 * Encrypts or decrypts a whole stream with Triple DES in CBC mode through the BouncyCastle
 * provider, using a key derived from the configured password by MD5 and an all-zero IV. handle
 * reads the subtype property to pick the direction. Encryption prepends one zero block to the
 * plaintext, and decryption strips those first eight bytes again. Both directions buffer the
 * entire input in memory and close the output stream when done. If the subtype is neither value,
 * nothing is written.
 */
package com.velnonex.ibis.plugins.cryptographer.websale3des;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.cryptographer.SimpleCryptographerHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * Class to encrypt / decrypt with the Websale 3DES scheme
 * (MD5 of the password as key, zero IV, leading null block).
 */
public class Websale3DESHandler implements SimpleCryptographerHandler {

	/**
	 * The wizard panel stores this value under the Type key, and getType returns it.
	 */
	static final String TYPE = "WEBSALE_3DES";

	private static final IBISTracer TRACER = IBISTracer.getTracer(Websale3DESHandler.class);
    private static final byte[] nullByteBlock = { 0, 0, 0, 0, 0, 0, 0, 0 };

	@Override
	public void handle(InputStream is, OutputStream os, IBISPropertyHandler myPH) throws VelnonexException {
        TRACER.debug("execute websale 3des extension");

        try {
            String password = myPH.getProperty(Websale3DESPropertyKeys.PASSWORD, "");
            Digest digest = new MD5Digest();
            byte[] keyData = new byte[16];
            // The password is encoded with the platform default charset, so the derived key
            // depends on that charset. MD5 fills all 16 bytes of keyData, which DESede takes as a
            // two-key Triple DES key.
            digest.update(password.getBytes(), 0, password.getBytes().length);
            digest.doFinal(keyData, 0);
            SecretKey key = new SecretKeySpec(keyData, "DESede/CBC/ISO10126Padding");
            Cipher cipher = javax.crypto.Cipher.getInstance("DESede/CBC/ISO10126Padding", "BC");
            if (myPH.isProperty(Websale3DESPropertyKeys.SUBTYPE, Websale3DESPropertyKeys.SUBTYPE_ENCRYPT)) {
                TRACER.debug("Encrypt");
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(
                        nullByteBlock));
                CipherOutputStream cOut = new CipherOutputStream(os, cipher);
                // Example: 100 input bytes become 108 with the leading block, and ISO 10126
                // padding rounds them up to 112 bytes of ciphertext. Closing cOut writes that
                // final padded block and also closes os.
                cOut.write(nullByteBlock);
                cOut.write(IBISUtilsHandler.readStream(is).toByteArray());
                cOut.close();
                os.flush();
                os.close();
            } else if (myPH.isProperty(Websale3DESPropertyKeys.SUBTYPE, Websale3DESPropertyKeys.SUBTYPE_DECRYPT)) {
                TRACER.debug("Decrypt");
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(
                        nullByteBlock));
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                CipherOutputStream cOut = new CipherOutputStream(bOut, cipher);
                cOut.write(IBISUtilsHandler.readStream(is).toByteArray());
                cOut.close();
                // skip the leading null block written on encryption
                os.write(bOut.toByteArray(), 8, bOut.toByteArray().length - 8);
                os.flush();
                os.close();
            }


        } catch (Exception ex) {
            throw new VelnonexException("InternalPluginError", ex, "Cryptographer - Websale 3DES");
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Optional<Class<? extends ModuleEditorWizardBasePanel>> getWizardPanelClass() {
        return Optional.of(Websale3DESWizardPanel.class);
    }

    @Override
    public String getTitleMessageKey() {
        return "CryptographerWebsale3DESTitle";
    }
}
