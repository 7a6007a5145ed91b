package com.velnonex.ibis.benchmark.report.output.intermediate;

import com.velnonex.ibis.benchmark.report.ServerTestInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 *Builds the intermediate test group report xml.
 */
public class IntermediateReportXml {
	
	private final List<ServerTestInfo> infos = new ArrayList<ServerTestInfo>();
	private final List<IntermediateReportScenario> scenarios = new ArrayList<IntermediateReportScenario>();
	private String referenceIndex = "";
	private String referencePercentage = "";
	private String comment = "";
	/**
	 * The group name is fixed at construction and is always written as the groupName attribute.
	 */
	private final String testGroupName;
	
	/**
	 * Instantiates a new IntermediateReportXml
	 * @param groupName the test group name
	 */
	public IntermediateReportXml(String groupName) { 
		this.testGroupName = groupName;
	}


	/**
	 * 
	 * @return the xml document
	 */
	public Document getXml() {
		Document report =  DocumentHelper.createDocument(DocumentHelper.createElement("TestGroupReport"));
		Element testGroupReport = report.getRootElement();
		testGroupReport.addAttribute("groupName",this.testGroupName);
		
		testGroupReport.addAttribute("refIndex", this.referenceIndex);
		testGroupReport.addAttribute("refPercent",this.referencePercentage);
		testGroupReport.addAttribute("comment", this.comment);

		
		Iterator<ServerTestInfo> i = infos.iterator();
		while(i.hasNext()) {
			final ServerTestInfo info = i.next();
			testGroupReport.add(info.getServerTestInfoElement());
		}
		
		Iterator<IntermediateReportScenario> iter = scenarios.iterator();
		while (iter.hasNext()) {
			final IntermediateReportScenario scenario = iter.next();
			testGroupReport.add(scenario.getXml());
		}
		
		return report;
    }
	
	/**
	 * Adds test server information's
	 * @param info The test server information's
	 */
	public void addServerTestInfo(ServerTestInfo info) {
		infos.add(info);
	}

	/**
	 * 
	 * @param comment the comment to set
	 */
	public void setComment(String comment){
		this.comment = comment;
	}
	
	
	/**
	 * 
	 * @param referenceIndex the reference index to set
	 */
	public void setReferenceIndex(String referenceIndex){
		this.referenceIndex = referenceIndex;
	}
	
	/**
	 * 
	 * @param referencePercentage the reference percentage to set
	 */
	public void setReferencePercentage(String referencePercentage){
		this.referencePercentage = referencePercentage;
	}
	
	/**
	 * @return a new scenario root element
	 */
	public IntermediateReportScenario getScenario() {
		IntermediateReportScenario scenario = new IntermediateReportScenario();
		addScenario(scenario);
		return scenario;
	}
	
	/**
	 * 
	 * @param scenario the scenario to add
	 */
	private void addScenario(IntermediateReportScenario scenario){
		scenarios.add(scenario);
	}
	
	
}
