/*
 * Lets the user set, for each node of an XML schema, how it is turned into a form. The schema is
 * shown as a tree in the centre, and an options form built from an XML resource sits to the east.
 * When a tree node is selected, valueChanged copies attributes from that node's preferences
 * element in XsdToForm into the controls, using a dummy element when the node has none. While it
 * does this, _doListen is false. Each control's listener then writes its own value back as an
 * attribute on the preferences element for the selected XSD path, creating that element the first
 * time a value is set.
 */
package com.velnonex.ibis.configuration.form.convert;

import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.form.XulListValue;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelDialog;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeNode;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XsdToFormTreeConfigPanel
		extends JPanel
		implements
			TreeSelectionListener {

	/**
	 * Schema tree whose selection drives the whole panel; this panel listens to its selection
	 * events.
	 */
	private GCXsdTree _gcXsdXsdTree;
	/**
	 * Form built from XsdToFormTreeConfigPanel.xml; every option control is looked up by name from
	 * it, so each name and cast must match that resource.
	 */
	private Form _infoPanelForm;
	private JRadioButton _gcStartElement;
	private JRadioButton _gcStartElementDummy;
	private JCheckBox _gcOmitElment;
	private JCheckBox _gcOmitLayer;
	private JCheckBox _gcDynAddSub;
	private JTextField _gcNodePath;
	private JComboBox _gcPanel;
	private JTextField _gcOccurs;
	private JTextField _gcDefault;
	private JCheckBox _gcOccursNumbers;
	private JTextField _gcRecursion;
	private JTextField _gcPositionChange;
	private JButton _gcPositionChangeUp;
	private JButton _gcPositionChangeDown;
	private JCheckBox _gcAddXul;
	private JButton _gcAddXulDo;
	private JTextField _gcDynamicMin;
	private JTextField _gcDynamicMax;
	private JComboBox _gcDynClearOnAdd;
	private JComboBox _gcDynMark;
	private JCheckBox _gcDynScrollTo;
	private JCheckBox _gcDynButtonsAfter;
	private JCheckBox _gcPanelNextButton;
	
	private JComboBox _gcInheritanceType;
	
	/**
	 * One dialog instance, reused for every View edit; showViewDialog loads a fresh document into
	 * it each time.
	 */
	private XmlPanelDialog _viewChangeDialog;
	private JPanel _infoPanel;
	private XsdToForm _xsdToForm;
	/**
	 * Empty element with no attributes, used in place of a missing preferences element so every
	 * attributeValue call falls back to its default without creating preferences.
	 */
	private Element _dummyElement;
	/**
	 * Kept false while valueChanged fills the controls, so the listeners do not write loaded
	 * values back or create preferences elements for nodes the user only looked at.
	 */
	private boolean _doListen = true;
	
	
	public XsdToFormTreeConfigPanel(XsdToForm xsdToForm) {
		super();
		_xsdToForm = xsdToForm;
		_dummyElement = DocumentHelper.createElement("dummy");
		_gcXsdXsdTree = new GCXsdTree(_xsdToForm);
		_gcXsdXsdTree.addTreeSelectionListener(this);
		_infoPanel = new JPanel();
		_infoPanelForm = new Form();
		// The form description is read from a resource stored next to this class, and the lookups
		// below depend on it having been shown.
		_infoPanelForm.showForm(_infoPanel, XmlUtilUI.getDocumentUI(XsdToFormTreeConfigPanel.class.getResourceAsStream("XsdToFormTreeConfigPanel.xml")));
		_gcNodePath = (JTextField)_infoPanelForm.getByName("gcNodePath");
		_gcStartElement = (JRadioButton)_infoPanelForm.getByName("gcStartElement");
		_gcStartElementDummy = (JRadioButton)_infoPanelForm.getByName("gcStartElementDummy");
		_gcOmitElment = (JCheckBox)_infoPanelForm.getByName("gcOmitElement");
		_gcPanel = (JComboBox)_infoPanelForm.getByName("gcPanel");
		// Must run after _gcPanel is assigned, because it replaces that combo's model.
		setPanelsModel();
		_gcPanelNextButton = (JCheckBox)_infoPanelForm.getByName("gcPanelNextButton");
		// The next-button checkbox only makes sense once a panel number is chosen, so the blank
		// first item disables it.
		_gcPanel.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED) {
					final String item = _gcPanel.getSelectedItem().toString();
					_gcPanelNextButton.setEnabled(item.length() > 0);
				}
			}
		});
		_gcOccurs = (JTextField)_infoPanelForm.getByName("gcOccurs");
		_gcDefault = (JTextField)_infoPanelForm.getByName("gcDefault");
		_gcOccursNumbers = (JCheckBox)_infoPanelForm.getByName("gcOccursNumbers");
		_gcRecursion = (JTextField)_infoPanelForm.getByName("gcRecursion");
		_gcInheritanceType = (JComboBox)_infoPanelForm.getByName("gcInheritanceType");
		_gcPositionChange = (JTextField)_infoPanelForm.getByName("gcPositionChange");
		_gcOmitLayer = (JCheckBox)_infoPanelForm.getByName("gcOmitLayer");
		_gcPositionChangeUp = (JButton)_infoPanelForm.getByName("gcPositionChangeUp");
		_gcPositionChangeUp.setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_NORTH));
		_gcPositionChangeDown = (JButton)_infoPanelForm.getByName("gcPositionChangeDown");
		_gcPositionChangeDown.setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_SOUTH));
		_gcAddXul = (JCheckBox)_infoPanelForm.getByName("gcAddXul");
		_gcAddXulDo = (JButton)_infoPanelForm.getByName("gcAddXulDo");
		_gcAddXulDo.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_host_16.png"));
		_gcDynAddSub = (JCheckBox)_infoPanelForm.getByName("gcDynAddSub");
		_gcDynClearOnAdd = (JComboBox)_infoPanelForm.getByName("gcDynClearOnAdd");
		_gcDynMark = (JComboBox)_infoPanelForm.getByName("gcDynMark");
		_gcDynScrollTo = (JCheckBox)_infoPanelForm.getByName("gcDynScrollTo");
		_gcDynButtonsAfter = (JCheckBox)_infoPanelForm.getByName("gcDynButtonsAfter");
		_gcDynamicMin = (JTextField)_infoPanelForm.getByName("gcOccursMin");
		_gcDynamicMax = (JTextField)_infoPanelForm.getByName("gcOccursMax");
		
		_viewChangeDialog = new XmlPanelDialog();
		
		setLayout(new BorderLayout());
		add(new JScrollPane(_gcXsdXsdTree), BorderLayout.CENTER);
		add(_infoPanel, BorderLayout.EAST);
		// Listeners are attached last, after every control field has been looked up.
		addListener();
	}

	/**
	 * Builds the choices as a blank entry followed by the panel indexes; with getPanels()
	 * returning 3 the items are "", "0", "1", "2". The blank entry lets an element carry no panel
	 * number.
	 */
	public void setPanelsModel() {
		final int panels = _xsdToForm.getPanels();
		final String[] items = new String[1 + panels];
		items[0] = "";
		for(int i = 0; i < panels; i++) {
			items[i + 1] = Integer.toString(i);
		}
		_gcPanel.setModel(new DefaultComboBoxModel<String>(items));
	}

	/**
	 * True only when a tree node is selected and the start-element radio button is on.
	 */
	public boolean isXsdDocSelected() {
		return _gcXsdXsdTree.getSelectedNode() != null && _gcStartElement.isSelected();
	}

	
	/**
	 * Every handler below works on getSelectedXsdPath, so it expects a tree node to be selected
	 * when it fires.
	 */
	private void addListener() {
		_gcStartElement.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only the selection event acts; the deselect fired when the dummy radio button
				// takes over is ignored.
				if(e.getStateChange() == ItemEvent.SELECTED && _doListen) {
					_xsdToForm.setStartElement(getSelectedXsdPath()); 
					// If this changes the combo's selection, the panel listeners fire and assign
					// panel 0 to the start element.
					_gcPanel.setSelectedItem("0");
				}
			}
		});
		// Each checkbox handler stores its state as the string "true" or "false", which
		// valueChanged compares against when it reloads the form.
		_gcOmitElment.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if(_doListen) {
					final Element pref = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
					pref.addAttribute("omit", Boolean.toString(_gcOmitElment.isSelected()));
				}
			}
		});
		_gcDynAddSub.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if(_doListen) {
					final Element pref = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
					// The dynamic sub-options only apply while this box is on, so their enabled
					// state follows it.
					pref.addAttribute("dynamic", Boolean.toString(_gcDynAddSub.isSelected()));
					_gcDynScrollTo.setEnabled(_gcDynAddSub.isSelected());
					_gcDynButtonsAfter.setEnabled(_gcDynAddSub.isSelected());
					_gcDynClearOnAdd.setEnabled(_gcDynAddSub.isSelected());
					_gcDynMark.setEnabled(_gcDynAddSub.isSelected());
					_gcDynamicMin.setEnabled(_gcDynAddSub.isSelected());
					_gcDynamicMax.setEnabled(_gcDynAddSub.isSelected());
					// Turning dynamic off drops the scroll, clear, min and max settings from the
					// preferences element.
					if(!_gcDynAddSub.isSelected()) {
						XmlUtil.removeAttribute(pref, "dynamicScroll");
						XmlUtil.removeAttribute(pref, "dynamicClear");
						XmlUtil.removeAttribute(pref, "dynamicMin");
						XmlUtil.removeAttribute(pref, "dynamicMax");
					}
				}
			}
		});
		_gcOccursNumbers.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if(_doListen) {
					final Element pref = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
					pref.addAttribute("occursNumbers", Boolean.toString(_gcOccursNumbers.isSelected()));
				}
			}
		});
		_gcDynClearOnAdd.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if(_doListen) {
					final Element pref = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
					// The combo items are XulListValue objects, and their value, not their label,
					// is stored.
					pref.addAttribute("dynamicClear", ((XulListValue)_gcDynClearOnAdd.getSelectedItem()).getValue());
				}
			}
		});
		_gcDynMark.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if(_doListen) {
					final Element pref = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
					pref.addAttribute("dynamicMark", ((XulListValue)_gcDynMark.getSelectedItem()).getValue());
				}
			}
		});
		_gcDynScrollTo.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if(_doListen) {
					final Element pref = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
					pref.addAttribute("dynamicScroll", Boolean.toString(_gcDynScrollTo.isSelected()));
				}
			}
		});
		_gcDynButtonsAfter.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if(_doListen) {
					final Element pref = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
					pref.addAttribute("dynamicButtonsAfter", Boolean.toString(_gcDynButtonsAfter.isSelected()));
				}
			}
		});
		_gcDynamicMin.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				if(_doListen) {
					final Element pref = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
					// Empty text passes null, which makes dom4j's addAttribute remove the
					// attribute instead of storing an empty string. The same pattern is used for
					// the other text fields below.
					pref.addAttribute("dynamicMin", _gcDynamicMin.getText().length() == 0 ? null : _gcDynamicMin.getText());
				}
			}
		});
		_gcDynamicMax.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				if(_doListen) {
					final Element pref = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
					pref.addAttribute("dynamicMax", _gcDynamicMax.getText().length() == 0 ? null : _gcDynamicMax.getText());
				}
			}
		});
		_gcOmitLayer.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if(_doListen) {
					final Element pref = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
					pref.addAttribute("omitLayer", Boolean.toString(_gcOmitLayer.isSelected()));
				}
			}
		});
		_gcOccurs.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				if(_doListen) {
					final Element pref = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
					pref.addAttribute("occurs", _gcOccurs.getText().length() == 0 ? null : _gcOccurs.getText());
				}
			}
		});
		_gcDefault.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				if(_doListen) {
					final Element pref = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
					pref.addAttribute("default", _gcDefault.getText().length() == 0 ? null : _gcDefault.getText());
				}
			}
		});
		// Opens the View editor and, when the dialog is not canceled, replaces any existing View
		// child with the edited root element.
		_gcAddXulDo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if(_doListen) {
					final Element prefsElement = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
					showViewDialog(prefsElement);
					// The result is read as soon as showViewDialog returns.
					if(!_viewChangeDialog.isCanceled()) {
						// The edited root is detached from the dialog's document so it can be
						// added to the preferences element.
						final Element view = (Element)_viewChangeDialog.getXmlPanel().getDocument().getRootElement().detach();
						final Element oldView = prefsElement.element("View");
						if(oldView != null) {
							oldView.detach();
						}
						prefsElement.add(view);
					}
				}
			}
		});
		// In both states any existing View child is removed. When checked, a preferences element
		// is created if needed; when unchecked, an existing one is only looked up.
		_gcAddXul.addItemListener(new ItemListener() {

			
			@Override
			public void itemStateChanged(ItemEvent e) {
				if(_doListen) {
					if(_gcAddXul.isSelected()) {
						_gcAddXulDo.setEnabled(true);
						final Element prefsElement = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
						final Element view = prefsElement.element("View");
						if(view != null) {
							view.detach();
						}
					}
					else {
						_gcAddXulDo.setEnabled(false);
						final Element prefsElement = _xsdToForm.getElement(getSelectedXsdPath());
						if(prefsElement != null) {
							final Element view = prefsElement.element("View");
							if(view != null) {
								view.detach();
							}
						}
					}
				}
			}
		});
		// This second listener on the same combo writes the panel assignment; the first one, added
		// in the constructor, only toggles the next-button checkbox.
		_gcPanel.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if(_doListen) {
					setElementForPanel(_gcPanel.getSelectedItem().toString());
				}
			}
		});
		// Toggling the next-button option rewrites the whole panel assignment, so the flag is
		// stored together with the current panel number.
		_gcPanelNextButton.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if(_doListen) {
					setElementForPanel(_gcPanel.getSelectedItem().toString());
				}
			}
		});
		_gcPositionChangeUp.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				positionChange(true);
			}
		});
		_gcPositionChangeDown.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				positionChange(false);
			}
		});
		_gcRecursion.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				if(_doListen) {
					final Element pref = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
					pref.addAttribute("recursion", _gcRecursion.getText().length() == 0 ? null : _gcRecursion.getText());
				}
			}
		});
		_gcInheritanceType.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if(_doListen) {
					final Element pref = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
					// Stores the displayed text of the chosen entry, in the form "QName, URI" or
					// "[all]" as built in valueChanged.
					pref.addAttribute("inheritanceType", _gcInheritanceType.getSelectedItem().toString());
				}
			}
		});
	}

	@SuppressWarnings("rawtypes")
	private void setElementForPanel(final String panelNumber) {
		// The panel number comes from the combo items only, so it is a digit string or empty.
		for(Iterator i = _xsdToForm.getProperties().selectNodes("/*/Element[@panel='" + panelNumber + "']").iterator(); i.hasNext(); ) {
			final Element e = (Element)i.next();
			XmlUtil.removeAttribute(e, "panel");
			XmlUtil.removeAttribute(e, "panelNextButton");
		}
		final Element pref = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
		pref.addAttribute("panel", panelNumber);
		pref.addAttribute("panelNextButton", Boolean.toString(_gcPanelNextButton.isSelected()));
	}
	
	/**
	 * Loads the dialog with a copy of the node's existing View, so edits touch the preferences
	 * only when the caller adds the result. When there is no View, it starts from a skeleton whose
	 * children depend on whether the node's type is a complex type.
	 */
	private void showViewDialog(final Element prefsElement) {
		Element view = prefsElement.element("View");
		final boolean wasNull = view == null;
		if(wasNull) {
			view = DocumentHelper.createElement("View");
		}
		else {
			view = view.createCopy();
		}
		if(wasNull) {
			// category 5 denotes a complex type
			if(((XsdNode)_gcXsdXsdTree.getSelectedNode().getXsdBit()).getType().getCategory() != XsdBit.COMPLEX_TYPE) {
				view.addElement("Group");
				view.addElement("Label");
				view.addElement("Form");
			}
			else {
				view.addElement("InnerGroup");
				view.addElement("OuterGroup");
				view.addElement("Label");
			}
		}
		
		// The element is detached so it can become the root of a new document for the dialog.
		final Document viewDocument = DocumentHelper.createDocument((Element)view.detach());
		_viewChangeDialog.getXmlPanel().setDocument(viewDocument);
		_viewChangeDialog.getXmlPanel().getTreeComponent().expandAll();
		_viewChangeDialog.setVisible(true);
	}

	/**
	 * Moves the selected node one place up or down among its siblings and records the total shift
	 * as the position attribute. For example, with empty text (read as 0), pressing up on the
	 * child at index 2 moves it to index 1 and sets the text and attribute to "-1". At the first
	 * or last index nothing changes.
	 */
	private void positionChange(final boolean up) {
		if(_doListen) {
			String posChange = _gcPositionChange.getText();
			if(posChange.length() == 0) {
				posChange = "0";
			}
			final GCXsdTreeNode node = (GCXsdTreeNode)_gcXsdXsdTree.getSelectedNode();
			final GCXsdTreeNode parent = (GCXsdTreeNode)node.getParent();
			final GCXsdTreeModel model = (GCXsdTreeModel)_gcXsdXsdTree.getModel();
            // The node must have a parent, so this expects a selected node that is not the root.
            final int oldIndex = parent.getIndex(node);
            final int newIndex = oldIndex + (up ? -1 : 1);
            if(newIndex >= 0 && newIndex < parent.getChildCount()) {
            	// The node is removed and reinserted through the model so the tree view is
            	// notified of the move, and it is then selected again.
            	model.removeNodeFromParent(node);
            	model.insertNodeInto(node, parent, newIndex);
            	_gcXsdXsdTree.setSelectionPath(new TreePath(node.getPath()));
            	// Non-numeric text in the position field makes Integer.parseInt throw
            	// NumberFormatException here, after the node has already been moved in the tree.
            	final int posChangeInt = Integer.parseInt(posChange) + (up ? -1 : 1);
            	posChange = Integer.toString(posChangeInt);
            	_gcPositionChange.setText(posChange);
            	final Element pref = _xsdToForm.getElementOrCreate(getSelectedXsdPath());
            	pref.addAttribute("position", posChange);
            	// Removing pref from its parent's Element list and adding it again makes it the
            	// last Element child.
            	final List elements = pref.getParent().elements("Element");
            	elements.remove(pref);
            	elements.add(pref);
            }
		}
	}
	
	private boolean isNumnber(final String string) {
		try {
			Integer.parseInt(string);
			return true;
		}
		catch(Throwable t) {}
		return false;
	}

	/**
	 * After loading the schema, the tree is searched for the stored start-element path.
	 */
	public void setSchema(final XsdDocument schema) {
		_gcXsdXsdTree.setData(schema, "application/x-xsd+xml");
		_gcXsdXsdTree.searchByFullPath(_xsdToForm.getStartElement());
	}

	/**
	 * Reacts to the new lead selection; a null path, such as when the selection is cleared, leaves
	 * the form unchanged.
	 */
	@Override
	public void valueChanged(final TreeSelectionEvent e) {
		TreePath path = e.getNewLeadSelectionPath(); 
		if(path != null) {
			final XsdTreeNode treeNode = (XsdTreeNode) path.getLastPathComponent();
			final XsdBit xsdBit = treeNode.getXsdBit();

			// Node bits enable the form and load their settings. Any other bit disables the form
			// and only shows its text.
			if(XsdHelper.isNode(xsdBit)) {
				activate();
				final XsdElement xsdElement;
				if(XsdHelper.isElement(xsdBit)) {
					xsdElement = (XsdElement)xsdBit;
					_gcStartElement.setEnabled(true);
				}
				else {
					xsdElement = null;
					// Only element declarations can be the start element.
					_gcStartElement.setEnabled(false);
				}
				final String elementPath = treeNode.getXsdPath();
				_gcNodePath.setText(elementPath);
				// Listeners are muted from here until the end of this branch, while the controls
				// are filled from stored values.
				_doListen = false;
				if(elementPath.equals(_xsdToForm.getStartElement())) {
					_gcStartElement.setSelected(true);
					
				}
				else {
					_gcStartElementDummy.setSelected(true);
				}
				// With no preferences element, _dummyElement makes each control show its default
				// without creating one.
				Element confElement = _xsdToForm.getElement(elementPath);
				if(confElement == null) {
					confElement = _dummyElement;
				}
				_gcPanel.setSelectedItem(confElement.attributeValue("panel", ""));
				_gcPanelNextButton.setEnabled(confElement.attributeValue("panel") != null);
				_gcPanelNextButton.setSelected(confElement.attributeValue("panelNextButton", "false").equals("true") && confElement.attributeValue("panel") != null);
				_gcOmitElment.setSelected(confElement.attributeValue("omit", "false").equals("true"));
				_gcPositionChange.setText(confElement.attributeValue("position", ""));
				_gcOmitLayer.setSelected(confElement.attributeValue("omitLayer", "false").equals("true"));
				// The occurrence options apply to repeatable or optional elements: a negative or
				// greater-than-one maxOccurs, or maxOccurs 1 with minOccurs 0. For example, min 0
				// and max 1 gives true, while min 1 and max 1 gives false.
				final boolean occurs = xsdElement != null && (xsdElement.getMaxOccurs() < 0 || xsdElement.getMaxOccurs() > 1 || (xsdElement.getMaxOccurs() == 1 && xsdElement.getMinOccurs() == 0));
				_gcOccurs.setEnabled(occurs);
				_gcOccurs.setText(confElement.attributeValue("occurs", "1"));
				_gcOccursNumbers.setEnabled(occurs);
				_gcOccursNumbers.setSelected(confElement.attributeValue("occursNumbers", "false").equals("true"));
				_gcDefault.setText(confElement.attributeValue("default", ""));
				final boolean complex = xsdElement != null && xsdElement.getType().getCategory() == XsdBit.COMPLEX_TYPE;
				// A stored dynamic flag is ignored unless the element has a complex type.
				final boolean dynamic = confElement.attributeValue("dynamic", "false").equals("true") && complex;
				_gcDynAddSub.setSelected(dynamic);
				// Dynamic add is offered only for elements that both occur variably and have a
				// complex type.
				_gcDynAddSub.setEnabled(occurs && complex);
				_gcDynClearOnAdd.setEnabled(dynamic);
				_gcDynMark.setEnabled(dynamic);
				_gcDynScrollTo.setEnabled(dynamic);
				_gcDynButtonsAfter.setEnabled(dynamic);
				_gcDynamicMin.setEnabled(dynamic);
				_gcDynamicMax.setEnabled(dynamic);
				_gcRecursion.setEnabled(xsdElement != null && xsdElement.isRecursive());
				_gcRecursion.setText(confElement.attributeValue("recursion"));
				// The inheritance combo is rebuilt only for element declarations, and it is
				// enabled only for complex types that have derivations. In that case its entries
				// are the type itself, each derivation as "QName, URI", and then "[all]". Any
				// other element gets an empty model.
				if(xsdElement != null) {
					final XsdType type = xsdElement.getType();
					final Vector<String> values = new Vector<String>();
					if(type.getCategory() == XsdBit.COMPLEX_TYPE) {
						List<XsdComplexType> derivations = type.getSchema().getDerivations((XsdComplexType)type);
						if(derivations.size() > 0) {
							String fullTypeName = type.getQName() + ", " + type.getQName().getURI();
							values.add(fullTypeName);
							for(final XsdComplexType derivation : derivations) {
								fullTypeName = derivation.getQName() + ", " + derivation.getQName().getURI();
								values.add(fullTypeName);
							}
							_gcInheritanceType.setEnabled(values.size() > 0);
							values.add("[all]");
						}
						else {
							_gcInheritanceType.setEnabled(false);
						}
					}
					_gcInheritanceType.setModel(new DefaultComboBoxModel<String>(values));
					_gcInheritanceType.getModel().setSelectedItem(confElement.attributeValue("inheritanceType"));
				}
				// Without stored dynamicMin or dynamicMax values, the schema's own occurrence
				// bounds are shown. For example, minOccurs 0 shows "0".
				String min = confElement.attributeValue("dynamicMin");
				if(min == null && xsdElement != null) {
					min = "" + xsdElement.getMinOccurs();
				}
				_gcDynamicMin.setText(min);
				String max = confElement.attributeValue("dynamicMax");
				if(max == null && xsdElement != null) {
					max = "" + xsdElement.getMaxOccurs();
				}
				_gcDynamicMax.setText(max);
				_gcDynClearOnAdd.setSelectedItem(confElement.attributeValue("dynamicClear"));
				_gcDynMark.setSelectedItem(confElement.attributeValue("dynamicMark"));
				_gcDynScrollTo.setSelected("true".equals(confElement.attributeValue("dynamicScroll", "false")));
				_gcDynButtonsAfter.setSelected("true".equals(confElement.attributeValue("dynamicButtonsAfter")));
				final Element view = confElement.element("View");
				// The View checkbox and its edit button reflect whether a View child is stored.
				_gcAddXul.setSelected(view != null);
				_gcAddXulDo.setEnabled(view != null);
				_doListen = true;
			}
			else {
				clear();
				_gcNodePath.setText(xsdBit.toString());
			}
		}
		
	}

	/**
	 * Expects a selected node; without one, getSelectedNode() returns null and the call fails.
	 */
	private String getSelectedXsdPath() {
		return _gcXsdXsdTree.getSelectedNode().getXsdPath();
	}

	/**
	 * Disables every component inside the options panel.
	 */
	private void clear() {
		ComponentUtils.setEnableComponents(_infoPanel, false);
	}

	/**
	 * Enables every component inside the options panel again before valueChanged adjusts
	 * individual controls.
	 */
	private void activate() {
		ComponentUtils.setEnableComponents(_infoPanel, true);
	}

}
