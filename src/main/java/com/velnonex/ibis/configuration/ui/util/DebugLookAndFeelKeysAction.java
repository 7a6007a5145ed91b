/*
 * Opens a read-only dialog listing every key of the current Swing UIManager defaults with its
 * value, the value's class and, for ColorUIResource values, a color swatch. perform builds the
 * dialog; building it creates the table in createInputPane, and the constructor then calls
 * fillTable, which wraps each key and value in an LFKey row, appends it to the model and sorts by
 * key. The rows are copies made when the dialog opens, so later changes to the defaults do not
 * show up. The model's comparator supports sorting on any of the four columns, and a custom
 * renderer paints the color column.
 */
package com.velnonex.ibis.configuration.ui.util;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Comparator;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.table.DefaultTableCellRenderer;

public class DebugLookAndFeelKeysAction extends AbstractToolsetAction {

    /**
     * Parent for the dialog and the component it is positioned against.
     */
    private final Component owner;

    public DebugLookAndFeelKeysAction(Component owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void perform(ActionEvent ev) throws VelnonexException {
        DebugLFKeysDialog d = new DebugLFKeysDialog(owner);

        d.pack();
        d.pack();
        d.setLocationRelativeToOwner();
        d.setVisible(true);
    }


    private class DebugLFKeysDialog extends AbstractInfoDialog {
        /**
         * Set in createInputPane; fillTable reads its model, so it must run after the dialog is
         * built.
         */
        private LFKeysTable table;

        public DebugLFKeysDialog(Component owner) {
            super(owner);
            super.buildDialog();

            fillTable();
            // The size is set after the contents are built and filled.
            this.setPreferredSize(new Dimension(1024, 800));
        }

        private void fillTable() {
            LFKeysTableModel model = (LFKeysTableModel) this.table.getBaseTableModel();
            UIDefaults defaults = UIManager.getDefaults();

            // UIDefaults hands out its keys in no useful order, which is why the rows are sorted
            // by key once all of them are appended.
            for (Enumeration<Object> keyEnum = defaults.keys(); keyEnum.hasMoreElements();) {
                Object key = keyEnum.nextElement();
                Object value = defaults.get(key);

                LFKey keyObject = createNewRow(key, value);
                model.appendRow(keyObject);
            }

            model.sortByColumn(LFKeysTableModel.KEY, LFKeysTableModel.ASCENDING);
        }

        /**
         * Keys are converted with toString; a null value leaves value class and color null, and
         * only ColorUIResource values get a color for the swatch column.
         */
        private LFKey createNewRow(Object key, Object value) {
            LFKey keyObject = new LFKey(key.toString(), value);

            if (value != null) {
                keyObject.setValueClass(value.getClass());

                if (value instanceof ColorUIResource) {
                    keyObject.setAdditionalInfo((ColorUIResource) value);
                }
            }

            return keyObject;
        }

        @Override
        protected String getDialogTitle() {
            return "Look&Feel UI Keys";
        }

        @Override
        protected String getDialogDescription() {
            return null;
        }

        @Override
        protected JComponent createInputPane() {
            JPanel helper = new JPanel(new BorderLayout());
            helper.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            table = new LFKeysTable();
            TableSorter.applyTo(table);
            helper.add(new TableDecorator(table), BorderLayout.CENTER);
            return helper;
        }

    }

    /**
     * Read-only table: single selection, a model that refuses edits and a swatch renderer for the
     * color column.
     */
    private class LFKeysTable extends BaseTable {

        private LFKeysTable() {
            super(false, false);
            // specify model
            setBaseTableModel(new LFKeysTableModel());
            setSingleSelection();

            // Set custom cell renderer for additional info column (paint color as background and foreground color)
            getColumnModel().getColumn(LFKeysTableModel.ADDITIONAL_INFO).setCellRenderer(new DefaultTableCellRenderer() {

                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    // The stored unselected colors are cleared before the super call, so a color
                    // painted for one row does not carry over to the next. For color
                    // cells, background and foreground are then made equal, which hides the text
                    // and leaves a plain swatch.
                    setBackground(null);
                    setForeground(null);
                    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                    if (value != null) {
                        // The cast holds because this column only ever holds null or the
                        // ColorUIResource stored by createNewRow.
                        ColorUIResource input = (ColorUIResource) value;
                        // A plain Color is built from the packed ARGB value of the resource.
                        Color color = new Color(input.getRGB());

                        setBackground(color);
                        setForeground(color);
                    }
                    return this;
                }
            });
        }

        /**
         * Null stands in for append, edit and delete actions, matching the read-only model.
         */
        public AppendRowsAction getAppendRowAction() {
            return null;
        }

        public EditRowAction<?> getEditSelectedRowAction() {
            return null;
        }

        public DeleteRowsAction getDeleteSelectedRowsAction() {
            return null;
        }
    }

    private class LFKeysTableModel extends AbstractBaseTableModel<LFKey> {
        /**
         * Column indexes in the same order as the header names passed to the superclass.
         */
        public static final int KEY = 0;
        public static final int VALUE = 1;
        public static final int VALUE_CLASS = 2;
        public static final int ADDITIONAL_INFO = 3;

        public LFKeysTableModel() {
            super(new String[] { "Key", "Value", "Value Class", "Additional Info" });
        }

        @Override
        public Class<LFKey> getRowClass() {
            return LFKey.class;
        }

        /**
         * The color column is declared as Color; its cells hold ColorUIResource, which is a
         * subclass of Color.
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
            case KEY:
                return String.class;
            case VALUE:
                return Object.class;
            case VALUE_CLASS:
                return Class.class;
            case ADDITIONAL_INFO:
                return Color.class;
            default:
                return super.getColumnClass(columnIndex);
            }
        }

        @Override
        public Object getValueAt(LFKey row, int columnIndex) {
            switch (columnIndex) {
            case KEY:
                return row.getKey();
            case VALUE:
                return row.getValue();
            case VALUE_CLASS:
                return row.getValueClass();
            case ADDITIONAL_INFO:
                // Null for rows without a color, which leaves the swatch cell unpainted.
                return row.getAdditionalInfo();
            default:
                return "";
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Every cell is read-only.
            return false;
        }

        @Override
        public Comparator<LFKey> getSortComparator(final int columnIndex, final Integer sortOrder) {
            return new Comparator<LFKey>() {
                public int compare(LFKey key1, LFKey key2) {
                    switch (columnIndex) {
                    case KEY:
                        return key1.getKey().compareTo(key2.getKey()) * sortOrder;
                    case VALUE:
                        // getValue returns "(null)" instead of null, so toString is never called
                        // on a null value here.
                        return key1.getValue().toString().compareTo(key2.getValue().toString()) * sortOrder;
                    case VALUE_CLASS:
                        // String.valueOf turns a missing class into "null" rather than throwing.
                        return String.valueOf(key1.getValueClass()).compareTo(String.valueOf(key2.getValueClass())) * sortOrder;
                    case ADDITIONAL_INFO:
                        if (key1.getAdditionalInfo() == null || key2.getAdditionalInfo() == null) {
                            // Rows without a color compare as false and rows with one as true; for
                            // example a null color against a set one gives Boolean.compare(false,
                            // true) = -1, so with a positive sortOrder colorless rows come first,
                            // and two null colors compare equal.
                            return Boolean.compare(key1.getAdditionalInfo() != null, key2.getAdditionalInfo() != null) * sortOrder;
                        }
                        // Set colors are ordered by their packed ARGB integer values.
                        int r1 = key1.getAdditionalInfo().getRGB();
                        int r2 = key2.getAdditionalInfo().getRGB();
                        return (r1 - r2) * sortOrder;
                    default:
                        return 0;
                    }
                }
            };
        }
    }

    /**
     * One row of the dialog: a key string, its raw value, and the class and color derived from
     * that value.
     */
    private class LFKey {
        private final String key;
        private final Object value;

        /**
         * Both are set by createNewRow after construction and remain null for a null value;
         * additionalInfo also remains null for values that are not ColorUIResource.
         */
        private Class valueClass = null;
        private ColorUIResource additionalInfo = null;

        private LFKey(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            // The table shows "(null)" for a missing value, and the comparator relies on this to
            // avoid null.
            if (value == null) {
                return "(null)";
            }
            return value;
        }

        public Class getValueClass() {
            return valueClass;
        }

        public ColorUIResource getAdditionalInfo() {
            return additionalInfo;
        }

        public void setValueClass(Class clazz) {
            this.valueClass = clazz;
        }

        public void setAdditionalInfo(ColorUIResource colorResource) {
            this.additionalInfo = colorResource;
        }

    }
}
