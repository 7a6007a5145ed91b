/*
 * Keeps, in one shared instance, the details of a single queue-manager process and works out which
 * diagram elements should show it. set stores the process fields, finds diagram modules whose
 * workflow link watches the process's from-to step in the named technical workflow, then
 * recursively adds modules of other diagrams that link to those diagrams.
 * updateProcessInformationsForDiagram turns the links of one diagram into a per-element status
 * map, which the element getters read. Each set or reset discards earlier links and statuses.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowWatchPoint;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

/**
 * Holds the process informations of the queue manager.
 */
public class QueueManagerProcessInformations
{

  private static final IBISTracer Tracer = IBISTracer.getTracer(QueueManagerProcessInformations.class);

  /**
   * Published through ObservationManager when set is called with informAll, so observers can read
   * the new data.
   */
  public static final String DATA_ARRIVED_EVENT = "PROCESSINFORMATIONS_DATA_ARRIVED_EVENT";

  /**
   * Created on the first getInstance call and never replaced afterwards.
   */
  private static QueueManagerProcessInformations INSTANCE = null;

  // identifiers of the diagram which should be shown.
  private String processWorkflowId;
  private WorkflowIdentifier processWorkflowIdentifier;
  private String processModuleName;
  /**
   * A watch point matches only when its parsed from and to ends equal these two ids.
   */
  private int processFromModuleId;
  private int processToModuleId;

  private String processFileName;
  private String processFileSize;
  private ProcessStatus processStatus;
  private String processErrorMessage;

  /**
   * Links found by the last set, kept free of duplicates by addLink, in discovery order with the
   * technical-workflow links first.
   */
  private final ArrayList<DiagramLink> diagramLinks = new ArrayList<DiagramLink>();
  /**
   * Maps draw element id to status for one diagram. Hashtable rejects null keys and values, hence
   * the guard in setProcessInformations and the catch in existProcessInformations.
   */
  private final Hashtable<String, ProcessStatus> diagramsModulesProcessStatus = new Hashtable<String, ProcessStatus>();

  private QueueManagerProcessInformations() {
  }

  /**
   * Synchronized so two threads calling at first use cannot create two instances.
   */
  public static synchronized QueueManagerProcessInformations getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new QueueManagerProcessInformations();
    }
    return INSTANCE;
  }

  /**
   * Zeroes the module ids and clears links and statuses without notifying observers.
   */
  public void reset() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("reset()");
    }

    processWorkflowId = null;
    processWorkflowIdentifier = null;
    processModuleName = null;
    processFromModuleId = 0;
    processToModuleId = 0;
    processFileName = null;
    processFileSize = null;
    processStatus = null;
    processErrorMessage = null;
    diagramLinks.clear();
    diagramsModulesProcessStatus.clear();
  }

  /**
   * processWorkflowIdentifier must not be null, since its tag and name are read. The link search
   * finishes before observers are notified, so they see complete links; with informAll false
   * nobody is told.
   */
  public void set(String processWorkflowId, WorkflowIdentifier processWorkflowIdentifier, String processModuleName, int processFromModuleId,
          int processToModuleId, String processFileName, String processFileSize, ProcessStatus processStatus,
          String processErrorMessage, boolean informAll) {
    Tracer.debug("set(processWorkflowId=" + processWorkflowId + ", processWorkflowIdentifier="
            + processWorkflowIdentifier + ", processModuleName=" + processModuleName + ", processFromModuleId="
            + processFromModuleId + ", processToModuleId=" + processToModuleId
            + ", processFileName=" + processFileName + ", processFileSize=" + processFileSize + ", processStatus="
            + processStatus + ", processErrorMessage=" + processErrorMessage + ")");

    this.processWorkflowId = processWorkflowId;
    this.processWorkflowIdentifier = processWorkflowIdentifier;
    this.processModuleName = processModuleName;
    this.processFromModuleId = processFromModuleId;
    this.processToModuleId = processToModuleId;
    this.processFileName = processFileName;
    this.processFileSize = processFileSize;
    this.processStatus = processStatus;
    this.processErrorMessage = processErrorMessage;
    // Cleared first because addLink only appends, so links of an earlier process would otherwise
    // remain.
    diagramLinks.clear();
    diagramsModulesProcessStatus.clear();

    Collection<I_Workflow> allRelatedDiagrams = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(new String[] {"bpd"},
            processWorkflowIdentifier.getWorkflowTag());

    // Order matters: exploreLinks starts from the links seeded here, so running it first would
    // find nothing.
    this.exploreLinksToTechnicalWorkflow(allRelatedDiagrams, processWorkflowIdentifier, processFromModuleId, processToModuleId);
    this.exploreLinks(allRelatedDiagrams);

    if (informAll) {
      ObservationManager.notifySync(DATA_ARRIVED_EVENT);
    }
  }

  public String getProcessWorkflowId() {
    return processWorkflowId;
  }

  public WorkflowIdentifier getProcessWorkflowIdentifier() {
    return processWorkflowIdentifier;
  }

  public String getProcessModuleName() {
    return processModuleName;
  }

  public int getProcessFromModuleId() {
    return processFromModuleId;
  }

  public int getProcessToModuleId() {
    return processToModuleId;
  }

  public String getProcessFileName() {
    return processFileName;
  }

  public String getProcessFileSize() {
    return processFileSize;
  }

  public ProcessStatus getProcessStatus() {
    return processStatus;
  }

  public String getProcessErrorMessage() {
    return processErrorMessage;
  }

  /**
   * Each link whose diagram equals the given identifier gives its element the one current process
   * status; a null identifier leaves the map empty. For example, two modules of one diagram linked
   * to a process in state PROCESSING both map to PROCESSING.
   */
  public void updateProcessInformationsForDiagram(WorkflowIdentifier workflowIdentifier) {
    Tracer.debug("updateProcessInformationsForDiagram(workflowIdentifier=" + workflowIdentifier + ")");

    diagramsModulesProcessStatus.clear();

    if (workflowIdentifier != null) {
      for (DiagramLink diagramLink : diagramLinks) {
        if (diagramLink.getDiagramIdentifier().equals(workflowIdentifier)) {
          diagramsModulesProcessStatus.put(diagramLink.linkedDrawElementId, this.processStatus);
        }
      }
    }
  }

  /**
   * An unset element id or a null status is ignored rather than stored.
   */
  public void setProcessInformations(String drawElementId, ProcessStatus processStatus) {
    Tracer.debug("setProcessInformations(drawElementId=" + drawElementId + ", processStatus=" + processStatus + ")");
    if (StringUtil.isSet(drawElementId) && processStatus != null) {
      this.diagramsModulesProcessStatus.put(drawElementId, processStatus);
    }
  }

  public void clearProcessInformations() {
    Tracer.debug("clearProcessInformations()");
    this.diagramsModulesProcessStatus.clear();
  }

  /**
   * A null key makes Hashtable.containsKey throw; the catch turns that into false.
   */
  public boolean existProcessInformations(String drawElementId) {
    try {
      return diagramsModulesProcessStatus.containsKey(drawElementId);
    }
    catch (Exception ex) {
      return false;
    }
  }

  /**
   * Gives null for an element that has no status.
   */
  public ProcessStatus getProcessStatus(String drawElementId) {
    return diagramsModulesProcessStatus.get(drawElementId);
  }

  /**
   * Searches all given diagrams for modules linking to the technical workflow with the name of the given identifier
   * and having a watch point from fromModuleId to toModuleId.
   *
   * Adds the result to the "data" of this class.
   */
  private void exploreLinksToTechnicalWorkflow(Collection<I_Workflow> allServerDiagrams, WorkflowIdentifier twfIdentifier, int twfFromModuleId, int twfToModuleId) {
    Tracer.debug("exploreLinksToTechnicalWorkflow(allServerDiagrams=..., twfIdentifier=" + twfIdentifier + ", twfFromModuleId=" + twfFromModuleId + ", twfToModuleId=" + twfToModuleId + ")");

    for (I_Workflow workflow : allServerDiagrams) {
      Collection<I_WorkflowModule> allModulesWithWorkflowLinks = workflow.getModules(ModuleSelectorFactory.onlyModulesWithWorkflowLinks());
      for (I_WorkflowModule module : allModulesWithWorkflowLinks) {
        Collection<I_WorkflowLink> workflowLinks = module.getWorkflowLinks();
        for (I_WorkflowLink workflowLink : workflowLinks) {
          if (workflowLink.hasWatchPoints()) {
            // Links without watch points are skipped; workflow names compare ignoring case.
            if (twfIdentifier.getWorkflowName().equalsIgnoreCase(workflowLink.getWorkflowName())) {
              Collection<I_WorkflowWatchPoint> watchPoints = workflowLink.getWatchPoints();

              for (I_WorkflowWatchPoint watchPoint : watchPoints) {
                String from = watchPoint.getFrom();
                String to = watchPoint.getTo();
                // A watch point missing an end addresses no module and is skipped.
                if (from == null || to == null) {
                  continue;
                }

                // Ends are parsed as integers, so a watch point from "3" to "7" matches only
                // twfFromModuleId 3 and twfToModuleId 7; a non-numeric end makes parseInt throw
                // NumberFormatException out of set.
                if (twfFromModuleId == Integer.parseInt(from) && twfToModuleId == Integer.parseInt(to)) {
                  WorkflowIdentifier diagramIdentifier = workflow.getWorkflowIdentifier();
                  String diagramModuleName = module.getName();
                  String diagramModuleId = module.getId();
                  Tracer.debug("exploreLinksToTechnicalWorkflow: diagramIdentifier=" + diagramIdentifier + ", diagramModuleName=" + diagramModuleName + ", diagramModuleId=" + diagramModuleId + ", from:" + from + ", to=" + to);
                  // Type TWF marks a direct link to the technical workflow; if several watch
                  // points of one module match, addLink drops the repeats.
                  addLink(new DiagramLink(diagramIdentifier, diagramModuleName, diagramModuleId, DiagramLink.TWF));
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Linear scan using DiagramLink.equals, so names and ids that differ only in case count as
   * duplicates. The result tells exploreDiagramLinks whether the link is new and worth exploring.
   */
  private boolean addLink(DiagramLink diagramLink) {
    Tracer.debug("addLink(diagramLink=" + diagramLink + ")");

    for (DiagramLink diagram : diagramLinks) {
      if (diagram.equals(diagramLink)) {
        return false;
      }
    }
    diagramLinks.add(diagramLink);
    return true;
  }

  /**
   * Starting from each available diagramLink, a linked-diagram-search is initiated.
   */
  private void exploreLinks(Collection<I_Workflow> allServerDiagrams) {
    Tracer.debug("exploreLinks(allServerDiagrams=...)");

    // Identifiers are copied first because exploreDiagramLinks appends to diagramLinks, and
    // growing that list while iterating it would throw ConcurrentModificationException; links
    // added later are explored by the recursion instead.
    ArrayList<WorkflowIdentifier> diagramIdentifiers = new ArrayList<WorkflowIdentifier>();
    for (DiagramLink diagramLink : diagramLinks) {
      diagramIdentifiers.add(diagramLink.getDiagramIdentifier());
    }
    for (WorkflowIdentifier diagramIdentifier : diagramIdentifiers) {
      exploreDiagramLinks(allServerDiagrams, diagramIdentifier);
    }
  }

  /**
   * Searches for links from other diagrams pointing
   * to given diagram identifier and add the diagram (and the link) to the "data" of this class, if not already exists.
   */
  private void exploreDiagramLinks(Collection<I_Workflow> allServerDiagrams, WorkflowIdentifier diagramIdentifier) {
    Tracer.debug("exploreDiagramLinks(allServerDiagrams=" + allServerDiagrams + ", diagramIdentifier=" + diagramIdentifier + ")");

    for (I_Workflow diagram : allServerDiagrams) {
      WorkflowIdentifier currentDiagramIdentifier = diagram.getWorkflowIdentifier();

      // identifier is not same as current diagram
      if (!diagramIdentifier.equals(currentDiagramIdentifier)) {
        Collection<I_WorkflowModule> allModulesWithWorkflowLinks = diagram.getModules(ModuleSelectorFactory.onlyModulesWithWorkflowLinks());
        for (I_WorkflowModule module : allModulesWithWorkflowLinks) {
          Collection<I_WorkflowLink> workflowLinks = module.getWorkflowLinks();
          for (I_WorkflowLink workflowLink : workflowLinks) {
            String linkWorkflowName = workflowLink.getWorkflowName();

            // Matches on workflow name alone, ignoring case; watch points are not checked at this
            // level.
            if (linkWorkflowName.equalsIgnoreCase(diagramIdentifier.getWorkflowName())) {
              // Recursion happens only for new links, which ends the search. For example, if A
              // holds the TWF link and A and B link to each other, B is added and explored, then A
              // is added once as BWF (distinct from its TWF link by type) and explored, and
              // re-adding B is rejected.
              if (addLink(new DiagramLink(currentDiagramIdentifier, module.getName(), module.getId(), DiagramLink.BWF))) {
                exploreDiagramLinks(allServerDiagrams, currentDiagramIdentifier);
              }
            }
          }
        }
      }
    }
  }

  /**
   * A module in a diagram that leads to the process, either directly to the technical workflow
   * (TWF) or to another linked diagram (BWF).
   */
  public static class DiagramLink
  {
    public static final int BWF = 1;
    public static final int TWF = 2;

    private final WorkflowIdentifier diagramIdentifier;
    private final String linkedDrawElementName;
    private final String linkedDrawElementId;
    private final int linkedToWorkflowType; // 1=BWF, 2=TWF

    public DiagramLink(WorkflowIdentifier diagramIdentifier, String linkedDrawElementName, String linkedDrawElementId, int linkedToWorkflowType) {
      this.diagramIdentifier = diagramIdentifier;
      this.linkedDrawElementName = linkedDrawElementName;
      this.linkedDrawElementId = linkedDrawElementId;
      this.linkedToWorkflowType = linkedToWorkflowType;
    }

    public WorkflowIdentifier getDiagramIdentifier() {
      return diagramIdentifier;
    }

    public String getLinkedDrawElementName() {
      return linkedDrawElementName;
    }

    public String getLinkedDrawElementId() {
      return linkedDrawElementId;
    }

    public int getLinkedToWorkflowType() {
      return linkedToWorkflowType;
    }

    @Override
    public String toString() {
      return "[diagramIdentifier=" + diagramIdentifier + ", linkedDrawElementName=" + linkedDrawElementName + ", linkedDrawElementId=" + linkedDrawElementId + ", linkedToWorkflowType=" + linkedToWorkflowType + "]";
    }

    /**
     * Identifiers compare with their own equals, names and ids ignoring case, and the type
     * exactly.
     */
    @Override
    public boolean equals(Object otherObject) {
      if (otherObject instanceof DiagramLink) {
        DiagramLink otherDiagramLink = (DiagramLink) otherObject;

        return diagramIdentifier.equals(otherDiagramLink.getDiagramIdentifier())
               && linkedDrawElementName.equalsIgnoreCase(otherDiagramLink.getLinkedDrawElementName())
               && linkedDrawElementId.equalsIgnoreCase(otherDiagramLink.getLinkedDrawElementId())
               && linkedToWorkflowType == otherDiagramLink.getLinkedToWorkflowType();
      } else {
        return false;
      }
    }

    /**
     * Combines the four fields with the usual multiplier of 31.
     */
    @Override
    public int hashCode() {
      int result = diagramIdentifier.hashCode();
      result = 31 * result + linkedDrawElementName.hashCode();
      result = 31 * result + linkedDrawElementId.hashCode();
      result = 31 * result + linkedToWorkflowType;
      return result;
    }

  }

}
