/*
 * Holds the shared constants of the EDI signature module. These are the property keys stored in
 * the module configuration, the fixed signature algorithm name, the text written when a signature
 * fails, and the EDIFACT delimiters that EDISignatureValidator uses to cut a message into signed
 * text and signature. It also holds lookup tables of allowed security codes. Each listAllowed
 * method fills one static HashMap, keyed by a code's description with the code as value, and
 * returns that same map instance, so no setup call is needed before reading a table.
 */
package com.velnonex.ibis.plugins.edisign;

import java.util.HashMap;
import java.util.Map;

/**
 * class contains constants for EDI Signature Utility Module
 *
 */
public class EDISignatureUtilityConstants {
	
	/**
	 * Private so the class is used only through its static members and is never instantiated.
	 */
	private EDISignatureUtilityConstants(){}
	
	//Module configurations
	public static final String EDI_OPTION_CERTIFICATE_DATA = "edi.certificate.data";
	/**
	 * Keys for the keystore settings in the module configuration, kept next to
	 * EDI_OPTION_CERTIFICATE_DATA. EDISignatureValidator decodes that certificate value with
	 * Encoder and parses it as an X.509 certificate.
	 */
	public static final String EDI_OPTION_KEYSTORE_DATA = "edi.keystore.data";
	public static final String EDI_OPTION_KEYSTORE_ALIAS = "edi.keystore.alias";
	public static final String EDI_OPTION_PRIVATE_KEY_ALIAS = "edi.private.key.alias";
	public static final String EDI_OPTION_KEYSTORE_ALIAS_PWD = "edi.keystore.alias.password";
	
	/**
	 * Boolean property chosen on EDISignatureWizardPanel: true means the message is signed, false
	 * means its signature is checked. savePanel writes it, and setFields reads it back in edit and
	 * view mode.
	 */
	public static final String EDI_OPTION_SIGN = "edi.sign";
	/**
	 * Keys for the configured signature and hashing algorithm names; these are separate from
	 * SHA1_WITH_RSA, the fixed name EDISignatureValidator passes to Signature.getInstance.
	 */
	public static final String EDI_SIGNATURE_ALGO = "edi.signature.algo";
	public static final String EDI_HASHING_ALGO = "edi.hashing.algo";
	public static final String EDI_GENERATE_ACKNOWLEDGEMENT = "edi.generate.acknowledgement";
		
	/**
	 * Text put into the ValidationResult element that EDISignatureValidator.writeToOutputStream
	 * writes in place of the message when verification fails.
	 */
	public static final String EDI_SIGN_INVALID_MESSAGE = "EDI signature is invalid.";
	/**
	 * Standard Java Signature algorithm name for RSA over a SHA-1 digest.
	 */
	public static final String SHA1_WITH_RSA = "SHA1withRSA";
	
	//EDI Special characters 
	public static String SECURITY_ELEMENT_DELIMITER = "+"; 
    /**
     * EDIFACT service characters used when searching message text. They are not final, so they are
     * not compile-time constants and every use reads the current value. The validator finds the
     * signature after "USR" plus the element delimiter, and finds the signed text between the
     * segment delimiter followed by "USH" and the one followed by "USR".
     */
    public static String SECURITY_COMPOSITE_ELEMENT_DELIMITER = ":";
    public static String SECURITY_SEGMENT_DELIMITER = "'";
    public static String SECURITY_ESCAPE_DELIMITER = "?";
    public static String SECURITY_DECIMAL_DELIMETER = ".";
    public static String SECURITY_DECIMAL_DELIMETER_OUT = ".";
    public static String DEFAULT_REPETITION_DELIMETER = "*";
    
	/**
	 * Description used as the key for code "ZZZ" in the 0505, 0509, 0513 and 0527 tables. The 0507
	 * table keys "ZZZ" by "Mutually-agreed" instead, so a lookup there needs that exact string.
	 */
	protected static final String MUTUALLY_AGREED = "Mutually agreed";
	
	// USH segment: codes for data element 0501
	protected static final Map<String, String> allowed0501CodesUSH  = new HashMap<String, String>();

	// USH segment: codes for data element 0503 (not filled)
	protected static final Map<String, String> allowed0503CodesUSH  = new HashMap<String, String>();

	// USH segment: codes for data element 0505
	protected static final Map<String, String> allowed0505CodesUSH  = new HashMap<String, String>();

	// USH segment: codes for data element 0507
	protected static final Map<String, String> allowed0507CodesUSH  = new HashMap<String, String>();

	// USH segment: codes for data element 0509
	protected static final Map<String, String> allowed0509CodesUSH  = new HashMap<String, String>();

	// USH segment: codes for data element 0577
	protected static final Map<String, String> allowed0577CodesUSH  = new HashMap<String, String>();

	// USH segment: codes for data element 0513
	protected static final Map<String, String> allowed0513CodesUSH  = new HashMap<String, String>();

	// USH segment: codes for data element 0515
	protected static final Map<String, String> allowed0515CodesUSH  = new HashMap<String, String>();

	// USH segment: codes for data element 0517
	protected static final Map<String, String> allowed0517CodesUSH  = new HashMap<String, String>();

	// USA segment: codes for data element 0523
	protected static final Map<String, String> allowed0523CodesUSA  = new HashMap<String, String>();

	// USA segment: codes for data element 0527
	protected static final Map<String, String> allowed0527CodesUSA  = new HashMap<String, String>();

	// USA segment: codes for data element 0529
	protected static final Map<String, String> allowed0529CodesUSA  = new HashMap<String, String>();

	// USC segment: codes for data element 0545
	protected static final Map<String, String> allowed0545CodesUSC  = new HashMap<String, String>();
	
	 /**
     * return Map of codes allowed for data element 0501 in class USH
     *
     * @return Map<String , String> Map representing the codes
     */
    public static Map<String, String> listAllowed0501Codes(){
    	// Each call puts the same twelve entries into the shared static map again and returns that
    	// instance. Re-putting an existing key only replaces its value, so the table never grows.
    	// An entry a caller adds stays for every later caller, while one a caller removes comes
    	// back on the next call. Lookups go from description to code, e.g. get("Integrity")
    	// returns "3". HashMap keeps no order, so iterating does not yield codes 1 to 12 in
    	// sequence.
    	allowed0501CodesUSH.put("Non-repudiation of origin","1");
		allowed0501CodesUSH.put("Message origin authentication","2");
		allowed0501CodesUSH.put("Integrity","3");
		allowed0501CodesUSH.put("Confidentiality","4");
		allowed0501CodesUSH.put("Non-repudiation of receipt","5");
		allowed0501CodesUSH.put("Receipt authentication","6");
		allowed0501CodesUSH.put("Referenced EDIFACT structure non-repudiation of origin","7");
		allowed0501CodesUSH.put("Referenced EDIFACT structure origin authentication","8");
		allowed0501CodesUSH.put("Referenced EDIFACT structure integrity","9");
		allowed0501CodesUSH.put("Time stamping request","10");
		allowed0501CodesUSH.put("Entity authentication","11");
		allowed0501CodesUSH.put("Entity authentication with key establishment","12");
		
		return allowed0501CodesUSH;
    }
    

    /**
     * return Map of codes allowed for data element 0505 in class USH
     *
     * @return Map<String , String> Map representing the codes
     */
    public static Map<String, String> listAllowed0505Codes(){
    	// Keys must match exactly: "Base 64 filter" maps to "7", but "Base64 filter" gives null.
    	allowed0505CodesUSH.put("No filter","1");
		allowed0505CodesUSH.put("Hexadecimal filter","2");
		allowed0505CodesUSH.put("ISO 646 filter","3");
		allowed0505CodesUSH.put("ISO 646 Baudot filter","4");
		allowed0505CodesUSH.put("UN/EDIFACT EDA filter","5");
		allowed0505CodesUSH.put("UN/EDIFACT EDC filter","6");
		allowed0505CodesUSH.put("Base 64 filter","7");
		allowed0505CodesUSH.put(MUTUALLY_AGREED,"ZZZ");
		
	return allowed0505CodesUSH;
    }
    
    /**
     * return Map of codes allowed for data element 0507 in class USH
     * 
     * @return Map<String , String> Map representing the codes
     */
    public static Map<String, String> listAllowed0507Codes(){
    	// Character sets are keyed by hyphenated labels, so get("UTF-8") gives "7", and the
    	// mutually agreed entry uses its own "Mutually-agreed" key.
    	allowed0507CodesUSH.put("ASCII-7-bit","1");
		allowed0507CodesUSH.put("ASCII-8-bit","2");
		allowed0507CodesUSH.put("Code-page-850","3");
		allowed0507CodesUSH.put("Code-page-500","4");
		allowed0507CodesUSH.put("UCS-2","5");
		allowed0507CodesUSH.put("UCS-4","6");
		allowed0507CodesUSH.put("UTF-8","7");
		allowed0507CodesUSH.put("UTF-16","8");
		allowed0507CodesUSH.put("Mutually-agreed","ZZZ");
		
	return allowed0507CodesUSH;
    }
    
    /**
     * return Map of codes allowed for data element 0509 in class USH
     * 
     * @return Map<String , String> Map representing the codes
     */
    public static Map<String, String> listAllowed0509Codes(){
    	// All values are strings and the table mixes digits with "ZZZ", so a caller that parses
    	// values as numbers must handle that entry.
    	allowed0509CodesUSH.put("Issuer","1");
		allowed0509CodesUSH.put("Notary", "2");
		allowed0509CodesUSH.put("Contracting party","3");
		allowed0509CodesUSH.put("Witness","4");
		allowed0509CodesUSH.put(MUTUALLY_AGREED,"ZZZ");
		
	return allowed0509CodesUSH;
    }
    
    /**
     * return Map of codes allowed for data element 0577 in class USH
     * 
     * @return Map<String , String> Map representing the codes
     */
    public static Map<String, String> listAllowed0577Codes(){
    	// Unlike most tables this one has no "ZZZ" entry, so only codes 1 to 4 can be found.
    	allowed0577CodesUSH.put("Message sender","1");
		allowed0577CodesUSH.put("Message receiver", "2");
		allowed0577CodesUSH.put("Certificate owner","3");
		allowed0577CodesUSH.put("Authenticating party","4");
		
	return allowed0577CodesUSH;
    }
    
    /**
     * return Map of codes allowed for data element 0513 in class USH
     * 
     * @return Map<String , String> Map representing the codes
     */
    public static Map<String, String> listAllowed0513Codes(){
    	// Two named agencies plus "ZZZ"; get on any other description returns null.
    	allowed0513CodesUSH.put("ACH","1");
		allowed0513CodesUSH.put("EAN", "2");
		allowed0513CodesUSH.put(MUTUALLY_AGREED,"ZZZ");
		
	return allowed0513CodesUSH;
    }

    /**
     * return Map of codes allowed for data element 0515 in class USH
     * 
     * @return Map<String , String> Map representing the codes
     */
    public static Map<String, String> listAllowed0515Codes(){
    	allowed0515CodesUSH.put("UN/CEFACT","1");
		allowed0515CodesUSH.put("ISO","2");
		
	return allowed0515CodesUSH;
    }
    
    /**
     * return Map of codes allowed for data element 0517 in class USH
     * 
     * @return Map<String , String> Map representing the codes
     */
    public static Map<String, String> listAllowed0517Codes(){
    	// Date and time qualifiers with codes 1 to 7 and no "ZZZ" entry, e.g. "Key generation date
    	// and time" gives "7".
    	allowed0517CodesUSH.put("Security Timestamp","1");
		allowed0517CodesUSH.put("Certificate generation date and time", "2");
		allowed0517CodesUSH.put("Certificate start of validity period","3");
		allowed0517CodesUSH.put("Certificate end of validity period","4");
		allowed0517CodesUSH.put("EDIFACT structure generation date and time","5");
		allowed0517CodesUSH.put("Certificate revocation date and time","6");
		allowed0517CodesUSH.put("Key generation date and time","7");
		
	return allowed0517CodesUSH;
    }
    
    /**
     * return Map of codes allowed for data element 0523 in class USA
     * 
     * @return Map<String , String> Map representing the codes
     */
    public static Map<String, String> listAllowed0523Codes(){
    	// Key roles with codes 1 to 10 and no "ZZZ" entry; "Owner signing" gives "6".
    	allowed0523CodesUSA.put("Owner hashing","1");
		allowed0523CodesUSA.put("Owner symmetric", "2");
		allowed0523CodesUSA.put("Issuer signing","3");
		allowed0523CodesUSA.put("Issuer hashing","4");
		allowed0523CodesUSA.put("Owner enciphering","5");
		allowed0523CodesUSA.put("Owner signing","6");
		allowed0523CodesUSA.put("Owner enciphering or signing","7");
		allowed0523CodesUSA.put("Owner compressing","8");
		allowed0523CodesUSA.put("Owner compression integrity","9");
		allowed0523CodesUSA.put("Key agreement","10");
		
	return allowed0523CodesUSA;
    }

    /**
     * return Map of codes allowed for data element 0527 in class USA
     * 
     * @return Map<String , String> Map representing the codes
     */
    public static Map<String, String> listAllowed0527Codes(){
    	// Algorithm names with codes up to 47, plus "ZZZ" under MUTUALLY_AGREED. Suffixes make
    	// distinct keys: "RIPEMD", "RIPEMD-160" and "RIPEMD-128" give "7", "14" and "15", and
    	// "SHA" gives "8" while "SHA1" gives "16".
    	allowed0527CodesUSA.put("DES","1");
		allowed0527CodesUSA.put("MAA", "2");
		allowed0527CodesUSA.put("FEAL","3");
		allowed0527CodesUSA.put("IDEA","4");
		allowed0527CodesUSA.put("MD4","5");
		allowed0527CodesUSA.put("MD5","6");
		allowed0527CodesUSA.put("RIPEMD","7");
		allowed0527CodesUSA.put("SHA","8");
		allowed0527CodesUSA.put("AR/DFP","9");
		allowed0527CodesUSA.put("RSA","10");
		allowed0527CodesUSA.put("DSA","11");
		allowed0527CodesUSA.put("RAB","12");
		allowed0527CodesUSA.put("TDEA","13");
		allowed0527CodesUSA.put("RIPEMD-160","14");
		allowed0527CodesUSA.put("RIPEMD-128","15");
		allowed0527CodesUSA.put("SHA1","16");
		allowed0527CodesUSA.put("ECC","17");
		allowed0527CodesUSA.put("ZLIB","18");
		allowed0527CodesUSA.put("INFOZIP","20");
		allowed0527CodesUSA.put("OLZW","21");
		allowed0527CodesUSA.put("ARITCODE","22");
		allowed0527CodesUSA.put("SHUFF","23");
		allowed0527CodesUSA.put("DHUFF","24");
		allowed0527CodesUSA.put("CRC-32","25");
		allowed0527CodesUSA.put("CRC-CCITT","26");
		allowed0527CodesUSA.put("ISO12042","27");
		allowed0527CodesUSA.put("RC4","28");
		allowed0527CodesUSA.put("RC5","29");
		allowed0527CodesUSA.put("HMAC-SHA1","30");
		allowed0527CodesUSA.put("HMAC-MD5","31");
		allowed0527CodesUSA.put("HMAC-RIPEMD-160","32");
		allowed0527CodesUSA.put("HMAC-RIPEMD-128","33");
		allowed0527CodesUSA.put("DB-MACv3","34");
		allowed0527CodesUSA.put("LZ77","35");
		allowed0527CodesUSA.put("LZW","36");
		allowed0527CodesUSA.put("MAC-ISO 8731-1","37");
		allowed0527CodesUSA.put("DIM1","38");
		allowed0527CodesUSA.put("DIM2","39");
		allowed0527CodesUSA.put("MDC2","40");
		allowed0527CodesUSA.put("HDS1","41");
		allowed0527CodesUSA.put("HDS2","42");
		allowed0527CodesUSA.put("SQM","43");
		allowed0527CodesUSA.put("NVB 7.1","44");
		allowed0527CodesUSA.put("PKCS#1-v2_MGF1","45");
		allowed0527CodesUSA.put("NVBAK","46");
		allowed0527CodesUSA.put("MCCP","47");
		allowed0527CodesUSA.put(MUTUALLY_AGREED,"ZZZ");
	
	return allowed0527CodesUSA;
    }
    
    /**
     * return Map of codes allowed for data element 0529 in class USA
     * 
     * @return Map<String , String> Map representing the codes
     */
    public static Map<String, String> listAllowed0529Codes(){
    	// A single entry, so any description other than "UN/CEFACT" gives null.
    	allowed0529CodesUSA.put("UN/CEFACT","1");
		
	return allowed0529CodesUSA;
    }

    /**
     * return Map of codes allowed for data element 0545 in class USC
     * 
     * @return Map<String , String> Map representing the codes
     */
    public static Map<String, String> listAllowed0545CodesUSC(){
    	allowed0545CodesUSC.put("EDIFACT version 4","1");
		allowed0545CodesUSC.put("EDIFACT version 3", "2");
		allowed0545CodesUSC.put("X.509","3");
		allowed0545CodesUSC.put("PGP","4");
		allowed0545CodesUSC.put("EDI 5 v1.4","5");
		
	return allowed0545CodesUSC;
    }
    
   /**
    * return Map of codes allowed for data element 0551 in class USC
    * 
    * @return Map<String , String> Map representing the codes
    */
    public static Map<String, String> listAllowed0551CodesUSC(){
    	allowed0545CodesUSC.put("Segment terminator","1");
		allowed0545CodesUSC.put("Component data element separator", "2");
		allowed0545CodesUSC.put("Data element separator","3");
		allowed0545CodesUSC.put("Release character","4");
		allowed0545CodesUSC.put("Repetition separator","5");
		
	return allowed0545CodesUSC;
    }
}
