/*
 * Implements msglist, which prints the session user's messages as a fixed-width text table.
 * execute fetches the message list XML, parses it into a ListProperty, asks getColumnSize for
 * subject and sender widths, then writes a header and one CRLF-terminated row per message. The ID
 * column holds each message's zero-based position in the list, which msgread and msgdel accept as
 * their argument.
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

import java.util.ArrayList;

import javax.validation.constraints.NotNull;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.dom4j.Document;

/**
 * List user message
 */
public class MsgListCommand implements Command {

	/**
	 * Two-step format: String.format(DS, 40) yields "%-40s", which then left-aligns a value padded
	 * to 40 characters.
	 */
	private static final String DS = "%%-%ds";

	@Override
	public CommandResult execute(Session session, CommandLine line) {
		try {
			// fetch messages from server
			String messages = session.getIBISClient().getObject(
					session.getUser(), "", "ISMessagesUser");

			// create message list
			Document doc = XmlUtil.getDocument(messages
					.getBytes(ServerConfiguration.getServerEncoding()));
			ListProperty list = (ListProperty) PropertyHelper
					.fromElement(doc.getRootElement());

			// calculates the columns width for subject and sender
			ArrayList<Integer> columnSize = getColumnSize(list);

			// print messages
			StringBuilder buf = new StringBuilder();
			// The ID column is five characters wide; the header uses the same widths as the rows
			// so the columns line up.
			buf.append(String.format("%-5s", "ID"));
			buf.append(
					String.format(String.format(DS, columnSize.get(0)), "Subject"))
					.append(String.format(String.format(DS, columnSize.get(1)), "Sender"));
			buf.append("Date\r\n");

			int i = 0;
			for (IBISProperty prop : list.getListValue()) {
				ISMessage msg = new ISMessage((MapProperty) prop);
				// i counts rows from 0 in list order, matching list.get(index) in msgread and
				// msgdel.
				buf.append(String.format("%-5s", i));
				buf.append(String.format(String.format(DS, columnSize.get(0)),msg
						.getSubject() == null ? "" : msg.getSubject()));
				buf.append(String.format(String.format(DS, columnSize.get(1)), msg.getSender()));
				buf.append(msg.getDate());
				buf.append("\r\n");
				i++;
			}

			// return messages
			return new CommandResult("OK", buf.toString());
		} catch (Exception ex) {
			return new CommandResult(ex);
		}
	}

	@NotNull
	private ArrayList<Integer> getColumnSize(ListProperty list) {
		// calculates the columns width for subject and sender
		ArrayList<Integer> columnSize = new ArrayList<Integer>();
		// Default widths: 40 for the subject column and 15 for the sender column.
		columnSize.add(40);
		columnSize.add(15);
		list.getListValue().stream()
				.map(prop -> new ISMessage((MapProperty) prop))
				.forEach(msg -> {
					// A value at least as long as the current width widens the column to its
					// length plus 2, keeping two spaces before the next column: subjects of 41 and
					// then 50 characters give 43 and then 52, and a 15-character sender gives 17.
					if(msg.getSubject() != null && msg.getSubject().length() >= columnSize.get(0)) {
						columnSize.set(0, msg.getSubject().length() + 2);
					}
					if(msg.getSender().length() >= columnSize.get(1)) {
						columnSize.set(1, msg.getSender().length() + 2);
					}
				});
		return columnSize;
	}

	@Override
	public String getName() {
		return "msglist";
	}

	@Override
	public Options getOptions() {
		return new Options();
	}

	@Override
	public String getDescription() {
		return "Returns current user messages in folder.";
	}

	@Override
	public String getUsage() {
		return "";
	}
}
