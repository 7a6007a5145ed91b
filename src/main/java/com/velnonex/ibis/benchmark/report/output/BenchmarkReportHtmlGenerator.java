/*
 * Builds a dom4j report document for one test group by comparing its benchmark results with an
 * optional reference server's results. The group's results are keyed by cluster node count, and
 * only the current server's scenarios that every one of those results contains are reported. Each
 * scenario gets one node per node count, with a row per client count. Each node, each scenario and
 * the whole group get a reference index and percentage, which are unweighted means of the level
 * below. The base values are current runs per minute divided by the reference's, times 100. Each
 * scenario ends with a "ref" node holding the reference server's own figures.
 */
package com.velnonex.ibis.benchmark.report.output;

import com.velnonex.ibis.benchmark.report.ClientTestInfo;
import com.velnonex.ibis.benchmark.report.ReportUtil;
import com.velnonex.ibis.benchmark.report.ServerTestInfo;
import com.velnonex.ibis.benchmark.report.TestCase;
import com.velnonex.ibis.benchmark.report.output.intermediate.IntermediateReportClient;
import com.velnonex.ibis.benchmark.report.output.intermediate.IntermediateReportNode;
import com.velnonex.ibis.benchmark.report.output.intermediate.IntermediateReportScenario;
import com.velnonex.ibis.benchmark.report.output.intermediate.IntermediateReportXml;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.dom4j.Document;

public class BenchmarkReportHtmlGenerator {

	/**
	 * May be null; then every comparison value falls back to zero and no "ref" node is written.
	 */
	private final ServerTestInfo referencedServerInfo;
	private final ServerTestInfo currentServerInfo;
	/**
	 * Results of any test group; only entries whose group name matches the requested one are used.
	 */
	private final Map<Long, ServerTestInfo> serverTestInfo;

	public BenchmarkReportHtmlGenerator(Map<Long, ServerTestInfo> serverTestInfo, ServerTestInfo currentServerInfo, ServerTestInfo referencedServerInfo) {
		this.serverTestInfo = serverTestInfo;
		this.referencedServerInfo = referencedServerInfo;
		this.currentServerInfo = currentServerInfo;
	}

	public Document mapXml(final String testGroupName) throws VelnonexException {
		return generateTestGroupReportPerScenario(testGroupName);
	}

	private Document generateTestGroupReportPerScenario(final String testGroupName) throws VelnonexException {
		final IntermediateReportXml intermediateXml = new IntermediateReportXml(testGroupName);

		// Throws when no result belongs to the group; the TreeMap yields entries by ascending
		// cluster node count.
		final Map<Integer, ServerTestInfo> groupTests = getTestResultsForTestGroup(testGroupName, serverTestInfo);

		intermediateXml.addServerTestInfo(currentServerInfo);
		intermediateXml.addServerTestInfo(referencedServerInfo);
		intermediateXml.setComment(currentServerInfo.getComment());

		final Set<Integer> clients = new TreeSet<Integer>();
		final List<Double> testGroupCompareResults = new ArrayList<Double>();

		final List<String> testScenarios = getTestScenarios(groupTests, currentServerInfo);
		// With no scenario common to all results, no document is produced and the caller gets
		// null.
		if (testScenarios.isEmpty()) {
			return null;
		}

		for (final String testScenario : testScenarios) {
			final IntermediateReportScenario scenarioElement = intermediateXml.getScenario();
			scenarioElement.setName(testScenario);
			final TestCase tc = currentServerInfo.getTestCases().get(testScenario);
			scenarioElement.setAsynchronousType(isAsynchronous(tc));

			String strategy = "";
			if (isAsynchronous(tc)) {
				// The strategy text takes the total run count of the first client entry only.
				final ClientTestInfo cti = tc.getClientInfo().values().iterator().next();
				if (cti != null) {
					strategy = "making " + cti.getTotalRunCount() + " asynchronous server calls";
				} else {
					strategy = "making asynchronous server calls";
				}
			} else {
				strategy = "synchronous running " + tc.getRunTime() + " minutes";
			}
			scenarioElement.setTestStrategy(strategy);

			final List<Double> scenarioCompareResults = new ArrayList<Double>();
			clients.clear();
			// Ascending node count, so the first pass fills the clients set from the smallest node
			// count.
			for (final Map.Entry<Integer, ServerTestInfo> entry : groupTests.entrySet()) {
				final IntermediateReportNode node = scenarioElement.getReportNode();
				node.setCount(entry.getKey());
				final ServerTestInfo testInfo = groupTests.get(entry.getKey());
				// The scenario key is present here because getTestScenarios kept only scenarios
				// that every result in groupTests contains.
				final TestCase testCase = testInfo.getTestCases().get(testScenario);

				// The set is cleared for each scenario and filled from that scenario at the
				// lowest node count. The scenario's reference rows use that client list.
				if (clients.isEmpty()) {
					clients.addAll(testCase.getClientInfo().keySet());
				}
				if (isAsynchronous(testCase)) {
					node.setAsynchronousRuntime(testCase.getAsynchronousRunTime());
				}

				TestCase refTestCase = null;
				if (referencedServerInfo != null) {
					refTestCase = referencedServerInfo.getTestCases().get(testScenario);
				}

				// The list is empty without a reference test case, so the node average is 0; e.g.
				// client results 110 and 90 give 100, index "10.0".
				final List<Double> compareResults = calculateTestCaseCompareAverageRunPerMinInPercentage(testCase, refTestCase);
				final double average = getAverageFromCompareResults(compareResults);
				scenarioCompareResults.add(Double.valueOf(average));

				node.setReferenceIndex(formatIndex(average));
				node.setReferencePercentage(formatProgress(average));

				for (final Iterator<Integer> itC = testCase.getClientInfo().keySet().iterator(); itC.hasNext();) {
					final Integer clientCount = itC.next();

					final IntermediateReportClient clientElement = node.getClient();
					clientElement.setCount(clientCount);

					final ClientTestInfo cti = getClientTestInfo(testCase, clientCount);

					clientElement.setTWFPerMin(cti.getAverageRunCountPerMinute());
					clientElement.setAvgTime(cti.getArithmeticRunAverage());

					// Matches the exact client count, returning null when there is no reference
					// server or no entry for that count.
					final ClientTestInfo refClientTestInfo = getReferencedClientTestInfo(referencedServerInfo, testScenario, clientCount);

					if (refClientTestInfo != null) {
						final int refWFMin = refClientTestInfo.getAverageRunCountPerMinute();
						final int refAVTime = refClientTestInfo.getArithmeticRunAverage();
						clientElement.setReferenceTWFPerMin(refWFMin);
						clientElement.setReferenceAvgTime(refAVTime);

						// Runs per minute compare current over reference: 120 against 100 gives
						// 120.0.
						final double wfMinPercentage = (double) (cti.getAverageRunCountPerMinute()) / refWFMin * 100;
						// Time is inverted so a shorter current time scores above 100: reference
						// 200 against current 160 gives 125.0.
						final double avTimePercentage = (double) refAVTime / cti.getArithmeticRunAverage() * 100;

						clientElement.setReferenceTWFPerMinPercentage(formatProgress(wfMinPercentage));
						clientElement.setReferenceAvgTimePercentage(formatProgress(avTimePercentage));

					} else {
						addZeroReferenceValues(clientElement);
					}

				} // clients
			}

			// Unweighted mean of the node averages, e.g. nodes at 100 and 80 give 90, index "9.0";
			// the group value below is the mean of these.
			final double average = getAverageFromCompareResults(scenarioCompareResults);
			testGroupCompareResults.add(Double.valueOf(average));
			scenarioElement.setReferenceIndex(formatIndex(average));
			scenarioElement.setReferencePercentage(formatProgress(average));
			if (referencedServerInfo != null) {
				addReferenceServerInfo(clients, testScenario, scenarioElement);
			}
		}
		final double average = getAverageFromCompareResults(testGroupCompareResults);
		intermediateXml.setReferenceIndex(formatIndex(average));
		intermediateXml.setReferencePercentage(formatProgress(average));

		return intermediateXml.getXml();
	}

	private boolean isAsynchronous(final TestCase testCase) {
		return testCase.getAsynchronousRunTime() > 0;
	}

	/**
	 * Fills a node labelled "ref" with the reference server's own figures; its reference columns
	 * are all zero. Nothing is added when the reference lacks the scenario.
	 */
	private void addReferenceServerInfo(final Set<Integer> clients, final String existingScenarioSynch, final IntermediateReportScenario scenarioElement) {
		final TestCase refTestCase = referencedServerInfo.getTestCases().get(existingScenarioSynch);
		if (refTestCase != null) {
			final IntermediateReportNode node = scenarioElement.getReportNode();
			node.setCount("ref");
			if (refTestCase.getClientInfo().keySet().size() == 1 && isAsynchronous(refTestCase)) {
				// Asynchronous reference with a single client entry: report only that client
				node.setAsynchronousRuntime(refTestCase.getAsynchronousRunTime());
				final Integer clientCount = refTestCase.getClientInfo().keySet().iterator().next();

				final IntermediateReportClient clientElement = node.getClient();
				clientElement.setCount(clientCount);
				final ClientTestInfo cti = getClientTestInfo(refTestCase, clientCount);
				if (cti != null) {
					clientElement.setTWFPerMin(cti.getAverageRunCountPerMinute());
					clientElement.setAvgTime(cti.getArithmeticRunAverage());
				}
				addZeroReferenceValues(clientElement);
			} else {
				// Client counts come from the set in ascending order, and a count missing in the
				// reference repeats the last one found. For example, with clients {1, 2, 4} and
				// reference data for 1 and 4, the row for 2 shows client 1's values.
				ClientTestInfo lastClientTestInfo = null;

				for (final Integer clientCount : clients) {
					final ClientTestInfo cti = getClientTestInfo(refTestCase, clientCount);
					final IntermediateReportClient clientElement = node.getClient();
					clientElement.setCount(clientCount);

					if (cti != null) {
						lastClientTestInfo = cti;
						clientElement.setTWFPerMin(cti.getAverageRunCountPerMinute());
						clientElement.setAvgTime(cti.getArithmeticRunAverage());
					} else if (lastClientTestInfo != null) {
						clientElement.setTWFPerMin(lastClientTestInfo.getAverageRunCountPerMinute());
						clientElement.setAvgTime(lastClientTestInfo.getArithmeticRunAverage());
					} else {
						// No earlier reference entry exists yet, so the row shows zeros.
						clientElement.setTWFPerMin(0);
						clientElement.setAvgTime(0);
					}

					addZeroReferenceValues(clientElement);
				}
			}
		}
	}

	/**
	 * All scenarios that occur in all test results are selected, synchronous ones first. All other test scenarios are
	 * skipped.
	 */
	private List<String> getTestScenarios(final Map<Integer, ServerTestInfo> groupTests, final ServerTestInfo firstInfo) throws VelnonexException {
		// Candidates come from the current server; order within each group follows this key set's
		// iteration.
		final Set<String> scenarios = firstInfo.getTestCases().keySet();
		final List<String> existingScenariosSynch = new ArrayList<String>();
		final List<String> existingScenariosAsynch = new ArrayList<String>();

		for (final String scenario : scenarios) {
			boolean exist = true;
			for (final Map.Entry<Integer, ServerTestInfo> entry : groupTests.entrySet()) {
				final Set<String> testCase = groupTests.get(entry.getKey()).getTestCases().keySet();

				if (!testCase.contains(scenario)) {
					exist = false;
					break;
				}
			}
			if (exist) {
				final TestCase tc = firstInfo.getTestCases().get(scenario);
				if (isAsynchronous(tc)) {
					existingScenariosAsynch.add(scenario);
				} else {
					existingScenariosSynch.add(scenario);
				}
			}
		}
		if (existingScenariosSynch.isEmpty() && existingScenariosAsynch.isEmpty()) {
			// Only a console message; the empty list is still returned and the caller turns it
			// into a null document.
			System.out.println("No reference scenario found - HTML report can not be generated!");
		}
		// Asynchronous scenarios are appended after the synchronous ones.
		existingScenariosSynch.addAll(existingScenariosAsynch);
		return existingScenariosSynch;
	}

	private Map<Integer, ServerTestInfo> getTestResultsForTestGroup(final String testGroupName, final Map<Long, ServerTestInfo> serverTestInfo) throws VelnonexException {
		final Map<Integer, ServerTestInfo> groupTests = new TreeMap<Integer, ServerTestInfo>();
		for (final Map.Entry<Long, ServerTestInfo> entry : serverTestInfo.entrySet()) {
			final ServerTestInfo info = serverTestInfo.get(entry.getKey());
			if (testGroupName.equals(info.getTestGroupName())) {
				// When two results share a node count, the one met later in iteration replaces the
				// earlier.
				groupTests.put(Integer.valueOf(info.getClusterNodeCount()), info);
			}
		}
		if (groupTests.isEmpty()) {
			throw new VelnonexException("Test group [" + testGroupName + "] not found in report!");
		}
		return groupTests;
	}

	/**
	 * Used wherever a row has no comparison, so all four reference fields hold zero.
	 */
	private void addZeroReferenceValues(final IntermediateReportClient client) {
		client.setReferenceTWFPerMin(0);
		client.setReferenceTWFPerMinPercentage(0);
		client.setReferenceAvgTime(0);
		client.setReferenceAvgTimePercentage(0);
	}

	private String formatProgress(final double average) {
		return ReportUtil.truncateDecimal(average);
	}

	private String formatIndex(final double average) {
		// Scales a percentage to a ten-point index and truncates to one decimal without rounding:
		// 123.8 becomes 12.38, then "12.3".
		final double numericIndex = 10 * average / 100;
		String index = String.valueOf(numericIndex);
		if (index.contains(".")) {
			index = index.substring(0, index.indexOf(".") + 2);
		} else if (index.contains(",")) {
			index = index.substring(0, index.indexOf(",") + 2);
		}
		return index;
	}

	/**
	 * Null or empty input yields 0; e.g. [90.0, 110.0] gives 100.0.
	 */
	double getAverageFromCompareResults(final List<Double> compareResults) {
		if (compareResults != null && !compareResults.isEmpty()) {
			double sum = 0;
			for (final Double db : compareResults) {
				sum += db.doubleValue();
			}
			return sum / compareResults.size();
		}
		return 0;
	}

	private List<Double> calculateTestCaseCompareAverageRunPerMinInPercentage(final TestCase testCase, final TestCase refTestCase) {
		final List<Double> compareResults = new ArrayList<Double>();
		if (refTestCase != null) {
			// Only the current test's client counts are compared, and a count missing on either
			// side is skipped.
			for (final Integer clCount : testCase.getClientInfo().keySet()) {
				final ClientTestInfo refTestInfo = getReferenceClientTestInfo(refTestCase, clCount);
				if (refTestInfo != null) {

					final ClientTestInfo testInfo = getClientTestInfo(testCase, clCount);
					if (testInfo != null) {

						final int refWfs = refTestInfo.getAverageRunCountPerMinute();
						final int myWfs = testInfo.getAverageRunCountPerMinute();

						final double comparePercentage = (double) myWfs / refWfs * 100;

						compareResults.add(Double.valueOf(comparePercentage));
					}
				}
			}
		}
		return compareResults;
	}

	private ClientTestInfo getReferenceClientTestInfo(final TestCase refTestCase, final Integer clientCount) {
		if (refTestCase != null) {
			Integer count = clientCount;
			// A reference with a single asynchronous client entry stands in for every client
			// count. For example, reference client 10 is compared with current counts 1 and 5
			// alike.
			if (refTestCase.getClientInfo().keySet().size() == 1 && isAsynchronous(refTestCase)) {
				count = refTestCase.getClientInfo().keySet().iterator().next();
			}

			return getClientTestInfo(refTestCase, count);
		}
		return null;
	}

	private ClientTestInfo getReferencedClientTestInfo(final ServerTestInfo refServerTestInfo, final String scenario, final Integer clientCount) {

		if (refServerTestInfo != null) {
			final TestCase testCase = refServerTestInfo.getTestCases().get(scenario);
			return getClientTestInfo(testCase, clientCount);
		}

		return null;
	}

	/**
	 * Null when the test case is null or has no entry for that client count.
	 */
	private ClientTestInfo getClientTestInfo(final TestCase testCase, final Integer clientCount) {
		if (testCase != null) {
			return testCase.getClientInfo().get(clientCount);
		}
		return null;
	}
}
