/*
 * Builds and checks a tabbed properties window for one element on a diagram drawing surface, with
 * tabs chosen by the element's type and the kind of value it holds. The constructor stores the
 * surface, element and value, builds the dialog, restores saved bounds, then loads metadata.
 * createInputPane creates the general, business-rule, module-specific, connection-line, style,
 * text-alignment and metadata panels and adds only those that report support. The inner panels
 * read drawElement and drawElementValue from the enclosing dialog while they are built. Getters
 * expose each panel so chosen values can be read back, validateDialog checks the name and timer
 * input, and module-specific data is written back with its follow-up undo edits collected after
 * saving.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.BpmRuleLink;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.BpmRulePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.IntermediateEventSettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.StartEventSettingsPane;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.GeneralizationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.StylePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableConnectionLineTypeElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableTextAlignmentElement;
import com.velnonex.ibis.configuration.workflowtool.el.ScopeUtil;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.DurationValue;

public class GeneralModulePropertiesEditDialog extends AbstractFrame {
	/**
	 * Logs failures to instantiate module-specific panes in createInputPane.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(GeneralModulePropertiesEditDialog.class);

	/**
	 * The surface, element and value being edited; the inner panel constructors read them, so they
	 * must be set before the input pane is created.
	 */
	protected DrawSurface drawSurface;
	protected DrawElement drawElement;
	protected DrawElementValue drawElementValue;
	
	/**
	 * Holds one tab per supported panel, in the order createInputPane adds them; validateDialog
	 * switches to the general tab when a name check fails.
	 */
	protected IBISJTabbedPane tabbedPane;
	protected GeneralSettingsPanel generalSettingsPanel;
	/**
	 * Null unless BpmRuleLink.canBeUsedFor accepted the element when the input pane was built.
	 */
	protected BpmRulePanel bpmRulePanel;
	protected MetaDataPanel metaDataPanel;
	protected StylePanel stylePanel;
	protected TextAlignmentPanel textAlignmentPanel;
	protected ConnectionLinePanel connectionLinePanel;
	/**
	 * Null until the first module-specific pane is created successfully, so a non-null list always
	 * has at least one pane; validateDialog relies on this when it reads element 0.
	 */
	protected ArrayList<ModuleSpecificPane> moduleSpecificPanes;
	
	public GeneralModulePropertiesEditDialog(Component owner, DrawSurface drawSurface, DrawElement drawElement, DrawElementValue value, MapProperty metadata) {
		// Delegates to the protected constructor with the drawing surface as the component whose
		// top-level frame becomes the parent.
		this(drawSurface);
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		
		this.drawElementValue = value;	
		
		setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
		
		// buildDialog runs after the fields are set because the panels created in createInputPane
		// read drawElement and drawElementValue in their constructors.
		buildDialog();
		
		setPersistableDialogBounds(com.velnonex.ibis.configuration.utils.options.GeneralModulePropertiesViewDialog.Bounds);
		
		// Must follow buildDialog, since it touches the general settings panel, which exists only
		// once the input pane is created.
		updateFields();
		// With null metadata the metadata panel keeps no properties and its sort state is left
		// unchanged.
		if (metadata != null) {
			metaDataPanel.setMetadata(metadata.getPropertyArray());
			metaDataPanel.setAlphabeticalSorted(WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.MetadataInAlphabeticalOrder));
		}
	}

	/**
	 * Only passes the top-level frame of parent on to AbstractFrame; it sets none of the dialog's
	 * fields, which the public constructor assigns next.
	 */
	protected GeneralModulePropertiesEditDialog(Component parent) {
		super(getTopParentFrame(parent), true, true, true);
	}

//##############################################################################################
// Getter for the frames creation
//##############################################################################################	

	@Override
	protected String getDialogTitle() {
		// Picks the title key by the value's diagram type; within constraints diagrams a
		// generalization line gets its own key. A value of any other type gives null.
		if(drawElementValue instanceof BPDDrawElementValue) {
			return getLangString("BPDGeneralSettingsTitle");
		} else if(drawElementValue instanceof OrganigramDrawElementValue) {
			return getLangString("OrganigramGeneralSettingsTitle");
		} else if(drawElementValue instanceof SystemDiagramDrawElementValue) {
			return getLangString("SystemDiagramGeneralSettingsTitle");
		} else if(drawElementValue instanceof TechnicalWorkflowDrawElementValue) {
			return getLangString("TechnicalWorkflowElementGeneralSettingsTitle");
		} else if(drawElementValue instanceof ConstraintsDiagramDrawElementValue) {
			if(drawElement instanceof GeneralizationConnectionLine) {
				return getLangString("ConstraintsDiagram.generalizationConnectionLine.settings.title");
			} else {
				return getLangString("ConstraintsDiagramGeneralSettingsTitle");
			}
		} else if(drawElementValue instanceof ProcessMapDrawElementValue) {
			return getLangString("ProcessMapGeneralSettingsTitle");
		}
		
		return null;
	}
	
	@Override
	protected String getDialogDescription() {
		// Follows the same type order as getDialogTitle with the description keys, and likewise
		// returns null for unmatched value types.
		if(drawElementValue instanceof BPDDrawElementValue) {
			return getLangString("BPDGeneralSettingsDescription");
		} else if(drawElementValue instanceof OrganigramDrawElementValue) {
			return getLangString("OrganigramGeneralSettingsDescription");
		} else if(drawElementValue instanceof SystemDiagramDrawElementValue) {
			return getLangString("SystemDiagramGeneralSettingsDescription");
		} else if(drawElementValue instanceof TechnicalWorkflowDrawElementValue) {
			return getLangString("TechnicalWorkflowElementGeneralSettingsDescription");
		} else if(drawElementValue instanceof ConstraintsDiagramDrawElementValue) {
			if(drawElement instanceof GeneralizationConnectionLine) {
				return getLangString("ConstraintsDiagram.generalizationConnectionLine.settings.description");
			} else {
				return getLangString("ConstraintsDiagramGeneralSettingsDescription");
			}
		} else if(drawElementValue instanceof ProcessMapDrawElementValue) {
			return getLangString("ProcessMapGeneralSettingsDescription");
		}
		
		return null;
	}

	public String getGeneralSettingsPanelTabTitle() {
		// Generalization lines label the first tab with their own key; every other element uses
		// the shared element-tab key.
		if(drawElement instanceof GeneralizationConnectionLine) {
			return getLangString("ConstraintsDiagram.generalizationConnectionLine.settings.tabTitle");
		}
		
		return getLangString("GeneralModulePropertiesDialog.tab.element");
	}
	
	public GeneralSettingsPanel getGeneralSettingsPanel() {
		return generalSettingsPanel;
	}

	public BpmRulePanel getBpmRulePanel() {
		return bpmRulePanel;
	}

	public MetaDataPanel getMetaDataPanel() {
		return metaDataPanel;
	}

	public StylePanel getStylePanel() {
		return stylePanel;
	}

	public TextAlignmentPanel getTextAlignmentPanel() {
		return textAlignmentPanel;
	}

	public ConnectionLinePanel getConnectionLinePanel() {
		return connectionLinePanel;
	}

	protected void updateFields() {
		// Only organigram values are adjusted here; for every other value the fields stay as
		// built.
		if(drawElementValue instanceof OrganigramDrawElementValue) {
			OrganigramDrawElementValue organigramDrawElementValue = (OrganigramDrawElementValue)drawElementValue;
			if(organigramDrawElementValue.existsAssignment()) {
				// if an assignment exists: module name field can't be edited
				generalSettingsPanel.moduleName.setEnabled(false);
			}
		}
	}
	
	@Override
	protected void installDialogSpecificListeners() {
		// make sure the metadata cell editor is stopped when OK is pressed
		okButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Stopping the editor commits a value still being typed in a table cell, so
				// getMetadata sees it rather than the last committed value.
				metaDataPanel.stopEditing();
			}
		});
	}
	
	@Override
	protected JComponent getFirstFocusComponent() {
		// Focus starts in the default-language editor of the name field, which exists once
		// createInputPane has run.
		return generalSettingsPanel.moduleName.getDefaultLanguageEditorComponent();
	}

	@Override
	protected boolean validateDialog() {
		// All checks, the timer checks below included, run only when the general settings tab is
		// supported; otherwise the dialog always validates. Each failure returns the result of
		// showError at once, so only the first problem found is reported.
		if(generalSettingsPanel != null && generalSettingsPanel.isSupported()) {
			// Scope elements need a name that is set, unique on this surface and an XML NCName
			// once spaces are removed; the general tab is selected first so the flagged field is
			// visible.
			if (ScopeUtil.isScope(drawElement)) {
				if (StringUtil.isNotSet(generalSettingsPanel.getModuleName().getDefaultLanguageText())) {
	        		tabbedPane.setSelectedComponent(generalSettingsPanel);
	        		return showError(generalSettingsPanel.moduleName, "GeneralScopeConfiguration.Error.NoModuleName");
				}
				if (!ScopeUtil.isUniqueName(drawSurface, drawElement, generalSettingsPanel.getModuleName().getDefaultLanguageText())) {
	        		tabbedPane.setSelectedComponent(generalSettingsPanel);
	        		generalSettingsPanel.moduleName.selectAll();
	        		return showError(generalSettingsPanel.moduleName, "GeneralScopeConfiguration.Error.NoUniqueModuleName");
				}
				// Only plain spaces are removed before the NCName test, so a name such as "Order
				// Scope" is tested as "OrderScope", while tabs or other whitespace are tested as
				// they stand.
				String scopeNameTrimmedSpace = generalSettingsPanel.getModuleName().getDefaultLanguageText().replace(" ", "");
				if (!XmlUtil.isNCName(scopeNameTrimmedSpace)) {
	        		tabbedPane.setSelectedComponent(generalSettingsPanel);
	        		return showError(generalSettingsPanel.moduleName, "GeneralScopeConfiguration.Error.NoValidNCName");
				}
			}
			// Only the first module-specific pane is examined, and only when it is a start or
			// intermediate event pane; each step of the getter chain is null-checked, so a pane
			// without a timer component leaves input null and skips every timer check.
			if(moduleSpecificPanes != null && moduleSpecificPanes.get(0) != null) {
				String input = null;
				// index picks which format the input is checked against below; it stays 0 when no
				// timer component is found, but input then stays null so nothing is checked.
				int index = 0;
				if(moduleSpecificPanes.get(0) instanceof StartEventSettingsPane) {
					StartEventSettingsPane eventSettingsPane = (StartEventSettingsPane)moduleSpecificPanes.get(0);
					if(eventSettingsPane != null && eventSettingsPane.getTimerStartEventSettingsComponent() != null) {
						if(eventSettingsPane.getTimerStartEventSettingsComponent().getTimerEventComponent() != null) {
							if(eventSettingsPane.getTimerStartEventSettingsComponent().getTimerEventComponent().getInputTF() != null &&
								eventSettingsPane.getTimerStartEventSettingsComponent().getTimerEventComponent().getTypesCB() != null)	{
								input = eventSettingsPane.getTimerStartEventSettingsComponent().getTimerEventComponent().getInputTF().getText();
								index = eventSettingsPane.getTimerStartEventSettingsComponent().getTimerEventComponent().getTypesCB().getSelectedIndex();															
							}
						}
					}
				} else if(moduleSpecificPanes.get(0) instanceof IntermediateEventSettingsPane) {
					IntermediateEventSettingsPane intermediateEventSettingsPane = (IntermediateEventSettingsPane)moduleSpecificPanes.get(0);
					if(intermediateEventSettingsPane != null && intermediateEventSettingsPane.getTimerIntermediateEventSettingsComponent() != null) {
						if(intermediateEventSettingsPane.getTimerIntermediateEventSettingsComponent().getTimerEventComponent() != null) {
							if(intermediateEventSettingsPane.getTimerIntermediateEventSettingsComponent().getTimerEventComponent().getInputTF() != null &&
								intermediateEventSettingsPane.getTimerIntermediateEventSettingsComponent().getTimerEventComponent().getTypesCB() != null) {
								input = intermediateEventSettingsPane.getTimerIntermediateEventSettingsComponent().getTimerEventComponent().getInputTF().getText();
								index = intermediateEventSettingsPane.getTimerIntermediateEventSettingsComponent().getTimerEventComponent().getTypesCB().getSelectedIndex();
							}
						}
					}
				}
				
				// Empty input passes for every type. Type 0 must parse with the pattern yyyy-MM-dd
				// HH:mm:ss, so a date and a time joined by one space with two-digit seconds is
				// accepted, while a T separator, fractional seconds or a zone suffix is rejected.
				if(index == 0 && input != null && !input.isEmpty()) {
					try {
						LocalDateTime.parse(input, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
					} catch(Exception ex) {
						return showError(generalSettingsPanel.moduleName, "GeneralScopeConfiguration.Error.NoValidDateTime");
					}
				} else if(index == 1 && input != null && !input.isEmpty()) {
					// Type 1 needs two timestamps of the form yyyy-MM-ddTHH:mm:ssZ joined by a
					// slash, with exactly these digit counts and nothing else around them; only
					// digits are checked, so out-of-range months or hours still match. The pattern
					// is compiled on each validation.
					Pattern p = Pattern.compile("\\d{4}[-]\\d{2}[-]\\d{2}[T]\\d{2}[:]\\d{2}[:]\\d{2}[Z][/]\\d{4}[-]\\d{2}[-]\\d{2}[T]\\d{2}[:]\\d{2}[:]\\d{2}[Z]");
					Matcher m = p.matcher(input);
					if(!m.matches()) {
						return showError(generalSettingsPanel.moduleName, "GeneralScopeConfiguration.Error.NoValidTimeInterval");
					}
				} else if(index == 2 && input != null && !input.isEmpty()) {
					// Type 2 is parsed as an XML Schema duration by Saxon; PT15M or P1DT2H pass,
					// while 15M yields a ValidationFailure and is rejected.
					ConversionResult result = DurationValue.makeDuration(input);
					if(result instanceof ValidationFailure) {
						return showError(generalSettingsPanel.moduleName, "GeneralScopeConfiguration.Error.NoValidTimeDuration");
					}
				}
			}
		}
		return true;
	}
	
//##############################################################################################
// Dialog specific create methods
//##############################################################################################	
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected JComponent createInputPane() {
		// Comment shapes get the CommentSettingsPanel variant; every other element gets the plain
		// general settings panel.
		if(drawElement instanceof Comments) {
			this.generalSettingsPanel = new CommentSettingsPanel(this);
		} else {
			this.generalSettingsPanel = new GeneralSettingsPanel(this);
		}
		// These panels are created for every element, even unsupported ones, so their getters
		// never return null; only the supported ones become tabs below.
		this.metaDataPanel = new MetaDataPanel();
		this.stylePanel = new StylePanel(drawElement);
		this.connectionLinePanel = new ConnectionLinePanel();
		this.textAlignmentPanel = new TextAlignmentPanel();
		this.tabbedPane = IBISComponentFactory.createTabbedPane(SwingConstants.TOP).withName("ViewProperties");
		this.tabbedPane.setBorder(INPUT_PANE_BORDER);
		
		// Tab order is fixed: general, business rule, module-specific panes in the order the
		// element lists their classes, connection line, style, text alignment, metadata.
		if(generalSettingsPanel.isSupported()) {
			this.tabbedPane.addTab(getGeneralSettingsPanelTabTitle(), generalSettingsPanel);
		}
		if(BpmRuleLink.canBeUsedFor(drawElement)) {
			bpmRulePanel = new BpmRulePanel(drawSurface, BpmRuleLink.getPossibleBpmRuleTypes(drawSurface, drawElement), this);
			// An existing rule link in the value preselects the panel; otherwise it starts empty.
			if(BpmRuleLink.existsIn(drawElementValue)) {
				bpmRulePanel.setBpmRuleLink(BpmRuleLink.getBpmRuleLink(drawElementValue));
			}
			tabbedPane.addTab(getLangString("GeneralModulePropertiesDialog.tab.businessrule"), bpmRulePanel);
		}
		if(drawElement instanceof ModuleWithSpecificDataElement) {
			ModuleWithSpecificDataElement moduleWithSpecificData = (ModuleWithSpecificDataElement)drawElement;
			Object moduleSpecificDataObject = moduleWithSpecificData.getModuleSpecificDataObject();
			
			Class[] moduleSpecificPaneClasses = moduleWithSpecificData.getModuleSpecificPaneClasses();
			if(moduleSpecificPaneClasses != null) {
				// Each class is instantiated through its no-argument constructor, bound to this
				// surface and element, and filled from the element's data object; a failure for
				// one class is logged and reported, that pane is skipped, and the remaining
				// classes are still tried.
				for(Class moduleSpecificPaneClass : moduleSpecificPaneClasses) {
					try {
						ModuleSpecificPane moduleSpecificPane = (ModuleSpecificPane)moduleSpecificPaneClass.newInstance();
						moduleSpecificPane.setCorrespondingData(drawSurface, drawElement);
						moduleSpecificPane.setUIFieldsFrom(moduleSpecificDataObject);
						// Panes that ask for it are wrapped in a scroll pane for the tab, but the
						// list below keeps the pane itself either way.
						if(moduleSpecificPane.shouldBeAddedWithScrollPane()) {
							tabbedPane.addTab(getLangString(moduleSpecificPane.getTabNameKey()), ScrollPaneFactory.createStrippedScrollPane(moduleSpecificPane));
						} else {
							tabbedPane.addTab(getLangString(moduleSpecificPane.getTabNameKey()), moduleSpecificPane);
						}
						
						if(moduleSpecificPanes == null) {
							moduleSpecificPanes = new ArrayList<ModuleSpecificPane>();
						}
						moduleSpecificPanes.add(moduleSpecificPane);
					} catch (Exception e) {
						Tracer.warn("createInputPane", e);
						InstantMessagingDialog.addToolsetException("Could not create the module specific pane ("+moduleSpecificPaneClass.getName()+").", e);
					}
				}
			}
		}
		// Each remaining panel decides its own support from the element and value types.
		if(connectionLinePanel.isSupported()) {
			tabbedPane.addTab(getLangString("GeneralModulePropertiesDialog.tab.connectionLineType"), connectionLinePanel);
		}
		if (stylePanel.isSupported()) {
			tabbedPane.addTab(getLangString("GeneralModulePropertiesDialog.tab.style"), stylePanel);
		}
		if(textAlignmentPanel.isSupported()) {
			tabbedPane.addTab(getLangString("GeneralModulePropertiesDialog.tab.textAlignment"), textAlignmentPanel);
		}
		if(metaDataPanel.isSupported()) {
			tabbedPane.addTab(getLangString("GeneralModulePropertiesDialog.tab.metadata"), metaDataPanel);
		}
		return tabbedPane;
	}
	
	/**
	 * Wraps a MetadataPanel table set up for the diagram object type derived from the element and
	 * its value; it starts without properties, which the dialog constructor supplies afterwards
	 * through setMetadata.
	 */
	public class MetaDataPanel extends JPanel {
		protected MetadataPanel metadataPanel;
		
		public MetaDataPanel() {
			super();
			
			setLayout(new BorderLayout());
			setBorder(AbstractFrame.INPUT_PANE_BORDER);
			String diagramObjectType = MetadataManagerHelper.getDiagramObjectType(drawElement, drawElementValue);
			metadataPanel = new MetadataPanel(diagramObjectType);
			add(metadataPanel, BorderLayout.CENTER);
		}
		
		/**
		 * Commits an open cell edit, if any; does nothing when no cell is being edited.
		 */
		public void stopEditing() {
			if (metadataPanel.getTable().getCellEditor() != null) {
				metadataPanel.getTable().getCellEditor().stopCellEditing();
			}
		}
		
		public void setMetadata(IBISProperty[] properties) {
			metadataPanel.setProperties(properties);
		}
		
		/**
		 * Sets both the sorting state and the sort toggle button so the two agree.
		 */
		public void setAlphabeticalSorted(boolean sorted) {
			this.metadataPanel.setSortingProperties(sorted);
			this.metadataPanel.getSortButton().setSelected(sorted);
		}
		
		/**
		 * Builds a fresh MapProperty from the table's current properties on each call; stopEditing
		 * must run first for an unfinished cell edit to be included.
		 */
		public MapProperty getMetadata() {
			MapProperty map = new MapProperty();
			map.setProperties(metadataPanel.getIBISProperties());
			return map;
		}
		
		/**
		 * Connection lines never get metadata; in technical workflow diagrams only frames,
		 * comments and text elements do; every other element does.
		 */
		public boolean isSupported() {
			if(drawElement instanceof ConnectionLine) {
				return false;
			}
			if(drawElementValue instanceof TechnicalWorkflowDrawElementValue) {
				return drawElement instanceof Frames || drawElement instanceof Comments || drawElement instanceof TextDrawElement; 
			}
			
			return true;
		}
		
		public MetadataPanel getMetadataPanel() {
			return metadataPanel;
		}
	}
	
	/**
	 * Edits a connection line's dash style and whether each end shows an arrow. The stored codes
	 * are read once in the constructor to preselect radio buttons, and the getters turn the
	 * current selection back into codes.
	 */
	public class ConnectionLinePanel extends JPanel {
		/**
		 * Defaults for unsupported elements: line type 1 (solid), source type 0 (no arrow), target
		 * type 1 (arrow shown).
		 */
		private int myLineType = 1;
		private int mySourceArrowType = 0;
		private int myTargetArrowType = 1;
		
		private IBISJRadioButton solidLine;
		private IBISJRadioButton dottedLine;
		private IBISJRadioButton shortDashedLine;
		private IBISJRadioButton longDashedLine;
		private IBISJRadioButton dottedDashedLine;
		
		private IBISJRadioButton noSourceArrow;
		private IBISJRadioButton showSourceArrow;
		
		private IBISJRadioButton noTargetArrow;
		private IBISJRadioButton showTargetArrow;
		
		public ConnectionLinePanel() {
			setBorder(AbstractFrame.INPUT_PANE_BORDER);
			setLayout(new BorderLayout());
			
			// When supported, the element is read as a ConnectionLine to take its current codes.
			if(isSupported()) {
				myLineType = ((ConnectionLine)drawElement).getLineType();
				mySourceArrowType = ((ConnectionLine)drawElement).getSourceArrowType();
				myTargetArrowType = ((ConnectionLine)drawElement).getTargetArrowType();
			}
			
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			
			panel.add(createLineTypePanel());
			panel.add(Box.createVerticalStrut(10));
			panel.add(createSourceArrowPanel());
			panel.add(Box.createVerticalStrut(10));
			panel.add(createTargetArrowPanel());
			panel.add(Box.createVerticalStrut(10));
			
			add(panel, BorderLayout.NORTH);
		}
		
		protected JPanel createLineTypePanel() {
			solidLine = IBISComponentFactory.createRadioButton(getLangString("LineTypeDialog.Solid"))
					.withName("SolidLine");
			dottedLine = IBISComponentFactory.createRadioButton(getLangString("LineTypeDialog.Dotted"))
					.withName("DottedLine");
			shortDashedLine = IBISComponentFactory.createRadioButton(getLangString("LineTypeDialog.ShortDashed"))
					.withName("ShortDashedLine");
			longDashedLine = IBISComponentFactory.createRadioButton(getLangString("LineTypeDialog.LongDashed"))
					.withName("LongDashedLine");
			dottedDashedLine = IBISComponentFactory.createRadioButton(getLangString("LineTypeDialog.DottedDashed"))
					.withName("DottedDashedLine");
			
			ButtonGroup lineTypeButtonGroup = new ButtonGroup();
			lineTypeButtonGroup.add(solidLine);
			lineTypeButtonGroup.add(dottedLine);
			lineTypeButtonGroup.add(shortDashedLine);
			lineTypeButtonGroup.add(longDashedLine);
			lineTypeButtonGroup.add(dottedDashedLine);
			// Codes 1 to 5 select solid, dotted, short dashed, long dashed and dotted dashed; a
			// code outside that range selects no button.
			solidLine.setSelected(myLineType == 1);
			dottedLine.setSelected(myLineType == 2);
			shortDashedLine.setSelected(myLineType == 3);
			longDashedLine.setSelected(myLineType == 4);
			dottedDashedLine.setSelected(myLineType == 5);
			
			JPanel lineTypePanel = new DialogGroupPanel(getLangString("LineTypeDialog.header"));
			lineTypePanel.add(solidLine);
			lineTypePanel.add(dottedLine);
			lineTypePanel.add(shortDashedLine);
			lineTypePanel.add(longDashedLine);
			lineTypePanel.add(dottedDashedLine);
			
			return lineTypePanel;
		}
		protected JPanel createSourceArrowPanel() {
			noSourceArrow = IBISComponentFactory.createRadioButton(getLangString("ConnectionLineTypeDialog.NoArrow"))
					.withName("NoSourceArrow");
			showSourceArrow = IBISComponentFactory.createRadioButton(getLangString("ConnectionLineTypeDialog.ShowArrow"))
					.withName("ShowSourceArrow");
			
			ButtonGroup sourceArrowTypeButtonGroup = new ButtonGroup();
			sourceArrowTypeButtonGroup.add(noSourceArrow);
			sourceArrowTypeButtonGroup.add(showSourceArrow);
			// Any non-zero source code selects the show button, and getSourceArrowType turns that
			// back into 1, so a stored 2 is saved as 1 if left unchanged.
			noSourceArrow.setSelected(mySourceArrowType == 0);
			showSourceArrow.setSelected(mySourceArrowType != 0);
			
			JPanel panel = new DialogGroupPanel(getLangString("ConnectionLineTypeDialog.Source"));
			panel.add(showSourceArrow);
			panel.add(noSourceArrow);
			
			return panel;
		}
		protected JPanel createTargetArrowPanel() {
			noTargetArrow = IBISComponentFactory.createRadioButton(getLangString("ConnectionLineTypeDialog.NoArrow"))
					.withName("NoTargetArrow");
			showTargetArrow = IBISComponentFactory.createRadioButton(getLangString("ConnectionLineTypeDialog.ShowArrow"))
					.withName("ShowTargetArrow");
			
			ButtonGroup targetArrowTypeButtonGroup = new ButtonGroup();
			targetArrowTypeButtonGroup.add(noTargetArrow);
			targetArrowTypeButtonGroup.add(showTargetArrow);
			// Same rule as the source end: any non-zero target code selects the show button and is
			// read back as 1.
			noTargetArrow.setSelected(myTargetArrowType == 0);
			showTargetArrow.setSelected(myTargetArrowType != 0);
			
			JPanel panel = new DialogGroupPanel(getLangString("ConnectionLineTypeDialog.Target"));
			panel.add(showTargetArrow);
			panel.add(noTargetArrow);
			
			return panel;
		}
		
		/**
		 * Checks codes 2 to 5 and falls back to 1, so solid is returned both when it is selected
		 * and when nothing is, for example after a stored code of 6.
		 */
		public int getLineType() {
			if(dottedLine.isSelected()) {
				return 2;
			} else if(shortDashedLine.isSelected()) {
				return 3;
			} else if(longDashedLine.isSelected()) {
				return 4;
			} else if(dottedDashedLine.isSelected()) {
				return 5;
			}
			
			return 1;
		}
		
		/**
		 * Returns only 0 or 1, whatever code was stored before.
		 */
		public int getSourceArrowType() {
			return noSourceArrow.isSelected() ? 0 : 1;
		}
		
		public int getTargetArrowType() {
			return noTargetArrow.isSelected() ? 0 : 1;
		}
		
		/**
		 * Support depends only on the element's type, not on its value.
		 */
		public boolean isSupported() {
			return drawElement instanceof ChangeableConnectionLineTypeElement;
		}
	}
	
	/**
	 * Offers six text positions as a two-row, three-column grid of radio buttons: top or bottom
	 * combined with left, centered or right. The element's stored horizontal and vertical codes
	 * preselect one button, and the two getters split the selected button back into those codes.
	 */
	public class TextAlignmentPanel extends JPanel {
		private IBISJRadioButton alignTopLeft;
		private IBISJRadioButton alignTopCentered;
		private IBISJRadioButton alignTopRight;
		private IBISJRadioButton alignBottomLeft;
		private IBISJRadioButton alignBottomCentered;
		private IBISJRadioButton alignBottomRight;
		
		public TextAlignmentPanel() {
			setLayout(new BorderLayout());
			setBorder(AbstractFrame.INPUT_PANE_BORDER);
			
			// Unsupported elements default to horizontal 2 and vertical 1, which selects the
			// top-left button.
			int oldHorizontalAlignment = 2;
			int oldVerticalAlignment = 1;
			
			if(isSupported()) {
				ChangeableTextAlignmentElement currentDrawElement = (ChangeableTextAlignmentElement)drawElement;
				oldHorizontalAlignment = currentDrawElement.getChangeableTextAlignment().getHorizontalAlignment();
				oldVerticalAlignment = currentDrawElement.getChangeableTextAlignment().getVerticalAlignment();
			}
			
			alignTopLeft = IBISComponentFactory.createRadioButton(getLangString("TextAlignmentDialog.TopLeft"))
					.withName("AlignTopLeft");
			alignTopLeft.setOpaque(false);
			alignTopCentered = IBISComponentFactory.createRadioButton(getLangString("TextAlignmentDialog.TopCentered"))
					.withName("AlignTopCentered");
			alignTopCentered.setOpaque(false);
			alignTopRight = IBISComponentFactory.createRadioButton(getLangString("TextAlignmentDialog.TopRight"))
					.withName("AlignTopRight");
			alignTopRight.setOpaque(false);
			alignBottomLeft = IBISComponentFactory.createRadioButton(getLangString("TextAlignmentDialog.BottomLeft"))
					.withName("AlignBottomLeft");
			alignBottomLeft.setOpaque(false);
			alignBottomCentered = IBISComponentFactory.createRadioButton(getLangString("TextAlignmentDialog.BottomCentered"))
					.withName("AlignBottomCentered");
			alignBottomCentered.setOpaque(false);
			alignBottomRight = IBISComponentFactory.createRadioButton(getLangString("TextAlignmentDialog.BottomRight"))
					.withName("AlignBottomRight");
			alignBottomRight.setOpaque(false);
			
			ComponentUtils.group(alignTopLeft, alignTopCentered, alignTopRight, alignBottomLeft, alignBottomCentered, alignBottomRight);
			
			// Vertical code 1 is the top row and 3 the bottom row; horizontal 2 is left, 0
			// centered and 4 right. Any other pair, such as vertical 2, leaves every button
			// unselected.
			alignTopLeft.setSelected(oldVerticalAlignment == 1 && oldHorizontalAlignment == 2);
			alignTopCentered.setSelected(oldVerticalAlignment == 1 && oldHorizontalAlignment == 0);
			alignTopRight.setSelected(oldVerticalAlignment == 1 && oldHorizontalAlignment == 4);
			
			alignBottomLeft.setSelected(oldVerticalAlignment == 3 && oldHorizontalAlignment == 2);
			alignBottomCentered.setSelected(oldVerticalAlignment == 3 && oldHorizontalAlignment == 0);
			alignBottomRight.setSelected(oldVerticalAlignment == 3 && oldHorizontalAlignment == 4);
			
			// Buttons are non-opaque so this grid's light gray background shows behind them; each
			// sits in its own cell anchored toward its matching corner or edge, and the 50-pixel
			// empty border keeps the grid away from the tab edges.
			JPanel buttonsPanel = new JPanel();
			buttonsPanel.setLayout(new GridBagLayout());
			buttonsPanel.setBorder(BorderFactory.createRaisedBevelBorder());
			buttonsPanel.setBackground(Color.lightGray);
			buttonsPanel.add(alignTopLeft, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			buttonsPanel.add(alignTopCentered, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			buttonsPanel.add(alignTopRight, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			buttonsPanel.add(alignBottomLeft, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			buttonsPanel.add(alignBottomCentered, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			buttonsPanel.add(alignBottomRight, new GridBagConstraints(2, 1, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			
			JPanel helperPanel = new JPanel(new BorderLayout());
			helperPanel.setBorder(BorderFactory.createEmptyBorder(50, 50, 50, 50));
			helperPanel.add(buttonsPanel, BorderLayout.CENTER);
			
			add(helperPanel, BorderLayout.CENTER);
		}
		
		/**
		 * Top row gives 1, bottom row 3, and with nothing selected 1.
		 */
		public int getVerticalAlignment() {
			if(alignTopLeft.isSelected() || alignTopCentered.isSelected() || alignTopRight.isSelected()) {
				return 1;
			} else if(alignBottomLeft.isSelected() || alignBottomCentered.isSelected() || alignBottomRight.isSelected()) {
				return 3;
			} else {
				return 1;
			}
		}
		
		/**
		 * Left column gives 2, centered 0, right 4, and with nothing selected 4; together with
		 * getVerticalAlignment an unselected grid yields the pair of the top-right button, not the
		 * top-left default.
		 */
		public int getHorizontalAlignment() {
			if(alignTopLeft.isSelected() || alignBottomLeft.isSelected()) {
				return 2;
			} else if(alignTopCentered.isSelected() || alignBottomCentered.isSelected()) {
				return 0;
			} else if(alignTopRight.isSelected() || alignBottomRight.isSelected()) {
				return 4;
			} else {
				return 4;
			}
		}
		
		/**
		 * Needs both the right element type and the element's own consent through
		 * showChangeableTextAlignmentPanel.
		 */
		public boolean isSupported() {
			return drawElement instanceof ChangeableTextAlignmentElement && ((ChangeableTextAlignmentElement)drawElement).showChangeableTextAlignmentPanel();
		}
	}
	
	/**
	 * True only when the element carries module-specific data and at least one of its panes was
	 * created.
	 */
	public boolean hasModuleSpecificData() {
		return drawElement instanceof ModuleWithSpecificDataElement && moduleSpecificPanes != null && !moduleSpecificPanes.isEmpty();
	}
	
	/**
	 * Writes each pane's field values into the object the element returns, in tab order, and
	 * returns that object; other elements give null. For module-specific elements the pane list is
	 * read directly, so it must be non-null, as hasModuleSpecificData reports.
	 */
	public Object getModuleSpecificDataObject() {
		if(drawElement instanceof ModuleWithSpecificDataElement) {
			ModuleWithSpecificDataElement moduleWithSpecificData = (ModuleWithSpecificDataElement)drawElement;
			Object moduleSpecificDataObject = moduleWithSpecificData.getModuleSpecificDataObject();
			for(ModuleSpecificPane moduleSpecificPane : moduleSpecificPanes) {
				moduleSpecificPane.setUIFieldsTo(moduleSpecificDataObject);
			}
			
			return moduleSpecificDataObject;
		}
		
		return null;
	}
	
	/**
	 * Gathers the undoable edits each pane produces after saving into the caller's compound edit,
	 * in pane order and skipping nulls; without panes nothing is added.
	 */
	public void doAfterSaveOfModuleSpecificDataObject(CompoundEdit undoableEditsToAddTo) {
		if(!hasModuleSpecificData()) {
			return;
		}
		
		for(ModuleSpecificPane moduleSpecificPane : moduleSpecificPanes) {
			UndoableEdit undoableEdit = moduleSpecificPane.doAfterSave();
			if(undoableEdit != null) {
				undoableEditsToAddTo.addEdit(undoableEdit);
			}
		}
	}
	
//##############################################################################################
// Override methods
//##############################################################################################
	@Override
	public String getComponentName() {
		// Fixed name for this dialog component, the same whatever element is being edited.
		return "EditGeneralModuleProperties";
	}

	protected DrawElementValue getDrawElementValue() {
		return this.drawElementValue;
	}
}
