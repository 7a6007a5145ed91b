/*
 * Fetches a user's group memberships from a target server and turns the reply into lists.
 * generateUserDetailRequest wraps the server connection details written by CompareInputHelper in a
 * UserDetailRequest element. The CompareInputData overload of getUserDetails sends that XML
 * through the non-blocking IBIS client as a "fetch_user_details" call for the current user and
 * returns the raw reply string. The String overload parses such a reply with the server encoding
 * and hands the document to getUserGroupsFromRemoteDocument, which returns four named lists. All
 * methods are static, and no state is shared besides the logger.
 */
package com.velnonex.ibis.configuration.compare;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.compare.helper.CompareInputHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Document;
import org.dom4j.Node;

public class UserDetailUtil  
{
	private static final IBISTracer TRACER = IBISTracer.getTracer(CompareEDIRuleUtil.class);
	
	
	/**
	 * Private so that the class is only used through its static methods.
	 */
	private UserDetailUtil(){

	}
	
	
	/**
	 * Returns the empty string when no client instance is available. When the failure message
	 * contains "UserIsNotRegistered" it returns that marker instead of throwing. Any other
	 * VelnonexException is logged and rethrown.
	 */
	public static String getUserDetails(CompareInputData compareInputData) throws VelnonexException{
		String userDetails = "";
		try{
		StringWriter writer = generateUserDetailRequest(compareInputData);
		I_IBISClientInterface client = IBISClient.getNonBlockingInstance();
		userDetails = client != null ? client.getObject(CurrentUser.getName(), "fetch_user_details", writer.toString()) : "";
		}catch (VelnonexException e) {
			TRACER.error("Unable to fetch user / user-group detail for Scope from Target System :"+e);
			//Return status marker so the caller can handle an unregistered user
			if(e.getMessage().contains("UserIsNotRegistered")){
				return "UserIsNotRegistered";
			}
			//throw back for generic handling
			throw e;
		}
		return userDetails;
	}
	
	/**
	 * Returns an empty map when StringUtil.isSet rejects details, or when the text cannot be
	 * encoded or parsed. Those failures are logged, not thrown.
	 */
	public static Map<String, List<String>> getUserDetails(String details){
		Map<String, List<String>> userDetails =new HashMap<String, List<String>>();
		if(StringUtil.isSet(details)){
		try {
			Document userrequest = XmlUtil.getDocument(details.getBytes(ServerConfiguration.getServerEncoding()));
			userDetails = getUserGroupsFromRemoteDocument(userrequest);
		} catch (VelnonexException e) {
			TRACER.error("Unable to parse user / user-group detail for Scope :"+e);
		} catch (UnsupportedEncodingException e1) {
			TRACER.error("Encoding issue for parsing user / user-group detail for Scope :"+e1);
		}
		}
		return userDetails;
	}
	
	/**
	 * Any exception while writing is logged at debug level only. The writer is still returned,
	 * holding whatever was written before the failure, so callers get a non-null writer.
	 */
	public static StringWriter generateUserDetailRequest(CompareInputData compareInputData)
	{
		XMLOutputFactory xof = new WstxOutputFactory();
		StringWriter writer = new StringWriter();
		try{
		XMLStreamWriter xmlWriter = xof.createXMLStreamWriter(writer);
		
		xmlWriter.writeStartElement("UserDetailRequest");
		
		CompareInputHelper compareInputHelper = new CompareInputHelper();
		
		compareInputHelper.addServerDetails(xmlWriter, compareInputData);
		
		xmlWriter.writeEndElement();
		
		xmlWriter.flush();
		
		xmlWriter.close();
		} catch (Exception ex)
		{
			TRACER.debug("Exception while generating fetch user detail request", ex);
		}
		
		return writer;
	}
	
	
	 /**
	  * Builds a map with the keys "additionalUserGroup", "group", "superGroup" and "user", each
	  * holding the text of the matching elements under UserGroups. For example, a document with
	  * two Group elements "a" and "b" and nothing else yields group -> [a, b] and an empty list
	  * for each of the other three keys.
	  */
	 public static Map<String, List<String>> getUserGroupsFromRemoteDocument(Document result)
	  {  
		  Map<String, List<String>> result_map = new HashMap<String, List<String>>() ; 
		
		  if(result!=null)
		  {  
		  
		    try{
		  		List<String> additionalUserGroupList = new ArrayList<String>(); 
		  		List<String> groupList = new ArrayList<String>();
		  		List<String> superGroupList = new ArrayList<String>();
		  		List<String> userList = new ArrayList<String>(); 
		  		
		  	 	// get additional groups list
		  		List<Node> additionalUserGroupNodeList = XPathUtil.evaluateXPathAsNodeList(result, "/UserGroups/AdditionalUserGroups/AdditionalUserGroup");
		  		for(Node node : additionalUserGroupNodeList){
		  			additionalUserGroupList.add((node).getText());
		  		}
		  		result_map.put("additionalUserGroup", additionalUserGroupList);
		  		
		  		//get groups list
		  		List<Node> groupNodeList = XPathUtil.evaluateXPathAsNodeList(result, "/UserGroups/Group");
		  		for(Node node : groupNodeList){
		  			groupList.add((node).getText());
		  		}
		  		result_map.put("group", groupList);
		  		
		  		//get super group list
		  		List<Node> superGroupNodeList = XPathUtil.evaluateXPathAsNodeList(result, "/UserGroups/SuperGroup");
		  		for(Node node : superGroupNodeList){
		  			superGroupList.add((node).getText());
		  		}
		  		result_map.put("superGroup", superGroupList);
		  		
		  		//get user list
		  		List<Node> userNodeList = XPathUtil.evaluateXPathAsNodeList(result, "/UserGroups/User");
		  		for(Node node : userNodeList){
		  			userList.add((node).getText());
		  		}
		  		result_map.put("user", userList);
		    }catch (VelnonexException exception) {
		    	TRACER.error("Exception while getting group map ", exception);
		    	// Replaces the partly filled map, so a failure in any of the four queries drops
		    	// the lists already collected and the caller gets a map with no keys.
		    	result_map = new HashMap<String, List<String>>(0) ;
			}
		  }
		  else{
			  // A null document yields a map without keys, unlike a document with no matching
			  // elements, which yields four empty lists.
			  result_map = new HashMap<String, List<String>>(0) ;
		  }
		  
		  return result_map;
	  } 
}
