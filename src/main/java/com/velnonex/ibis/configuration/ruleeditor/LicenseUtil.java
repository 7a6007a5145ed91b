package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Arrays;
import java.util.List;

import org.dom4j.Document;

/**
 * License checks for the EDI formats in PROTECTED_EDI_FORMATS. Formats not in that array need no
 * license.
 */
public class LicenseUtil {

	public static final String[] PROTECTED_EDI_FORMATS = new String[] { "BEMIS",
			"DATANORM", "EDIFACT", "EDIGAS", "GDV", "HL7", "IDOC", "VDA", "X12", "SWIFT"};

	/**
	 * @return true if at least one extended version of an EDI format can be
	 *         detected (EDIFACT, EDIGAS, HL7)
	 */
	public static boolean canUseExtendedAutodetect() {
		return isEDIFormatAvailableAndLicensed("EDIFACT")
				|| isEDIFormatAvailableAndLicensed("EDIGAS")
				|| isEDIFormatAvailableAndLicensed("HL7");
	}

	/**
	 * returns Uppercase list of EDI formats we have a license for
	 * 
	 * @return sorted list of licensed EDI formats
	 */
	public static List<String> getLicensedEDIFormats() {
		// Queries CurrentUser once per format on every call, using the feature name "<FORMAT>
		// Format Support", for example "EDIFACT Format Support". The result is sorted
		// alphabetically.
		return Arrays.stream(PROTECTED_EDI_FORMATS).map(String::toUpperCase)
				.filter(upperCaseFormat -> 
					CurrentUser.checkIfFeatureIsAvailable(upperCaseFormat + " Format Support"))
				.sorted()
				.toList();
	}
	
	/**
	 * @param ediFormat
	 * @return true if we have the appropriate license and the feature is
	 *         available in the product
	 */
	public static boolean isEDIFormatAvailableAndLicensed(final String ediFormat){
		return (isEDIFormatAvailable(ediFormat) && isEDIFormatLicensed(ediFormat));
	}
	
	/**
	 * @param ediFormat
	 * @return true, if the format is contained in {@link #getLicensedEDIFormats()}
	 */
	public static boolean isEDIFormatLicensed(final String ediFormat){
		final List<String> licensedEDIFormats = getLicensedEDIFormats();
		// The comparison is case-insensitive because both sides are uppercased. A null ediFormat
		// throws NullPointerException.
		return licensedEDIFormats.contains(ediFormat.toUpperCase());
	}
	
	/**
	 * @param ediFormat
	 * @return true, if the format is one of {@link #getAvailableEDIFormats()}
	 */
	public static boolean isEDIFormatAvailable(final String ediFormat){
		List<String> allEDIFormats = getAvailableEDIFormats();
		return allEDIFormats.contains(ediFormat.toUpperCase());
	}
	
	/**
	 * @return List of available EDI formats
	 */
	public static List<String> getAvailableEDIFormats(){
		// The list is a fixed-size view backed by the public array, so writes to the array show
		// through and add or remove is unsupported.
		return Arrays.asList(PROTECTED_EDI_FORMATS);
	}
	
	/**
	 * A null document or a document without a root element is not checked.
	 */
	public static void validateRuleAgainstLicense(Document rule) throws VelnonexException {
	    if(rule == null || rule.getRootElement() == null){
	        return;
	    }
        // The root name match is case-sensitive, so only a root named exactly "Flatfile" skips the
        // check.
        if(rule.getRootElement().getName().equals("Flatfile")){
            //licensing applies only to EDI formats
            return;
        }
        
        // A missing standard attribute is checked as an empty string. Like any format not in
        // PROTECTED_EDI_FORMATS, it passes without a license.
        String format = rule.getRootElement().attributeValue("standard", "");
        if(LicenseUtil.isEDIFormatAvailable(format) && !LicenseUtil.isEDIFormatLicensed(format)) {
            //current format needs a license and one is not present
            throw new VelnonexException("WrongLicensePlugin", format);
        }
	}
}
