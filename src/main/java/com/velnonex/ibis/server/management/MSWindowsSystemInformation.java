/*
 * Gets memory and CPU figures on Windows by running a systeminfo.vbs script under cscript and
 * caching what it prints. Both getters call the synchronized refresh, which reruns the script at
 * most once a second unless forced. The first four output lines carry free memory, processor time,
 * a timestamp and total memory, each as the second space-separated token. Every later line is a
 * core entry id#value whose value is halved into cpuUsage. getCPUUsage hands back the same list
 * that each refresh clears and refills.
 */
package com.velnonex.ibis.server.management;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * MS Windows implementation
 *
 */
public class MSWindowsSystemInformation extends SystemInformation {


	/** The tracer */
	private static final IBISTracer Tracer =
		IBISTracer.getTracer(MSWindowsSystemInformation.class);
	
	/**
	 * Set only after a run that completes without exception, so a failed run is retried on the
	 * next call.
	 */
	private long lastRefreshTime;
	
	private final List<Integer> cpuUsage;
	private long memoryUsage;

	private BigInteger percentProcessorTime = new BigInteger("0");
	private BigInteger timeStamp_Sys100NS = new BigInteger("0");
	/**
	 * Set after the constructor's run so the first getter call runs the script again even within a
	 * second. refresh clears it at its end, also after a failure.
	 */
	private boolean forceNextRefresh;

	public MSWindowsSystemInformation() {
		cpuUsage = new ArrayList<Integer>(1);
		refresh();
		forceNextRefresh = true;
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.server.management.SystemInformation#getCPUUsage()
	 */
	public List<Integer> getCPUUsage() {

		refresh();
		return cpuUsage;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.server.management.SystemInformation#getFreePhysicalMemorySize()
	 */
	public long getFreePhysicalMemorySize() {
		refresh();
		Tracer.debug("getFreePhysicalMemorySize=" + memoryUsage);
		return memoryUsage;
	}

	synchronized private void refresh() {
		// A run that succeeded at 5000 ms serves calls up to 6000 ms from cache; from 6001 ms on,
		// the script runs again.
		if(lastRefreshTime != 0 && lastRefreshTime + 1000 >= System.currentTimeMillis() && forceNextRefresh == false) {
			return;
		}
		Tracer.log("do refresh");
		
		try{
			final Process proc = new ProcessBuilder("cscript", "//Nologo", IBISController.getIBISConfDirectory() + "\\bin\\systeminfo.vbs").start();
			
			final InputStream istr = proc.getInputStream();
			final BufferedReader br = new BufferedReader(new InputStreamReader(istr));
			String str;
			int lineCount = 1;
			// Cleared before reading; if the script fails partway, the list keeps only the cores
			// read so far.
			cpuUsage.clear();
			
			while ((str = br.readLine()) != null) {
				if ( lineCount == 1 ){
					if ( str != null ){
						final StringTokenizer tokenizer = new StringTokenizer(str, " ");
						tokenizer.nextToken();
						str = tokenizer.nextToken();
						memoryUsage = Long.parseLong( str.trim() );
						
						Tracer.log("memoryUsage: " + memoryUsage);
					}
				}else if ( lineCount == 2 ){
					if ( str != null ){
						final StringTokenizer tokenizer = new StringTokenizer(str, " ");
						tokenizer.nextToken();
						str = tokenizer.nextToken();
						BigInteger proctime = new BigInteger( str.trim() ); 
						percentProcessorTime = proctime;
						Tracer.log("proctime: " + proctime);
					}
				}else if ( lineCount == 3 ){
					if ( str != null ){
						final StringTokenizer tokenizer = new StringTokenizer(str, " ");
						tokenizer.nextToken();
						str = tokenizer.nextToken();
						BigInteger timestamp = new BigInteger( str.trim() );
						timeStamp_Sys100NS = timestamp;
						Tracer.log("timestamp: " + timestamp);
					}
				}else if ( lineCount == 4 ){
					if ( str != null ){
						final StringTokenizer tokenizer = new StringTokenizer(str, " ");
						tokenizer.nextToken();
						str = tokenizer.nextToken();
						totalPhysicalMemorySize = Long.parseLong( str.trim() );

						// Bytes are required!
						totalPhysicalMemorySize *= 1024;
						Tracer.log("totalPhysicalMemorySize: " + totalPhysicalMemorySize);
					}
				}else{
					// Cores from here on
					if(str != null) {
						String coreId = str.substring(0, str.indexOf("#"));
						String coreUsage = str.substring(str.indexOf("#") + 1, str.length());
						Integer coreUsagePer = Integer.parseInt(coreUsage)/2;
						cpuUsage.add(coreUsagePer);
						Tracer.log("coreId: " + coreId + " coreUsage:" + coreUsage);
					}
				}
				lineCount++;
			}			
			Tracer.log("lineCount: " + lineCount);
			try {
				proc.waitFor();
			}
			catch (final InterruptedException ex) {
				Tracer.debug("process was interrupted");
			}
			br.close();
			this.lastRefreshTime = System.currentTimeMillis();
		} catch (final Exception ex) {
			Tracer.error("refresh: ", ex);
		}
		forceNextRefresh = false;
	}
	
}
