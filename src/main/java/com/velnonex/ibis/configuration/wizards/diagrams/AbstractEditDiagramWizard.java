/*
 * Builds a Swing wizard that edits an existing workflow diagram's properties, with a white
 * left-hand column showing the diagram icon and type name above a titled navigation list.
 * initializeAndOpenWizard runs in a fixed order: it fills the header labels, registers the general
 * settings panel, chains the subclass's follow-up panel, and then shows the dialog. The panels
 * read and write a shared WorkflowDialogModel. Only after the dialog reports finished does
 * wizardFinished copy the model's values back into the I_Workflow it carries. Subclasses supply
 * the icon path, the type name and the panel that follows the general settings panel.
 */
package com.velnonex.ibis.configuration.wizards.diagrams;

import com.velnonex.ibis.configuration.ui.border.ComponentTitledBorder;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSpacer;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.ui.wizard.WizardNavigationComponent;
import com.velnonex.ibis.configuration.ui.wizard.WizardNavigationList;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.DiagramGeneralWizardPanel;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.DiagramMetadataWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowGroup;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;

/**
 * Abstract base class for an edit diagram wizard.
 *
 */
public abstract class AbstractEditDiagramWizard extends DefaultWizard
{
   /**
    * Created by createLeftNorthPanel and filled later by setDiagramNameAndIcon, so the left side
    * must be built before the wizard is initialized.
    */
   private JLabel diagramImageIconLabel;
   private MultilineLabel diagramNameLabel;
   /**
    * Shared by every panel this class creates and read back by wizardFinished.
    */
   private WorkflowDialogModel workflowDialogModel;

   /**
    * Created lazily on first initialization and reused, so repeated initialization keeps the same
    * general panel instance.
    */
   private DiagramGeneralWizardPanel generalWizardPanel;
   /**
    * Stays false unless setUseDefaultWorkflowType is called before initializeAndOpenWizard, and it
    * decides whether the workflow type can be chosen on the general panel.
    */
   private boolean defaultWorkflowTypeUsed = false;

   protected AbstractEditDiagramWizard(WorkflowDialogModel model)
   {
      this(WizardMode.EDIT, model);
   }

   protected AbstractEditDiagramWizard(WizardMode mode, WorkflowDialogModel model)
   {
      super(mode);
      this.workflowDialogModel = model;
   }

   public void setUseDefaultWorkflowType(boolean defaultWorkflowTypeUsed)
   {
      this.defaultWorkflowTypeUsed = defaultWorkflowTypeUsed;
   }

   /**
    * The order matters: loadWizard gives focus to generalWizardPanel, and
    * initializeNextWizardPanels links panels by its ID, so the first panel must exist before
    * either step runs.
    */
   public void initializeAndOpenWizard()
   {
      setDiagramNameAndIcon();
      initializeFirstWizardPanel();
      initializeNextWizardPanels();
      loadWizard(getWizardTitle());
   }

   /**
    * Depends on both header labels already existing. A missing icon leaves the label without an
    * image, but the type name is always set.
    */
   protected void setDiagramNameAndIcon()
   {
      ImageIcon icon = getImageIcon();
      if (icon != null)
      {
         diagramImageIconLabel.setIcon(icon);
      }
      diagramNameLabel.setText(getDiagramTypName());
   }

   private void initializeFirstWizardPanel()
   {
      if (generalWizardPanel == null)
      {
         generalWizardPanel = getGeneralSettingsPanel();
      }
      // If a panel with the same ID is already in the deck, nothing is added again.
      addPanelIfNeeded(generalWizardPanel);
      generalWizardPanel.getGeneralSettingsPanel().setWorkflowTypeSelectionEnabled(defaultWorkflowTypeUsed);
   }

   /**
    * Builds two chains. The main chain runs from the general panel to the subclass panel, or ends
    * at finish if there is none. A separate sequence group always gets registered, headed by the
    * metadata panel or by null when there is no metadata panel.
    */
   protected void initializeNextWizardPanels()
   {
      AbstractDiagramWizardPanel nextPanel = getNextPanelAfterGeneralSettingsPanel();
      if (nextPanel != null)
      {
         // Takes the returned instance because an earlier panel with the same ID wins over the
         // freshly created one.
         nextPanel = addPanelIfNeeded(nextPanel);
         getManager().setNext(generalWizardPanel.getPanelID(), nextPanel.getPanelID());
         nextPanel.registerNextPanelsIfNeeded();
      }
      else
      {
         // All sequences finished (no further panels available) => finish-button can be pushed:
         getManager().setNextFinish(generalWizardPanel.getPanelID());
      }

      DiagramMetadataWizardPanel metadataPanel = getMetadataPanel();
      // The group is registered even when it ends up empty, so the manager always knows this name.
      String metadataSequenceGroupName = "metadataSequenceGroup";
      getManager().addSequenceGroup(metadataSequenceGroupName);
      if (metadataPanel != null)
      {
         addPanelIfNeeded(metadataPanel);
         getManager().setFirstPanelOfSequenceGroup(metadataSequenceGroupName, metadataPanel.getPanelID());
      }
      else
      {
         // No further panels available in this sequence group => finish-button can be pushed:
         getManager().setFirstPanelOfSequenceGroup(metadataSequenceGroupName, null);
      }
   }

   /**
    * Looks the panel up by its ID in the deck and returns the component already there, so a second
    * registration with the same ID yields the first instance. Example: if two calls pass panels
    * with ID "x", the second call gets back the first panel.
    */
   private AbstractDiagramWizardPanel addPanelIfNeeded(AbstractDiagramWizardPanel panel)
   {
      Component alreadyAddedPanel = getDeck().getAddedPanel(panel.getPanelID());
      if (alreadyAddedPanel != null)
      {
         return (AbstractDiagramWizardPanel) alreadyAddedPanel;
      }
      addPanel(panel.getPanelID(), panel);
      return panel;
   }

   @Override
   protected WizardNavigationComponent createWizardNavigationComponent()
   {
      return new WizardNavigationList(this);
   }

   protected DiagramMetadataWizardPanel getMetadataPanel()
   {
      return new DiagramMetadataWizardPanel(getWorkflowModel());
   }

   protected DiagramGeneralWizardPanel getGeneralSettingsPanel()
   {
      return new DiagramGeneralWizardPanel(getWorkflowModel());
   }

   public WorkflowDialogModel getWorkflowModel()
   {
      return workflowDialogModel;
   }

   protected String getDiagramType()
   {
      return getWorkflowModel().getWorkflowType();
   }

   protected abstract AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel();

   /**
    * showAsDialog is followed by a finished() check, so cancelling leaves the workflow untouched
    * and only a finished run writes back through wizardFinished.
    */
   private void loadWizard(String title)
   {
      setShowWizardTitlePanel(false);
      setFirst();
      // optimized usability: request the focus to text field of generalWizardPanel
      ComponentUtils.requestFocus(generalWizardPanel.getFirstFocusComponent());
      // Fixed preferred dialog size of 705 by 525 pixels.
      setPreferredSize(new Dimension(705, 525));
      showAsDialog(title);
      if (finished())
      {
         wizardFinished();
      }
   }

   /**
    * Copies the model into the workflow it wraps. With no workflow in the model, nothing happens.
    */
   protected void wizardFinished()
   {
      // Update model which is injected in given workflow.
      WorkflowDialogModel model = getWorkflowModel();
      I_Workflow workflow = model.getWorkflow();
      if (workflow != null)
      {
         // A workflow whose status is "new" stays "new"; any other status, including null, becomes
         // "modified".
         if ("new".equals(workflow.getStatus()))
         {
            workflow.setStatus("new");
         }
         else
         {
            workflow.setStatus("modified");
         }
         // Only copy mode takes over the name, both the default-language name and all its
         // translations.
         if (isModeCopy())
         {
             workflow.setName(model.getWorkflowName().getDefaultLanguageText());
             workflow.getTranslatableName().setValues(model.getWorkflowName());
         }
         // The group takes its default text from the model but its type from the workflow itself,
         // and its extra language texts are copied separately.
         DefaultWorkflowGroup group = new DefaultWorkflowGroup(model.getWorkflowGroup().getDefaultLanguageText(), workflow.getType());
         group.getTranslatableName().setAdditionalLanguageTexts(model.getWorkflowGroup().getAdditionalLanguagesAsMapProperty());
         workflow.setGroup(group);
         workflow.setResponsibleForDiagram(model.getResponsible());
         workflow.getTranslatableComment().setValues(model.getComment(), true);

         // Clearing first means the result holds only the model's metadata, whatever setProperties
         // does with keys that already exist.
         workflow.getMetadata().clear();
         workflow.getMetadata().setProperties(model.getMetadata());
      }
   }

   @Override
   protected Component createLeftSideComponent()
   {
      JPanel leftPanel = new JPanel(new BorderLayout());
      leftPanel.add(createLeftNorthPanel(), BorderLayout.NORTH);
      leftPanel.add(createLeftMiddlePanel(), BorderLayout.CENTER);

      Component southPanel = getSouthPanel();
      if (southPanel != null)
      {
         leftPanel.add(southPanel, BorderLayout.SOUTH);
      }
      return leftPanel;
   }

   private Component createLeftNorthPanel()
   {
      diagramImageIconLabel = new JLabel();
      // Anonymous subclass that enforces a minimum preferred width of 105 pixels. Example: a
      // preferred size of 80x20 becomes 105x20, while 120x20 is returned as is.
      diagramNameLabel = new MultilineLabel()
      {
         @Override
         public Dimension getPreferredSize()
         {
            Dimension preferredSize = super.getPreferredSize();
            if (preferredSize.width < 105)
            {
               return new Dimension(105, preferredSize.height);
            }
            return preferredSize;
         }
      };
      diagramNameLabel.setAlignmentY(0.5f);
      diagramNameLabel.setFont(UIManager.getFont("TitledBorder.font"));
      diagramNameLabel.setBackground(Color.WHITE);
      JPanel leftNorthPanel = DialogPanel.createRow(new DlgCellFixed(diagramImageIconLabel), new DlgCellSpacer(), new DlgCellFilled(diagramNameLabel));
      leftNorthPanel.setBackground(Color.WHITE);
      leftNorthPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      return leftNorthPanel;
   }

   private Component createLeftMiddlePanel()
   {
      // Overrides how the group's title component is framed: the title gets a white background,
      // and an inner empty border adds 5 pixels of padding above and below.
      DialogGroupPanel leftMiddleContentPanel = new DialogGroupPanel(BasePanel.getLangString("Properties"), new BorderLayout())
      {
         @Override
         public void setBorderWithComponent(Component component, boolean borderLineVisible)
         {
            ComponentTitledBorder border = new ComponentTitledBorder(component, this);
            // set white component background
            component.setBackground(Color.WHITE);
            border.setBorderLineVisible(borderLineVisible);
            setBorder(new CompoundBorder(border, BorderFactory.createEmptyBorder(5, 0, 5, 0)));
         }
      };
      leftMiddleContentPanel.setBackground(Color.WHITE);

      // The cast requires the navigation component to be a JList; a
      // createWizardNavigationComponent override returning another type would throw
      // ClassCastException here.
      JList navigationList = (JList) getNavigationComponent();
      JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(navigationList);
      scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      leftMiddleContentPanel.add(scrollPane, BorderLayout.CENTER);

      JPanel leftMiddlePanel = new JPanel(new BorderLayout());
      leftMiddlePanel.setBackground(Color.WHITE);
      leftMiddlePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      leftMiddlePanel.add(leftMiddleContentPanel, BorderLayout.CENTER);

      return leftMiddlePanel;
   }

   /**
    * Hook for subclasses; null leaves the south area of the left panel empty.
    */
   protected Component getSouthPanel()
   {
      return null;
   }

   @Override
   public String getWizardTitle()
   {
      // The title text uses the default-language workflow name as its single argument.
      return BasePanel.getLangString("EditWorkflowTitle", new String[]{getWorkflowModel().getWorkflowName().getDefaultLanguageText()});
   }

   private ImageIcon getImageIcon()
   {
      // An unset path yields no icon; otherwise the image is scaled to 40 by 40 pixels.
      if (StringUtil.isSet(getImageIconPath()))
      {
         return ImageServer.getInstance().getScaledImageIcon(getImageIconPath(), 40, 40);
      }
      return null;
   }

   public abstract String getImageIconPath();

   public abstract String getDiagramTypName();
}
