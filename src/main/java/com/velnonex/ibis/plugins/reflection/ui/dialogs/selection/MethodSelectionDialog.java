/*
 * Shows the methods of a named class in a list the user picks from, with static methods grouped
 * under their own header. The constructor builds the dialog and then fills the list through
 * prepareComponent. That method fetches colon-separated descriptions from ReflectionServerUtil,
 * sorts them, passes each through the current IListFilter and wraps accepted ones in
 * MethodListElement rows. SeparatorElement rows appear as bold headers through the custom cell
 * renderer. Subclasses override prepareComponent, the title and the description to list other
 * members in the same list component.
 */
package com.velnonex.ibis.plugins.reflection.ui.dialogs.selection;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseListModel;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.reflection.ReflectionConnectorClient;
import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionServerUtil;
import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.interfaces.IListElement;
import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.interfaces.IListFilter;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

public class MethodSelectionDialog extends AbstractDialog {

  /**
   * Static, so subclasses can create header rows too; the cell renderer recognises them by type
   * and shows their description.
   */
  public static SeparatorElement getListSeparatorElement(String description) {
    return new SeparatorElement(description);
  }

  private static final int DIALOG_WIDTH = 700;
  private static final int DIALOG_HEIGHT = 450;
  private static final int VISIBLE_ROW_COUNT = 15;
  /**
   * Starts as the accept-all filter, so the constructor's prepareComponent shows every method
   * until setListFilter swaps it.
   */
  private transient IListFilter listFilter = new DefaultListFilter();
  private AbstractBaseList<IListElement> listComponent = null;
  private String className = "";

  /**
   * listComponent is assigned only in createInputPane, and prepareComponent reads it through
   * getListComponent, so buildDialog has to run first. getDialogTitle and prepareComponent
   * dispatch to subclass overrides, which run here before the subclass's own fields are assigned.
   */
  public MethodSelectionDialog(Component parent, String className) throws VelnonexException {
    super(parent);
    this.className = className;
    setTitle(getDialogTitle());
    buildDialog();
    prepareComponent();
    setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
    setLocationRelativeTo(parent);
  }

  @Override
  protected JComponent createInputPane() {
    JPanel panel = new JPanel(new BorderLayout(5, 5));
    panel.setBorder(INPUT_PANE_BORDER);
    // Null append, delete and edit actions: the list is only for choosing entries, not for editing
    // them.
    listComponent = new AbstractBaseList<IListElement>(false, false) {

      @Override
      public AppendListEntryAction<IListElement> getAppendEntryAction() {
        // no actions required
        return null;
      }

      @Override
      public DeleteListEntriesAction<IListElement> getDeleteSelectedEntriesAction() {
        // no actions required
        return null;
      }

      @Override
      public EditListEntryAction<IListElement> getEditSelectedEntryAction() {
        // no actions required
        return null;
      }

    };
    // Several rows may be selected here, yet validateDialog accepts exactly one selected method
    // row; ConstructorSelectionDialog switches to single selection.
    listComponent.setMultipleSelection();
    listComponent.setLayoutOrientation(JList.VERTICAL);
    listComponent.setListModel(new AbstractBaseListModel<IListElement>() {

      @Override
      public Class<IListElement> getEntryClass() {
        return IListElement.class;
      }

    });
    listComponent.setCellRenderer(new DefaultListCellRenderer() {

      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index,
          boolean isSelected, boolean cellHasFocus) {
        JLabel label =
            (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
                cellHasFocus);
        // Separator rows get their description as text, a bold font and a 5-pixel left inset;
        // every other value is rendered by the default renderer from its toString.
        if (value instanceof SeparatorElement) {
          SeparatorElement separator = (SeparatorElement) value;
          label.setText(separator.getDescription());
          label.setFont(label.getFont().deriveFont(Font.BOLD));
          label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
          return label;
        }
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      }
    });
    panel.add(new ListDecorator(listComponent, VISIBLE_ROW_COUNT), BorderLayout.CENTER);
    return panel;
  }

  protected String getClassName() {
    return className;
  }

  @Override
  protected String getDialogDescription() {
    return ReflectionConnectorClient.getLangString("MethodSelectionDialog.Description", new String[] {className});
  }

  @Override
  protected String getDialogTitle() {
    return ReflectionConnectorClient.getLangString("MethodSelectionDialog.Title");
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return getListComponent();
  }

  protected AbstractBaseList<IListElement> getListComponent() {
    return listComponent;
  }

  protected AbstractBaseListModel<IListElement> getListModel() {
    return getListComponent().getListModel();
  }

  /**
   * Copies the current selection into a new array; its rows may be MethodListElement,
   * SeparatorElement or a subclass's row types.
   */
  public Object[] getSelectedValues() {
    List<?> values = getListComponent().getSelectedValuesList();
    return values.toArray(new Object[values.size()]);
  }

  protected void prepareComponent() throws VelnonexException {
    if (StringUtil.isNotSet(getClassName())) {
      // className not set
      return;
    }
    AbstractBaseListModel<IListElement> model = getListModel();
    model.clear();
    String[] methodList = ReflectionServerUtil.getMethodList(getClassName());
    if (methodList.length > 0) {
      // Sorting the whole description strings puts entries with an empty modifier first, because
      // they begin with ':', which orders before letters. Static methods therefore follow as one
      // block, and the loop adds their header only once, before the first static row.
      Arrays.sort(methodList);
      model
          .appendEntry(getListSeparatorElement(ReflectionConnectorClient.getLangString("MethodSelectionDialog.List.Label.Methods")));
      boolean addSeparator = false;
      for (String method : methodList) {
        // The filter receives the raw description string, not the parsed element.
        if (listFilter.show(method)) {
          MethodListElement listElement = new MethodListElement(method);
          if (listElement.isStatic() && !addSeparator) {
            // add separator for static methods
            model
                .appendEntry(getListSeparatorElement(ReflectionConnectorClient.getLangString("MethodSelectionDialog.List.Label.StaticMethods")));
            addSeparator = true;
          }
          model.appendEntry(listElement);
        }
      }
    }
    // When any method was listed, index 0 is the methods header row. The initial selection
    // therefore fails validateDialog until the user picks a method.
    if (model.getSize() > 0) {
      // select first entry
      getListComponent().setSelectedIndex(0);
    }
  }

  /**
   * Null falls back to the accept-all filter. The list is rebuilt at once, clearing the previous
   * rows and resetting the selection.
   */
  public void setListFilter(IListFilter filter) throws VelnonexException {
    // check filter
    if (filter == null) {
      listFilter = new DefaultListFilter();
    } else {
      listFilter = filter;
    }
    // rebuild the list with the new filter
    prepareComponent();
  }

  @Override
  protected boolean validateDialog() {
    if (noMethodSelected()) {
      IBISMessage.getInstance().showWarning(ReflectionConnectorClient.getLangString("MethodSelectionDialog.Error.NoMethodSelected"));
      return false;
    }
    return true;
  }

  /**
   * True unless the selection is exactly one MethodListElement. Nothing selected, a header row, or
   * several rows all count as no method.
   */
  private boolean noMethodSelected() {
    Object[] values = getSelectedValues();
    if (values.length == 1 && values[0] instanceof MethodListElement) {
      // only one method selected
      // no other element is selected
      return false;
    }
    return true;
  }

  @Override
  public String getComponentName() {
    return "MethodSelection";
  }
}
