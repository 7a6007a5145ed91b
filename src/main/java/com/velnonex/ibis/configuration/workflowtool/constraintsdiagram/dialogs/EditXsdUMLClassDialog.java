/*
 * Dialog for editing one class shape of the constraints diagram, which stands for an XSD element,
 * a complex type or a simple type. The constructor builds the tabs, loads the class into the
 * fields with setData, then matches the example preview, the element panel and the enabled tabs to
 * the selected kind and radio buttons. validateDialog checks the name and the content of each
 * enabled tab. saveDrawElement writes the fields back into the schema bit, refreshes the UML class
 * and its draw value, and returns one undoable edit for the change. The selected kind and the
 * composition code are dialog fields, read by both inner tab panels and by the composition radio
 * buttons.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.StringListTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GradientPanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdContainer;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdFacet;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.XsdTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.configuration.utils.xsdtree.BrowsableXsdSimpleTypeSelectionComponent;
import com.velnonex.ibis.configuration.utils.xsdtree.BrowsableXsdTypeSelectionComponent;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.BaseXsdUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdComplexTypeUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdElementUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableAdaptUMLToXsdEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableUpdateXsdBitEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.undo.UndoableEdit;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Kind and composition are kept as int codes in fields rather than read from widgets, so a
 * subclass that lets the user change the kind must update selectedKind through setSelectedKind.
 */
public class EditXsdUMLClassDialog extends AbstractDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * The possible kinds of the class.
	 */
	protected static final int KIND_ELEMENT = 0;
	protected static final int KIND_COMPLEXTYPE = 1;
	protected static final int KIND_SIMPLETYPE = 2;

	/**
	 * Index 0 is General, 1 is complex content and 2 is simple content, from the order in
	 * createInputPane; showHideTabs and validateDialog rely on these indexes.
	 */
	private IBISJTabbedPane tabbedPane;

	protected IBISJTextField nameField;

	/**
	 * Created by the base initKindPanel; setData writes the kind text into it on every load, so it
	 * must exist before setData runs.
	 */
	private JLabel selectedKindLabel;

	/**
	 * The panel containing the example, preview, etc
	 */
	protected GradientPanel examplePanel;
	
	/**
	 * The component for displaying the example
	 */
	protected XmlTree exampleXmlTree;
	
	/**
	 * The title of the example panel
	 */
	protected JLabel exampleTitleLabel;
	
	/**
	 * Both are inner classes and read the dialog's xsdDocument, xsdUMLClass and composition code
	 * directly.
	 */
	protected ComplexContentTabPanel complexContentTabPanel;
	protected SimpleContentTabPanel simpleContentTabPanel;

	/**
	 * Red message line at the bottom of the complex content tab; it is assigned in
	 * ComplexContentTabPanel.init, set to a single space on each composition radio action and
	 * filled by checkIfAllPossible.
	 */
	protected MultilineLabel fErrorLabel;
	
	private JPanel elementPanel;
	/**
	 * These three radios give the three ways an element gets its type: a named top-level type
	 * picked in elementTypeComponent, an inline complex type, or an inline simple type;
	 * saveXsdElement branches on which one is selected.
	 */
	private IBISJRadioButton elementUseTopLevelTypeButton;
	private IBISJRadioButton elementUseInnerComplexTypeButton;
	private IBISJRadioButton elementUseInnerSimpleTypeButton;
	
	//Compositiontypes for xs:complexType
	private IBISJRadioButton xsChoice;
	/**
	 * Created in createRadioBtnsForComposition while the complex content tab is built, so they
	 * exist before setData selects one of them.
	 */
	private IBISJRadioButton xsSequence;
	private IBISJRadioButton xsAll;
	/**
	 * Used only in top-level mode; its browse button is enabled only while
	 * elementUseTopLevelTypeButton is selected.
	 */
	private BrowsableXsdTypeSelectionComponent elementTypeComponent;

	/**
	 * The kind of the class
	 */
	protected int selectedKind = KIND_ELEMENT;

	/**
	 * Composition code: 10 means all, 11 sequence and 12 choice, as mapped by getCompositionType
	 * and setData; it stays 0 only until createRadioBtnsForComposition sets 11 during
	 * construction.
	 */
	protected int selectedCompositionType = 0;
		
	/**
	 * drawElement may be null, and then xsdUMLClass is null too; checkIfNameIsDistinct treats a
	 * null class as one with no bit of its own, so any name match is a conflict.
	 */
	protected final ConstraintsDiagramDrawSurface drawSurface;
	protected final XsdDocument xsdDocument;
	protected final ClassDrawElement drawElement;
	protected final BaseXsdUMLClass xsdUMLClass;

	/**
	 * The order matters: the components made by createInputPane must exist before setData fills
	 * them. The inner complex radio is preselected as a default that setData overrides for a
	 * loaded element, and the calls after setData then match the preview, element panel and tabs
	 * to the state it left. elementRadioButtonSelectionChanged runs last because the item listener
	 * does not fire when setData leaves the default radio selected.
	 */
	public EditXsdUMLClassDialog(ConstraintsDiagramDrawSurface drawSurface,
			XsdDocument xsdDocument, ClassDrawElement drawElement) {
		super(drawSurface);
		this.drawSurface = drawSurface;
		this.xsdDocument = xsdDocument;
		this.drawElement = drawElement;
		if (drawElement != null) {
			// The casts expect a constraints-diagram value whose UML element is a BaseXsdUMLClass.
			ConstraintsDiagramDrawElementValue drawElementValue = (ConstraintsDiagramDrawElementValue) drawElement.getDrawElementValue();
			xsdUMLClass = (BaseXsdUMLClass) drawElementValue.getUMLElement();
		}
		else {
			xsdUMLClass = null;
		}
		buildDialog();
		// setData below replaces this default with the mode that fits the loaded element's type.
		elementUseInnerComplexTypeButton.setSelected(true);
		setData();		
		updateExamplePanel();
		showHideElementPanel();
		showHideTabs();
		elementRadioButtonSelectionChanged();
	}

	/**
	 * Tabs are added in a fixed order; showHideTabs enables tabs 1 and 2 by index, so any
	 * reordering must be matched there.
	 */
	@Override
	protected JComponent createInputPane() {
		tabbedPane = IBISComponentFactory.createTabbedPane().withName("Contents");

		tabbedPane.addTab(
				getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Tab.General"),
				createGeneralTab());
		// Building this panel also creates the xsChoice, xsSequence and xsAll buttons, through
		// createTablePanel, and sets the composition code to 11 (sequence).
		complexContentTabPanel = new ComplexContentTabPanel();
		tabbedPane.addTab(
				getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Tab.ComplexContent"),
				complexContentTabPanel);
		simpleContentTabPanel = new SimpleContentTabPanel();
		tabbedPane.addTab(
				getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Tab.SimpleContent"),
				simpleContentTabPanel);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		panel.add(tabbedPane, BorderLayout.CENTER);
		return panel;
	}
	
	/**
	 * Puts the name field, the kind row and the element type group in the center, with the XML
	 * preview below them; the preview starts hidden and updateExamplePanel decides whether it is
	 * shown.
	 */
	private Component createGeneralTab() {
		JPanel generalTabContainerPanel = new JPanel(new BorderLayout());
		generalTabContainerPanel.setBorder(INPUT_PANE_BORDER);
		
		DialogPanel generalTabCenterPanel = new DialogPanel();
		nameField = IBISComponentFactory.createTextField()
				.withName("ClassName");
		generalTabCenterPanel.add(new JLabel(getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Field.Name")));
		generalTabCenterPanel.add(nameField);
		initKindPanel(generalTabCenterPanel);
		initElementPanel();
		// A one-pixel strut separates the element type group from the rows above.
		generalTabCenterPanel.addAsRow(Box.createVerticalStrut(1));
		generalTabCenterPanel.addAsRow(elementPanel);
		
		
		examplePanel = new GradientPanel(new BorderLayout()) {
			@Override
			public String getComponentName() {
				return "Example";
			}
		};
		examplePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		// Preview tree over an empty document; updateExamplePanel replaces its model, and the
		// overridden mouse handler keeps the tree's menu from opening.
		this.exampleXmlTree = new XmlTree("", DocumentHelper.createDocument()) {
			@Override
			protected void menuMouseClicked(MouseEvent evt) {
				// Do nothing, this table is only for preview
			}
		};
		exampleXmlTree.setOpaque(false);
		// Text values and attributes get rows of their own so the sample reads as a structure;
		// updateExamplePanel sets both flags again because they live on the tree model, which it
		// replaces.
		exampleXmlTree.getTreeModel().setValuesAsRows(true);
		exampleXmlTree.getTreeModel().setAttributesAsRows(true);
		
		JScrollPane exampleXMLScrollPane = new JScrollPane();
		exampleXMLScrollPane.setRowHeaderView(null);
		exampleXMLScrollPane.setColumnHeaderView(null);
		exampleXMLScrollPane.setViewportView(exampleXmlTree);
		exampleXMLScrollPane.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		exampleXMLScrollPane.setOpaque(false);
		exampleXMLScrollPane.getViewport().setOpaque(false);
		// In the SOUTH slot of a BorderLayout the container uses this preferred height, so the
		// preview stays small and scrolls rather than growing with the tree.
		exampleXMLScrollPane.setPreferredSize(new Dimension(50, 50));
		
		exampleTitleLabel = new JLabel("");
		examplePanel.add(exampleTitleLabel, BorderLayout.NORTH);
		examplePanel.add(exampleXMLScrollPane, BorderLayout.CENTER);
		examplePanel.setVisible(false);
		
		generalTabContainerPanel.add(generalTabCenterPanel, BorderLayout.CENTER);
		generalTabContainerPanel.add(examplePanel, BorderLayout.SOUTH);
		return generalTabContainerPanel;
	}
	
	/**
	 * Subclasses may override this method for having a kind selection panel. For
	 * the base class, we display only a read only label at the same place.
	 * 
	 * @param parentPanel
	 */
	protected void initKindPanel(DialogPanel parentPanel) {
		selectedKindLabel = new JLabel("");
		parentPanel.add(new JLabel(getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Field.Kind")));
		parentPanel.add(selectedKindLabel);
	}
	
	/**
	 * One item listener shared by the three radios sends every change to
	 * elementRadioButtonSelectionChanged; the top-level radio shares a horizontal row with the
	 * type picker.
	 */
	private void initElementPanel() {
		elementPanel = new DialogGroupPanel(getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.ElementType"));
		elementPanel.setLayout(new RowLayout());

		ButtonGroup group = new ButtonGroup();
		elementUseTopLevelTypeButton = IBISComponentFactory.createRadioButton(
				getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.ElementWithTopLevelType")).withName("UseTopLevelType");
		// An ItemListener fires for both the deselected and the newly selected radio, so one click
		// can run the handler twice; it only recomputes display state from the current selection,
		// so both runs give the same result.
		ItemListener buttonListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				elementRadioButtonSelectionChanged();
			}
		};
		elementUseTopLevelTypeButton.addItemListener(buttonListener);
		
		elementUseInnerComplexTypeButton = IBISComponentFactory.createRadioButton(
				getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.ElementWithInnerComplexType")).withName("UseInnerComplexType");
		elementUseInnerComplexTypeButton.addItemListener(buttonListener);
		elementUseInnerSimpleTypeButton = IBISComponentFactory.createRadioButton(
				getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.ElementWithInnerSimpleType")).withName("UseInnerSimpleType");
		elementUseInnerSimpleTypeButton.addItemListener(buttonListener);

		// The group makes the radios exclusive, so once the constructor selects one, exactly one
		// mode is selected.
		group.add(elementUseTopLevelTypeButton);
		group.add(elementUseInnerComplexTypeButton);
		group.add(elementUseInnerSimpleTypeButton);
		
		elementTypeComponent = new BrowsableXsdTypeSelectionComponent(xsdDocument);
		
		// We set the set preferredheight of the radio button by the height of the component
		elementUseTopLevelTypeButton
				.setPreferredSize(new Dimension(
						(int) elementUseTopLevelTypeButton.getPreferredSize().getWidth(),
						(int) elementTypeComponent.getTextComponent().getPreferredSize().getHeight()));
		
		// The X_AXIS BoxLayout keeps the radio and the picker on one line, and their heights match
		// because of the preferred size set above.
		JPanel elementUseTopLevelTypePanel = new JPanel();
		BoxLayout boxLayout = new BoxLayout(elementUseTopLevelTypePanel, BoxLayout.X_AXIS);
		elementUseTopLevelTypePanel.setLayout(boxLayout);
		elementUseTopLevelTypePanel.add(elementUseTopLevelTypeButton);
		elementUseTopLevelTypePanel.add(elementTypeComponent);
		elementPanel.add(elementUseTopLevelTypePanel);
		elementPanel.add(elementUseInnerComplexTypeButton);
		elementPanel.add(elementUseInnerSimpleTypeButton);
	}
	
	/**
	 * Runs on every element radio change and once at the end of construction: the browse button is
	 * enabled only in top-level mode, then the preview and the tab enablement are refreshed, since
	 * both read the radio state.
	 */
	protected void elementRadioButtonSelectionChanged() {
		elementTypeComponent.getBrowseButton().setEnabled(elementUseTopLevelTypeButton.isSelected());
		updateExamplePanel();
		showHideTabs();
	}
	
	/**
	 * Subclasses may override this method to show only in specific situations.
	 * By default, this method returns true only for elements.
	 * @return true if the example panel should be visible
	 */
	protected boolean shouldDisplayExamplePanel() {
		 return getSelectedKind() == KIND_ELEMENT;
	}
	
	/**
	 * Rebuilds the preview from scratch on each call: a new XmlTreeModel over the root from
	 * createExampleXML, with the row flags set again and every node expanded. When the preview
	 * should not be shown, the panel is only hidden and its old content stays in place.
	 */
	protected void updateExamplePanel() {
		if (!shouldDisplayExamplePanel()){
			examplePanel.setVisible(false);
			return;
		}
		
		this.exampleTitleLabel.setText(getExamplePanelTitle());
		this.exampleXmlTree.setModel(new XmlTreeModel(createExampleXML()));
		this.exampleXmlTree.getTreeModel().setValuesAsRows(true);
		this.exampleXmlTree.getTreeModel().setAttributesAsRows(true);
		this.exampleXmlTree.expandAll();
		examplePanel.setVisible(true);
	}

	/**
	 * This method is called by updateExamplePanel(), in order to get the title
	 * for the example panel. Subclasses may override this when necessary.
	 * @return the title of the example panel
	 */
	protected String getExamplePanelTitle() {	
		if (getSelectedKind() == KIND_SIMPLETYPE) {
			return getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.ExampleContentSimpleType");
		}
		else if (getSelectedKind() == KIND_COMPLEXTYPE) {
			return getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.ExampleContentComplexType");
		}
		else if(getSelectedKind() == KIND_ELEMENT) {
			if (elementUseTopLevelTypeButton.isSelected()) {
				return getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.ExampleElementTopLevelType");
			} else if (elementUseInnerSimpleTypeButton.isSelected()){
				return getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.ExampleElementInnerSimpleType");
			} else if (elementUseInnerComplexTypeButton.isSelected()){
				return getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.ExampleElementInnerComplexType");
			}
			
		}
		// Reached for an unknown kind code, or for an element with none of the three radios
		// selected.
		return "";
	}

	/**
	 * This method is called by updateExamplePanel(), in order to get the xml
	 * example that will be displayed in the example panel. Subclasses may
	 * override this when necessary.
	 * 
	 */
	protected Element createExampleXML() {
		// Builds a new throwaway document on each call and returns its synthetic root, never
		// anything from the real schema. Example: an element with an inner complex type yields
		// root, then myElement with attribute myAttribute="test", then subElementA with text and
		// subElementB holding subElementB1 with text.
		Document tmpDoc = DocumentHelper.createDocument();
		Element rootElement = tmpDoc.addElement("root");
		if (getSelectedKind() == KIND_SIMPLETYPE) {
			rootElement.setText(getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.ExampleText"));
		}
		else if (getSelectedKind() == KIND_COMPLEXTYPE) {
			rootElement.addAttribute("myAttribute", "test");
			Element subElementA = rootElement.addElement("subElementA");
			subElementA.setText("Text");
			Element subElementB = rootElement.addElement("subElementB");
			Element subElementB1 = subElementB.addElement("subElementB1");
			subElementB1.setText("Text");
		}
		else if (getSelectedKind() == KIND_ELEMENT) {
			// For elements the sample is wrapped in myElement under root so the preview shows the
			// element tag; for the two type kinds the content goes directly on root.
			Element myElement = rootElement.addElement("myElement");
			if (elementUseTopLevelTypeButton.isSelected()) {
				// No structure is built for a named type; only a comment node is added, with the
				// text that refers to the chosen type.
				myElement.addComment(getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.TypeStructureOfChosenType"));
				
			} else if (elementUseInnerSimpleTypeButton.isSelected()){
				myElement.setText(getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.ExampleText"));
			} else if (elementUseInnerComplexTypeButton.isSelected()){
				myElement.addAttribute("myAttribute", "test");
				Element subElementA = myElement.addElement("subElementA");
				subElementA.setText("Text");
				Element subElementB = myElement.addElement("subElementB");
				Element subElementB1 = subElementB.addElement("subElementB1");
				subElementB1.setText("Text");
			}
		}
		return rootElement;
	}
	
	/**
	 * The element type group applies only when the kind is element.
	 */
	protected final void showHideElementPanel() {
		elementPanel.setVisible(getSelectedKind() == KIND_ELEMENT);
	}
	
	/**
	 * Tabs 1 and 2 are disabled rather than removed, so their widgets keep their values while
	 * another mode is selected.
	 */
	protected final void showHideTabs() {
		tabbedPane.setEnabledAt(1, isShowComplexContentTab());
		tabbedPane.setEnabledAt(2, isShowSimpleContentTab());
	}
	
	/**
	 * True for a complex type, or for an element with an inline complex type; it also decides
	 * which validation and which save path run.
	 */
	protected boolean isShowComplexContentTab() {
		return getSelectedKind() == KIND_COMPLEXTYPE
				|| (getSelectedKind() == KIND_ELEMENT && elementUseInnerComplexTypeButton
						.isSelected());
	}
	
	/**
	 * True for a simple type, or for an element with an inline simple type.
	 */
	protected boolean isShowSimpleContentTab() {
		return getSelectedKind() == KIND_SIMPLETYPE
				|| (getSelectedKind() == KIND_ELEMENT && elementUseInnerSimpleTypeButton
						.isSelected());
	}
	

	/**
	 * Loads xsdUMLClass into the dialog: the name, the kind taken from the UML class's runtime
	 * type, the element's type mode and the composition code, then lets both tab panels load their
	 * own content. Error popups for types that cannot be found are queued with invokeLater, so
	 * they appear after the current event has finished rather than during construction. It reads
	 * xsdUMLClass directly, so it needs a dialog opened with a draw element.
	 */
	protected void setData() {
		String compositionType = "";
		nameField.setText(xsdUMLClass.getName());
		if (xsdUMLClass instanceof XsdElementUMLClass) {
			setSelectedKind(KIND_ELEMENT);
			selectedKindLabel.setText(getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Field.Kind.Element"));
			// A null result leads to the else branch, which falls back to top-level mode and
			// reports the type's qualified name.
			XsdType xsdElementType = ((XsdElementUMLClass)xsdUMLClass).getXsdElementTypeNoException();
			if (xsdElementType != null) {
				// Even when a type object is at hand, the class can report an element type or base
				// type that was not found; the user is warned and loading goes on.
				if (xsdUMLClass.isElementTypeOrBaseTypeNotFound()) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							IBISMessage.getInstance()
									.showError(EditXsdUMLClassDialog.this,
											BasePanel
													.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Error.BaseTypeNotFound"));
						}
					});
				}
				// A named type is a top-level reference, so the picker is set to it; an unnamed
				// type is inline, and whether it is complex chooses between the inline complex and
				// inline simple modes.
				if (StringUtil.isSet(xsdElementType.getName())) {
					elementUseTopLevelTypeButton.setSelected(true);
					elementTypeComponent.setSelectedXsdType(xsdElementType);
				} else if (xsdElementType.isComplexType()) {
					elementUseInnerComplexTypeButton.setSelected(true);
					//Set compositionType of xs:complexType
					if (xsdUMLClass.getSelfOrInlineXsdComplexType().getComposition() != null) {
						compositionType = xsdUMLClass.getSelfOrInlineXsdComplexType().getComposition().getCategoryName();
					}
				}
				else {
					elementUseInnerSimpleTypeButton.setSelected(true);
				}
			}
			else {
				elementUseTopLevelTypeButton.setSelected(true);
				// Copied into a final local so the anonymous Runnable, which runs later on the
				// event thread, can use it.
				final String typeName = ((XsdElementUMLClass)xsdUMLClass).getXsdElementTypeQNameString();
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						IBISMessage.getInstance().showError(EditXsdUMLClassDialog.this, BasePanel.getLangString(
								"ConstraintsDiagram.EditXsdUMLClassDialog.Error.ElementTypeNotFound",
								new String[] { typeName }));
					}
				});
			}
		}
		else {
			// Type kinds: the warning is queued first, then the concrete UML class picks between
			// complex type and simple type.
			if (xsdUMLClass.isElementTypeOrBaseTypeNotFound()) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						IBISMessage
								.getInstance()
								.showError(
										EditXsdUMLClassDialog.this,
										BasePanel
												.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Error.BaseTypeNotFound"));
					}
				});
			}
			
			if (xsdUMLClass instanceof XsdComplexTypeUMLClass) {
				setSelectedKind(KIND_COMPLEXTYPE);
				selectedKindLabel.setText(getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Field.Kind.ComplexType"));
				if (((XsdComplexTypeUMLClass)xsdUMLClass).getXsdComplexType().getComposition() != null) {
					compositionType = ((XsdComplexTypeUMLClass)xsdUMLClass).getXsdComplexType().getComposition().getCategoryName();
				}
			}
			else {
				setSelectedKind(KIND_SIMPLETYPE);
				selectedKindLabel.setText(getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Field.Kind.SimpleType"));
			}
		}
		// Maps the schema's composition name to the code and ticks the matching radio. setSelected
		// fires no ActionEvent, so the composition listener and checkIfAllPossible do not run
		// here. An empty or unknown name keeps the 11 (sequence) set when the radios were created.
		if (!compositionType.isEmpty()) {
			if (Objects.equals(compositionType, "choice")) {
				setSelectedCompositionType(12);
				xsChoice.setSelected(true);
			} else if (Objects.equals(compositionType, "sequence")) {
				setSelectedCompositionType(11);
				xsSequence.setSelected(true);
			} else if (Objects.equals(compositionType, "all")) {
				setSelectedCompositionType(10);
				xsAll.setSelected(true);
			}
		}
		
		// Both panels return at once when no class is being edited.
		simpleContentTabPanel.setData();
		complexContentTabPanel.setData();
	}

	protected final int getSelectedKind() {
		return selectedKind;
	}

	protected final int getSelectedCompositionType() {
		return selectedCompositionType;
	}

	protected final void setSelectedCompositionType(int selectedCompositionType) {
		this.selectedCompositionType = selectedCompositionType;
	}
	
	/**
	 * Only stores the code; after a change, showHideElementPanel, showHideTabs and
	 * updateExamplePanel must run for the widgets to follow it.
	 */
	protected final void setSelectedKind(int selectedKind) {
		this.selectedKind = selectedKind;
	}
	
	/**
	 * Applies the dialog to the schema. The schema is made editable and the
	 * UndoableUpdateXsdBitEdit is created before anything is changed. Then the name and the
	 * content of the active mode are written, and the UML class and draw value are refreshed from
	 * the bit. Finally the draw model is adapted to the updated bit, and that edit is attached to
	 * the returned one, so a single undo covers both.
	 */
	public UndoableEdit saveDrawElement() {
		// Runs first, before the bit is touched.
		drawSurface.ensureXsdIsInCheckout();
		ConstraintsDiagramDrawElementValue drawElementValue = (ConstraintsDiagramDrawElementValue) drawElement.getDrawElementValue();
		UndoableUpdateXsdBitEdit undoableEdit = new UndoableUpdateXsdBitEdit(drawSurface, drawElementValue);
		xsdUMLClass.getXsdBit().setName(nameField.getText());
		if (getSelectedKind() == KIND_ELEMENT) {
			saveXsdElement((XsdElement)xsdUMLClass.getXsdBit());
		}
		else if (isShowComplexContentTab()) {
			complexContentTabPanel.saveData(xsdUMLClass.getSelfOrInlineXsdComplexType());
		}
		else if (isShowSimpleContentTab()) {
			// For the simple type kind, the class's bit is itself the simple type.
			simpleContentTabPanel.saveData((XsdSimpleType)xsdUMLClass.getXsdBit());
		}
		// The UML class first reads back the bit and then copies its values into the draw value,
		// so the shape shows what was saved.
		xsdUMLClass.updateFromXsdBit();
		xsdUMLClass.setValuesTo(drawElementValue);
		
		UndoableAdaptUMLToXsdEdit adaptDrawModelResult = drawSurface
				.getUMLToXsdAdapterContext().getUMLToXsdBitClassAdapter()
				.adaptDrawElementToXsdBit(drawElement, xsdUMLClass.getXsdBit());
		undoableEdit.setUndoableDrawModelUpdatesEdit(adaptDrawModelResult);
		return undoableEdit;
	}
	
	/**
	 * Makes the element's type match the selected mode. In the two inline modes, a current type of
	 * the right sort is kept and only its content is overwritten; otherwise a new inline
	 * declaration replaces the type. Example: moving an element from a top-level reference to
	 * inner complex with code 12 creates an inline complexType with a choice, then saves the
	 * attributes and sub elements into it.
	 */
	protected void saveXsdElement(XsdElement xsdElement) {
		if (elementUseInnerComplexTypeButton.isSelected()) {
			if (!(xsdElement.getType() instanceof XsdComplexType)){
				Element complexTypeDeclaration = XsdXmlHelper
						.createInlineComplexType(xsdDocument, getCompositionType());
				// Notice that inline complex types don't need a name
				XsdComplexType xsdComplexType = XsdHelper.createComplexType(xsdElement,
						complexTypeDeclaration, xsdDocument);
				xsdElement.setType(xsdComplexType);
			}
			complexContentTabPanel.saveData((XsdComplexType)xsdElement.getType());
		}
		else if (elementUseInnerSimpleTypeButton.isSelected()) {
			if (!(xsdElement.getType() instanceof XsdSimpleType)){
				//TODO need a smart way to choose base type for inner simple type
				String baseTypeName = "string";
				Element complexTypeDeclaration = XsdXmlHelper
						.createSimpleType(xsdDocument, null, baseTypeName);
				// Notice that inline simple types don't need a name
				XsdSimpleType xsdSimpleType = XsdHelper.createSimpleType(xsdElement,
						complexTypeDeclaration, xsdDocument);
				xsdElement.setType(xsdSimpleType);
			}
			simpleContentTabPanel.saveData((XsdSimpleType)xsdElement.getType());
		}
		else {
			// Top-level mode: validateDialog rejects this mode while no type is picked.
			xsdElement.setType(elementTypeComponent.getSelectedXsdType());
		}
	}
	
	@Override
	protected String getDialogTitle() {
		return getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Title");
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return nameField;
	}

	/**
	 * Runs the checks in order and stops at the first failure: a non-empty name, valid NCName
	 * syntax, a name not used in the schema, a picked type in top-level element mode, then the
	 * enabled tab panels. Name errors switch to the General tab so the flagged field is in view;
	 * showError's result is returned as the outcome.
	 */
	@Override
	protected boolean validateDialog() {
		if (StringUtil.isNotSet(nameField.getText())) {
			tabbedPane.setSelectedIndex(0);
			return showError(nameField, "ConstraintsDiagram.EditXsdUMLClassDialog.Error.EnterName");
		}
		// NCName excludes colons and a leading digit, so "my:name" and "1abc" both fail.
		if (!XmlUtil.isNCName(nameField.getText())) {
			tabbedPane.setSelectedIndex(0);
			return showError(nameField, "ConstraintsDiagram.EditXsdUMLClassDialog.Error.InvalidChars");
		}

		if (!checkIfNameIsDistinct()) {
			return false;
		}
		if (getSelectedKind() == KIND_ELEMENT && elementUseTopLevelTypeButton.isSelected()
				&& elementTypeComponent.getSelectedXsdType() == null) {
			return showError(elementTypeComponent.getTextComponent(),
					"ConstraintsDiagram.EditXsdUMLClassDialog.Error.SelectElementType");
		}
		if (isShowComplexContentTab()){
			if (!complexContentTabPanel.validateData()) {
				return false;
			}
		}
		if (isShowSimpleContentTab()){
			if (!simpleContentTabPanel.validateData()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Elements are checked against global elements, and types against both global complex and
	 * simple types, since XSD types share one symbol space. A match that is the edited class's own
	 * bit object is allowed, so keeping the current name passes; with a null class any match is a
	 * conflict.
	 */
	protected boolean checkIfNameIsDistinct() {
		if (getSelectedKind() == KIND_ELEMENT) {
			// Elements that already have a parent are not checked
			if (xsdUMLClass != null && xsdUMLClass.getXsdBit().getParent() != null) {
				return true;
			}
			XsdElement existingElement = xsdDocument.getDefinedBits()
					.getElement(nameField.getText());
			// Identity comparison: only the very same bit object counts as the class itself.
			if (existingElement != null
					&& (xsdUMLClass == null || xsdUMLClass.getXsdBit() != existingElement)) {
				tabbedPane.setSelectedIndex(0);
				return showError(nameField, "ConstraintsDiagram.EditXsdUMLClassDialog.Error.ElementWithSameNameExists");
			}
		} else {
			XsdType existingType = xsdDocument.getDefinedBits()
					.getComplexType(nameField.getText());
			if (existingType == null) {
				existingType = xsdDocument.getDefinedBits().getSimpleType(
						nameField.getText());
			}
			if (existingType != null
					&& (xsdUMLClass == null || xsdUMLClass.getXsdBit() != existingType)) {
				tabbedPane.setSelectedIndex(0);
				return showError(nameField, "ConstraintsDiagram.EditXsdUMLClassDialog.Error.TypeWithSameNameExists");
			}
		}
		return true;
	}

	/**
	 * Edits the attributes, sub elements and composition of a complex type. Its sub elements table
	 * shares the dialog's composition code, and the radios that change that code are built inside
	 * this panel by createTablePanel.
	 */
	protected class ComplexContentTabPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		private IBISJCheckBox useBaseTypeCheckBox;
		private BrowsableXsdTypeSelectionComponent baseTypeComponent;
		private IBISJComboBox baseTypeDerivationTypeCB;
		protected XsdAttributesTable xsdAttributesTable;
		public XsdSubElementsTable xsdSubElementsTable;

		public ComplexContentTabPanel() {
			super(new BorderLayout());
			init();
		}

		/**
		 * The two tables fill the center in a two-row grid, with the error label below; the sub
		 * elements heading carries the composition radios.
		 */
		private void init() {
			setBorder(INPUT_PANE_BORDER);
			JPanel topPanel = new JPanel(new PropertyLayout());
			useBaseTypeCheckBox = IBISComponentFactory.createCheckBox(
					BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.BasedOnType")).withName("UseBaseType");
			useBaseTypeCheckBox.setAlignmentY(Component.TOP_ALIGNMENT);
			useBaseTypeCheckBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					enableDisableBaseTypeFields();
				}
			});
			baseTypeComponent = new BrowsableXsdTypeSelectionComponent(xsdDocument);
			baseTypeDerivationTypeCB = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[] {
					BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.BasedOnType.Extension"),
					BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.BasedOnType.Restriction")
			}).withName("BaseTypeDerivations");
			topPanel.add(useBaseTypeCheckBox);
			topPanel.add(baseTypeComponent);
			// Take care that the row heights are ok
			ListLayout scndRowPanelLayout = new ListLayout(ListLayout.FIX, ListLayout.FIX, ListLayout.FILL);
			scndRowPanelLayout.setHgap(3);
			JPanel scndRowPanel = new JPanel(scndRowPanelLayout);
			scndRowPanel.add(Box.createHorizontalStrut(17));
			scndRowPanel.add(new JLabel(BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.as")));
			scndRowPanel.add(baseTypeDerivationTypeCB);
			topPanel.add(scndRowPanel, "FullRow");
			topPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));

			// Two rows of equal height with a six-pixel gap.
			JPanel tablesPanel = new JPanel(new GridLayout(2, 1, 0, 6));
			xsdAttributesTable = new XsdAttributesTable(xsdDocument, false);
			tablesPanel.add(createTablePanel(xsdAttributesTable,
					BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Attributes"), false));
			
			xsdSubElementsTable = new XsdSubElementsTable(xsdDocument, false);
			// Passing true here is what creates the composition radios above the sub elements
			// table.
			tablesPanel.add(createTablePanel(xsdSubElementsTable,
					BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.SubElements"), true));
			
			// createRadioBtnsForComposition has just set the code to 11, so the table starts with
			// sequence.
			xsdSubElementsTable.setParentComposition(getSelectedCompositionType());

			add(tablesPanel, BorderLayout.CENTER);

			// fErrorLabel is a dialog field assigned here, so it exists only once this panel is
			// built; the composition listener writes to it.
			fErrorLabel = new MultilineLabel();
			fErrorLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
			fErrorLabel.setForeground(Color.RED);
			fErrorLabel.setVisible(true);

			add(fErrorLabel, BorderLayout.SOUTH);
		}

		/**
		 * The browse button and the derivation combo are enabled only while the checkbox is
		 * ticked.
		 */
		private void enableDisableBaseTypeFields() {
			baseTypeComponent.getBrowseButton().setEnabled(useBaseTypeCheckBox.isSelected());
			baseTypeDerivationTypeCB.setEnabled(useBaseTypeCheckBox.isSelected());
		}

		/**
		 * Fills both tables from the class's attributes and refreshes which base-type controls are
		 * enabled; does nothing when no class is being edited.
		 */
		public void setData() {
			if (xsdUMLClass == null) {
				return;
			}
			xsdAttributesTable.setData(xsdUMLClass.getAttributes());
			xsdSubElementsTable.setData(xsdUMLClass.getAttributes());
			enableDisableBaseTypeFields();
		}

		public boolean validateData() {
			return true;
		}

		/**
		 * Writes the tables into the given complex type. Attributes go into the content's
		 * restriction, or into its extension when there is no restriction. A missing composition
		 * is created from the code (12 choice, 11 sequence, 10 all), while an existing one is
		 * switched with changeComposition. Sub elements are saved last, into the composition that
		 * results.
		 */
		public void saveData(XsdComplexType xsdComplexType) {
		
			//TODO to what we should save attributes if xsdComplexTypehas no restriction and extension?
			XsdContainer attributesParent = xsdComplexType.getContent().getRestriction();
			if (attributesParent == null) {
				attributesParent = xsdComplexType.getContent().getExtension();
			}
			xsdAttributesTable.saveData(attributesParent);
			// Example: code 12 and no composition gives a new choice element, wrapped by
			// XsdHelper.createChoice and set on the type.
			if (xsdComplexType.getComposition() == null) {
				if (getSelectedCompositionType() == 12) {
					Element compositionElement = XsdXmlHelper.create(
							xsdDocument, "choice");
					xsdComplexType.setComposition(XsdHelper.createChoice(
							xsdComplexType, compositionElement, xsdDocument));
				} else if (getSelectedCompositionType() == 11) {
					Element compositionElement = XsdXmlHelper
							.create(xsdDocument, "sequence");
					xsdComplexType.setComposition(XsdHelper.createSequence(
							xsdComplexType, compositionElement, xsdDocument));
				} else if (getSelectedCompositionType() == 10) {
					Element compositionElement = XsdXmlHelper.create(
							xsdDocument, "all");
					xsdComplexType.setComposition(XsdHelper.createAll(
							xsdComplexType, compositionElement, xsdDocument));
				}

			} else {
				xsdComplexType.changeComposition(getSelectedCompositionType());
			}
			// The composition is read again after the change, so the sub elements go into the
			// current one.
			xsdSubElementsTable.saveData(xsdComplexType.getComposition());
		}

	}

	/**
	 * Edits a simple type's restriction in one of three forms: a list of enumeration values, a
	 * single pattern, or other content, for which only a hint panel is shown. The list-or-union
	 * item appears in the first combo only after setData loads a type without a restriction, and
	 * saveData then leaves the type unchanged.
	 */
	protected class SimpleContentTabPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		private IBISJComboBox restrictionListOrUnionCB;
		private IBISJComboBox restrictionContentCB;
		private StringListTable enumerationTable;
		private JPanel restrictionPanel;
		private JPanel enumerationPanel;
		private JPanel patternPanel;
		private JPanel editInXsdSourcePanel;
		private BrowsableXsdTypeSelectionComponent restrictionBaseTypeComponent;
		private IBISJTextField patternField;

		/**
		 * OPTION_ codes are indexes into restrictionListOrUnionCB and RESTRICTION_OPTION_ codes
		 * are indexes into restrictionContentCB; they follow the order in which init adds the
		 * items.
		 */
		private static final int OPTION_RESTRICTION = 0;
		private static final int OPTION_LIST_OR_UNION = 1;
		
		private static final int RESTRICTION_OPTION_ENUMERATION = 0;
		private static final int RESTRICTION_OPTION_PATTERN = 1;
		private static final int RESTRICTION_OPTION_OTHER = 2;
		
		public SimpleContentTabPanel() {
			super(new PropertyLayout());
			init();
		}

		/**
		 * One listener on both combos recomputes which panels are visible. The defaults are
		 * restriction, enumeration and a base of string; comboBoxSelectionChanged is called at the
		 * end so visibility is set even if the selections did not change.
		 */
		private void init() {
			setBorder(INPUT_PANE_BORDER);
			ItemListener itemListener = new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					comboBoxSelectionChanged();
				}
			};
			
			// Starts with only the restriction item; setData appends the list-or-union item when
			// it is needed.
			restrictionListOrUnionCB = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[] {
					BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.SimpleTypeContent.Restriction")
			}).withName("RestrictionListOrUnion");
			restrictionListOrUnionCB.addItemListener(itemListener); 
			
			restrictionPanel = new JPanel(new PropertyLayout());
			restrictionBaseTypeComponent = new BrowsableXsdSimpleTypeSelectionComponent(xsdDocument);
			// Default base for a new restriction.
			restrictionBaseTypeComponent.setSelectedXsdType(XsdHelper.getBuildInType("string"));
			restrictionContentCB = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[] {
					BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.SimpleTypeRestrictionContent.Enumeration"),
					BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.SimpleTypeRestrictionContent.Pattern"),
					BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.SimpleTypeRestrictionContent.Other")
			}).withName("RestrictionContent");
			restrictionContentCB.addItemListener(itemListener); 
			restrictionPanel.add(new JLabel(BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.SimpleTypeRestrictionBaseType")));
			restrictionPanel.add(restrictionBaseTypeComponent);
			restrictionPanel.add(new JLabel(BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.SimpleTypeRestrictionContent")));
			restrictionPanel.add(restrictionContentCB);
			enumerationTable = new StringListTable(true, true, BasePanel
					.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.AddEnumerationItem"),
					BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.DeleteEnumerationItem"));
			enumerationPanel = createTablePanel(enumerationTable,
					BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.EnumerationValues"), false);
			restrictionPanel.add(enumerationPanel, "FullRow");
			
			patternPanel = new JPanel(new PropertyLayout());
			patternField = IBISComponentFactory.createTextField().withName("Pattern");
			patternPanel.add(new JLabel(BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Pattern")));
			patternPanel.add(patternField);
			restrictionPanel.add(patternPanel, "FullRow");
			
			// Shown only for list/union content or for other restriction content, as decided in
			// comboBoxSelectionChanged.
			editInXsdSourcePanel = new JPanel(new RowLayout());
			editInXsdSourcePanel.add(new JLabel(BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.EditInXsdSource")));
			
			add(new JLabel(BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.SimpleTypeContent")));
			add(restrictionListOrUnionCB);
			add(restrictionPanel, "FullRow");
			add(editInXsdSourcePanel, "FullRow");
			
			restrictionListOrUnionCB.setSelectedIndex(0);
			restrictionContentCB.setSelectedIndex(0);
			comboBoxSelectionChanged();
		}
		
		/**
		 * Restriction panel for option 0; inside it the enumeration table for content 0 and the
		 * pattern row for content 1; the hint panel for option 1 or content 2. Example: option 1
		 * hides the restriction panel and shows the hint whatever the content combo holds.
		 */
		protected void comboBoxSelectionChanged() {
			restrictionPanel.setVisible(restrictionListOrUnionCB.getSelectedIndex() == OPTION_RESTRICTION);
			boolean editInXsdSourcePanelVisible = false;
			if (restrictionListOrUnionCB.getSelectedIndex() != OPTION_RESTRICTION
					|| restrictionContentCB.getSelectedIndex() == RESTRICTION_OPTION_OTHER) {
				editInXsdSourcePanelVisible = true;
			}
			enumerationPanel.setVisible(restrictionContentCB.getSelectedIndex() == RESTRICTION_OPTION_ENUMERATION);
			patternPanel.setVisible(restrictionContentCB.getSelectedIndex() == RESTRICTION_OPTION_PATTERN);
			editInXsdSourcePanel.setVisible(editInXsdSourcePanelVisible);
		}
			
		/**
		 * Loads the class's own or inline simple type. With a restriction, its base is selected
		 * and then the first form that fits: enumeration if every facet has type code 4, pattern
		 * if every facet has code 3, otherwise other. An empty restriction passes the enumeration
		 * test and loads as an empty list. Without a restriction, the list-or-union item is added
		 * and selected.
		 */
		public void setData() {
			if (xsdUMLClass == null) {
				return;
			}
			if (xsdUMLClass.getSelfOrInlineXsdSimpleType() == null) {
				return;
			}
			XsdSimpleType xsdSimpleType = xsdUMLClass.getSelfOrInlineXsdSimpleType();
			if (xsdSimpleType.getRestriction() != null) {
				this.restrictionListOrUnionCB.setSelectedIndex(OPTION_RESTRICTION);
				
				this.restrictionBaseTypeComponent.setSelectedXsdType(xsdSimpleType.getRestriction().getBase());
				if (restrictionOnlyContainsEnumerations(xsdSimpleType.getRestriction())) {
					this.restrictionContentCB.setSelectedIndex(RESTRICTION_OPTION_ENUMERATION);
					List<String> enumerationValuesList = new ArrayList<String>();
					for (XsdFacet xsdFacet : xsdSimpleType.getRestriction().getAll()) {
						if (xsdFacet.getFacetType() == 4) {
							enumerationValuesList.add(xsdFacet.getValue());
						}
					}
					this.enumerationTable.setData(enumerationValuesList);
				}
				else {
					String patternContent = getSingleRestrictionPatternContent(xsdSimpleType.getRestriction());
					if (patternContent != null) {
						this.restrictionContentCB.setSelectedIndex(RESTRICTION_OPTION_PATTERN);
						this.patternField.setText(patternContent);
					}
					else {
						this.restrictionContentCB.setSelectedIndex(RESTRICTION_OPTION_OTHER);
						
					}
				}
			} else {
				// The item-count guard keeps repeated loads from adding the list-or-union item
				// twice.
				if(this.restrictionListOrUnionCB.getItemCount() == 1) {
					this.restrictionListOrUnionCB.addItem(BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.SimpleTypeContent.ListOrUnion"));
				}
				this.restrictionListOrUnionCB.setSelectedIndex(OPTION_LIST_OR_UNION);
			}
			comboBoxSelectionChanged();
		}
		
		/**
		 * Also true for a restriction with no facets, since the loop finds nothing else.
		 */
		private boolean restrictionOnlyContainsEnumerations(XsdRestriction xsdRestriction) {
			for (XsdFacet xsdFacet : xsdRestriction.getAll()) {
				if (xsdFacet.getFacetType() != 4) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Returns null as soon as a facet has a code other than 3; otherwise the last facet's
		 * value, or null when there are no facets. Example: two code-3 facets "a" then "b" give
		 * "b".
		 */
		private String getSingleRestrictionPatternContent(XsdRestriction xsdRestriction) {
			String pattern = null;
			for (XsdFacet xsdFacet : xsdRestriction.getAll()) {
				if (xsdFacet.getFacetType() != 3) {
					return null;
				}
				pattern = xsdFacet.getValue();
			}
			return pattern;
		}

		/**
		 * Only the base type picker is checked, and this runs whenever the tab is enabled,
		 * including list/union mode.
		 */
		public boolean validateData() {
			// A base type must be selected
			if (restrictionBaseTypeComponent.getSelectedXsdType() == null) {
				return showError(restrictionBaseTypeComponent.getTextComponent(),
						"ConstraintsDiagram.EditXsdUMLClassDialog.Error.SelectSimpleType");
			}
			return true;
		}

		/**
		 * Leaves list/union types untouched. Otherwise it makes sure a restriction exists and sets
		 * its base; in enumeration or pattern mode every facet is replaced by the edited ones, and
		 * in other mode the existing facets stay. Enumeration values come from getDataDistinct, so
		 * rows a, b, a give two facets, a and b.
		 */
		public void saveData(XsdSimpleType xsdSimpleType) {
			if(restrictionListOrUnionCB.getSelectedIndex() == OPTION_LIST_OR_UNION) {
				return;
			}
			XsdRestriction xsdRestriction = xsdSimpleType.getRestriction();
			if (xsdRestriction == null) {
				Element restrictionElement = XsdXmlHelper
						.create(xsdDocument, "restriction");
				xsdRestriction = XsdHelper.createRestriction(xsdSimpleType, restrictionElement,
						xsdDocument);
				xsdSimpleType.setRestriction(xsdRestriction);
			}
			xsdRestriction.setBase((XsdTypeTopLevel)restrictionBaseTypeComponent.getSelectedXsdType());
			
			if (restrictionContentCB.getSelectedIndex() == RESTRICTION_OPTION_ENUMERATION) {
				removeAllFacets(xsdRestriction);
				for (String enumerationItem : enumerationTable.getDataDistinct()) {
					Element enumerationElement = XsdXmlHelper.createEnumeration(xsdDocument, enumerationItem);
					XsdFacet xsdFacet = XsdHelper.createFacet(xsdRestriction, enumerationElement, xsdDocument);
					xsdRestriction.addChild(xsdFacet);
				}
			}
			else if (restrictionContentCB.getSelectedIndex() == RESTRICTION_OPTION_PATTERN) {
				removeAllFacets(xsdRestriction);
				// The pattern text is stored as typed, even when it is empty.
				Element patternElement = XsdXmlHelper.create(xsdDocument, "pattern");
				patternElement.addAttribute("value", patternField.getText());
				XsdFacet xsdFacet = XsdHelper.createFacet(xsdRestriction, patternElement, xsdDocument);
				xsdRestriction.addChild(xsdFacet);
			}
			// TODO what happen when restrictionContentCB.getSelectedIndex() ==
			// RESTRICTION_OPTION_OTHER ?
		}

		/**
		 * Loops over a copy of the child list, so removing children cannot disturb iteration over
		 * the restriction's own list; children that are not facets stay.
		 */
		private void removeAllFacets(XsdRestriction xsdRestriction) {
			List<XsdBit> children = new ArrayList<XsdBit>(xsdRestriction.getChildren());
			for (XsdBit child : children) {
				if (child instanceof XsdFacet) {
					xsdRestriction.removeChild(child);
				}
			}
		}
	}
		
	/**
	 * Wraps a table in a decorator under a title. With complexContent true the heading also holds
	 * the composition radios, so each such call creates xsChoice, xsSequence and xsAll again and
	 * sets the code back to 11.
	 */
	public JPanel createTablePanel (BaseTable table, String tableTitle, boolean complexContent){
		JPanel tablePanel = new JPanel(new BorderLayout());
		TableDecorator tableDec = new TableDecorator(table, 5);
		tableDec.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
		JLabel attributesLabel = new JLabel(tableTitle);
		// Uses the look and feel's titled-border font, so the heading looks like a group title.
		attributesLabel.setFont(UIManager.getFont("TitledBorder.font"));

		if (!complexContent) {
			tablePanel.add(attributesLabel, BorderLayout.NORTH);
		} else if (complexContent) {
			tablePanel.add(createRadioBtnsForComposition(attributesLabel),
					BorderLayout.NORTH);
		}
		tablePanel.add(tableDec, BorderLayout.CENTER);
		
		return tablePanel;
	}
	
	
	/**
	 * Creates the three composition radios in one group, with sequence selected and the code set
	 * to 11. A shared action listener updates the code and passes it to the sub elements table.
	 * Choosing all first runs checkIfAllPossible and, if that fails, reselects the radio for the
	 * previous code.
	 */
	public JPanel createRadioBtnsForComposition(JLabel attributesLabel) {
		DialogPanel compositionPanel = new DialogPanel();
		xsChoice = IBISComponentFactory.createRadioButton(
				BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Choice")).withName("ComplexType");
		xsSequence = IBISComponentFactory.createRadioButton(
				BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Sequence")).withName("ComplexType");
		xsAll = IBISComponentFactory.createRadioButton(
				BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.All")).withName("ComplexType");
		compositionPanel.addAsRow(attributesLabel);
		JLabel compositionTypeLabel = new JLabel(
				BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.CompositionType"));

		ButtonGroup grp = new ButtonGroup();
		grp.add(xsAll);
		grp.add(xsChoice);
		grp.add(xsSequence);
		xsSequence.setSelected(true);
		setSelectedCompositionType(11);

		compositionPanel.addAsRow(compositionTypeLabel, new DlgCellFixed(
				xsSequence), new DlgCellFixed(xsChoice), new DlgCellFixed(xsAll));

		ActionListener compositionTypeChangeListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clears any earlier message before the new choice is handled.
				fErrorLabel.setText(" ");
				if (xsChoice.isSelected()) {
					setSelectedCompositionType(12);
					complexContentTabPanel.xsdSubElementsTable
							.setParentComposition(12);

				} else if (xsAll.isSelected()) {
					// Example: when a sub element row has composition 11, the check fails, the
					// message is shown, and the radio for the stored code is selected again, so
					// the code stays unchanged.
					if (checkIfAllPossible()) {
						setSelectedCompositionType(10);
						complexContentTabPanel.xsdSubElementsTable
								.setParentComposition(10);
					} else {
						setPreviouseRadioButton();
					}

				} else if (xsSequence.isSelected()) {
					setSelectedCompositionType(11);
					complexContentTabPanel.xsdSubElementsTable
							.setParentComposition(11);
				}
			}

			// Restores the radio for the stored code, which is unchanged because
			// setSelectedCompositionType runs only when the check passes.
			private void setPreviouseRadioButton() {
				if (getSelectedCompositionType() == 12) {
					xsChoice.setSelected(true);
				} else if (getSelectedCompositionType() == 11) {
					xsSequence.setSelected(true);
				}
			}
		};
		xsChoice.addActionListener(compositionTypeChangeListener);
		xsSequence.addActionListener(compositionTypeChangeListener);
		xsAll.addActionListener(compositionTypeChangeListener);
		return compositionPanel;
	}
	
	//TODO move this to XsdHelper?
	protected String getCompositionType() {
		// Maps the code to the XSD element name used when an inline complex type is created: 10
		// gives all, 12 choice, and any other code, 11 included, sequence.
		String type = "";
		if (getSelectedCompositionType() == 10) {
			type = "all";
		} else if (getSelectedCompositionType() == 12) {
			type = "choice";
		} else {
			type = "sequence";
		}
		return type;
	}

	// xs:all is not allowed while a sub element row uses sequence or choice
	private boolean checkIfAllPossible(){
		List<XsdSubElementsTableRow> data = this.complexContentTabPanel.xsdSubElementsTable
				.getData();
		// Stops at the first row whose composition is 11 or 12 and writes the message to
		// fErrorLabel; an empty table allows all.
		for (XsdSubElementsTableRow row : data) {
			if (row.getSelectedComposition() == 11 || row.getSelectedComposition() == 12) {
				fErrorLabel.setText(BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Error.AllTypeNotAllowed"));
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String getComponentName() {
		return "EditXsdUMLClass";
	}

}
