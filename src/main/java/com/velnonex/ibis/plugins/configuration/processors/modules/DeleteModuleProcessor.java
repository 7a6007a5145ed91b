package com.velnonex.ibis.plugins.configuration.processors.modules;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Deletes a module by uploading a placeholder module xml whose ModuleName element names the module
 * to delete; the file type decides whether a user's or a group's module is removed.
 */
public class DeleteModuleProcessor extends AbstractISConfigurationProcessor{

    public static final String OPERATION_DELETE_MODULE = "deleteModule";

    private static final IBISTracer Tracer = IBISTracer.getTracer( DeleteModuleProcessor.class );

    @Override
    protected void doProcess() throws Exception {
        String fileName = getFileName();
        String fileType = getFileType( getUserOrGroupName() );
        // create sample module xml to delete the module with the name defined as content in the requesting xml 
        String moduleXML = getSampleXml();
        uploadToServer( fileName, fileType, getSampleXmlAsBytes( moduleXML ) );
    }

    @Override
    protected String getOperationName () {
        return OPERATION_DELETE_MODULE;
    }

    private byte[] getSampleXmlAsBytes( String moduleXML ) throws VelnonexException{
        try {
            // Encoded with the server's configured encoding; an unknown encoding name surfaces as
            // an VelnonexException with an empty message.
            return moduleXML.getBytes( ServerConfiguration.getServerEncoding() );
        }
        catch( UnsupportedEncodingException e ) {
            throw new VelnonexException( "", e );
        }
    }

    String getFileName (){
        return "module.xml###" + CurrentUser.createClientUID();
    }

    String getFileType( String userOrGroupName ) throws VelnonexException {
        // use old deletion mode per default
        // the parameter is parsed and the file type is set according to whether it names a user or a group
        String fileType = "delete_user_module";
        // A blank name skips the lookup and keeps the plain "delete_user_module" type.
        if( StringUtils.isNotBlank( userOrGroupName ) ) {            
            try {
                // get the type of the userOrGroupName and set fileType accordingly
                String userEntityString = getUserEntity( userOrGroupName );
                IBISUserEntity userEntity = new IBISUserEntity();
                userEntity.fromXMLString( userEntityString );
                // A group gets a type carrying its name, e.g. group "Sales" gives
                // "delete_user_module_group_Sales"; a user keeps the plain type.
                if( !userEntity.isGroup() )
                    fileType = "delete_user_module";
                else
                    fileType =  "delete_user_module_group_" + userOrGroupName;                
            }catch( VelnonexException e ) {
                // A failed lookup is traced at debug level and aborts the deletion instead of
                // falling back to the plain user type.
                if( Tracer.isDebugEnabled() )
                    Tracer.debug( "getDeletionType()", e );
                throw e;
            }
        }
        return fileType;
    }

    private String getUserEntity( String userOrGroupName ) throws VelnonexException{
        return getObjectFromServer( userOrGroupName, "getUserOrUserGroup" );
    }

    String getModuleName() {
        Element element = getOperationContent();
        if( element != null ) {
            Element moduleName = element.element( "ModuleName" );
            if( moduleName != null )
                return moduleName.getText();
        }
        // Empty when there is no operation content or no ModuleName element; the placeholder xml
        // then carries an empty ModuleName.
        return "";
    }

    /**
     * Create a module xml to be send to the server. The server deletes a module with the name defined as module name!
     * To send a correct module xml to the server a module with name "IrgendEtwas" must be send with a ModuleName tag
     * containing the name of the module to delete.
     * 
     * @return module xml, as string. 
     */
    private String getSampleXml() {
    	String moduleName =getModuleName(); 
    	return "<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow version='1.0'><Modules><ModuleGroup><ModuleGroupName>IrgendEtwas</ModuleGroupName><Module workflowType=\"technical\" version=\"head\"><ModuleName>"
             + StringEscapeUtils.escapeXml10( moduleName )
             + "</ModuleName></Module></ModuleGroup></Modules></IBISWorkflow>";
    }

}
