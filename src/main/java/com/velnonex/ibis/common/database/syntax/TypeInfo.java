package com.velnonex.ibis.common.database.syntax;

import com.velnonex.ibis.utils.StringUtil;

import org.dom4j.Element;

/**
 * Type metadata for one database datatype, read from an XML element whose children are listed
 * below or built directly from a name and length settings. String fields start as "" and stay ""
 * unless a value is parsed or set.
 */
public class TypeInfo
{
    //    <TYPE_NAME>String -> name of the type</TYPE_NAME>
    //    <PRECISION>int -> maximum precision</PRECISION> 
    //    <LITERAL_PREFIX>String -> prefix used to quote a literal (may be null)</LITERAL_PREFIX> 
    //    <LITERAL_SUFFIX>String -> suffix used to quote a literal (may be null)</LITERAL_SUFFIX>
    //    <NULLABLE>short => can you use NULL for this type? 
    //        - typeNoNulls - does not allow NULL values 
    //        - typeNullable - allows NULL values 
    //        - typeNullableUnknown - nullability unknown</NULLABLE> 
    //    <AUTO_INCREMENT>boolean or 1/0 => is it auto-increment?</AUTO_INCREMENT> 
    //    <MINIMUM_SCALE>short -> minimum scale supported</MINIMUM_SCALE> 
    //    <MAXIMUM_SCALE>short -> maximum scale supported</MAXIMUM_SCALE>
    
    private static final String ELEMENT_NAME_TYPENAME = "TYPE_NAME"; //$NON-NLS-1$
    private static final String ELEMENT_NAME_PRECISION = "PRECISION";//$NON-NLS-1$
    private static final String ELEMENT_NAME_LITERALPREFIX = "LITERAL_PREFIX";//$NON-NLS-1$
    private static final String ELEMENT_NAME_LITERALSUFFIX = "LITERAL_SUFFIX";//$NON-NLS-1$
    private static final String ELEMENT_NAME_NULLABLE = "NULLABLE";//$NON-NLS-1$
    private static final String ELEMENT_NAME_AUTOINCREMENT = "AUTO_INCREMENT";//$NON-NLS-1$
    private static final String ELEMENT_NAME_MINIMUMSCALE = "MINIMUM_SCALE";//$NON-NLS-1$
    private static final String ELEMENT_NAME_MAXIMUMSCALE = "MAXIMUM_SCALE";//$NON-NLS-1$
    private static final String ELEMENT_NAME_DATATYPE = "DATA_TYPE";//$NON-NLS-1$
    
    private String fDatatypeName = ""; //$NON-NLS-1$
    private String fMaximumLength = ""; //$NON-NLS-1$
    private String fDefaultLength = ""; //$NON-NLS-1$
    private boolean fLengthEditable = false;
    
    private boolean fNullable=false;
    private boolean fAutoIncrement=false;
    private String fPrecision = ""; //$NON-NLS-1$
    private String fLiteralPrefix = ""; //$NON-NLS-1$
    private String fLiteralSuffix = ""; //$NON-NLS-1$
    
    private String fMinimumScale = ""; //$NON-NLS-1$
    private String fMaximumScale = ""; //$NON-NLS-1$
    
    private String fDatatype = ""; //$NON-NLS-1$
    private boolean fShouldQuoteDefaultValue = false;
    
    /**
     * constructor
     * @param datatypeElement
     */
    public TypeInfo(Element datatypeElement)
    {
        //-- test if all necessary nodes exist
        if(datatypeElement.element(ELEMENT_NAME_TYPENAME) == null)
        {
            //-- necessary node does not exist
            return;
        }
        // Without a TYPE_NAME child the object keeps all defaults, so its name stays "" and
        // validate() returns false.
        parse(datatypeElement);
    }

    /**
     * constructor for a datatype that needs a length-property
     * @param aName the name/type of the datatype
     * @param aMaxLength shows the maximum of characters for this datatype
     * @param anEditable true if the user should be able to change the length
     */
    public TypeInfo(String aName, String aMaxLength, boolean anEditable)
    {
    	setName(aName);
    	setMaxLength(aMaxLength);
    	// The default length is "" rather than null, matching the setter's rule that it should not
    	// be null.
    	setDefaultLength("");//$NON-NLS-1$
    	setLengthEditable(anEditable);
    }
    
    /**
     * constructor for a datatype that needs a length-property
     * @param aName the name/type of the datatype
     * @param aMaxLength shows the maximum of characters for this datatype
     * @param aDefaultLength this one is set in a new index-entry and should not be null
     * @param anEditable true if the user should be able to change the length
     */
    public TypeInfo(String aName, String aMaxLength, String aDefaultLength, boolean anEditable)
    {
    	setName(aName);
    	setMaxLength(aMaxLength);
    	setDefaultLength(aDefaultLength);
    	setLengthEditable(anEditable);
    }
    
    /**
     * @return the autoIncrement
     */
    public boolean getAutoIncrement()
    {
        return fAutoIncrement;
    }

    /**
     * @return the datatype
     */
    public String getDatatype()
    {
        return fDatatype;
    }

    /**
     * shows the default length of this datatype
     * @return String length of the datatype
     */
    public String getDefaultLength()
    {
    	return fDefaultLength;
    }
    
    /**
     * @return the literalPrefix
     */
    public String getLiteralPrefix()
    {
        return fLiteralPrefix;
    }
    
    /**
     * @return the literalSuffix
     */
    public String getLiteralSuffix()
    {
        return fLiteralSuffix;
    }
    
    /**
     * @return the maximumScale
     */
    public String getMaximumScale()
    {
        return fMaximumScale;
    }
    
    /**
     * @return the max length for the datatype
     */
    public String getMaxLength()
    {
    	return fMaximumLength;
    }
    
    /**
     * @return the minimumScale
     */
    public String getMinimumScale()
    {
        return fMinimumScale;
    }
    
    /**
     * @return the datatypeName
     */
    public String getName()
    {
        // The name is upper-cased on every read, while the stored value keeps the case it was
        // given.
        return fDatatypeName.toUpperCase();
    }
    
    /**
     * @return the nullable
     */
    public boolean isNullable()
    {
        return fNullable;
    }
    
    /**
     * @return flag that indicates if the default value shall be quoted
     */
    public boolean shouldQuoteDefaultValue()
    {
        return fShouldQuoteDefaultValue;
    }
    
    /**
     * @return the precision
     */
    public String getPrecision()
    {
        return fPrecision;
    }
    
    /**
     * shows if the user can change the length of this datatype
     * @return true if user should be able to change the length
     */
    public boolean isLengthEditable()
    {
    	return fLengthEditable;
    }
    
    /**
     * parses the given element
     * @param datatypeElement
     */
    private void parse(Element datatypeElement)
    {
        //-- load TypeInfo (for datatype)
        setName(datatypeElement.element(ELEMENT_NAME_TYPENAME).getText());
        // All children except TYPE_NAME are optional; a missing one leaves the field at its
        // earlier value, "" for a freshly built object.
        if(datatypeElement.element(ELEMENT_NAME_DATATYPE)!=null)
        {
        	setDatatype(datatypeElement.element(ELEMENT_NAME_DATATYPE).getText());
        }
        if(datatypeElement.element(ELEMENT_NAME_PRECISION)!=null)
        {
            setPrecision(datatypeElement.element(ELEMENT_NAME_PRECISION).getText());
        }
        if(datatypeElement.element(ELEMENT_NAME_LITERALPREFIX)!=null)
        {
            setLiteralPrefix(datatypeElement.element(ELEMENT_NAME_LITERALPREFIX).getText());
        }
        if(datatypeElement.element(ELEMENT_NAME_LITERALSUFFIX)!=null)
        {
            setLiteralSuffix(datatypeElement.element(ELEMENT_NAME_LITERALSUFFIX).getText());
        }
        // This must follow the prefix and suffix parsing. Length is editable only when both quote
        // strings are set, and the parsed result replaces whatever was set before.
        if (StringUtil.isSet(getLiteralPrefix()) && StringUtil.isSet(getLiteralSuffix()))
        {
        	fLengthEditable = true;
        } else {
        	fLengthEditable = false;
        }
        if(datatypeElement.element(ELEMENT_NAME_NULLABLE)!=null)
        {
            String nullable = datatypeElement.element(ELEMENT_NAME_NULLABLE).getText();
            // Integer.valueOf throws NumberFormatException on non-numeric text, which escapes the
            // constructor. Only 1 (typeNullable) counts as nullable, so 0 and 2
            // (typeNullableUnknown) both give false.
            if ( Integer.valueOf(nullable).intValue() == 1 ){
            	 setNullable(true);
            } else {
            	 setNullable(false);
            }
        }
        if(datatypeElement.element(ELEMENT_NAME_AUTOINCREMENT)!=null)
        {
            String autoIncrement = datatypeElement.element(ELEMENT_NAME_AUTOINCREMENT).getText();
            // "true" and "false" are matched in any case before the numeric parse, because
            // Integer.valueOf would throw on them. Any other non-numeric text, such as "yes",
            // throws NumberFormatException.
            if ( autoIncrement.equalsIgnoreCase("false") ||  //$NON-NLS-1$
                    autoIncrement.equalsIgnoreCase("true") ) //$NON-NLS-1$
            {
                setAutoIncrement(Boolean.valueOf(autoIncrement));
            }
            else if ( Integer.valueOf(autoIncrement).intValue() == 1 )
            {
                setAutoIncrement(true);
            } else {
                setAutoIncrement(false);
            }

        }
        if(datatypeElement.element(ELEMENT_NAME_MINIMUMSCALE)!=null)
        {
            setMinimumScale(datatypeElement.element(ELEMENT_NAME_MINIMUMSCALE).getText());
        }
        if(datatypeElement.element(ELEMENT_NAME_MAXIMUMSCALE)!=null)
        {
            setMaximumScale(datatypeElement.element(ELEMENT_NAME_MAXIMUMSCALE).getText());
        }
    }

    /**
     * @param aAutoIncrement the autoIncrement to set
     */
    public void setAutoIncrement(boolean aAutoIncrement)
    {
        fAutoIncrement = aAutoIncrement;
    }

    /**
     * @param datatype the datatype to set
     */
    public void setDatatype(String datatype)
    {
        fDatatype = datatype;
    }
    
    /**
     * @param aLength this is the preset length for a new index-entry. It should not be null
     */
    public void setDefaultLength(String aLength)
    {
    	this.fDefaultLength = aLength;
    }
    
    /**
     * should be set if the user can change the length of the datatype
     * @param aValue
     */
    public void setLengthEditable(boolean aValue)
    {
    	fLengthEditable = aValue;
    }
    
    /**
     * @param literalPrefix the literalPrefix to set
     */
    public void setLiteralPrefix(String literalPrefix)
    {
        fLiteralPrefix = literalPrefix;
    }
    
    /**
     * @param literalSuffix the literalSuffix to set
     */
    public void setLiteralSuffix(String literalSuffix)
    {
        fLiteralSuffix = literalSuffix;
    }
    
    /**
     * @param maximumScale the maximumScale to set
     */
    public void setMaximumScale(String maximumScale)
    {
        fMaximumScale = maximumScale;
    }
    
    /**
     * @param aMaxLength the max Length of the datatype
     */
    public void setMaxLength(String aMaxLength)
    {
    	this.fMaximumLength = aMaxLength;
    }
    
    /**
     * @param minimumScale the minimumScale to set
     */
    public void setMinimumScale(String minimumScale)
    {
        fMinimumScale = minimumScale;
    }
    
    /**
     * @param datatypeName the datatypeName to set
     */
    public void setName(String datatypeName)
    {
        // Values that StringUtil.isSet rejects are stored as "", so validate() reports them as a
        // missing name.
        if (StringUtil.isSet(datatypeName))
        {
            fDatatypeName = datatypeName;
        } else {
            fDatatypeName = ""; //$NON-NLS-1$
        }
    }
    
    /**
     * @param nullable the nullable to set
     */
    public void setNullable(boolean nullable)
    {
        fNullable = nullable;
    }
    
    /**
     * @param precision the precision to set
     */
    public void setPrecision(String precision)
    {
        fPrecision = precision;
    }
    
    /**
     * switches the flag indicating if the default value shall be quoted
     * @param shouldQuoteDefaultValue
     */
    public void setQuoteDefaultValue(boolean shouldQuoteDefaultValue)
    {
        this.fShouldQuoteDefaultValue = shouldQuoteDefaultValue;
    }
    /**
     * validate this TypeInfo
     * @return indication if TypeInfo is valid
     */
    public boolean validate()
    {
        // The name is the only required property; precision, scale and the other fields may all be
        // "".
        if(StringUtil.isNotSet(getName()))
        {
            //-- name is not set
            return false;
        }
        return true;
    }
}
