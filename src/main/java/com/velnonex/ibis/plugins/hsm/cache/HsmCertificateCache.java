package com.velnonex.ibis.plugins.hsm.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.velnonex.ibis.plugins.hsm.model.HSMCertificateDetailsModel;
import com.velnonex.ibis.plugins.hsm.utils.CertificateUtil;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.xml.security.utils.XMLUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches the details of the certificates read from an HSM, keyed by HSM type.
 * 
 */
public class HsmCertificateCache
{

  private static final Logger LOGGER = LoggerFactory.getLogger(HsmCertificateCache.class);

  /**
   * Null until initializeCache runs. Lookups that check for null return empty results;
   * invalidateCache has no such check and needs the cache to exist.
   */
  private Cache<String, List<HSMCertificateDetailsModel>> certificateCache;
  
  private final CertificateUtil certificateUtil = new CertificateUtil();


  /**
   * Initializes the Certificate Cache unless it already exists.
   * 
   */
  public void initializeCache()
  {
    LOGGER.info("Initializing Certificate Cache");
    // Calling it again keeps the existing cache and all its entries.
    if(certificateCache != null) {
      return;
    }
    // No size limit or expiry is set, so entries stay until replaced by a reload or removed by
    // invalidateCache.
    certificateCache = CacheBuilder.newBuilder().build();
  }

  /**
   * Invalidates all entries of the Certificate Cache.
   */
  public void invalidateCache()
  {
    LOGGER.debug("Clearing all caches");
    certificateCache.invalidateAll();
  }


  /**
   * This method will return the map of matching certificates from HSM by receivers PartyID
   *
   * @param hsmType            : HSM type
   * @param receiverPartyId : receiver Party ID
   * @return Map of matching receiver Party ID, empty if not found
   */
  public Map<String, X509Certificate> getCertificatesMatchingReceiverPartyId(String receiverPartyId, String hsmType)
  {
    LOGGER.info("Entering getCertificatesMatchingReceiverPartyId. ReceiverPartyId : {} and hsmType :{}",receiverPartyId,hsmType );
    // An uninitialized cache or an empty party ID or HSM type yields a new empty map, never null.
    if (certificateCache == null || StringUtil.isNotSet(receiverPartyId) || StringUtil.isNotSet(hsmType))
    {
      LOGGER.debug("cache is null or receiverPartyId is empty");
      return new HashMap<>();
    }
    Map<String, X509Certificate> certificatesMatching = getHsmCertificatesMatchingReceiverPartyId(receiverPartyId, hsmType);
    LOGGER.debug("Certificates matching the receiver partyId are fetched. Size : {}", certificatesMatching.size() );
    return certificatesMatching;
  }


  /**
   * This method will return the map of matching signature certificates from
   * HSM by receivers PartyID or OU
   *
   * @param hsmType            : HSM type
   * @param receiverPartyId : receiver Party ID
   * @return Map of matching receiver Party ID and Organization Unit, empty if not found
   */
  private Map<String, X509Certificate> getHsmCertificatesMatchingReceiverPartyId(String receiverPartyId,
                                                                                         String hsmType)
  {
    LOGGER.info("Entering getCertificatesMatchingReceiverPartyId. ReceiverPartyId : {} and hsmType :{}",receiverPartyId,
            hsmType);
    Map<String, X509Certificate> certificatesMatchingOU = new HashMap<>();
    try
    {
      List<HSMCertificateDetailsModel> hsmCertificatesDetails = certificateCache.getIfPresent(hsmType);
      if(hsmCertificatesDetails != null) {
        hsmCertificatesDetails.forEach(hsmCertificate -> {
          // Only signature certificates whose OU equals the party ID, ignoring case, are taken. A
          // null OU never matches. Entries sharing an alias overwrite earlier ones in the map.
          if(hsmCertificate != null && hsmCertificate.isSignatureCertificate() && receiverPartyId.equalsIgnoreCase(hsmCertificate.getOu())) {
            LOGGER.debug("Alias added : {}",hsmCertificate.getAlias());
            certificatesMatchingOU.put(hsmCertificate.getAlias(),hsmCertificate.getCertificate());
          }

        });
      }
    }
    catch (Exception e)
    {
      LOGGER.error( "Exception during finding certificate which matches to party id",e );
    }
    return certificatesMatchingOU;
  }


  /**
   * method will return all the certificates of hsm
   *
   * @return x509 certificates cached for the hsm type, empty if none
   */
  public List<X509Certificate> getAllCertificates(String hsmType)
  {
    LOGGER.info("Entering getAllCertificates. hsmType :{}",hsmType);
    try
    {
      // Without an initialized cache or with a null hsmType this lookup throws. The catch turns
      // that into the logged empty-list result.
      List<HSMCertificateDetailsModel> hsmCertificatesDetails = certificateCache.getIfPresent(hsmType);
      if(hsmCertificatesDetails != null) {
        // Null entries are skipped. The returned list from toList() is unmodifiable, unlike the
        // empty ArrayList fallback.
        return hsmCertificatesDetails.stream().filter(Objects::nonNull).map(HSMCertificateDetailsModel::getCertificate)
                .toList();
      }
    }
    catch (Exception e)
    {
      LOGGER.error( "Exception during finding certificate matching to party id",e );
    }
    LOGGER.info("No certificates are present in the cache");
    return new ArrayList<>();

  }

  public Optional<HSMCertificateDetailsModel> getCertificate(String alias, String hsmType)
  {
    if (certificateCache == null || StringUtil.isNotSet(hsmType))
    {
      LOGGER.debug("cache is null");
      return Optional.empty();
    }
    try
    {
      List<HSMCertificateDetailsModel> hsmCertificateDetailModels = certificateCache.getIfPresent(hsmType);
      if(hsmCertificateDetailModels != null) {
        // The first alias match, ignoring case, wins. A null alias throws here and ends in the
        // empty result.
        return hsmCertificateDetailModels.stream().filter(certificateData-> alias.equalsIgnoreCase(certificateData.getAlias())).findFirst();
      }

    }
    catch (Exception e)
    {
      LOGGER.error( "Exception during finding certificate matching to party id",e );
    }
    LOGGER.info("No certificates are present in the cache");
    return Optional.empty();

  }

  /**
   * Reads certificates from HSM and inserts them into the cache
   *
   * @param hsmType : hsm type
   * @param hsm : reference to the HSM from which certificates are fetched from
   * @throws VelnonexException
   */
  public void reloadCertificatesFromHSMToCache(String hsmType, KeyStore hsm)
          throws VelnonexException {
    // A missing cache is reported with the same message as a missing HSM.
    if(hsm == null || hsmType == null || certificateCache== null) {
      LOGGER.error("Error reading certificates from HSM. HSM provider is null");
      throw new VelnonexException("Error reading certificates from HSM. HSM provider is null");
    }
    List<HSMCertificateDetailsModel> certificates = new ArrayList<>();
    try
    {
      LOGGER.info("Fetching all certificates from HSM for the cache.");
      Enumeration<String> aliases = hsm.aliases();
      while ( aliases.hasMoreElements() )
      {
        String alias = aliases.nextElement();
        // A certificate that is not X509 fails the cast. The whole reload is then aborted and the
        // cache entry for this hsmType is left unchanged.
        X509Certificate certificate = (X509Certificate) hsm.getCertificate(alias);
        Optional<HSMCertificateDetailsModel> hsmCertificateDetails = generateHsmCertificateDetails(alias, certificate);
        if(hsmCertificateDetails.isPresent()) {
          certificates.add(hsmCertificateDetails.get());
        }
      }
    }
    catch (Exception e)
    {
      LOGGER.error( "Error reading certificates from HSM.",e );
      throw new VelnonexException("Error reading certificates from HSM.",e);
    }
    // An empty read does not overwrite the entry, so a previously cached list for this hsmType
    // stays in place.
    if(!certificates.isEmpty()) {
      certificateCache.put(hsmType,certificates);
    }

  }

  /**
   * if the certificate is not null then create holder with certificate details else empty is returned
   * @param alias - alias of the certificate
   * @param certificate - certificate
   * @return Optional HSMCertificateDetailsModel
   *
   */
  private Optional<HSMCertificateDetailsModel> generateHsmCertificateDetails(String alias,
                                                                             X509Certificate certificate)
  {
    // Aliases without a certificate, such as entries holding only keys, are left out of the cache.
    if(certificate == null)
    {
      return Optional.empty();
    }
    HSMCertificateDetailsModel hsmCertificateDetailsModel = new HSMCertificateDetailsModel();
    // Empty string when the certificate has no SKI extension or it cannot be parsed.
    String ski = getSKIOfCertificate(certificate);
    hsmCertificateDetailsModel.setSki(ski);
    hsmCertificateDetailsModel.setCertificate(certificate);
    hsmCertificateDetailsModel.setAlias(alias);
    hsmCertificateDetailsModel.setOu(certificateUtil.getOrganizationUnit(certificate));
    hsmCertificateDetailsModel.setSignatureCertificate(certificateUtil.isSignatureCertificate(certificate));
    hsmCertificateDetailsModel.setValidity(certificate.getNotAfter());
    return Optional.of(hsmCertificateDetailsModel);
  }

  /**
   * Method which gives SKI of certificate
   *
   * @param certificate - Certificate instance of java.security
   * @return SKI as String
   */
  private String getSKIOfCertificate(X509Certificate certificate)
  {
    LOGGER.info( "Get SKI Of Certificate - {}", certificate.getSubjectX500Principal().getName() );

    // getExtensionValue returns the extension wrapped in a DER OCTET STRING, hence the two
    // decoding passes below.
    byte[] extvalue = certificate.getExtensionValue( Extension.subjectKeyIdentifier.getId() );

    if ( extvalue == null )
    {
      return "";
    }

    try
    {
      ASN1OctetString octetString = ASN1OctetString.getInstance( new ASN1InputStream( new ByteArrayInputStream( extvalue ) ).readObject() );
      SubjectKeyIdentifier keyId = SubjectKeyIdentifier.getInstance( new ASN1InputStream( new ByteArrayInputStream( octetString.getOctets() ) ).readObject() );
      // Base64 text of the key identifier. It may contain line breaks, which is why the SKI
      // comparison strips CR and LF.
      return XMLUtils.encodeToString( keyId.getKeyIdentifier() );
    }
    catch( Exception e )
    {
      LOGGER.error( "Error with getSKIOfCertificate ", e );
      return "";
    }
  }


  /**
   * Searches for Certificate matching the SKI
   *
   * @param ski                  - SKI for search
   * @param hsmType              - hsm type
   * @return HSMCertificateDetailsModel corresponding to Certificate Object otherwise empty
   */
  public Optional<HSMCertificateDetailsModel> getHsmCertificateMatchingSki(String ski, String hsmType)
  {

    LOGGER.info( "Entering getHsmCertificateMatchingSki. ski {} and hsmType : {} " ,ski,hsmType);
    // A null or empty ski is not rejected here; it simply matches nothing in the comparison.
    if (certificateCache == null || StringUtil.isNotSet(hsmType))
    {
      LOGGER.debug("cache is null or ski is empty");
      return Optional.empty();
    }
    try
    {
      List<HSMCertificateDetailsModel> hsmCertificatesDetails = certificateCache.getIfPresent(hsmType);
      if(hsmCertificatesDetails != null) {
        return hsmCertificatesDetails.stream().filter(certificateData-> checkForEqualityByRemovalOfCntrlCharacters(ski,certificateData.getSki())).findFirst();
      }
    }
    catch (Exception e)
    {
      LOGGER.error( "Certificate with the SKI "+ski+" not found.", e );
    }
    LOGGER.debug( "No certificate matching the SKI is found. ski : {}", ski );
    return Optional.empty();
  }


  /**
   * check if input certificate ski equals to the one from the request
   *
   * @param skiFromMessage comes from the request xml
   * @param skiFromCache   comes from the cache
   */
  private boolean checkForEqualityByRemovalOfCntrlCharacters(String skiFromMessage, String skiFromCache)
  {
    // A certificate cached with an empty SKI can never be found by SKI. Example: "AbC\r\nd" from
    // the message equals "abcd" from the cache.
    if ( StringUtil.isSet( skiFromCache ) )
    {
      skiFromCache = skiFromCache.replace( "\r", "" );
      skiFromCache = skiFromCache.replace( "\n", "" );
      if( StringUtil.isSet( skiFromMessage ) )
      {
        skiFromMessage = skiFromMessage.replace( "\r", "" );
        skiFromMessage = skiFromMessage.replace( "\n", "" );
        return skiFromMessage.equalsIgnoreCase( skiFromCache );
      }
    }
    return false;
  }

}
