/*
 * Deletes a whole module, or one of its versions, on behalf of a logged-in user. Each public path
 * looks up the module's GlobalModuleData and builds a delete-type string that encodes the action,
 * the owning group and the version. It then passes that string, together with the module's XML, to
 * IBISController.uploadFile as a module.xml upload. Permissions are checked only when the login
 * user is not the module's owner. On success a result message is stored for the caller to read.
 */
package com.velnonex.ibis.server.rest.module;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.rest.DeployHelper;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.dom4j.Document;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to handle the deletion of module
 *
 *
 */
@SuppressWarnings("unchecked")
public class ModuleDeletionHelper extends DeployHelper {

    private final Logger logger = LoggerFactory.getLogger(ModuleDeletionHelper.class);

    /**
     * This method will be called for deleting modules
     *
     * @throws VelnonexException
     */
    protected void deleteModule(String moduleName, String loginUser) throws VelnonexException {

        String type = null;

        // The lookup is by module name. A null result means the name is unknown and is reported
        // through throwError.
        GlobalModuleData moduleData = IBISController.getInstance().getWorkflowEngine().getModuleData(moduleName);
        if (moduleData == null) {
            throwError("Module with name " + moduleName + " does not exist");
            return;
        }

        // The delete type depends on who owns the module relative to the login user; see
        // getModuleDeleteType for the possible strings.
        type = this.getModuleDeleteType(moduleData, loginUser);

        try {
            // The module's own XML is uploaded under the file name module.xml together with the
            // delete type. The login user is passed as both user arguments.
            IBISController.getInstance().uploadFile(loginUser, loginUser, null, null, "module.xml", type, this.getModuleData(moduleData));
            // The result message is set only after uploadFile returns. ModulesRestlet reads it to
            // build the JSON success body.
            this.setResultMessage("Deleted the module: " + moduleName);
            logger.info("Module {} deleted by user {}", moduleName, loginUser);
        } catch (VelnonexException velnonexException) {
            logger.error("Exception {} in deleting module {}", velnonexException.getShortMessage(), moduleName);
            // Only the short message of the caught exception is kept, wrapped in a new plain
            // Exception.
            throwError("Exception in deleting module ", new Exception(velnonexException.getShortMessage()));
        }

    }

    /**
     * This method will be called for deleting module versions
     *
     * @throws VelnonexException
     */
    protected void deleteModuleVersion(String moduleName, String version, String loginUser) throws VelnonexException {

        String type = null;

        GlobalModuleData moduleData = IBISController.getInstance().getWorkflowEngine().getModuleData(moduleName);
        if (moduleData == null) {
            throwError("Module with name " + moduleName + " does not exist");
            return;
        }

        // The requested version is embedded in the type string; see getModuleVersionDeleteType.
        type = this.getModuleVersionDeleteType(version, moduleData, loginUser);

        try {
            IBISController.getInstance().uploadFile(loginUser, loginUser, null, null, "module.xml", type, this.getModuleData(moduleData));
            this.setResultMessage("Deleted the version: " + version + " of the module: " + moduleName);
            logger.info("Version {} of the Module {} is deleted", version, moduleName);
        } catch (VelnonexException velnonexException) {
            logger.error("Exception {} in deleting module version {} of module {}", velnonexException.getShortMessage(), version, moduleName);
            // This prefers the nested exception's short message. When there is no nested
            // exception of that type, it falls back to a fixed text.
            String errorMessage = Optional.ofNullable(velnonexException.getNestedException())
                    .filter(VelnonexException.class::isInstance)
                    .map(VelnonexException.class::cast)
                    .map(VelnonexException::getShortMessage)
                    .orElse("Module version deletion failed");
            throwError(errorMessage);
        }

    }

    /**
     * This method is to get the data of the module.
     *
     * @param md GlobalModuleData
     * @return byte[]
     * @throws VelnonexException VelnonexException
     */
    byte[] getModuleData(GlobalModuleData md) throws VelnonexException {

        Document doc = null;

        IBISModuleXMLWriter mxw = new IBISModuleXMLWriter();
        // The module is serialised by IBISModuleXMLWriter, decoded as UTF-8 and parsed into a
        // dom4j Document, then written back to bytes with XMLWriter below.
        String mdata = StringUtil.createStringUTF8(mxw.writeModulesAsXMLByteArray(Collections.singleton(md)));

        try {
            doc = XmlUtil.getDocument(new StringReader(mdata));
        } catch (VelnonexException e) {
            throwError("Exception in getting module data ", e);
        }

        try (FastByteArrayOutputStream bos = new FastByteArrayOutputStream()) {
            XMLWriter writer = new XMLWriter(bos);

            writer.write(doc);
            writer.close();
            // The bytes are read from the buffer only after the writer is closed, so the buffer
            // holds the complete output.
            return bos.getInputStream().readAllBytes();

        } catch (IOException e) {
            throwError("Exception in writing module data ", e);
        }

        // Fallback result for when the write block does not return its bytes.
        return new byte[0];
    }

    /**
     * This method to set delete type of module
     *
     * @param modData GlobalModuleData
     * @param loginUser String
     * @return type
     * @throws VelnonexException VelnonexException
     */
    protected String getModuleDeleteType(GlobalModuleData modData, String loginUser) throws VelnonexException {

        String type = null;

        String user = modData.getUser();

        // Owner and login user are compared by exact string match. When they are equal, no
        // permission check runs and the plain type delete_user_module is used.
        if (!user.equals(loginUser)) {

            this.checkIfDeleteAllowed(modData, loginUser);

            // For a module owned by a group, the type names the group. For example, owner group
            // ops gives delete_user_module_group_ops.
            IBISUserEntity uge = IBISUserEngine.getInstance().getUserOrUserGroup(user);
            if (uge.isGroup()) {
                type = "delete_user_module_group_" + user;
                return type;
            }
        }

        type = "delete_user_module";

        return type;
    }

    /**
     * This method to set delete type of module version
     *
     * @param version String
     * @param modData GlobalModuleData
     * @param loginUser String
     * @return type
     * @throws VelnonexException VelnonexException
     */
    protected String getModuleVersionDeleteType(String version, GlobalModuleData modData, String loginUser)
            throws VelnonexException {

        String type = null;
        // Suffix shared by both version types. For version 3 it reads
        // _versionDeletionKey_deleteGivenVersion_versionDeletionValue_3_.
        String deleteType = "_versionDeletionKey_deleteGivenVersion_versionDeletionValue_" + version + "_";

        String user = modData.getUser();

        if (!user.equals(loginUser)) {

            this.checkIfDeleteAllowed(modData, loginUser);

            IBISUserEntity uge = IBISUserEngine.getInstance().getUserOrUserGroup(user);
            if (uge.isGroup()) {
                // For example, group ops and version 3 give
                // delete_user_module_group_versions_ops_versionDeletionKey_deleteGivenVersion_versionDeletionValue_3_.
                type = "delete_user_module_group_versions_" + user + deleteType;
                return type;
            }
        }

        // When the login user owns the module, version 3 gives
        // delete_user_module_versions_versionDeletionKey_deleteGivenVersion_versionDeletionValue_3_.
        type = "delete_user_module_versions" + deleteType;

        return type;
    }

    /**
     * This method is to check if user has rights to delete
     *
     * @param modData GlobalModuleData
     * @param loginUser String
     */
    private void checkIfDeleteAllowed(GlobalModuleData modData, String loginUser) throws VelnonexException {

        String orginalModuleName = modData.getOriginalModuleName();

        String user = modData.getUser();

        // A module owned by another single user is always refused. A module owned by a group is
        // allowed only when that group is one the login user administers or one of the login
        // user's additional user groups.
        IBISUserEntity uge = IBISUserEngine.getInstance().getUserOrUserGroup(user);
        if (uge.isGroup()) {
            // Both group lists are copied and then searched by exact group name.
            List<String> groupsList = new ArrayList<String>(IBISUserEngine.getInstance().getGroupsForUserToAdmin(loginUser));
            List<String> additionalGroupsList = new ArrayList<String>(IBISUserEngine.getInstance().getUserOrUserGroup(loginUser).getAdditionalUserGroups());
            if (!groupsList.contains(user) && !additionalGroupsList.contains(user)) {
                throwError("The module " + orginalModuleName + " is already in use by user group " + user);
            }

        } else {
            throwError("The module " + orginalModuleName + " is already in use by user " + user);
        }

    }

}
