/*
 * Builds one dom4j "Node" element for the intermediate report, carrying a count, a reference index
 * and percentage, and an asynchronous runtime, with one child element per client. getClient
 * creates each client and registers it in a single step, so callers fill in the returned client
 * afterwards. getXml reads the current field values each time it is called, so setters called
 * after a client was obtained still appear in the output.
 */
package com.velnonex.ibis.benchmark.report.output.intermediate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * Node entry of the intermediate report xml.
 */
public class IntermediateReportNode {
	/**
	 * Holds clients in creation order, which is also the order of their child elements in getXml.
	 */
	private final List<IntermediateReportClient> clients = new ArrayList<IntermediateReportClient>(); 
	private String count = "";
	private String referenceIndex = "";
	private String referencePercentage = "";
	private double asynchronousRuntime = 0;
	
	public IntermediateReportNode(){
	}
	
	public Element getXml() {
		Element node = DocumentHelper.createElement("Node");
		
		node.addAttribute("count", String.valueOf(this.count));
		node.addAttribute("refIndex", referenceIndex);
		node.addAttribute("refPercent",referencePercentage);
		// A runtime of zero or below takes the else branch, which writes "0" to both runtime
		// attributes instead of a formatted time.
		if (asynchronousRuntime > 0) {
			node.addAttribute("asynchRuntime", "" + (int) asynchronousRuntime);
			// The runtime is treated as seconds and turned into milliseconds for Date; the cast
			// truncates the fraction first, so 3725.7 becomes 3725000 ms and is written as
			// asynchRuntime "3725".
			long adjustedAsynchRuntime = (long) asynchronousRuntime * (long) 1000;
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			// GMT keeps the epoch-based Date from picking up a local offset, so 3725000 ms formats
			// as "01:02:05". HH wraps after 24 hours, so 90000 seconds shows as "01:00:00".
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			node.addAttribute("asynchRuntimeFormatted", String.valueOf(formatter.format(new Date(adjustedAsynchRuntime))));
		} else {
			node.addAttribute("asynchRuntime", "0");
			node.addAttribute("asynchRuntimeFormatted", "0");
		}
		
		for (Iterator<IntermediateReportClient> iterator = clients.iterator(); iterator.hasNext();) {
			IntermediateReportClient client = iterator.next();
			node.add(client.getXml());
		}
		return node;
	}

	/**
	 * @param count the count to set
	 */
	public void setCount(String count) {
		this.count = count;
	}
	
	public void setCount(int countAsInt) {
		setCount(String.valueOf(countAsInt));
	}
	
	public void setAsynchronousRuntime(double asynchronousRuntime) {
		this.asynchronousRuntime = asynchronousRuntime;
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
	 * @return a new client node
	 */
	public IntermediateReportClient getClient(){
		IntermediateReportClient client = new IntermediateReportClient();
		// The client is registered before it is returned, so the caller's later setters on it show
		// up in this node's XML.
		clients.add(client);
		return client;
	}
}
