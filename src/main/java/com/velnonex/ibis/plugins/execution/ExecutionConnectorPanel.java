/*
 * Provides the wizard page for a connector that runs an external command. The page edits the
 * command, parameters, working directory, environment variables, an inline script, the expected
 * exit value, which process streams are used, the input buffer size and the exit-value XML option.
 * setFields copies module properties into the widgets and decodes the stored script. savePanel
 * writes the widgets back, encodes the script and refreshes the global-variable usage cache.
 * validatePanel and prepareComponents reject stream settings that clash with file placeholders in
 * the parameters or with the module's connector role, while edits to the parameters decide whether
 * the script area is editable.
 */
package com.velnonex.ibis.plugins.execution;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.MenuButton;
import com.velnonex.ibis.configuration.ui.MenuButtonPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCell;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;

/**
 * Wizard page for the execution connector settings; every widget field is created by
 * initializePanel and must exist before the load, save or validate methods run.
 */
public class ExecutionConnectorPanel extends ModuleEditorWizardBasePanel
{
    private static IBISTracer Tracer = IBISTracer.getTracer(ExecutionConnectorPanel.class);

    /**
     * Used both as the spinner's starting value and as the fallback when the buffer-size property
     * is absent from the model.
     */
    private static final int DEFAULT_INPUTBUFFER_STREAM_SIZE = 4096;

    /**
     * Property keys read and written on the ModulePropertyHandler returned by getModel().
     */
    static final String PROPERTY_COMMAND = "Command";
    static final String PROPERTY_PARAMETERS = "Parameters";
    static final String PROPERTY_ENVIRONMENT = "Environment";
    static final String PROPERTY_ENVIRONMENT_SYSTEM = "SystemEnvironmentToProcess";
    /**
     * Also used as the component name of the script area.
     */
    private static final String PROPERTY_SCRIPT = "Script";
    static final String PROPERTY_EXPECTED_EXIT_VALUE = "ExpectedExitValue";
    static final String PROPERTY_USE_INPUT_STREAM = "UseInputStream";
    static final String PROPERTY_USE_OUTPUT_STREAM = "UseOutputStream";
    static final String PROPERTY_USE_ERROR_STREAM = "UseErrorStream";
    static final String PROPERTY_WORKING_DIR = "WorkingDir";
    static final String PROPERTY_EXITXML = "ReturnExitValueXML";
    static final String PROPERTY_INPUTSTREAMBUFFERSIZE = "InputStreamBufferSize";
    /**
     * Marks how the environment text separates variables; this panel only ever writes
     * NEWLINE_ENCODING, and setFields treats a missing marker as comma-separated text.
     */
    static final String PROPERTY_ENVVAR_ENCODING = "EnvVarEncoding";
    public static final String COMMA_ENCODING = "comma";
    public static final String NEWLINE_ENCODING = "newline";

    /**
     * Texts and mnemonics come from the "bundle" resources resolved relative to this class.
     */
    private static final ResourceManager RES = ResourceManager.getInstance(
            ExecutionConnectorPanel.class, "bundle");

    private IBISJTextArea environmentField;
    /**
     * Plain Swing checkbox, unlike the factory-built widgets; its state is stored as a
     * BooleanProperty in savePanel.
     */
    private JCheckBox environmentSystem2Process;
    /**
     * Every edit to this area re-evaluates whether scriptField is editable (see
     * CheckUndoListener).
     */
    private CheckTextArea parameterField;
    /**
     * Inserts variables into parameterField; prepareComponents enables or disables its input-file
     * and output-file items by connector role.
     */
    private ExecutionVariablesPopupMenu variablesPopupMenu;
    private IBISJTextField commandField;
    private IBISJTextField exitValueField;
    private IBISJTextField workingDirField;
    private IBISJCheckBox useInputStreamCheckBox;
    private IBISJCheckBox useOutputStreamCheckBox;
    private IBISJCheckBox useErrorStreamCheckBox;
    /**
     * Enabled only while useOutputStreamCheckBox is selected; savePanel stores true only when both
     * are selected.
     */
    private IBISJCheckBox returnExitValueCheckBox;
    private IBISJTextArea scriptField;
    private IBISJSpinner inputStreamBufferSizeField;

    ExecutionConnectorPanel()
    {
        super();

        // The locale is set before the first getString call so that the title and description come
        // from the default-locale bundle.
        RES.setLocale(Locale.getDefault());

        setTitle(RES.getString("exec.title"));
        setDescription(RES.getString("exec.description"));
    }

    /**
     * Build the {@link ExecutionConnectorPanel} content
     */
    @Override
    protected void initializePanel()
    {
        // Panels are added in display order; the data-stream panel's listener refers to
        // returnExitValueCheckBox, which createAdditionalPanel assigns later, and this is harmless
        // because the listener only runs on a user action after all panels exist.
        JPanel wizardPanel = new JPanel(new RowLayout());

        wizardPanel.add(createCommandPanel());
        wizardPanel.add(createEnvironmentPanel());
        wizardPanel.add(createScriptPanel());
        wizardPanel.add(createExitValuePanel());
        wizardPanel.add(createDataStreamPanel());
        wizardPanel.add(createAdditionalPanel());

        addScrollable(wizardPanel);
    }

    /**
     * Builds "command" components for the {@link ExecutionConnectorPanel} panel.
     * 
     * @return JPanel
     */
    private JPanel createCommandPanel()
    {
        // Marked mandatory with a hint; validatePanel also reports an empty command as an error.
        commandField = IBISComponentFactory.createTextField().withName("Command");

        commandField.setHint(getLangString("HintCommandMissing"));
        commandField.setMandatory(true);

        JLabel commandLabel = new JLabel(RES.getString("exec.command"));
        commandLabel.setLabelFor(commandField);
        commandLabel.setDisplayedMnemonic(RES.getChar("exec.command_MNEMONIC"));

        HintLabel infoLable = new HintLabel(getLangString("ExecInfoText"));

        // The area must exist before the popup menu, which is bound to it at construction.
        parameterField = new CheckTextArea();
        variablesPopupMenu = new ExecutionVariablesPopupMenu(parameterField);
        parameterField.setRows(2);

        IBISJTextArea.installTabToNextFieldHandling(parameterField);

        JLabel parameterLabel = new JLabel(RES.getString("exec.parameters"));
        parameterLabel.setAlignmentY(JLabel.TOP_ALIGNMENT);
        parameterLabel.setLabelFor(parameterField);
        parameterLabel.setDisplayedMnemonic(RES.getChar("exec.parameters_MNEMONIC"));

        workingDirField = IBISComponentFactory.createTextField().withName(
                "WorkingDirectory");

        JLabel workingDirLabel = new JLabel(RES.getString("exec.workingDir"));
        workingDirLabel.setLabelFor(workingDirField);
        workingDirLabel.setDisplayedMnemonic(RES.getChar("exec.workingDir_MNEMONIC"));

        // Opens the variables popup from a button placed next to the scrolled parameters area.
        MenuButton parameterFieldMenuButton = new MenuButton(variablesPopupMenu);

        DialogGroupPanel panel = new DialogGroupPanel(RES.getString("exec.command.title"));

        panel.addAsRow(infoLable);
        panel.addAsRow(commandLabel, commandField);
        panel.addAsRow(parameterLabel, new MenuButtonPanel(ScrollPaneFactory
                .createScrollPane(parameterField), parameterFieldMenuButton));
        panel.addAsRow(workingDirLabel, workingDirField);

        return panel;
    }

    /**
     * Builds environment variable components for the {@link ExecutionConnectorPanel} panel.
     * 
     * @return JPanel
     */
    private JPanel createEnvironmentPanel()
    {
        environmentField = IBISComponentFactory.createTabTextArea(2).withName(
                "Environment");

        DialogGroupPanel panel = new DialogGroupPanel(RES.getString("exec.environment"),
                new BorderLayout());

        // Four visible rows; the area scrolls for longer variable lists.
        environmentField.setRows(4);
        panel.add(ScrollPaneFactory.createScrollPane(environmentField), BorderLayout.CENTER);

        // The checkbox field is assigned inline while it is added to the south edge, below the
        // environment text.
        panel.add(
                environmentSystem2Process = new JCheckBox(RES.getString("exec.environmentSystem")),
                BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Builds script components for the {@link ExecutionConnectorPanel} panel.
     * 
     * @return JPanel
     */
    private JPanel createScriptPanel()
    {
        scriptField = IBISComponentFactory.createTabTextArea(5).withName(
                PROPERTY_SCRIPT);
        // Editable by default; once the parameters document changes, CheckUndoListener overrides
        // this based on the parameters text.
        scriptField.setEditable(true);

        HintLabel scriptInfoLable = new HintLabel(getLangString("ExecInfoScipt"));

        DialogGroupPanel panel = new DialogGroupPanel(RES.getString("exec.script"));

        panel.addAsRow(scriptInfoLable);
        panel.addAsRow(ScrollPaneFactory.createScrollPane(scriptField));

        return panel;
    }

    /**
     * Builds "exit value" related components for the {@link ExecutionConnectorPanel} panel.
     * 
     * @return JPanel
     */
    private JPanel createExitValuePanel()
    {
        JLabel exitValueLabel = new JLabel(RES.getString("exec.exitvalue"));

        // Holds free text; no format check is applied to the expected exit value on this page.
        exitValueField = IBISComponentFactory.createTextField().withName(
                "ExitValue");
        exitValueLabel.setLabelFor(exitValueField);
        exitValueLabel.setDisplayedMnemonic(RES.getChar("exec.exitvalue_MNEMONIC"));

        DialogGroupPanel panel = new DialogGroupPanel(RES.getString("exec.exitvalue.title"));

        panel.addAsRow(exitValueLabel, exitValueField);

        return panel;
    }

    /**
     * Builds "data stream" components for the {@link ExecutionConnectorPanel} panel.
     * 
     * @return JPanel
     */
    private JPanel createDataStreamPanel()
    {
        String useInputStreamText = RES.getString("exec.useInputStream");
        // The stream checkboxes start unselected; setFields later sets them from the model and may
        // clear them again if they clash with parameter placeholders.
        useInputStreamCheckBox = IBISComponentFactory.createCheckBox(
                useInputStreamText).withName("UseInputStream");
        useInputStreamCheckBox.setSelected(false);
        useInputStreamCheckBox.setMnemonic(RES.getChar("exec.useInputStream_MNEMONIC"));

        String useOutputStreamText = RES.getString("exec.useOutputStream");
        useOutputStreamCheckBox = IBISComponentFactory.createCheckBox(
                useOutputStreamText).withName("UseOutputStream");
        useOutputStreamCheckBox.setSelected(false);
        useOutputStreamCheckBox.setMnemonic(RES.getChar("exec.useOutputStream_MNEMONIC"));
        // Keeps the exit-value XML option usable only while the output stream is chosen, matching
        // the rule savePanel applies when storing it.
        useOutputStreamCheckBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                returnExitValueCheckBox.setEnabled(useOutputStreamCheckBox.isSelected());
            }
        });

        useErrorStreamCheckBox = IBISComponentFactory.createCheckBox(
                RES.getString("exec.useErrorStream")).withName("UseErrorStream");
        useErrorStreamCheckBox.setSelected(false);
        useErrorStreamCheckBox.setMnemonic(RES.getChar("exec.useErrorStream_MNEMONIC"));

        DialogGroupPanel panel = new DialogGroupPanel(RES.getString("exec.datastream.title"));

        panel.addAsRow(useInputStreamCheckBox);
        panel.addAsRow(useOutputStreamCheckBox);
        panel.addAsRow(useErrorStreamCheckBox);

        return panel;
    }

    /**
     * Builds additional components for the {@link ExecutionConnectorPanel} panel: the input
     * buffer size and the "return EXIT_CODE to process" option.
     * 
     * @return JPanel
     */
    private JPanel createAdditionalPanel()
    {
        // Starts disabled because the output-stream checkbox starts unselected.
        returnExitValueCheckBox = IBISComponentFactory.createCheckBox(
                RES.getString("exec.returnExitValue")).withName("ReturnExitValue");
        returnExitValueCheckBox.setSelected(false);
        returnExitValueCheckBox.setEnabled(false);
        returnExitValueCheckBox.setMnemonic(RES.getChar("exec.returnExitValue_MNEMONIC"));

        JLabel inputBufferSizeLabel = new JLabel(RES.getString("exec.inputBufferSize") + ":");

        // Spinner model: initial 4096, minimum 1, no upper bound (null) and step 1; the values are
        // Integers, which savePanel's cast depends on.
        inputStreamBufferSizeField = IBISComponentFactory.createSpinner(
                new SpinnerNumberModel(Integer.valueOf(DEFAULT_INPUTBUFFER_STREAM_SIZE),
                        Integer.valueOf(1), null, Integer.valueOf(1))).withName(
                "InputBufferSize");
        inputBufferSizeLabel.setLabelFor(inputStreamBufferSizeField);
        inputBufferSizeLabel.setDisplayedMnemonic(RES.getChar("exec.inputBufferSize_MNEMONIC"));

        DialogGroupPanel panel = new DialogGroupPanel(RES.getString("exec.addtional.title"));

        panel.addAsRow(inputBufferSizeLabel,
                new DlgCell[] { new DlgCellFilled(inputStreamBufferSizeField) });
        panel.addAsRow(returnExitValueCheckBox);

        return panel;
    }

    /**
     * Edit and view modes load the same data; setFields itself checks isModeEdit for the legacy
     * environment conversion.
     */
    @Override
    public void prepareElementsForModeEdit()
    {
        setFields();
    }

    @Override
    public void prepareElementsForModeView()
    {
        setFields();
    }

    /**
     * Applies role rules: an input connector may not read from the input stream, and an output
     * connector may not use the output or error stream. A conflicting selection triggers a warning
     * and is cleared in both model and checkbox. The matching checkboxes and popup items are then
     * disabled. For a module that is both input and output connector, all three checkboxes and
     * both file items end up disabled.
     */
    @Override
    public void prepareComponents()
    {
        ModulePropertyHandler model = getModel();

        if (model.isInputConnector() && useInputStreamCheckBox.isSelected())
        {
            IBISMessage.getInstance().showWarning(getLangString("UseInputStreamNotValid"));

            model.setProperty(PROPERTY_USE_INPUT_STREAM, false);
            useInputStreamCheckBox.setSelected(false);
        }

        if (model.isOutputConnector())
        {
            if (useOutputStreamCheckBox.isSelected())
            {
                IBISMessage.getInstance().showWarning(getLangString("UseOutputStreamNotValid"));

                model.setProperty(PROPERTY_USE_OUTPUT_STREAM, false);
                useOutputStreamCheckBox.setSelected(false);
            }

            if (useErrorStreamCheckBox.isSelected())
            {
                IBISMessage.getInstance().showWarning(getLangString("UseErrorStreamNotValid"));

                model.setProperty(PROPERTY_USE_ERROR_STREAM, false);
                useErrorStreamCheckBox.setSelected(false);
            }
        }

        // File-variable items are offered only for the side the connector does not already cover,
        // mirroring the checkbox rules below.
        variablesPopupMenu.setInputFileItemEnabled(!model.isInputConnector());
        variablesPopupMenu.setOutputFileItemEnabled(!model.isOutputConnector());

        // set field accessibility
        useInputStreamCheckBox.setEnabled(!model.isInputConnector());
        useOutputStreamCheckBox.setEnabled(!model.isOutputConnector());
        useErrorStreamCheckBox.setEnabled(!model.isOutputConnector());
    }

    /**
     * Loads every widget from the model and then checks the stored stream flags against
     * placeholders in the parameters, showing an error and unticking a checkbox on conflict. The
     * model's stream properties are not changed here; the corrected state is written only by
     * savePanel.
     */
    protected void setFields()
    {
        ModulePropertyHandler model = getModel();
        commandField.setText(model.getProperty(PROPERTY_COMMAND));

        String defaultScript = getModel().getProperty(PROPERTY_SCRIPT, "");
        // An empty script skips decoding and leaves the area empty.
        if (!defaultScript.equals(""))
        {
            try
            {
                // The stored script is text produced by Encoder.encode (see savePanel); the
                // decoded bytes are read in the server encoding. If that encoding is unsupported,
                // the still-encoded text is shown.
                defaultScript = new String(Encoder.decode(defaultScript), ServerConfiguration
                        .getServerEncoding());
            }
            catch (UnsupportedEncodingException ex)
            {
                Tracer.log(ex);
            }
        }
        scriptField.setText(defaultScript);
        // make sure we see the first characters for quick verification
        scriptField.setCaretPosition(0);
        parameterField.setText(model.getProperty(PROPERTY_PARAMETERS, ""));
        // make sure we see the first characters for quick verification
        parameterField.setCaretPosition(0);
        workingDirField.setText(model.getProperty(PROPERTY_WORKING_DIR, ""));
        // A missing buffer-size property falls back to 4096.
        inputStreamBufferSizeField.setValue(Integer.valueOf(model.getIntProperty(
                PROPERTY_INPUTSTREAMBUFFERSIZE, DEFAULT_INPUTBUFFER_STREAM_SIZE)));
        environmentField.setText(model.getProperty(PROPERTY_ENVIRONMENT, ""));
        environmentSystem2Process.setSelected(model.getBoolProperty(
                PROPERTY_ENVIRONMENT_SYSTEM, false));
        // Converts older comma-separated environment text, identified by a missing encoding
        // marker, into one variable per line, but only in edit mode. The replacement string is a
        // backslash and a newline, and in replaceAll the backslash escapes the newline, so
        // "A=1,B=2" becomes "A=1" and "B=2" on separate lines.
        if (model.getProperty(PROPERTY_ENVVAR_ENCODING) == null && isModeEdit()
                && environmentField.getText().contains(","))
        {
            String textWithoutComma = environmentField.getText().replaceAll(",", "\\\n");
            environmentField.setText(textWithoutComma);
        }
        // make sure we see the first characters for quick verification
        environmentField.setCaretPosition(0);
        // Written regardless of mode, so a later setFields call on the same model skips the comma
        // conversion.
        model.setProperty(PROPERTY_ENVVAR_ENCODING, NEWLINE_ENCODING);
        exitValueField.setText(model.getProperty(PROPERTY_EXPECTED_EXIT_VALUE, ""));
        useOutputStreamCheckBox.setSelected(model.getBoolProperty(PROPERTY_USE_OUTPUT_STREAM,
                false));
        useInputStreamCheckBox.setSelected(model
                .getBoolProperty(PROPERTY_USE_INPUT_STREAM, false));

        // The checks use the stored properties, not the checkbox state, so a box unticked by one
        // check can still cause a later error dialog. For example, parameters "{File} {InputFile}"
        // with the input stream stored as true produce two dialogs.
        String parameters = model.getProperty(PROPERTY_PARAMETERS, "");
        if (parameters.contains("{File}")
                && (model.getBoolProperty(PROPERTY_USE_INPUT_STREAM, false) || model
                        .getBoolProperty(PROPERTY_USE_OUTPUT_STREAM, false)))
        {
            IBISMessage.getInstance().showError(getParent(),
                    getLangString("FileSettingNotValid", "{File}"));
            useInputStreamCheckBox.setSelected(false);
            useOutputStreamCheckBox.setSelected(false);
        }

        if (model.getBoolProperty(PROPERTY_USE_INPUT_STREAM, false)
                && parameters.contains("{InputFile}"))
        {
            IBISMessage.getInstance().showError(getParent(),
                    getLangString("InputFileSettingNotValid", "{InputFile}"));
            useInputStreamCheckBox.setSelected(false);
        }

        if (model.getBoolProperty(PROPERTY_USE_OUTPUT_STREAM, false)
                && parameters.contains("{OutputFile}"))
        {
            IBISMessage.getInstance().showError(getParent(),
                    getLangString("OutputFileSettingNotValid", "{OutputFile}"));
            useOutputStreamCheckBox.setSelected(false);
        }

        useErrorStreamCheckBox.setSelected(model.getBoolProperty(PROPERTY_USE_ERROR_STREAM, false));
        // The exit-value XML flag defaults to true when absent, but it only takes effect while the
        // output stream checkbox is selected.
        returnExitValueCheckBox.setSelected(model.getBoolProperty(PROPERTY_EXITXML, true));
        returnExitValueCheckBox.setEnabled(useOutputStreamCheckBox.isSelected());
    }

    /**
     * Writes every widget back to the model, then refreshes the global-variable usage for this
     * module.
     */
    @Override
    public void savePanel()
    {
        ModulePropertyHandler model = getModel();
        model.setProperty(PROPERTY_COMMAND, commandField.getText());
        model.setProperty(PROPERTY_PARAMETERS, parameterField.getText());
        model.setProperty(PROPERTY_WORKING_DIR, workingDirField.getText());
        model.setProperty(PROPERTY_INPUTSTREAMBUFFERSIZE, ((Integer)inputStreamBufferSizeField
                .getValue()).intValue());
        model.setProperty(PROPERTY_ENVIRONMENT, environmentField.getText());
        model.setProperty(new BooleanProperty(PROPERTY_ENVIRONMENT_SYSTEM, Boolean.valueOf(environmentSystem2Process.isSelected())));
        // In edit mode setFields has already stored the newline marker, so only new modules need
        // it here.
        if (isModeNew())
        {
            model.setProperty(PROPERTY_ENVVAR_ENCODING, NEWLINE_ENCODING);
        }
        model.setProperty(PROPERTY_EXPECTED_EXIT_VALUE, exitValueField.getText());
        model.setProperty(PROPERTY_USE_INPUT_STREAM, useInputStreamCheckBox.isSelected());
        model.setProperty(PROPERTY_USE_OUTPUT_STREAM, useOutputStreamCheckBox.isSelected());
        model.setProperty(PROPERTY_USE_ERROR_STREAM, useErrorStreamCheckBox.isSelected());
        // Stored as false whenever the output stream is off, whatever the disabled checkbox shows.
        model.setProperty(PROPERTY_EXITXML, useOutputStreamCheckBox.isSelected()
                && returnExitValueCheckBox.isSelected());
        byte[] scriptBytes;
        try
        {
            // The script is turned into bytes in the server encoding, mirroring the decode in
            // setFields. If that encoding is unsupported, the platform default encoding is used
            // instead.
            scriptBytes = scriptField.getText().getBytes(ServerConfiguration.getServerEncoding());
        }
        catch (UnsupportedEncodingException ex)
        {
            Tracer.log(ex);
            scriptBytes = scriptField.getText().getBytes();
        }
        model.setProperty(PROPERTY_SCRIPT, new String(Encoder.encode(scriptBytes)));
        // Both calls are keyed by "<current user>@<module_name>"; the delete runs before the add
        // so the usage recorded for that key reflects the just-saved properties.
        GlobalVariableUtil.deleteGlobalVariableFromModule(CurrentUser.getName() + "@"
                + model.getProperty("module_name"), "");
        GlobalVariableUtil.addUsageGVExecConnToCache(model,
                CurrentUser.getName() + "@"
                        + model.getProperty("module_name"));
    }

    /**
     * Collects all problems into one WizardErrors object instead of stopping at the first: an
     * empty command, plus each stream checkbox that clashes with a file placeholder in the
     * parameters.
     */
    @Override
    public WizardErrors validatePanel()
    {
        WizardErrors errors = new WizardErrors(getTitle());

        if (StringUtil.isNotSet(commandField.getText()))
        {
            errors.addError(RES.getString("exec.validation.empty"), commandField);
        }

        // Prefixes are passed without the closing brace; getPattern adds it, so "{InputFile"
        // matches any placeholder that starts with that text and runs up to the next "}".
        validate(useInputStreamCheckBox, Arrays.asList("{InputFile", "{File"), RES
                .getString("exec.useInputStream"), errors);
        validate(useOutputStreamCheckBox, Arrays.asList("{OutputFile", "{File"), RES
                .getString("exec.useOutputStream"), errors);

        return errors;
    }

    /**
     * For each prefix, adds one error on parameterField when the checkbox is selected and the
     * parameters match. The message shows the prefix closed with "}". Example: input stream ticked
     * and parameters "x {File}" gives one error naming "{File}", because "{InputFile" does not
     * match that text.
     */
    private void validate(JCheckBox checkbox, List<String> checkFields, String checkboxText,
            WizardErrors errors)
    {
        for (String checkField : checkFields)
        {
            if (checkbox.isSelected()
                    && IBISRegExp.match(getPattern(checkField), parameterField.getText()))
            {
                errors.addError(getLangString("CheckBoxSettingNotValid", checkField + "}",
                        checkboxText), parameterField);
            }
        }
    }

    /**
     * Text area for the parameters: it wraps at word boundaries and re-checks the script area's
     * editability after every document edit.
     */
    private class CheckTextArea extends IBISJTextArea
    {
        CheckTextArea()
        {
            setWrapStyleWord(true);
            setLineWrap(true);
            getDocument().addUndoableEditListener(new CheckUndoListener());
        }

        /**
         * Receives every undoable edit on the parameters document, including the remove and insert
         * that setText performs in setFields, so the script area's state follows loaded data as
         * well as typing.
         */
        class CheckUndoListener implements UndoableEditListener
        {
            @Override
            public void undoableEditHappened(UndoableEditEvent e)
            {
                Tracer.debug("undoableEditHappened()");
                AbstractDocument doc = (AbstractDocument)e.getSource();
                String mytext = null;
                try
                {
                    // The edit event carries only the change, so the whole document text is read
                    // in order to test for the placeholder.
                    mytext = doc.getText(0, doc.getLength());
                }
                catch (BadLocationException ex)
                {
                    Tracer.error("getTextOfRange", ex);
                    // If the text cannot be read, the error is logged and the script area's
                    // editability is left unchanged.
                    return;
                }
                // The script can be edited only while the parameters contain a {ScriptFile...}
                // placeholder. For example, "run {ScriptFile}" makes it editable, and deleting the
                // placeholder makes it read-only again.
                scriptField.setEditable(IBISRegExp.match(getPattern("{ScriptFile"), mytext));
            }
        }
    }

    /**
     * Builds the slash-delimited expression passed to IBISRegExp.match: "{ScriptFile" becomes
     * "/{ScriptFile([^}]*)}/", which matches the prefix, any characters other than "}", and then a
     * closing brace.
     */
    private String getPattern(final String variableScriptfile)
    {
        return "/" + variableScriptfile + "([^}]*)}/";
    }

    /**
     * Fixed name identifying this settings page.
     */
    @Override
    public String getComponentName()
    {
        return "ExecutionConnectorSettings";
    }

}
