package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Uptime command for CLI. It can be used to display the current time of the
 * server and on how long the server is running.
 */
public class UptimeCommand implements Command {

	private static final int SECONDS_PER_HOUR = 3600;

	private static final long SECONDS_PER_DAY = 24*SECONDS_PER_HOUR;

	@Override
	public CommandResult execute(Session session, CommandLine line) {
	    try {
	        // retrieve the server system information - this contains among other things the times
			String serverSystemInfoString = session.getIBISClient().getObject(session.getUser(), "", "get_server_system_info");
			// The server encoding is used so that the bytes match the encoding the server used for
			// the XML.
			Document serverSystemInfo = XmlUtil.getDocument(serverSystemInfoString.getBytes(ServerConfiguration.getServerEncoding()));
			Element timeElement = (Element)serverSystemInfo.selectSingleNode("/SystemInfo/Time");
			// Only startTimeMillis is checked. A missing currentTimeMillis makes parseLong throw,
			// and that is reported as an error.
			if (timeElement == null || timeElement.attributeValue("startTimeMillis") == null){
				return new CommandResult("OK", "Uptime not available.");
			}
			
			// extract the times from the system information
			long currTime = Long.parseLong(timeElement.attributeValue("currentTimeMillis"));
			long startTime = Long.parseLong(timeElement.attributeValue("startTimeMillis"));
			// An unknown zone id makes TimeZone fall back to GMT.
			TimeZone serverTimeZone = TimeZone.getTimeZone(timeElement.attributeValue("timeZoneId"));
			Calendar calendar = Calendar.getInstance(serverTimeZone);
			calendar.setTimeInMillis(currTime);
			
			// construct the final message
			StringBuilder buf = new StringBuilder(calendar.getTime().toString());
			buf.append(" up ");
			// Integer division truncates to whole seconds. For example, 3,661,999 ms becomes 3661
			// s.
			appendUptime(buf, (currTime-startTime)/1000);
			return new CommandResult("OK", buf.toString());
		} catch (Exception ex) {
			return new CommandResult(ex);
		}
	}

	/**
	 * appends the given uptime to the stringbuilder (HH:MM:SS)
	 *
	 * @param buf
	 * @param value
	 */
	private static void appendUptime(StringBuilder buf, long value) {
	    // as we do not have a Calendar, we calculate it by hand

	    // get the days, if any
	    long remainder = value % SECONDS_PER_DAY;
        long days = 0;
        // Below one day, days stays 0 and no day prefix is written.
        if ( value >= SECONDS_PER_DAY){
            days = (value-remainder)/SECONDS_PER_DAY;
            value -= (days*SECONDS_PER_DAY);
        }
        // For example, 90061 s is 86400 + 3661 and prints as "1 day 1:01:01s". 180000 s prints as
        // "2 days 2:00:00s".
        if( days == 1 ){
            buf.append( "1 day ");
        }else if ( days > 1 ){
            buf.append(days);
            buf.append(" days ");
        }

	    // get hours, minutes and seconds
        remainder = value % SECONDS_PER_HOUR;
        // After the days are removed, hours is always below 24. Hours are not padded, while
        // minutes and seconds are padded to two digits.
        long hours = (value-remainder)/SECONDS_PER_HOUR;
        value -= (hours*SECONDS_PER_HOUR);
        long seconds = value % 60;
        long minutes = (value-seconds)/60;

        buf.append(hours);
        buf.append(":");
        if( minutes >= 10 ){
            buf.append(minutes);
        }else{
            buf.append("0").append(minutes);
        }
        buf.append(":");
        if( seconds >= 10 ){
            buf.append(seconds);
        }else{
            buf.append("0").append(seconds);
        }
        buf.append("s");
    }

    @Override
	public String getName() {
		return "uptime";
	}

	@Override
	public Options getOptions() {
		return new Options();
	}

	@Override
	public String getDescription() {
		return "Returns server current time and uptime.";
	}

	@Override
	public String getUsage() {
		return "";
	}
}
