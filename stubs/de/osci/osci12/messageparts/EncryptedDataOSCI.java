// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// a content container encrypted for a reader: the container's data under a fresh AES key (CBC), the key wrapped with
// the reader's certificate (RSA-OAEP).
package de.osci.osci12.messageparts;

import de.osci.osci12.encryption.OSCICipherException;
import de.osci.osci12.roles.Reader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedDataOSCI {
    private final String algorithm;
    private ContentContainer container;
    private byte[] wrappedKey;
    private byte[] iv;
    private byte[] cipherText;

    public EncryptedDataOSCI(String algorithm, ContentContainer container) {
        this.algorithm = algorithm;
        this.container = container;
    }

    public String getAlgorithm() { return algorithm; }

    public void encrypt(Reader reader) throws OSCICipherException {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // Only the key size is read from the algorithm string: a name containing aes256 or
            // aes192 gives a 256- or 192-bit key, and any other name gives a 128-bit AES key in
            // CBC mode, whereas the OSCI library encrypts with the cipher its algorithm identifier
            // names.
            generator.init(algorithm != null && algorithm.contains("aes256") ? 256 : algorithm != null && algorithm.contains("aes192") ? 192 : 128);
            SecretKey key = generator.generateKey();
            iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            cipherText = aes.doFinal(serialize(container));
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            rsa.init(Cipher.WRAP_MODE, reader.getCipherCertificate().getPublicKey());
            wrappedKey = rsa.wrap(key);
            container = null;
        } catch (GeneralSecurityException | IOException e) {
            throw new OSCICipherException("Cannot encrypt the content container", e);
        }
    }

    public ContentContainer decrypt(Reader reader) throws OSCICipherException {
        if (container != null) return container;
        try {
            java.security.Key key = reader.getDecrypter().unwrap(wrappedKey, "AES");
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            return deserialize(aes.doFinal(cipherText));
        } catch (GeneralSecurityException | IOException e) {
            throw new OSCICipherException("Cannot decrypt the content container", e);
        }
    }

    /**
     * The container is packed into this stub's own binary layout, not into the XML Encryption
     * structure the OSCI library writes, so only deserialize below can read the cipher text back.
     */
    private static byte[] serialize(ContentContainer c) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeText(out, c.getRefID());
        out.writeInt(c.getContents().size());
        for (Content content : c.getContents()) {
            writeText(out, content.getRefID());
            out.writeBoolean(content.getAttachment() != null);
            if (content.getAttachment() != null) {
                writeText(out, content.getAttachment().getCipherAlgorithm());
                byte[] data = content.getAttachment().bytes();
                out.writeInt(data.length);
                out.write(data);
            } else {
                writeText(out, content.getContentData());
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static ContentContainer deserialize(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ContentContainer c = new ContentContainer();
        c.setRefID(readText(in));
        for (int i = in.readInt(); i > 0; i--) {
            String refID = readText(in);
            Content content;
            if (in.readBoolean()) {
                String cipher = readText(in);
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                content = new Content(new Attachment(new ByteArrayInputStream(bytes), refID, cipher));
            } else {
                content = new Content(readText(in));
            }
            content.setRefID(refID);
            c.addContent(content);
        }
        return c;
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) out.writeUTF(text);
    }

    private static String readText(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
