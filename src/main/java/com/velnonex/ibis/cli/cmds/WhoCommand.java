/*
 * Implements the "who" command, which reads the server's connectionLog table of system id, system
 * type, connection state, version and last connection time, and prints it as aligned text columns
 * with an idle time for each row. A setColumns request comes first. Its reply gives a result id
 * and a row count, and a getData request for all rows then uses both. With -n the command stops
 * after the first round trip and returns only the count. Idle times are measured against the
 * server's own clock, read from get_server_system_info.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.IntStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WhoCommand implements Command {

	/**
	 * Option name for -n; when it is given, only the row count from the first reply is returned
	 * and no rows are fetched.
	 */
	public static final String OPT_GET_COUNT = "n";

	private static final int SECONDS_PER_HOUR = 3600;

    private static final String COLUMN = "Column";
    /**
     * Template that builds a second format string: String.format(SS, "20") yields "%-20s", a
     * left-justified field 20 characters wide, because the doubled percent sign becomes one
     * literal percent sign.
     */
    private static final String SS = "%%-%ss";

	@Override
	public CommandResult execute(Session session, CommandLine line) {
		try {
            Document doc = DocumentHelper.createDocument();
            Element root = doc.addElement("Request");
            root.addAttribute("version", "1.0");
            root.addAttribute("type", "setColumns");

            root.addElement(COLUMN).addAttribute("name", "is_systemId");
            root.addElement(COLUMN).addAttribute("name", "is_systemType");
            root.addElement(COLUMN).addAttribute("name", "is_connectionStatus");
            root.addElement(COLUMN).addAttribute("name", "is_version");

            // The fifth column asks for a Date type, but each row's fifth element is later read
            // with Long.parseLong, so its text must be a millisecond count.
            Element lastConn = root.addElement(COLUMN);
            lastConn.addAttribute("name", "is_lastConnection");
            lastConn.addAttribute("type", "java.util.Date");

            // First round trip only registers the columns; the reply's root carries the result id
            // and the row count as the size attribute.
            String response = session.getIBISClient().getObject(session.getUser(), doc.asXML(), "connectionLog");
            doc = XmlUtil.getDocument(new StringReader(response));
            String responseId = doc.getRootElement().attributeValue("id");
            String amount = doc.getRootElement().attributeValue("size");

            if (line.hasOption(OPT_GET_COUNT)) {
                return new CommandResult("OK", amount);
            }
            StringBuilder buf = new StringBuilder();
            // With a count of "0" no rows or header are produced, and the result is "OK" with an
            // empty string.
            if (!"0".equals(amount)) {
                doc = DocumentHelper.createDocument();
                root = doc.addElement("Request");
                // The earlier result id addresses the same result set; start 0 with amount equal
                // to size asks for every row in one request.
                root.addAttribute("id", responseId);
                root.addAttribute("start", "0");
                root.addAttribute("amount", amount);
                root.addAttribute("type", "getData");

                response = session.getIBISClient().getObject(session.getUser(), doc.asXML(), "connectionLog");
                doc = XmlUtil.getDocument(new StringReader(response));

                // get the server time
                String serverSystemInfoString = session.getIBISClient().getObject(session.getUser(), "", "get_server_system_info");
                Document serverSystemInfo = XmlUtil.getDocument(serverSystemInfoString.getBytes(ServerConfiguration.getServerEncoding()));
                Element timeElement = (Element)serverSystemInfo.selectSingleNode("/SystemInfo/Time");
                TimeZone serverTimeZone = TimeZone.getTimeZone(timeElement.attributeValue("timeZoneId"));
                Calendar calendar = Calendar.getInstance(serverTimeZone);
                // The calendar only carries the millisecond value, so serverTime equals the parsed
                // currentTimeMillis whatever the time zone is.
                calendar.setTimeInMillis(Long.parseLong(timeElement.attributeValue("currentTimeMillis")));
                long serverTime = calendar.getTimeInMillis();

                // calculate column size
                int paddingSize = 2;
                // Minimum widths of the four text columns, in header order; the IDLE column has no
                // width and comes last.
                List<Integer> columnSize = new ArrayList<Integer>();
                columnSize.add(20);
                columnSize.add(15);
                columnSize.add(10);
                columnSize.add(15);

                List<Element> elements = doc.getRootElement().elements();

                for (Element row : elements) {
                    List<Element> elementList = row.elements();

                    // The range ends at size minus one, which skips the last connection element. A
                    // column widens to the value length plus 2 when the value is at least as long
                    // as the current width: a 20-character id turns width 20 into 22, while a
                    // 19-character id leaves 20. Widths only ever grow.
                    IntStream.range(0, elementList.size() - 1).forEach(i ->
                            columnSize.set(i, elementList.get(i).getText().length() >= columnSize.get(i)
                                    ? elementList.get(i).getText().length() + paddingSize : columnSize.get(i)));
                }
                 // generate formatting string and write out columns name
                buf.append(String.format(String.format(SS, columnSize.get(0).toString()),
                        "SYSTEM-ID"));
                buf.append(String.format(String.format(SS, columnSize.get(1).toString()),
                        "SYSTEM TYPE"));
                buf.append(String.format(String.format(SS, columnSize.get(2).toString()),
                        "STATE"));
                buf.append(String.format(String.format(SS, columnSize.get(3).toString()),
                        "VERSION"));
                buf.append("IDLE").append("\r\n");

                 //write out the user list values
                for (Element row : doc.getRootElement().elements()) {
                    List<Element> elementList = row.elements();
                    buf.append(String.format(String.format(SS, columnSize.get(0).toString()),
                            elementList.get(0).getText()));
                    buf.append(String.format(String.format(SS, columnSize.get(1).toString()),
                            elementList.get(1).getText()));
                    buf.append(String.format(String.format(SS, columnSize.get(2).toString()),
                            elementList.get(2).getText()));
                    buf.append(String.format(String.format(SS, columnSize.get(3).toString()),
                            elementList.get(3).getText()));
                    // Fifth element of the row: the last connection time in milliseconds.
                    long lastConnection = Long.parseLong(elementList.get(4).getText());
                    long idleTime = 0;
                    // A last connection at or after the server time gives idle 0 instead of a
                    // negative duration.
                    if (lastConnection < serverTime) {
                        // Milliseconds become whole seconds, and the remainder is dropped.
                        idleTime = (serverTime - lastConnection) / 1000;
                    }
                    appendTimeDuration(buf, idleTime);
                    buf.append("\r\n");
                }
            }
            return new CommandResult("OK", buf.toString());
        }catch (Exception ex) {
			// Any failure, such as a failed call, unparsable XML or a missing Time element,
			// becomes an error result.
			return new CommandResult(ex);
		}
	}

	/**
	 * Writes a second count as h:mm:ss followed by "s". For example, 3725 gives remainder 125,
	 * hours 1, seconds 5 and minutes 2, which prints "1:02:05s". Hours are neither padded nor
	 * capped, so 90000 prints "25:00:00s".
	 */
	private static void appendTimeDuration(StringBuilder buf, long value) {

		long remainder = value % SECONDS_PER_HOUR;
		long hours = (value - remainder) / SECONDS_PER_HOUR;
		// After this step, value equals the remainder and is below 3600.
		value -= hours * SECONDS_PER_HOUR;

		long seconds = value % 60;
		long minutes = (value - seconds) / 60;

		buf.append(hours);
		buf.append(":");
		if (minutes >= 10) {
			buf.append(minutes);
		} else {
			buf.append("0");
			buf.append(minutes);
		}
		buf.append(":");
		if (seconds >= 10) {
			buf.append(seconds);
		} else {
			buf.append("0");
			buf.append(seconds);
		}
		buf.append("s");
	}

	@Override
	public String getName() {
		return "who";
	}

	@Override
	public Options getOptions() {
		Options opts = new Options();
		opts.addOption(OPT_GET_COUNT, false, "number of logged in users");
		return opts;
	}

	@Override
	public String getDescription() {
		return "Show information about users logged in to the Process Engine.";
	}	

	@Override
	public String getUsage() {
		return "[-n]";
	}
}
