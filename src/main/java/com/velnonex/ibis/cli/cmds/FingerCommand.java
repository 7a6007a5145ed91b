/*
 * Looks up one IBIS user on the server and formats a short profile of that user for the command
 * line. execute takes the first positional argument as the login, fetches the user's XML through
 * the session's IBIS client, loads it into an IBISUserEntity and hands that entity to getUserInfo
 * for formatting. Any exception along this path is turned into a failed CommandResult instead of
 * escaping to the caller.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * This implementation returns information about a specific IBIS server user.
 */
public class FingerCommand implements Command {

    private static final String COMMAND_NAME = "finger";

    @Override
    public CommandResult execute(Session session, CommandLine line) {

        CommandResult result = null;

        try {
            String[] args = line.getArgs();
            // Without a login no server call is made; any arguments after the first are ignored.
            if (args.length == 0) {
                result = new CommandResult("ERROR", "Missing <Login> argument.");
            }
            else {
                IBISUserEntity userEntity = getUserFromServer(session, args[0]);
                StringBuilder buf = getUserInfo(userEntity);
                result = new CommandResult("OK", buf.toString());
            }
        }
        catch (Exception ex) {
            // Server, XML parsing and formatting errors all end here, so execute itself never
            // throws.
            result = new CommandResult(ex);
        }

        return result;
    }

    private IBISUserEntity getUserFromServer(Session session, String username) throws VelnonexException {
        // The login is passed as the object identifier of a "getUser" request made as the
        // session's current user.
        String data = session.getIBISClient().getObject(session.getUser(), username,
                        "getUser");
        IBISUserEntity userEntity = new IBISUserEntity();

        userEntity.fromXMLString(data);

        return userEntity;
    }

    private StringBuilder getUserInfo(IBISUserEntity userEntity) {
        StringBuilder sb = new StringBuilder("Login: ");
        int sizeOfUser = 15;

        // Pads the login to a 15-character column, or to its own length plus 2 once it reaches 15.
        // For example "bob" gets 12 trailing spaces, and a 16-character login gets 2.
        sb.append(userEntity.getUserName().length() >= sizeOfUser ? String.format(String
                        .format("%%-%ds", userEntity.getUserName().length() + 2), userEntity
                        .getUserName()) : String.format(String.format("%%-%ds", sizeOfUser),
                        userEntity.getUserName()));

        String firstName = userEntity.getStdAttr("FirstName");
        String lastName = userEntity.getStdAttr("LastName");

        // The first name is only printed together with a non-empty last name, as "Last, First".
        if (!"".equals(lastName)) {
            sb.append("Name: ").append(lastName);

            if (!"".equals(firstName)) {
                sb.append(", ").append(firstName);
            }
        }

        // Lines end in CRLF; the final Role line has no terminator.
        sb.append("\r\n");

        sb.append("Email: ").append(userEntity.getEmail()).append("\r\n");
        if (!"".equals(userEntity.getStdAttr("Telefon"))) {
            sb.append("Phone: ").append(userEntity.getStdAttr("Telefon")).append("\r\n");
        }

        sb.append("Role: ").append(userEntity.getRole());

        return sb;
    }

    @Override
    public String getName() {
        return COMMAND_NAME;
    }

    @Override
    public Options getOptions() {
        return new Options();
    }

    @Override
    public String getDescription() {
        return "Displays information about a given user.";
    }

    @Override
    public String getUsage() {
        return "<Login>";
    }
}
