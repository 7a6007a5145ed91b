package com.velnonex.ibis.external.process;

import com.velnonex.ibis.external.base.ProcessStatus;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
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
 *       &lt;attribute name="processId" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="globalProcessId" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="nodeId" use="required" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="status" type="{velnonex.com/ibis/external/base}ProcessStatus" />
 *       &lt;attribute name="start" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="stop" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="owner" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="tag" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="task" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Process")
public class Process {

	/**
	 * processId is a Long, so null leaves the attribute out when marshalling. The schema type
	 * xs:integer has no upper bound, but values beyond the long range do not fit this field.
	 */
	@XmlAttribute(name = "processId")
	protected Long processId;
	@XmlAttribute(name = "globalProcessId")
	protected String globalProcessId;
	@XmlAttribute(name = "name")
	protected String name;
	/**
	 * nodeId is required and a primitive long, so it is always written, as 0 when never set.
	 * Unless a schema is set on the unmarshaller, a document lacking the attribute also yields 0.
	 */
	@XmlAttribute(name = "nodeId", required = true)
	protected long nodeId;
	/**
	 * This type comes from the base package, not from the systeminformation enum of the same
	 * simple name; the two are separate Java types.
	 */
	@XmlAttribute(name = "status")
	protected ProcessStatus status;
	/**
	 * start and stop are xs:integer held as Long; null means the attribute is absent, not zero.
	 */
	@XmlAttribute(name = "start")
	protected Long start;
	@XmlAttribute(name = "stop")
	protected Long stop;
	@XmlAttribute(name = "owner")
	protected String owner;
	@XmlAttribute(name = "tag")
	protected String tag;
	@XmlAttribute(name = "task")
	protected String task;

	/**
	 * Gets the value of the processId property.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	public Long getProcessId() {
		return processId;
	}

	/**
	 * Sets the value of the processId property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setProcessId(Long value) {
		// Passing null removes processId from the marshalled output.
		this.processId = value;
	}

	/**
	 * Gets the value of the globalProcessId property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getGlobalProcessId() {
		return globalProcessId;
	}

	/**
	 * Sets the value of the globalProcessId property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setGlobalProcessId(String value) {
		this.globalProcessId = value;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the nodeId property.
	 * 
	 */
	public long getNodeId() {
		return nodeId;
	}

	/**
	 * Sets the value of the nodeId property.
	 * 
	 */
	public void setNodeId(long value) {
		// The primitive parameter means nodeId cannot be made absent; 0 is written instead.
		this.nodeId = value;
	}

	/**
	 * Gets the value of the status property.
	 * 
	 * @return possible object is {@link ProcessStatus }
	 * 
	 */
	public ProcessStatus getStatus() {
		return status;
	}

	/**
	 * Sets the value of the status property.
	 * 
	 * @param value
	 *            allowed object is {@link ProcessStatus }
	 * 
	 */
	public void setStatus(ProcessStatus value) {
		this.status = value;
	}

	/**
	 * Gets the value of the start property.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	public Long getStart() {
		return start;
	}

	/**
	 * Sets the value of the start property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setStart(Long value) {
		this.start = value;
	}

	/**
	 * Gets the value of the stop property.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	public Long getStop() {
		return stop;
	}

	/**
	 * Sets the value of the stop property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setStop(Long value) {
		this.stop = value;
	}

	/**
	 * Gets the value of the owner property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * Sets the value of the owner property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setOwner(String value) {
		this.owner = value;
	}

	/**
	 * Gets the value of the tag property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * Sets the value of the tag property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTag(String value) {
		this.tag = value;
	}

	/**
	 * Gets the value of the task property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTask() {
		return task;
	}

	/**
	 * Sets the value of the task property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTask(String value) {
		this.task = value;
	}

}
