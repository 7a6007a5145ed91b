/*
 * Implements msgdel, which deletes the session user's messages either all at once with -a or one
 * chosen by position. Both paths first fetch the whole message list as XML through
 * getUserMessagesFromServer and parse it into a ListProperty. They then call deleteMessage for
 * each chosen entry, which rebuilds an ISMessage to get its message ID and issues one deleteObject
 * per message. The position is the zero-based ID that msglist prints for the same list.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.server.messages.ISMessage;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.UnsupportedEncodingException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.dom4j.Document;

/**
 * Deletes all user messages or the selected user message.
 */
public class MsgDeleteCommand implements Command {

    /**
     * Object types passed to the IBIS client: the plural one fetches the whole list, the singular
     * one addresses a single message by its ID.
     */
    public static final String OPT_DELETE_ALL_MESSAGES = "a";
    public static final String MESSAGES_FILE_TYPE = "ISMessagesUser";
    public static final String MESSAGE_FILE_TYPE = "ISMessageUser";

    @Override
    public CommandResult execute(Session session, CommandLine line) {
        CommandResult result;
        try {
            String[] args = line.getArgs();
            // -a takes precedence, and any positional argument is then ignored.
            if (line.hasOption(OPT_DELETE_ALL_MESSAGES)) {
               result = deleteAllMessages(session);
            } else {
               result = deleteSpecificMessage(session, args);
            }
        } catch (Exception ex) {
            result = new CommandResult(ex);
        }

        return result;
    }

    /**
     * Deletes a specific message from user
     */
    private CommandResult deleteSpecificMessage(Session session, String[] args)
            throws VelnonexException, UnsupportedEncodingException {
        // Checked before parsing, so a missing ID gives a clear error instead of an index failure.
        if (args.length == 0) {
            return new CommandResult("ERROR",
                    "Missing <ID> argument.");
        }

        int index;
        try {
            // Non-numeric input such as "abc" returns ILLEGAL_ARGUMENT before the server is
            // contacted.
            index = Integer.parseInt(args[0]);
        } catch (Exception ex) {
            return new CommandResult("ILLEGAL_ARGUMENT",
                    "Argument is not integer.");
        }

        // fetch messages from server
        ListProperty list = getUserMessagesFromServer(session);
        IBISProperty prop;
        try {
            // get message at index
            prop = list.get(index);
        } catch (Exception ex) {
            // Any failure in the lookup, such as index 5 when only three messages exist, becomes
            // an ERROR result and nothing is deleted.
            return new CommandResult("ERROR",
                    "Message at index not found.");
        }


        // delete message
        deleteMessage(session, (MapProperty) prop);

        return new CommandResult("OK", "Message deleted.");
    }

    /**
     * Deletes all messages of a user
     */
    private CommandResult deleteAllMessages(Session session)
            throws VelnonexException, UnsupportedEncodingException {
        // fetch messages from server
        ListProperty list = getUserMessagesFromServer(session);
        // Messages are deleted one server call at a time; if a call throws, the loop stops,
        // messages already deleted stay deleted, and execute reports the exception.
        for (IBISProperty prop : list.getListValue()) {
            deleteMessage(session, (MapProperty)prop);
        }

        // The count is the number of messages fetched, e.g. "3 Messages deleted." for three
        // entries or "0 Messages deleted." for an empty list.
        return new CommandResult("OK", list.size() + " Messages deleted.");
    }

    /**
     * fetch messages from server
     *
     */
    private ListProperty getUserMessagesFromServer(Session session)
            throws VelnonexException, UnsupportedEncodingException {
        String data = session.getIBISClient().getObject(session.getUser(),
                "", MESSAGES_FILE_TYPE);
        // The response string is turned into bytes with the server's encoding before XML parsing,
        // and the root element is read as a property tree that is cast to a list.
        Document doc = XmlUtil.getDocument(data.getBytes(ServerConfiguration
                .getServerEncoding()));
        return (ListProperty) PropertyHelper.fromElement(doc.getRootElement());
    }

    /**
     * deletes a Message
     *
     */
    private void deleteMessage(Session session, MapProperty prop)
            throws VelnonexException {
        // create ISMessage from inner property
        ISMessage msg = new ISMessage(prop);

        session.getIBISClient().deleteObject(session.getUser(),
                msg.getMessageID(), MESSAGE_FILE_TYPE);
    }

    @Override
    public String getName() {
        return "msgdel";
    }

    @Override
    public Options getOptions() {
        Options opts = new Options();
        opts.addOption(OPT_DELETE_ALL_MESSAGES, false,
                "Deletes all messages.");
        return opts;
    }

    @Override
    public String getDescription() {
        return "Deletes user messages.";
    }

    @Override
    public String getUsage() {
        return "[OPTIONS] <ID>";
    }
}
