/*
 * Lets the user edit a UMLAssociation's type, name and comment, plus the settings of its start and
 * end sides, in three tabs. The constructor builds the widgets and then copies the association's
 * values into them. validateDialog copies the values back into the same association object and
 * never rejects input. Each side uses its own AssociationPanel, which reads from and writes to a
 * UMLAssociation.SideSettings through setFieldValuesFrom and setFieldValuesTo. The widget fields
 * are assigned only while the input pane is built, so any use of them depends on buildDialog
 * having run first.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.ui.GridBagConstraintsFactory;
import com.velnonex.ibis.configuration.ui.LangStringComboBoxRenderer;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.Visibilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AssociationEditDialog extends AbstractDialog {
  /**
   * Fixed choices for each side panel's multiplicity box. setFieldValuesFrom makes that box
   * editable before selecting, so a stored value outside these four can still be shown and kept.
   */
  public static final String[] MULTIPLICITIES = {"1", "1..*", "0..1", "*"};
  
  
  /**
   * Initializes the dialog
   * @param parent Parent component.
   * @param umlAssociation The association to edit.
   */
  public AssociationEditDialog(Component parent, UMLAssociation umlAssociation) {
    // The dialog is owned by the frame found from parent, not by parent itself.
    super(getTopParentFrame(parent));
    this.umlAssociation = umlAssociation;
    // Must come before the lines below, because associationType, associationName,
    // associationComment and both side panels are null until the input pane has been built.
    buildDialog();
    associationType.setSelectedItem(umlAssociation.getType());
    associationName.setTranslatableText(new TranslatableText(umlAssociation.getTranslatableName()));
    associationComment.setTranslatableText(new TranslatableText(umlAssociation.getTranslatableComment()));
    // If the association holds no SideSettings for a side, that tab keeps its empty defaults,
    // because setFieldValuesFrom returns early on null.
    associationStart.setFieldValuesFrom(umlAssociation.getStartSettings());
    associationEnd.setFieldValuesFrom(umlAssociation.getEndSettings());
  }

  /**
   * inherited
   */
  @Override
  protected String getDialogTitle() {
    return getLangString("ConstraintsDiagram.association.dialog.title");
  }

  /**
   * no description needed!
   */
  @Override
  protected String getDialogDescription() {
    return null;
  }

  /**
   * inherited
   */
  @Override
  protected JComponent getFirstFocusComponent() {
    return associationName;
  }

  /**
   * inherited
   */
  @Override
  protected boolean validateDialog() {
    // This is the commit step: every edited value is written into the association passed to the
    // constructor, and true is returned unconditionally.
    umlAssociation.setTranslatableName(associationName.getTranslatableText());
    umlAssociation.setTranslatableComment(associationComment.getTranslatableText());
    // The cast holds because the type box is non-editable and filled only with the three type
    // strings.
    umlAssociation.setType((String)associationType.getSelectedItem());
    // Unlike setFieldValuesFrom, setFieldValuesTo has no null check, so getStartSettings and
    // getEndSettings must return non-null objects here.
    associationStart.setFieldValuesTo(umlAssociation.getStartSettings());
    associationEnd.setFieldValuesTo(umlAssociation.getEndSettings());
    return true;
  }

  @Override
  protected JComponent createInputPane() {
    // The base tab comes first, followed by the start and end tabs.
    IBISJTabbedPane tabbedPane = IBISComponentFactory.createTabbedPane().withName("Associations");
    tabbedPane.addTab(getLangString("ConstraintsDiagram.association.dialog.tab.base"), createTabAssociationBase());
    // The side panels are created and stored inline while their tabs are added, so
    // associationStart and associationEnd exist only after this method has run.
    tabbedPane.addTab(getLangString("ConstraintsDiagram.association.dialog.tab.start"), associationStart = new AssociationPanel());
    tabbedPane.addTab(getLangString("ConstraintsDiagram.association.dialog.tab.end"), associationEnd = new AssociationPanel());
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(INPUT_PANE_BORDER);
    panel.add(tabbedPane, BorderLayout.CENTER);
    return panel;
  }
  
  /**
   * Builds a three-row grid, with labels in column 0 and inputs in column 1. Only the comment row
   * has vertical weight 1.0, so it takes all extra height when the dialog grows.
   */
  private JPanel createTabAssociationBase() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(INPUT_PANE_BORDER);
    
    // The stored items are the raw strings association, aggregation and composition, and
    // validateDialog passes one of these to setType. The renderer only changes how they are
    // displayed.
    associationType = (IBISJComboBox) IBISComponentFactory.createComboBox(Arrays.asList("association", "aggregation", "composition")).withName("AssociationType");
    associationType.setRenderer(new LangStringComboBoxRenderer("AssociationType."));
    // Non-editable, so the constructor's setSelectedItem cannot select a type outside these three,
    // and no other string can reach setType.
    associationType.setEditable(false);
    panel.add(new JLabel(getLangString("ConstraintsDiagram.association.dialog.panel.type")),
        GridBagConstraintsFactory.create(0, 0, GridBagConstraints.CENTER));
    panel.add(associationType, GridBagConstraintsFactory.create(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
        5, 5));
    
    panel.add(new JLabel(getLangString("ConstraintsDiagram.association.dialog.panel.name")),
        GridBagConstraintsFactory.create(1, 0, GridBagConstraints.CENTER));
    // Starts with empty text. The constructor replaces it with the association's name once the
    // dialog is built.
    associationName = IBISComponentFactory.createTranslatableTextField(new TranslatableText(""),0).withName("AssociationName");    
    panel.add(associationName,
        GridBagConstraintsFactory.create(1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
            5, 5));
    
    panel.add(new JLabel(getLangString("ConstraintsDiagram.association.dialog.panel.description")),
        GridBagConstraintsFactory.create(2, 0, GridBagConstraints.NORTH));
    associationComment = IBISComponentFactory.createTranslatableTextArea(new TranslatableText(""),5,35).withName("AssociationComment");
    
    panel.add(associationComment, GridBagConstraintsFactory.create(2, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER,
        5, 5));
    
    return panel;
  }

  /**
   * The panel for one end of the association, used twice: once for the start side and once for the
   * end side. Its widgets are read and written only through setFieldValuesFrom and
   * setFieldValuesTo.
   */
  private static class AssociationPanel extends JPanel {
    private final IBISTranslatableTextField name;
    private final IBISTranslatableTextArea comment;
    private final IBISJTextArea initialValue;
    private final IBISJComboBox multiplicity;
    private final IBISJComboBox visibility;
    private final IBISJComboBox arrangement;
    protected IBISJCheckBox modifierStatic;
    protected IBISJCheckBox modifierNavigable;
    
    /**
     * Labels go in column 0 and inputs in column 1. The comment row gets vertical weight 0.4, so
     * it takes the extra height. The two modifier check boxes share the label on row 5, with the
     * second one alone on row 6.
     */
    public AssociationPanel() {
      setLayout(new GridBagLayout());
      setBorder(AbstractDialog.INPUT_PANE_BORDER);
      
      add(new JLabel(BasePanel.getLangString("ConstraintsDiagram.association.dialog.panel.name")),
          GridBagConstraintsFactory.create(0, 0, GridBagConstraints.CENTER));
      name = IBISComponentFactory.createTranslatableTextField(new TranslatableText(""), 0).withName("Name");
      
      add(name,
          GridBagConstraintsFactory.create(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
              5, 5));
      
      add(new JLabel(BasePanel.getLangString("ConstraintsDiagram.association.dialog.panel.description")),
          GridBagConstraintsFactory.create(1, 0, GridBagConstraints.NORTH));
      comment = IBISComponentFactory.createTranslatableTextArea(new TranslatableText(""), 5, 35).withName("Comment");
      
      add(comment,
          GridBagConstraintsFactory.create(1, 1, 1.0, 0.4, GridBagConstraints.BOTH, GridBagConstraints.NORTH, 5, 5));
      
      add(new JLabel(BasePanel.getLangString("ConstraintsDiagram.association.dialog.panel.visibility")),
          GridBagConstraintsFactory.create(2, 0, GridBagConstraints.CENTER));
      visibility = (IBISJComboBox) IBISComponentFactory.createComboBox(Visibilities.ALL).withName("Visibility");
      add(visibility,
          GridBagConstraintsFactory.create(2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 5, 5));
      
      add(new JLabel(BasePanel.getLangString("ConstraintsDiagram.association.dialog.panel.arrangement")),
          GridBagConstraintsFactory.create(3, 0, GridBagConstraints.CENTER));
      arrangement = (IBISJComboBox) IBISComponentFactory.createComboBox(UMLAssociation.ARRANGEMENTS).withName("Arrangement");
      add(arrangement,
          GridBagConstraintsFactory.create(3, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 5, 5));
      
      add(new JLabel(BasePanel.getLangString("ConstraintsDiagram.association.dialog.panel.multiplicity")),
          GridBagConstraintsFactory.create(4, 0, GridBagConstraints.CENTER));
      multiplicity = (IBISJComboBox) IBISComponentFactory.createComboBox(MULTIPLICITIES).withName("Multiplicity");
      add(multiplicity,
          GridBagConstraintsFactory.create(4, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 5, 5));
      
      add(new JLabel(BasePanel.getLangString("ConstraintsDiagram.association.dialog.panel.modifier")),
          GridBagConstraintsFactory.create(5, 0, GridBagConstraints.CENTER));
      modifierStatic = IBISComponentFactory.createCheckBox("static").withName("StaticModifier");
      add(modifierStatic,
          GridBagConstraintsFactory.create(5, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 2, 0));
      modifierNavigable = IBISComponentFactory.createCheckBox("navigability").withName("NavigableModifier");
      add(modifierNavigable,
          GridBagConstraintsFactory.create(6, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 2, 0));
      
      add(new JLabel(BasePanel.getLangString("ConstraintsDiagram.association.dialog.panel.initialValue")),
          GridBagConstraintsFactory.create(8, 0, GridBagConstraints.NORTH));
      // The initial-value area is assigned inside the call and added wrapped in a scroll pane, so
      // the field refers to the text area, not the scroll pane.
      add(ScrollPaneFactory.createScrollPane((initialValue = IBISComponentFactory.createTabTextArea(2, 35).withName("InitialValue"))),
          GridBagConstraintsFactory.create(8, 1, 1.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.NORTH, 5, 5));
    }
    
    /**
     * Copies one side's stored values into the widgets. A null argument leaves every widget as it
     * was.
     */
    public void setFieldValuesFrom(final UMLAssociation.SideSettings properties) {
      if (properties == null) {
        return;
      }
      name.setTranslatableText(new TranslatableText(properties.getTranslatableName()));
      comment.setTranslatableText(new TranslatableText(properties.getTranslatableComment()));
      initialValue.setText(properties.getInitialValue());
      // Made editable before selecting, because Swing's setSelectedItem ignores a value missing
      // from the list unless the box is editable. For example, a stored "0..5" would otherwise
      // leave the previous selection. The box stays editable afterwards.
      multiplicity.setEditable(true);
      multiplicity.setSelectedItem(properties.getMultiplicity());
      visibility.setSelectedItem(properties.getVisibility());
      arrangement.setSelectedItem(properties.getArrangement());
      modifierStatic.setSelected(properties.isStaticModifier());
      modifierNavigable.setSelected(properties.isNavigableModifier());
    }

    /**
     * The reverse of setFieldValuesFrom: every widget value is written into the given settings.
     * The argument must not be null.
     */
    public void setFieldValuesTo(final UMLAssociation.SideSettings sideSettings) {
      sideSettings.setTranslatableName(name.getTranslatableText());
      sideSettings.setTranslatableComment(comment.getTranslatableText());
      sideSettings.setInitialValue(initialValue.getText());
      sideSettings.setMultiplicity((String) multiplicity.getSelectedItem());
      sideSettings.setVisibility((String) visibility.getSelectedItem());
      sideSettings.setArrangement((String) arrangement.getSelectedItem());
      sideSettings.setStaticModifier(modifierStatic.isSelected());
      sideSettings.setNavigableModifier(modifierNavigable.isSelected());
    }
  }
  
  /** inherited */
  @Override
  public String getComponentName() {
    // AssociationViewDialog overrides this with its own name.
    return "AssociationEdit";
  }
  
  //The UMLAssociation, this dialog is for.
  protected final UMLAssociation umlAssociation;
  //Widgets
  protected IBISJComboBox associationType;
  /**
   * Assigned in createTabAssociationBase. These fields and the side panels are protected so
   * AssociationViewDialog can disable them after construction.
   */
  protected IBISTranslatableTextField associationName;
  protected IBISTranslatableTextArea associationComment;
  
  protected AssociationPanel associationStart;
  protected AssociationPanel associationEnd;

}
