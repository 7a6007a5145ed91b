/*
 * Hosts a modal dialog that configures an XsdToForm converter and previews the form it produces.
 * The property sheet, the XML trees and the omit checkboxes all edit that one shared converter.
 * Changing the URI, or choosing a file with Open, reconverts the schema and rebuilds the omit
 * list. Test lays the form out again and shows it in a ShowFormDialog that is created once and
 * kept. getTopElement pulls the generated panel content out of the form document, together with
 * namespace declarations, for the caller.
 */
package com.velnonex.ibis.configuration.form.convert;

import static com.velnonex.ibis.configuration.utils.BasePanel.getLangString;

import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.schema.SchemaRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.wsdl.WSDLRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelDialog;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class XsdToFormDialog extends AbstractDialog implements ActionListener {
  private final XsdToForm _xsdToForm;

  private JSplitPane _panel;
  private JSplitPane _north;
  private JSplitPane _south;

  private JPanel _omitElements;

  private final Action _testAction;

  private final Action _openAction;

  /**
   * Holds the last result of convert or layout; it stays null until one of them has run.
   */
  private Document _formD4j;

  /**
   * Created lazily by showForm and reused after that; dispose closes it as well.
   */
  private ShowFormDialog _dialog;

  private final Action _okayAction;

  private XsdToFormTreeConfigPanel _xsdTreeConfigPanel;

  private final Component _parent;

  // _directTest is true, if you want to see the form directly when open xsd
  private final boolean _directTest = false;

  private XsdToFormPropertySheetPanel _propertySheet;

  public XsdToFormDialog(Component parent, Action okayAction, Document properties) {
    super(parent);
    setModal(true);
    _xsdToForm = new XsdToForm();
    _xsdToForm.setProperties(properties);

    _okayAction = okayAction;

    _parent = parent;

    // Both actions are created before buildDialog because createButtonPane wraps them in buttons.
    _testAction =
        new AbstractAction(BasePanel.getLangString("Test")) {
          public void actionPerformed(java.awt.event.ActionEvent e) {
            // with Ctrl pressed, edit the raw properties instead of showing the form
            if ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
              XmlPanelDialog dialog = new XmlPanelDialog(_xsdToForm.getProperties());
              dialog.setVisible(true);
              // Reads the edited document back from the dialog's panel and refreshes the sheet so
              // it shows the new values.
              _xsdToForm.setProperties(dialog.getXmlPanel().getDocument());
              _propertySheet.updateUI();
            } else {
              try {
                showForm(false);
              } catch (Throwable e1) {
                IBISMessage.getInstance().showErrorStackTrace(e1);
              }
            }
          };
        };

    _openAction =
        new AbstractAction(BasePanel.getLangString("Open")) {
          public void actionPerformed(java.awt.event.ActionEvent e) {
            try {
              if (setUriFromDialog()) setStuff();
            } catch (Throwable e1) {
              IBISMessage.getInstance().showErrorStackTrace(e1);
            }
          };
        };

    buildDialog();
    // setStuff needs the property sheet and omit panel that createInputPane builds, so it can only
    // run after buildDialog.
    if (!_xsdToForm.getURI().isEmpty()) {
      setStuff();
    }
    pack();
    if (_directTest) {
      showForm(false);
    } else {
      setVisible(true);
    }
  }

  public void setVisible(boolean b) {
    // Every call, shown or hidden, resizes the dialog to the bounds of the suite's parent frame.
    setBounds(BasePanel.myIBISConfigurationSuite.getParentFrame().getBounds());
    if (b) {
      _south.setDividerLocation(400);
      _north.setDividerLocation(400);
      _panel.setDividerLocation(570);
    }
    super.setVisible(b);
  }

  public XsdToForm getConverter() {
    return _xsdToForm;
  }

  public Document getFormDocument() {
    return _formD4j;
  }

  /**
   * With no form yet, this runs a full convert first. It takes the first child of Request/Panel.
   * With several children it uses the Panel element itself, renamed to Group, which changes the
   * stored form document. It returns null if that path or its children are missing.
   */
  public Element getTopElement() {
    if (_formD4j == null) {
      showForm(true);
    }
    Element ret = null;
    Element namespaces = DocumentHelper.createElement("Namespaces");
    List<Element> panelChilds = null;
    if (_formD4j != null
        && _formD4j.getRootElement() != null
        && _formD4j.getRootElement().element("Request") != null
        && _formD4j.getRootElement().element("Request").element("Panel") != null) {
      panelChilds = _formD4j.getRootElement().element("Request").element("Panel").elements();
    }
    if (panelChilds != null && !panelChilds.isEmpty()) {
      ret = panelChilds.get(0);
      if (panelChilds.size() > 1) {
        // if more than one, use the parent element renamed to Group
        ret = ret.getParent();
        ret.setName("Group");
      }
      // The Namespaces element becomes the first child, and the loop below fills it.
      ret.elements().add(0, namespaces);
      ret.addNamespace("i", "com.velnonex.ibis.xsltext.Misc");
      // Each target namespace with a non-empty URI and a prefix not yet bound on ret is declared
      // and recorded. For example, {"tns" -> "urn:a", "x" -> ""} adds only tns.
      Iterator iterator = _xsdToForm.getSchema().getMetaData().getTargetNamespaces().entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry) iterator.next();
        String key = (String) entry.getKey();
        String value = (String) entry.getValue();
        if (value != null && value.length() > 0) {
          if (ret.getNamespaceForPrefix(key) == null) {
            Namespace ns = new Namespace(key, value);
            ret.add(ns);
            Element namespace = namespaces.addElement("Namespace");
            namespace.addAttribute("prefix", ns.getPrefix());
            namespace.setText(ns.getURI());
          }
        }
      }
      // The xsi entry is recorded after the target namespaces whenever a panel child was found. It
      // is recorded but not declared on ret.
      Element namespace = namespaces.addElement("Namespace");
      namespace.addAttribute("prefix", "xsi");
      namespace.setText("http://www.w3.org/2001/XMLSchema-instance");
    }
    return ret;
  }

  // if reparse is true convert anew, otherwise only layout
  public void showForm(boolean reparse) {
    // The form document is replaced before the preview check, so getFormDocument reflects this run
    // even when the error below stops the preview.
    if (reparse) {
      _formD4j = _xsdToForm.convert();
    } else {
      _formD4j = _xsdToForm.layout();
    }
    if (_dialog == null) {
      // The preview dialog is created only once an XSD document is selected in the tree panel.
      // Until then every call shows the error.
      if (_xsdTreeConfigPanel.isXsdDocSelected() == false) {
        IBISMessage.getInstance().showError(this, getLangString("XsdToFormDialog.error"));
        return;
      }
      _dialog = new ShowFormDialog(this);
      _dialog.setLocationRelativeTo(this);
    }
    if (_formD4j != null) {
      _dialog.showForm(_formD4j);
    }
  }

  private boolean setUriFromDialog() {
    RepositoryFileBrowserDialog dialog =
        new RepositoryFileBrowserDialog(this, new SchemaRepositoryObjectsPanel(false), RepositoryFileBrowserDialog.TYPE_OPEN);
    dialog.addRepositoryFilterPanel(new WSDLRepositoryObjectsPanel(false));
    dialog.setVisible(true);
    if (!dialog.isCanceled()) {
      // Stores the selected object's repository path behind a fixed repository scheme; a cancelled
      // browser leaves the URI unchanged.
      _xsdToForm.setURI("inubitrepository://" + dialog.getSelectedRepositoryObject().getPath());
      return true;
    }
    return false;
  }

  private void setStuff() {
    // Only a non-null URI whose text is empty triggers the warning; a null value goes on to
    // convert.
    if (_propertySheet.getProperty("URI").getValue() != null && _propertySheet.getProperty("URI").getValue().toString().length() <= 0) {
      IBISMessage.getInstance().showWarning("URI is mandatory!");
    } else {
      // try to convert xsd to Form (to be able to show the contents of
      // Config-Files)
      _xsdToForm.convert();
      // Old checkboxes are removed so repeated calls do not stack duplicates.
      _omitElements.removeAll();
      Set keys = _xsdToForm.getAllElements();
      final Set<String> omits = _xsdToForm.getOmitElements();
      for (Iterator iter = keys.iterator(); iter.hasNext();) {
        final String name = (String) iter.next();
        final JCheckBox checkBox = new JCheckBox(name);
        checkBox.setBorder(BorderFactory.createEmptyBorder());
        checkBox.setOpaque(false);
        checkBox.addItemListener(new ItemListener() {
          public void itemStateChanged(ItemEvent e) {
            // Ticking a box adds that element name to the converter's omit set, and unticking it
            // removes the name.
            if (e.getStateChange() == ItemEvent.SELECTED) {
              _xsdToForm.addOmitElement(checkBox.getText());
            } else {
              _xsdToForm.removeOmitElement(checkBox.getText());
            }
          }
        });
        // The listener is attached before this call, so setSelected(true) fires SELECTED and calls
        // addOmitElement for names already in the omit set.
        checkBox.setSelected(omits.contains(name));
        _omitElements.add(checkBox);
      }

      // Lays out the newly added checkboxes, then passes the freshly converted schema to the tree
      // panel.
      getContentPane().validate();
      _xsdTreeConfigPanel.setSchema(_xsdToForm.getSchema());
    }
  }

  @Override
  protected String getDialogTitle() {
    return BasePanel.getLangString("XsdToFormTitle");
  }

  @Override
  protected String getDialogDescription() {
    return BasePanel.getLangString("XsdToFormDescription");
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return null;
  }

  @Override
  protected boolean validateDialog() {
    return true;
  }

  @Override
  public void dispose() {
    if (_dialog != null) {
      _dialog.dispose();
    }
    super.dispose();
  }

  public boolean isTestVisible() {
    // True only when the preview dialog exists and is currently visible.
    return _dialog != null && _dialog.isVisible() ? true : false;
  }

  @Override
  protected JComponent createInputPane() {
    // The panel is built only once; later calls return the same split pane. Top: property sheet |
    // tree config. Bottom: omit list | XML trees.
    if (_panel == null) {
      _panel = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
      _panel.setOneTouchExpandable(true);
      _propertySheet = new XsdToFormPropertySheetPanel();
      _propertySheet.setDescriptionVisible(false);
      _propertySheet.setMode(1);
      _propertySheet.setToolBarVisible(false);

      // Each converter property goes into both the sheet and its name map; setStuff looks up the
      // one named "URI".
      for (Iterator it = _xsdToForm.getPropertyList().iterator(); it.hasNext();) {
        XsdToFormProperty prop = (XsdToFormProperty) it.next();
        _propertySheet.addProperty(prop);
      }

      _propertySheet.addPropertySheetChangeListener(new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
          // XsdToFormProperty.setValue fires with its definition element as the old value, so the
          // property name is read from that element's name attribute.
          String name = ((Element) evt.getOldValue()).attributeValue("name");
          if (name.equals("URI")) {
            setStuff();
          } else if (name.equals("Panels")) {
            _xsdTreeConfigPanel.setPanelsModel();
          }
          if (isTestVisible()) {
          }
        }
      });
      _xsdTreeConfigPanel = new XsdToFormTreeConfigPanel(_xsdToForm);
      _north = new JSplitPane();
      _north.setOneTouchExpandable(true);
      _north.setLeftComponent(_propertySheet);
      _north.setRightComponent(_xsdTreeConfigPanel);

      // Panel for choosing Elements to be omitted
      _omitElements = new JPanel();
      _omitElements.setLayout(new BoxLayout(_omitElements, BoxLayout.PAGE_AXIS));
      _omitElements.setBackground(Color.white);
      _omitElements.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BasePanel.getLangString("gcOmitElements")),
          BorderFactory.createLineBorder(Color.white, 3)));

      JPanel omitPanel = new JPanel();
      omitPanel.setLayout(new BoxLayout(omitPanel, BoxLayout.LINE_AXIS));
      omitPanel.add(new JScrollPane(_omitElements));
      // The three trees edit the Form, I18N and Format children of the converter's properties
      // document directly.
      Element xulconfig = _xsdToForm.getProperties().getRootElement().element("Form");
      XmlTree xulConfigTree = new XmlTree("", xulconfig);
      xulConfigTree.setEditable(true);
      xulConfigTree.setRootVisible(true);
      xulConfigTree.getModel().addTreeModelListener(new TreeModelListener() {
        // Only node edits re-initialise the converter from its properties; inserts, removals and
        // structure changes do not.
        public void treeNodesChanged(TreeModelEvent e) {
          _xsdToForm.reinitFromProperties();
        }

        public void treeNodesInserted(TreeModelEvent e) {
        }

        public void treeNodesRemoved(TreeModelEvent e) {
        }

        public void treeStructureChanged(TreeModelEvent e) {
        }
      });

      Element i18n = _xsdToForm.getProperties().getRootElement().element("I18N");
      XmlTree i18nConfigTree = new XmlTree("", i18n);
      i18nConfigTree.setEditable(true);
      i18nConfigTree.setRootVisible(true);

      Element formatChange = _xsdToForm.getProperties().getRootElement().element("Format");
      XmlTree formatChangeTree = new XmlTree("", formatChange);
      formatChangeTree.setEditable(true);
      formatChangeTree.setRootVisible(true);

      IBISJTabbedPane xulAndI18N = IBISComponentFactory.createTabbedPane().withName("XulConfiguration");
      xulAndI18N.addTab(BasePanel.getLangString("gcTabXUL"), new JScrollPane(xulConfigTree));
      xulAndI18N.addTab(BasePanel.getLangString("gcTabI18N"), new JScrollPane(i18nConfigTree));
      xulAndI18N.addTab(BasePanel.getLangString("gcTabFormats"), new JScrollPane(formatChangeTree));

      _south = new JSplitPane();
      _south.setOneTouchExpandable(true);
      _south.setLeftComponent(omitPanel);
      _south.setRightComponent(xulAndI18N);
      _panel.setTopComponent(_north);
      _panel.setBottomComponent(_south);
    }
    return _panel;
  }

  @Override
  protected JComponent createButtonPane() {
    // The OK button runs the supplied okay action and also this dialog's actionPerformed, which
    // disposes the dialog.
    this.okButton = IBISComponentFactory.createButton(_okayAction).withName("Ok");
    okButton.addActionListener(this);
    cancelAction = new CancelAction();
    cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
    return new DialogButtonsPanel(new JButton[] { (JButton) IBISComponentFactory.createButton(_openAction).withName("Open"),
        (JButton) IBISComponentFactory.createButton(_testAction).withName("Test"), okButton, cancelButton });
  }

  // closes the dialog when the OK button is pressed
  public void actionPerformed(ActionEvent e) {
    dispose();
  }

  @Override
  public String getComponentName() {
    return "XsdToForm";
  }

  /**
   * Keeps a name-to-property map next to the sheet so properties can be looked up by name. A
   * duplicate name replaces the earlier map entry, and an unknown name returns null.
   */
  static class XsdToFormPropertySheetPanel extends PropertySheetPanel {
    private final HashMap _properties = new HashMap();

    public void addProperty(XsdToFormProperty property) {
      super.addProperty(property);
      _properties.put(property.getName(), property);
    }

    public XsdToFormProperty getProperty(String name) {
      return (XsdToFormProperty) _properties.get(name);
    }
  }
}
