/*
 * Downloads a module's properties file from the server, parses the bytes with XmlUtil and adds the
 * resulting Document to the response. The file name is built from the request's ModuleName plus
 * ".xml" and an optional version or tag suffix; the file type depends on UserGroupName. When the
 * first entry parsed from a server error has the errorKey "FileWasNotFound", the error is replaced
 * with "MissingModuleWithName" naming the module. Any other error is rethrown unchanged.
 */
package com.velnonex.ibis.plugins.configuration.processors.modules;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.ExceptionInfoStruct;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

public class GetModulePropertiesProcessor extends AbstractISConfigurationProcessor {

    /** Type of the operation performed by this processor. */
    public static final String OPERATION_GET_MODULE_PROPERTIES = "getModuleProperties";

    /**
     * Goes between ".xml" and the tag name, so module "Orders" with tag "rel" becomes
     * "Orders.xml.@#@.rel".
     */
    public static final String TAG_SEPARATOR = ".@#@.";

    private static final IBISTracer Tracer = IBISTracer.getTracer( GetModulePropertiesProcessor.class );


    /** {@inheritDoc} */
    @Override
    protected void doProcess() throws Exception {
        Document modulePropertiesXml = getModulePropertiesXml();
        getResponse().addResponseContent( modulePropertiesXml );
    }

    /** {@inheritDoc} */
    @Override
    protected String getOperationName() {
        return OPERATION_GET_MODULE_PROPERTIES;
    }

    private Document getModulePropertiesXml() throws VelnonexException {
    	try{
            byte[] ba =  getModulePropertiesAsByteArray( getFileName() );
            return getDocument( ba );
    	}catch( VelnonexException ex ) {
            if( Tracer.isDebugEnabled() )
                Tracer.debug("Exception in getModuleProperties caught ", ex);
    		// It starts empty, so when the message yields no parsed entries the comparison below
    		// fails and the original exception is rethrown.
    		String errorKey = "";
    		Vector infoVector = VelnonexException.parseExceptionMessage(ex.getMessage());
    		if(!infoVector.isEmpty()){
    			ExceptionInfoStruct info = (ExceptionInfoStruct) infoVector.get(0);
    			errorKey = info.errorKey;
                if( Tracer.isDebugEnabled() )
                    Tracer.debug("Exception in getModuleProperties, found errorKey=" + errorKey );
    		}

    		// The match ignores letter case, and only the first parsed entry is considered.
    		if(errorKey.equalsIgnoreCase( "FileWasNotFound" ) ){
    			throw new VelnonexException( "MissingModuleWithName", getModuleName() );
    		}
    		throw ex;
    	}

    }

private byte[] getModulePropertiesAsByteArray( String fileName ) throws VelnonexException {
    return downloadFromServer( fileName, getFileType() );
}

    /**
     * For example, group "Team" gives "user_format_group_Team"; a blank group name gives plain
     * "user_format".
     */
    String getFileType() {
        if( StringUtils.isNotBlank( getUserGroupName() ) ) {
            return "user_format_group_" + getUserGroupName();
        }
        return "user_format";
    }
    
    String getFileName(){
    	String moduleName = getModuleName();
    	String version = getVersion();
    	String tagName = getTagName();        
        
    	// A version takes precedence over a tag, and "head" in any letter case counts as no
    	// version. For example, Orders with Version 3 gives "Orders.xml.@@@.3"; Version HEAD with
    	// Tag rel gives "Orders.xml.@#@.rel"; with neither set, the result is "Orders.xml".
    	if(StringUtil.isSet( version ) && !version.toLowerCase().equals( "head" )){
    		moduleName = moduleName + ".xml" + ".@@@." + version;
                return moduleName;
            }
    	if(StringUtil.isSet( tagName ) ){
                moduleName = moduleName + ".xml" + TAG_SEPARATOR + tagName;
                return moduleName;
            }
        return moduleName + ".xml";
    }

    String getModuleName(){
        return getTextFromChildElement( "ModuleName" );
    }

    String getVersion(){
        return getTextFromChildElement( "Version" );
    }

    String getTagName(){
        return getTextFromChildElement( "Tag" );
    }

    /**
     * Returns the UserGroupName as it is provided in the request.
     * 
     * @return the UserGroupName.
     */
    String getUserGroupName () {
        return getTextFromChildElement( "UserGroupName" );
    }

    /**
     * This overload parses the raw downloaded bytes directly instead of going through a string.
     */
    private Document getDocument( byte[] xml ) throws VelnonexException{
        return XmlUtil.getDocument( xml );
    }


}
