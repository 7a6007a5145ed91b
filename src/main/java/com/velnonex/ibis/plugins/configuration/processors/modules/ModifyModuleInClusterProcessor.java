/*
 * Sets the ExecuteInCluster flag of one module in two stored places. First the module's
 * "<name>.xml" properties file of type "user_format" is downloaded, the property is set, and the
 * file is saved and uploaded again. Then the module definition returned for "getModuleForUser" is
 * parsed, pruned to the matching module, given the flag and uploaded as "module.xml" of type
 * "user_module". Both request parameters are read before any server call, so a missing one stops
 * the request with nothing changed. The uploads run in sequence, so a failure in the second step
 * leaves the first update in place.
 */
package com.velnonex.ibis.plugins.configuration.processors.modules;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.XMLWriter;

/**
 * Setting if a module should be executes in cluster or not. 
 * 
 */
public class ModifyModuleInClusterProcessor extends AbstractISConfigurationProcessor{

	/** Type of the operation performed by this processor. */
	public static final String OPERATION_SET_EXECUTE_IN_CLUSTER = "setExecuteInCluster";
	
	private static final IBISTracer Tracer = IBISTracer.getTracer( ModifyModuleInClusterProcessor.class );
	
	
	
	/** {@inheritDoc} */
	@Override
	protected void doProcess() throws Exception {
		// This check comes first, before either parameter is read.
		if( canLoginWithIBISClient() ) {
			throwRemoteFunctionNotSupported();
		}
		String moduleName = getModuleName();
		// Boolean.parseBoolean gives true only for "true" in any letter case; a value such as
		// "yes" or "1" sets the flag to false.
		boolean executeInCluster = shouldExecuteInCluster();
		modifyModuleXml( moduleName, executeInCluster );
		modifyModuleDocument( moduleName, executeInCluster );
	}
	
	/** {@inheritDoc} */
	@Override
	protected String getOperationName() {
		return OPERATION_SET_EXECUTE_IN_CLUSTER;
	}

	private void modifyModuleDocument( String moduleName, boolean executeInCluster ) throws VelnonexException {
		try{
			Document moduleDocument = getModuleDocument( moduleName );
			modifyModuleDocument( moduleName, executeInCluster, moduleDocument );
			setModuleDocument( moduleDocument );
		}catch( IOException e ) {
			// An IOException can come only from writing the pruned document to the buffer. It is
			// traced at error level and rethrown with an empty message.
			Tracer.error( "modifyModuleDocument()", e );
			throw new VelnonexException( "", e );
		}
		
	}

	private Document getModuleDocument( String moduleName ) throws VelnonexException {
		String moduleData = downloadModuleData( moduleName );
		// An empty or unset download is treated the same as an unknown module name.
		if( StringUtil.isSet( moduleData ) ) {
			return getDocument( moduleData );
		} else {
			throw new VelnonexException( "MissingModuleWithName", moduleName );
		}
		
	}

	private String downloadModuleData( String moduleName ) throws VelnonexException {
		String objectName = getDownloadModuleObjectName( moduleName );
		String objectType = getDownloadModuleObjectType();
		return new IBISInterfaceHandler().getObject( getLoginUserName(), objectName, objectType );
	}
	
	String getDownloadModuleObjectName( String moduleName ) {
		return moduleName;
	}
	
	String getDownloadModuleObjectType() {
		return "getModuleForUser";
	}

	private void setModuleDocument( Document moduleDocument ) throws IOException, VelnonexException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		XMLWriter writer = new XMLWriter( stream );
		writer.write( moduleDocument );
		// The flush pushes buffered writer output into the byte stream before toByteArray copies
		// it for upload.
		writer.flush();
		uploadModuleDocument( stream );
	}

	private void uploadModuleDocument( ByteArrayOutputStream stream ) throws VelnonexException {
		String fileName = "module.xml";
		String fileType = getUploadModuleDocumentFileType();
		// The upload passes null for both middle arguments, the same as the properties-file
		// upload.
		new IBISInterfaceHandler().uploadFile( getLoginUserName(), null, null, fileName, fileType, stream.toByteArray() );
	}
	
	String getUploadModuleDocumentFileType() {
		return "user_module";
	}

	private void modifyModuleDocument( String moduleName, boolean executeInCluster, Document moduleDocument ) {
		String xPath = "/IBISWorkflow/Modules/ModuleGroup/Module";
		// This selects Module elements across every ModuleGroup, so a matching module is found
		// whichever group holds it.
		List<? extends Node> moduleList = moduleDocument.createXPath( xPath ).selectNodes( moduleDocument );
		for( Node modulenNode : moduleList ) {
			Element moduleNode = (Element)modulenNode;
			Element moduleNodeName = moduleNode.element( "ModuleName" );
			// The name match ignores letter case. Every non-matching module is detached, so the
			// uploaded document holds only the target. For example, modules A, B and C with target
			// "b" leave only B, carrying <ExecuteInCluster>true</ExecuteInCluster>. With no match,
			// every Module is removed and the document is still uploaded.
			if( moduleNodeName != null && moduleNodeName.getText().equalsIgnoreCase( moduleName ) ) {
				if( Tracer.isDebugEnabled() )
					Tracer.debug( "modifyModuleDocument(): set ExecuteInCluster=" + executeInCluster + " for moduleName=" + moduleName );
				Element executeInClusterNode = moduleNode.element( "ExecuteInCluster" );
				// The element is added only when absent, so an existing ExecuteInCluster value is
				// overwritten instead of being duplicated.
				if( executeInClusterNode == null ) {
					executeInClusterNode = moduleNode.addElement( "ExecuteInCluster" );
				}
				executeInClusterNode.setText( String.valueOf( executeInCluster ) );
			} else {
				moduleNode.detach();
			}
		}
	}

	private void modifyModuleXml( String moduleName, boolean executeInCluster ) throws VelnonexException {
		IBISPropertyHandler modPropertyHandler = getModulePropertyHandler( moduleName );
		modPropertyHandler.setProperty( "ExecuteInCluster", executeInCluster );
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		modPropertyHandler.save( stream );
		uploadModuleXml( moduleName, stream );
	}

	private void uploadModuleXml( String moduleName, ByteArrayOutputStream stream ) throws VelnonexException {
		// For example, module "Orders" is uploaded as "Orders.xml", the same name
		// downloadModuleXml read it from.
		String fileName = moduleName + ".xml";
		String fileType = getUploadModuleXmlFileType();
		new IBISInterfaceHandler().uploadFile( getLoginUserName(), null, null, fileName, fileType, stream.toByteArray() );
	}
	
	String getUploadModuleXmlFileType() {
		return "user_format";
	}

	private IBISPropertyHandler getModulePropertyHandler( String moduleName ) throws VelnonexException {
		byte[] ba = downloadModuleXml( moduleName );
		// The handler is built from the downloaded bytes, so any properties not touched here are
		// saved back as they were read.
		return new IBISPropertyHandler( new ByteArrayInputStream( ba ) );		
	}

	private byte[] downloadModuleXml( String moduleName ) throws VelnonexException {
		String fileName = moduleName + ".xml";		
		String fileType = getDownloadModuleXmlFileType();
		return new IBISInterfaceHandler().downloadFile( getLoginUserName(), null, null, fileName, fileType );
	}
	
	String getDownloadModuleXmlFileType() {
		return "user_format";
	}

	boolean shouldExecuteInCluster() throws VelnonexException {
		// A missing value and an empty value both lead to the exception below; there is no
		// default.
		String executeInCluster = getTextFromChildElement( "ExecuteInCluster" );
		if( StringUtils.isNotEmpty( executeInCluster ) ) {
			return Boolean.parseBoolean( executeInCluster );
		} else {
			throw new VelnonexException( "Missing parameter ExecuteInCluster" );
		}		
	}
	
	String getModuleName() throws VelnonexException {
		// isNotEmpty accepts a value made only of whitespace, so only an absent or empty
		// ModuleName is rejected here.
		String moduleName = getTextFromChildElement( "ModuleName" );
		if( StringUtils.isNotEmpty( moduleName ) ) {
			return moduleName;
		} else {
			throw new VelnonexException( "Missing parameter ModuleName" );
		}
	}
}
