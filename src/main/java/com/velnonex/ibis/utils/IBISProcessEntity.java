/*
 * Holds one module run or scheduled job as display strings, which can be filled from a cron task,
 * live transaction data, workflow and module data, or a positional array. toXmlRpc and fromXmlRpc
 * move the same ten fields through a Hashtable keyed by fixed names. allValuesToStringArray,
 * allValuesCopy and allValuesPaste share one column order, so a copied array can rebuild an equal
 * entity. When the workflow id is still empty, it is derived from the text between '@' signs in
 * the file name. The transaction, module-name and workflow/module constructors call the
 * IBISController singleton's workflow engine, so that engine must exist before they run.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.cronJob.CronJobTask;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class IBISProcessEntity extends IBISEntity
{
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISProcessEntity.class);
    /**
     * The empty string here is the sign that getWorkflowId and allValuesToStringArray use to
     * derive the id from myFileName; a null here would throw in those checks instead.
     */
    protected String myWorkflowId = "";
    protected String myWorkflow;
    protected String myConnectorName;
    protected String myConnectorGroup = "";
    protected String myFileName = "";
    protected String myFileSize = "";
    protected String myTimeStart = "";
    protected String myStatus = "";
    protected String myNextProcessing = "";
    protected String myOwner;
    
    /**
     * active and nextStart are set only by the cron-task constructor and their setters, and
     * toXmlRpc and the arrays never carry them.
     */
    protected boolean active;
    protected long nextStart;
    private String tag;

    /**
     * nextStart is stored as given, but myNextProcessing stays empty here; only setNextStart also
     * writes the formatted text.
     */
    public IBISProcessEntity(CronJobTask cronJobTask) {
        this.myOwner = cronJobTask.getUser();
        this.myWorkflow = cronJobTask.getWorkflowName();
        this.myConnectorName = cronJobTask.getModuleName();
        this.myConnectorGroup = cronJobTask.getPluginName();
        this.tag = cronJobTask.getTag();
        active = !cronJobTask.isSuspended();
        nextStart = cronJobTask.getStartTime();
        
        if (Tracer.isDebugEnabled()) {
        	// debugging
            Tracer.debug("IBISProcessEntity: moduleName=" + this.myConnectorName + ", workflowName=" + this.myWorkflow + ", tag=" + this.tag);
        }
    }
    
    public Hashtable<String, Object> toXmlRpc() throws VelnonexException
    {
        // Hashtable rejects null values with a NullPointerException, so every field put below must
        // be non-null; for example, a null user from the cron task would make this throw.
        Hashtable<String, Object> hashTable = new Hashtable<String, Object>();
        hashTable.put("WorkflowId", this.myWorkflowId);
        hashTable.put("Workflow", this.myWorkflow);
        hashTable.put("ConnectorName", this.myConnectorName);
        hashTable.put("ConnectorGroup", this.myConnectorGroup);
        hashTable.put("FileName", this.myFileName);
        hashTable.put("FileSize", this.myFileSize);
        hashTable.put("TimeStart", this.myTimeStart);
        hashTable.put("Status", this.myStatus);
        hashTable.put("NextProcessing", this.myNextProcessing);
        hashTable.put("Owner", this.myOwner);
        return hashTable;
    }

    public void fromXmlRpc(Hashtable<String, Object> hashTable) throws VelnonexException
    {
        // A key missing from the table leaves its field null, including myWorkflowId, which
        // getWorkflowId then calls equals on.
        this.myWorkflowId = (String) hashTable.get("WorkflowId");
        this.myWorkflow = (String) hashTable.get("Workflow");
        this.myConnectorName = (String) hashTable.get("ConnectorName");
        this.myConnectorGroup = (String) hashTable.get("ConnectorGroup");
        this.myFileName = (String) hashTable.get("FileName");
        this.myFileSize = (String) hashTable.get("FileSize");
        this.myTimeStart = (String) hashTable.get("TimeStart");
        this.myStatus = (String) hashTable.get("Status");
        this.myNextProcessing = (String) hashTable.get("NextProcessing");
        this.myOwner = (String) hashTable.get("Owner");
    }
    

    public IBISProcessEntity()
    {
        // " - " fills the display columns; myWorkflowId stays "", so getWorkflowId later scans " -
        // ", finds no '@', and yields "0".
        String temp = " - ";
        myWorkflow = temp;
        myConnectorGroup = temp;
        myConnectorName = temp;
        myFileName = temp;
        myFileSize = "";
        myTimeStart = temp;
        myStatus = temp;
        myNextProcessing = temp;
        myOwner = temp;
        tag="";
    }
    
    public IBISProcessEntity(String connectorName, String fileName, 
                          String fileSize, String timeStart, String status, 
                          String nextProcessing, String workflow, String owner, String workflowId)
    {
        // tag and myConnectorGroup are not set here, so tag stays null, which getTag turns into
        // "", and the group stays "".
        this.myConnectorName = connectorName;
        this.myFileName = fileName;
        this.myFileSize = fileSize;
        this.myTimeStart = timeStart;
        this.myStatus = status;
        this.myNextProcessing = nextProcessing;
        this.myWorkflow = workflow;
        this.myOwner = owner;
        this.myWorkflowId = workflowId;
    }
    
    /**
     * 
     * @param values String[]
     */
    public IBISProcessEntity(String[] values)
    {
        // The array needs at least ten entries in the order allValuesCopy produces; a shorter one
        // throws ArrayIndexOutOfBoundsException partway, leaving some fields set.
        allValuesPaste(values);
    }
    
    public IBISProcessEntity(TransactionData data)
    {
        this.myWorkflow = data.getWorkflowName();
        this.myWorkflowId = data.getProcessId();
        this.myTimeStart = data.getTimeProcessStart();
        this.myStatus = "Processing";
        // The owner comes from the engine's workflow data for this workflow name, which must be
        // found, or the getUser call fails.
        this.myOwner = IBISController.getInstance().getWorkflowEngine().getWorkflowData(this.myWorkflow).getUser();
        
        String name = data.getCurrentModuleNameAndId();
        // The module name has an id in parentheses after it, e.g. "Reader(3)" gives "Reader"; with
        // no "(" lastIndexOf returns -1 and substring throws.
        this.myConnectorName = name.substring(0, name.lastIndexOf("("));
        
        // Only the base name of the input path is kept; File.length returns 0 when the file does
        // not exist, so the size becomes "0" rather than failing.
        File temp = new File(data.getCurrentModuleInputFileName());
        this.myFileName = temp.getName();
        this.myFileSize = String.valueOf(temp.length());
        
        this.myNextProcessing = " - ";
    }
    
    /**
     * 
     * @param moduleName String
     * @param workflowName String 
     * @param groupName String
     * @param status String
     * @param owner String
     */
    public IBISProcessEntity(String moduleName, 
    		String workflowName, String groupName, String status, String owner)
    {
    	this.myConnectorName = moduleName;
        this.myStatus = status;
        this.myWorkflow = workflowName;
        this.myConnectorGroup = groupName;
        this.myOwner = owner;
        
        // The tag is looked up by the lower-cased module name, so moduleName must not be null.
        this.tag = IBISController.getInstance().getWorkflowEngine().getActiveModuleTag(myConnectorName.toLowerCase());
        if (Tracer.isDebugEnabled()) {
        	// debugging
            Tracer.debug("IBISProcessEntity: moduleName=" + this.myConnectorName + ", workflowName=" + this.myWorkflow + ", tag=" + this.tag + ", myConnectorGroup =" + this.myConnectorGroup);
        }
    }
    
    /**
     * 
     * @param workflowData WorkflowData
     * @param moduleData GlobalModuleData
     */
    public IBISProcessEntity(WorkflowData workflowData, GlobalModuleData moduleData)
    {
        this.myOwner = workflowData.getUser();
        this.myWorkflow = workflowData.getWorkflowName();
        this.myConnectorName = moduleData.getModuleName();
        this.myConnectorGroup = moduleData.getPluginName();

        this.tag = IBISController.getInstance().getWorkflowEngine().getActiveModuleTag(myConnectorName.toLowerCase());
        
        if (Tracer.isDebugEnabled()) {
        	// debugging
            Tracer.debug("IBISProcessEntity: moduleName=" + this.myConnectorName + ", workflowName=" + this.myWorkflow + ", tag=" + this.tag);
        }
    }

    
    public String getConnectorName()
    {
        return myConnectorName;
    }

    public String getConnectorGroup()
    {
        return myConnectorGroup;
    }

    public String getFileName()
    {
        return myFileName;
    }

    public String getFileSize()
    {
        return myFileSize;
    }

    public String getTimeStart()
    {
        return myTimeStart;
    }

    public String getStatus()
    {
        return myStatus;
    }

    public String getNextProcessing()
    {
        return myNextProcessing;
    }
    
    public String getWorkflow()
    {
        return myWorkflow;
    }
    
    public void generateWorkflowIdFromFileName()
    {
    	final int index2 = this.myFileName.lastIndexOf("@");
        int index1 = this.myFileName.indexOf("@");
        
        if (index1 != -1 && index2 != -1 && index2 > index1) 
        {
            // This loop always ends, because searching forward from any '@' before index2 reaches
            // index2 at the latest.
            while (true) 
            {
            	final int tmpIndex = this.myFileName.indexOf("@", index1 + 1);
                if (tmpIndex >= index2) 
                {
                    break;
                }
                index1 = tmpIndex;
            }
        }
        
   		// "0" is the result when the name has fewer than two '@' signs; this also replaces the
   		// empty sentinel, so later calls skip the scan.
   		this.myWorkflowId = "0";
        if (index1 != -1 && index2 != -1 && index1 < index2) 
        {
            this.myWorkflowId = this.myFileName.substring(index1 + 1, index2);
        }
    }
    
    
    public String getWorkflowId()
    {
        // Derivation runs only while the id is empty, so an id set by a constructor or
        // setWorkflowId is never overwritten.
        if(this.myWorkflowId.equals(""))
        {
            generateWorkflowIdFromFileName();
        }
        return this.myWorkflowId;
    }
    
    public String getOwner()
    {
        return this.myOwner;
    }
    
    /**
     * 
     * @return String[]
     */
    public String[] allValuesToStringArray()
    {
        if (this.myWorkflowId.equals("")) { generateWorkflowIdFromFileName(); }
        // These nine columns are, in order, the first nine that allValuesPaste reads.
        String[] values = {this.myWorkflowId, this.myWorkflow, this.myConnectorName, this.myFileName, this.myFileSize, this.myTimeStart, this.myStatus, this.myNextProcessing, this.myOwner};
        
        return values;
    }
    
    /**
     * 
     * @return String[]
     */
    public String[] allValuesCopy()
    {
        String[] values = allValuesToStringArray();
        String[] retVal = new String[values.length + 1];
        
        for (int i=0; i<values.length; i++)
        {
            retVal[i] = values[i];
        }
        // The group goes last as the tenth entry, matching val[9] in allValuesPaste.
        retVal[values.length] = this.myConnectorGroup;
                
        return retVal;
    }

    public String[] valuesForSchedulerTable(){    	
    	// The scheduler view shows six columns, with no id, file or start time.
    	String[] values = {this.myWorkflow, this.myConnectorName, this.myConnectorGroup, this.myStatus, 
				this.myNextProcessing, this.myOwner};
    	return values;
    }
    
    /**
     * 
     * @return ArrayList<Object>
     */
    public ArrayList valuesForQueueTable()
    {
        // This has the same nine columns as allValuesToStringArray, but the id and size become
        // Long. It reads myWorkflowId directly, so an id not yet derived is parsed as "" and shown
        // as 0.
        ArrayList result = new ArrayList();
        Long tmpID;
        Long tmpFileSize;
        
        // Any value that is not a number, such as "", " - " or null, makes the Long constructor
        // throw; that is caught here and gives 0.
        try {
            tmpID = new Long(this.myWorkflowId);
        } catch (Exception ex) {
            tmpID = new Long(0);
        }
        result.add(tmpID);
        
        result.add(this.myWorkflow);
        result.add(this.myConnectorName);
        result.add(this.myFileName);
        
        
        // Sizes such as "" from the default constructor fall back to 0, so the queue table always
        // gets a number.
        try {
            tmpFileSize = new Long(this.myFileSize);
        } catch (Exception ex) {
            tmpFileSize = new Long(0);
        }
        result.add(tmpFileSize);
        result.add(IBISUtilsHandler.getFromFormattedDate(this.myTimeStart));
        
        
        result.add(this.myStatus);
        result.add(this.myNextProcessing);
        result.add(this.myOwner);
        
        return result;
    }
    
    /**
     * 
     * @param connectorName String
     */
    public void setConnectorName(String connectorName)
    {
        this.myConnectorName = connectorName;
    }

    /**
     * 
     * @param connectorGroup String
     */
    public void setConnectorGroup(String connectorGroup)
    {
        this.myConnectorGroup = connectorGroup;
    }
    
    /**
     * 
     * @param status String
     */
    public void setStatus(String status)
    {
        this.myStatus = status;
    }
    
    /**
     * 
     * @param nextProcessing String
     */
    public void setNextProcessing(String nextProcessing)
    {
        this.myNextProcessing = nextProcessing;
    }
    
    /**
     * 
     * @param workflow String
     */
    public void setWorkflow(String workflow)
    {
        this.myWorkflow = workflow;
    }
    
    /**
     * 
     * @param workflowId String
     */
    public void setWorkflowId(String workflowId)
    {
        this.myWorkflowId = workflowId;
    }
    
    /**
     * 
     * @param user String
     */
    public void setOwner(String user)
    {
        this.myOwner = user;
    }
    
    /**
     * 
     * @param val String[]
     */
    public void allValuesPaste(String[] val)
    {
        this.myWorkflowId = val[0];
        this.myWorkflow = val[1];
        this.myConnectorName = val[2];
        this.myFileName = val[3];
        this.myFileSize = val[4];
        this.myTimeStart = val[5];
        this.myStatus = val[6];
        this.myNextProcessing = val[7];
        this.myOwner = val[8];
        this.myConnectorGroup = val[9];
    }

    /**
     * 
     * @return String
     */
    public String toString()
    {
        // File size and connector group are left out of this text, and the id is printed as
        // stored, without derivation.
        return this.myWorkflowId + " " + this.myWorkflow + " " + this.myConnectorName + " " + this.myFileName + " " + this.myTimeStart + " " + this.myStatus + " " + this.myNextProcessing + " " + this.myOwner;
    }

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getNextStart() {
		return nextStart;
	}

	public void setNextStart(long nextStart) {
		this.nextStart = nextStart;
		// This keeps the epoch milliseconds and the displayed next-processing text in step,
		// formatted through TimestampValidatorUtil.
		this.myNextProcessing=TimestampValidatorUtil.getDateFormatted(new Date(nextStart));
		
	}

	public String getTag() {
		// Constructors that never set tag leave it null, so this returns "" to spare callers a
		// null check.
		return tag==null?"":tag;
	}
    
  
}
