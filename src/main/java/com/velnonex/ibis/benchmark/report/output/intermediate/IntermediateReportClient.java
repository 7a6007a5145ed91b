package com.velnonex.ibis.benchmark.report.output.intermediate;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * Client entry of the intermediate report xml.
 */
public class IntermediateReportClient {
	/**
	 * Defaults of 0 and the empty string mean getXml still writes every attribute when no setter
	 * was called.
	 */
	private int	count	= 0;
	private int	avgTWFPerMin	= 0;
	private int	avgTime	= 0;
	private int	referenceTWFPerMin	= 0;
	private int	referenceAvgTime	= 0;
	private String referenceTWFPerMinPercentage	= "";
	private String referenceAvgTimePercentage	= "";
	
	public IntermediateReportClient() {
	}
	
	/**
	 * Builds a new detached Client element on every call, so repeated calls each return a separate
	 * element. The int fields are written as decimal text and the two percentage strings are
	 * written as they are.
	 */
	public Element getXml() {
		Element clientElement = DocumentHelper.createElement("Client");
		
		clientElement.addAttribute("count", String.valueOf(this.count));
		clientElement.addAttribute("wfMin", String.valueOf(this.avgTWFPerMin));
		clientElement.addAttribute("avTime", String.valueOf(this.avgTime));
		
		clientElement.addAttribute("refWfMin", String.valueOf(this.referenceTWFPerMin));
		clientElement.addAttribute("refAVTime", String.valueOf(this.referenceAvgTime));
		clientElement.addAttribute("refWfMinPr", this.referenceTWFPerMinPercentage);
		clientElement.addAttribute("refAVTimePr", this.referenceAvgTimePercentage);
			
		return clientElement;
	}
	/**
	 * @param count
	 *            the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}
	/**
	 * @param averageRunCountPerMinute
	 *            the avgTWFPerMin to set
	 */
	public void setTWFPerMin(int averageRunCountPerMinute) {
		this.avgTWFPerMin = averageRunCountPerMinute;
	}
	/**
	 * @param arithmeticRunAverage
	 *            the avgTime to set
	 */
	public void setAvgTime(int arithmeticRunAverage) {
		this.avgTime = arithmeticRunAverage;
	}
	/**
	 * @param refWFMin
	 *            the referenceTWFPerMin to set
	 */
	public void setReferenceTWFPerMin(int refWFMin) {
		this.referenceTWFPerMin = refWFMin;
	}
	/**
	 * @param refAVTime
	 *            the referenceAvgTime to set
	 */
	public void setReferenceAvgTime(int refAVTime) {
		this.referenceAvgTime = refAVTime;
	}
	/**
	 * @param string
	 *            the referenceTWFPerMinPercentage to set
	 */
	public void setReferenceTWFPerMinPercentage(String string) {
		this.referenceTWFPerMinPercentage = string;
	}
	/**
	 * The int overload stores the decimal text, so 12 is written as refWfMinPr="12".
	 */
	public void setReferenceTWFPerMinPercentage(int percentage) {
		setReferenceTWFPerMinPercentage(String.valueOf(percentage));
	}
	/**
	 * @param string
	 *            the referenceAvgTimePercentage to set
	 */
	public void setReferenceAvgTimePercentage(String string) {
		this.referenceAvgTimePercentage = string;
	}
	/**
	 * The int overload stores the decimal text, so -5 is written as refAVTimePr="-5".
	 */
	public void setReferenceAvgTimePercentage(int percentage) {
		setReferenceAvgTimePercentage(String.valueOf(percentage));
	}
	
}
