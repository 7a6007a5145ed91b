package com.velnonex.ibis.plugins.xmlsigner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public class XMLSignerPublicKeyHandler {

  /**
   * Parse the given public key for the verify operation
   * 
   * @param keyBytes
   *        - public-key-bytes
   * @return the content of the public key PEM
   */
  protected byte[] parsePublicPEMFile(byte[] keyBytes) throws IOException {
    // Reads only the first PEM block and returns its DER content whatever its type label is.
    try (PemReader reader = new PemReader(new InputStreamReader(new ByteArrayInputStream(keyBytes)))) {
      // PEMParser cannot be used here as it doesn't support all kind of PEM
      // like: X.509 Public Key which has PEM type "PUBLIC KEY"
      PemObject pemObject = reader.readPemObject();
      if (null != pemObject) {
        return pemObject.getContent();
      }
    }

    // Returns an empty array when no PEM block is found, e.g. for raw DER or empty input.
    return new byte[0];
  }

  /**
   *
   * @param signatureAlgorithm
   *        Signature Algorithm
   * @param keyBytes
   *        Public Key Bytes
   * @return {@link PublicKey}
   * @throws InvalidKeySpecException
   *         In Case of Invalid Key
   * @throws NoSuchAlgorithmException
   *          If Algorithm is not supported
   */
  protected PublicKey getPublicKey(String signatureAlgorithm, byte[] keyBytes) throws InvalidKeySpecException,
      NoSuchAlgorithmException {
    // Expects a DER SubjectPublicKeyInfo, which is the content of a "PUBLIC KEY" PEM block.
    EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(keyBytes);
    KeyFactory keyFactory = KeyFactory.getInstance(signatureAlgorithm);
    return keyFactory.generatePublic(encodedKeySpec);
  }
}
