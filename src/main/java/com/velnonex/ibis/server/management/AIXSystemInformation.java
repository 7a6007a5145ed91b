/*
 * Reports CPU usage on AIX by running sar -M 1 1 and skipping six header lines. The last token of
 * each remaining line, the idle percentage, becomes 100 minus idle. Free memory is not measured,
 * and the total is returned instead.
 */
package com.velnonex.ibis.server.management;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * AIX implementation
 *
 */
public class AIXSystemInformation extends SystemInformation {

	/** The tracer */
	private static final IBISTracer Tracer =
		IBISTracer.getTracer(AIXSystemInformation.class);

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.server.management.SystemInformation#getCPUUsage()
	 */
	public List<Integer> getCPUUsage() {
		List<Integer> cpuUsage = new ArrayList<Integer>(1);

		try{
			final Process proc = Runtime.getRuntime().exec("sar -M 1 1");
			final InputStream istr = proc.getInputStream();
			final BufferedReader br = new BufferedReader(new InputStreamReader(istr));
			String line;
			
			// header
			line = br.readLine();
			line = br.readLine();
			line = br.readLine();
			line = br.readLine();
			line = br.readLine();
			line = br.readLine();
			// Null after the sixth read means sar printed less than the full header, so an empty
			// list is returned.
			if(line == null){
				Tracer.warn("sar usage is not available for this user.");
				return cpuUsage;
			}
			while ((line = br.readLine()) != null) {
				// author, machine, date, time %usr %sys %wio %idle
				// -> use %idle
				final StringTokenizer tokenizer = new StringTokenizer(line, " ");
				// Stays "0" for a blank line, which then records 100.
				String token = "0";
				while ( tokenizer.hasMoreTokens() ){
					// get last 

					 token = tokenizer.nextToken();
				}
				// An idle of 87.5 is cut to 87 and adds 13. A non-numeric last token throws, and
				// the catch returns the values gathered so far.
				cpuUsage.add( 100 - ( (int) Double.parseDouble( token ) ));
			}			
		} catch (Throwable ex) {
			Tracer.warn(ex);
		}
		
		return cpuUsage;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.server.management.SystemInformation#getFreePhysicalMemorySize()
	 */
	public long getFreePhysicalMemorySize() {
		Tracer.debug("getFreePhysicalMemorySize - unsupported");
		return getTotalPhysicalMemorySize();
	}

}
