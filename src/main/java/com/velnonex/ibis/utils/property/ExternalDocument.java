package com.velnonex.ibis.utils.property;

import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bound by JAXB as a root element. The string fields start as "", so the getters return null only
 * after a setter was given null.
 */
@XmlRootElement
public class ExternalDocument implements Serializable{

    private static final long serialVersionUID = 1L;
    private String myParameter = "";
    private String myApplicationProfile = "";
    private String myParameterOptionalName = "";

    /**
     * The encode flag has no getX/setX accessor pair, so this field annotation is what makes JAXB
     * bind it.
     */
    @XmlElement
    private boolean myEncode;
    
    /**
     * set the file parameter which represents the file
     * @param parameter
     */
    public void setParameter(String parameter) {
        myParameter = parameter;
    }

    public String getParameter() {
        return myParameter;
    }

    public void setApplicationProfile(String applicationProfile) {
        myApplicationProfile = applicationProfile;
    }

    public String getApplicationProfile() {
        return myApplicationProfile;
    }

    public void setParameterOptionalName(String parameterOptionalName) {
        myParameterOptionalName = parameterOptionalName;
    }

    public String getParameterOptionalName() {
        return myParameterOptionalName;
    }
    
    /**
     * set whether the file should be encoded or not
     * @param encode
     */
    public void setEncodeParameter(boolean encode){
        myEncode = encode;
    }
    
    /**
     * returns the status whether the file should be encoded or not
     * @return true - if encoding is set
     */
    public boolean encodeParameter(){
        return myEncode;
    }
    
    /**
     * checks whether the file parameter is empty
     * @return true - if filename is empty
     */
    public boolean isEmpty(){
        // Null and "" both count as empty. Only the parameter is checked, not the profile or the
        // optional name.
        return getParameter() == null || getParameter().isEmpty();
    }


    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(getApplicationProfile());	
        // When set, the optional name is shown instead of the parameter. For example, profile "P"
        // with optional name "N" gives "P :N".
        if (StringUtil.isSet(myParameterOptionalName)) {
            buf.append(" :").append(myParameterOptionalName);
        } else {
            buf.append(" :").append(myParameter);
        }
        
        return buf.toString();
    }

}
