/*
 * Implements "nodelist", which prints the cluster's nodes as a table of name, ID, zone, version,
 * status and uptime, with the table's total enabled. It registers no options and does not read any
 * arguments; any exception from the cluster client or rendering becomes an error result.
 */
package com.velnonex.ibis.cli.cache;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.utils.CLITable;
import com.velnonex.ibis.cli.utils.CLITableColumn;
import com.velnonex.ibis.cli.utils.CLITableModel;
import com.velnonex.ibis.server.cluster.ClusterClient;
import com.velnonex.ibis.server.cluster.data.Node;
import com.velnonex.ibis.server.cluster.data.NodeList;

import java.io.StringWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class NODELISTCommand implements Command {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.cli.Command#getName()
	 */
	@Override
	public String getName() {

		return "nodelist";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.cli.Command#getUsage()
	 */
	@Override
	public String getUsage() {

		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.cli.Command#getDescription()
	 */
	@Override
	public String getDescription() {
		return "List nodes inside cluster";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.cli.Command#getOptions()
	 */
	@Override
	public Options getOptions() {
		return new Options();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velnonex.ibis.cli.Command#execute(com.velnonex.ibis.cli.Session,
	 * org.apache.commons.cli.CommandLine)
	 */
	@Override
	public CommandResult execute(Session session, CommandLine line) {
		try {
			ClusterClient cc = session.getClusterClient();
			CLITableModel model = new CLITableModel();
			NodeList cnss = cc.getNodes();
			// Column order here must match the order of values passed to addRow below; the numbers
			// are fixed column widths.
			model.addColumn(new CLITableColumn("NAME"));
			model.addColumn(new CLITableColumn("ID", 10));
			model.addColumn(new CLITableColumn("ZONE", 10));
			model.addColumn(new CLITableColumn("VERSION", 17));
			model.addColumn(new CLITableColumn("STATUS", 11));
			model.addColumn(new CLITableColumn("UPTIME"));

			for (Node cns : cnss) {

				// Uptime is passed through timePeriodRenderer to turn a second count into a day,
				// hour, minute and second string.
				model.addRow(cns.getNodeName().getName(), cns.getNodeID(),
						cns.getZoneName(), cns.getVersion(), cns.getStatus(),
						timePeriodRenderer(cns.getUptime()));
			}

			StringWriter writer = new StringWriter();
			CLITable t = new CLITable(model);
			t.enableTotal();
			t.print(writer);

			return new CommandResult("OK", writer.toString());
		} catch (Exception ex) {
			return new CommandResult(ex);
		}
	}

	/**
	 * Treats time as a count of seconds and splits it into days, hours, minutes and seconds: 93784
	 * gives a 7384 remainder after 1 day, then 2 hours with 184 left, then 3 minutes and 4
	 * seconds, i.e. "1d 2h 3m 4s".
	 */
	private String timePeriodRenderer(long time) {

		// An uptime of exactly zero renders as an empty cell rather than "0d 0h 0m 0s".
		if (0 == time)
			return "";

		final long secondsDay = 60L * 60L * 24L;
		final long secondsHour = 60L * 60L;

		long tailHours = time % secondsDay;
		// Subtracting the remainder first leaves an exact multiple, so the division yields whole
		// days; the same pattern is used for hours and minutes.
		long days = (time - tailHours) / secondsDay;
		long tailMinutes = tailHours % secondsHour;
		long hours = (tailHours - tailMinutes) / secondsHour;
		long seconds = tailMinutes % 60L;
		long minutes = (tailMinutes - seconds) / 60L;

		return days + "d " + hours + "h " + minutes + "m " + seconds + "s";
	}

}
