package com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model;

import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * This class describes a list of possible referenceable workflows for {@link Partner#referencedWorkflowsSettings}.
 * <p>
 * <b>Example:</b>
 * </p>
 *
 * <pre>
 * &lt;Property key="PartnerManagementSettings" type="Map"&gt;
 *    &lt;Property key="ReferencableTWFs" type="List"&gt;
 *       &lt;Property key="Example Workflow" type="String"&gt;
 *          &lt;Attribute key="id" type="String"&gt;5&lt;/Attribute&gt;
 *          &lt;Attribute key="moduleId" type="String"&gt;36&lt;/Attribute&gt;
 *       &lt;/Property&gt;
 *    &lt;/Property&gt;
 * &lt;/Property&gt;
 * </pre>
 * <p>
 * Explanation:
 * </p>
 * <ul>
 * <li>List element <i>ReferencableTWFs</i> in the map property <i>PartnerManagementSettings</i></li>
 * <li>Each element describes a possible referenceable workflow for a partner:
 * <ul>
 * <li>The keys of the list elements are the names of the possible referenceable workflows.</li>
 * <li>Every workflow has its own <b>id</b>, otherwise it cannot be referenced by partners</li>
 * <li>The information about the workflow is stored in the attributes of the string properties.</li>
 * </ul>
 * </ul>
 *
 * @see ReferencableWorkflow
 * @see ReferencedWorkflows
 */
public class ReferencableWorkflows {

  /**
   * all possible workflow links which can be referenced by partners, e. g. all existing Inbound/Outbound links
   */
  private final List<ReferencableWorkflow> referencableWorkflows = new ArrayList<ReferencableWorkflow>();

  /**
   * read all referenceable TWFs from the property
   *
   * @param partnerManagementSettingsProperty the property to read the data from
   */
  public void setValuesFrom(MapProperty partnerManagementSettingsProperty) {
    // Entries are appended, and the list is not cleared first.
    if (partnerManagementSettingsProperty.containsProperty("ReferencableTWFs")) {
      ListProperty referencableTWFsProperty = (ListProperty) partnerManagementSettingsProperty.get("ReferencableTWFs");
      IBISProperty[] referencableTWFProperties = referencableTWFsProperty.getPropertyArray();
      for (IBISProperty referencableTWFProperty : referencableTWFProperties) {
        String twfName = referencableTWFProperty.getName();
        // The id is parsed before the name and module check. An id that is not a decimal integer
        // throws NumberFormatException and stops the read, keeping the entries already added.
        int id = Integer.valueOf(referencableTWFProperty.getAttribute("id"));
        String twfModuleId = referencableTWFProperty.getAttribute("moduleId");
        // Entries without a name or module id are dropped. Partners referring to their id then get
        // null from getReferencableWorkflow.
        if (StringUtil.isSet(twfName) && StringUtil.isSet(twfModuleId)) {
          // Rebuilt with the same link arguments that append uses, so read and newly created
          // entries look alike.
          LinkData twfLinkData = new LinkData(true, "technical", twfName, twfModuleId);
          add(new ReferencableWorkflow(id, twfLinkData));
        }
      }
    }
  }

  /**
   * write all referenceable TWFs to the property
   *
   * @param partnerManagementSettingsProperty
   */
  public void setValuesTo(MapProperty partnerManagementSettingsProperty) {
    if (!isEmpty()) {
      ListProperty referencableTWFsProperty = new ListProperty("ReferencableTWFs");
      for (ReferencableWorkflow referencableTWF : referencableWorkflows) {
        // Every entry needs link data here. An entry whose link data was set to null makes this
        // throw NullPointerException.
        IBISProperty referencableTWFProperty = new StringProperty(referencableTWF.getLinkData().getTargetWorkflowName(), "");
        // Stored as text and parsed back with Integer.valueOf in setValuesFrom.
        referencableTWFProperty.setAttribute("id", String.valueOf(referencableTWF.getId()));
        referencableTWFProperty.setAttribute("moduleId", referencableTWF.getLinkData().getTargetModuleId());
        referencableTWFsProperty.addProperty(referencableTWFProperty);
      }
      partnerManagementSettingsProperty.setProperty(referencableTWFsProperty);
    }
  }

  /**
   * @return TRUE, if there are no referenceable TWFs available in this partner management module
   */
  public boolean isEmpty() {
    return referencableWorkflows.isEmpty();
  }

  /**
   * @return the size of {@link #referencableWorkflows}
   */
  public int size() {
    return isEmpty() ? 0 : referencableWorkflows.size();
  }

  /**
   * @return all possible workflow links which can be referenced by partners, e. g. all existing Inbound/Outbound links
   *         found in this partner management configuration
   */
  public List<ReferencableWorkflow> getAll() {
    return referencableWorkflows;
  }

  /**
   * The returned list does not back the referenceable workflow array list!
   * 
   * @param partner
   * @return a list of all referenceable workflows which are not configured for the given partner as link
   */
  public ArrayList<ReferencableWorkflow> getUnconfigured(final Partner partner) {
    // Builds a new list on each call. A null partner gives an empty list.
    final ArrayList<ReferencableWorkflow> result = new ArrayList<ReferencableWorkflow>();
    if (partner != null) {
      ReferencedWorkflows alreadyReferencedWorkflows = partner.getReferencedWorkflows();
      for (ReferencableWorkflow referencableTWF : referencableWorkflows) {
        if (!alreadyReferencedWorkflows.isConfigured(referencableTWF)) {
          result.add(referencableTWF);
        }
      }
    }
    return result;
  }

  /**
   * @param referencedWorkflow
   * @return the corresponding referencable workflow of the given referenced workflow, NULL if there is no corresponding
   *         referencable workflow
   */
  public ReferencableWorkflow getReferencableWorkflow(final ReferencedWorkflow referencedWorkflow) {
    if (!isEmpty()) {
      for (ReferencableWorkflow referencableTWF : referencableWorkflows) {
        // Matched by id only. An id that no entry has yields null.
        if (referencableTWF.getId() == referencedWorkflow.getReferenceableTWFId()) {
          return referencableTWF;
        }
      }
    }
    return null;
  }

  /**
   * Adds a config. Used for reconstructing existing configs
   *
   * @param referencableWorkflow
   */
  private void add(final ReferencableWorkflow referencableWorkflow) {
    referencableWorkflows.add(referencableWorkflow);
  }

  /**
   * Creates an config
   *
   */
  public ReferencableWorkflow append(final String twfName, final String partnerManagementModuleId) {
    // The new entry gets the highest id plus one, via getNextId.
    ReferencableWorkflow newReferencableTWF = new ReferencableWorkflow(getNextId(), new LinkData(true, "technical", twfName, partnerManagementModuleId));
    add(newReferencableTWF);
    return newReferencableTWF;
  }

  /**
   * @param deleteEntries the entries to be deleted
   */
  public void delete(final List<ReferencableWorkflow> deleteEntries) {
    // ReferencableWorkflow does not override equals, so only the very same instances are removed.
    // Partner references are removed separately, through Partners.referencableWorkflowDeleted.
    for (ReferencableWorkflow deleteEntry : deleteEntries) {
      referencableWorkflows.remove(deleteEntry);
    }
  }

  /**
   * @return the next unique id for an entry
   */
  private int getNextId() {
    // Example: ids 1, 4 and 2 give 5, and an empty list gives 1. After the entry with the highest
    // id is deleted, that id is handed out again.
    int nextId = 0;
    if (!isEmpty()) {
      for (ReferencableWorkflow referencableTWF : referencableWorkflows) {
        nextId = Math.max(referencableTWF.getId(), nextId);
      }
    }
    nextId++;
    return nextId;
  }

}
