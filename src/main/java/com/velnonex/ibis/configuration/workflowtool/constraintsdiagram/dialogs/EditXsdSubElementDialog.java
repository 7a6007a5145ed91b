/*
 * A dialog edits one sub-element row of an XSD type. The row is either a reference to a top-level
 * element, or a named element whose type is a top-level type, an inline complex type or an inline
 * simple type. The row also holds min and max occurrence and a composition code. The constructor
 * builds the widgets, enables the composition radios according to the parent's composition, then
 * copies the row into the widgets with setData. validateDialog checks the input, and saveChanges
 * writes it back into the row object it was given (or a fresh one), creating inline type
 * declarations in the XSD document when needed.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.google.re2j.Pattern;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.configuration.utils.xsdtree.BrowsableXsdElementSelectionComponent;
import com.velnonex.ibis.configuration.utils.xsdtree.BrowsableXsdTypeSelectionComponent;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.dom4j.Element;

public class EditXsdSubElementDialog extends AbstractDialog
{
  private static final long serialVersionUID = 1L;
  private IBISJTextField nameField;
  private IBISJTextField minOccursField;
  private IBISJTextField maxOccursField;

  private BrowsableXsdElementSelectionComponent referenceComponent;
  private IBISJRadioButton elementUseTopLevelTypeButton;
  private IBISJRadioButton elementUseInnerComplexTypeButton;
  private IBISJRadioButton elementUseInnerSimpleTypeButton;

  private BrowsableXsdTypeSelectionComponent elementTypeComponent;
  private IBISJRadioButton useElementReferenceButton;
  private IBISJRadioButton useNameTypeButton;

  private final XsdSubElementsTableRow xsdElementAttribute;
  private final XsdDocument xsdDocument;
  private IBISJRadioButton xsChoice;
  private IBISJRadioButton xsSequence;
  protected int selectedCompositionType;// 12 - choice, 11 - sequence
  /**
   * Composition code of the enclosing type; only 11 or 12 enable the composition radio buttons of
   * this dialog.
   */
  protected int parentCompositionType;

  /**
   * Checks maxOccurs: a run of decimal digits or a single "*" for unbounded. matches() needs the
   * whole text to match, so "", "1*" and "-1" are rejected.
   */
  private static final Pattern ALLOW_DIGITS_OR_ASTERISK_PATTERN = Pattern.compile("(\\d+)|\\*");
  /**
   * Checks minOccurs, which has no unbounded form, so only a non-empty run of digits passes.
   */
  private static final Pattern ALLOW_ONLY_DIGITS_PATTERN = Pattern.compile("\\d+");

  /**
   * Used for a new sub-element: the null row makes the main constructor start from an empty row.
   */
  public EditXsdSubElementDialog(Component parent, XsdDocument xsdDocument, int parentComposition)
  {
    this(parent, xsdDocument, null, parentComposition);
  }

  public EditXsdSubElementDialog(Component parent, XsdDocument xsdDocument,
      XsdSubElementsTableRow xsdElementAttribute, int parentComposition)
  {
    super(parent);
    this.parentCompositionType = parentComposition;
    this.xsdDocument = xsdDocument;

    // With no row given, saveChanges fills a fresh row and returns it, so callers always get a
    // non-null result.
    if (xsdElementAttribute == null)
    {
      this.xsdElementAttribute = new XsdSubElementsTableRow();
    }
    else
    {
      this.xsdElementAttribute = xsdElementAttribute;
    }

    // The widgets must exist before the next two calls, because both of them read and set the
    // radio buttons and fields.
    buildDialog();

    enableDisableCompositionTypes();

    setData();
  }

  /**
   * Composition is only meaningful inside a sequence (11) or choice (12) parent; for any other
   * parent code the radios stay visible but disabled.
   */
  private void enableDisableCompositionTypes()
  {
    if (parentCompositionType != 11 && parentCompositionType != 12)
    {
      xsSequence.setEnabled(false);
      xsChoice.setEnabled(false);
    }
    else
    {
      xsSequence.setEnabled(true);
      xsChoice.setEnabled(true);
    }
  }

  /**
   * A row with a reference opens in reference mode. Otherwise the type option is chosen from the
   * row's type. A null type selects top-level with the built-in string preselected, and a named
   * type selects top-level with that type. An unnamed complex type selects inline complex, and any
   * other unnamed type selects inline simple; an empty type name is what marks a type as inline.
   */
  private void setData()
  {
    if (xsdElementAttribute.getReference() != null)
    {
      useElementReferenceButton.setSelected(true);
      referenceComponent.setSelectedXsdElement(xsdElementAttribute.getReference());
    }
    else
    {
      useNameTypeButton.setSelected(true);
      nameField.setText(xsdElementAttribute.getName());

      if (xsdElementAttribute.getType() == null)
      {
        elementUseTopLevelTypeButton.setSelected(true);
        elementTypeComponent.setSelectedXsdType(XsdHelper.getBuildInType("string"));
      }
      else if (StringUtil.isSet(xsdElementAttribute.getType().getName()))
      {
        elementUseTopLevelTypeButton.setSelected(true);
        elementTypeComponent.setSelectedXsdType(xsdElementAttribute.getType());
      }
      else if (xsdElementAttribute.getType() instanceof XsdComplexType)
      {
        elementUseInnerComplexTypeButton.setSelected(true);
      }
      else
      {
        elementUseInnerSimpleTypeButton.setSelected(true);
      }

    }
    // An unbounded maxOccurs stored as -1 is shown as "*"; other values are shown as plain
    // numbers.
    minOccursField.setText("" + xsdElementAttribute.getMinOccurs());
    maxOccursField.setText(getMaxOccursValueAsString(xsdElementAttribute.getMaxOccurs()));

    // A stored code other than 11 or 12 leaves both radios unselected, and the field keeps that
    // code until the user picks one.
    selectedCompositionType = this.xsdElementAttribute.getSelectedComposition();
    if (selectedCompositionType == 11)
    {
      xsSequence.setSelected(true);
    }
    else if (selectedCompositionType == 12)
    {
      xsChoice.setSelected(true);
    }
  }

  /**
   * Builds a definition group (reference or inline name and type, plus composition) and an
   * occurrence group (min and max).
   */
  @Override
  protected JComponent createInputPane()
  {
    DialogPanel mainPanel = new DialogPanel();
    mainPanel.setBorder(INPUT_PANE_BORDER);

    useElementReferenceButton = IBISComponentFactory
        .createRadioButton(getLangString("ConstraintsDiagram.EditXsdSubElementDialog.ReferenceTo"))
        .withName("UseElementReference");
    referenceComponent = new BrowsableXsdElementSelectionComponent(xsdDocument);

    useNameTypeButton = IBISComponentFactory
        .createRadioButton(getLangString("ConstraintsDiagram.EditXsdSubElementDialog.InnerDefinition"))
        .withName("UseNameType");

    // Makes reference mode and inline-definition mode mutually exclusive.
    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(useElementReferenceButton);
    buttonGroup.add(useNameTypeButton);

    ListLayout referenceToPanelLayout = new ListLayout(ListLayout.FIX, ListLayout.FILL);
    referenceToPanelLayout.setHgap(3);
    JPanel referenceToPanel = new JPanel(referenceToPanelLayout);
    referenceToPanel.add(useElementReferenceButton);
    referenceToPanel.add(referenceComponent);

    JPanel nameTypePanelContainer = new JPanel(new BorderLayout());
    nameTypePanelContainer.add(createElementNameTypePanel(), BorderLayout.CENTER);
    // The 21-pixel left inset indents the name and type block under its radio button.
    nameTypePanelContainer.setBorder(BorderFactory.createEmptyBorder(0, 21, 0, 0));

    // Item events fire for both the deselected and the selected button, so this runs twice per
    // switch. That is harmless, because radioButtonStateChanged only reads the current selection.
    ItemListener radioButtonListener = new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        radioButtonStateChanged();
      }
    };
    useElementReferenceButton.addItemListener(radioButtonListener);
    useNameTypeButton.addItemListener(radioButtonListener);
    // The listener is attached first and every field it touches already exists here, so this call
    // applies the initial editable states; setData may later change the selection.
    useNameTypeButton.setSelected(true);

    minOccursField = IBISComponentFactory.createTextField().withName("MinOccurs");
    maxOccursField = IBISComponentFactory.createTextField().withName("MaxOccurs");

    DialogGroupPanel definitionPanel = new DialogGroupPanel(
        getLangString("ConstraintsDiagram.EditXsdSubElementDialog.ElementDefinition"));
    definitionPanel.addAsRow(referenceToPanel);
    definitionPanel.addAsRow(useNameTypeButton);
    definitionPanel.addAsRow(nameTypePanelContainer);

    // The empty label takes the first row that createRadioBtnsForComposition reserves for a
    // caption.
    definitionPanel.addAsRow(createRadioBtnsForComposition(new JLabel()));

    DialogGroupPanel occurrencePanel = new DialogGroupPanel(
        getLangString("ConstraintsDiagram.EditXsdSubElementDialog.Occurrence"));
    occurrencePanel.addAsRow("ConstraintsDiagram.EditXsdSubElementDialog.Occurrence.Min", minOccursField);
    occurrencePanel.addAsRow("ConstraintsDiagram.EditXsdSubElementDialog.Occurrence.Max", maxOccursField);

    mainPanel.addAsRow(definitionPanel);
    mainPanel.addAsRow(occurrencePanel);

    return mainPanel;
  }


  protected final int getSelectedCompositionType()
  {
    return selectedCompositionType;
  }


  protected final void setSelectedCompositionType(int selectedCompositionType)
  {
    this.selectedCompositionType = selectedCompositionType;
  }

  /**
   * The given label goes in its own row above a row holding the composition caption and the
   * sequence and choice radios, which share one button group.
   */
  public JPanel createRadioBtnsForComposition(final JLabel attributesLabel)
  {
    DialogPanel compositionPanel = new DialogPanel();
    xsChoice = IBISComponentFactory
        .createRadioButton(BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Choice"))
        .withName("ComplexType");
    xsSequence = IBISComponentFactory
        .createRadioButton(BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Sequence"))
        .withName("ComplexType");

    compositionPanel.addAsRow(attributesLabel);

    JLabel compositionTypeLabel = new JLabel(
        BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.CompositionType"));
    ButtonGroup grp = new ButtonGroup();
    grp.add(xsChoice);
    grp.add(xsSequence);
    compositionPanel.addAsRow(compositionTypeLabel, new DlgCellFixed(xsSequence), new DlgCellFixed(xsChoice));

    ItemListener compositionTypeChangeListener = new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        // Any event in which choice is not selected, including the deselect half of a switch,
        // records sequence (11). For example, moving from choice to sequence sets 11 on both
        // events.
        if (xsChoice.isSelected())
        {
          setSelectedCompositionType(12);
        }
        else
        {
          setSelectedCompositionType(11);
        }
      }
    };

    xsChoice.addItemListener(compositionTypeChangeListener);
    xsSequence.addItemListener(compositionTypeChangeListener);

    return compositionPanel;
  }

  /**
   * Builds the name field and the three type options; only the top-level option uses the type
   * chooser, which sits indented below it.
   */
  private DialogPanel createElementNameTypePanel()
  {
    DialogPanel nameTypePanel = new DialogPanel();

    nameField = IBISComponentFactory.createTextField().withName("ElementName");

    ButtonGroup group = new ButtonGroup();
    elementUseTopLevelTypeButton = IBISComponentFactory
        .createRadioButton(getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.ElementWithTopLevelType"))
        .withName("UseTopLevelType");
    elementUseInnerComplexTypeButton = IBISComponentFactory
        .createRadioButton(getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.ElementWithInnerComplexType"))
        .withName("UseInnerComplexType");
    elementUseInnerSimpleTypeButton = IBISComponentFactory
        .createRadioButton(getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.ElementWithInnerSimpleType"))
        .withName("UseInnerSimpleType");

    group.add(elementUseTopLevelTypeButton);
    group.add(elementUseInnerComplexTypeButton);
    group.add(elementUseInnerSimpleTypeButton);
    // Top-level type is the default until setData applies the row's own type.
    elementUseTopLevelTypeButton.setSelected(true);

    ItemListener buttonListener = new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        radioButtonStateChanged();
      }
    };
    elementUseTopLevelTypeButton.addItemListener(buttonListener);
    elementUseInnerComplexTypeButton.addItemListener(buttonListener);
    elementUseInnerSimpleTypeButton.addItemListener(buttonListener);

    elementTypeComponent = new BrowsableXsdTypeSelectionComponent(xsdDocument);
    JPanel elementTypeComponentContainer = new JPanel(new BorderLayout());
    elementTypeComponentContainer.add(elementTypeComponent, BorderLayout.CENTER);
    elementTypeComponentContainer.setBorder(BorderFactory.createEmptyBorder(0, 21, 0, 0));

    nameTypePanel.addAsRow("ConstraintsDiagram.EditXsdSubElementDialog.Name", nameField);
    nameTypePanel.addAsRow("ConstraintsDiagram.EditXsdSubElementDialog.Type", elementUseTopLevelTypeButton);
    nameTypePanel.addAsRow(Box.createHorizontalStrut(1), elementTypeComponentContainer);
    nameTypePanel.addAsRow(Box.createHorizontalStrut(1), elementUseInnerComplexTypeButton);
    nameTypePanel.addAsRow(Box.createHorizontalStrut(1), elementUseInnerSimpleTypeButton);

    return nameTypePanel;
  }

  /**
   * In reference mode the name field becomes read-only and the type radios are disabled. The type
   * chooser is editable only in name mode with the top-level option chosen, and the reference
   * chooser only in reference mode.
   */
  protected void radioButtonStateChanged()
  {
    nameField.setEditable(useNameTypeButton.isSelected());
    elementUseTopLevelTypeButton.setEnabled(useNameTypeButton.isSelected());
    elementUseInnerComplexTypeButton.setEnabled(useNameTypeButton.isSelected());
    elementUseInnerSimpleTypeButton.setEnabled(useNameTypeButton.isSelected());

    elementTypeComponent.setEditable(useNameTypeButton.isSelected() && elementUseTopLevelTypeButton.isSelected());
    referenceComponent.setEditable(useElementReferenceButton.isSelected());
  }

  @Override
  protected String getDialogTitle()
  {
    return getLangString("ConstraintsDiagram.EditXsdSubElementDialog.Title");
  }

  @Override
  protected String getDialogDescription()
  {
    return getLangString("ConstraintsDiagram.EditXsdSubElementDialog.Description");
  }

  @Override
  protected JComponent getFirstFocusComponent()
  {
    return nameField;
  }

  /**
   * Checks run in order and stop at the first failure, returning showError's result for the
   * offending field. The name, NCName and type checks apply only in name mode.
   */
  @Override
  protected boolean validateDialog()
  {
    if (useNameTypeButton.isSelected())
    {
      if (nameField.getText().isEmpty())
      {
        return showError(nameField, "ConstraintsDiagram.EditXsdSubElementDialog.Error.MissingName");
      }
      else if (!XmlUtil.isNCName(nameField.getText()))
      {
        return showError(nameField, "ConstraintsDiagram.EditXsdSubElementDialog.Error.InvalidChars");
      }
      else if (elementUseTopLevelTypeButton.isSelected() && elementTypeComponent.getSelectedXsdType() == null)
      {
        return showError(elementTypeComponent.getTextComponent(),
            "ConstraintsDiagram.EditXsdSubElementDialog.Error.MissingType");
      }
    }

    // The reference check is separate from the name checks because only one of the two modes can
    // be selected at a time.
    if (useElementReferenceButton.isSelected() && referenceComponent.getSelectedXsdElement() == null)
    {
      return showError(referenceComponent.getTextComponent(),
          "ConstraintsDiagram.EditXsdSubElementDialog.Error.MissingReference");
    }

    if (!ALLOW_ONLY_DIGITS_PATTERN.matches(minOccursField.getText()))
    {
      return showError(minOccursField, "ConstraintsDiagram.EditXsdSubElementDialog.Error.MinOccursInvalid");
    }

    if (!ALLOW_DIGITS_OR_ASTERISK_PATTERN.matches(maxOccursField.getText()))
    {
      return showError(maxOccursField, "ConstraintsDiagram.EditXsdSubElementDialog.Error.MaxOccursInvalid");
    }

    return true;
  }

  /**
   * Relies on validateDialog having passed, because the occurrence fields are parsed without
   * further checks. A digit string beyond int range, such as 3000000000, passes the pattern but
   * makes parseInt throw NumberFormatException.
   */
  public XsdSubElementsTableRow saveChanges()
  {
    if (useElementReferenceButton.isSelected())
    {
      // Only the reference is written here; the row's name and type keep their previous values.
      xsdElementAttribute.setReference((XsdElementTopLevel) referenceComponent.getSelectedXsdElement());
    }
    else
    {
      // Clearing the reference puts the row into name mode, which setData reads back the same way.
      xsdElementAttribute.setReference(null);
      xsdElementAttribute.setName(nameField.getText());

      if (elementUseTopLevelTypeButton.isSelected())
      {
        xsdElementAttribute.setType(elementTypeComponent.getSelectedXsdType());
      }
      else if (elementUseInnerComplexTypeButton.isSelected())
      {
        // An existing unnamed complex type is reused so its inline content is kept. A null type, a
        // simple type or a named top-level type such as one chosen earlier gets a new inline
        // complex type with sequence composition.
        if (xsdElementAttribute.getType() == null ||
            !(xsdElementAttribute.getType() instanceof XsdComplexType)
            || StringUtil.isSet(xsdElementAttribute.getType().getName()))
        {
          Element complexTypeDeclaration = XsdXmlHelper.createInlineComplexType(xsdDocument, "sequence");
          XsdComplexType xsdComplexType = XsdHelper.createComplexTypeTopLevel(complexTypeDeclaration, xsdDocument);
          xsdElementAttribute.setType(xsdComplexType);
        }
      }
      else
      {
        // Same reuse rule for simple types: only an existing unnamed simple type is kept,
        // otherwise a new inline simple type based on string is created.
        if (xsdElementAttribute.getType() == null ||
            !(xsdElementAttribute.getType() instanceof XsdSimpleType)
            || StringUtil.isSet(xsdElementAttribute.getType().getName()))
        {
          String baseTypeName = "string";
          Element complexTypeDeclaration = XsdXmlHelper.createSimpleType(xsdDocument, null, baseTypeName);
          XsdSimpleType xsdSimpleType = XsdHelper.createSimpleTypeTopLevel(complexTypeDeclaration,
              xsdDocument);
          xsdElementAttribute.setType(xsdSimpleType);
        }
      }
    }

    int minOccurs = Integer.parseInt(minOccursField.getText());
    // Both branches overwrite the initial 1. "*" becomes -1, the value getMaxOccursValueAsString
    // maps back to "*".
    int maxOccurs = 1;
    if (maxOccursField.getText().equals("*"))
    {
      maxOccurs = -1;
    }
    else
    {
      maxOccurs = Integer.parseInt(maxOccursField.getText());
    }

    // Stored even when neither composition radio was chosen, in which case the code read in
    // setData is written back unchanged.
    xsdElementAttribute.setSelectedComposition(getSelectedCompositionType());
    xsdElementAttribute.setMinOccurs(minOccurs);
    xsdElementAttribute.setMaxOccurs(maxOccurs);
    return xsdElementAttribute;
  }
  /**
   * Inverse of the parsing in saveChanges: -1 becomes "*", and any other value such as 5 becomes
   * "5".
   */
  private String getMaxOccursValueAsString(int occurs)
  {
    if (occurs == -1)
    {
      return "*";
    }
    return "" + occurs;
  }

  @Override
  public String getComponentName()
  {
    return "EditXsdSubElement";
  }
}
