/*
 * Shows a list of beans in a dialog, with one table row per bean and one column per getter, and a
 * details panel below that lists every readable property of the bean selected in the table. The
 * table is built from either all read methods found by bean introspection of javaBeanClass or only
 * the method names passed in. The action also serves as the table's selection listener: each
 * selection change looks up the bean at the selected row index and writes its property values into
 * the labels kept in detailsFields. The table and the detail labels are created while the dialog
 * is built, and the constructor then selects row 0, which fills the details for the first bean.
 */
package com.velnonex.ibis.configuration.ui.util;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class DebugJavaBeansContainerAction extends AbstractAction implements ListSelectionListener {

    private static IBISTracer Tracer = IBISTracer.getTracer(DebugJavaBeansContainerAction.class);
    private Component owner;
    /**
     * Beans shown in the table; the table row index is used directly as the index into this list.
     */
    private ArrayList javaBeans;
    /**
     * Introspected for both the columns and the detail rows; a bean that is not an instance of it
     * makes each getter call show "<ERROR>".
     */
    private Class javaBeanClass;
    /**
     * When null, every readable property becomes a column; otherwise each entry must name a public
     * no-argument method.
     */
    private String[] showThisJavaBeanMethodsInTable;
    private Hashtable detailsFields;
    /**
     * Assigned in createJavaBeansTablePanel and null until the dialog has been built.
     */
    private JTable javaBeansTable;

    public DebugJavaBeansContainerAction(Component owner, Class javaBeanClass, ArrayList beans, String[] showThisJavaBeanMethodsInTable) {
        this.owner = owner;
        this.javaBeans = beans;
        this.javaBeanClass = javaBeanClass;
        this.showThisJavaBeanMethodsInTable = showThisJavaBeanMethodsInTable;
        this.detailsFields = new Hashtable(); // Map<String, JLabel>
    }

    public void actionPerformed(ActionEvent e) {
        // An empty list never opens the dialog, which also keeps the row-0 selection in the dialog
        // constructor valid.
        if (javaBeans != null && !javaBeans.isEmpty()) {
            DebugTestEventsDialog d = new DebugTestEventsDialog(owner);

            d.pack();
            d.pack();
            d.setLocationRelativeTo(d.getOwner());
            d.setVisible(true);
        } else {
            IBISMessage.getInstance().showInformation("There are no JavaBeans in this container");
        }
    }

    private class DebugTestEventsDialog extends AbstractInfoDialog {

        public DebugTestEventsDialog(Component owner) {
            // Selecting row 0 below needs javaBeansTable, which is only assigned when
            // createInputPane builds the table panel, so the dialog has to be built first.
            super(getTopParentFrame(owner));
            super.buildDialog();

            // select first java bean in table
            javaBeansTable.getSelectionModel().setSelectionInterval(0, 0);
        }

        protected String getDialogTitle() {
            return "JavaBeans";
        }

        protected String getDialogDescription() {
            return null;
        }

        protected JComponent createInputPane() {
            // Both panel builders run here, so detailsFields is filled before the first selection
            // event reaches valueChanged.
            IBISJSplitPane split = IBISComponentFactory.createVerticalSplitPane(createJavaBeansTablePanel(), createJavaBeanDetailsPanel()).withName("Split");

            JPanel helper = new JPanel(new BorderLayout());
            helper.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            helper.add(split, BorderLayout.CENTER);
            return helper;
        }

        public String getComponentName() {
            return "DebugTestEvents";
        }
    }

    private JComponent createJavaBeansTablePanel() {
        javaBeansTable = new JTable();
        // Single selection lets getSelectedRow name exactly one bean for the details panel.
        javaBeansTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        javaBeansTable.setModel(new JavaBeansTableModel());

        // add selection listener
        javaBeansTable.getSelectionModel().addListSelectionListener(this);

        JScrollPane scrollableTable = ScrollPaneFactory.createStrippedScrollPane(javaBeansTable);
        int minimumHeight = ComponentUtils.determineTableHeight(javaBeansTable, 10);
        int maxHeight = ComponentUtils.determineTableHeight(javaBeansTable);

        // The smaller of the two computed heights is used with a fixed width of 800.
        int height = Math.min(minimumHeight, maxHeight);
        scrollableTable.setPreferredSize(new Dimension(800, height));
        return scrollableTable;
    }

    /**
     * Adds one "name():" label and one empty value label per property with a read method;
     * write-only properties get no row.
     */
    private JComponent createJavaBeanDetailsPanel() {
        JPanel panel = new JPanel(new PropertyLayout());

        // introspect the JavaBeans attributes
        try {

            BeanInfo beanInfo = Introspector.getBeanInfo(javaBeanClass);
            PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
            for (int i = 0; i < descriptors.length; i++) {
                if (descriptors[i].getReadMethod() == null) {
                    continue;
                }
                String methodName = descriptors[i].getReadMethod().getName();

                JComponent textField = new JLabel();
                JLabel label = new JLabel(methodName + "():");
                panel.add(label);
                panel.add(textField);

                // Keyed by getter name so valueChanged can find the value label for each property.
                detailsFields.put(methodName, textField);
            }

        } catch (Exception ex) {
            // On failure the panel keeps whatever rows were added so far and the error is only
            // traced.
            Tracer.debug("Could not introspect the bean:" + javaBeanClass);
        }

        return ScrollPaneFactory.createStrippedScrollPane(panel);
    }

    public void valueChanged(ListSelectionEvent ev) {
        int pos = javaBeansTable.getSelectedRow();

        // getSelectedRow returns -1 while nothing is selected; the details then keep their last
        // values.
        if (pos != -1) {
            Object selectedEvent = javaBeans.get(pos);
            // fill event panel with data
            try {

                BeanInfo beanInfo = Introspector.getBeanInfo(javaBeanClass);
                PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
                for (int i = 0; i < descriptors.length; i++) {
                    Method m = descriptors[i].getReadMethod();
                    if (m == null) {
                        continue;
                    }

                    String methodName = m.getName();
                    JLabel textField = (JLabel) detailsFields.get(methodName);
                    // Getters without a detail label, for example after a failed introspection,
                    // are skipped.
                    if (textField == null) {
                        continue;
                    }

                    Object value = getValue(selectedEvent, m);
                    // A null result is shown as the text "null"; a getter that throws shows
                    // "<ERROR>" through getValue.
                    textField.setText(value == null ? "null" : value.toString());
                }
            } catch (Exception ex) {
                Tracer.error("Could not introspect the bean:" + javaBeanClass, ex);
            }
        }
    }

    private class JavaBeansTableModel extends AbstractTableModel {

        /**
         * Stays null if introspection fails, which getColumnCount reports as zero columns.
         */
        private Method[] getterMethods;

        public JavaBeansTableModel() {
            if (showThisJavaBeanMethodsInTable == null) {
                // all fields
                try {
                    BeanInfo beanInfo = Introspector.getBeanInfo(javaBeanClass);
                    PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
                    ArrayList readMethods = new ArrayList();
                    for (int i = 0; i < descriptors.length; i++) {
                        if (descriptors[i].getReadMethod() != null) {
                            readMethods.add(descriptors[i].getReadMethod());
                        }
                    }
                    getterMethods = (Method[]) readMethods.toArray(new Method[readMethods.size()]);

                } catch (Exception ex) {
                    Tracer.error("Could not introspect the bean:" + javaBeanClass.getName(), ex);
                }
            } else {

                // only the given getter methods
                ArrayList getters = new ArrayList();
                for (int i = 0; i < showThisJavaBeanMethodsInTable.length; i++) {
                    String methodName = showThisJavaBeanMethodsInTable[i];
                    try {
                        // Passing null parameter types looks up a public method taking no
                        // arguments; a name such as "getName" must match exactly, and names not
                        // found are traced and dropped, so there may be fewer columns than names
                        // given.
                        Method m = javaBeanClass.getMethod(methodName, (Class[]) null);
                        getters.add(m);
                    } catch (Exception ex) {
                        Tracer.debug("Could not introspect the method " + methodName + " in the bean:" + javaBeanClass);
                    }
                }
                getterMethods = (Method[]) getters.toArray(new Method[getters.size()]);

            }
        }

        public String getColumnName(int column) {
            // The header is the raw method name, for example "getName".
            return getterMethods[column].getName();
        }

        public int getColumnCount() {
            return getterMethods == null ? 0 : getterMethods.length;
        }

        public int getRowCount() {
            return javaBeans.size();
        }

        public Object getValueAt(int row, int column) {
            // range check
            if (row >= 0 && row <= getRowCount() - 1 && column >= 0 && column <= getColumnCount()) {

                // The row index maps straight to the bean list, and the column index to the getter
                // in getterMethods.
                Object event = javaBeans.get(row);
                return getValue(event, getterMethods[column]);
            } else {
                return null;
            }
        }
    }

    /**
     * Calls the getter reflectively on the bean; any exception is turned into the string "<ERROR>"
     * so a failing getter cannot stop the table or details from rendering.
     */
    private static Object getValue(Object event, Method m) {
        try {
            return m.invoke(event);
        } catch (Exception ex) {
            return "<ERROR>";
        }
    }
}
