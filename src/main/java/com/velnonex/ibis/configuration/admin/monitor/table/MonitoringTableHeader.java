package com.velnonex.ibis.configuration.admin.monitor.table;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBoxMenuItem;
import com.velnonex.ibis.configuration.ui.table.InvisibleTableColumnModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * MonitoringTableHeader ist zustaendig für den Kopf der Tabelle des
 * Monitorings. Ueber ihn kann eingestellt werden, welche Spalten angezeigt
 * werden.
 * 
 * Im Constructor wird der Header erstelle mit einem Default DoubleClick und
 * RightClickActionListener Der Rightclick öffent die Option eine ein spalte der
 * Spalten zu verstecken/anzuzeigen.
 * 
 */
public abstract class MonitoringTableHeader
    extends JTableHeader {

    /**
     * Hashtable rejects null keys and values with a NullPointerException.
     */
    private final Map<String, String> userDefinedNames = new Hashtable<String, String>();

    private TableHeaderMouseListener headerMouseListener;

    /**
     * Standard Constructor
     * 
     * @param tableColumnModel das Spaltenmodell der Tabelle
     */
    public MonitoringTableHeader(TableColumnModel tableColumnModel) {
        super(tableColumnModel);
        // Registered once here; getMouseAdapter() creates the listener lazily and returns the same
        // instance on later calls.
        this.addMouseListener(getMouseAdapter());
    }

    private MouseListener getMouseAdapter() {
        if (headerMouseListener == null) {
            headerMouseListener = new TableHeaderMouseListener();
        }
        return headerMouseListener;
    }

    /**
     * DoubleClick Action
     */
    protected void doDoubleClickAction() {
        // sollte es Doppel-Klick fähig sein, kann hier eine Action ausgelöst
        // werden.
    }

    /**
     * Zeichne das Kontext Menü des Headers
     * 
     * Greift auf die implementierte Methode getAvailableColumnNames() zurück um
     * die verfuegbaren namen.
     * 
     * @param evt das Event
     */
    protected void doRightClickAction(MouseEvent evt) {
        ISPopupMenu popupMenu = getContextMenu();
        popupMenu.show(evt);
    }

    private ISPopupMenu getContextMenu() {
        // A new menu is built on every right click, so the check marks reflect the current column
        // visibility.
        ISPopupMenu popupMenu = new ISPopupMenu();

        List<String> columnNames = getAvailableColumnNames();
        for (String columnName : columnNames) {
            // The label is the localized text; the component name keeps the internal column name
            // that the listener uses to look up the column.
            IBISJCheckBoxMenuItem item = IBISComponentFactory
                .createCheckBoxMenuItem(BasePanel.getLangString(columnName))
                .withName(columnName);
            item.setName(columnName);
            item.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    IBISJCheckBoxMenuItem checkBoxItem = (IBISJCheckBoxMenuItem) e
                        .getItem();
                    setColumnVisible(checkBoxItem.getName(),
                            (e.getStateChange() == ItemEvent.SELECTED));
                }

                /**
                 * Setzt die Spalte name sichtbar oder nicht.
                 * 
                 * @param columnName Der name der Spalte
                 * @param visible Die Sichtbarkeitseinstellung
                 */
                private void setColumnVisible(String columnName, boolean visible) {
                    InvisibleTableColumnModel tableColumnModel = ((InvisibleTableColumnModel) getColumnModel());
                    TableColumn tableColumn = tableColumnModel.getColumn(columnName);
                    tableColumnModel.setColumnVisible(tableColumn, visible);
                }
            });
            item.setEnabled(true);
            // The listener is already attached, so selecting a visible column here fires it once
            // and reapplies visibility true; hidden columns stay unselected and fire nothing.
            item.setSelected(((InvisibleTableColumnModel) getColumnModel())
                .isColumnVisible(columnName));
            popupMenu.add(item);
        }
        return popupMenu;
    }

    /**
     * Holt sich die internen Spaltennamen, die im Kontextmenü angeboten werden.
     * Die menschenverständlichen namen dazu werden aus den internal names
     * mit hilfe von {@link BasePanel#getLangString(String)} geholt
     * 
     * @return die internen name der möglichen Spalten die angezeigt werden könnten
     */
    protected abstract List<String> getAvailableColumnNames();

    /**
     * Liefert für einen Internen spaltennamen den benutzerdefinierten namen der
     * spalte Der Alias dient nur der vorueberischtlichen Darstellung
     * 
     * @param key der interne Spaltenname
     * @return Alias der spalte so wie diese angezeigt werden soll
     */
    public String getUserDefinedName(String key) {
        // Unknown keys give an empty string, never null.
        if (userDefinedNames.containsKey(key)) {
            return userDefinedNames.get(key);
        }
        return "";
    }

    /**
     * Setzt dem internen Spaltennamen einer Spalte als Key den uebergebenen Wert
     * Dieser wert wird als Alias für überischitliche Darstellung verwendet
     * 
     * @param key der internge Spaltennamen
     * @param value der wert der dahinter gespeichert werden soll
     */
    public void setUserDefinedName(String key, String value) {
        userDefinedNames.put(key, value);
    }

    private class TableHeaderMouseListener
        extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent evt) {
            // A disabled header ignores all clicks.
            if (isEnabled()) {
                // Right button or platform popup trigger opens the menu; consuming the event lets
                // later listeners skip it via isConsumed().
                if (SwingUtilities.isRightMouseButton(evt) || evt.isPopupTrigger()) {
                    evt.consume();
                    doRightClickAction(evt);
                } else if (SwingUtilities.isLeftMouseButton(evt)
                        && (evt.getClickCount() >= 2) && !evt.isAltDown()
                        && !evt.isControlDown() && !evt.isShiftDown()) {
                    // Reached only for a plain left double click; any Alt, Ctrl or Shift modifier
                    // leaves the click alone.
                    evt.consume();
                    doDoubleClickAction();
                }
            }

        }
    }
}
