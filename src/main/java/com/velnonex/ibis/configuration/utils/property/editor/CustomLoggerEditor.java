/*
 * Edits a property that holds a log4j appender configuration as a JSON string, together with a log
 * level. The table cell shows only the log file name taken from the property. The edit button
 * opens a CustomLoggerDialog prefilled with the stored JSON, the property name and its current
 * level. The dialog checks the JSON by building a temporary CustomLoggerProperty and asking it for
 * an appender, then reads the ERROR entries that log4j's status logger recorded during that
 * attempt. When the user confirms, the editor stores the new JSON, writes the level straight into
 * the source property and fires a change.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.MenuButtonPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.CustomLoggerProperty;
import com.velnonex.ibis.utils.property.type.LoggerProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.status.StatusData;
import org.apache.logging.log4j.status.StatusLogger;

public class CustomLoggerEditor extends ComplexEditor {
    private static final IBISTracer TRACER = IBISTracer.getTracer(CustomLoggerEditor.class);

    //intermediate representation of the appender
    private String myValue;

    /**
     * This is log4j's global status logger, shared by every dialog. The check code clears it
     * before each parse so that it reports only the entries from that parse, which also discards
     * entries from any other source.
     */
    private static final StatusLogger statusLogger = StatusLogger.getLogger();
    
    public CustomLoggerEditor() {
        super();
        // The text field is read-only, so the value can only be changed through the dialog opened
        // by the edit button.
        getEditButton().setVisible(true);
        getEditButton().setEnabled(true);
        getTextField().setEditable(false);
        getTextField().setBorder(null);
    }

    /**
     * Shows the log file name from the row's property rather than the JSON held in myValue. The
     * casts assume an IBISPropertySheetTable whose column 0 holds an item wrapping a
     * CustomLoggerProperty.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        CustomLoggerProperty prop = (CustomLoggerProperty) ((PropertySheetTableModel.Item) table.getValueAt(row, 0)).getProperty();
        getTextField().setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
        getTextField().setText(prop.getLogFileName());
        return editor;
    }

    @Override
    public Object getValue() {
        return myValue;
    }

    @Override
    public void setValue(Object value) {
        // Values that are not Strings, null included, are ignored, so myValue and the displayed
        // file name keep their previous content.
        if(value instanceof String) {
            this.myValue = (String) value;
            // The field displays the file name parsed from the JSON, not the JSON itself.
            getTextField().setText(CustomLoggerProperty.getLogFileNameFromJsonString(myValue));
        }
    }

    /**
     * 
     * @return loglevel of the property set in the table of property sheet
     */
    protected String getLogLevel() {
        // Returns an empty string when no source property is attached, and editDialog then passes
        // that string to the dialog's combo box.
        if (getSourceProperty() == null) {
            return "";
        } else {
            return ((CustomLoggerProperty) getSourceProperty()).getLogLevel();
        }
    }

    /**
     * 
     * @return class name for logging (property name set)of the property set in the table of property sheet
     */
    protected String getClassNameForLogging() {
        if (getSourceProperty() == null) {
            return "";
        } else {
            // The property's name becomes the name of the temporary property that the dialog
            // builds when it checks the configuration.
            return getSourceProperty().getName();
        }
    }

    /**
     * sets the log level property of the property set as parameter
     * @param level
     */
    protected void setLogLevel(String level) {
        // The level is not kept in myValue. It is written straight into the source property and
        // dropped without notice when there is none.
        if (getSourceProperty() == null) {
            return;
        } else {
            ((CustomLoggerProperty) getSourceProperty()).setLogLevel(level);
        }
    }

    protected void openDialog() {
    }

    @Override
    protected void editDialog() {
        // Fills the dialog with the JSON text, the logger name and the level, and the dialog's
        // check reads all three back in getAppender.
        CustomLoggerDialog dialog = (CustomLoggerDialog) createDialog();
        dialog.setAppenderConfigJsonString(myValue);
        dialog.setClassNameForLogging(getClassNameForLogging());
        dialog.setLogLevel(getLogLevel());
        dialog.pack();
        dialog.setLocationRelativeTo(getOwner());
        dialog.setVisible(true);

        // A cancelled dialog leaves the JSON and the source property's level unchanged and fires
        // no event.
        if (dialog.isCanceled()) {
            return;
        }
        // setValue also refreshes the displayed file name. The level has to be stored separately
        // because setValue only accepts the JSON.
        setValue(dialog.getAppenderConfigJsonString());
        setLogLevel(dialog.getLogLevel());
        // The old value is passed as null, so listeners get no previous JSON to compare against.
        firePropertyChange(null, myValue);
    }

    public AbstractDialog createDialog() {
        return new CustomLoggerDialog(getOwner());
    }

    /**
     * The dialog's fields are created in createInputPane, so its getters and setters depend on the
     * dialog having been built, which the constructor does through buildDialog.
     */
    protected static class CustomLoggerDialog extends AbstractDialog {
        private static final long serialVersionUID = 1L;

        public static final String PROPERTY_EDITOR_CUSTOM_LOGGER_CHECK_NOTOK = "PropertyEditor.CustomLogger.Check.NOTOK";

        private IBISJComboBox<String> levelCB;
        private XmlPanel appenderConfigJsonPanel;
        //private class name of the module of the configuration
        private String classNameForLogging;

        public CustomLoggerDialog(Component owner) {
            super(owner);
            buildDialog();
        }

        @Override
        protected String getDialogTitle() {
            return getLangString("PropertyEditor.CustomLogger.Title");
        }

        @Override
        protected String getDialogDescription() {
            return getLangString("PropertyEditor.CustomLogger.Description");
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            // levelCB is assigned in createInputPane, so this returns null until the input pane
            // has been built.
            return levelCB;
        }

        @Override
        protected boolean validateDialog() {
            // Empty JSON text counts as valid, which lets the user clear the configuration.
            // Otherwise the dialog is accepted only when an appender is built and log4j recorded
            // no ERROR status entries.
            boolean isValid = true;
            if (StringUtil.isSet(getAppenderConfigJsonString())) {
                // Clearing has to come before getAppender so that getLog4jConfigStatus sees only
                // the entries produced by this parse.
                statusLogger.clear();
                Optional<Appender> appender = getAppender();
                String log4JConfigStatus = getLog4jConfigStatus();
                if (appender.isPresent()) {
                    if (StringUtil.isSet(log4JConfigStatus)) {
                        IBISMessage.getInstance().showError(this, getLangString(PROPERTY_EDITOR_CUSTOM_LOGGER_CHECK_NOTOK),
                                log4JConfigStatus);
                        isValid = false;
                    } else {
                        isValid = true;
                    }
                } else {
                    // When no appender was built, the message carries whatever ERROR entries were
                    // collected. This text can be empty if parsing failed without recording any
                    // status entry.
                    IBISMessage.getInstance().showError(this, getLangString(PROPERTY_EDITOR_CUSTOM_LOGGER_CHECK_NOTOK),
                            log4JConfigStatus);
                    isValid = false;
                }
            }
            return isValid;
        }

        @Override
        protected JComponent createInputPane() {
            IBISJPanel panel = new IBISJPanel(new BorderLayout());
            panel.setBorder(INPUT_PANE_BORDER);

            // first part: Logger level
            DialogPanel northPanel = new DialogPanel();
            // Offers the levels from LoggerProperty.LEVELS. The preselected first entry is
            // replaced by setLogLevel when the editor opens the dialog.
            levelCB = IBISComponentFactory.createComboBox(LoggerProperty.LEVELS).withName("Level");
            levelCB.setSelectedIndex(0);
            levelCB.setEditable(false);
            northPanel.addAsRow("PropertyEditor.CustomLogger.Level", levelCB);

            // central part: appender config
            IBISJPanel appenderConfigPanel = new IBISJPanel(new BorderLayout());
            appenderConfigPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            appenderConfigPanel.setPreferredSize(new Dimension(510, 410));

            // The panel starts out empty, and its text is exactly what getAppenderConfigJsonString
            // returns.
            appenderConfigJsonPanel = new XmlPanel("");
            // Fills the panel's loader menu with repository and clipboard sources, then a
            // separator, then the URL loader.
            XmlPanelUtil.addRepositoryLoader(appenderConfigJsonPanel);
            XmlPanelUtil.addClipboardLoader(appenderConfigJsonPanel);
            appenderConfigJsonPanel.getLoaderMenu().addSeparator();
            XmlPanelUtil.addURLLoader(appenderConfigJsonPanel);

            // The label acts as a menu button that opens the popup holding the check and
            // insert-example actions.
            MenuButtonPanel menuButtonPanel = new MenuButtonPanel(
                    new IBISJLabel(getLangString("PropertyEditor.CustomLogger.AppenderConfig")), createAppenderConfigPopupMenu());
            menuButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
            IBISJPanel menuButtonContainerPanel = new IBISJPanel(new BorderLayout());
            menuButtonContainerPanel.add(menuButtonPanel, BorderLayout.WEST);

            appenderConfigPanel.add(menuButtonContainerPanel, BorderLayout.NORTH);
            appenderConfigPanel.add(appenderConfigJsonPanel, BorderLayout.CENTER);

            // full dialog
            panel.add(northPanel, BorderLayout.NORTH);
            panel.add(appenderConfigPanel, BorderLayout.CENTER);

            return panel;
        }

        /**
         * Builds a popup with one check item and a submenu of two example inserts. Each action
         * only delegates to a method of this dialog.
         */
        private JPopupMenu createAppenderConfigPopupMenu() {

            ISPopupMenu popupMenu = new ISPopupMenu();
            popupMenu.add((new IBISJMenuItem(new AbstractAction(getLangString("PropertyEditor.CustomLogger.CheckAppenderConfig")) {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    checkConfig();
                }
            })));

            JMenu insertExampleMenu = new JMenu(getLangString("PropertyEditor.CustomLogger.InsertExample"));
            insertExampleMenu
                    .add(new IBISJMenuItem(new AbstractAction(getLangString("PropertyEditor.CustomLogger.InsertSimpleExample")) {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            insertSimpleExample();
                        }
                    }));

            insertExampleMenu
                    .add(new IBISJMenuItem(new AbstractAction(getLangString("PropertyEditor.CustomLogger.InsertExtendedExample")) {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            insertExtendedExample();
                        }
                    }));

            popupMenu.add(insertExampleMenu);

            return popupMenu;
        }

        /**
         * Runs the same parse and status check as validateDialog, but also reports success and
         * names the built appender. Unlike validateDialog, it runs on empty text as well, and it
         * only shows messages without affecting whether the dialog may close.
         */
        protected void checkConfig() {
            statusLogger.clear();
            Optional<Appender> appender = getAppender();
            String log4JConfigStatus = getLog4jConfigStatus();
            if (appender.isPresent()) {
                if (StringUtil.isSet(log4JConfigStatus)) {
                    IBISMessage.getInstance().showError(this, getLangString(PROPERTY_EDITOR_CUSTOM_LOGGER_CHECK_NOTOK),
                            log4JConfigStatus);
                } else {
                    IBISMessage.getInstance()
                            .showInformation(getLangString("PropertyEditor.CustomLogger.Check.OK", appender.get().getName()));
                }
            } else {
                IBISMessage.getInstance().showError(this, getLangString(PROPERTY_EDITOR_CUSTOM_LOGGER_CHECK_NOTOK),
                        log4JConfigStatus);
            }
        }
          
        /**
         * Joins the ERROR-level status entries, one per line. For example, entries WARN "a" and
         * ERROR "b" give "ERROR:b\n". An empty result means no errors were recorded since the last
         * clear().
         */
        private String getLog4jConfigStatus() {
            StringBuilder log4JOutput = new StringBuilder();
            if (!statusLogger.getStatusData().isEmpty()) {
                for (StatusData data : statusLogger.getStatusData()) {
                    if ("ERROR".equalsIgnoreCase(data.getLevel().toString())) {
                        log4JOutput.append(data.getLevel()).append(":").append(data.getMessage().getFormattedMessage()).append("\n");
                    }
                }
            }
            return log4JOutput.toString();
        }
        

        /**
         * Builds a throwaway CustomLoggerProperty from the dialog's current text, level and logger
         * name, so the edited source property is never touched, and asks it for an appender.
         */
        private Optional<Appender> getAppender() {
            CustomLoggerProperty testProperty = new CustomLoggerProperty();
            testProperty.setValue(getAppenderConfigJsonString());
            testProperty.setLogLevel(getLogLevel());
            
            testProperty.setName(getClassNameForLogging());      
            try {
                Optional<Appender> appender = testProperty.getAppender();
                appender.ifPresent(value -> TRACER.debug("appender element parsed from the custom config file given: " + value));
                return appender;
            } catch (IllegalStateException ex) {
                IBISMessage.getInstance().showError(this, getLangString(PROPERTY_EDITOR_CUSTOM_LOGGER_CHECK_NOTOK),
                        "System property \"ibis.root.directory\" is not set");
            } catch (Exception e) {
                // Any other failure is only traced at debug level. The empty result then makes the
                // caller report the failure using the collected status text.
                TRACER.debug("Error getting the appender element : " + e.getMessage());
            }
            return Optional.empty();
        }
        
        /**
         * Replaces the panel text with a RollingFile appender template whose names and file names
         * are placeholders for the user to change. The file rolls on a time-based policy, and
         * DefaultRolloverStrategy max keeps up to 30 rolled files.
         */
        protected void insertSimpleExample() {
            appenderConfigJsonPanel.setText(
                    "{\n"
                  + "    \"configuration\":\n"
                  + "    {\n"
                  + "          \"appenders\":\n"
                  + "          {\n"
                  + "                \"RollingFile\":\n"
                  + "                {\n"
                  + "                    \"name\": \"Unique-Name-For-Appender\",\n"
                  + "                    \"fileName\": \"$ibis.root.directory$/log/Unique-Name-For-LoggerFile.log\",\n"
                  + "                    \"filePattern\": \"$ibis.root.directory$/log/Unique-Name-For-LoggerFile.%d{yyyy-MM-dd}.log\",\n"
                  + "                    \"PatternLayout\":\n"
                  + "                    {\n"
                  + "                        \"pattern\": \"[%t] %d{HH:mm:ss,SSS} %-5p %l - %m%n\"\n"
                  + "                    },\n"
                  + "                    \"Policies\": \n"
                  + "                    {\n"
                  + "                        \"TimeBasedTriggeringPolicy\": \n"
                  + "                        {\n"
                  + "                            \"interval\": \"1\"\n"
                  + "                        }\n"
                  + "                    },\n"
                  + "                    \"DefaultRolloverStrategy\": \n"
                  + "                    {\n"
                  + "                      \"max\": \"30\"\n"
                  + "                    }\n"
                  + "                }\n"
                  + "          }\n"
                  + "    }\n"
                  + "}"
                  );
        }

        /**
         * Replaces the panel text with two appenders: an Async appender that forwards through
         * AppenderRef to the File appender. The ref value must stay equal to the File appender's
         * name whenever either is renamed.
         */
        protected void insertExtendedExample() {
            appenderConfigJsonPanel.setText(
                    "{\n"
                  + "    \"configuration\": \n"
                  + "    {\n"
                  + "          \"appenders\": \n"
                  + "          {\n"
                  + "              \"Async\": \n"
                  + "              {\n"
                  + "                    \"name\": \"Unique-Name-For-Asynchronous-Appender\",\n"
                  + "                    \"bufferSize\" : \"50\",\n"
                  + "                    \"blocking\" : false,\n"
                  + "                    \"AppenderRef\" : \n"
                  + "                    {\n"
                  + "                        \"ref\" : \"Unique-Name-File-Appender\"\n"
                  + "                    }\n"
                  + "              },\n"
                  + "              \"File\": \n"
                  + "              {\n"
                  + "                    \"name\": \"Unique-Name-File-Appender\",\n"
                  + "                    \"filename\": \"$ibis.root.directory$/log/Unique-Name-For-LoggerFile.log\",\n"
                  + "                    \"append\" : false,\n"
                  + "                    \"PatternLayout\": \n"
                  + "                    {\n"
                  + "                         \"pattern\": \"%d [%t] %p - %m%n\"\n"
                  + "                    }\n"
                  + "              }\n"
                  + "          }\n"
                  + "    }\n"
                  + "}"
                  );
        }

        /**
         * Use only to show the initial value when opening the dialog.
         * 
         * @param value is a JSON string.
         */
        public void setAppenderConfigJsonString(String value) {
            // Overwrites any example inserted earlier. editDialog calls this once, before the
            // dialog is shown.
            appenderConfigJsonPanel.setText(value);
        }

        public void setLogLevel(String logLevel) {
            levelCB.setSelectedItem(logLevel);
        }

        /**
         * Use only to retrieve the appender config as JSON string.
         * 
         * @return the appender config as a JSON string.
         */
        public String getAppenderConfigJsonString() {
            // Returns the raw panel text, and validateDialog treats an empty string as no
            // configuration at all.
            return appenderConfigJsonPanel.getText();
        }

        public String getLogLevel() {

            return levelCB.getSelectedItem();
        }

        public String getClassNameForLogging() {
            return classNameForLogging;
        }

        public void setClassNameForLogging(String classNameForLogging) {
            // Used only as the name of the temporary property built in getAppender.
            this.classNameForLogging = classNameForLogging;
        }

        @Override
        public String getComponentName() {
            return "CustomLoggerDialog";
        }
    }
}
