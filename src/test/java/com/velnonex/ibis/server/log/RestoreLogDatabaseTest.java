/*
 * Creates the audit table in an H2 logs database under a temporary root and writes an audit log
 * beside it. It then runs RestoreLogDatabase's main with that root and file name and reads the
 * table back, ordered by time, to compare the restored rows.
 */
package com.velnonex.ibis.server.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestoreLogDatabaseTest {

    /** With no conf/logsDBConfig.xml, the audit log goes into the default H2 logs database; a short line gets no fields of the line before. */
    @Test
    void restoresAuditLogIntoDefaultDatabase(@TempDir Path root) throws Exception {
        // This must be the path main picks when no logsDBConfig.xml exists; a different path would
        // leave this query reading an empty table.
        String url = "jdbc:h2:" + root.toAbsolutePath() + "/log/dbh2/logs";
        try (Connection con = DriverManager.getConnection(url, "sa", "")) {
            con.createStatement().execute(VelnonexAuditTableDef.createStatement());
        }
        // The log folder already exists because H2 created log/dbh2 under it when the connection
        // opened. Each line holds quoted fields separated by semicolons.
        Files.write(root.resolve("log/audit.log"), List.of(
                "\"AuditLogLoginUser\";\"root(admin)\";\"t_1700000000000\";\"true\";\"login ok\";\"root\"",
                "\"AuditLogLogoutUser\";\"root(admin)\";\"t_1700000002000\";\"true\""));

        RestoreLogDatabase.main(new String[] {root.toString(), "audit.log"});

        List<String> rows = new ArrayList<>();
        try (Connection con = DriverManager.getConnection(url, "sa", "");
             ResultSet rs = con.createStatement().executeQuery("SELECT is_operation, is_time, is_message, is_user FROM velnonexAudit ORDER BY is_time")) {
            while (rs.next()) rows.add(rs.getString(1) + "|" + rs.getLong(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
        }
        // The t_ prefix is stripped so that is_time reads as a long. The four-field second line
        // leaves message and user as SQL NULL, which getString turns into the text null when the
        // row is concatenated.
        assertEquals(List.of("AuditLogLoginUser|1700000000000|login ok|root", "AuditLogLogoutUser|1700000002000|null|null"), rows);
    }
}
