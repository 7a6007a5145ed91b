/*
 * Loads log files from a root directory's log folder into the database opened by getConnection.
 * tokenize splits each line into quoted fields held in a reused 20-slot array. Each line is then
 * handled by log type: audit lines go to IBISGenericLogsDAO.insertAuditLogData, system lines only
 * add their first field to the shared set ids, and workflow lines are only counted. main copies
 * the audit log and then the system log, and copySystemLog goes on to every workflow log in the
 * same folder; a second argument picks a single file instead. An exception ends the current file
 * and is printed, while later files still run.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.utils.DefaultEnvironment;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;

import org.dom4j.DocumentException;

public class RestoreLogDatabase {

	public static void copySystemLog(File ibis_root, String system_log_name, Connection con) throws Exception {

		File system_log_file = new File(ibis_root, "log" + File.separator + system_log_name);
		readInsert(LOG_SYSTEM, system_log_file, con);

		IBISUtilsHandler.freeMemory(0);

		// copy Workflow log files
		File ibis_root_log = new File(ibis_root, "log");
		copyWorkflowLog(ibis_root_log, con);
	}

	public static void copyAuditLog(File ibis_root, String audit_log_name, Connection con) throws Exception {

		File audit_log_file = new File(ibis_root, "log" + File.separator + audit_log_name);
		readInsert(LOG_AUDIT, audit_log_file, con);
	}

	/**
	 * Shared by every readInsert call; holds the first field of each system log line, and a
	 * repeated value is kept once.
	 */
	static HashSet ids = new HashSet();

	// copy workflow log
	private static void copyWorkflowLog(File dir, Connection con) throws Exception {

		// listFiles gives null when the folder is missing or unreadable, and its order is not
		// fixed, so workflow files are read in no set order.
		File[] fls = dir.listFiles();
		if (fls == null) return;

		for (int i = 0; i < fls.length; i++) {
			String name = fls[i].getName();
			// This is a prefix test, so rotated names such as workflow.log.1 are read as well.
			if (name.startsWith("workflow.log")) readInsert(LOG_WORKFLOW, fls[i], con);
		}
	}

	private static final int LOG_AUDIT = 2;
	private static final int LOG_SYSTEM = 1;
	private static final int LOG_WORKFLOW = 3;

	/**
	 * The reader is opened per file and closed in finally. The timing line prints even after a
	 * failure, with i counting lines read and x counting workflow lines.
	 */
	private static void readInsert(int type, File f, Connection con) {

		// A line with more than 20 fields overflows this array inside tokenize; the exception
		// lands in the catch below and ends the file.
		String tt[] = new String[20];
		long start = System.currentTimeMillis();

		int i = 0;
		int x = 0;

		LineNumberReader r = null;
		try {
			InputStreamReader fr = new InputStreamReader(new FileInputStream(f));
			r = new LineNumberReader(fr);

			PreparedStatement ps = null;
			String tmp = null;
			while ((tmp = r.readLine()) != null) {
				++i;

				tokenize(tmp, tt);
				if (type == LOG_SYSTEM) {
					ids.add(tt[0]);
					continue;
				} else if (type == LOG_AUDIT) {
					tokenize(tmp, tt);

					// Boolean.parseBoolean yields true only for "true" in any case, so any other
					// fourth field is stored as false.
					IBISGenericLogsDAO.insertAuditLogData(con, tt[0], (tt[1]), getTime(tt[2]), Boolean.parseBoolean(tt[3]), tt[4], tt[5]);
				} else {
					++x; // count workflow rows
				}
			}
			if (ps != null) {
				ps.executeBatch();
				con.commit();
				ps.close();
			}
		} catch (Exception e) {
			// tt[0] still holds the first field of the most recently tokenized line, usually the
			// one that failed.
			System.out.println("workflow id = " + tt[0]);
			e.printStackTrace();
		} finally {
			System.out.println("inserting time for " + i + " rows = " + (System.currentTimeMillis() - start) + ", rr = " + x);
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Parses the digits after the last underscore: "x_1700" gives 1700. With no underscore,
	 * lastIndexOf is -1 and the whole text is parsed; a NumberFormatException goes back to
	 * readInsert.
	 */
	private static long getTime(String text) {

		return Long.parseLong(text.substring(text.lastIndexOf("_") + 1));
	}

	private static String SEP = "\";\"";
	private static String BLANK = "";

	/**
	 * Expects a line that starts and ends with a quote. Scanning from index 1 skips the opening
	 * quote, each separator ends a field, and x = rr + 3 jumps past it. For "a";"";"c" it finds
	 * separators at 2 and 5, stores a, then an empty field, then c from the tail, and returns 3.
	 * An empty line throws on the tail substring.
	 */
	private static int tokenize(String ttt, String tt[]) {

		int x = 1;
		int rr = -1;
		int i = 0;
		while ((rr = ttt.indexOf(SEP, x)) != -1) {
			if (x != rr) tt[i++] = ttt.substring(x, rr);
			else tt[i++] = BLANK;

			x = rr + 3;
		}

		/* remove tail " */
		tt[i++] = ttt.substring(x, ttt.length() - 1);
		// Fields this line lacks are empty, not left over from an earlier line.
		Arrays.fill(tt, i, tt.length, null);
		return i;
	}

	public static void main(String[] args) {

		DefaultEnvironment.init();
		System.out.println("start");
		if (args.length == 0 || args.length > 2 || "/?".equals(args[0]) || "--help".equals(args[0]) || "-?".equals(args[0])) {
			System.out.println("Usage:\n  java com.velnonex.ibis.server.log.RestoreLogDatabase path_to_ibis_root [system.log_file_name | audit.log_file_name]");
			return;
		}
		
		Connection con = null;
		
		File ibis_root = new File(args[0]);
		String audit_log_name = "audit.log";
		String system_log_name = "system.log";
		try {
			con = getConnection(ibis_root, 0);
			// With only the root, both default file names are used. A second argument starting
			// with system is taken as a system log, and any other as an audit log.
			if(args.length == 1) {
				copyAuditLog(ibis_root, audit_log_name, con);
				IBISUtilsHandler.freeMemory(0);
				copySystemLog(ibis_root, system_log_name, con);
			} else {
				if(args[1].startsWith("system")) copySystemLog(ibis_root, args[1], con);
				else copyAuditLog(ibis_root, args[1], con);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(con != null) {
				try {
					con.close();
				} catch (SQLException e) {e.printStackTrace();}
			}
		}
	}

	/**
	 * Reads url, user, password and driver from conf/logsDBConfig.xml, with the H2 defaults of
	 * LogsDBConfiguration for what it lacks. The connection comes back with auto-commit off.
	 */
	public static Connection getConnection(File ibisRootDir, int maxConnections) throws SQLException, FileNotFoundException, DocumentException,
			ClassNotFoundException, IllegalAccessException, InstantiationException, VelnonexException {
		// initialize DB connection
		File conf = new File(ibisRootDir, "conf" + File.separator + "logsDBConfig.xml");
		LogsDBConfiguration config = new LogsDBConfiguration(conf);
		String url = config.getUrl();
		// Only the first occurrence is replaced: with root /opt/ibis,
		// jdbc:h2:${ibis.root.directory}/db becomes jdbc:h2:/opt/ibis/db.
		final String VAR = "${ibis.root.directory}";
		int ind = url.indexOf(VAR);
		if (ind != -1) {
			url = url.substring(0, ind) + ibisRootDir.getAbsolutePath() + url.substring(ind + VAR.length());
		}
		String user = config.getDatabaseUsername();
		String password = config.getDatabasePassword();
		String driver = config.getDriver();
		Class.forName(driver);
		Connection con = DriverManager.getConnection(url, user, password);
		con.setAutoCommit(false);
		return con;
	}

}
