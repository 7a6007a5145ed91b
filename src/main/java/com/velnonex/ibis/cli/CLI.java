/*
 * Entry point of the command-line tool. main disables logging, settles the input encoding and
 * calls execute, then maps the returned ExitStatus or any caught exception to a process exit code.
 * execute parses one merged option set and tries these stages in order: offline commands, a server
 * check, then a SOAP login with optional trust and key stores. After login it loads the server
 * configuration and rejects newer servers. It then runs a single scriptable command or starts the
 * interactive executor. The static fallback flag stays false until a successful login reads it
 * from the server configuration.
 */
package com.velnonex.ibis.cli;

import com.velnonex.ibis.cli.cmds.BackupCommand;
import com.velnonex.ibis.cli.cmds.CheckServerCommand;
import com.velnonex.ibis.cli.cmds.DeleteCommand;
import com.velnonex.ibis.cli.cmds.DeployCommand;
import com.velnonex.ibis.cli.cmds.ExportCommand;
import com.velnonex.ibis.cli.cmds.ImportCommand;
import com.velnonex.ibis.cli.cmds.RenameCommand;
import com.velnonex.ibis.cli.cmds.RestoreCommand;
import com.velnonex.ibis.cli.cmds.TagCommand;
import com.velnonex.ibis.cli.cmds.migration.ValidateBackupCommand;
import com.velnonex.ibis.cli.executors.InteractiveCommandExecutor;
import com.velnonex.ibis.cli.executors.OfflineCommandExecutor;
import com.velnonex.ibis.cli.executors.ScriptableCommandExecutor;
import com.velnonex.ibis.cli.utils.PasswordReader;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.DefaultEnvironment;
import com.velnonex.ibis.utils.ExceptionInfoStruct;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

public final class CLI {
	/**
	 * main passes the ordinal straight to System.exit, so SUCCESS exits with 0 and FAILURE with 1;
	 * reordering the constants changes the exit codes.
	 */
	public enum ExitStatus {
		SUCCESS, FAILURE
	}

	/**
	 * default local ibis url, used when no url is given on the command line
	 */
	public static final String DEFAULT_LOCAL_IBIS_URL = "http://localhost:8000/ibis/servlet/IBISSoapServlet";

	private static final IBISTracer TRACER = IBISTracer.getTracer(CLI.class);

	private static final String DEFAULT_USER_NAME = "root";
	public static final String CONNECTION_ERROR = "CONNECTION ERROR";
	public static final int ERROR_EXIT_CODE = 1;
	public static final String OPT_LICENSE_TIMEOUT_LONG = "licenseTimeout";
	private I_IBISClientInterface ibisClient;
	private String user;
	/**
	 * Shared by every instance and read through isFallbackToInsecureTrustManagerCli; it only
	 * becomes true after execute has initialized ServerConfiguration.
	 */
	private static boolean fallBackToInsecureTMCLI;


    static {
        // Runs when the class loads, before main, so the environment is set up before any option
        // parsing or connection.
        DefaultEnvironment.init();
        fallBackToInsecureTMCLI = false;
    }

	/**
	 * @param args the command line args
	 */
	public static void main(String[] args) {

		IBISTracer.disableLogging();
		setConsoleEncoding();

		// basic setup
		CLI cli = null;
		try {
			cli = new CLI();
			ExitStatus status = cli.execute(args);
			// if status is null, the interactive command executor has been started
			if (status != null) {
				// System.exit does not return and skips the finally block. The finally block is
				// therefore reached only when execute returned null (interactive mode) or a catch
				// branch itself threw.
				exit(status.ordinal());
			}
		} catch (CliConnectionException ex) {
			TRACER.error(ex);
			printOut(CONNECTION_ERROR);
			printOut(ex.getFormattedMessageForLog());
			exit(ERROR_EXIT_CODE);
		} catch (VelnonexException ex) {
			TRACER.error(ex);
			printOut("EXECUTION ERROR");
			printOut(printException(ex));
			exit(ERROR_EXIT_CODE);
		} catch (Exception ex) {
			// Unlike the two branches above, general exceptions are not traced; only their message
			// is printed. This includes option parse errors and the RuntimeException thrown for a
			// malformed URL.
			printOut("EXECUTION ERROR");
			printOut(ex.getMessage());
			exit(ERROR_EXIT_CODE);
		} catch (Throwable ex) {
			ex.printStackTrace();
			exit(ERROR_EXIT_CODE);
		} finally {
			try {
				// The user is logged out only if a client was created and a user name was read.
				// The JVM then exits with code 1 even when the interactive session ended normally.
				if (cli != null && cli.getIbisClient() != null && cli.getUserName() != null) {
					cli.getIbisClient().logoutUser(cli.getUserName());
					exit(ERROR_EXIT_CODE);
				}
			} catch (VelnonexException ex) {
				ex.printStackTrace();
			}
		}
	}

	private static void printOut(String errorExecution) {
		System.out.println(errorExecution);
	}

	private static void setConsoleEncoding() {
		// An input.encoding property that is already set wins; otherwise the value comes from the
		// LANG variable or the default charset.
		final String encoding = System.getProperty("input.encoding", determineSystemEncoding());
		System.setProperty("input.encoding", encoding);
		TRACER.debug("Used encoding: " + encoding);
	}

	private static String determineSystemEncoding() {
		final String lang = System.getenv("LANG");
		// Takes the text after the first "@" as a charset name. For example, LANG "en_US@UTF-8"
		// yields "UTF-8", which is returned because it is supported. Without an "@", the JVM
		// default charset is used.
		if (StringUtils.isNotBlank(lang) && lang.contains("@")) {
			final String systemEncoding = lang.substring(lang.indexOf("@") + 1);
			if (Charset.isSupported(systemEncoding)) {
				return systemEncoding;
			}
		}
		return Charset.defaultCharset().toString();
	}

	protected static String printException(VelnonexException ex) {
		StringBuilder msg = new StringBuilder("");
		// Each parsed entry produces one output line. A translation is used when it is non-empty;
		// otherwise the entry's short server message is used.
		for (ExceptionInfoStruct info : VelnonexException.parseExceptionMessage(ex.getMessage())) {
			String translatedMsg = IBISUtilsHandler.getErrorLangString(info.errorKey, info.vars);
			if (!translatedMsg.isEmpty()) {
				msg.append(translatedMsg);
			} else {
				msg.append(info.shortServerMessage);
			}
			msg.append(System.lineSeparator());
		}
		return msg.toString();
	}

    /**
     * Checks if fallback to the insecure trust manager is allowed for the CLI.
     * @return true if the fallback is allowed
     */
    public static boolean isFallbackToInsecureTrustManagerCli () {
        return fallBackToInsecureTMCLI;
    }



	/**
	 * @param args from commandline
	 * @return exit status or null if the interactive command executor has been started
	 * @throws VelnonexException
	 */
	public ExitStatus execute(String[] args) throws VelnonexException, Exception {
		Options options = buildCommandOptions();
		CommandLineParser parser = new PosixParser();
		// A single parse covers the general options and the options of every command.
		CommandLine line = parser.parse(options, args);

		if (line.hasOption("debug")) {
			IBISTracer.setDefaultDebug();
		}

		OfflineCommandExecutor offlineCommandExecutor = new OfflineCommandExecutor(System.out);
		// Offline commands are handled before any URL is read or connection opened; a non-null
		// status means one ran and ends execute.
		ExitStatus exitStatus = offlineCommandExecutor.processCommands(line);
		if (exitStatus != null) {
			return exitStatus;
		}

		boolean printTrailingNewLine = printTrailingNewLine(line);

		// try to read ibis url
		String url = readIbisUrl(line);

		// The server check returns before a user name or password is read, so no login happens for
		// -c.
		if (line.hasOption("c")) {
			CheckServerCommand checkServerCommand = new CheckServerCommand();
			CommandResult result = checkServerCommand.execute(line);
			return getExitCode(result);
		}

		// try to login to the ibis instance
		user = readUsername(line);
		printConnectMessage(line, url);
		String password = line.getOptionValue("p");
		if (password == null) {
			// The masked prompt appears only when no password option was given.
			password = new PasswordReader().readMaskedPasswordFromPrompt("Password: ");
		}

        boolean hostNameVerification = isHostNameVerificationEnabled(line);
        if (!hostNameVerification) {
            printOut("SECURITY WARNING: Hostname verification is disabled. Your connection might not be secured!");
        }
        String trustStoreFilePath = line.getOptionValue("trustStoreFilePath");
        String keyStoreFilePath = line.getOptionValue("keyStoreFilePath");
        String keyStoreFilePwd = line.getOptionValue("keyStoreFilePwd");

        // The trust store is loaded without a password, and the key store with the given one. A
        // failure in either exits the JVM here, before any connection is attempted.
        validateStoreFile(trustStoreFilePath, null);
        validateStoreFile(keyStoreFilePath, keyStoreFilePwd);

		Session session;
		try {
			//flag to be aware that this is a cli session
			url = url.concat("?isCli");
			this.ibisClient = new IBISSoapClient(url,trustStoreFilePath,null,keyStoreFilePath,keyStoreFilePwd,hostNameVerification);
			this.ibisClient.loginUserCli(user, password);
			//load server configuration on cli
			ServerConfigurationHandler scHandler = new ServerConfigurationHandler(ibisClient, user);
			ServerConfiguration.initialize(scHandler);
			// Must follow ServerConfiguration.initialize, because the property is read from the
			// configuration loaded through the logged-in client.
			fallBackToInsecureTMCLI  = ServerConfiguration.getBoolProperty(ServerConfiguration.FALLBACK_TO_INSECURE_TRUST_MANAGER) ;
			session = new SessionImpl(ibisClient);
			session.setUser(user);
		} catch (VelnonexException e) {
			// Wrapping makes main report login and configuration failures as "CONNECTION ERROR".
			throw new CliConnectionException(e);
		}
		IBISVersion serverVersion = ServerConfiguration.getServerVersion();
		// A positive result means the server is newer than this client when patch levels are
		// ignored; a server differing only in patch level passes.
		if (serverVersion.compareToIgnorePatchlevel(IBISVersion.getActualVersion()) > 0) {
			System.out.println("Unsupported velnonex Process Engine version: " + serverVersion);
			OfflineCommandExecutor.printSupportedServerVersions();
            return ExitStatus.FAILURE;
        }

		// If it is a scriptable command, execute it and exit the CLI
		ScriptableCommandExecutor scriptableCommandExecutor = new ScriptableCommandExecutor(parser,
				printTrailingNewLine);
		// A null result means the command line held no scriptable command, so execution continues
		// into interactive mode.
		exitStatus = scriptableCommandExecutor.processLine(session, line);
		if (exitStatus != null) {
			return exitStatus;
		}

		printOut("");
		printOut("Connection to velnonex Process Engine " + serverVersion + " established.");
		// The maintenance-mode notice and the unread-message count are only shown for servers at
		// version 5.0 or later.
		if (serverVersion.compareTo(IBISVersion.valueOf("5.0")) >= 0) {
			if (ServerConfiguration.isMaintenanceMode()) {
				System.out.println("Attention: Process Engine is in maintenance mode!");
			}
			printUnreadISMessagesCount(session);
		}

		// start the interactive command executor
		InteractiveCommandExecutor proc = new InteractiveCommandExecutor(System.in, System.out, session);
		proc.start();

		// Null tells main that the interactive executor ran, so main does not exit with a status
		// of its own.
		return null;
	}

    private void validateStoreFile(String filePath,String password){
        if (filePath != null) {
            try {
                validateKeyStore(filePath,password);
            } catch (Exception e) {
                System.err.println("Error: " + e.getMessage());
                // Exits directly with code 1, bypassing main's handlers and the logout in its
                // finally block.
                System.exit(1);
            }
        }
    }

    public void validateKeyStore(String filePath,String password) throws Exception {
        File file = new File(filePath);
        // Existence and readability are checked first so each failure gets its own message before
        // KeyStore.load is tried.
        if (!file.exists() || !file.isFile()){
            throw new RuntimeException("File not found or is not a valid file: " + filePath);
        } else if (!file.canRead()) {
            throw new RuntimeException("File cannot be read: " + filePath);
        }
        try (FileInputStream fis = new FileInputStream(filePath)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // The store type is the JVM default. A null password is passed through when none was
            // given, as for the trust store.
            keyStore.load(fis, password != null ? password.toCharArray() : null);
        } catch (IOException e) {
            // A wrong password surfaces as an IOException whose cause is UnrecoverableKeyException
            // and gets its own message; any other IOException is reported as a file format
            // problem.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new UnrecoverableKeyException("Incorrect keystore password for file: " + filePath);
            } else {
                throw new IOException("Invalid keystore/truststore file format: " + filePath, e);
            }
        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
            throw new Exception("Failed to load keystore/truststore: " + filePath, e);
        }
    }

    /**
     * @param line the {@link CommandLine CommandLine } object from the cli
     * @return true if hostName verification is enable , false if is disable.
     */
    public boolean isHostNameVerificationEnabled(CommandLine line) {
        return !line.hasOption("disableHostNameVerification");
    }

    private ExitStatus getExitCode(CommandResult result) {
		// Only the type "OK" counts as success; any other result type yields FAILURE.
		if (result.getType().equals("OK")) {
			return ExitStatus.SUCCESS;
		} else {
			return ExitStatus.FAILURE;
		}
	}

	private void printConnectMessage(CommandLine line, String url) {
		boolean isHttps = url.startsWith("https://");
		// Nothing is printed for scriptable commands. For https URLs the message also states
		// whether hostname verification is on.
		if (!ScriptableCommandExecutor.isScriptableCommand(line)) {
			if (isHttps) {
				boolean hostNameVerification = isHostNameVerificationEnabled(line);
				printOut("Connecting as '" + user + "' to " + url + " with hostname verification "
						+ (hostNameVerification ? "ON" : "OFF"));
			} else {
				printOut("Connecting as '" + user + "' to " + url);
			}
		}
	}

	private boolean printTrailingNewLine(CommandLine line) {
		boolean trailingNewline = true;
		if (line.hasOption("n")) {
			trailingNewline = false;
		}
		return trailingNewline;
	}

	private String readUsername(CommandLine line) {
		String user;
		if (line.hasOption("u")) {
			user = line.getOptionValue("u");
		} else {
			// use the default username if non specified
			user = DEFAULT_USER_NAME;
		}
		return user;
	}

	private String readIbisUrl(CommandLine line) {
		String url;
		// The first positional argument is taken as the URL; any further arguments are not used
		// here.
		if (line.getArgs().length > 0) {
			url = line.getArgs()[0];
		} else {
			// use the default host
			url = DEFAULT_LOCAL_IBIS_URL;
		}
		try {
			// verify the ibis URL
			new URL(url);
		} catch (MalformedURLException e) {
			// A malformed URL is rethrown unchecked and reaches main's general Exception branch as
			// "EXECUTION ERROR".
			throw new RuntimeException("Error: Wrong velnonex Server URL, " + e.getMessage());
		}
		return url;
	}

	protected Options buildCommandOptions() {
		CLIOptions options = new CLIOptions();

		// General options are added first, then each command's options, so one parse recognises
		// every command.
		Options generalOptions = prepareGeneralOptions();
		options.addOptions(generalOptions);
		options.addOptions(new ExportCommand().getOptions());
		options.addOptions(new BackupCommand().getOptions());
		options.addOptions(new RestoreCommand().getOptions());
		options.addOptions(new ImportCommand().getOptions());
		options.addOptions(new TagCommand().getOptions());
		options.addOptions(new DeployCommand().getOptions());
		options.addOptions(new DeleteCommand().getOptions());
		options.addOptions(new RenameCommand().getOptions());
		options.addOptions(new ValidateBackupCommand().getOptions());
		return options;
	}

	public static Options prepareGeneralOptions() {
		CLIOptions options = new CLIOptions();
		options.addOption("u", "user", true, "User for login");
		options.addOption(new Option (null, "disableHostNameVerification", false, "Hostname Verification Disabled"));
		options.addOption(new Option (null, "trustStoreFilePath", true, "Truststore File Path"));
		options.addOption(new Option (null, "keyStoreFilePath", true, "Keystore File Path"));
		options.addOption(new Option (null,"keyStoreFilePwd",true,"Keystore File Password"));
		options.addOption("p", "password", true, "Password to use");
		options.addOption("c", "check", false, "Check if the velnonex server is alive");
		options.addOptions(OfflineCommandExecutor.getOptions());
		options.addOptions(ScriptableCommandExecutor.getOptions());
		options.addOption("t", "timeout", true, "Connection timeout in seconds, default 300");
		options.addOption(null, OPT_LICENSE_TIMEOUT_LONG, false, "License timeout in seconds");
		options.addOption(ScriptableCommandExecutor.EXEC_COMMAND);
		options.addOption(GeneralOptions.EXEC_MODE);

		return options;
	}

	/**
	 * Exits the JVM with the given status code.
	 * 
	 * @param exit the exit code
	 */
	private static void exit(int exit) {
		System.exit(exit);
	}

	/**
	 * Prints out the the number of available, unread ISMessages for the logged
	 * in user.
	 */
	private static void printUnreadISMessagesCount(Session session) {
		try {
			// The statistics come back as an XML string, encoded with the server encoding before
			// parsing. A missing "Unread" element or a non-numeric value throws and is swallowed
			// by the catch below.
			String messages = session.getIBISClient().getObject(session.getUser(), "", "ISMessageStatsUser");
			Document doc = XmlUtil.getDocument(messages.getBytes(ServerConfiguration.getServerEncoding()));
			int unread = Integer.parseInt(doc.getRootElement().element("Unread").getText());
			// we only show the message, when there are some
			if (unread > 0) {
				System.out.println(unread + " unread messages available.");
			}
		} catch (Exception e) {
			/*
			 * ignore it, the message count is only informational
			 */}
	}

	/**
	 * Used by main's finally block to decide whether a logout is needed.
	 */
	protected I_IBISClientInterface getIbisClient() {
		return this.ibisClient;
	}

	protected String getUserName() {
		return this.user;
	}
}
