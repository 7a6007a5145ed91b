package com.velnonex.ibis.server.utils.xpdl;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * this enum represent the possible vendors for real world use.
 *
 * The vendor-code is used in the xpdl-file, the label is used in the gui.
 */
public enum Vendor {

    /**
     * The first argument is the label that toString returns and getByLabel matches. The second is
     * the code that getCode returns and getByCode matches. Both must be unique across constants,
     * or the later constant replaces the earlier one in the lookup maps.
     */
    DEFAULT("Default", "Default"),
    BIZAGI("BizAgi", "BizAgi Process Modeler."),
    VELNONEX("velnonex", "velnonex AG"),
    TIBCO("TIBCO", "TIBCO"),
    ITP("ITP", "ITP-Commerce"),
    SEMTALK("SemTalk", "SemTalk"),
    ADONIS("Adonis", "BOC IS GmbH");

    private final String vendorCode;
    private final String label;

    // getting by vendorcode
    private static final Map<String, Vendor> codeMap = new HashMap<String, Vendor>();
    // getting by label
    private static final Map<String, Vendor> labelMap = new HashMap<String, Vendor>();
    static{
        for(Vendor v : EnumSet.allOf(Vendor.class)){
            codeMap.put(v.getCode(), v);
        }
        for(Vendor v : EnumSet.allOf(Vendor.class)){
            // Keyed by toString, so labelMap and getByLabel depend on toString returning the
            // label.
            labelMap.put(v.toString(), v);
        }
    }

    /**
     * Returns the vendor having the given vendor code (used in the xpdl)
     * @param code the vendor code
     * @return the vendor enum
     */
    public static Vendor getByCode(final String code){
        // Returns null for an unknown or null code, and likewise for labels below.
        return codeMap.get(code);
    }
    /**
     * Returns the vendor having the given label (used in the gui)
     *
     * @param label the label
     * @return the vendor enum
     */
    public static Vendor getByLabel(final String label){
        return labelMap.get(label);
    }

    public static Vendor getDefaultVendor(){
        // This is a different constant from DEFAULT, though both presets in XPDLConversionSettings
        // currently set identical flags.
        return Vendor.VELNONEX;
    }
    /**
     * constructor of the vendor enum
     * @param label the label
     * @param vendorCode the vendor code
     */
    Vendor(String label, String vendorCode) {
        this.label = label;
        this.vendorCode = vendorCode;
    }

    /**
     * Returns the label of the vendor
     * @return the label of the vendor
     */
    @Override
    public String toString() {
        return this.label;
    }

    /**
     * Returns the vendor code, it is used in the xpdl
     * @return the vendor code
     */
    public String getCode() {
        return this.vendorCode;
    }
}
