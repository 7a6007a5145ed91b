/*
 * One row of the queue manager table, held as six strings. A row is filled from an XML element's
 * attributes, from a QueueData record, or from just a process ID and user. The getters turn null
 * or blank fields into empty strings, so asXml always writes all six attributes under the same
 * names parse reads, and a row keeps its values through an XML round trip.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.WorkflowModuleNameAndId;
import com.velnonex.ibis.server.log.QueryData;
import com.velnonex.ibis.utils.IBISTracer;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Representation of a row in the queue manager table.
 * Can be converted to an XML element via {@link #asXml()}.
 *
 * @see QueueManagerRows
 *
 */
public class QueueManagerRow
{
    private static final IBISTracer Tracer = IBISTracer.getTracer (QueueManagerRow.class);

    private String id;
    private String workflow;
    private String moduleNameAndId;
    private String file;
    private String userName;
    private String status;

    public QueueManagerRow(Element rowElement)
    {
        parse(rowElement);
    }

    public QueueManagerRow(QueueData data)
    {
        parse(data);
    }

    /**
     * The other four fields stay null, and their getters return empty strings.
     */
    public QueueManagerRow(String processId, String userName)
    {
        this.id = processId;
        this.userName = userName;
    }

    private void parse(Element element)
    {
        this.id = element.attributeValue("id", "");
        this.userName = element.attributeValue("user", "");
        this.workflow = element.attributeValue("workflow", "");
        this.moduleNameAndId = element.attributeValue("module", "");
        this.file = element.attributeValue("file", "");
        this.status = element.attributeValue("status", "");
    }

    private void parse(QueueData queueData)
    {
        this.id = Long.toString(queueData.getProcessId());
        this.workflow = queueData.getWorkflowName();
        this.moduleNameAndId = queueData.getModuleNameAndId();
        this.file = queueData.getFileName();
        // The numeric status becomes a text label here. Rows read from XML keep whatever label
        // text the element held.
        this.status = getStatus(queueData.getStatus());
        this.userName = queueData.getOwner();
    }

    /**
     * Five fixed negative codes map to their labels. Any other value becomes "Retry" when
     * QueryData.isRetry accepts it, and "Unknown" otherwise.
     */
    private String getStatus(int status)
    {
        switch (status)
        {
            case -25: return "Suspend";
            case -20: return "Queued";
            case -15: return "Error";
            case -10: return "Waiting";
            case -5: return "Processing";
            default:
            {
                if (QueryData.isRetry(status))
                {
                    return "Retry";
                }
                return "Unknown";
            }
        }
    }

    public String getFile()
    {
        // isBlank also treats whitespace-only values as empty, so a file of "  " is returned as
        // "".
        if (StringUtils.isBlank(this.file))
        {
            return "";
        }
        return this.file;
    }

    public String getId()
    {
        if (StringUtils.isBlank(this.id))
        {
            return "";
        }
        return this.id;
    }

    public String getModuleName()
    {
        if (StringUtils.isBlank(this.moduleNameAndId))
        {
            return "";
        }

        // A value without "(" is logged and returned whole. Otherwise WorkflowModuleNameAndId
        // parses it and only the module name is returned.
        if (!this.moduleNameAndId.contains("("))
        {
            Tracer.warn("getModuleName: unexpected value of moduleNameAndId: " + this.moduleNameAndId);
            return this.moduleNameAndId;
        }
        else
        {
            return WorkflowModuleNameAndId.createFromModuleNameAndIdString(this.moduleNameAndId).getModuleName();
        }
    }

    public String getModuleNameAndId()
    {
        if (StringUtils.isBlank(this.moduleNameAndId))
        {
            return "";
        }
        return this.moduleNameAndId;
    }

    public String getStatus()
    {
        if (StringUtils.isBlank(this.status))
        {
            return "";
        }
        return this.status;
    }
    
    public String getUserName()
    {
        if (StringUtils.isBlank(this.userName))
        {
            return "";
        }
        return this.userName;
    }

    public String getWorkflow()
    {
        if (StringUtils.isBlank(this.workflow))
        {
            return "";
        }
        return this.workflow;
    }

    public Element asXml()
    {
        Element element = DocumentHelper.createElement("Item");
        element.addAttribute("id", this.getId());
        element.addAttribute("user", this.getUserName());
        element.addAttribute("workflow", this.getWorkflow());
        element.addAttribute("module", this.getModuleNameAndId());
        element.addAttribute("file", this.getFile());
        element.addAttribute("status", this.getStatus());
        return element;
    }

}
