/*
 * Holds one server's benchmark run. It keeps the host, port, timestamp, group name, comment,
 * cluster node count and server configuration text, plus test cases kept in a map sorted by name.
 * An instance is built either from host, port and CPU count with the current time, or from a saved
 * ServerTest element. In the saved case, init reads the attributes, then the ServerInfo child
 * through setServerInfo, then every TestCase child. toElement writes the same layout back, and the
 * summary methods read the stored fields and each test case's client map.
 */
package com.velnonex.ibis.benchmark.report;

import com.velnonex.ibis.utils.VelnonexException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class represents collected measurements from one server.
 * The measurements may contain results from many client groups
 * with different client count (5, 10, 15, ...)
 */
public class ServerTestInfo {
	
	public final static String BENCHMARK_SERVER_TEST = "ServerTest";
	public final static String BENCHMARK_SERVER_INFO = "ServerInfo";

	public static final String ATTRIBUTE_HOST =  "host";
	public static final String ATTRIBUTE_PORT =  "port";
	public static final String ATTRIBUTE_TEST_TIMESTAMP =  "testTimeStamp";
	public static final String ATTRIBUTE_TEST_TIME_FORMATTED =  "testTimeFormatted";
	public static final String ATTRIBUTE_TEST_GROUP_NAME =  "testGroupName";
	public static final String ATTRIBUTE_CLUSTER_NODE_COUNT =  "clusterNodeCount";
	public static final String ATTRIBUTE_COMMENT = "comment";
	
	/**
	 * Keyed by test case name, so iteration in toElement and the counters follows name order, and
	 * adding a second case with an existing name replaces the first.
	 */
	private final Map<String, TestCase> _testCases = new TreeMap<String, TestCase>();
	
	/**
	 * These configuration strings stay empty unless setServerInfo finds a ServerConfigInfo
	 * element; they are kept as text exactly as read.
	 */
	private String _ISVersion = "";
	private String _ServerOSName = "";
	private String _ServerOSVersion = "";
	private String _ServerOSArch = "";
	private String _ServerJDKName = "";
	private String _ServerJDKVersion = "";
	private String _ServerJDKSpec = "";
	private String _ServerJDKVendor = "";
	private String _ServerXMX = "";
	private String _TracingIsActive = "";
	private String _TracingLevel = "";
	private String _NumberSchedulerThreads = "";
	private String _SchedulerThreadsPriority = "";
	

	private String _host = "";
	private String _port = "";
	private String _testGroupName = "";
	private String _comment = "";
	/**
	 * Milliseconds since the epoch: set to the current time by the host/port constructor,
	 * otherwise taken from the testTimeStamp attribute.
	 */
	private long testTimeStamp = 0;
	private int _ServerCPUCount = 0; 
	/**
	 * Starts at 1, and both init and setServerInfo turn a read value of 0 back into 1, so a loaded
	 * report never holds 0 here.
	 */
	private int _clusterNodeCount = 1;

	
	/**
	 * Creates report with values read from existent XML file
	 * @param root XML element from existent result report file
	 * @throws VelnonexException parsing error
	 */
	public ServerTestInfo(Element root) throws VelnonexException {
		// A null or wrongly named root leaves every default in place (timestamp 0, cluster count
		// 1) without an exception; only test case parsing can throw.
		init(root);
	}

	/**
	 * Creates new server report with current timestamp.
	 * Test Group name must be set if the collected results
	 * should be stored into the XML file.
	 * @param host the server host name
	 * @param port the server port
	 */
	public ServerTestInfo(String host, String port, int CPUCount) {
		_host = host;
		_port = port;
		_ServerCPUCount = CPUCount; 
		// The test group name stays empty until setTestGroupName is called.
		this.testTimeStamp = System.currentTimeMillis();
	}
	
	public String getServerName() {
		return _host;
	}

	public String getTestGroupName() {
		return _testGroupName;
	}

	public int getClusterNodeCount() {
		return _clusterNodeCount;
	}

	public String getServerPort() {
		return _port;
	}
	
	public String getTestDate() {
		Date convertDate = new Date(testTimeStamp);
		// A new formatter is made on each call and uses the JVM's default time zone, so the same
		// timestamp can format differently on another machine.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(convertDate);
	}

	public Map<String, TestCase> getTestCases() {
		return _testCases;
	}

	/**
	 * Initialization method that parses the Element with the report data
	 * @param root Element with the report data
	 * @throws VelnonexException if the parsing error came
	 */
	private void init(Element root) throws VelnonexException {
		// Returns silently instead of throwing, so callers cannot tell an ignored element from an
		// empty report.
		if (root==null || !root.getName().equals(BENCHMARK_SERVER_TEST))
			return;
		
		_host = root.attributeValue(ATTRIBUTE_HOST, "");
		_port = root.attributeValue(ATTRIBUTE_PORT, "");
		_testGroupName = root.attributeValue(ATTRIBUTE_TEST_GROUP_NAME, "");
		_comment = root.attributeValue(ATTRIBUTE_COMMENT, "");
		this._clusterNodeCount = ReportUtil.getIntValueFromAttribute(root, ATTRIBUTE_CLUSTER_NODE_COUNT);
		// Example: a missing or "0" clusterNodeCount yields 0 from ReportUtil and is stored as 1;
		// "3" stays 3.
		if (this._clusterNodeCount == 0) this._clusterNodeCount = 1; // by default, one node is considered to be runned
		this.testTimeStamp = ReportUtil.getLongValueFromAttribute(root, ATTRIBUTE_TEST_TIMESTAMP);
		
		// This runs after the attribute is read, so a ClusterInfo activeNodesCount overrides it.
		// For example, attribute 2 with activeNodesCount 4 ends as 4.
		setServerInfo(root.element(BENCHMARK_SERVER_INFO));
		
		// Each child is parsed by the TestCase constructor, which throws VelnonexException for a
		// wrong element name or an empty name attribute. That exception leaves this constructor,
		// and no instance is returned.
		List<Element> savedTestCases = root.elements(TestCase.BENCHMARK_TEST_CASE);
		for (Element testCase1 : savedTestCases) {
			TestCase tc = new TestCase(testCase1);
			addTestCase(tc);
		}
	}
	
	public void setServerInfo(Element serverInfo) {
		// Ignores null or wrongly named elements, leaving current values unchanged.
		if (serverInfo == null || !serverInfo.getName().equals(BENCHMARK_SERVER_INFO)) return;
		
		if (serverInfo.element("ISVersion") !=null) {
			_ISVersion = serverInfo.element("ISVersion").attributeValue("version","");
			
		}
		if (serverInfo.element("ServerCoreCount") !=null) {
			// Replaces the CPU count given to the host/port constructor when the element is
			// present.
			this._ServerCPUCount =  ReportUtil.getIntValueFromElementText(serverInfo.element("ServerCoreCount"));
		}
		
		Element ServerConfigInfo = serverInfo.element("ServerConfigInfo");
		if (ServerConfigInfo != null) {
			_ServerOSName = ReportUtil.elementText(ServerConfigInfo, "ServerOSName");
			_ServerOSVersion = ReportUtil.elementText(ServerConfigInfo, "ServerOSVersion");
			_ServerOSArch = ReportUtil.elementText(ServerConfigInfo, "ServerOSArch");
			_ServerJDKName = ReportUtil.elementText(ServerConfigInfo, "ServerJDKName");
			_ServerJDKVersion = ReportUtil.elementText(ServerConfigInfo, "ServerJDKVersion");
			_ServerJDKSpec = ReportUtil.elementText(ServerConfigInfo, "ServerJDKSpec");
			_ServerJDKVendor = ReportUtil.elementText(ServerConfigInfo, "ServerJDKVendor");
			_ServerXMX = ReportUtil.elementText(ServerConfigInfo, "ServerXMX");
			_TracingIsActive = ReportUtil.elementText(ServerConfigInfo, "TracingIsActive");
			_TracingLevel = ReportUtil.elementText(ServerConfigInfo, "TracingLevel");
			_NumberSchedulerThreads = ReportUtil.elementText(ServerConfigInfo, "NumberSchedulerThreads");
			_SchedulerThreadsPriority = ReportUtil.elementText(ServerConfigInfo, "SchedulerThreadsPriority");
		}
		
		Element clusterInfo = serverInfo.element("ClusterInfo");
		if (clusterInfo != null) {
			this._clusterNodeCount = ReportUtil.getIntValueFromAttribute(clusterInfo, "activeNodesCount");
			// Same rule as in init: 0 active nodes is stored as 1.
			if (this._clusterNodeCount == 0) this._clusterNodeCount = 1;
		}
	}
	
	public void addTestCase(TestCase testCase) {
		// The name is the map key, so it must not be null because a TreeMap with natural ordering
		// rejects null keys.
		getTestCases().put(testCase.getName(), testCase);
	}
	
	public void setTestGroupName(String name) {
		this._testGroupName = name;
	}
	
	public void setComment(String comment) {
		this._comment = comment;
	}
	
	public String getComment() {
		return _comment;
	}
	
	/**
	 * Returns Element with the Server Test Info
	 * @return not-null instance of the report XML element for this server test result
	 */
	public Element getServerTestInfoElement() {
		// No ClusterInfo child is written here; the node count travels only as the
		// clusterNodeCount attribute, which init reads back, so a save-and-load round trip keeps
		// it.
		Element el = DocumentHelper.createElement(BENCHMARK_SERVER_TEST);
		el.addAttribute(ATTRIBUTE_TEST_TIMESTAMP, String.valueOf(testTimeStamp));
		el.addAttribute(ATTRIBUTE_TEST_TIME_FORMATTED, getTestDate());
		el.addAttribute(ATTRIBUTE_HOST, this._host);
		el.addAttribute(ATTRIBUTE_PORT, this._port);
		el.addAttribute(ATTRIBUTE_TEST_GROUP_NAME, this._testGroupName);
		el.addAttribute(ATTRIBUTE_COMMENT, this._comment);
		el.addAttribute(ATTRIBUTE_CLUSTER_NODE_COUNT, String.valueOf(this._clusterNodeCount));

		Element server = el.addElement(BENCHMARK_SERVER_INFO);
		Element isVersion = server.addElement("ISVersion");
		isVersion.addAttribute("version", _ISVersion);
		// Written as element text so setServerInfo can read it back through
		// getIntValueFromElementText.
		server.addElement("ServerCoreCount").addText(String.valueOf(_ServerCPUCount));
		Element configInfo = server.addElement("ServerConfigInfo");
		configInfo.addElement("ServerOSName").addText(_ServerOSName);
		configInfo.addElement("ServerOSVersion").addText(_ServerOSVersion);
		configInfo.addElement("ServerOSArch").addText(_ServerOSArch);
		configInfo.addElement("ServerJDKName").addText(_ServerJDKName);
		configInfo.addElement("ServerJDKVersion").addText(_ServerJDKVersion);
		configInfo.addElement("ServerJDKSpec").addText(_ServerJDKSpec);
		configInfo.addElement("ServerJDKVendor").addText(_ServerJDKVendor);
		configInfo.addElement("ServerXMX").addText(_ServerXMX);
		configInfo.addElement("TracingIsActive").addText(_TracingIsActive);
		configInfo.addElement("TracingLevel").addText(_TracingLevel);
		configInfo.addElement("NumberSchedulerThreads").addText(_NumberSchedulerThreads);
		configInfo.addElement("SchedulerThreadsPriority").addText(_SchedulerThreadsPriority);

		return el;
	}
	
	/**
	 * Returns XML Element representation of the server test information
	 * @return not-null instance of the report XML element for this server test result
	 */
	public Element toElement() {
		// Adds each test case's element after the header, in name order; each TestCase lists its
		// clients in client-count order.
		Element el = getServerTestInfoElement();

		Set<Entry<String, TestCase>> testCaseSet = getTestCases().entrySet();
		for (Entry<String, TestCase> testCaseEntry : testCaseSet) {
			el.add(testCaseEntry.getValue().toElement());
		}
		return el;
	}

	/**
	 * Returns the time stamp when this test was run
	 * @return the time stamp in miliseconds
	 */
	public long getTestTimestamp() {
		return this.testTimeStamp;
	}

	/** 
	 * Returns the one-line summary describing meain properties of the server
	 */	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder("iS Version: ");
		str.append(this._ISVersion);
		str.append("; Server OS : ");
		str.append(this._ServerOSName);
		str.append(" ");
		str.append(this._ServerOSVersion);
		str.append("\n");
		
		str.append("iS Workflow threads count: ");
		str.append(this._NumberSchedulerThreads);
		str.append("; Cluster nodes count: ");
		str.append(this._clusterNodeCount);
		str.append("; Tracing is ");
		// Only the exact string "true" gives ON; "TRUE", an empty value or anything else prints
		// OFF.
		if ("true".equals(this._TracingIsActive)  )
			str.append("ON");
		else 
			str.append("OFF");
		str.append(" (");
		str.append(this._TracingLevel);
		str.append(")\n");

		str.append("JVM Version: ");
		str.append(this._ServerJDKVersion);
		str.append("; JVM -Xmx ");
		str.append(this._ServerXMX);
		str.append("MB;");
		// A CPU count of 0, the default when nothing set it, is left out of the summary.
		if (_ServerCPUCount > 0) {
			str.append(" CPU Count: ");
			str.append(this._ServerCPUCount);
		}
		return str.toString();
	}
	
	public int getServerThreadsCount() {
		// Falls back to 1 when the thread count text is empty (its initial value) or not an
		// integer. For example, "8" gives 8 and "" gives 1.
		int res = 1;
		try {
			res = Integer.parseInt(this._NumberSchedulerThreads);
		} catch (NumberFormatException ex) {
			// not a number: fall back to one thread
		}
		return res;
	}

	public int getClientTestsCount() {
		int res = 0;
		Set<Entry<String, TestCase>> testCaseSet = getTestCases().entrySet();
		for (Entry<String, TestCase> testCaseEntry : testCaseSet) {
			// Adds up the client entries of every test case. For example, cases holding 3 and 4
			// client counts give 7; no test cases give 0.
			res += testCaseEntry.getValue().getClientInfo().size();
		}
		return res;
	}

	public boolean hasErrors() {
		Set<Entry<String, TestCase>> testCaseSet = getTestCases().entrySet();
		for (Entry<String, TestCase> testCaseEntry : testCaseSet) {
			TestCase tc = testCaseEntry.getValue();
			Set<Entry<Integer, ClientTestInfo>> clientEntries = tc.getClientInfo().entrySet();
			for (Entry<Integer, ClientTestInfo> clientTestEntry : clientEntries) {
				// Stops at the first client with errors; the method returns false when there are
				// no test cases or every error count is 0 or less.
				if (clientTestEntry.getValue().getErrorCount() > 0) {
					return true;
				}
			}
		}
		return false;
	}
}
