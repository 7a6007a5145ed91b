package com.velnonex.ibis.benchmark.report;

import com.velnonex.ibis.benchmark.report.output.BestResult;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Class for a Test Case tries to collect results for many client tests.
 * Normally, it is grouped for Server Test report. 
 *
 */
public class TestCase {

	public static final String BENCHMARK_TEST_CASE = "TestCase";
	public static final String ATTRIBUTE_TEST_RUNTIME =  "runtimeMinutes";
	public static final String ATTRIBUTE_TEST_ASYNCH_RUNTIME =  "asynchronousRuntimeMinutes";
	
	private String name = null;
	private int runTime = 0;
	private double asynchronousRunTime = 0.0d;
	/**
	 * Keyed by client count, so a second result with the same count replaces the first. Results
	 * are written in ascending client count.
	 */
	private final Map<Integer, ClientTestInfo> _clientReport = new TreeMap<Integer, ClientTestInfo>();
	
	public TestCase(String name, int runTime) {
		this.name = name;
		this.runTime = runTime;
	}

	public TestCase(Element root) throws VelnonexException {
		parse(root);
	}
	
	
	private void parse(Element testCaseElement) throws VelnonexException {
		// Unlike ServerTestInfo.init, a null or wrongly named element is rejected.
		if (testCaseElement == null || !testCaseElement.getName().equals(BENCHMARK_TEST_CASE))
			throw new VelnonexException("Invalid Report XML Element for Test Case");

		this.name = testCaseElement.attributeValue("name", "");
		if (this.name.equals(""))
			throw new VelnonexException("Test Case name must be set");
		
		runTime = ReportUtil.getIntValueFromAttribute(testCaseElement, ATTRIBUTE_TEST_RUNTIME);
		asynchronousRunTime = ReportUtil.getDoubleValueFromAttribute(testCaseElement, ATTRIBUTE_TEST_ASYNCH_RUNTIME);
		boolean asynchronous = isAsynchronous();

		// Every child element is treated as a client result, whatever its name.
		List<Element> savedClientResults = testCaseElement.elements();
		for (Element clientElement : savedClientResults) {
			ClientTestInfo cl = new ClientTestInfo(clientElement);
			// A fixed run time is applied only while the case is not asynchronous.
			if (this.runTime > 0 && !asynchronous) {
				cl.setRunTime(this.runTime);
			} else if (asynchronous) {
				cl.setAsynchronousRunTime(asynchronousRunTime);
			} else {
				// test case is not asynchronous, but its run time
				// may be unknown. in this case, try to estimate
				// the test case run time as product of average execution
				// time for one call and the number of calls
				int avRunTime = cl.getArithmeticRunAverage();
				long totalRunCount = cl.getTotalRunCount();
				if (avRunTime > 0 && totalRunCount > 0) {
					// The int is multiplied by the long in long arithmetic before dividing.
					// Example: 200 and 3000 give 600000 / 1000.0 = 600.0.
					double runTime = avRunTime * totalRunCount / 1000.0;
					cl.setAsynchronousRunTime(runTime);
				}
			}
			// This raises the case's asynchronous run time when the client has one; the branch
			// above is chosen from the value read from the element, so later clients keep their
			// own estimates.
			addClientReport(cl);
		}
	}

	private boolean isAsynchronous() {
		return asynchronousRunTime > 0;
	}
	
	public void addClientReport(ClientTestInfo cl) {
		_clientReport.put(cl.getClientCount(), cl);
		// The last added client with a positive value sets the case's asynchronous run time.
		if (cl.getAsynchronousRunTime() > 0) {
			this.setAsynchronousRunTime(cl.getAsynchronousRunTime());
		}
	}
		
	public Element toElement() {
		Element el = DocumentHelper.createElement(BENCHMARK_TEST_CASE);
		el.addAttribute(ATTRIBUTE_TEST_RUNTIME, String.valueOf(this.runTime));
		el.addAttribute(ATTRIBUTE_TEST_ASYNCH_RUNTIME, String.valueOf(this.asynchronousRunTime));
		el.addAttribute("name", this.name);

		Set<Entry<Integer, ClientTestInfo>> clientSet = this._clientReport.entrySet();
		for (Entry<Integer, ClientTestInfo> clTestEntry : clientSet) {
			Element clInfo = clTestEntry.getValue().asElement();
			el.add(clInfo);
		}
		return el;
	}

	public String getName() {
		return name;
	}
	public int getRunTime() {
		return runTime;
	}
	public double getAsynchronousRunTime() {
		return asynchronousRunTime;
	}
	public void setAsynchronousRunTime(double asynchronousRunTime) {
		this.asynchronousRunTime = asynchronousRunTime;
	}
	public Map<Integer, ClientTestInfo> getClientInfo() {
		return _clientReport;
	}
	
	public BestResult getBestWFPerMinuteResult() {
		// With no client results, update is never called and the initial BestResult(0, 0) is
		// returned.
		BestResult res = new BestResult(0, 0);
		Set<Entry<Integer, ClientTestInfo>> clientSet = this._clientReport.entrySet();
		for (Entry<Integer, ClientTestInfo> clTestEntry : clientSet) {
			res.update(clTestEntry.getValue().getAverageRunCountPerMinute(), clTestEntry.getKey().intValue());
		}
		return res;
	}
	
}
