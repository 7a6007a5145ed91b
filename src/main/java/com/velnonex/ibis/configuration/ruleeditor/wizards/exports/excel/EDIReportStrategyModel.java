/*
 * Holds which columns of a rule report are switched on, with one boolean for each segment or
 * element attribute, all off until set. getPropertyHandler turns the flags into a fresh property
 * set keyed by the XSLT parameter names, which the report strategies pass to the stylesheet as its
 * parameters. Each getter and setter only reads or writes its own flag, so the flags can be set in
 * any order before the property set is built. Later changes to the model do not reach a property
 * set that has already been built.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.exports.excel;

import com.velnonex.ibis.utils.IBISPropertyHandler;

/**
 * model for all conversion options
 */
public class EDIReportStrategyModel
{
    /**
     * XSLT parameter for conversion
     */
    private static final String XSLT_PARAMETER_SHOW_SEGMENT_ID = "SHOW_SEG_ID";
    private static final String XSLT_PARAMETER_SHOW_SEGMENT_DESCRIPTION = "SHOW_SEG_DESCR";
    private static final String XSLT_PARAMETER_SHOW_SEGMENT_TAG_NAME = "SHOW_SEG_XML_NAME";
    private static final String XSLT_PARAMETER_SHOW_SEGMENT_CONDITION = "SHOW_SEG_COND";
    private static final String XSLT_PARAMETER_SHOW_SEGMENT_REPETITION = "SHOW_SEG_LOOP";
    private static final String XSLT_PARAMETER_SHOW_ELEMENT_ID = "SHOW_ELEM_ID";
    private static final String XSLT_PARAMETER_SHOW_ELEMENT_DESCRIPTION = "SHOW_ELEM_DESCR";
    private static final String XSLT_PARAMETER_SHOW_ELEMENT_TAG_NAME = "SHOW_ELEM_XML_NAME";
    private static final String XSLT_PARAMETER_SHOW_ELEMENT_CONDITION = "SHOW_ELEM_COND";
    private static final String XSLT_PARAMETER_SHOW_ELEMENT_TYPE = "SHOW_ELEM_TYPE";
    private static final String XSLT_PARAMETER_SHOW_ELEMENT_POS = "SHOW_ELEM_START_END";
    private static final String XSLT_PARAMETER_SHOW_ELEMENT_LENGTH = "SHOW_ELEM_LENGTH";
    private static final String XSLT_PARAMETER_SHOW_ELEMENT_ALIGN = "SHOW_ELEM_ALIGN";
    
    /**
     * elements
     */
    private boolean fShowElementAlignment = false;
    /**
     * Element flags all default to false, so an untouched model asks for no element columns.
     */
    private boolean fShowElementLength = false;
    private boolean fShowElementPosition = false;
    private boolean fShowElementType = false;
    private boolean fShowElementCondition = false;
    private boolean fShowElementName = false;
    private boolean fShowElementDescription = false;
    private boolean fShowElementID = false;
    /**
     * segments
     */
    private boolean fShowSegmentRepetition = false;
    /**
     * Segment flags likewise default to false, so an untouched model asks for no segment columns.
     */
    private boolean fShowSegmentCondition = false;
    private boolean fShowSegmentName = false;
    private boolean fShowSegmentDescription = false;
    private boolean fShowSegmentID = false;
    
    
    /**
     * @return the model as XSLT parameters for the report strategy
     */
    public IBISPropertyHandler getPropertyHandler()
    {
        // A new handler is built on every call, so a caller may add to it without touching the
        // model. AbstractEDIRuleReportStrategy does this when it stores the stylesheet text in it
        // under xslt.stylesheet before converting.
        IBISPropertyHandler props = new IBISPropertyHandler();
        props.setProperty(XSLT_PARAMETER_SHOW_SEGMENT_ID, isShowSegmentID());
        props.setProperty(XSLT_PARAMETER_SHOW_SEGMENT_DESCRIPTION, isShowSegmentDescription());
        // The name flag is sent under the XML tag name key, so "name" in this model means the tag
        // name in the rule, not its description; the same holds for elements below.
        props.setProperty(XSLT_PARAMETER_SHOW_SEGMENT_TAG_NAME, isShowSegmentName());
        props.setProperty(XSLT_PARAMETER_SHOW_SEGMENT_CONDITION,isShowSegmentCondition());
        props.setProperty(XSLT_PARAMETER_SHOW_SEGMENT_REPETITION, isShowSegmentRepetition());
        props.setProperty(XSLT_PARAMETER_SHOW_ELEMENT_ID, isShowElementID());
        props.setProperty(XSLT_PARAMETER_SHOW_ELEMENT_DESCRIPTION,isShowElementDescription());
        props.setProperty(XSLT_PARAMETER_SHOW_ELEMENT_TAG_NAME,isShowElementName());
        props.setProperty(XSLT_PARAMETER_SHOW_ELEMENT_CONDITION,isShowElementCondition());
        props.setProperty(XSLT_PARAMETER_SHOW_ELEMENT_TYPE, isShowElementType());
        // The position flag is sent under the start-end key, so one switch controls the position
        // parameter as a whole.
        props.setProperty(XSLT_PARAMETER_SHOW_ELEMENT_POS,isShowElementPosition());
        props.setProperty(XSLT_PARAMETER_SHOW_ELEMENT_LENGTH,isShowElementLength());
        props.setProperty(XSLT_PARAMETER_SHOW_ELEMENT_ALIGN,isShowElementAlignment());
        return props;
    }
    
    // element properties    
    public boolean isShowElementAlignment()
    {
        return fShowElementAlignment;
    }

    
    /**
     * Setters only store the flag; nothing is checked or passed on until getPropertyHandler runs.
     */
    public void setShowElementAlignment(boolean showElementAlignment)
    {
        fShowElementAlignment = showElementAlignment;
    }

    
    public boolean isShowElementLength()
    {
        return fShowElementLength;
    }

    
    public void setShowElementLength(boolean showElementLength)
    {
        fShowElementLength = showElementLength;
    }

    
    public boolean isShowElementPosition()
    {
        return fShowElementPosition;
    }

    
    public void setShowElementPosition(boolean showElementPosition)
    {
        fShowElementPosition = showElementPosition;
    }

    
    public boolean isShowElementType()
    {
        return fShowElementType;
    }

    
    public void setShowElementType(boolean showElementType)
    {
        fShowElementType = showElementType;
    }

    
    public boolean isShowElementCondition()
    {
        return fShowElementCondition;
    }

    
    public void setShowElementCondition(boolean showElementCondition)
    {
        fShowElementCondition = showElementCondition;
    }

    
    public boolean isShowElementName()
    {
        return fShowElementName;
    }

    
    public void setShowElementName(boolean showElementName)
    {
        fShowElementName = showElementName;
    }

    
    public boolean isShowElementDescription()
    {
        return fShowElementDescription;
    }

    
    public void setShowElementDescription(boolean showElementDescription)
    {
        fShowElementDescription = showElementDescription;
    }

    
    public boolean isShowElementID()
    {
        return fShowElementID;
    }

    
    public void setShowElementID(boolean showElementID)
    {
        fShowElementID = showElementID;
    }
    
    
    // segment properties

    public boolean isShowSegmentRepetition()
    {
        return fShowSegmentRepetition;
    }
    
    /**
     * Segment setters behave like the element setters: they only store the value read later by
     * getPropertyHandler.
     */
    public void setShowSegmentRepetition(boolean showSegmentRepetition)
    {
        fShowSegmentRepetition = showSegmentRepetition;
    }
    
    public boolean isShowSegmentCondition()
    {
        return fShowSegmentCondition;
    }
    
    public void setShowSegmentCondition(boolean showSegmentCondition)
    {
        fShowSegmentCondition = showSegmentCondition;
    }
    
    public boolean isShowSegmentName()
    {
        return fShowSegmentName;
    }
    
    public void setShowSegmentName(boolean showSegmentName)
    {
        fShowSegmentName = showSegmentName;
    }
    
    public boolean isShowSegmentDescription()
    {
        return fShowSegmentDescription;
    }
    
    public void setShowSegmentDescription(boolean showSegmentDescription)
    {
        fShowSegmentDescription = showSegmentDescription;
    }
    
    public boolean isShowSegmentID()
    {
        return fShowSegmentID;
    }
    
    public void setShowSegmentID(boolean showSegmentID)
    {
        fShowSegmentID = showSegmentID;
    }
    
}
