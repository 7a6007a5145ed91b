package com.velnonex.ibis.configuration.wizards.imports.user;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.wizards.imports.AbstractImportServerWizard;
import com.velnonex.ibis.configuration.wizards.imports.panels.BaseChooseUserOrUserGroupPanel;
import com.velnonex.ibis.configuration.wizards.imports.workflow.ImportZipValidation;
import com.velnonex.ibis.utils.ExceptionInfoStruct;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * This is the wizard meant for user or user group import to ibis.
 *
 */
public class ImportUserOrUserGroupWizard extends AbstractImportServerWizard {

    // the panel id for importing of user or user group via a file from the file system.
    public static final String CHOOSE_USER_FILE_PANEL  = "ImportUserOrUserGroupFilePanel";

    private static final IBISTracer Tracer = IBISTracer.getTracer(ImportUserOrUserGroupWizard.class);
    private static final int INFO_TEST_LABEL_WIDTH  = 400;
    private static final int INFO_TEXT_LABEL_HEIGHT = 70;

    private static final int WIZARD_WIDTH = 650;
    private boolean isUserGroupImport = false;

    /**
     * The constructor of the wizard creates the user or user group import panel depending
     * on the isUserGroupImport parameter.
     *
     * @param isUserGroupImport
     *        represents whether user or user group has to be imported.
     * @param selectedNodes 
     * 		  list of selected nodes to be marked in user tree.
     */
    public ImportUserOrUserGroupWizard(boolean isUserGroupImport, List<UserTreeNode> selectedNodes) {
        this.isUserGroupImport = isUserGroupImport;
        // Maps the boolean onto the file panel's mode constants. Without the flag, the mode stays
        // at user import.
        int importMode = ImportUserOrUsergroupFilePanel.IMPORT_USER;
        if (isUserGroupImport){
            importMode = ImportUserOrUsergroupFilePanel.IMPORT_USERGROUP;
        }
        addPanel(CHOOSE_USER_FILE_PANEL, new ImportUserOrUsergroupFilePanel(
                                                                            getWizardTitle(),
                                                                            importMode,
                                                                            selectedNodes));
    }

    public Dimension getWizardSize() {
        return new Dimension(WIZARD_WIDTH, 500);
    }

    protected String getWizardTitle() {
        if (isUserGroupImport){
            return BasePanel.getLangString("UserGroupImport");
        }
        return BasePanel.getLangString("UserImport");
    }
    
    
    /**
     * Shows the report of the given exception if it has one, otherwise rethrows it.
     *
     * @param ex
     *        The exception from which the report has to be taken.
     * @throws Exception
     *         the given exception if it carries no report.
     */
    private void handleSpecialException(Exception ex) throws Exception{
        // Only an VelnonexException that carries a report is consumed here by showing the report.
        // Anything else propagates to finishWizard, which shows an error message.
        if (ex instanceof VelnonexException && getReport(ex) != null){
            showReport(ex);
        }
        else{
            throw ex;
        }        
    }


    /**
     * Only used when the user has different roles on the system and in the import:
     * asks whether to overwrite or ignore the roles and uploads again accordingly.
     *
     * @param importFile
     *        The import file to be imported.
     * @param objectType
     *        the type of the object to be imported.
     * @param importUserOrUserGroupName
     *        The name of the user group or user to be imported.
     * @throws Exception
     *         If something goes wrong.
     */
    private void importDifferentRoles(File importFile,
                                      String objectType,
                                      String importUserOrUserGroupName) throws Exception{
        MultilineLabel infoText = new MultilineLabel(BasePanel.getLangString("UserAndGroupImport.DifferentRoles.Message"));
        infoText.setPreferredSize(new Dimension(INFO_TEST_LABEL_WIDTH, INFO_TEXT_LABEL_HEIGHT));

        Object[] optionsArray = {BasePanel.getLangString("UserAndGroupImport.DifferentRoles.Overwrite"),
                                 BasePanel.getLangString("UserAndGroupImport.DifferentRoles.Ignore"),
                                 BasePanel.getLangString("Cancel")
                                };
        //create and display the JOptionPane and wait for the user input
        JOptionPane optionPane = new JOptionPane(infoText, JOptionPane.QUESTION_MESSAGE,
                                                 JOptionPane.YES_NO_OPTION, null,
                                                 optionsArray, optionsArray[0]);
        JDialog d = optionPane.createDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), "");
        d.setVisible(true);

        Object value = optionPane.getValue();

        // Closing the dialog (null or -1), an unset value, and the Cancel option all abort. In
        // that case nothing is uploaded again.
        if (value == null ||
            (value instanceof Integer && ((Integer)value).intValue() == -1) ||
            value.equals(JOptionPane.UNINITIALIZED_VALUE) ||
            optionsArray[2].equals(value)
            ){
            return;
        }
        try {
            // Cancel and close already returned above, so any value other than Overwrite here
            // means Ignore.
            String newImportMode = optionsArray[0].equals(value) ? "OverwriteUserRoles" : "IgnoreUserRoles";
            // Extends the normal file type with the role mode. For example:
            // "user_import@@@Sales@@@YWJj@@@OverwriteUserRoles", where "YWJj" is the Base64 of a
            // secret key "abc".
            String fileType = objectType + "@@@" + importUserOrUserGroupName + "@@@" + newImportMode;
            upload(importFile, fileType);
        } catch (Exception ex) {
            // A failure on this second upload is shown as a report, or rethrown to finishWizard's
            // error handling.
            handleSpecialException(ex);
        }
    }

    protected void finishWizard() {
    	try {
			File importFile = getAffectedReportFile();
	        boolean validZip = true;
	    	ImportZipValidation validate = new ImportZipValidation();
	 		// Any result other than "BACKUP" or "INVALID" lets the upload go ahead.
	 		String zipType = validate.validateUserZip(importFile);
	 		if(zipType.equals("BACKUP")){
	 			IBISMessage.getInstance().showWarning(BasePanel.getLangString("WarningBackupImport"));
	 			// A rejected zip only shows a warning. Nothing is uploaded and the tree is not
	 			// refreshed.
	 			validZip = false;
	 		} else if(zipType.equals("INVALID")) {
	 			IBISMessage.getInstance().showWarning(BasePanel.getLangString("WarningUserOrUserGroupImport"));
	 			validZip = false;
	 		} 
	        try {
	            try {
	            	if(validZip){
	            		upload(getAffectedReportFile(), getFileType());
	            	}
	            } catch (Exception ex) {
	                // A different-roles failure is not an error for the user. Instead it opens the
	                // Overwrite/Ignore prompt and uploads again.
	                if(specialExceptionForDifferentRoles(ex)) {
	                    importDifferentRoles(getAffectedReportFile(), getObjectType(), getImportUserOrUserGroupName());
	                } else {
	                    handleSpecialException(ex);
	                }
	            }
	           
		        // choose the imported user (or user group) in the tree
				if(validZip){
					String lastImportObjectName = IBISClient.getBlockingInstance().getObject(CurrentUser.getName(), "", "last_import_object");
					if (Tracer.isDebugEnabled()) {
		 				Tracer.debug("lastImportObjectName="+lastImportObjectName);
					}
		 			// notifySync is called before showUserNode, so its listeners have run before
		 			// the imported node is looked up.
		 			ObservationManager.notifySync("TOOLSET_RESTART", UserConfigPanel.class);
	            	BasePanel.getUserPanel().getUsersPanel().getTree().showUserNode(lastImportObjectName);
				}
	        } catch (Exception ex) {
	            Tracer.error("importUser(isUserGroupImport="+isUserGroupImport+"): Could not import the user (or group) to the server.", ex);
	            String errorLangString = null;
	            if (ex instanceof VelnonexException) {
	                // Message priority: the first parsed server error key, then the
	                // password-pattern text in the message, then a generic internal error for the
	                // import type.
	                Vector<ExceptionInfoStruct> info = VelnonexException.parseExceptionMessage(ex.getMessage());
	                if (info != null && !info.isEmpty()) {
	                    errorLangString = IBISUtilsHandler.getErrorLangString(info.get(0).errorKey, info.get(0).vars);
	                }
	            }
	            if (StringUtil.isSet(errorLangString)) {
	                IBISMessage.getInstance().showError(this, errorLangString);
	            } else if (ex.getMessage() != null && ex.getMessage().contains("UserPasswordPatternInvalid")) {
	                IBISMessage.getInstance().showErrorByKey("ImportUserPasswordPatternInvalid");
	            } else {
	                String message = IBISUtilsHandler.getErrorLangString(isUserGroupImport ? "InternalErrorUserGroupImport" : "InternalErrorUserImport");
	                IBISMessage.getInstance().showError(this, message);
	            }
	        }
		} catch (IOException e) {
			// The inner catch takes every Exception, so only the zip validation steps before it
			// can end here. Those are only traced at debug level, and the user sees no message.
			Tracer.debug("IOException:"+e);		
		}
    	
    }

    /**
     * It uploads the file into the server for user or group import 
     * into ibis.
     *
     * @param file
     *        the user or user group file which is to be imported to ibis.
     * @param fileType
     *        the type of the file, whether it is a user or user group import.
     * @throws Exception
     *         when something went wrong during file transfer or similar.
     */
    private void upload(File file, String fileType) throws Exception{
        String fileName = file.getName();
        // The upload uses the non-blocking client. The follow-up lookup of last_import_object in
        // finishWizard uses the blocking one.
        MultipartUploadThread uploadThread = new MultipartUploadThread(IBISClient.getNonBlockingInstance(
                ),CurrentUser.getName(),CurrentUser.getClientUID(),fileName,fileType);
        uploadThread.setInputFile(file);


        startUploadThreadWithWorkerDialog(fileName, uploadThread);
    }

      
    /**
     * Verifies if the exception is one which signals that different
     * user roles exist on the target environment for the same user.
     *
     * @param ex 
     * 		  the exception in which one has to look for the special exception of 
     * different roles.
     * @return boolean if the exception includes the special exception or not.
     */
    private boolean specialExceptionForDifferentRoles(Exception ex) {
        if (ex instanceof VelnonexException) {
            // The different-roles case is recognised only by the key text inside the exception
            // message, not by a distinct type.
            return ex.getMessage().contains("UserImportDifferentRoles");
        }
        return false;
    }

    protected File getAffectedReportFile() {
        // A missing property yields a File with an empty path.
        String importFile = getModel().getProperty(ImportUserOrUsergroupFilePanel.PROPERTY_KEY_USERFILE, "");
        return new File(importFile);
    }

    protected String getFileType() {
        // Produces "<objectType>@@@<selected name>@@@<Base64 secret>", e.g.
        // "user_group_import@@@Sales@@@YWJj" for a secret key "abc".
        return getObjectType() + "@@@" + getImportUserOrUserGroupName();
    }

    /**
     * get the imported user or user group name 
     * @return the imported user or user group name 
     */
    private String getImportUserOrUserGroupName() {
        String secretKey = getModel().getProperty(BaseChooseUserOrUserGroupPanel.SECRET_KEY, "");
        // The secret key is encoded with the platform default charset before Base64. A selected
        // name containing "@@@" would blur the field boundaries of the file type.
        return getModel().getProperty(BaseChooseUserOrUserGroupPanel.PROPERTY_KEY_SELECTED_USER_OR_GROUP,
                "") +
               "@@@" + Base64.getEncoder().encodeToString(secretKey.getBytes());
    }

    /**
     * It gets the object type for the import.
     *
     * @return string representing the object type of the imported object.
     */
    private String getObjectType() {
        // These are the object type keys sent as the first field of the upload file type.
        String objectType = "user_group_import";
        if (!isUserGroupImport) {
            objectType = "user_import";
        }
        return objectType;
    }

    public String getComponentName() {
        return "ImportUserOrUserGroup";
    }
}
