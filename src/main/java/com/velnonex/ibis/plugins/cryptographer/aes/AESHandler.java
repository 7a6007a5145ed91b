/*
 * Encrypts or decrypts a whole stream with AES in ECB mode with PKCS5 padding, driven by the
 * properties that the wizard panel saves. handle reads the settings and rejects raw passwords of
 * the wrong length, then branches on the subtype. Encryption reads all input, encrypts it and
 * writes the result as raw bytes, Base64 or uppercase hex; decryption first decodes its input the
 * same way, then decrypts it. Both helpers build the key identically, from the password's UTF-8
 * bytes or from its MD5 digest, so data only decrypts with the same password, key length and
 * digest flag. Every failure leaves as a VelnonexException.
 */
package com.velnonex.ibis.plugins.cryptographer.aes;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.cryptographer.SimpleCryptographerHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Optional;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * The Cryptographer action implementation
 */
public class AESHandler implements SimpleCryptographerHandler {

    private static final IBISTracer TRACER = IBISTracer.getTracer(AESHandler.class);

    /**
     * Padding always adds 1 to 16 bytes, so 5 plaintext bytes give 16 ciphertext bytes and exactly
     * 16 plaintext bytes give 32.
     */
    private static final String PKCS_5_PADDING = "AES/ECB/PKCS5Padding";

    /* The type id */
    static final String TYPE = "AES";
  /**
   * Everything thrown inside the try is caught at the end and rethrown as one
   * "InternalPluginError" VelnonexException with the cause attached, and that includes the
   * key-length checks below.
   */
  @Override
  public void handle(InputStream inputStream, OutputStream outputStream, IBISPropertyHandler myPH) throws VelnonexException {

    TRACER.debug("execute aes extension");
    try {
      // encryption properties
        String password = myPH.getProperty(AESPropertyKeys.PASSWORD, "");
        String aesKeyLength = myPH.getProperty(AESPropertyKeys.AES_KEY_LENGTH, AESCryptoConstants.AES_128);
        String ioType = myPH.getProperty(AESPropertyKeys.AES_IO_TYPE, "UTF-8");
        // Defaults to true, as the wizard does: it checks the digest box when this property is
        // absent.
        boolean isMsgDigest = myPH.getBoolProperty(AESPropertyKeys.IS_AES_MESSAGE_DIGEST, true);

        // Without the digest, the password itself becomes the AES key, so its length must fit the
        // cipher: 32 for AES-256 and 16 for AES-128. With the digest any length passes. The check
        // counts characters of the string.
        if (AESCryptoConstants.AES_256.equals(aesKeyLength) && password.length() != 32
                && !isMsgDigest) {
            throw new VelnonexException("Key length for AES-256 must be 32 bytes.");
        }
        if (AESCryptoConstants.AES_128.equals(aesKeyLength) && password.length() != 16
                && !isMsgDigest) {
            throw new VelnonexException("Key length for AES-128 must be 16 bytes.");
        }

      // Only ENCRYPT and DECRYPT are handled. Any other subtype writes nothing and leaves the
      // output stream open.
      if (myPH.isProperty(AESPropertyKeys.SUBTYPE, AESCryptoConstants.SUBTYPE_ENCRYPT)) {

          byte[] cipher = encryptECB(inputStream, password, aesKeyLength, isMsgDigest);

          if (AESCryptoConstants.AES_IOTYPE_UTF8.equals(ioType)) {
              // In UTF8 mode the ciphertext bytes are written unchanged, with no text encoding
              // applied.
              outputStream.write(cipher);
          } else if (AESCryptoConstants.AES_IOTYPE_BASE64.equals(ioType)) {
              String base64 = Base64.getEncoder().encodeToString(cipher);
              outputStream.write(base64.getBytes());
          } else {
              // HEX and any unrecognised io type end up here. Each byte becomes two uppercase
              // digits because Formatter treats a Byte as unsigned 8-bit, so -1 prints as FF. 16
              // cipher bytes give 32 characters.
              StringBuilder sb = new StringBuilder();
              for (byte b : cipher) {
                sb.append(String.format("%02X", b));
              }
              outputStream.write(sb.toString().getBytes());
          }
        
          outputStream.flush();
          // The handler closes the output itself, so the caller cannot append to it afterwards.
          outputStream.close();

      } else if (myPH.isProperty(AESPropertyKeys.SUBTYPE, AESCryptoConstants.SUBTYPE_DECRYPT)) {
          
          // The input is decoded with the same io type as on encryption, so ciphertext must be
          // supplied in the encoding it was written in.
          byte[] originalMessage = null;
          if (AESCryptoConstants.AES_IOTYPE_UTF8.equals(ioType)) {
          // The raw bytes go straight to the cipher, whose length must be a multiple of 16 for
          // unpadding to succeed.
          originalMessage = decryptECB(IBISUtilsHandler.readStream(inputStream).toByteArray(), password, aesKeyLength, isMsgDigest);
          } else if (AESCryptoConstants.AES_IOTYPE_BASE64.equals(ioType)) {
            // "\\A" matches only the start of input, so the scanner returns the whole stream as a
            // single token. An empty stream gives an empty string.
            Scanner s = new Scanner(inputStream).useDelimiter("\\A");
            String base64 = s.hasNext() ? s.next() : "";

            // The basic Base64 decoder rejects characters outside its alphabet, including line
            // breaks, with an IllegalArgumentException that the outer catch wraps.
            originalMessage = decryptECB(Base64.getDecoder().decode(base64), password, aesKeyLength, isMsgDigest);
          } else {
            Scanner s = new Scanner(inputStream).useDelimiter("\\A");
            String hex = s.hasNext() ? s.next() : "";

            // decodeHex accepts upper- or lowercase digits and throws on an odd count, so "0A1"
            // fails.
            originalMessage =  decryptECB(Hex.decodeHex(hex.toCharArray()), password, aesKeyLength, isMsgDigest);
          }

          outputStream.write(originalMessage );
          outputStream.flush();
          outputStream.close();
      }

    } catch (Exception ex) {
      throw new VelnonexException("InternalPluginError", ex, "Cryptographer - aes");
    }
  }


    /**
     * Encrypts a message using ECB mode (each block encrypted with the same
     * key).
     *
     * @param inputStream the message to encrypt
     * @param key the password used as key or as digest input
     * @param aesKeyLength the AES key length
     * @param isMsgDigest whether the key is derived by MD5 digest
     * @return the encrypted bytes
     * @throws VelnonexException
     */
    private byte[] encryptECB(InputStream inputStream, final String key, final String aesKeyLength,
                               boolean isMsgDigest) throws VelnonexException {
        try {
            byte[] keyData;
            // The password's UTF-8 bytes are used directly as the key; handle has already checked
            // their count.
            if(!isMsgDigest)
            {
                keyData = key.getBytes("UTF-8");
            }
            else
            {
                Digest digest = new MD5Digest();
                // The buffer is sized by the chosen key length, 32 for AES-256 and 16 otherwise.
                // doFinal writes MD5's 16-byte result into it from offset 0.
                if (AESCryptoConstants.AES_256.equals(aesKeyLength))
                    keyData = new byte[32];
                else
                    keyData = new byte[16];

                digest.update(key.getBytes(), 0, key.getBytes().length);
                digest.doFinal(keyData, 0);
            }
            final SecretKeySpec skeySpec = new SecretKeySpec(keyData, "AES");
            // "BC" names the Bouncy Castle provider, which must be registered with the JCA.
            // Otherwise getInstance throws NoSuchProviderException, which is wrapped below.
            Cipher cipher = Cipher.getInstance(PKCS_5_PADDING, "BC");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            // The entire input is read into memory and encrypted in one doFinal call.
            return cipher.doFinal(IBISUtilsHandler.readStream(inputStream).toByteArray());

        } catch (Exception ex) {
            throw new VelnonexException("InternalPluginError", ex, "Cryptographer - Issue in aes encryption");
        }

    }
  /**
   * Decrypts a message using ECB mode (each block decrypted with the same
   * key).
   *
   * @param key the key to be used for decryption
   *
   * @return the decrypted bytes
   * @throws VelnonexException
   */
  private byte[] decryptECB(byte[] cipherMessage, String key, String aesKeyLength, boolean isMsgDigest) throws VelnonexException {

        try {
            byte[] keyData;
            // Key derivation must stay identical to encryptECB, or data encrypted there cannot be
            // decrypted here. Any change belongs in both places.
            if (!isMsgDigest) {
                keyData = key.getBytes("UTF-8");
            } else {
                Digest digest = new MD5Digest();
                if (AESCryptoConstants.AES_256.equals(aesKeyLength)) {
                    keyData = new byte[32];
                } else {
                    keyData = new byte[16];
                }

                digest.update(key.getBytes(), 0, key.getBytes().length);
                digest.doFinal(keyData, 0);
            }
            final SecretKeySpec skeySpec = new SecretKeySpec(keyData, "AES");
            Cipher cipher = Cipher.getInstance(PKCS_5_PADDING, "BC");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            // doFinal strips the PKCS5 padding. Any failure, such as bad padding, is wrapped
            // below.
            return cipher.doFinal(cipherMessage);

    } catch (Exception ex) {
      throw new VelnonexException("InternalPluginError", ex, "Cryptographer - Issue in aes encryption");
    }

  }

  @Override
  public String getType() {
    // The wizard stores this same value under the Type property when it saves.
    return TYPE;
  }

  @Override
  public Optional<Class<? extends ModuleEditorWizardBasePanel>> getWizardPanelClass() {
    // Links this handler to the panel that edits its properties.
    return Optional.of(AESWizardPanel.class);
  }

  @Override
  public String getTitleMessageKey() {
    return "CryptographerAESTitle";
  }
}
