package com.velnonex.ibis.external.systeminformation;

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
 * <p>
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{velnonex.com/ibis/external/systeminformation}SystemInformation" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = "systemInformation")
@XmlRootElement(name = "SystemInformationList", namespace = "velnonex.com/ibis/external/systeminformation")
public class SystemInformationList {

	/**
	 * Entries are written as SystemInformation elements directly under the list root, both in the
	 * systeminformation namespace. The name matches the QName in
	 * ObjectFactory.createSystemInformation(SystemInformation).
	 */
	@XmlElement(name = "SystemInformation", namespace = "velnonex.com/ibis/external/systeminformation")
	protected List<SystemInformation> systemInformation;

	/**
	 * Gets the value of the systemInformation property.
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the systemInformation property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getSystemInformation().add(newItem);
	 * </pre>
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link SystemInformation }
	 * 
	 * 
	 */
	public List<SystemInformation> getSystemInformation() {
		// Created on first use, so this never returns null. Changes to the returned list are what
		// gets marshalled, and an empty list yields a SystemInformationList element with no
		// children.
		if (systemInformation == null) {
			systemInformation = new ArrayList<SystemInformation>();
		}
		return this.systemInformation;
	}

}
