package com.velnonex.ibis.external.process;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;element ref="{velnonex.com/ibis/external/process}Process" maxOccurs="unbounded" minOccurs="0"/>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = "processes")
@XmlRootElement(name = "ProcessList")
public class ProcessList {

	/**
	 * Each entry is written as a Process element in the package namespace, directly under
	 * ProcessList with no wrapper element.
	 */
	@XmlElement(name = "Process")
	protected List<Process> processes;

	/**
	 * Gets the value of the processes property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the processes property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getProcesses().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Process }
	 * 
	 * 
	 */
	public List<Process> getProcesses() {
		// Created on first use, so this never returns null. The returned list is the field itself,
		// so changes to it are what gets marshalled. An empty list writes no Process elements.
		if (this.processes == null) {
			this.processes = new ArrayList<Process>();
		}
		return this.processes;
	}

}
