package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.server.messages.ISMessage;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * Send a message to the specific Process Engine user or a group.
 * The name of the user has to be specified
 * as an argument. All text after that argument is used as the message itself.
 * If the option -s is used the next string after that flag is used as a subject.
 * 
 * -f filename can be used instead of an actual message.
 */
public class MsgSendCommand implements Command {

	private static final String OPTION_READ_FROM_FILE = "f";
	private static final String OPTION_MESSAGE_SUBJECT = "s";

	@Override
	public CommandResult execute(Session session, CommandLine line) {
		try {
			String[] args = line.getArgs();

			if (args.length == 0) {
				return new CommandResult("ERROR",
						"Missing <to-user> argument.");
			}

			// Content is needed unless -f is given. With -f, any arguments after the recipient are
			// ignored.
			if (args.length < 2 && !line.hasOption(OPTION_READ_FROM_FILE)) {
				return new CommandResult("ERROR",
						"Missing content argument or -f option.");
			}

			ISMessage message = new ISMessage();

			// Subject is optional, and only the single value after -s becomes the subject.
			if (line.hasOption(OPTION_MESSAGE_SUBJECT)) {
				message.setSubject(line.getOptionValue(OPTION_MESSAGE_SUBJECT));
			}

			// The first argument is the recipient; it is stored in the message, not in the
			// createObject call.
			String messageRecipient = args[0];
			message.setRecipient(messageRecipient);

			if (line.hasOption(OPTION_READ_FROM_FILE)) {
				File file = new File(line.getOptionValue(OPTION_READ_FROM_FILE));
				// Missing paths and directories are rejected before reading; the file text then
				// becomes the whole message body.
				if (!file.exists() || file.isDirectory()) {
					return new CommandResult("ERROR",
							"File does not exist or not readable. "
									+ file.getAbsolutePath());
				}

				message.setMessageText(
					IBISFileHandler.readFileAsStringSystem(file.getAbsolutePath())
				);
			} else {
				String messageText = getMessageText(args);
				message.setMessageText(messageText);
			}

			// The message is created under the sending user's session with an empty ID, as a saved
			// "ISMessageUser" property.
			session.getIBISClient().createObject(session.getUser(), "",
					"ISMessageUser",
					new IBISPropertyHandler(message.toMapProperty(false))
							.saveToString());

			return new CommandResult("OK", "Message send.");
		} catch (Exception ex) {
			return new CommandResult(ex);
		}
	}

	/**
	 * Joins every argument after the recipient with single spaces, e.g. ["bob","hi","there"] gives
	 * "hi there". Needs at least one argument; execute reaches this only with two or more.
	 */
	private String getMessageText(String[] args) {
		String[] text = new String[args.length - 1];
		System.arraycopy(args, 1, text, 0, args.length - 1);
		return StringUtil.implode(" ", text);
	}

	@Override
	public String getName() {
		return "msgsend";
	}

	@Override
	public Options getOptions() {
		Options opts = new Options();
		opts.addOption(
				OPTION_MESSAGE_SUBJECT,
				true,
				"Specify subject on command line (only the first argument after the -s flag is used as a subject).");
		opts.addOption(OPTION_READ_FROM_FILE, true,
				"Read in the contents for the message from a text file.");
		return opts;
	}

	@Override
	public String getDescription() {
		return "Sends a message to specific Process Engine user or a group.";
	}

	@Override
	public String getUsage() {
		return "[OPTIONS] to-user <content>";
	}
}
