/*
 * Helpers for HL7 rules. One picks a rule file by matching an MSH segment against the model's HL7
 * auto-detection mappings. Another generates rule content from an HL7 message name and version,
 * and a third reads the MSH segment's XML tag name. Generation and tag lookup both load
 * HL7-ENVELOPER.xml from the rule repository through getHL7Enveloper.
 */
package com.velnonex.ibis.plugins.edi.util;

import com.velnonex.ibis.plugins.edi.model.AutoDetectionMapping;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.model.Field;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.InputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class HL7Util {
	private static final IBISTracer Tracer = IBISTracer.getTracer(HL7Util.class);
	
	/**
	 * Method detect HL7 Rule file name from MSH segment of HL7 message
	 */
	public static String detectHL7RuleNameFromMSHSegment(EDIModel model, Document MSH_Segment){
		// Mappings are tried in order: the first whose fields all match wins, and null is returned
		// if none does. A mapping with no fields matches at once.
		String ruleName = null;
		boolean shortTags = model.isShortXMLOutputTags();
		for(AutoDetectionMapping mapping : model.getAutoDetectionMappings().getMappings(new EDIFormat("HL7"))){
			boolean match = true;
			for(Field field : mapping.getFields()){
				try{
					MSHPath mshPath = new MSHPath(field.getPath());
					String fieldValue = field.getValue();
					// Each field path is turned into an XPath by MSHPath, in short- or long-tag
					// form to agree with the model's XML output setting.
					String xPath = mshPath.getXpathForShortXmlTag();//use short tags by default
					if(!shortTags){
						xPath = mshPath.getXpathForLongXmlTag();
					}
		         	XPath _xPath = XPathFactory.newInstance().newXPath();
		        	// The XPath is evaluated from the MSH document's root element. Only the first
		        	// node counts, and it must be an element whose text equals the field value
		        	// exactly.
		        	NodeList nodes = (NodeList) _xPath.evaluate(xPath, MSH_Segment.getDocumentElement(), XPathConstants.NODESET);
					if((nodes!=null)&&(nodes.getLength()>0)){
			        	if(nodes.item(0).getNodeType()==Node.ELEMENT_NODE){
			        		String value = ((Element)nodes.item(0)).getTextContent();
			        		if(fieldValue.equals(value)){
			        			// A matching field moves on to the next field. Any other outcome
			        			// reaches the break and rejects this mapping.
			        			continue;
			        		}
			        		else{
			        			match = false;
			        		}
			        	}
			        	else{
			        		match = false;
			        	}
		        	}
					else{
						match = false;
					}
		        	break;	
				}catch(Exception e){
					Tracer.error("HL7 mapping auto detection error",e);
					match = false;
					break;
				}
			}
			if(match){
				ruleName = mapping.getRuleFileName();
				break;
			}
		}		
		return ruleName;
	}
		
	public static org.dom4j.Document getGeneratedEDIHL7RuleContent(String messageName, String version) throws VelnonexException{
		if(Tracer.isDebugEnabled()){
			Tracer.debug("generateEDIHL7RuleFile(): name="+messageName+"   version="+version);
		}
		try{
			// The converter is given the message name, the version, a fresh enveloper stream and
			// the IBIS temp directory.
			HL7XMLSchema2Rule converter = new HL7XMLSchema2Rule(messageName,
					version,getHL7Enveloper(),new File(IBISController.getIBISTempDirectory()));
			return converter.convert();	
		}catch(Exception ex){
			Tracer.error("downloadFile() generate HL7 rule error: ",ex);
			// VelnonexExceptions pass through unchanged, and any other exception is wrapped.
			if(ex instanceof VelnonexException){
				throw (VelnonexException)ex;
			}
			else{
				throw new VelnonexException("Error",ex);
			}
	    }	
	}
	
	public static InputStream getHL7Enveloper() throws VelnonexException{
		return EDIUtils.getRuleMetaFileFromRepository("HL7-ENVELOPER.xml");
	}

	/**
	 * @param usedShortTag if true return short XML tag name
	 * @return the XML tag name of the MSH segment
	 * @throws VelnonexException
	 */
	public static String getHL7MSHXMLTagName(boolean usedShortTag) throws VelnonexException{
		String name = null;
		org.dom4j.Document enveloper = XmlUtil.getDocument(getHL7Enveloper());
		if(enveloper!=null){
			// The first child element of the enveloper root is taken as the MSH segment. A root
			// with no child elements makes get(0) throw instead of reaching the message below.
			org.dom4j.Element MSH_Segment = enveloper.getRootElement().elements().get(0);
			if(MSH_Segment!=null){
				if(usedShortTag){
					// A short tag is "S_" plus the segment's id attribute, so id "MSH" gives
					// "S_MSH". A long tag uses the xmlTag attribute unchanged.
					name = "S_"+MSH_Segment.attributeValue("id");
				}
				else{
					name = MSH_Segment.attributeValue("xmlTag");
				}
			}
		}
		// A missing attribute or a null enveloper document leaves name null and ends in the
		// exception below.
		if(name!=null){
			return name;
		}
		throw new VelnonexException("Can not read MSH XML Tag name from HL7 Enveloper");
	}
}
