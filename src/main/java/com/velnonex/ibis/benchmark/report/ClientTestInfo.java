/*
 * Holds the measured result of one benchmark step at a given client count and moves it between the
 * live run model and the report XML. One constructor copies counts, run times, errors and averaged
 * CPU and memory samples from a ServerThreadInfo. The other parses them back from a ClientInfo
 * element, and asElement writes the same nine attributes that the parser reads. Start and end
 * time, errors and both run-time divisors are not written. A parsed instance therefore reports no
 * errors, and getAverageRunCountPerMinute returns 0 until setRunTime or setAsynchronousRunTime is
 * called.
 */
package com.velnonex.ibis.benchmark.report;

import com.velnonex.ibis.benchmark.execution.model.ServerThreadInfo;
import com.velnonex.ibis.benchmark.execution.model.SystemInfo;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Collections;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ClientTestInfo {

	/**
	 * Element name checked by init(Element). The attribute constants below are the keys shared by
	 * asElement and the parser, so renaming one changes the report format in both directions.
	 */
	public static final String BENCHMARK_CLIENT_INFO = "ClientInfo";
	public static final String ATTRIBUTE_CLIENT_COUNT = "clients";
	public static final String ATTRIBUTE_NETTO_RUNTIME = "nettoTime";
	public static final String ATTRIBUTE_TOTAL_RUNCOUNT = "runs";
	public static final String ATTRIBUTE_MAX_RUNTIME = "maxTime";
	public static final String ATTRIBUTE_MIN_RUNTIME = "minTime";
	public static final String ATTRIBUTE_AVERAGE_RUNTIME = "avTime";
	public static final String ATTRIBUTE_CPU_USAGE = "cpu";
	public static final String ATTRIBUTE_MEMORY_USAGE = "ram";
	public static final String ATTRIBUTE_MEMORY_USAGE_PERCENT = "ramPr";

	private int clientCount = 0;
    /**
     * Divisor for the synchronous calls-per-minute figure. Only setRunTime changes it, and while
     * it is 0 that branch yields 0.
     */
    private int runTime = 0;
    /**
     * A value above 0 marks the run as asynchronous and switches calls per minute to the
     * ReportUtil formula, which treats it as seconds.
     */
    private double asynchronousRunTime = 0;

	protected int averageCPUUsage = 0;
	protected int averageMemoryUsage = 0;
	protected int averageMemoryUsagePercent = 0;
	protected int averageTime = 0;
	protected long startTime = 0;
	protected long totalRunCount = 0;
	protected long maxRunTime = 0;
	protected long minRunTime = 0;
	protected long completeRunTime = 0;
	protected long endTime = 0;
	protected long errorCount = 0;
	/**
	 * Stays null when built from XML; getErrors turns null into an empty list.
	 */
	protected List<Throwable> errors = null;

	public ClientTestInfo(Element nodeClientInfoElement) throws VelnonexException {
		init(nodeClientInfoElement);
	}

	public ClientTestInfo(int clientCount, ServerThreadInfo clientTestInfo) {
		this.clientCount = clientCount;
		init(clientTestInfo);
	}

	/**
	 * Accepts only a non-null element named ClientInfo and throws otherwise. Every attribute
	 * except avTime must be present and numeric, or a VelnonexException is thrown; avTime falls
	 * back to 0 when it is missing or not an integer.
	 */
	private void init(Element nodeClientInfoElement) throws VelnonexException {
		if (nodeClientInfoElement != null && nodeClientInfoElement.getName().equals(BENCHMARK_CLIENT_INFO)) {
			this.clientCount = ReportUtil.getIntValueFromAttributeThrowing(nodeClientInfoElement, ATTRIBUTE_CLIENT_COUNT);
			this.completeRunTime = ReportUtil.getLongValueFromAttributeThrowing(nodeClientInfoElement, ATTRIBUTE_NETTO_RUNTIME);
			this.totalRunCount = ReportUtil.getLongValueFromAttributeThrowing(nodeClientInfoElement, ATTRIBUTE_TOTAL_RUNCOUNT);
			this.maxRunTime = ReportUtil.getLongValueFromAttributeThrowing(nodeClientInfoElement, ATTRIBUTE_MAX_RUNTIME);
			this.minRunTime = ReportUtil.getLongValueFromAttributeThrowing(nodeClientInfoElement, ATTRIBUTE_MIN_RUNTIME);
			this.averageTime = ReportUtil.getIntValueFromAttribute(nodeClientInfoElement, ATTRIBUTE_AVERAGE_RUNTIME);
			this.averageCPUUsage = ReportUtil.getIntValueFromAttributeThrowing(nodeClientInfoElement, ATTRIBUTE_CPU_USAGE);
			this.averageMemoryUsage = ReportUtil.getIntValueFromAttributeThrowing(nodeClientInfoElement, ATTRIBUTE_MEMORY_USAGE);
			this.averageMemoryUsagePercent = ReportUtil.getIntValueFromAttributeThrowing(nodeClientInfoElement, ATTRIBUTE_MEMORY_USAGE_PERCENT);
		} else {
			throw new VelnonexException("Invalid Report XML Element for Client Info");
		}
	}

	private void init(ServerThreadInfo clientTestInfo) {
		this.asynchronousRunTime = clientTestInfo.getAsynchronousRunTime();
		List<SystemInfo> _systemInfo = clientTestInfo.getSystemUsageInfo();
		
		this.startTime = clientTestInfo.getStartTime();
		this.endTime = clientTestInfo.getEndTime();
		this.totalRunCount = clientTestInfo.getRunCount();
		this.maxRunTime = clientTestInfo.getMaxRunTime();
		this.minRunTime = clientTestInfo.getMinRunTime();
		this.averageTime = clientTestInfo.getRuntimeAverage();
		this.completeRunTime = clientTestInfo.getCompleteRunTime();
		this.errorCount = clientTestInfo.getErrorCount();
		this.errors = clientTestInfo.getErrors();

		// CPU and memory averages are taken only from a non-empty sample list, since the
		// ReportUtil helpers divide by the list size. With no samples they stay 0.
		if (_systemInfo != null && !_systemInfo.isEmpty()) {
            averageCPUUsage = ReportUtil.getAverageCPUUsage(_systemInfo);
            averageMemoryUsage = ReportUtil.getAverageMemoryUsage(_systemInfo);
            averageMemoryUsagePercent = ReportUtil.getAverageMemoryUsagePercent(_systemInfo);
        }
	}

	public long getTotalRunCount() {
		return totalRunCount;
	}

	public long getMaxRunTime() {
		return maxRunTime;
	}

	public long getMinRunTime() {
		return minRunTime;
	}

	public long getNettoRunTime() {
		return completeRunTime;
	}

	public int getAverageCPUUsage() {
		return averageCPUUsage;
	}

	public int getAverageMemoryUsage() {
		return averageMemoryUsage;
	}

	public int getAverageMemoryUsagePercent() {
		return averageMemoryUsagePercent;
	}
	
	/**
	 * Asynchronous mode wins whenever asynchronousRunTime is positive. In the synchronous case the
	 * total runs are divided by runTime with integer division, e.g. 605 runs over 10 gives 60. In
	 * the asynchronous case, 120 runs over 30.0 seconds gives 120*60/30 = 240, which comes back as
	 * the string "240" and is parsed again; if parsing fails the result is 0.
	 */
	public int getAverageRunCountPerMinute() {
        if (isTotalRunCountSet() && runTime > 0 && !isAsynchronous()) {
            return (int) (getTotalRunCount() / runTime);
        } else if (isTotalRunCountSet() && isAsynchronous()) {
            String avg = ReportUtil.getAverageRunCountPerMinute((int) getTotalRunCount(), getAsynchronousRunTime());
            try {
                return Integer.parseInt(avg); 
            } catch (Exception e) {
                return 0;
            }
        }
		return 0;
	}

	private boolean isTotalRunCountSet() {
		return getTotalRunCount() > 0;
	}

	private boolean isAsynchronous() {
		return getAsynchronousRunTime() > 0;
	}

	public int getArithmeticRunAverage() {
		return averageTime;
	}

	public void setRunTime(int runtime) {
		runTime = runtime;
	}
	
    public void setAsynchronousRunTime(double runtime) {
        asynchronousRunTime = runtime;
    }

    public double getAsynchronousRunTime() {
        return asynchronousRunTime;
    }

	/**
	 * Writes every value as a plain decimal string under the same attribute names init(Element)
	 * reads, so the element parses back into the same nine values.
	 */
	public Element asElement() {
		Element clientInfo = DocumentHelper.createElement(BENCHMARK_CLIENT_INFO);
		clientInfo.addAttribute(ATTRIBUTE_CLIENT_COUNT, "" + getClientCount());
		clientInfo.addAttribute(ATTRIBUTE_NETTO_RUNTIME, "" + getNettoRunTime());
		clientInfo.addAttribute(ATTRIBUTE_TOTAL_RUNCOUNT, "" + getTotalRunCount());
		clientInfo.addAttribute(ATTRIBUTE_MAX_RUNTIME, "" + getMaxRunTime());
		clientInfo.addAttribute(ATTRIBUTE_MIN_RUNTIME, "" + getMinRunTime());
		clientInfo.addAttribute(ATTRIBUTE_AVERAGE_RUNTIME, "" + getArithmeticRunAverage());
		clientInfo.addAttribute(ATTRIBUTE_CPU_USAGE, "" + getAverageCPUUsage());
		clientInfo.addAttribute(ATTRIBUTE_MEMORY_USAGE, "" + getAverageMemoryUsage());
		clientInfo.addAttribute(ATTRIBUTE_MEMORY_USAGE_PERCENT, "" + getAverageMemoryUsagePercent());
		return clientInfo;
	}

	public int getClientCount() {
		return clientCount;
	}

	public long getErrorCount() {
		return errorCount;
	}

	/**
	 * Never returns null: an instance without an error list reports an empty list.
	 */
	public List<Throwable> getErrors() {
		if (errors == null) {
			return Collections.emptyList();
		}
		return errors;
	}
	
	@Override
	public String toString() {
	    String cpu = "";
	    if (getAverageCPUUsage() > 0) {
	        cpu = " CPU:" + getAverageCPUUsage() + "%";
	    }
	    return "Clients: " + getClientCount()
	            + "; Total calls: " + getTotalRunCount()
	            + "; Calls per min.: " + getAverageRunCountPerMinute()
	            + "; Av. runtime: " + getArithmeticRunAverage() + " ms"
	            + "; Errors: " + getErrorCount()
	            + "; " + cpu;
	}
}
