/*
 * Checks, without a session, whether an IBIS SOAP endpoint answers. It logs in with a made-up user
 * name: a VelnonexException whose log message mentions that name shows the server received and
 * processed the request, so the server counts as up, and a successful login counts the same way.
 * Any other exception counts as down. The URL and status are printed to standard output, and the
 * returned result's type is OK or ERROR.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.cmds.offline.OfflineCommand;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;

public class CheckServerCommand implements OfflineCommand {

    public static final String OUTPUT_OKAY = "Status: OK (URL reachable, system seems up and running)";
    public static final String OUTPUT_NOT_OKAY = "Status: Not OK "
        + "(URL not reachable, system seems to be down, please check...)";
    private static final String URL_MESSAGE = "Checking the following URL: ";
    
    /**
     * The default login timeout is 300 seconds, which getTimeoutInMillis turns into 300,000 ms.
     */
    public static final int DEFAULT_LOGIN_TIMEOUT_IN_SECONDS = 5 * 60;

    @Override
    public CommandResult execute(CommandLine line) throws Exception {
        String res = OUTPUT_OKAY;
        // The result starts as OK, and only the catch blocks below change its type to ERROR.
        CommandResult commandResult = new CommandResult("OK", res);
        String url = getServerUrl(line);
        try {
            IBISSoapClient ibisClient = new IBISSoapClient(url, null, null, null);
            // This is read inside the try block, so a non-numeric -t value is caught below and
            // reported as not OK.
            int timeout = getTimeoutInMillis(line);
            ibisClient.setTimeout(timeout);
            // The user name is made up so the server rejects it; the check below looks for this
            // same text in the error.
            ibisClient.loginUser("NotExistedUserNotExistedUserNotExistedUser", "bla");
        } catch (VelnonexException ex) {
            String message = ex.getFormattedMessageForLog();
            // A rejection that names the made-up user proves the server answered, so the status
            // stays OK.
            if (message != null && message.contains("NotExistedUserNotExistedUserNotExistedUser")) {
                // thats okay as 'res' already initialized accordingly
            } else {
                res = OUTPUT_NOT_OKAY;
                commandResult.setType("ERROR");
            }
        } catch (Throwable ex) {
            res = OUTPUT_NOT_OKAY;
            commandResult.setType("ERROR");
        }
        if (doPrintTrailingNewLine(line)) {
            // URL and status are separated by \r\n; -n drops only the final line break.
            System.out.println(URL_MESSAGE + url + "\r\n" + res);
        } else {
            System.out.print(URL_MESSAGE + url + "\r\n" + res);
        }
        return commandResult;
    }

    protected String getServerUrl(CommandLine line) {
        String url = "http://localhost:8000/ibis/servlet/IBISSoapServlet";
        // With no argument, or a blank first argument, the local default URL is used.
        if (!line.getArgList().isEmpty()) {
            String firstArg = line.getArgs()[0];
            if (StringUtils.isNotBlank(firstArg)) {
                url = firstArg;
            }
        }

        return url;
    }
    
    private int getTimeoutInMillis(CommandLine line) {
        int timeout;
        if (line.getOptionValue("t") != null) {
            timeout = Integer.parseInt(line.getOptionValue("t"));
        } else {
            timeout = DEFAULT_LOGIN_TIMEOUT_IN_SECONDS;
        }
        // -t is given in seconds: "10" becomes 10,000 ms.
        return (int) TimeUnit.SECONDS.toMillis(timeout);
    }

    @Override
    public Options getOptions() {
        return new Options();
    }

    private boolean doPrintTrailingNewLine(CommandLine line) {
        boolean trailingNewline = true;
        // -n takes no value; its presence alone turns off the trailing newline.
        if (line.hasOption("n")) {
            trailingNewline = false;
        }
        return trailingNewline;
    }
}
