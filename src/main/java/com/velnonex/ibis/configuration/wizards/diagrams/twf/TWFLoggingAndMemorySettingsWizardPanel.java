/*
 * Builds a wizard page with three check-box-headed groups (input/output logging, system logging
 * and memory restriction), loads them from the WorkflowDialogModel and writes them back on save.
 * initializePanel creates every widget through the three add helpers, which also store each
 * group's check box in a field. All three prepareElementsForMode methods then fill the widgets
 * through prepareComponentsByWorkflowModel, pulling out-of-range numbers back into the spinner
 * ranges and informing the user. savePanel copies the widget state back into the model. The fields
 * stay null until initializePanel has run, so loading and saving depend on it being called first.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.twf;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.dialogs.FileSizeDialog;
import com.velnonex.ibis.configuration.utils.property.editor.DayToSecondTimePeriodDialog;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

/**
 * This panel will display a GUI so the user can perform configuration on the
 * logging and memory properties of technical workflow instances.
 */
public class TWFLoggingAndMemorySettingsWizardPanel extends AbstractDiagramWizardPanel {

	/**
	 * The panel ID is the fully qualified class name, so it is unique to this class.
	 */
	public static final String PANEL_LOGGINGANDMEMORY = TWFLoggingAndMemorySettingsWizardPanel.class.getName();
	/**
	 * These upper bounds serve both as the spinner model maxima and as the clamp limits in the
	 * get...Value helpers, so a loaded model value always fits its spinner's range.
	 */
	private static final int MAX_MINDAYS = 1000;
	private static final int MAX_MINMESSAGECOUNT = 100000000;
	private static final int MAX_INOUTMESSAGECOUNT = 100000000;
	private IBISJRadioButton fRBtnInputOutputMessageNumber;
	private IBISJRadioButton fRBtnInputOutputSynchronizedWithSystemLog;
	private IBISJSpinner fSpinInputOutputMessageNumber;
	private IBISJCheckBox fCkbOutputLogging;
	private IBISJCheckBox fCkbSystemLogging;
	private IBISJSpinner fSpinMinDaysInSystemLog;
	private IBISJSpinner fSpinMinCountInSystemLog;
	private BrowsableTextComponent fTxtMemoryUsage;
	private BrowsableTextComponent fTxtMemoryUsageTimeout;
	private IBISJCheckBox fCkbMemoryRestriction;
	
	/**
	 * constructor
	 * @param aModel
	 */
	public TWFLoggingAndMemorySettingsWizardPanel(WorkflowDialogModel aModel) {
		super(aModel);
	}
	
	
	@Override
	public String getPanelID() {
		return PANEL_LOGGINGANDMEMORY;
	}

	@Override
	public String getTitle() {
		return getLangString("TWFLoggingAndMemorySettingsWizardPanel.Title");
	}

	@Override
	protected void initializePanel() {
		//--- input/output logging ---/
		final CheckBoxedGroupPanel inputOuputLoggingPanel = 
			new CheckBoxedGroupPanel(getLangString("WorkflowInputOutputLoggingGroupText")){
				@Override 
				public String getComponentName() {
					return "WorkflowInputOutputLogging";
				}
		};
		
		addInputOutputLoggingComponent(inputOuputLoggingPanel);
		
		//--- system logging ---/
		final CheckBoxedGroupPanel systemLoggingPanel = 
			new CheckBoxedGroupPanel(getLangString("WorkflowSystemLoggingGroupText")){
				@Override 
				public String getComponentName() {
					return "WorkflowSystemLogging";
				}
		};

		addSystemLoggingComponent(systemLoggingPanel);
		
		
		//--- memory ---/
		final CheckBoxedGroupPanel memoryRestrictionPanel = 
			new CheckBoxedGroupPanel(getLangString("WorkflowMemoryUsageRestriction")){
				@Override 
				public String getComponentName() {
					return "WorkflowMemoryUsageRestriction";
				}
		};
		
		addMemoryRestrictionComponent(memoryRestrictionPanel);
		
		DialogPanel.normalizeDividerPosition(inputOuputLoggingPanel, systemLoggingPanel, memoryRestrictionPanel);

		JPanel panel = new JPanel(new PropertyLayout());
		panel.add(inputOuputLoggingPanel, "FullRow");
		panel.add(systemLoggingPanel, "FullRow");
		panel.add(memoryRestrictionPanel, "FullRow");

		addCentered(panel);
	}
	
	/**
	 * Each of the two fields is read-only and changes only through its "..." button's dialog,
	 * which starts from the current text and writes back only when not canceled.
	 */
	private void addMemoryRestrictionComponent(final CheckBoxedGroupPanel memoryRestrictionPanel){
		// memory usage and timeout
		final IBISJTextField memoryUsage = IBISComponentFactory.createTextField()
			.withName("MemoryUsage");
		// Because the field cannot be edited, its text comes only from the model in
		// prepareComponentsByWorkflowModel or from the dialog.
		memoryUsage.setEditable(false);
		fTxtMemoryUsage = new BrowsableTextComponent(
				memoryUsage,
				"...", 
				new AbstractToolsetAction(getLangString("WorkflowMemoryUsage")) {
					public void perform(ActionEvent e) throws VelnonexException {
						FileSizeDialog dialog = new FileSizeDialog(TWFLoggingAndMemorySettingsWizardPanel.this) {
							@Override
							protected String getDialogTitle() {
								return getLangString("MemoryUsageDialog.Title");
							}

							@Override
							protected String getDialogDescription() {
								return null;
							}
						};
						dialog.setValueInMByte(memoryUsage.getText());
						dialog.pack();
						dialog.pack();
						dialog.setLocationRelativeToOwner();
						dialog.setVisible(true);
						if (!dialog.isCanceled()) {
							memoryUsage.setText(dialog.getValueInMByte());
						}
					}
				});
		
		final IBISJTextField memoryUsageTimeout = IBISComponentFactory.createTextField()
			.withName("TimeoutMemoryUsage");
		memoryUsageTimeout.setEditable(false);
		fTxtMemoryUsageTimeout = new BrowsableTextComponent(
				memoryUsageTimeout,
				"...", 
				new AbstractToolsetAction(getLangString("WorkflowMemoryUsageTimeout")) {
					public void perform(ActionEvent e) throws VelnonexException {
						DayToSecondTimePeriodDialog dialog = 
							new DayToSecondTimePeriodDialog(TWFLoggingAndMemorySettingsWizardPanel.this);
						// The field holds the String form of the model timeout, so it parses as a
						// Long here; text that is not a number would throw NumberFormatException.
						dialog.setValue(Long.valueOf(memoryUsageTimeout.getText()));
						dialog.pack();
						dialog.pack();
						dialog.setLocationRelativeToOwner();
						dialog.setVisible(true);
						if (!dialog.isCanceled()){
							memoryUsageTimeout.setText(String.valueOf(dialog.getValue()));
						}
					}
				});		

		
		memoryRestrictionPanel.addAsRow("WorkflowMemoryUsage", fTxtMemoryUsage);
		memoryRestrictionPanel.addAsRow("WorkflowMemoryUsageTimeout", fTxtMemoryUsageTimeout);
		memoryRestrictionPanel.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				memoryRestrictionPanel.setContentEnabledOrDisabled();
				// Applied after setContentEnabledOrDisabled so both fields end up read-only
				// whatever that call changes.
				memoryUsage.setEditable(false);
				memoryUsageTimeout.setEditable(false);
			}
		});
		fCkbMemoryRestriction = memoryRestrictionPanel.getCheckBox();
		// Syncs the group's content with its check box once at build time; later toggles are
		// handled by the listener above.
		memoryRestrictionPanel.setContentEnabledOrDisabled();
	}
	
	private void addSystemLoggingComponent(final CheckBoxedGroupPanel systemLoggingPanel){
		// Defaults are 10 days and 10000 messages, each ranging from 0 to its MAX constant in
		// steps of 1.
		fSpinMinDaysInSystemLog = IBISComponentFactory
		.createSpinner(new SpinnerNumberModel(10, 0, MAX_MINDAYS, 1))
			.withName("MinimalDaysInSystemLog");
	
		fSpinMinCountInSystemLog = IBISComponentFactory
		.createSpinner(new SpinnerNumberModel(10000, 0, MAX_MINMESSAGECOUNT, 1))
			.withName("MinimalCountInSystemLog");
		
		systemLoggingPanel.addAsRow("WorkflowSystemLoggingMinTime",  
				DialogPanel.createBoxLayoutPanel(new Component[]{fSpinMinDaysInSystemLog}));
		systemLoggingPanel.addAsRow("WorkflowSystemLoggingMinCount",  fSpinMinCountInSystemLog);
		systemLoggingPanel.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				systemLoggingPanel.setContentEnabledOrDisabled();
			}
		});
		fCkbSystemLogging = systemLoggingPanel.getCheckBox();
		systemLoggingPanel.setContentEnabledOrDisabled();
	}
	
	private void addInputOutputLoggingComponent(final CheckBoxedGroupPanel inputOuputLoggingPanel) {
		// number of input/output messages
		fSpinInputOutputMessageNumber = IBISComponentFactory
			.createSpinner(new SpinnerNumberModel(0, 0, MAX_INOUTMESSAGECOUNT, 1))
			.withName("NumerInputOutputMessages");

		fRBtnInputOutputMessageNumber = IBISComponentFactory.createRadioButton(
				getLangString("WorkflowNumberInOutMesg"))
			.withName("NumberInOutMessages");
		// The initial selection is the inverse of the model's synchronized flag, so exactly one of
		// the two modes starts selected.
		fRBtnInputOutputMessageNumber.setSelected(!getWorkflowModel().isInputOutputLoggingSynchronized());
		fRBtnInputOutputMessageNumber.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateInputOutputMessageNumber();
			}});
		
		fRBtnInputOutputSynchronizedWithSystemLog 
			= IBISComponentFactory.createRadioButton(
					getLangString("WorkflowInOutSync"))
					.withName("InOutSynchronized");
		
		// Only the synchronized button's state is saved; the number button matters only for
		// enabling the spinner.
		ComponentUtils.group(fRBtnInputOutputMessageNumber, fRBtnInputOutputSynchronizedWithSystemLog);
		inputOuputLoggingPanel.addAsRow(fRBtnInputOutputMessageNumber, fSpinInputOutputMessageNumber);
		inputOuputLoggingPanel.addAsRow(fRBtnInputOutputSynchronizedWithSystemLog);
		inputOuputLoggingPanel.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				inputOuputLoggingPanel.setContentEnabledOrDisabled();
				// Runs after setContentEnabledOrDisabled because updateInputOutputMessageNumber
				// reads the radio button's enabled state.
				updateInputOutputMessageNumber();
			}
		});
		fCkbOutputLogging = inputOuputLoggingPanel.getCheckBox();				
		inputOuputLoggingPanel.setContentEnabledOrDisabled();
	}
	
	/**
	 * The spinner is enabled only if the number radio button is both enabled and selected; for
	 * example, when the group is unchecked and the button is disabled, the spinner stays disabled
	 * even if the button is selected.
	 */
	void updateInputOutputMessageNumber(){
		fSpinInputOutputMessageNumber.setEnabled(
				fRBtnInputOutputMessageNumber.isEnabled() && fRBtnInputOutputMessageNumber.isSelected());
	}
		
	@Override
	public void prepareElementsForModeEdit() {
		prepareComponentsByWorkflowModel();
	}


	@Override
	public void prepareElementsForModeNew() {
		prepareComponentsByWorkflowModel();
	}


	@Override
	public void prepareElementsForModeView() {
		prepareComponentsByWorkflowModel();
	}


	/**
	 * The model values go through the clamp helpers before reaching the spinners, so each helper
	 * may show an information message while this runs.
	 */
	private void prepareComponentsByWorkflowModel() {
		// This adjusts spinner enablement only when input/output logging is on; otherwise the
		// enabled state set by the group listeners stays.
		if (getWorkflowModel().isInputOutputLogging()){
			fSpinInputOutputMessageNumber.setEnabled(fRBtnInputOutputMessageNumber.isSelected());
		}
		//  with '0' as default value
		fSpinInputOutputMessageNumber.setValue(
				getInputOutputMessagesValue(getWorkflowModel().getNumberOfInputOutputMessages())) ; 
		fRBtnInputOutputSynchronizedWithSystemLog.setSelected(getWorkflowModel().isInputOutputLoggingSynchronized());
		fCkbOutputLogging.setSelected(getWorkflowModel().isInputOutputLogging());
		// The clamped Long is narrowed with intValue so the spinner holds an Integer, which
		// getLongValue accepts at save time.
		fSpinMinDaysInSystemLog.setValue(getMinDaysInSystemLogValue(
				getWorkflowModel().getMinDaysInSystemLog()).intValue()); 
		fSpinMinCountInSystemLog.setValue(getMinCountInSystemLogValue(
				getWorkflowModel().getMinCountInSystemLog()).intValue());
		fCkbSystemLogging.setSelected(getWorkflowModel().isSystemLogging());
		fTxtMemoryUsage.getTextComponent().setText(String.valueOf(getWorkflowModel().getMemoryUsage()));
		fTxtMemoryUsageTimeout.getTextComponent().setText(String.valueOf(getWorkflowModel().getMemoryUsageTimeout()));
		fCkbMemoryRestriction.setSelected(getWorkflowModel().isMemoryUsageRestricted());
	}
	
	@Override
	protected void prepareComponents() {
	
	}


	/**
	 * Clamps into 0..MAX_MINMESSAGECOUNT and reports the clamped value; for example, -5 becomes 0
	 * with the "too low" text, and 200000000 becomes 100000000 with the "too high" text.
	 */
	private Long getMinCountInSystemLogValue(long minCountInSystemLog) {
		long value = minCountInSystemLog;
		if(minCountInSystemLog < 0){
			value = 0;
			String info = getLangString(
					"TWFLoggingAndMemorySettingsWizardPanel.Info.NumberOfSystemLogMessagesToLow", 
					new Long[]{value});
			IBISMessage.getInstance().showInformation(info);
		} else if(minCountInSystemLog > MAX_MINMESSAGECOUNT){
			value = MAX_MINMESSAGECOUNT;
			String info = getLangString(
			"TWFLoggingAndMemorySettingsWizardPanel.Info.NumberOfSystemLogMessagesToHigh", 
			new Long[]{value});
			IBISMessage.getInstance().showInformation(info);
		}
		return value;
	}


	/**
	 * Clamps into 0..MAX_MINDAYS the same way; for example, 1500 becomes 1000 with the
	 * storage-time "too high" message.
	 */
	private Long getMinDaysInSystemLogValue(long minDaysInSystemLog){
		long value = minDaysInSystemLog;		 
		if(minDaysInSystemLog < 0){
			value = 0;
			String info = getLangString(
					"TWFLoggingAndMemorySettingsWizardPanel.Info.StorageTimeToLow", 
					new Long[]{value});
			IBISMessage.getInstance().showInformation(info);
		} else if(minDaysInSystemLog > MAX_MINDAYS){
			value = MAX_MINDAYS;
			String info = getLangString(
			"TWFLoggingAndMemorySettingsWizardPanel.Info.StorageTimeToHigh", 
			new Long[]{value});
			IBISMessage.getInstance().showInformation(info);
		}
		
		return value;		
	}
	
	/**
	 * The model stores this count as a String; null, non-numeric or beyond-int text fails parsing
	 * and yields 0 with no message. For example, "-3" gives 0 with a message and "200000000" gives
	 * 100000000 with a message.
	 */
	private Integer getInputOutputMessagesValue(String inputOutMessages){
		int value = 0;
		try{
			value = Integer.parseInt(inputOutMessages);
		}
		catch(NumberFormatException e){}
		if (value < 0) {
			value = 0;
			String info = getLangString(
					"TWFLoggingAndMemorySettingsWizardPanel.Info.NumberOfInOutLoggingMessageToLow", 
					new Long[]{(long) value});
			IBISMessage.getInstance().showInformation(info);
		} else if (value > MAX_INOUTMESSAGECOUNT) {
			value = MAX_INOUTMESSAGECOUNT;
			String info = getLangString(
					"TWFLoggingAndMemorySettingsWizardPanel.Info.NumberOfInOutLoggingMessageToHigh", 
					new Long[]{(long) value});
			IBISMessage.getInstance().showInformation(info);
		}
		return value;		
	}

	
	@Override
	public void savePanel() {
		getWorkflowModel().setSystemLogging(fCkbSystemLogging.isSelected());
		getWorkflowModel().setMemoryUsage(Integer.valueOf(fTxtMemoryUsage.getTextComponent().getText()));
		getWorkflowModel().setMemoryUsageRestricted(fCkbMemoryRestriction.isSelected());
		getWorkflowModel().setMemoryUsageTimeout(Integer.parseInt(fTxtMemoryUsageTimeout.getTextComponent().getText()));
		getWorkflowModel().setInputOutputLogging(fCkbOutputLogging.isSelected());
		getWorkflowModel().setInputOutputLoggingSynchronized(fRBtnInputOutputSynchronizedWithSystemLog.isSelected());
		getWorkflowModel().setNumberOfInputOutputMessages(String.valueOf(fSpinInputOutputMessageNumber.getValue()));
		long value = getLongValue(fSpinMinDaysInSystemLog.getValue());
		getWorkflowModel().setMinDaysInSystemLog(value);
		getWorkflowModel().setMinCountInSystemLog(getLongValue(fSpinMinCountInSystemLog.getValue()));
	}
	
	/**
	 * Spinner values arrive as Integer from the models built here and from the clamped values set
	 * into them. Any other type is saved as 0.
	 */
	private long getLongValue(Object spinValue){		
		if (spinValue instanceof Integer){
			return ((Integer)spinValue).longValue();			
		} else if (spinValue instanceof Long){
			return (Long)spinValue;
		}
		return 0;
	}


	@Override
	public WizardErrors validatePanel() {
		return null;
	}

}
