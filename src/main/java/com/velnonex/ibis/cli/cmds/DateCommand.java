/*
 * Implements the "date" command: it asks the server for its system info XML, reads the Time
 * element's timeZoneId and currentTimeMillis attributes, and returns that instant as text.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.dom4j.Document;
import org.dom4j.Element;

public class DateCommand implements Command {

	
	@Override
	public CommandResult execute(Session session, CommandLine line) {
		try {			
			// An empty object name is sent with the get_server_system_info request type, and the
			// reply is XML text.
			String serverSystemInfoString = session.getIBISClient().getObject(session.getUser(), "", "get_server_system_info");
			Document serverSystemInfo = XmlUtil.getDocument(serverSystemInfoString.getBytes("UTF-8"));
			Element timeElement = (Element) serverSystemInfo.selectSingleNode("/SystemInfo/Time");
			// TimeZone.getTimeZone falls back to GMT for an unknown ID. A missing Time element or
			// unparsable millis throws, and the catch below returns that as an error result.
			TimeZone serverTimeZone = TimeZone.getTimeZone(timeElement.attributeValue("timeZoneId"));
			
	        Calendar calendar = Calendar.getInstance(serverTimeZone);
	        calendar.setTimeInMillis(Long.parseLong(timeElement.attributeValue("currentTimeMillis")));
	        
    		return new CommandResult("OK", calendar.getTime().toString());
		} catch (Exception ex) {
			return new CommandResult(ex);
		}
	}


	@Override
	public String getName() {
		return "date";
	}


	@Override
	public Options getOptions() {
		return new Options();
	}

	@Override
	public String getDescription() {
		return "Returns server date and time.";
	}


	@Override
	public String getUsage() {
		return "";
	}

}
