/*
 * Implements msgread, which shows one message of the session user chosen by its zero-based
 * position from msglist. It fetches the message list, takes the entry at that index to learn its
 * message ID, then fetches the full message by ID with a second getObject call and formats
 * subject, sender, recipient, date and body. Input errors give ERROR or ILLEGAL_ARGUMENT results,
 * and any other exception becomes an error result.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.server.messages.ISMessage;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.dom4j.Document;

/**
 * Get content of a user message
 */
public class MsgReadCommand implements Command {

    @Override
    public CommandResult execute(Session session, CommandLine line) {
        try {
            String[] args = line.getArgs();
            // A missing argument is reported before anything is fetched from the server.
            if (args.length == 0) {
                return new CommandResult("ERROR",
                        "Missing <ID> argument.");
            }

            int i;
            try {
                // Non-numeric input such as "x" returns ILLEGAL_ARGUMENT before the server is
                // contacted.
                i = Integer.parseInt(args[0]);
            } catch (Exception ex) {
                return new CommandResult("ILLEGAL_ARGUMENT",
                        "Argument is not integer.");
            }

            // fetch messages from server
            String data = session.getIBISClient().getObject(session.getUser(),
                    "", "ISMessagesUser");
            Document doc = XmlUtil.getDocument(data.getBytes(ServerConfiguration
                    .getServerEncoding()));
            ListProperty list = (ListProperty) PropertyHelper
                    .fromElement(doc.getRootElement());

            IBISProperty prop;
            try {
                // get message at index
                prop = list.get(i);
            } catch (Exception ex) {
                // An index with no entry in the fetched list, such as 7 when three messages exist,
                // gives an ERROR result.
                return new CommandResult("ERROR",
                        "Message at index not found.");
            }

            // create ISMessage from inner property
            ISMessage msg = new ISMessage((MapProperty) prop);
            // read message from server
            data = session.getIBISClient().getObject(session.getUser(),
                    msg.getMessageID(), "ISMessageUser");
            doc = XmlUtil.getDocument(data.getBytes(ServerConfiguration
                    .getServerEncoding()));
            MapProperty msgProperty = (MapProperty) PropertyHelper
                    .fromElement(doc.getRootElement());
            // msg is replaced so that every printed field comes from the full message rather than
            // the list entry.
            msg = new ISMessage(msgProperty);

            // do some formating
            StringBuilder buf = new StringBuilder("Subject:   ");
            // A null subject prints as an empty value after the label.
            buf.append(msg.getSubject() == null ? "" : msg.getSubject());
            buf.append("\r\n");
            buf.append("Sender:    ");
            buf.append(msg.getSender());
            buf.append("\r\n");
            buf.append("Recipient: ");
            buf.append(msg.getRecipient());
            buf.append("\r\n");
            buf.append("Date:      ");
            buf.append(msg.getDate());
            buf.append("\r\n");
            buf.append("----------------------");
            buf.append("\r\n");
            // The body ends the output without a trailing line break, while each header line ends
            // with CRLF.
            buf.append(msg.getMessageText());

            return new CommandResult("OK", buf.toString());
        } catch (Exception ex) {
            return new CommandResult(ex);
        }
    }

    @Override
    public String getName() {
        return "msgread";
    }

    @Override
    public Options getOptions() {
        return new Options();
    }

    @Override
    public String getDescription() {
        return "Displays the content of a user message.";
    }

    @Override
    public String getUsage() {
        return "<ID>";
    }
}
