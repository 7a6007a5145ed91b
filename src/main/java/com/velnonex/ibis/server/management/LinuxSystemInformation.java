/*
 * Derives per-CPU usage from /proc/stat as the change in busy and idle ticks since the previous
 * call, keeping the last readings in oldValues by CPU position. The constructor makes one call, so
 * later calls already have a baseline. Free memory is MemFree plus Buffers plus Cached from
 * /proc/meminfo, in bytes; the free command's output is used when that file is missing. Errors are
 * logged at debug level and give an empty list or 0.
 */
package com.velnonex.ibis.server.management;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Linux implementation
 *
 */
public class LinuxSystemInformation extends SystemInformation {
	
	/** The tracer */
	private static final IBISTracer Tracer = 
		IBISTracer.getTracer(LinuxSystemInformation.class);
	
	/**
	 * Key 0 is the first cpuN line. The value is {busy ticks, idle ticks} from the last read and
	 * is replaced on every call.
	 */
	private final Map<Integer, Double[]> oldValues = new HashMap<Integer, Double[]>();

	public LinuxSystemInformation(){
		// The result is discarded: this call only seeds oldValues, since a CPU without a stored
		// reading adds nothing to the list.
		getCPUUsage();
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.server.management.SystemInformation#getCPUUsage()
	 */
	public List<Integer> getCPUUsage() {

		BufferedReader in = null;
		List<Integer> cpuUsage = new ArrayList<Integer>(1);
		try{
			in = new BufferedReader(new FileReader("/proc/stat"));
			// Skips the aggregate first line, so only per-CPU lines are measured.
			String line = in.readLine();
			// per-cpu lines look like: cpu0 6310 5424 2265 5115778 6581 68 188 0
			int cpuCnt = 0;
			// Stops at the first line not starting with cpu, which ends the per-CPU block.
			while ( ( line = in.readLine() ) != null && line.startsWith("cpu")) {
				
				Tracer.debug("cpu line " + line);
				
				// user nice(low priority user) system
				final StringTokenizer tokenizer = new StringTokenizer(line, " ");
				tokenizer.nextToken();
				long userValue = Long.parseLong( tokenizer.nextToken().trim() );
				long niceValue = Long.parseLong( tokenizer.nextToken().trim() );
				long systemValue = Long.parseLong( tokenizer.nextToken().trim() );
				long idleValue = Long.parseLong( tokenizer.nextToken().trim() );
				// Busy time is user, nice and system only; idle is the fourth value, and later
				// columns are ignored.
				long useTime = (userValue + niceValue + systemValue);
			
				Double[] oldValue = oldValues.get(cpuCnt);
				if(oldValue != null ){
					double oldUseTime = oldValue[0];
					double oldIdleTime = oldValue[1];
					// The old values are doubles, so this is floating division. Old {1000, 5000}
					// and now 1300 busy, 5700 idle give 300 / 1000 = 0.3, recorded as 30. Zero
					// change in both gives NaN, which the int cast turns into 0.
					cpuUsage.add((int) (( (useTime - oldUseTime) / 
										((useTime - oldUseTime) + (idleValue - oldIdleTime))) * 100));
				}
				oldValue = new Double[]{(double) useTime, (double) idleValue};
				oldValues.put(cpuCnt, oldValue);
				
				// next cpu
				cpuCnt++;
			}
			
		} catch (Throwable ex) {
			Tracer.debug("Exception in getCPUUsage", ex);
		} finally{
			if(in != null){
				try {
					in.close();
				} catch (Throwable ignore) {
					
				}
			}
		}
		return cpuUsage;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.server.management.SystemInformation#getFreePhysicalMemorySize()
	 */
	public long getFreePhysicalMemorySize() {
		
		File meminfo = new File("/proc/meminfo");
		if(!meminfo.exists()){
			return getFreePhysicalMemorySizeOld();
		}
		long usage = 0;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(meminfo));
			String str;
			long buffered = 0;
			long cached = 0;
			long free = 0;
			while ( ( str = in.readLine() ) != null) {
				
				StringTokenizer tokenizer = new StringTokenizer(str, " ");
				tokenizer.nextToken();
				String value = tokenizer.nextToken();
				
				// Values are kilobytes as /proc/meminfo prints them. A line without a second token
				// throws, and usage stays 0.
				if(str.startsWith("MemFree")) {
					free = Long.parseLong(value);
				}
				else if(str.startsWith("Buffers")) {
					buffered = Long.parseLong(value);
				}
				else if(str.startsWith("Cached")) {
					cached = Long.parseLong(value);
				}
			}
			
			// Free 100000, Buffers 20000 and Cached 380000 give 500000 kB, or 512000000 bytes.
			usage = (buffered + cached + free)  * 1024;
		} catch (Throwable t) {
			Tracer.debug("getFreePhysicalMemorySize ", t);
		} finally{
			if(in != null){
				try {
					in.close();
				} catch (Throwable e) {
					// ignore
				}
			}
		}
		
        Tracer.debug("getFreePhysicalMemorySize " + usage );
		return usage;
	}
	
	/**
	 * Any failure, including a missing free command or a short third line, is logged and gives 0.
	 */
	private long getFreePhysicalMemorySizeOld() {
		long usage = 0;
		String usageStr = "0";
		try {
			Process proc = Runtime.getRuntime().exec("free");
			InputStream istr = proc.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(istr));
			String str;

			// header
			br.readLine();
			br.readLine();

			// second data line contains usage
			str = br.readLine();

			if ( str != null ){
				// fourth token is the free memory
				final StringTokenizer tokenizer = new StringTokenizer(str, " ");
				tokenizer.nextToken();
				tokenizer.nextToken();
				tokenizer.nextToken();
				usageStr = tokenizer.nextToken();
			}
			// Output is read before waiting for exit; an interruption is only logged, and the
			// value already read is still parsed.
			try {
				proc.waitFor();
			}
			catch (InterruptedException ex) {
				Tracer.debug("process was interrupted");
			}
			br.close();
			
			// KBytes to bytes
			usage = Long.parseLong( usageStr.trim() ) * 1024;
		} catch (Throwable t) {
			Tracer.debug("getFreePhysicalMemorySizeOld ", t);
		}
		Tracer.debug("getFreePhysicalMemorySizeOld " + usage);
		return usage;
	}

}
