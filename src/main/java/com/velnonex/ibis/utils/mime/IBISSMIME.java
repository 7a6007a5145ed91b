/*
 * Wraps Bouncy Castle's S/MIME and CMS classes to compress, encrypt, decrypt, sign and verify
 * JavaMail parts. Encryption reads every algorithm choice from an SMIMEKeyHandler, picks an
 * enveloped or authenticated-enveloped generator, adds one recipient generator for the chosen key
 * encryption mode and then builds the content encryptor from the same algorithm string. Decryption
 * parses the part as EnvelopedData first, falls back to AuthEnvelopedData, and returns the first
 * recipient entry the private key can open. The public signPart overloads all reach one of two
 * private builders that share getAlgorithmName, and every verifySignature overload ends in verify.
 * The class is stateless apart from the static tracer.
 */
package com.velnonex.ibis.utils.mime;

import com.velnonex.ibis.common.smime.bukka.SMIMEAuthEnveloped;
import com.velnonex.ibis.common.smime.bukka.SMIMEAuthEnvelopedGenerator;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.KeyAgreeRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.bouncycastle.jcajce.provider.util.DigestFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMECompressed;
import org.bouncycastle.mail.smime.SMIMECompressedGenerator;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;

public class IBISSMIME {

  /**
   * Used for debug traces of digests and recipient ids, and to log each recipient that fails to
   * decrypt.
   */
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISSMIME.class);


  /**
   * The value string is what getAlgorithmName concatenates into a JCA signature name and what
   * convertToSEGDigest switches on. Hyphenated and plain spellings coexist: SHA_256 yields
   * "sha-256", and getAlgorithmName later strips the hyphen.
   */
  public enum Digest {
    SHA1("SHA1"),
    MD5("MD5"),
    SHA224("SHA224"),
    SHA256("SHA256"),
    SHA384("SHA384"),
    SHA512("SHA512"),
    SHA_1("sha-1"),
    SHA_256("sha-256"),
    SHA_512("sha-512");

    private final String value;

    private Digest(String value) {
      this.value = value;
    }

    public String toString() {
      return value;
    }

  }


  /**
   * Switches on the stored value, not the constant, so SHA1 and SHA_1 both map to DIGEST_SHA1, and
   * SHA256 and SHA_256 both map to DIGEST_SHA256. Each current constant has a case; the default
   * only fires for a constant added without one. A null digest throws NullPointerException on
   * digest.value.
   */
  public static String convertToSEGDigest(Digest digest) {
    switch (digest.value) {
      case "SHA1":
        return SMIMESignedGenerator.DIGEST_SHA1;
      case "MD5":
        return SMIMESignedGenerator.DIGEST_MD5;
      case "SHA224":
        return SMIMESignedGenerator.DIGEST_SHA224;
      case "SHA256":
        return SMIMESignedGenerator.DIGEST_SHA256;
      case "SHA384":
        return SMIMESignedGenerator.DIGEST_SHA384;
      case "SHA512":
        return SMIMESignedGenerator.DIGEST_SHA512;
      case "sha-1":
        return SMIMESignedGenerator.DIGEST_SHA1;
      case "sha-256":
        return SMIMESignedGenerator.DIGEST_SHA256;
      case "sha-512":
        return SMIMESignedGenerator.DIGEST_SHA512;
      default:
        throw new IllegalArgumentException("Unsupported digest " + digest);
    }
  }

  /**
   * Produces an application/pkcs7-mime compressed-data part using zlib; decompress below is its
   * inverse.
   */
  public static MimeBodyPart compress(MimeBodyPart bp) throws SMIMEException {
    SMIMECompressedGenerator gen = new SMIMECompressedGenerator();

    return gen.generate(bp, new ZlibCompressor());
  }

  public static MimeBodyPart decompress(MimeBodyPart mp) throws
      CMSException, MessagingException, SMIMEException {
    // Parsing as SMIMECompressed fails if the part is not compressed-data; the expanded bytes are
    // then re-parsed into a new MimeBodyPart.
    SMIMECompressed m = new SMIMECompressed(mp);
    return SMIMEUtil.toMimeBodyPart(m.getContent(new ZlibExpanderProvider()));
  }

  /**
   * msg must be a MimeMessage or a MimeBodyPart; any other type fails with ClassCastException at
   * the final generate call. All algorithm names come from the key handler and may be null.
   */
  public static MimeBodyPart envelopPart(Object msg, SMIMEKeyHandler smimeKeyHandler) throws
      VelnonexException, CertificateEncodingException, CMSException, SMIMEException {
    KeyPair senderKeyPair = smimeKeyHandler.getSenderKeyPair();
    X509Certificate receiverCert = smimeKeyHandler.getReceiverCertificate();
    String algorithm = smimeKeyHandler.getContentEncryptionAlgorithm();
    String keyEncryptionAlg = smimeKeyHandler.getKeyEncryptionAlgorithm();
    String keyDerivationFunction = smimeKeyHandler.getKeyDerivationFunction();
    String keyWrappingAlg = smimeKeyHandler.getKeyWrappingAlgorithm();
    String hashingAlgo = smimeKeyHandler.getSecureHashFunction();

    // The key's algorithm name is lowercased and matched as a substring, so both "DSA" and "ECDSA"
    // keys are refused before any generator is built.
    if(receiverCert.getPublicKey().getAlgorithm().toLowerCase().contains("dsa")) {
      throw new VelnonexException("SMIMECertificateNoDSAAllowed");
    }
    /*
     * Create the generator for creating an smime/encrypted message
     */
    SMIMEEnvelopedGenerator fact = createSMIMEEnvelopedGeneratorForEncryptionAlgorithm(algorithm);

    //check key.
    if(keyEncryptionAlg!=null) {
      // Three key encryption names are recognised; a non-null value other than these adds no
      // recipient generator in this block.
      if(keyEncryptionAlg.equals("RSAES-OAEP")) {
        // A hash of "-select-" is treated like null and falls through to the default OAEP
        // parameters.
        if((hashingAlgo!=null) && (!hashingAlgo.equals("-select-"))) {
          //create the oaep parameter
          int hashAlgoIndex = Arrays.asList(MIMEUtils.SIGNATURE_HASH_ALGO).indexOf(hashingAlgo);
          // SIGNATURE_HASH_ALGO and SIGNATURE_HASH_BC_MAP are parallel arrays; a hash name not in
          // the first gives index -1 and an ArrayIndexOutOfBoundsException here.
          String hashAlgo = MIMEUtils.SIGNATURE_HASH_BC_MAP[hashAlgoIndex];
          // Create AlgorithmIdentifiers for the OAEP parameters.
          // First the hash algorithm...
          AlgorithmIdentifier hashAlgorithm;
          // Hash parameters are encoded as an explicit ASN.1 NULL.
          hashAlgorithm = new AlgorithmIdentifier(DigestFactory.getOID(hashAlgo), DERNull.INSTANCE);

          // ...then MGF1..
          AlgorithmIdentifier maskGenFunction = new AlgorithmIdentifier(
                  PKCSObjectIdentifiers.id_mgf1, hashAlgorithm);

          // ...then PSource.

          RSAESOAEPparams params = new RSAESOAEPparams(hashAlgorithm, maskGenFunction, RSAESOAEPparams.DEFAULT_P_SOURCE_ALGORITHM);
          // The chosen hash is used both as the OAEP digest and inside MGF1, with the default
          // empty-label PSource.
          AlgorithmIdentifier algID = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, params);

          JceKeyTransRecipientInfoGenerator recipientInfoGen = new JceKeyTransRecipientInfoGenerator(receiverCert, algID);
          // Tells the JCE layer which cipher transformation to use for the OAEP OID when wrapping
          // the content key.
          recipientInfoGen.setAlgorithmMapping(PKCSObjectIdentifiers.id_RSAES_OAEP, "RSA/OAEP");
          fact.addRecipientInfoGenerator(recipientInfoGen);

        } else {
          //use the default parameters
          RSAESOAEPparams params = new RSAESOAEPparams();
          // The no-argument RSAESOAEPparams carries the ASN.1 defaults, SHA-1 for the digest and
          // for MGF1.
          AlgorithmIdentifier algID = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, params);

          JceKeyTransRecipientInfoGenerator recipientInfoGen = new JceKeyTransRecipientInfoGenerator(receiverCert, algID);
          recipientInfoGen.setAlgorithmMapping(PKCSObjectIdentifiers.id_RSAES_OAEP, "RSA/OAEP");
          fact.addRecipientInfoGenerator(recipientInfoGen);
        }
      } else if (keyEncryptionAlg.equals("RSAES-PKCS1-v1_5")) {
        // rsaEncryption selects PKCS#1 v1.5 padding for the key transport.
        ASN1ObjectIdentifier rsaOid = PKCSObjectIdentifiers.rsaEncryption;
        AlgorithmIdentifier algID = new AlgorithmIdentifier(rsaOid);

        JceKeyTransRecipientInfoGenerator recipientInfoGen = new JceKeyTransRecipientInfoGenerator(receiverCert, algID);
        fact.addRecipientInfoGenerator(recipientInfoGen);

      } else if (keyEncryptionAlg.equals("ECDH")) {

        // KDF and key-wrap names are resolved to OIDs by MIMEUtils; the sender's key pair becomes
        // the originator key for the agreement with the receiver certificate.
        ASN1ObjectIdentifier keyDerivationFunctionObjIdentifier = MIMEUtils.getKeyDerivationFunctionObjIdentifier(keyDerivationFunction);
        ASN1ObjectIdentifier keyWrappingObjIdentifier = MIMEUtils.getKeyWrappingObjIdentifier(keyWrappingAlg);

        // A fresh BouncyCastleProvider instance is passed, so this path does not depend on the
        // provider being registered globally.
        fact.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(keyDerivationFunctionObjIdentifier,
                senderKeyPair.getPrivate(),
                senderKeyPair.getPublic(),
                keyWrappingObjIdentifier)
                .addRecipient(receiverCert)
                .setProvider(new BouncyCastleProvider()));
      }
    } else {
      // With no key encryption algorithm the generator derives the key transport algorithm from
      // the receiver certificate's public key.
      fact.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
              receiverCert));
    }

    // Built after the recipients are added, from the same algorithm string that chose the
    // generator type.
    OutputEncryptor outputEncryptor = createOutputEncryptor(algorithm);

    // Any object that is not a MimeMessage is cast to MimeBodyPart.
    if(msg instanceof MimeMessage) {
      return fact.generate((MimeMessage)msg, outputEncryptor);
    } else {
      return fact.generate((MimeBodyPart)msg, outputEncryptor);
    }
  }

  /**
   * Algorithms listed in MIMEUtils.SMIME4_ENCRYPTION_ALGORITHMS get the authenticated-enveloped
   * generator; every other value, null included, gets plain EnvelopedData.
   */
  private static SMIMEEnvelopedGenerator createSMIMEEnvelopedGeneratorForEncryptionAlgorithm(
      String encryptionAlgorithm) {
    if(MIMEUtils.SMIME4_ENCRYPTION_ALGORITHMS.contains(encryptionAlgorithm)) {
      return new SMIMEAuthEnvelopedGenerator();
    }
    return new SMIMEEnvelopedGenerator();
  }

  private static OutputEncryptor createOutputEncryptor(String algorithm) throws CMSException {
    JceCMSContentEncryptorBuilder builder;

    // The two AES-CBC constants get explicit key sizes; any other string is taken as a dotted OID,
    // and a string that is not one makes ASN1ObjectIdentifier throw IllegalArgumentException.
    if(SMIMEEnvelopedGenerator.AES256_CBC.equals(algorithm)) {
      builder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC, 256);
    } else if(SMIMEEnvelopedGenerator.AES128_CBC.equals(algorithm)) {
      builder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC, 128);
    } else {
      builder = new JceCMSContentEncryptorBuilder(new ASN1ObjectIdentifier(algorithm));
    }
    // A provider instance rather than the "BC" name, so no global registration is needed to build
    // the encryptor.
    builder.setProvider(new BouncyCastleProvider());
    return builder.build();
  }

  /**
   * A CMSException from the EnvelopedData parse triggers a second parse as AuthEnvelopedData; a
   * CMSException from that second parse propagates. An IllegalArgumentException from either parse
   * is reported as a VelnonexException.
   */
  public static MimeBodyPart exposePart(MimeBodyPart mp,
      PrivateKey privateKey) throws
      VelnonexException, CMSException, MessagingException {
    try {
      try {
        SMIMEEnveloped enveloped = new SMIMEEnveloped(mp);
        return exposePart(enveloped.getRecipientInfos(), privateKey);
      } catch (CMSException e) {
        //try SMIME 4.0
        SMIMEAuthEnveloped authEnveloped = new SMIMEAuthEnveloped(mp);
        return exposePart(authEnveloped.getRecipientInfos(), privateKey);
      }
    } catch (IllegalArgumentException ex) { //message doesn't contain an encrypted part
      throw new VelnonexException("SMIMEMessageContainsNoDecryptedData");
    }
  }

  /**
   * Tries recipient entries in store order and keeps the first content that decrypts; a failure is
   * logged and the next entry is tried. If no entry succeeds, or the store is empty, res stays
   * null and the exception below is thrown.
   */
  private static MimeBodyPart exposePart(RecipientInformationStore recipients,
      PrivateKey privateKey) throws
      VelnonexException {
    Collection<RecipientInformation> recipientInformations = recipients.getRecipients();
    MimeBodyPart res = null;
    for (RecipientInformation recipientInformation : recipientInformations) {
      try {
        Tracer.debug("Check recipientId: " + recipientInformation.getRID());
        // Key-agreement entries need the agreement recipient with a provider instance; all other
        // entries are handled as key transport using the provider name "BC", which must be
        // registered in java.security.Security.
        if(recipientInformation instanceof KeyAgreeRecipientInformation) {
          res = SMIMEUtil.toMimeBodyPart(recipientInformation.getContent(
                  new JceKeyAgreeEnvelopedRecipient(privateKey).setProvider(
                          new BouncyCastleProvider())));
        } else {
          res = SMIMEUtil.toMimeBodyPart(recipientInformation.getContent(
                  new JceKeyTransEnvelopedRecipient(privateKey).setProvider(
                          "BC")));
        }
        // Stops at the first success so later entries, which this key cannot open, are not tried.
        break;

      }  catch (Exception ex) {
        Tracer.log(ex);
      }
    }
    if (res == null) {
      throw new VelnonexException("Unable to expose message. Unable to find correct recipient informations.");
    }
    return res;
  }

  /**
   * Public overloads take micAlgsMap before sigAlg; the private builder takes them in the opposite
   * order.
   */
  public static MimeMultipart signPart(MimeMessage msg,
      PrivateKey myPrivKey, X509Certificate myCert,
      Digest digestAlgorithm, Map<ASN1ObjectIdentifier, String> micAlgsMap, String sigAlg)
      throws SMIMEException, CertificateEncodingException, OperatorCreationException {
    return signPart(msg, myPrivKey, myCert, digestAlgorithm, sigAlg, micAlgsMap);
  }

  /**
   * Same argument reordering, but routes to the builder that drops the CMS algorithm protection
   * attribute.
   */
  public static MimeMultipart signPartWithOutCMSAlogorithmIdentifier(MimeMessage msg,
                                                     PrivateKey myPrivKey, X509Certificate myCert,
                                                     Digest digestAlgorithm, Map<ASN1ObjectIdentifier, String> micAlgsMap, String sigAlg)
          throws SMIMEException, CertificateEncodingException, OperatorCreationException {
    return signPartWithOutCMSAlogorithmIdentifier(msg, myPrivKey, myCert, digestAlgorithm, sigAlg, micAlgsMap);
  }

  public static MimeMultipart signPart(MimeBodyPart mbp,
      PrivateKey myPrivKey, X509Certificate myCert,
      Digest digestAlgorithm, String sigAlg)
      throws SMIMEException, CertificateEncodingException,
      OperatorCreationException {
    // Uses the library's RFC 5751 micalg names for the multipart/signed header.
    return signPart(mbp, myPrivKey, myCert, digestAlgorithm, sigAlg, SMIMESignedGenerator.RFC5751_MICALGS);
  }

  public static MimeMultipart signPart(MimeBodyPart mbp,
      PrivateKey myPrivKey, X509Certificate myCert,
      Digest digestAlgorithm)
      throws SMIMEException, CertificateEncodingException,
      OperatorCreationException {
    // A null sigAlg makes getAlgorithmName use the private key's own algorithm name.
    return signPart(mbp, myPrivKey, myCert, digestAlgorithm, null, SMIMESignedGenerator.RFC5751_MICALGS);
  }

  public static MimeMultipart signPart(MimeBodyPart mbp,
      PrivateKey myPrivKey, X509Certificate myCert,
      Digest digestAlgorithm, Map<ASN1ObjectIdentifier, String> micAlgsMap, String sigAlg)
      throws SMIMEException, CertificateEncodingException,
      OperatorCreationException {
    return signPart(mbp, myPrivKey, myCert, digestAlgorithm, sigAlg, micAlgsMap);
  }

  /**
   * Signed attributes advertise AES-256, AES-128 and triple-DES in that preference order and name
   * the signer certificate, by issuer and serial, as the preferred encryption key; the certificate
   * itself is embedded in the signature.
   */
  private static MimeMultipart signPart(Object obj, PrivateKey myPrivKey, X509Certificate myCert,
      Digest digestAlgorithm, String sigAlg, Map<ASN1ObjectIdentifier, String> micAlgsMap) throws
      OperatorCreationException, CertificateEncodingException, SMIMEException {
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("signPart Digest:" + digestAlgorithm);
    }
    //define what should be signed
    ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
    ArrayList<X509Certificate> certList = new ArrayList<>();

    SMIMECapabilityVector caps = new SMIMECapabilityVector();
    caps.addCapability(SMIMECapability.aES256_CBC);
    caps.addCapability(SMIMECapability.aES128_CBC);
    caps.addCapability(SMIMECapability.dES_EDE3_CBC);
    signedAttrs.add(new SMIMECapabilitiesAttribute(caps));
    certList.add(myCert);


    // The issuer name is rebuilt by parsing the X500Principal's string form.
    IssuerAndSerialNumber issAndSer = new IssuerAndSerialNumber(new X500Name(myCert.getIssuerX500Principal().toString()),
            myCert.getSerialNumber());
    signedAttrs.add(new SMIMEEncryptionKeyPreferenceAttribute(issAndSer));

    // micAlgsMap maps digest OIDs to the micalg parameter written into the multipart/signed
    // content type.
    SMIMESignedGenerator gen = new SMIMESignedGenerator(micAlgsMap);
    JcaSimpleSignerInfoGeneratorBuilder builder = new JcaSimpleSignerInfoGeneratorBuilder()
            .setProvider(new BouncyCastleProvider()).setSignedAttributeGenerator(new AttributeTable(
                    signedAttrs));
    String algorithmName = getAlgorithmName(myPrivKey, digestAlgorithm, sigAlg);
    // Throws OperatorCreationException if the provider has no signer for the built algorithm name.
    SignerInfoGenerator build = builder.build(algorithmName, myPrivKey, myCert);

    gen.addSignerInfoGenerator(build);
    JcaCertStore certs = new JcaCertStore(certList);
    gen.addCertificates(certs);
    // Any object that is not a MimeMessage is cast to MimeBodyPart.
    if(obj instanceof MimeMessage) {
      return gen.generate((MimeMessage)obj);
    } else {
      return gen.generate((MimeBodyPart)obj);
    }
  }


  /**
   * Same attributes and certificate as signPart, but uses the "BC" provider name and replaces the
   * signed attribute generator so the signature carries no cmsAlgorithmProtect attribute.
   */
  private static MimeMultipart signPartWithOutCMSAlogorithmIdentifier(Object obj, PrivateKey myPrivKey, X509Certificate myCert,
                                                                      Digest digestAlgorithm, String sigAlg, Map<ASN1ObjectIdentifier, String> micAlgsMap) throws
                                                                      OperatorCreationException, CertificateEncodingException, SMIMEException {
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("signPart Digest:" + digestAlgorithm);
    }
    //define what should be signed
    ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
    ArrayList<X509Certificate> certList = new ArrayList<>();

    SMIMECapabilityVector caps = new SMIMECapabilityVector();
    caps.addCapability(SMIMECapability.aES256_CBC);
    caps.addCapability(SMIMECapability.aES128_CBC);
    caps.addCapability(SMIMECapability.dES_EDE3_CBC);
    signedAttrs.add(new SMIMECapabilitiesAttribute(caps));
    certList.add(myCert);


    IssuerAndSerialNumber issAndSer = new IssuerAndSerialNumber(new X500Name(myCert.getIssuerX500Principal().toString()),
            myCert.getSerialNumber());
    signedAttrs.add(new SMIMEEncryptionKeyPreferenceAttribute(issAndSer));

    SMIMESignedGenerator gen = new SMIMESignedGenerator(micAlgsMap);
    JcaSimpleSignerInfoGeneratorBuilder builder = new JcaSimpleSignerInfoGeneratorBuilder()
            .setProvider("BC").setSignedAttributeGenerator(new AttributeTable(
                    signedAttrs));
    String algorithmName = getAlgorithmName(myPrivKey, digestAlgorithm, sigAlg);
    SignerInfoGenerator sigGen = builder.build(algorithmName, myPrivKey, myCert);
    // Wrap the signed attribute generator to drop the CMS algorithm protection attribute
    final CMSAttributeTableGenerator sAttrGen =
            sigGen.getSignedAttributeTableGenerator();

    // Delegates to the original generator and removes cmsAlgorithmProtect from its table; because
    // signed attributes are produced before signing, the removed attribute is neither signed nor
    // emitted.
    CMSAttributeTableGenerator retAttrGen =
            new DefaultSignedAttributeTableGenerator() {
              @Override
              public AttributeTable getAttributes(Map parameters) {
                AttributeTable ret = sAttrGen.getAttributes(parameters);
                // Dont return this.
                return ret.remove(CMSAttributes.cmsAlgorithmProtect);
              }
            };
    // Copies the signer info generator with the filtering attribute generator, keeping the
    // original unsigned attribute generator.
    sigGen = new SignerInfoGenerator(sigGen, retAttrGen,
            sigGen.getUnsignedAttributeTableGenerator());
    gen.addSignerInfoGenerator(sigGen);
    JcaCertStore certs = new JcaCertStore(certList);
    gen.addCertificates(certs);
    if(obj instanceof MimeMessage) {
      return gen.generate((MimeMessage)obj);
    } else {
      return gen.generate((MimeBodyPart)obj);
    }
  }

  /**
   * Builds a JCA signature name from the digest value plus "with" plus sigAlg or the key
   * algorithm. Example: SHA_256 with an RSA key and null sigAlg gives "sha-256withRSA", then
   * "sha256withRSA". Hyphens are removed from the whole string, sigAlg included. With a null
   * digest, sigAlg is returned unchanged, possibly null.
   */
  private static String getAlgorithmName(PrivateKey myPrivKey,
      Digest digestAlgorithm, String sigAlg) {
    String algorithmName;
    if (null != digestAlgorithm) {
      algorithmName = sigAlg == null ? digestAlgorithm.value + "with" + myPrivKey.getAlgorithm() : digestAlgorithm.value + "with" + sigAlg;
      algorithmName = algorithmName.replace("-", "");
    } else {
      algorithmName = sigAlg;
    }
    return algorithmName;
  }

  /**
   * The transfer encoding is passed to SMIMESigned as the default for parts that declare none.
   */
  public static boolean verifySignature(MimeMultipart mm, X509Certificate cert, String defaultTransferEncoding)
      throws CMSException, MessagingException, OperatorCreationException {
    return verifySignature(new SMIMESigned(mm, defaultTransferEncoding), cert);
  }

  public static boolean verifySignature(MimeMultipart mm, X509Certificate cert)
      throws CMSException, MessagingException, OperatorCreationException {
    return verifySignature(new SMIMESigned(mm), cert);
  }

  /**
   * Returns the outcome for the first signer whose verification does not throw; a false result
   * ends the loop without trying later signers. Only signers that throw CMSException are skipped,
   * and an empty signer set gives false.
   */
  public static boolean verifySignature(SMIMESigned s,
      X509Certificate myCert) throws OperatorCreationException {
    SignerInformationStore signers = s.getSignerInfos();
    Collection<SignerInformation> signerInfos = signers.getSigners();
    for (SignerInformation signerInformation : signerInfos) {
      try {
        return verify(myCert, signerInformation);
      } catch (CMSException ex) {
        Tracer.debug(ex);
      }
    }
    return false;
  }

  /**
   * Same loop, but parses any Part and also skips signers whose verifier cannot be built.
   */
  public static boolean verifySignature(Part part,
      X509Certificate myCert) throws SMIMEException, CMSException, MessagingException {

    SMIMESigned s = new SMIMESigned(part);
    SignerInformationStore signers = s.getSignerInfos();
    Collection<SignerInformation> signerInfos = signers.getSigners();
    for (SignerInformation signerInformation : signerInfos) {
      try {
        return verify(myCert, signerInformation);
      } catch (CMSException | OperatorCreationException ex) {
        Tracer.debug(ex);
      }
    }
    return false;
  }

  /**
   * The verifier is built from the supplied certificate with the "BC" provider name. A failed
   * standard check gets a second attempt through MyRightSignerInformation wrapping the same
   * signer; a CMSException from the first check skips that attempt.
   */
  private static boolean verify(X509Certificate myCert,
      SignerInformation signerInformation) throws OperatorCreationException, CMSException {
    SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(myCert);
    if (signerInformation.verify(verifier)) {
      return true;
    }
    //check if signature has a RightSignerInformation
    MyRightSignerInformation rSigner = new MyRightSignerInformation(signerInformation);
    if (rSigner.verify(verifier)) {
      return true;
    }
    return false;
  }

}
