package com.velnonex.ibis.server.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.velnonex.ibis.server.BehindLicenceCheck;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.importexport.ExportUserDataConfigPluginParams;
import com.velnonex.ibis.server.data.model.ModelChangeFacade;
import com.velnonex.ibis.server.datafacade.UserDataFacade;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.restlet.data.Method;

/** The import of an exported user, behind the licence check, as the upload of a user file hands it to the model change facade. */
class ModelDataImporterTest {

    @BeforeAll
    static void start() throws Exception {
        BehindLicenceCheck.start();
        ServerComponentRegistry registry = ServerComponentRegistry.getInstance();
        if (registry.getWorkflowEngine() == null) {
            registry.setWorkflowEngine(IBISWorkflowEngineBuilder.getInstance().build());
        }
        if (registry.getModelChangeFacade() == null) {
            registry.setModelChangeFacade(new ModelChangeFacade());
        }
    }

    /** A user imported as the command line imports it, with no secret, gets no password that is known beforehand. */
    @Test
    void aUserImportedWithoutASecretDoesNotLogInWithAFixedPassword() throws Exception {
        ServerComponentRegistry registry = ServerComponentRegistry.getInstance();
        UserDataFacade users = registry.getDataFacade().getUserDataFacade();
        IBISUserEntity clerk = new IBISUserEntity(IBISUserEngine.getInstance().getUser("root")); // root's rights, another name
        clerk.setUserName("clerk");
        users.addUserEntity(clerk);
        byte[] export = registry.getModelChangeFacade().exportUserViaConfigurationPlugin(new ExportUserDataConfigPluginParams("root", "clerk"));
        users.removeUserEntity(clerk);

        try {
            registry.getModelChangeFacade().importUserOrGroup(ModelDataImporter.parseObjectTypeAndGetImportDataParams(null, "root", export,
                    "user_import@@@admin", false, true, false, true, false, null, false, false, false, false));
        } catch (VelnonexException report) { // the import's report comes back as an exception
            assertEquals("ImportData", report.getErrorKey(), report.getMessage());
        }
        assertNotNull(IBISUserEngine.getInstance().getUser("clerk"));
        assertEquals(401, BehindLicenceCheck.rest(Method.GET, "/user/users", "clerk", "velnonex", null).getStatus().getCode());
    }
}
