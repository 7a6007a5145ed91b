package com.velnonex.ibis.plugins.edi.model;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

/**
 * An EDI format is used in the {@link EDIModel} class and all other analyze and conversion classes.
 * 
 */
public final class EDIFormat {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(EDIFormat.class);
    
    /** Special format only used to detect the format automatically (autodetection tab). */
    private static final String FORMAT_AUTODETECT = "AUTODETECT";
    /** EDI format. */
    private static final String FORMAT_EDIFACT = "EDIFACT";
    /** EDI format. */
    private static final String FORMAT_X12 = "X12";
    /** EDI format. */
    private static final String FORMAT_DATANORM = "DATANORM";
    /** EDI format. */
    private static final String FORMAT_EDIGAS = "EDIGAS";
    /** EDI format. */
    private static final String FORMAT_FLATFILE = "FLATFILE";
    /** EDI format. */
    private static final String FORMAT_GDV = "GDV";
    /** EDI format. */
    private static final String FORMAT_HL7 = "HL7";
    /** EDI format. */
    private static final String FORMAT_ODETTE = "ODETTE";
    /**  EDI format. */
    private static final String FORMAT_VDA = "VDA";
    /** EDI format. */
    private static final String FORMAT_BEMIS = "BEMIS";
    /** EDI format. */
    private static final String FORMAT_SAP_IDOC = "IDOC";
    /** EDI format. */
    private static final String FORMAT_VATM = "VATM";
    /** Swift Format. */
    private static final String FORMAT_SWIFT = "SWIFT";
    /** Unknown EDI format. */
    private static final String FORMAT_UNKNOWN = "UNKNOWN";
    /** List of the special formats, i.e. formats that are never unknown. */
    private static final String SPECIAL_FORMATS[] = { FORMAT_AUTODETECT, FORMAT_BEMIS, FORMAT_DATANORM, FORMAT_EDIFACT,
        FORMAT_EDIGAS, FORMAT_FLATFILE, FORMAT_GDV, FORMAT_HL7, FORMAT_ODETTE, FORMAT_SAP_IDOC, FORMAT_SWIFT, FORMAT_VATM, FORMAT_VDA, FORMAT_X12 };
    
    /**
     * Each getter returns a new instance, so compare formats with equals, never with ==.
     */
    public static EDIFormat getFORMAT_AUTODETECT() {
        return new EDIFormat(FORMAT_AUTODETECT);
    }
    
    public static EDIFormat getFORMAT_DATANORM() {
        return new EDIFormat(FORMAT_DATANORM);
    }
    
    public static EDIFormat getFORMAT_EDIFACT() {
        return new EDIFormat(FORMAT_EDIFACT);
    }
    
    public static EDIFormat getFORMAT_EDIGAS() {
        return new EDIFormat(FORMAT_EDIGAS);
    }
    
    public static EDIFormat getFORMAT_FLATFILE() {
        return new EDIFormat(FORMAT_FLATFILE);
    }
    
    public static EDIFormat getFORMAT_HL7() {
        return new EDIFormat(FORMAT_HL7);
    }
    
    public static EDIFormat getFORMAT_X12() {
        return new EDIFormat(FORMAT_X12);
    }
    
    /**
     * UNKNOWN is not in SPECIAL_FORMATS, so this format reports isUNKNOWN as true.
     */
    public static EDIFormat getFORMAT_UNKNOWN() {
        return new EDIFormat(FORMAT_UNKNOWN);
    }
    
    /**
     * The EDI format.
     */
    private String  ediFormat   = EDIFormat.FORMAT_UNKNOWN;

    /**
     * Creates an EDI format which is specified as a String.
     * 
     * @param ediFormat EDI format.
     */
    public EDIFormat(String ediFormat) {
        // initFormat always assigns the field, replacing the UNKNOWN default; the constructor
        // accepts null and empty input.
        initFormat(ediFormat);
    }
    
    /**
     * Matches format type to the corresponding {@link EDIFormat} constant if there is one and sets it.
     * 
     * @param ediFormat The type of EDI-Format as {@link String}.
     */
    private void initFormat(String ediFormat) {
    	// The raw input is logged before normalization.
    	if (Tracer.isDebugEnabled()){
    		Tracer.debug("initFormat("+ediFormat+")");
    	}
        // Known names are matched case-insensitively and stored as the upper-case constant, so
        // "edifact" and "EDIFACT" give equal formats.
        if(FORMAT_AUTODETECT.equalsIgnoreCase(ediFormat)) {
            this.ediFormat = FORMAT_AUTODETECT;
        }else if (FORMAT_BEMIS.equalsIgnoreCase(ediFormat)) {
            this.ediFormat = FORMAT_BEMIS;
        } else if (FORMAT_DATANORM.equalsIgnoreCase(ediFormat)) {
            this.ediFormat = FORMAT_DATANORM;
        } else if (FORMAT_EDIFACT.equalsIgnoreCase(ediFormat)) {
            this.ediFormat = FORMAT_EDIFACT;
        } else if (FORMAT_EDIGAS.equalsIgnoreCase(ediFormat)) {
            this.ediFormat = FORMAT_EDIGAS;
        } else if (FORMAT_GDV.equalsIgnoreCase(ediFormat)) {
            this.ediFormat = FORMAT_GDV;
        } else if (FORMAT_HL7.equalsIgnoreCase(ediFormat)) {
            this.ediFormat = FORMAT_HL7;
        } else if (FORMAT_ODETTE.equalsIgnoreCase(ediFormat)) {
            this.ediFormat = FORMAT_ODETTE;
        } else if (FORMAT_SAP_IDOC.equalsIgnoreCase(ediFormat)) {
            this.ediFormat = FORMAT_SAP_IDOC;
        } else if (FORMAT_SWIFT.equalsIgnoreCase(ediFormat)) {
            this.ediFormat = FORMAT_SWIFT;
        } else if (FORMAT_VATM.equalsIgnoreCase(ediFormat)) {
            this.ediFormat = FORMAT_VATM;
        } else if (FORMAT_FLATFILE.equalsIgnoreCase(ediFormat)) {
            this.ediFormat = FORMAT_FLATFILE;
        } else if (FORMAT_VDA.equalsIgnoreCase(ediFormat)) {
            this.ediFormat = FORMAT_VDA;
        } else if (FORMAT_X12.equalsIgnoreCase(ediFormat)) {
            this.ediFormat = FORMAT_X12;
        } else if (StringUtil.isSet(ediFormat)) {
            this.ediFormat = ediFormat;
        } else {
            // Null or unset input becomes UNKNOWN.
            this.ediFormat = FORMAT_UNKNOWN;
        }
    }
    
    /**
     * @return  The EDI format.
     */
    public String getFormat() {
        return ediFormat;
    }
    
    /**
     * Checks if the format is of auto detect type.
     * 
     * @return Whether the format is of auto detect type.
     */
    public boolean isAUTODETECT() {
        return FORMAT_AUTODETECT.equalsIgnoreCase(ediFormat);
    }
    
    /**
     * Checks if the format is of bemis type.
     * 
     * @return 
     *      True if ediFormat is of Bemis type, false otherwise.
     */
    public boolean isBEMIS() {
        return FORMAT_BEMIS.equalsIgnoreCase(ediFormat);
    }
    
    public boolean isVATM() {
        // True for any case variant of VATM, though initFormat already stores it upper-case.
        return FORMAT_VATM.equalsIgnoreCase(ediFormat);
    }
    
    /**
     * Checks if the format is of datanorm type.
     * @return <code>true</code> if format is datanorm
     */
    public boolean isDATANORM() {
        return FORMAT_DATANORM.equalsIgnoreCase(ediFormat);
    }
    
    /**
     * Checks if the format is of edifact type.
     * @return <code>true</code> if format is edifact
     */
    public boolean isEDIFACT() {
        return FORMAT_EDIFACT.equalsIgnoreCase(ediFormat);
    }
    
    /**
     * Checks if the format is of edigas type.
     * @return <code>true</code> if format is edigas
     */
    public boolean isEDIGAS() {
        return FORMAT_EDIGAS.equalsIgnoreCase(ediFormat);
    }
    
    /**
     * Checks if the format is of GDV type.
     * 
     * @return   <code>true</code> if format is GDV
     */
    public boolean isGDV() {
        return FORMAT_GDV.equalsIgnoreCase(ediFormat);
    }
    
    /**
     * Checks if the format is of HL7 type.
     * 
     * @return   <code>true</code> if format is HL7
     */
    public boolean isHL7() {
        return FORMAT_HL7.equalsIgnoreCase(ediFormat);
    }
    
    /**
     * Checks if the format is of IDOC type.
     * 
     * @return <code>true</code> if the format is IDOC
     */
    public boolean isIDOC() {
        return FORMAT_SAP_IDOC.equalsIgnoreCase(ediFormat);
    }
    
    /**
     * Checks if the format is of odette type.
     * 
     * @return <code>true</code> if the format is odette
     */
    public boolean isODETTE() {
        return FORMAT_ODETTE.equalsIgnoreCase(ediFormat);
    }
    
    /** 
     * Checks if either no format is known or the format is unknown.
     * @return true if the format is unknown or not known yet, false otherwise
     */
    public boolean isUNKNOWN(){
        // True for every name outside SPECIAL_FORMATS, including the literal UNKNOWN and any
        // custom name kept by initFormat. A new format constant must be added to SPECIAL_FORMATS,
        // or it counts as unknown.
        if (this.isSpecialEDIFormat(ediFormat)) {
            return false; // Special formats are never unknown.
        } else {
            return true;
        }
    }
    
    /**
     * Checks whether the specified format is one of the special formats (case insensitive).
     * 
     * @param format
     *            the format to check
     * @return true if the format is a special format, false else
     */
    private boolean isSpecialEDIFormat(String format){
        // Linear scan over the fixed list; the comparison ignores case, and a null format matches
        // nothing.
        for (String specialFormat : SPECIAL_FORMATS) {
            if (specialFormat.equalsIgnoreCase(format)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks if the format is of vda type.
     * 
     * @return   <code>true</code> if format is vda
     */
    public boolean isVDA() {
        return FORMAT_VDA.equalsIgnoreCase(ediFormat);
    }
    
    /**
     * Checks if the format is of x12 type.
     * 
     * @return   <code>true</code> if format is x12
     */
    public boolean isX12() {
        return FORMAT_X12.equalsIgnoreCase(ediFormat);
    }
    
    /**
     * Checks if the format is of swift type.
     * 
     * @return   <code>true</code> if format is swift
     */
    public boolean isSWIFT() {
        return FORMAT_SWIFT.equalsIgnoreCase(ediFormat);
    }

    /**
     * Checks if an EDI format is the same as the current format.
     * @param o EDI format object.
     * @return True if same, false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // compare the edi format
        if (!(o instanceof EDIFormat))
            return false;
        final EDIFormat ediFormat1 = (EDIFormat) o;

        // Case-sensitive comparison of the stored strings. This is consistent because initFormat
        // normalizes known names. Example: new EDIFormat("x12") equals getFORMAT_X12(), but a
        // custom "abc" does not equal "ABC".
        return ediFormat.equals(ediFormat1.ediFormat);
    }

    /**
     * Calculates a hash code.
     * @return Hash code of EDI format.
     */
    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, so equal formats hash alike and can serve
        // as map keys.
        return ediFormat.hashCode();
    }
    
    @Override
    public String toString() {
        // Returns the stored name; it appears in log messages like the one in
        // AutoDetectionMapping.build.
        return getFormat();
    }
}
