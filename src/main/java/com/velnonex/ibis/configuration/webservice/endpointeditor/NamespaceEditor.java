/*
 * Shows a dialog for editing prefix-to-namespace declarations in a NamespaceTable. The
 * two-argument constructor shows only the table. The three-argument constructor also offers a
 * target-namespace field and a prefix field. In that mode, the prefix already bound to the target
 * namespace is moved out of the table into the prefix field. getNamespaces() merges it back in
 * with the possibly edited target namespace. Callers read getNamespaces() and getTargetNamespace()
 * after the dialog has run.
 */
package com.velnonex.ibis.configuration.webservice.endpointeditor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xpath.NamespaceTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NamespaceEditor
  extends AbstractDialog
{

  private static final long serialVersionUID = 1L;

  /**
   * Each constructor gives the table a HashMap copy, so the caller's map is never modified.
   */
  private NamespaceTable nstable = null;

  private String targetNamespace = null;

  private String declaredTargetNamespacePrefix = null;

  /**
   * Switches between the plain table layout and the target-namespace layout; the prefix and target
   * fields are created only when it is true.
   */
  private boolean enableTargetNSEditing = false;

  private IBISJTextField targetNamespaceField;

  private IBISJTextField tNSPrefixField;

  public NamespaceEditor(Component parent, Map<String, String> namespaces) {
    super(parent);
    nstable = new NamespaceTable();
    nstable.setNamespaces(new HashMap<String, String>(namespaces));
    buildDialog();
  }

  public NamespaceEditor(Component parent, Map<String, String> namespaces, String targetNamespace) {
    super(parent);
    this.targetNamespace = targetNamespace;
    this.enableTargetNSEditing = true;
    Map<String, String> namespacesToBeSet = new HashMap<String, String>(namespaces);
    nstable = new NamespaceTable();

    // Only the first prefix found that maps to the target namespace is pulled out. HashMap order
    // is unspecified, so with two such prefixes either one may be chosen, and the other stays in
    // the table. Entries with null values are skipped. A null target namespace matches nothing and
    // leaves the prefix null.
    for (String prefix : namespaces.keySet()) {
      if (namespaces.get(prefix) != null && namespaces.get(prefix).equals(targetNamespace)) {
        this.declaredTargetNamespacePrefix = prefix;
        namespacesToBeSet.remove(prefix);
        break;
      }
    }
    nstable.setNamespaces(namespacesToBeSet);
    buildDialog();
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
   */
  @Override
  protected String getDialogTitle() {
    return getLangString("WSCNamespaceEditor.Title");
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
   */
  @Override
  protected String getDialogDescription() {
    return null;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
   */
  @Override
  protected JComponent getFirstFocusComponent() {
    return null;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
   */
  @Override
  protected boolean validateDialog() {
    // Only an empty string is rejected; spaces alone pass because the length is checked without
    // trimming. Without target-namespace editing the dialog always validates.
    if (enableTargetNSEditing) {
      String newTargetNS = targetNamespaceField.getText();
      if (newTargetNS.length() == 0) {
        IBISMessage.getInstance().showError(this, BasePanel.getLangString("WSCNamespaceEditor.EmptyTargetNamespace"));
        targetNamespaceField.requestFocus();
        return false;
      }
    }
    return true;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
   */
  @Override
  protected JComponent createInputPane() {

    JPanel mainPanel = null;

    // Target mode stacks a group for the target namespace and its prefix above a group for the
    // table; otherwise the table fills the pane.
    if (enableTargetNSEditing) {
      mainPanel = new JPanel(new RowLayout());
      mainPanel.setBorder(INPUT_PANE_BORDER);

      DialogGroupPanel tNSPanel =
        new DialogGroupPanel(BasePanel.getLangString("WSCNamespaceEditor.TargetNamespace"));

      targetNamespaceField =
          IBISComponentFactory.createTextField().withName("TargetNamespace");
      targetNamespaceField.setText(targetNamespace);
      targetNamespaceField.setHint(targetNamespace);

      tNSPrefixField =
        IBISComponentFactory.createTextField(5).withName("NSPrefix");
      tNSPrefixField.setText(declaredTargetNamespacePrefix);
      tNSPrefixField.setHint(declaredTargetNamespacePrefix);
      JPanel tNSPrefixPanel =
        DialogPanel.createBoxLayoutPanel(new Component[] { new JLabel(" "
          + BasePanel.getLangString("WSCNamespaceEditor.TargetNamespacePrefix")), tNSPrefixField });

      JPanel tNSRowPanel = new JPanel(new BorderLayout());
      tNSRowPanel.add(targetNamespaceField, BorderLayout.CENTER);
      tNSRowPanel.add(DialogPanel.createKeepPreferredSizePane(tNSPrefixPanel), BorderLayout.EAST);
      tNSPanel.addAsRow(tNSRowPanel);

      DialogGroupPanel dNSPanel =
        new DialogGroupPanel(BasePanel.getLangString("WSCNamespaceEditor.DeclaredNamespaces"));
      dNSPanel.addAsRow(new TableDecorator(nstable));
      mainPanel.add(tNSPanel);
      mainPanel.add(dNSPanel);
    }
    else {
      mainPanel = new JPanel(new BorderLayout());
      mainPanel.add(new TableDecorator(nstable), BorderLayout.CENTER);
    }

    return mainPanel;
  }

  /**
   * The prefix is trimmed, but the namespace value is taken as typed. For example, prefix " tns "
   * with target "urn:a" adds "tns" -> "urn:a". A blank prefix leaves the target namespace out of
   * the result. The map is copied before put, so the one the table returned is not written to.
   */
  public Map<String, String> getNamespaces() {
    // the prefix of the targetNamespace is not part of the table, so add it if one is set
    Map<String, String> namespaces = nstable.getNamespaces();
    if (enableTargetNSEditing) {
      if (tNSPrefixField.getText().trim().length() > 0) {
        namespaces = new HashMap<String, String>(namespaces);
        namespaces.put(tNSPrefixField.getText().trim(), targetNamespaceField.getText());
      }
    }
    return namespaces;
  }

  /**
   * Only valid in target-namespace mode; otherwise targetNamespaceField was never created and is
   * null.
   */
  public String getTargetNamespace() {
    return targetNamespaceField.getText();
  }

  @Override
  public String getComponentName() {
    return "NamespaceEditor";
  }

}
