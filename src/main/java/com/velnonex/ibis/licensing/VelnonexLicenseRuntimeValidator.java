/*
 * Checks an already parsed license in a fixed order: the signature over the raw bytes, then the
 * XML schema, then the host's IP and MAC addresses, then the release number. The first failing
 * step stops the rest. validateLicense reports every failure as a VelnonexException with key
 * WrongLicense that wraps the cause. The signature and schema checks each read getLicenseData
 * through their own new stream, since a stream consumed by one check cannot serve the next.
 */
package com.velnonex.ibis.licensing;

import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

public class VelnonexLicenseRuntimeValidator {
  
  private static final IBISTracer TRACER = IBISTracer.getTracer(VelnonexLicenseRuntimeValidator.class);
  
  public VelnonexLicenseRuntimeValidator() {
  }
  
  public void validateLicense(VelnonexLicense velnonexLicense) throws VelnonexException {
    try {
      //validate license
      InputStream inputStream = new ByteArrayInputStream(velnonexLicense.getLicenseData());

      LicenseSignatureVerifier licenseValidator = new LicenseSignatureVerifier();
      licenseValidator.loadLicenseKey();
      boolean result = licenseValidator.validateLicense(inputStream);
      // A false result becomes its own exception, which the catch below then wraps with
      // WrongLicense.
      if (!result) {
        throw new VelnonexException("Invalid license file.");
      }
      // The schema step runs only after the signature has passed.
      validateSchema(new FastByteArrayInputStream(velnonexLicense.getLicenseData()));
      //validate ip and mac
      validateIPAndMAC(velnonexLicense);

      VelnonexVersionChecker versionChecker = new VelnonexVersionChecker();
      versionChecker.validVelnonexVersion(velnonexLicense);
    } catch (Exception e) {
      TRACER.error("Wrong License" + e.getMessage());
      throw new VelnonexException("WrongLicense", e);
    }
  }
  
  /**
   * Runs both address checks and collects their failures before deciding. The license is rejected
   * if both checks fail, or if one fails while the license lists only that kind of address. When
   * the license lists both IPs and MACs, one matching kind is enough. For example, a host whose IP
   * mismatches but whose MAC matches is accepted.
   */
  protected void validateIPAndMAC(VelnonexLicense velnonexLicense) throws VelnonexException, InterruptedException {
    VelnonexException ipException = null;
    VelnonexException macException = null;
   
    try {
      IPAddressChecker ipAddressChecker = new IPAddressChecker();
      ipAddressChecker.checkIP(velnonexLicense);
    } catch(VelnonexException ex) {
      ipException = ex;
    }
    
    try {
      MacAddressChecker macAddressChecker = new MacAddressChecker();
      macAddressChecker.checkMAC(3, velnonexLicense);
    } catch(VelnonexException ex) {
      macException = ex;
    }
    
    if(ipException != null && macException != null) {
      // Both messages are joined into one, the MAC message first.
      throw new VelnonexException(macException.getMessage() + ipException.getMessage());
    } else if(ipException != null && velnonexLicense.getMac().isEmpty() && !velnonexLicense.getIp().isEmpty()) {
      throw new VelnonexException(ipException.getMessage());
    } else if(macException != null && velnonexLicense.getIp().isEmpty() && !velnonexLicense.getMac().isEmpty()) {
      throw new VelnonexException(macException.getMessage());
    }
  }
  
  public void validateSchema(InputStream licenseXmlStream) throws VelnonexException {
    try {
      SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      schemaFactory.setResourceResolver(new LicenseSchemaResolver());
      Schema schema = schemaFactory.newSchema(new StreamSource(getLicenseSchema()));
      Validator validator = schema.newValidator();
      // no external DTDs may be loaded while validating the license document
      validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      validator.validate(new StreamSource(licenseXmlStream));
    } catch (SAXException | IOException e) {
      TRACER.error("Error while license schema validation " + e.getMessage());
      throw new VelnonexException(e.getMessage(), e);
    }
  }
  
  private InputStream getLicenseSchema() throws VelnonexException {
    String xsdName = "velnonex_license_schema.xsd";
    InputStream resource = getClass().getClassLoader().getResourceAsStream(xsdName);
    // This VelnonexException is neither a SAXException nor an IOException, so it bypasses the catch
    // in validateSchema.
    if (null == resource) {
      // This exception bypasses the catch in validateSchema but is still wrapped with WrongLicense
      // in validateLicense.
      throw new VelnonexException("Required schema file " + xsdName + " not found in the classpath!");
    }
    return resource;
  }
}
