package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Refers to a workflow by name and type, with "bpd" as the default type, and holds the watch
 * points created on it. When an owner workflow is set, each added or removed point is also
 * registered with or unregistered from that workflow's id service. clean sends every point through
 * removeWatchPoint, so both steps run for each point.
 */
public class DefaultWorkflowLink extends DefaultWorkflowObject implements I_WorkflowLink {

	private static final IBISTracer Tracer = IBISTracer.getTracer(DefaultWorkflowLink.class);

    protected String myWorkflowName;
    protected String myWorkflowType = "bpd";
    /**
     * Stays null until the first addWatchPoint, so getWatchPoints can return null; hasWatchPoints
     * treats null and empty alike.
     */
    protected Collection<I_WorkflowWatchPoint> myWatchPoints;
    protected I_Workflow myWorkflow;


    public DefaultWorkflowLink(String id) {
        super(id);
    }

    public void setWorkflowType(String workflowType) {
        this.myWorkflowType = workflowType;
    }

    public String getWorkflowType() {
        return this.myWorkflowType;
    }

    public void setWorkflowName(String workflowName) {
        this.myWorkflowName = workflowName;
    }

    public String getWorkflowName() {
        return this.myWorkflowName;
    }

    public boolean hasWatchPoints() {
        return (((this.myWatchPoints != null) && (!this.myWatchPoints.isEmpty())));
    }

    /**
     * The list is created on the first add. Any exception while adding or registering is logged
     * and rethrown as VelnonexException with a duplicate-id message key.
     */
    public I_WorkflowWatchPoint addWatchPoint(String id, String from, String to) throws VelnonexException {
        I_WorkflowWatchPoint wfp = new DefaultWorkflowWatchPoint(id, from, to);
        try {
          if (this.myWatchPoints == null) {
              this.myWatchPoints = new ArrayList<I_WorkflowWatchPoint>();
          }
          this.myWatchPoints.add(wfp);
          if (this.myWorkflow != null) {
            // Registration happens only when an owner is already set; setOwnerWorkflow does not
            // register points that were added earlier.
            this.myWorkflow.getIdService().registerObject(wfp);
          }
          return wfp;
        }
        catch (Exception ex) {
          Tracer.error(ex);
          throw new VelnonexException("WorkflowWatchpointIDAlreadyExists");
        }
    }

    public Collection<I_WorkflowWatchPoint> getWatchPoints() {
        return this.myWatchPoints;
    }

    public void removeWatchPoint(I_WorkflowWatchPoint point) {
      // Exceptions from the list or the id service are logged and not passed on to the caller.
      try {
        if (this.myWatchPoints != null) {
            this.myWatchPoints.remove(point);
        }
        if (this.myWorkflow != null) {
          this.myWorkflow.getIdService().unregisterObject(point);
        }
      }
      catch (Exception ex) {
        Tracer.error(ex);
      }
    }

    public void clean() {
        if (this.myWatchPoints == null) {
            return;
        }
        /** must code it this way, otherwise java throws an concurrentModificationException */
        Object[] points = this.myWatchPoints.toArray();
        int i = points.length;
        // Walks the snapshot from last to first, so each point also goes through unregistering.
        while (i-- > 0) {
            this.removeWatchPoint((I_WorkflowWatchPoint) points[i]);
        }
    }


    public void setOwnerWorkflow(I_Workflow workflow) {
        this.myWorkflow = workflow;
    }

    @Override
    public String toString() {
      // Parts are appended only when set; type "bpd", name "Main" and two points give "type=bpd,
      // name=Main, watch points=2", and with no type the text starts with ", name=".
      StringBuilder builder = new StringBuilder();
      if (this.getWorkflowType() != null) {
        builder.append("type=");
        builder.append(this.getWorkflowType());
      }
      if (this.getWorkflowName() != null) {
        builder.append(", name=");
        builder.append(this.getWorkflowName());
      }
      if (this.getWatchPoints() != null) {
        builder.append(", watch points=");
        builder.append(this.getWatchPoints().size());
      }
      return builder.toString();
    }

    
}
