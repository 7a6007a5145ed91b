/*
 * Wraps a rule layout string and answers which of the four named layouts it is, using exact,
 * case-sensitive string comparison.
 */
package com.velnonex.ibis.plugins.edi.model;

public class EDILayout {
    
    /** Special layout for hwed rules. */
    public static final String HWED_LAYOUT = "hwed";
    /** Special layout for hwfpe rules. */
    public static final String HWFPE_LAYOUT = "hwfpe";
    /** Special layout for mswed rules. */
    public static final String MSWED_LAYOUT = "mswed";
    /** No edi layout. */
    public static final String FLAT_LAYOUT = "flatfile";
    
    private String layout = "";
    
    /**
     * A null layout is stored as given, and each is-check then throws NullPointerException because
     * it calls equals on it.
     */
    public EDILayout(String layout) {
        this.layout = layout;
    }
    
    public String getLayout() {
        return layout;
    }
    
    /**
     * Any layout other than "flatfile", including an empty or unlisted one, counts as an EDI
     * layout.
     */
    public boolean isEDILayout() {
        return !isFlatLayout();
    }
    
    public boolean isFlatLayout() {
        return layout.equals(FLAT_LAYOUT);
    }
    
    public boolean isHWEDLayout() {
        return layout.equals(HWED_LAYOUT);
    }
    
    public boolean isHWFPELayout() {
        return layout.equals(HWFPE_LAYOUT);
    }
    
    public boolean isMSWEDLayout() {
        return layout.equals(MSWED_LAYOUT);
    }
}
