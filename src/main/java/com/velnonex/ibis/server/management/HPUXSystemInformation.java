/*
 * Measures CPU usage on HP-UX from sar -M 1 1: four header lines are skipped, and each later
 * line's last token is the idle percent, giving 100 minus idle. Free memory comes from top -d 1 -n
 * 1. The first line containing Memory has its eighth token, less its last character, read as
 * kilobytes. Total physical memory is returned whenever that fails.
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
 * HP implementation
 *
 */
public class HPUXSystemInformation extends SystemInformation {

	/** The tracer */
	private static final IBISTracer Tracer = 
		IBISTracer.getTracer(HPUXSystemInformation.class);


	/* (non-Javadoc)
	 * @see com.velnonex.ibis.server.management.SystemInformation#getCPUUsage()
	 */
	public List<Integer> getCPUUsage() {

		List<Integer> cpuUsage = new ArrayList<Integer>(1);
		try{
			Process proc = Runtime.getRuntime().exec("sar -M 1 1");
			InputStream istr = proc.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(istr));
			String line;

			// header
			line = br.readLine();
			line = br.readLine();
			line = br.readLine();
			line = br.readLine();
			// Null on the fourth read means the output ended inside the header.
			if(line == null){
				Tracer.warn("sar usage is not available for this user.");
				return cpuUsage;
			}
			while ((line = br.readLine()) != null) {
				// time CPU: id %idle -> use %idle
				final StringTokenizer tokenizer = new StringTokenizer(line, " ");
				// A blank line keeps "0" and so records 100.
				String token = "0";
				while ( tokenizer.hasMoreTokens() ){
					// get last 

					 token = tokenizer.nextToken();
				}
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
		Tracer.debug("getFreePhysicalMemorySize");
		long ret = getTotalPhysicalMemorySize();

		try{

			Process proc = Runtime.getRuntime().exec("top -d 1 -n 1");
			InputStream istr = proc.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(istr));
			String line;

			while ((line = br.readLine()) != null) {
				if ( line.indexOf( "Memory" ) != -1 ){

					// free memory is the token at index 7
					final StringTokenizer tokenizer = new StringTokenizer(line, " ");
					// i counts tokens skipped; a Memory line with fewer than eight tokens leaves
					// ret at the total.
					int i = 0;
					while ( tokenizer.hasMoreTokens() ){
						if ( i == 7 ){
							// A token such as 123456K becomes 123456, then 126418944 bytes. If
							// parsing fails, ret is never assigned and stays the total.
							String token = tokenizer.nextToken();
							// KBytes to bytes
							ret = Long.parseLong( token.substring( 0, token.length() - 1 ) );
							
							ret*=1024;
							
							break;
						}
						++i;
						tokenizer.nextToken();
					}

					// Only the first Memory line is looked at.
					break;
				}
			}
		} catch (Throwable ex) {
			Tracer.warn(ex);
		}
		return ret;
	}
}
