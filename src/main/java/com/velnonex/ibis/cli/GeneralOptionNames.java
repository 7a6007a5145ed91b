package com.velnonex.ibis.cli;

/**
 * IBIS CLI general option names.
 */
public class GeneralOptionNames {

	/**
	 * Private constructor to prevent instantiation.
	 */
	private GeneralOptionNames() {
	}

	/**
	 * Long option name only, with no short form. GeneralOptions.EXEC_MODE is built from it, and
	 * its argument selects the mode, such as CACHE.
	 */
	public static final String EXEC_MODE_C = "execMode";

	/**
	 * User name option.
	 */
	public static final String OPT_USERNAME = "u";

	/**
	 * User name option.
	 */
	public static final String OPT_USERNAME_LONG = "user";

	/**
	 * Password option.
	 */
	public static final String OPT_PASSWORD = "p";

	/**
	 * Password option.
	 */
	public static final String OPT_PASSWORD_LONG = "password";

	/**
	 * Check server status option.
	 */
	public static final String OPT_CHECK_SERVER = "c";

	/**
	 * Check server status option.
	 */
	public static final String OPT_CHECK_STATUS_LONG = "check";

	/**
	 * Omit trailing new line option.
	 */
	public static final String OPT_OMIT_TRAILING_NEW_LINE = "n";

	/**
	 * Timeout option.
	 */
	public static final String OPT_TIMEOUT = "t";

	/**
	 * Timeout option.
	 */
	public static final String OPT_TIMEOUT_LONG = "timeout";

	/**
	 * Disable host name verification option.
	 */
	public static final String DISABLE_HOSTNAME_VERIFICATION_LONG = "disableHostNameVerification";

	/**
	 * Path option to the trust store file.
	 */
	public static final String TS_FILE_PATH_LONG = "trustStoreFilePath";

	/**
	 * Path option to the key store file.
	 */
	public static final String KS_FILE_PATH_LONG = "keyStoreFilePath";

	/**
	 * Password option for the key store file.
	 */
	public static final String KS_FILE_PWD_LONG = "keyStoreFilePwd";

	/**
	 * Option long name for activating the CLI debug mode
	 */
	static final String OPT_ENABLE_CLI_DEBUGMODE = "debug";
}
