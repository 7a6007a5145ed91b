/*
 * Samples CPU load on Solaris by running sar once and turning each reported idle percentage into a
 * busy percentage. Free memory is not read; the total from the base class is returned in its
 * place, so the base class reports used memory as 0.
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
 * Special handling for Solaris OS.
 *
 */
public class SolarisSystemInformation
		extends SystemInformation {

	private static final IBISTracer Tracer = IBISTracer.getTracer(SolarisSystemInformation.class);

	public SolarisSystemInformation() {
		super();
	}

	@Override
	public List<Integer> getCPUUsage() {

		List<Integer> cpuUsage = new ArrayList<Integer>(1);

		try {
			Process proc = Runtime.getRuntime().exec("sar 1 1");

			String line;
			InputStream istr = proc.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(istr));

			// skip the leading lines of the sar output
			br.readLine();
			br.readLine();
			br.readLine();
			// The fourth line is read only to test whether sar produced any output; null here
			// means nothing came back.
			line = br.readLine();

			if (line == null) {
				Tracer.warn("sar usage is not available for this user.");
			} else {
				while ((line = br.readLine()) != null) {
					// the last column holds the idle percentage
					StringTokenizer tokenizer = new StringTokenizer(line, " ");
					String token = "0";
					while (tokenizer.hasMoreTokens()) {
						token = tokenizer.nextToken();
					}
					// Idle is truncated toward zero before subtracting, so an idle of 97.6 gives
					// 100 - 97 = 3.
					cpuUsage.add(100 - (int) Double.parseDouble(token));
				}
			}

		} catch (Throwable ex) {
			// Any failure ends sampling, including a last token that is not a number; values added
			// before it are still returned.
			Tracer.warn(ex);
		}

		return cpuUsage;
	}

	@Override
	public long getFreePhysicalMemorySize() {
		Tracer.debug("getFreePhysicalMemorySize - unsupported");
		return getTotalPhysicalMemorySize();
	}

}
