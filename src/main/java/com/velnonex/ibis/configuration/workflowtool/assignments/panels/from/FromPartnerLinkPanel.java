/*
 * Edits a source that copies a partner link's endpoint reference. The top row has two combo boxes.
 * One lists the parent panel's partner-link names. The other is refilled on each name selection
 * with the partner role, my role or both, depending on which endpoints the workflow's partner link
 * defines. Selecting a role shows that endpoint's service reference as an XML tree in the center.
 * showData pushes a FromPartnerLink into the combos and reports names or roles the workflow no
 * longer defines; getCurrentFromData reads the combos back into that object.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.from;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentSourceOrTargetPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.EditAssignmentPanel;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromPartnerLink;
import com.velnonex.ibis.utils.workflow.partnerlink.PartnerLinkEndpoint;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLink;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.xml.namespace.QName;

import org.dom4j.Document;

/**
 * This panel holds a source of type "partnerlink".
 */
public class FromPartnerLinkPanel extends AbstractAssignmentSourceOrTargetPanel implements AssignmentSourcePanel {

  private static final long serialVersionUID = 1L;
  /**
   * Source last shown or built; null after clearData until showData or getCurrentFromData assigns
   * it.
   */
  private FromPartnerLink fromPL;
  
  private final IBISJComboBox srcPartnerLinkNameSelector;
  /**
   * Items are the localized role labels, so the selected role is recovered by comparing text with
   * those labels, not by index.
   */
  private final IBISJComboBox srcPartnerLinkEprSelector;
  private final JScrollPane valuePanelScrollPane;
  
  private static final String LANGKEY_EPR_MYROLE = "ModuleDataAssignments.Edit.Dialog.EPR.myRole"; 
  private static final String LANGKEY_EPR_PARTNERROLE = "ModuleDataAssignments.Edit.Dialog.EPR.partnerRole";
  
  @Override
  public EditAssignmentPanel getParentPanel() {
    // The only constructor takes an EditAssignmentPanel, so this narrowing cast holds and gives
    // access to getPartnerLinkNames, setChanged, setChangedAndValidate and isReadOnly.
    return (EditAssignmentPanel)super.getParentPanel();
  }
  
  
  public FromPartnerLinkPanel(EditAssignmentPanel parent) {
    super(parent, I_SingleAssignment.From.Type.PARTNERLINK,
        BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.PartnerLink"));
    
    this.setLayout(new BorderLayout());
    
    //////
    // top: select partnerlink and endpoint
    
    JPanel topPanel = new JPanel(new PropertyLayout());
    topPanel.add(new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.PartnerLink")));
    
    srcPartnerLinkEprSelector = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("PartnerLinkEpr");
    // fill PartnerLink dropdown after EndpointReference dropdown is created!
    srcPartnerLinkNameSelector = (IBISJComboBox) IBISComponentFactory.createComboBox(
        new DefaultComboBoxModel(getParentPanel().getPartnerLinkNames())).withName("PartnerLinkName");
    
    srcPartnerLinkNameSelector.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange()==ItemEvent.SELECTED) {
          // Clear the roles and the value view before refilling, so a role or service reference
          // from the previous partner link cannot linger.
          srcPartnerLinkEprSelector.removeAllItems();
          valuePanelScrollPane.setViewportView(null);
          
          String partnerLinkName = (String) srcPartnerLinkNameSelector.getSelectedItem();
          WorkflowPartnerLink partnerLink = getAssignmentParams().getWorkflow().getPartnerLink(partnerLinkName);
          if (partnerLink!=null) {
            // A link with both endpoints yields two entries, partner role first; a link with
            // neither, or a name the workflow does not know, leaves the role box empty.
            if (partnerLink.hasInvokedEndpoint()) srcPartnerLinkEprSelector.addItem(BasePanel.getLangString(LANGKEY_EPR_PARTNERROLE));
            if (partnerLink.hasProvidedEndpoint()) srcPartnerLinkEprSelector.addItem(BasePanel.getLangString(LANGKEY_EPR_MYROLE));
          }
          // With at least one role, the role box's own selection handler revalidates once a role
          // is selected. With none, validate here so the missing-endpoint error appears.
          if (srcPartnerLinkEprSelector.getItemCount()>0) {
            getParentPanel().setChanged();
          }
          else {
            getParentPanel().setChangedAndValidate();
          }
        }
      }
    });
    topPanel.add(srcPartnerLinkNameSelector);
    
    topPanel.add(new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Endpoint")));
    topPanel.add(srcPartnerLinkEprSelector);
    this.add(topPanel, BorderLayout.NORTH);
    
    //////
    // center content: show serviceref of selected partnerlink 
    
    JPanel valuePanel = new JPanel(new BorderLayout());
    valuePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
    valuePanelScrollPane = new JScrollPane();
    valuePanelScrollPane.getViewport().setBackground(Colors.backgroundColor);
    valuePanelScrollPane.setRowHeaderView(null);
    valuePanelScrollPane.setColumnHeaderView(null);
    valuePanel.add(valuePanelScrollPane, BorderLayout.CENTER);

    // add label and use same layout (left etc.) as in top panel to get nice padding/alignment
    JPanel valueLabelPanel = new JPanel(new BorderLayout());
    JLabel valueLabel = new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Value"));
    valueLabelPanel.add(valueLabel, BorderLayout.NORTH);
    // Width of the top panel's label column. The right inset below pads the Value label out to
    // that width plus 5 pixels so the value area lines up with the combo boxes, e.g. a divider of
    // 120 and a label 40 wide give an inset of 85.
    int topPanelFirstColWidth = ((PropertyLayout)topPanel.getLayout()).computeDivider(topPanel.getComponents());
    valueLabelPanel.setBorder(BorderFactory.createEmptyBorder(
        5, 
        0, 
        0, 
        topPanelFirstColWidth-valueLabel.getPreferredSize().width+5));
    this.add(valueLabelPanel, BorderLayout.WEST);
    
    this.add(valuePanel, BorderLayout.CENTER);
    
    srcPartnerLinkEprSelector.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange()==ItemEvent.SELECTED) {
          // Cleared first so an endpoint without a service reference, or one that fails to load,
          // shows an empty area.
          valuePanelScrollPane.setViewportView(null);
          
          String partnerLinkName = (String) srcPartnerLinkNameSelector.getSelectedItem();
          WorkflowPartnerLink partnerLink = getAssignmentParams().getWorkflow().getPartnerLink(partnerLinkName);
          if (partnerLink!=null) {
            PartnerLinkEndpoint endpoint = null;
            // Matched against the localized labels because the role box holds zero, one or two
            // entries depending on the partner link.
            if (BasePanel.getLangString(LANGKEY_EPR_PARTNERROLE).equals(srcPartnerLinkEprSelector.getSelectedItem())) {
              endpoint = partnerLink.getInvokedEndpoint();
            }
            else if (BasePanel.getLangString(LANGKEY_EPR_MYROLE).equals(srcPartnerLinkEprSelector.getSelectedItem())) {
              endpoint = partnerLink.getProvidedEndpoint();
            }
            
            if (endpoint!=null) {
              try {
                Document serviceRefDoc = endpoint.getServiceRef();
                if (serviceRefDoc!=null) {
                  XmlTree xmlTree = new XmlTree("", serviceRefDoc);
                  // Opens the tree by fixed row indexes before it is shown.
                  xmlTree.expandRow(0);
                  xmlTree.expandRow(1);
                  xmlTree.expandRow(4);
                  valuePanelScrollPane.setViewportView(xmlTree);
                }
              } catch (Exception ex) { 
                Tracer.debug("Exception while creating service ref", ex);
              }
            }
          }
          
          // Revalidate so the scroll pane lays out its new view, then mark the assignment changed
          // and rerun validation.
          FromPartnerLinkPanel.this.revalidate();
          FromPartnerLinkPanel.this.getParentPanel().setChangedAndValidate();
        }
      }
    });
    
  }

  @Override
  public void clearData() {
    fromPL = null;
    // Keeps the placeholder at index 0 exactly once and selects it; an empty name list stays
    // empty, so validation reports that no partner link exists.
    if (srcPartnerLinkNameSelector.getItemCount() > 0) {
      if (!pleaseChooseString.equals(srcPartnerLinkNameSelector.getItemAt(0))) {
        srcPartnerLinkNameSelector.insertItemAt(pleaseChooseString, 0);
      }
      srcPartnerLinkNameSelector.setSelectedIndex(0);
    }
    // Emptied here as well, since selecting index 0 only fires the name handler when the selection
    // actually changes.
    srcPartnerLinkEprSelector.removeAllItems();
    valuePanelScrollPane.setViewportView(null);
  }

  @Override
  public I_SingleAssignment.From getCurrentFromData() {
    // Anything other than the partner-role label, including an empty role box, maps to myRole.
    FromPartnerLink.EndpointReferenceValue eprValue = 
      FromPartnerLink.EndpointReferenceValue.myRole;
    if (BasePanel.getLangString(LANGKEY_EPR_PARTNERROLE).equals(srcPartnerLinkEprSelector.getSelectedItem())) {
      eprValue = FromPartnerLink.EndpointReferenceValue.partnerRole;
    }
    
    if (fromPL != null) {
      fromPL.setPartnerLink(
        (String) srcPartnerLinkNameSelector.getSelectedItem());
      fromPL.setEndpointReference(eprValue);
    } else {
      fromPL = new FromPartnerLink(
        (String) srcPartnerLinkNameSelector.getSelectedItem(), eprValue);
    }
    
    return fromPL;
  }

  @Override
  public void showData(I_SingleAssignment.From from) {
    fromPL = (FromPartnerLink) from;
    
    // Drop the placeholder before selecting the stored name so it does not stay in the list as a
    // choice; on an empty list getItemAt returns null and this is skipped.
    if (pleaseChooseString.equals(srcPartnerLinkNameSelector.getItemAt(0))) {
      srcPartnerLinkNameSelector.removeItemAt(0);
    }
    // A changed selection fires the name handler, which refills the role box for this partner
    // link; the role selection below depends on that.
    srcPartnerLinkNameSelector.setSelectedItem(fromPL.getPartnerLink());

    // If the stored name is not among the items, the selection stays null or on another entry,
    // meaning the workflow no longer defines this partner link.
    if (srcPartnerLinkNameSelector.getSelectedItem() == null
        || !srcPartnerLinkNameSelector.getSelectedItem().equals(fromPL.getPartnerLink())) {
      // An editable JComboBox accepts a value outside its list, so the stored name is shown for
      // read-only viewing, and the role box is given just the stored role.
      if (getParentPanel().isReadOnly()) {
        srcPartnerLinkNameSelector.setEditable(true);
        srcPartnerLinkNameSelector.setSelectedItem(fromPL.getPartnerLink());
        srcPartnerLinkNameSelector.setEditable(false);
        srcPartnerLinkEprSelector.removeAllItems();
        if (fromPL.getEndpointReference()==FromPartnerLink.EndpointReferenceValue.partnerRole) {
          srcPartnerLinkEprSelector.addItem(BasePanel.getLangString(LANGKEY_EPR_PARTNERROLE));
        }
        else if (fromPL.getEndpointReference()==FromPartnerLink.EndpointReferenceValue.myRole) {
          srcPartnerLinkEprSelector.addItem(BasePanel.getLangString(LANGKEY_EPR_MYROLE));
        }
      } else {
        // When editable, fall back to the placeholder so the user has to pick an existing partner
        // link.
        if (srcPartnerLinkNameSelector.getItemCount() > 0) {
          srcPartnerLinkNameSelector.insertItemAt(pleaseChooseString, 0);
          srcPartnerLinkNameSelector.setSelectedIndex(0);
        }
      }
      addShowDataError(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.PartnerLinkUndef", new String[] {fromPL.getPartnerLink()}),
                       srcPartnerLinkNameSelector);
    }
    // set EPR dropdown according to assignmentsource values
    if (fromPL.getEndpointReference()==FromPartnerLink.EndpointReferenceValue.partnerRole) {
      // setSelectedItem leaves the selection unchanged when the label is not in the list, so
      // comparing afterwards detects the missing endpoint.
      srcPartnerLinkEprSelector.setSelectedItem(BasePanel.getLangString(LANGKEY_EPR_PARTNERROLE));
      if (!BasePanel.getLangString(LANGKEY_EPR_PARTNERROLE).equals(srcPartnerLinkEprSelector.getSelectedItem())) {
        // endpoint ref no longer exists in properties
        addShowDataError(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.PartnerEndpointUndef", new String[]{fromPL.getPartnerLink()}), 
            srcPartnerLinkEprSelector);
      }
    }
    else if (fromPL.getEndpointReference()==FromPartnerLink.EndpointReferenceValue.myRole) {
      srcPartnerLinkEprSelector.setSelectedItem(BasePanel.getLangString(LANGKEY_EPR_MYROLE));
      if (!BasePanel.getLangString(LANGKEY_EPR_MYROLE).equals(srcPartnerLinkEprSelector.getSelectedItem())) {
        // endpoint ref no longer exists in properties
        addShowDataError(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.LocalEndpointUndef", new String[]{fromPL.getPartnerLink()}),
            srcPartnerLinkEprSelector);
      }
    }
    
  }

  @Override
  public void setReadOnly() {
    // Only the combo boxes are disabled; the service reference tree is display-only already.
    srcPartnerLinkNameSelector.setEnabled(false);
    srcPartnerLinkEprSelector.setEnabled(false);
  }

  @Override
  public String getInvalidPanelDataErrorMsg() {
    String errorMsg = null;
    // Checks run in order: no partner links at all, then no real choice (null, empty or the
    // placeholder), then a chosen link with no endpoints. Null means the panel is valid.
    if (srcPartnerLinkNameSelector.getItemCount()==0) {
      errorMsg = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.SrcNoPartnerLinkExists");
    }
    else if (srcPartnerLinkNameSelector.getSelectedItem()==null||
             srcPartnerLinkNameSelector.getSelectedItem().toString().isEmpty() ||
             pleaseChooseString.equals(srcPartnerLinkNameSelector.getSelectedItem())) {
      errorMsg = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.ChooseSrcPartnerLink");
    }
    else if (srcPartnerLinkEprSelector.getItemCount()==0){
      errorMsg = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.SrcPartnerLinkHasNoEndpoints");
    }
    return errorMsg;
  }


  @Override
  public QName getSchemaBaseType() {
    // Reported as any-element because the value is the endpoint's service reference XML.
    return XsdConstants.QNAME_IS_ANYELEMENT;
  }

}
