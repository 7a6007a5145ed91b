/*
 * Holds a password and its salt, and turns them into XML and back. writeTo builds a dom4j document
 * with an IBISUserPassword root, which carries a version attribute and has Password and Salt
 * children, and writes it pretty-printed to the stream. fromXMLStream reads those children from
 * any given element into a new entity.
 */
package com.velnonex.ibis.utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * POJO that holds the information about a user's password.
 */
public class IBISUserPasswordEntity implements Serializable{

	private String password;
	private String salt;
	/**
	 * Only written as the root's version attribute; fromXMLStream never reads it back.
	 */
	private static final String xmlVersion = "1.0";
	
	
	public IBISUserPasswordEntity(String password, String salt) {		
		this.password = password;
		this.salt = salt;
	}
	
	public IBISUserPasswordEntity() {}
	
	public String getPassword() {
		return password;
	}


	public void setPassword(String password) {
		this.password = password;
	}


	public String getSalt() {
		return salt;
	}


	public void setSalt(String salt) {
		this.salt = salt;
	}
	
	public void writeTo(DataOutputStream pOut) throws IOException {
		try {
			Document xmlDocument = toDocument();			
			XmlUtil.documentToOutputStream(xmlDocument, pOut, XmlUtil.createPrettyPrintFormat(xmlDocument));			
		} catch (Exception e) {
			if(e instanceof IOException) {
				throw (IOException)e;
			} else {
				throw new IOException(e);
			}
		}		
	}
	
	
    private Document toDocument(){
        Document xml = DocumentHelper.createDocument();
        Element root = xml.addElement("IBISUserPassword").addAttribute("version", xmlVersion);
        root.addElement("Password").addText(getPassword());
        root.addElement("Salt").addText(getSalt());
        return xml;
    }

    /**
     * Scans only the direct children of the passed element. A missing or empty child leaves its
     * field as "" rather than null. A later non-empty duplicate overwrites an earlier one, so
     * Password a followed by Password b yields "b".
     */
    public static IBISUserPasswordEntity fromXMLStream(Element pUserPasswordElement) throws IOException {
    	String password = "";
    	String salt = "";
        List<Element> userPasswordSubElements = pUserPasswordElement.elements();
        for(Element userPasswordSubElement : userPasswordSubElements) {
        	String userPasswordSubElementName = userPasswordSubElement.getName();
        	String userPasswordSubElementValue = userPasswordSubElement.getText();
            // elements without a value are skipped
            if (StringUtil.isSet(userPasswordSubElementValue)) {
        	// Names match ignoring case, so a password element is accepted too; children with
        	// other names are ignored.
        	if("Password".equalsIgnoreCase(userPasswordSubElementName)) {
        		password = userPasswordSubElementValue;
        	} else if("Salt".equalsIgnoreCase(userPasswordSubElementName)) {
        		salt = userPasswordSubElementValue;
        	}
       }
      }
        return new IBISUserPasswordEntity(password, salt);        
    }	

	
}
