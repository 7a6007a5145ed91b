package com.velnonex.ibis.server.backup.config;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.velnonex.ibis.server.BehindLicenceCheck;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.datafacade.DataFacade;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The system migration's step over the backup's configuration files, behind the licence check. */
class ConfigMigrateTest {

    /** A backup whose password_manager.xml cannot be read leaves the aliases stored here as they are. */
    @Test
    void aDamagedPasswordManagerFileKeepsTheStoredAliases(@TempDir Path backup) throws Exception {
        BehindLicenceCheck.start();
        DataFacade dataFacade = ServerComponentRegistry.getInstance().getDataFacade();
        PasswordManagerData erp = new PasswordManagerData();
        erp.setAlias("erp");
        dataFacade.getConfigurationDataFacade().setPasswordData(erp);
        Files.writeString(Files.createDirectory(backup.resolve("conf")).resolve("password_manager.xml"), "<PasswordManager><IBISAlias");

        new ConfigMigrate(null, dataFacade, backup.toFile()).migratePasswordManagerDetails();

        assertNotNull(dataFacade.getConfigurationDataFacade().getPasswordDataFromAlias("erp"));
    }
}
