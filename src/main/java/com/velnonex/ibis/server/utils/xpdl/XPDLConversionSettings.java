/*
 * Holds the flags, page size and scale factors that steer XPDL import and export. An instance can
 * be filled three ways: with explicit defaults, with a vendor preset looked up by label, or with
 * values read back from a property handler. setVendor applies a preset that overwrites every
 * layout flag but leaves page size and scale factors alone. saveToProperties and the private
 * setValues form a round trip over fixed string keys, and scale conversion is not stored as a flag
 * but inferred from whether one scale key exists. print dumps public getters through reflection
 * for diagnostics.
 */
package com.velnonex.ibis.server.utils.xpdl;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * encapsulates the settings for xpdl-import/export.
 *
 */
public class XPDLConversionSettings {
    /**
     * Keys and values shared by saveToProperties and setValues; a setting survives the round trip
     * only if both methods use the same constant for it.
     */
    private static final String PROPERTY_KEY_CONNECTORGRAPHICSINFO = "connector_graphics_info";
    private static final String PROPERT_KEY_POOLINVISIBLEBORDER = "pool_invisible_border";
    private static final String PROPERTY_KEY_LANECOORDINATES = "lane_coordinates";
    private static final String PROPERTY_KEY_LANESRELATIVETOPOOL = "lanes_relative_to_pool";
    private static final String PROPERTY_KEY_ORIGINBOTTOMLEFT = "origin_bottom_left";
    private static final String PROPERTY_KEY_PAGING = "paging";
    private static final String PROPERTY_KEY_XPDL20GATEWAYS = "xpdl_20_gateways";
    private static final String PROPERTY_KEY_NUMBEROFPROCESSES = "number_of_processes";
    /**
     * The process count is stored as one of these two strings, not as a boolean. On load, any
     * value other than the one-overall-process string, including an unknown one, reads as false.
     */
    private static final String PROPERTY_VALUE_NOP_EACHPOOLINAPROCESS = "each_pool_in_a_process";
    private static final String PROPERTY_VALUE_NOP_ONEOVERALLPROCESS = "one_overall_process";
    private static final String PROPERTY_KEY_ELEMENTPOSITION = "element_position";
    /**
     * On load, only the exact absolute string gives absolute positioning; the relative string or
     * any other text gives relative positioning.
     */
    private static final String PROPERTY_VALUE_EP_ABSOLUTE = "absolute";
    private static final String PROPERTY_VALUE_EP_RELATIVE = "relative";
    /**
     * The four scale keys are written only when scale conversion is on, and on load the presence
     * of scale_x alone turns it back on.
     */
    private static final String PROPERTY_KEY_SCALEY = "scale_y";
    private static final String PROPERTY_KEY_SCALEX = "scale_x";
    private static final String PROPERTY_KEY_SCALEWIDTH = "scale_width";
    private static final String PROPERTY_KEY_SCALEHEIGHT = "scale_height";
    public static final int ConversionScale = 3;

    /**
     * Used only by print to report reflection failures.
     */
    private final static IBISTracer TRACER = IBISTracer.getTracer(XPDLConversionSettings.class);

    /**
     * Eleven layout flags; every vendor preset assigns all eleven.
     */
    private boolean elementPositionAbsolute;
    private boolean tibcoLaneHeight;
    private boolean oneProcess;
    private boolean hasPages;
    private boolean hasInvisibleMainPool;
    private boolean lanesRelativeToPool;
    private boolean BizAgiGateways;
    private boolean originBottomLeft;
    private boolean needConnectorGraphicsInformation;
    /**
     * Set only by a preset or by setNeedsLanes. It is neither saved nor loaded, so an instance
     * built from properties has it false.
     */
    private boolean needsLanes;
    /**
     * Null until setVendor runs. The no-argument and property-handler constructors leave it null,
     * and so does an unknown label.
     */
    private Vendor vendor;
    /**
     * Defaults to 500 by 500 and is never written to or read from properties. getPageWidth may
     * return a derived value instead of this field.
     */
    private int pageWidth = 500;
    private int pageHeight = 500;
    private boolean needsScaleConversion;
    /**
     * Presets never touch these factors, so a preset that enables scale conversion works with
     * these defaults unless setValues or a setter replaces them.
     */
    private double scaleY = 1.3;
    private double scaleX = 2.4;
    private double scaleWidth = 2.5;
    private double scaleHeight = 1.2;
    /**
     * No constructor, preset or property method sets this, so it stays null until setXpdlVersion
     * is called.
     */
    private String xpdlVersion;


    /**
     * Assigns every layout flag except needsLanes, which keeps its field default of false.
     * Positions start absolute and every other assigned flag false, and no vendor preset is
     * applied.
     */
    public XPDLConversionSettings() {
        this.setHasPages(false);
        this.setOneProcess(false);
        this.setElementPositionAbsolute(true);
        this.setHasInvisibleMainPool(false);
        this.setLanesRelativeToPool(false);
        this.setTibcoLaneHeight(false);
        this.setBizAgiGateways(false);
        this.setOriginBottomLeft(false);
        this.setNeedConnectorGraphicsInformation(false);
        this.setNeedsScaleConversion(false);
    }

    /**
     * a conversion with predefined settings. The user does not need to choose the settings
     * by himself, he just needs to give the label of the vendor.
     *
     * vendorLabel is something like "ITP"
     * @param vendorLabel the vendor to get the predefined settings for
     */
    public XPDLConversionSettings(String vendorLabel){
        // The lookup matches the label that toString returns, and setVendor then applies that
        // vendor's preset. An unknown label gives a null vendor, no preset branch matches, and
        // every flag keeps its Java default of false. That includes element positioning, which the
        // no-argument constructor sets to absolute.
        this.setVendor(Vendor.getByLabel(vendorLabel));
    }

    public XPDLConversionSettings(IBISPropertyHandler propertyHandler) {
        // Only the flags and, when stored, the scale factors are read; vendor, page size and XPDL
        // version keep their field defaults.
        this.setValues(propertyHandler);
    }

    /**
     * Returns a list of all vendors.
     * @return the labels of all vendors
     */
    public static List<String> getVendorList(){
        // Labels come out in enum declaration order, the order values returns. Each entry is in
        // the form getByLabel expects, so it can be passed back to the label constructor.
        List<String> vendorList = new ArrayList<String>(Vendor.values().length);
        for(Vendor v : Vendor.values()){
            vendorList.add(v.toString());
        }
        return vendorList;
    }

    /*
     * getters
     */

    public int getPageHeight() {
        return this.pageHeight;
    }

    public int getPageWidth() {
        // with scale conversion, scale the page width back and add 10 percent
        if(this.needsScaleConversion){
            // With the defaults, 500 / 2.5 = 200, and 200 times 1.1 is 220; intValue truncates any
            // fraction toward zero. A width scale of 0.0, which setValues stores when scale_width
            // is absent, makes the quotient infinite, and intValue then returns Integer.MAX_VALUE.
            Double returnValue = this.pageWidth / this.getScaleWidth() * 1.1 ;
            return returnValue.intValue();
        }
        // Without scale conversion the stored width comes back unchanged; getPageHeight never
        // scales.
        return this.pageWidth;
    }

    public double getScaleHeight() {
        return this.scaleHeight;
    }

    public double getScaleWidth() {
        return this.scaleWidth;
    }

    public double getScaleX() {
        return this.scaleX;
    }

    public double getScaleY() {
        return this.scaleY;
    }

    public Vendor getVendor() {
        return this.vendor;
    }

    public boolean hasPages() {
        return this.hasPages;
    }

    public boolean isBizAgiGateways() {
        return this.BizAgiGateways;
    }

    public boolean isHasInvisibleMainPool() {
        return this.hasInvisibleMainPool;
    }

    public boolean isLanesRelativeToPool() {
        return this.lanesRelativeToPool;
    }

    public boolean isNeedConnectorGraphicsInformation() {
        return this.needConnectorGraphicsInformation;
    }

    public boolean isNeedsLanes() {
        return this.needsLanes;
    }

    public boolean isNeedsScaleConversion() {
        return this.needsScaleConversion;
    }

    public boolean isOneProcess() {
        return this.oneProcess;
    }

    public boolean isOriginBottomLeft() {
        return this.originBottomLeft;
    }

    public boolean isTibcoLaneHeight() {
        return this.tibcoLaneHeight;
    }

    public boolean isElementPositionAbsolute() {
        return elementPositionAbsolute;
    }
    /*
     * setters
     */

    public void setBizAgiGateways(boolean BizAgiGateways) {
        this.BizAgiGateways = BizAgiGateways;
    }

    public void setHasInvisibleMainPool(boolean hasInvisibleMainPool) {
        this.hasInvisibleMainPool = hasInvisibleMainPool;
    }

    public void setHasPages(boolean hasPages) {
        this.hasPages = hasPages;
    }

    public void setLanesRelativeToPool(boolean lanesRelativeToPool) {
        this.lanesRelativeToPool = lanesRelativeToPool;
    }

    public void setNeedConnectorGraphicsInformation(
            boolean needConnectorGraphicsInformation) {
        this.needConnectorGraphicsInformation = needConnectorGraphicsInformation;
    }

    public void setNeedsLanes(boolean needsLanes) {
        this.needsLanes = needsLanes;
    }

    public void setNeedsScaleConversion(boolean needsScaleConversion) {
        this.needsScaleConversion = needsScaleConversion;
    }

    public void setOneProcess(boolean oneProcess) {
        this.oneProcess = oneProcess;
    }

    public void setElementPositionAbsolute(boolean elementPositionAbsolute) {
        this.elementPositionAbsolute = elementPositionAbsolute;
    }

    /**
     * this setting describes if the origin of the xpdl is on the bottom left (true)
     * or the upper left (false)
     *
     * @param originIsBottomLeft
     */
    public void setOriginBottomLeft(boolean originIsBottomLeft) {
        this.originBottomLeft = originIsBottomLeft;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    public void setScaleHeight(double scaleHeight) {
        this.scaleHeight = scaleHeight;
    }

    public void setScaleWidth(double scaleWidth) {
        this.scaleWidth = scaleWidth;
    }

    public void setScaleX(double scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(double scaleY) {
        this.scaleY = scaleY;
    }

    /**
     * this setting describes if lane heights and lane coordinates
     * are handled the tibco way.
     *
     * @param TibcoLaneHeight
     */
    public void setTibcoLaneHeight(boolean TibcoLaneHeight) {
        this.tibcoLaneHeight = TibcoLaneHeight;
    }


    /*
     * predefined settings per vendor
     */
    private void setPredefinedValuesForVendor(Vendor targetTool){

        // Each branch assigns all eleven flags, so the result depends only on the vendor and not
        // on earlier values. A null vendor matches no branch and leaves the flags as they were.
        // This first preset is the only one that requires lanes, uses relative element positions
        // and enables the lane-height flag.
        if(targetTool == Vendor.TIBCO ){
            this.setBizAgiGateways(false);
            this.setHasInvisibleMainPool(false);
            this.setHasPages(false);
            this.setLanesRelativeToPool(true);
            this.setNeedConnectorGraphicsInformation(false);
            this.setNeedsLanes(true);
            this.setNeedsScaleConversion(false);
            this.setOneProcess(true);
            this.setElementPositionAbsolute(false);
            this.setOriginBottomLeft(false);
            this.setTibcoLaneHeight(true);

        }else if(targetTool == Vendor.BIZAGI){
            this.setBizAgiGateways(true);
            this.setHasInvisibleMainPool(true);
            this.setHasPages(false);
            this.setLanesRelativeToPool(true);
            this.setNeedConnectorGraphicsInformation(false);
            this.setNeedsLanes(false);
            this.setNeedsScaleConversion(false);
            this.setOneProcess(false);
            this.setElementPositionAbsolute(true);
            this.setOriginBottomLeft(false);
            this.setTibcoLaneHeight(false);

        }else if(targetTool == Vendor.ITP){
            this.setBizAgiGateways(false);
            this.setHasInvisibleMainPool(false);
            this.setHasPages(true);
            this.setLanesRelativeToPool(false);
            this.setNeedConnectorGraphicsInformation(true);
            this.setNeedsLanes(false);
            this.setNeedsScaleConversion(true);
            this.setOneProcess(false);
            this.setElementPositionAbsolute(true);
            this.setOriginBottomLeft(true);
            this.setTibcoLaneHeight(false);

        }else if(targetTool == Vendor.SEMTALK){
            this.setBizAgiGateways(false);
            this.setHasInvisibleMainPool(true);
            this.setHasPages(true);
            this.setLanesRelativeToPool(false);
            this.setNeedConnectorGraphicsInformation(false);
            this.setNeedsLanes(false);
            this.setNeedsScaleConversion(false);
            this.setOneProcess(true);
            this.setElementPositionAbsolute(true);
            this.setOriginBottomLeft(false);
            this.setTibcoLaneHeight(false);
        }else if(targetTool == Vendor.VELNONEX){
            this.setBizAgiGateways(false);
            this.setHasInvisibleMainPool(false);
            this.setHasPages(false);
            this.setLanesRelativeToPool(false);
            this.setNeedConnectorGraphicsInformation(false);
            this.setNeedsLanes(false);
            this.setNeedsScaleConversion(false);
            this.setOneProcess(true);
            this.setElementPositionAbsolute(true);
            this.setOriginBottomLeft(false);
            this.setTibcoLaneHeight(false);
        }else if(targetTool == Vendor.ADONIS){
            this.setBizAgiGateways(false);
            this.setHasInvisibleMainPool(false);
            this.setHasPages(false);
            this.setLanesRelativeToPool(false);
            this.setNeedConnectorGraphicsInformation(false);
            this.setNeedsLanes(false);
            this.setNeedsScaleConversion(false);
            this.setOneProcess(false);
            this.setElementPositionAbsolute(true);
            this.setOriginBottomLeft(false);
            this.setTibcoLaneHeight(false);
        }else if(targetTool == Vendor.DEFAULT){
            this.setBizAgiGateways(false);
            this.setHasInvisibleMainPool(false);
            this.setHasPages(false);
            this.setLanesRelativeToPool(false);
            this.setNeedConnectorGraphicsInformation(false);
            this.setNeedsLanes(false);
            this.setNeedsScaleConversion(false);
            this.setOneProcess(true);
            this.setElementPositionAbsolute(true);
            this.setOriginBottomLeft(false);
            this.setTibcoLaneHeight(false);
        }
    }

    public String getXpdlVersion() {
		return xpdlVersion;
	}

	public void setXpdlVersion(String xpdlVersion) {
		this.xpdlVersion = xpdlVersion;
	}

	/**
	 * Stores the vendor, then overwrites all eleven layout flags with that vendor's preset. Page
	 * size, scale factors and XPDL version are untouched. A flag changed before this call is lost,
	 * so adjust single flags after choosing the vendor.
	 */
	public void setVendor(Vendor vendor) {
        this.vendor = vendor;
        this.setPredefinedValuesForVendor(vendor);
    }

    /*
     * load and store via properties
     */

    public void saveToProperties(IBISPropertyHandler propertyHandler) {

        // Each boolean flag goes under the key setValues reads it from. The key names do not
        // always match the flag names: lane_coordinates carries the lane-height flag and
        // pool_invisible_border carries the invisible main pool.
        propertyHandler.setProperty(PROPERTY_KEY_CONNECTORGRAPHICSINFO, this.isNeedConnectorGraphicsInformation());
        propertyHandler.setProperty(PROPERT_KEY_POOLINVISIBLEBORDER, this.isHasInvisibleMainPool());
        propertyHandler.setProperty(PROPERTY_KEY_LANECOORDINATES, this.isTibcoLaneHeight());
        propertyHandler.setProperty(PROPERTY_KEY_LANESRELATIVETOPOOL, this.isLanesRelativeToPool());
        propertyHandler.setProperty(PROPERTY_KEY_ORIGINBOTTOMLEFT, this.isOriginBottomLeft());
        propertyHandler.setProperty(PROPERTY_KEY_PAGING, this.hasPages());
        propertyHandler.setProperty(PROPERTY_KEY_XPDL20GATEWAYS, this.isBizAgiGateways());


        if(this.isOneProcess()){
            propertyHandler.setProperty(PROPERTY_KEY_NUMBEROFPROCESSES, PROPERTY_VALUE_NOP_ONEOVERALLPROCESS);
        }else{
            propertyHandler.setProperty(PROPERTY_KEY_NUMBEROFPROCESSES, PROPERTY_VALUE_NOP_EACHPOOLINAPROCESS);
        }

        if(this.isElementPositionAbsolute()){
            propertyHandler.setProperty(PROPERTY_KEY_ELEMENTPOSITION, PROPERTY_VALUE_EP_ABSOLUTE);
        }else{
            propertyHandler.setProperty(PROPERTY_KEY_ELEMENTPOSITION, PROPERTY_VALUE_EP_RELATIVE);
        }

        // All four scale keys are removed before any are rewritten. setValues treats the mere
        // presence of scale_x as scale conversion being on, so a key left over from an earlier
        // save would switch it back on after a reload.
        propertyHandler.removeProperty(PROPERTY_KEY_SCALEX);
        propertyHandler.removeProperty(PROPERTY_KEY_SCALEY);
        propertyHandler.removeProperty(PROPERTY_KEY_SCALEWIDTH);
        propertyHandler.removeProperty(PROPERTY_KEY_SCALEHEIGHT);
        if(this.isNeedsScaleConversion()){
            // String.valueOf gives the shortest text that Double.parseDouble reads back to the
            // same double, so 2.5 is stored as "2.5" and restored exactly.
            propertyHandler.setProperty(PROPERTY_KEY_SCALEX, String.valueOf(this.getScaleX()));
            propertyHandler.setProperty(PROPERTY_KEY_SCALEY, String.valueOf(this.getScaleY()));
            propertyHandler.setProperty(PROPERTY_KEY_SCALEWIDTH, String.valueOf(this.getScaleWidth()));
            propertyHandler.setProperty(PROPERTY_KEY_SCALEHEIGHT, String.valueOf(this.getScaleHeight()));
        }
    }

    private void setValues(IBISPropertyHandler propertyHandler) {
        // Every boolean key is read with false as the fallback argument.
        this.setNeedConnectorGraphicsInformation(propertyHandler.getBoolProperty(PROPERTY_KEY_CONNECTORGRAPHICSINFO, false));
        this.setHasInvisibleMainPool(propertyHandler.getBoolProperty(PROPERT_KEY_POOLINVISIBLEBORDER, false));
        this.setTibcoLaneHeight(propertyHandler.getBoolProperty(PROPERTY_KEY_LANECOORDINATES, false));
        this.setLanesRelativeToPool(propertyHandler.getBoolProperty(PROPERTY_KEY_LANESRELATIVETOPOOL, false));
        this.setOriginBottomLeft(propertyHandler.getBoolProperty(PROPERTY_KEY_ORIGINBOTTOMLEFT, false));
        this.setHasPages(propertyHandler.getBoolProperty(PROPERTY_KEY_PAGING, false));
        this.setBizAgiGateways(propertyHandler.getBoolProperty(PROPERTY_KEY_XPDL20GATEWAYS, false));
        // Both string settings fall back to the value that compares true, so a handler holding
        // neither key loads as one overall process with absolute positions.
        this.setOneProcess(propertyHandler.getProperty(PROPERTY_KEY_NUMBEROFPROCESSES, PROPERTY_VALUE_NOP_ONEOVERALLPROCESS).equals(PROPERTY_VALUE_NOP_ONEOVERALLPROCESS));
        this.setElementPositionAbsolute(propertyHandler.getProperty(PROPERTY_KEY_ELEMENTPOSITION, PROPERTY_VALUE_EP_ABSOLUTE).equals(PROPERTY_VALUE_EP_ABSOLUTE));

        // Only scale_x decides whether scale conversion is on; the other three keys are read only
        // when it exists.
        this.setNeedsScaleConversion(propertyHandler.containsProperty(PROPERTY_KEY_SCALEX));
        if(this.isNeedsScaleConversion()){

            // A missing key falls back to "0.0", so that factor becomes 0.0. Text that is not a
            // number makes Double.parseDouble throw NumberFormatException out of the constructor.
            this.setScaleX(Double.parseDouble(propertyHandler.getProperty(PROPERTY_KEY_SCALEX, "0.0")));
            this.setScaleY(Double.parseDouble(propertyHandler.getProperty(PROPERTY_KEY_SCALEY, "0.0")));
            this.setScaleWidth(Double.parseDouble(propertyHandler.getProperty(PROPERTY_KEY_SCALEWIDTH, "0.0")));
            this.setScaleHeight(Double.parseDouble(propertyHandler.getProperty(PROPERTY_KEY_SCALEHEIGHT, "0.0")));
        }

    }

    public void print(PrintWriter out) {
        try {
            // Every public method whose name starts with is or get is invoked on this, including
            // the static getVendorList and the inherited getClass. hasPages matches neither prefix
            // and is not printed. getMethods returns methods in no particular order, so the line
            // order can vary.
            for (Method m : XPDLConversionSettings.class.getMethods()) {
                if (m.getName().startsWith("is") || m.getName().startsWith("get")) {
                    out.append(m.getName());
                    out.append(" : ");
                    out.append(String.valueOf(m.invoke(this)));
                    out.append('\n');
                }
            }
            out.flush();
        } catch (Exception e) {
            // Any exception ends the loop, skips the flush and is only traced, so output written
            // up to that point may stay buffered.
            TRACER.error("print()", e);
        }
    }


}
