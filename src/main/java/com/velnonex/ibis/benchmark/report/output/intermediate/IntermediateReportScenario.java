package com.velnonex.ibis.benchmark.report.output.intermediate;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * Scenario entry of the intermediate report xml.
 */
public class IntermediateReportScenario {
	private final List<IntermediateReportNode> nodes = new ArrayList<IntermediateReportNode>(); 
	private String scenarioName = "";
	private String scenarioType = "";
	private String referenceIndex = "";
	private String referencePercentage = "";
	private String testStrategy = "";
	
	public IntermediateReportScenario(){
		
	}
	
	/**
	 * Rebuilds the element from the current state on each call. Node children follow in the order
	 * getReportNode created them.
	 */
	public Element getXml() {
        Element scenario = DocumentHelper.createElement("Scenario");
        
        scenario.addAttribute("name", this.scenarioName);
        scenario.addAttribute("type", this.scenarioType);
        scenario.addAttribute("refIndex", this.referenceIndex);
        scenario.addAttribute("refPercent",this.referencePercentage);
        scenario.addAttribute("testStrategy",this.testStrategy);
        
        for (IntermediateReportNode node : nodes) {
			scenario.add(node.getXml());
		}
        
        return scenario;
    }
	
	/**
	 * 
	 * @param name the name to set
	 */
	public void setName ( String name ) {
		this.scenarioName = name;
	}
	
	/**
	 * 
	 * @param type boolean value of the type
	 */
	public void setAsynchronousType(boolean type) {
		if (type) {
			this.scenarioType = "asynch";
		} else {
			this.scenarioType = "synch";
		}
		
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
	 * @param testStrategy the test strategy name to set
	 */
	public void setTestStrategy(String testStrategy) {
		this.testStrategy = testStrategy;		
	}
	
	/**
	 * 
	 * @param referencePercentage the reference percentage to set
	 */
	public void setReferencePercentage(String referencePercentage){
		this.referencePercentage = referencePercentage;
	}

	/**
	 * @return a new scenario node
	 */
	public IntermediateReportNode getReportNode() {
		IntermediateReportNode node = new IntermediateReportNode();
		addNode(node);
		return node;
	}
	
	/**
	 * @param node the node to add
	 */
	private void addNode(IntermediateReportNode node){
		nodes.add(node);
	}

}
