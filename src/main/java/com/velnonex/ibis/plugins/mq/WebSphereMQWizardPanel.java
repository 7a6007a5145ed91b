/*
 * Builds and drives a Swing wizard page for a WebSphere MQ connector, keeping its settings as
 * string and boolean properties on the wizard's model under the keys in Options. initializePanel
 * creates the four grouped sections and a connection-test panel. prepareComponents and setDefaults
 * fill the queue-method combo according to the connector kind. The edit and view modes then load
 * stored values through setFields, after old property names are upgraded and unknown choice values
 * are reset to defaults. validatePanel checks the required text fields, and savePanel writes every
 * control back to the model. Two action listeners keep the dependent message and commit controls
 * enabled in step with the queue method and the "as lines" checkbox.
 */
package com.velnonex.ibis.plugins.mq;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.URLTextComponent;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WebSphereMQWizardPanel extends ConnectorWizardBasePanel
{
    /**
     * These arrays are the combo-box choices and also the allowed-value sets checked by
     * validateProperties, and Defaults takes their first entries, so reordering or removing an
     * entry changes both the default and which stored values survive validation.
     */
    private static final String[] MESSAGE_WAIT_INTERVALS = new String[] {"MQWI_UNLIMITED", "5"};
    /**
     * Order matters: index 0 (PUT) is the default and the only entry for output and medium
     * connectors, index 3 is what the queue-method listener tests for, and prepareComponents lists
     * only index 1 onward for the general connector case.
     */
    private static final String[] QUEUE_METHODS = new String[] {"PUT", "GET", "BROWSE", "INQUIRE"};
    private static final String[] MESSAGE_FORMATS = new String[] {"MQFMT_STRING", "MQFMT_NONE", "MQFMT_PCF"};
    private static final String[] MESSAGE_PRIORITIES = new String[] {"MQPRI_PRIORITY_AS_Q_DEF", "0", "1", "2", "3", "4",
        "5", "7", "8", "9"};

    /**
     * Written to the model on every save; convertOldProperties compares a stored version against
     * this one and rewrites old keys whenever they differ.
     */
    public static final IBISVersion VERSION = IBISVersion.valueOf("1.1");
    private static final IBISTracer Tracer = IBISTracer.getTracer(WebSphereMQWizardPanel.class);

    /**
     * Label for the commit radio buttons; it is enabled and made visible together with them.
     */
    private JLabel mqQueueCommit;
    private IBISJTextField mqManager;
    private URLTextComponent urlComponent;
    private IBISJTextField mqChannel;
    private IBISJTextField mqQueueName;
    private IBISJTextField mqUserId;
    private IBISJComboBox mqQueueMethod;
    private IBISJComboBox mqMessagePriority;
    private IBISJComboBox mqMessageFormat;
    private IBISJComboBox mqMessageWaitInterval;
    private IBISJPasswordField mqPassword;
    /**
     * Both commit radios share one ButtonGroup; the selected one is saved as "onMessage" or
     * "onDisconnect".
     */
    private IBISJRadioButton mqQueueCommitMessage;
    private IBISJRadioButton mqQueueCommitDisconnect;
    private IBISJCheckBox mqMessageXMLFormatted;
    private IBISJCheckBox mqReadHeader;
    private IBISJCheckBox mqMessageSendAsLines;


    @Override
    public String getTitle()
    {
        return getLangString("WSMQConnectorTitle");
    }

    @Override
    public String getDescription()
    {
        return getLangString("WSMQConnectorInfo");
    }

    /**
     * The four builders must all run before the queue-method combo fires, because its listener
     * reads fields that only createMessageConfigPane assigns.
     */
    @Override
    public void initializePanel()
    {
        Tracer.debug("initializePanel()");
        JPanel wizardPanel = new JPanel();
        wizardPanel.setLayout(new BoxLayout(wizardPanel, BoxLayout.Y_AXIS));

        wizardPanel.add(createBasicConfigPane());
        wizardPanel.add(createQueueConfigPane());
        wizardPanel.add(createSecurityConfigPane());
        wizardPanel.add(createMessageConfigPane());
        wizardPanel.add(new TestConnectionPanel(this));

        add(wizardPanel);
    }

    /**
     * Manager and channel are marked mandatory; host and port share one URLTextComponent that
     * starts with Defaults.PORT (1414).
     */
    private DialogGroupPanel createBasicConfigPane()
    {
        final DialogGroupPanel panel = new DialogGroupPanel(getLangString("WSMQConnectorBaseConfig"));

        mqManager = IBISComponentFactory.createTextField().withName("mqManager");
        mqManager.setHint(BasePanel.getLangString("HintManagerNameMissing"));
        mqManager.setMandatory(true);
        panel.addAsRow("WSMQConnectorManager", new DlgCellFilled(mqManager));

        urlComponent = new URLTextComponent("mqHost", Defaults.PORT, true, "HintHostNameMissing");
        panel.addAsRow("WSMQConnectorHost", urlComponent);


        mqChannel = IBISComponentFactory.createTextField().withName("mqChannel");
        mqChannel.setHint(BasePanel.getLangString("HintChannelMissing"));
        mqChannel.setMandatory(true);
        panel.addAsRow("WSMQConnectorChannel", new DlgCellFilled(mqChannel));

        return panel;
    }

    /**
     * The method combo is created empty here; prepareComponents and setDefaults fill it later
     * according to the connector kind.
     */
    private DialogGroupPanel createQueueConfigPane()
    {
        final DialogGroupPanel panel = new DialogGroupPanel(getLangString("WSMQConnectorQueueConfig"));
        mqQueueName = IBISComponentFactory.createTextField().withName("mqQueueName");
        mqQueueName.setMandatory(true);
        mqQueueName.setHint(BasePanel.getLangString("HintQueuenameMissing"));

        panel.addAsRow("WSMQConnectorQueueConfig", mqQueueName);
        mqQueueMethod = (IBISJComboBox)IBISComponentFactory.createComboBox().withName("mqQueueMethod");

        // With b false (INQUIRE selected), all message options are disabled. With b true,
        // priority, format, wait, header and lines are enabled, while XML and commit controls also
        // need the lines checkbox. For example, PUT with lines unchecked enables five controls and
        // leaves those four disabled.
        mqQueueMethod.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                boolean b = !QUEUE_METHODS[3].equals(mqQueueMethod.getSelectedItem());
                mqMessagePriority.setEnabled(b);
                mqMessageFormat.setEnabled(b);
                mqMessageSendAsLines.setEnabled(b);
                mqReadHeader.setEnabled(b);
                mqMessageWaitInterval.setEnabled(b);
                mqMessageXMLFormatted.setEnabled(b && mqMessageSendAsLines.isSelected());
                mqQueueCommitMessage.setEnabled(b && mqMessageSendAsLines.isSelected());
                mqQueueCommitDisconnect.setEnabled(b && mqMessageSendAsLines.isSelected());
                mqQueueCommit.setEnabled(b && mqMessageSendAsLines.isSelected());
            }
        });
        panel.addAsRow("WSMQConnectorQueueMethod", mqQueueMethod);

        return panel;
    }

    /**
     * Neither field is mandatory and validatePanel does not check them, so empty credentials are
     * saved as empty values.
     */
    private DialogGroupPanel createSecurityConfigPane()
    {
        final DialogGroupPanel panel = new DialogGroupPanel(getLangString("WSMQConnectorSecurity"));
        mqUserId = IBISComponentFactory.createTextField().withName("mqUserId");
        mqUserId.setHint(BasePanel.getLangString("HintUserNameNotSet"));

        mqPassword = IBISComponentFactory.createPasswordField().withName("mqPassword");
        mqPassword.setDefaultHint();

        panel.addAsRow("WSMQConnectorUserId", mqUserId);
        panel.addAsRow("WSMQConnectorPassword", mqPassword);

        return panel;
    }

    /**
     * Combo entries are added in array order, so each combo's first item matches the corresponding
     * Defaults value.
     */
    private DialogGroupPanel createMessageConfigPane()
    {
        final DialogGroupPanel panel = new DialogGroupPanel(getLangString("WSMQConnectorMessageConfig"));

        mqMessagePriority = (IBISJComboBox)IBISComponentFactory.createComboBox().withName("mqMessagePriority");
        for (String MESSAGE_PRIORITY : MESSAGE_PRIORITIES) {
            mqMessagePriority.addItem(MESSAGE_PRIORITY);
        }

        mqMessageFormat = (IBISJComboBox)IBISComponentFactory.createComboBox().withName("mqMessageFormat");
        for (String MESSAGE_FORMAT : MESSAGE_FORMATS) {
            mqMessageFormat.addItem(MESSAGE_FORMAT);
        }

        mqMessageWaitInterval = (IBISJComboBox)IBISComponentFactory.createComboBox().withName("mqMessageWaitInterval");
        for (String MESSAGE_WAIT_INTERVAL : MESSAGE_WAIT_INTERVALS) {
            mqMessageWaitInterval.addItem(MESSAGE_WAIT_INTERVAL);
        }

        panel.addAsRow("WSMQConnectorMessagePriority", mqMessagePriority);
        panel.addAsRow("WSMQConnectorMessageFormat", mqMessageFormat);
        panel.addAsRow("WSMQConnectorMessageWaitInterval", mqMessageWaitInterval);

        mqMessageSendAsLines = IBISComponentFactory
            .createCheckBox(getLangString("WSMQConnectorMessageSendAsLines"))
            .withName("mqMessageSendAsLines");
        mqMessageXMLFormatted = IBISComponentFactory
            .createCheckBox(getLangString("WSMQConnectorMessageXMLFormat"))
            .withName("mqMessageXMLFormatted");

        // Unchecking the lines box also clears the XML checkbox, so a disabled XML option is never
        // saved as true. The chosen commit radio is kept but simply disabled.
        mqMessageSendAsLines.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                mqMessageXMLFormatted.setEnabled(mqMessageSendAsLines.isSelected());
                mqQueueCommitMessage.setEnabled(mqMessageSendAsLines.isSelected());
                mqQueueCommitDisconnect.setEnabled(mqMessageSendAsLines.isSelected());
                mqQueueCommit.setEnabled(mqMessageSendAsLines.isSelected());

                if (!mqMessageSendAsLines.isSelected()) {
                    mqMessageXMLFormatted.setSelected(false);
                }
            }
        });

        mqReadHeader = IBISComponentFactory.createCheckBox(
            getLangString("WSMQConnectorMessageReadHeader")).withName("mqReadHeader");

        panel.addAsRow(mqReadHeader);
        panel.addAsRow(mqMessageSendAsLines);

        ComponentUtils.addComponentRelative(panel, mqMessageXMLFormatted);


        mqQueueCommitMessage = IBISComponentFactory
            .createRadioButton(getLangString("WSMQConnectorQueueCommitMessage"))
            .withName("mqQueueCommitMessage");
        mqQueueCommitDisconnect = IBISComponentFactory
            .createRadioButton(getLangString("WSMQConnectorQueueCommitDisconnect"))
            .withName("mqQueueCommitDisconnect");
        mqQueueCommit = (JLabel)IBISComponentFactory.createLabel(getLangString("WSMQConnectorQueueCommit"))
            .withName("mqQueueCommitLabel");

        // The ButtonGroup makes the two radios mutually exclusive; setDefaults selects the
        // on-message one, so after defaults exactly one is selected.
        final ButtonGroup groupCommit = new ButtonGroup();
        groupCommit.add(mqQueueCommitMessage);
        groupCommit.add(mqQueueCommitDisconnect);

        final DialogPanel commitMethodPanel = new DialogPanel();
        commitMethodPanel.addAsRow(
            mqQueueCommit,
            new DlgCellFixed(mqQueueCommitMessage),
            new DlgCellFilled(mqQueueCommitDisconnect)
        );
        ComponentUtils.addComponentRelative(panel, commitMethodPanel);

        return panel;
    }

    /**
     * The list depends on connector kind: output or medium gives PUT only with the "send as lines"
     * text, listener gives GET only with "read as lines", and any other kind gives GET, BROWSE and
     * INQUIRE. setDefaults rebuilds the same combo with a different list, so the method that runs
     * last decides the choices offered.
     */
    @Override
    public void prepareComponents() {
		Tracer.debug("prepareComponents:");

        mqQueueMethod.removeAllItems();
        if (getModel().isOutputConnector() || getModel().isMediumConnector()) {
            mqMessageSendAsLines.setText(getLangString("WSMQConnectorMessageSendAsLines"));
            mqQueueMethod.addItem("PUT");
        } else if (getModel().isListenerConnector()) {
            mqMessageSendAsLines.setText(getLangString("WSMQConnectorMessageReadAsLines"));
            mqQueueMethod.addItem("GET");
        } else {
            mqMessageSendAsLines.setText(getLangString("WSMQConnectorMessageReadAsLines"));
            for (int i = 1; i < QUEUE_METHODS.length; i++) {
                mqQueueMethod.addItem(QUEUE_METHODS[i]);
            }
            // Only this general branch reselects the stored queue method; the single-entry
            // branches keep whatever the combo selects on its own.
            mqQueueMethod.setSelectedItem(getModel().getProperty(Options.QUEUE_METHOD, ""));
        }

        // The enabled state is recomputed directly here instead of relying on the checkbox
        // listener, so programmatic selection changes are reflected too.
        mqMessageXMLFormatted.setEnabled(mqMessageSendAsLines.isSelected());
        mqQueueCommitMessage.setEnabled(mqMessageSendAsLines.isSelected());
        mqQueueCommitDisconnect.setEnabled(mqMessageSendAsLines.isSelected());
        mqQueueCommit.setEnabled(mqMessageSendAsLines.isSelected());

        // The header checkbox is shown only for input connectors, and the XML and commit controls
        // are hidden for listener connectors. Visibility does not affect what savePanel writes.
        mqReadHeader.setVisible(getModel().isInputConnector());
        mqMessageXMLFormatted.setVisible(!getModel().isListenerConnector());
        mqQueueCommitMessage.setVisible(!getModel().isListenerConnector());
        mqQueueCommitDisconnect.setVisible(!getModel().isListenerConnector());
        mqQueueCommit.setVisible(!getModel().isListenerConnector());
    }

    @Override
    public void prepareElementsForModeNew()
    {
		Tracer.debug("prepareElementsForModeNew()");
		setDefaults();
    }

    /**
     * Defaults run first so the combo lists and commit radio hold known values before setFields
     * overwrites them from the model.
     */
    @Override
    public void prepareElementsForModeEdit()
    {
		Tracer.debug("prepareElementsForModeEdit()");
		setDefaults();
		setFields();
    }

    @Override
    public void prepareElementsForModeView()
    {
		Tracer.debug("prepareElementsForModeView()");
		setDefaults();
		setFields();
    }

    /**
     * Only these four fields are checked, and whitespace-only text counts as missing. For example,
     * a manager of "  " adds the missing-manager message tied to mqManager. The errors object is
     * returned even when no error was added.
     */
    @Override
    public WizardErrors validatePanel()
    {
		Tracer.debug("validatePanel()");

		WizardErrors errors  = new WizardErrors(getLangString("MissingInput"));


		if(mqManager.getText().trim().isEmpty()) {
		    errors.addError(getLangString("WSMQConnectorMissingManager"), mqManager);
		}
		if(urlComponent.getHostName().trim().isEmpty()) {
		    errors.addError(getLangString("WSMQConnectorMissingHost"), urlComponent);
		}
		if(mqChannel.getText().trim().isEmpty()) {
		    errors.addError(getLangString("WSMQConnectorMissingChannel"), mqChannel);
		}
		if(mqQueueName.getText().trim().isEmpty()) {
		    errors.addError(getLangString("WSMQConnectorMissingQueueName"), mqQueueName);
		}
		return errors;
    }

    @Override
    public void savePanel()
    {
    	Tracer.debug("savePanel()");
    	savePanel(getModel());
    }

    /**
     * Output and medium connectors get PUT only; every other kind gets all four methods. Text
     * fields are not cleared here, only choices and checkboxes are reset.
     */
    private void setDefaults() {
		Tracer.debug("setDefaults()");

        mqQueueMethod.removeAllItems();

        if (getModel().isOutputConnector() || getModel().isMediumConnector()) {
            mqQueueMethod.addItem(QUEUE_METHODS[0]);
        } else {
            for (String QUEUE_METHOD : QUEUE_METHODS) {
                mqQueueMethod.addItem(QUEUE_METHOD);
            }
        }
		mqQueueMethod.setSelectedItem(Defaults.QUEUE_METHOD);
		mqQueueCommitMessage.setSelected(true);
		mqMessagePriority.setSelectedItem(Defaults.MESSAGE_PRIORITY);
		mqMessageFormat.setSelectedItem(Defaults.MESSAGE_FORMAT);
		// Same value as Defaults.MESSAGE_WAIT_INTERVAL, written as a literal.
		mqMessageWaitInterval.setSelectedItem("5");
		mqMessageXMLFormatted.setSelected(false);
        mqReadHeader.setSelected(false);
        mqMessageSendAsLines.setSelected(false);
        // Only the XML checkbox is re-synced here; the commit controls keep their enabled state
        // until prepareComponents or a listener updates them.
        mqMessageXMLFormatted.setEnabled(mqMessageSendAsLines.isSelected());
	}

	private void setFields() {
		Tracer.debug("setFields()");

		// Conversion and validation change the model itself before any field reads it, so opening
		// an old configuration in edit or view mode rewrites its properties in the model.
		final ModulePropertyHandler model = getModel();
        convertOldProperties(model);
        validateProperties(model);

        mqManager.setText(model.getProperty(Options.MANAGER, ""));
        urlComponent.setHostName(model.getProperty(Options.HOST, ""));
        // Integer.parseInt throws NumberFormatException when the stored port is not a plain
        // decimal integer.
        urlComponent.setPort(Integer.parseInt(model.getProperty(Options.PORT, Defaults.PORT)));
		mqChannel.setText(model.getProperty(Options.CHANNEL, ""));

        mqUserId.setText(model.getProperty(Options.USERID, ""));
        mqPassword.setText(model.getProperty(Options.MQPASSWORD, ""));

		mqQueueName.setText(model.getProperty(Options.QUEUE_NAME, ""));
		mqQueueMethod.setSelectedItem(model.getProperty(Options.QUEUE_METHOD, ""));

		// Any commit value other than "onMessage", including a missing one, selects on-disconnect.
		if(model.isProperty(Options.MESSAGE_COMMIT, "onMessage")) {
		    mqQueueCommitMessage.setSelected(true);
		} else {
		    mqQueueCommitDisconnect.setSelected(true);
		}

		mqMessagePriority.setSelectedItem(model.getProperty(Options.MESSAGE_PRIORITY, ""));
		mqMessageFormat.setSelectedItem(model.getProperty(Options.MESSAGE_FORMAT, ""));
		mqMessageWaitInterval.setSelectedItem(model.getProperty(Options.MESSAGE_WAIT_INTERVAL, ""));
		mqMessageXMLFormatted.setSelected(model.getBoolProperty(Options.MESSAGE_XML_FORMAT));
        mqReadHeader.setSelected(model.getBoolProperty(Options.MESSAGE_READ_HEADER));
        // Read with an explicit false default; the XML enabled state is recomputed right after
        // because setting the checkbox here bypasses its listener.
        mqMessageSendAsLines.setSelected(model.getBoolProperty(Options.MESSAGE_AS_LINES, false));
        mqMessageXMLFormatted.setEnabled(mqMessageSendAsLines.isSelected());
	}

	/**
	 * The version is stamped so that the next load skips conversion. Only the host is trimmed,
	 * while manager, channel, queue name and user id are stored as typed. The password goes
	 * through PasswordProperty rather than a plain string value.
	 */
	private void savePanel(final ModulePropertyHandler model) {
		model.setProperty(Options.VERSION, VERSION.toString());
        model.setProperty(Options.MANAGER, mqManager.getText());
        model.setProperty(Options.HOST, urlComponent.getHostName().trim());
        model.setProperty(Options.PORT, urlComponent.getPort());
		model.setProperty(Options.CHANNEL, mqChannel.getText());

		model.setProperty(Options.USERID, mqUserId.getText());
		model.setProperty(new PasswordProperty(Options.MQPASSWORD, mqPassword.getPassword()));

		model.setProperty(Options.QUEUE_NAME, mqQueueName.getText());
		// These casts assume String items, which holds because every combo is filled only from the
		// String arrays above.
		model.setProperty(Options.QUEUE_METHOD, (String)mqQueueMethod.getSelectedItem());
		model.setProperty(Options.MESSAGE_PRIORITY, (String)mqMessagePriority.getSelectedItem());
		model.setProperty(Options.MESSAGE_FORMAT, (String)mqMessageFormat.getSelectedItem());
		model.setProperty(Options.MESSAGE_WAIT_INTERVAL, (String)mqMessageWaitInterval.getSelectedItem());
        model.setProperty(Options.MESSAGE_READ_HEADER, mqReadHeader.isSelected());
        model.setProperty(Options.MESSAGE_AS_LINES, mqMessageSendAsLines.isSelected());
        model.setProperty(Options.MESSAGE_XML_FORMAT, mqMessageXMLFormatted.isSelected());
		// These two strings are the only commit values setFields recognises, "onMessage" mapping
		// to the first radio.
		model.setProperty(Options.MESSAGE_COMMIT,
		    (mqQueueCommitMessage.isSelected() ? "onMessage" : "onDisconnect"));
    }

    @Override
    public TestCase getTestCase()
    {
        return new MyTestCase(this);
    }

    /**
     * The test serialises the model with saveToString and sends it with the current user and
     * plugin name, so it uses the model's properties rather than the on-screen fields.
     */
    private class MyTestCase extends TestCase
    {
        public MyTestCase(WizardBasePanel panel)
        {
            super(panel);
        }

        @Override
        public void runTest() throws Exception {
            // Connection errors are ignored when fetching the client, and any exception thrown by
            // testConnection propagates out of runTest to the TestCase caller.
            final I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
            client.testConnection(
                CurrentUser.getName(),
                WebSphereMQWizardPanel.this.getPluginName(),
                WebSphereMQWizardPanel.this.getModel().saveToString());
        }
    }

    /**
     * Keys under which the settings are stored; renaming one orphans values in existing
     * configurations, since convertOldProperties only maps the older 1.0 names.
     */
    public static final class Options
    {
        public static final String VERSION = "Version";
        public static final String MANAGER = "Manager";
        public static final String HOST = "Host";
        public static final String PORT = "Port";
        public static final String USERID = "UserId";
        public static final String MQPASSWORD = "MqPassword";
        public static final String CHANNEL = "Channel";
        public static final String QUEUE_NAME = "QueueName";
        public static final String QUEUE_METHOD = "QueueMethod";
        public static final String MESSAGE_FORMAT = "MessageFormat";
        public static final String MESSAGE_PRIORITY = "MessagePriority";
        public static final String MESSAGE_WAIT_INTERVAL = "WaitInterval";
        public static final String MESSAGE_COMMIT = "CommitMethod";
        public static final String MESSAGE_XML_FORMAT = "MessageXMLFormat";
        public static final String MESSAGE_READ_HEADER = "MessageReadHeader";
        public static final String MESSAGE_AS_LINES = "MessageAsLines";
    }

    /**
     * Static defaults resolve to "PUT", "MQPRI_PRIORITY_AS_Q_DEF" and "MQFMT_STRING" from the
     * first array entries, plus port 1414 and a wait interval of "5".
     */
    public static final class Defaults
    {
        public static final int PORT = 1414;
        public static final String QUEUE_METHOD = QUEUE_METHODS[0];
        public static final String MESSAGE_PRIORITY = MESSAGE_PRIORITIES[0];
        public static final String MESSAGE_FORMAT = MESSAGE_FORMATS[0];
        public static final String MESSAGE_WAIT_INTERVAL = "5";
    }

    /**
     * A missing version is read as "1.0", and any version not equal to 1.1 triggers the rename.
     * Each old key is copied to its new name even when absent and then removed. Version is not
     * written here; savePanel stamps it.
     */
    public static void convertOldProperties(final IBISPropertyHandler props) {
        Tracer.debug("convertOldProperties:");

        final IBISVersion version = IBISVersion.valueOf(props.getProperty(Options.VERSION, "1.0"));
        if (version.equals(WebSphereMQWizardPanel.VERSION)) {
            Tracer.debug("convertOldProperties: no conversion needed");
            return;
        }

        Tracer.debug("Converting old properties");

        props.setProperty(Options.MANAGER, props.getProperty("queuemanager"));
        props.removeProperty("queuemanager");

        props.setProperty(Options.HOST, props.getProperty("host"));
        props.removeProperty("host");

        props.setProperty(Options.PORT, props.getProperty("port"));
        props.removeProperty("port");

        props.setProperty(Options.CHANNEL, props.getProperty("channel"));
        props.removeProperty("channel");

        props.setProperty(Options.QUEUE_NAME, props.getProperty("queue"));
        props.removeProperty("queue");

        props.setProperty(Options.QUEUE_METHOD, props.getProperty("methode"));
        props.removeProperty("methode");

        props.setProperty(Options.MESSAGE_FORMAT, props.getProperty("format"));
        props.removeProperty("format");

        props.setProperty(Options.MESSAGE_PRIORITY, props.getProperty("prio"));
        props.removeProperty("prio");

        props.setProperty(Options.MESSAGE_WAIT_INTERVAL, props.getProperty("wait"));
        props.removeProperty("wait");


        // Example: an old cmethode of "jede" becomes "onMessage"; any other value, or none,
        // becomes "onDisconnect".
        props.setProperty(Options.MESSAGE_COMMIT,
            (props.getProperty("cmethode", "").equals("jede") ? "onMessage" : "onDisconnect"));
        props.removeProperty("cmethode");


        props.setProperty(Options.MESSAGE_XML_FORMAT, props.getProperty("isxml"));
        props.removeProperty("isxml");

        // Converted configurations always end up with the lines option on, whatever they held
        // before.
        props.setProperty(Options.MESSAGE_AS_LINES, true);
    }

    /**
     * A missing value is read as "", which is never in a set, so it is reset to the default. For
     * example, a QueueMethod of "get" (lower case) fails the exact-match check and becomes "PUT".
     * The wait interval is not checked.
     */
    public static void validateProperties(final IBISPropertyHandler props) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Validate properties props = " + props);
        }

        final Set<String> set = new HashSet<String>(Arrays.asList(QUEUE_METHODS));
        if (!set.contains(props.getProperty(Options.QUEUE_METHOD, ""))) {
            Tracer.debug("QueueMethod value is unknown, changed to default " + Defaults.QUEUE_METHOD);
            props.setProperty(Options.QUEUE_METHOD, Defaults.QUEUE_METHOD);
        }

        // One HashSet is reused by clearing and refilling it for each property, so each check sees
        // only its own array.
        set.clear();
        set.addAll(Arrays.asList(MESSAGE_PRIORITIES));
        if (!set.contains(props.getProperty(Options.MESSAGE_PRIORITY, ""))) {
            Tracer.debug("MessagePriority value is unknown, changed to default " + Defaults.MESSAGE_PRIORITY);
            props.setProperty(Options.MESSAGE_PRIORITY, Defaults.MESSAGE_PRIORITY);
        }

        set.clear();
        set.addAll(Arrays.asList(MESSAGE_FORMATS));
        if (!set.contains(props.getProperty(Options.MESSAGE_FORMAT, ""))) {
            Tracer.debug("MessageFormat value is unknown, changed to default " + Defaults.MESSAGE_FORMAT);
            props.setProperty(Options.MESSAGE_FORMAT, Defaults.MESSAGE_FORMAT);
        }

        Tracer.debug("validateProperties: validate OK");
    }
}
