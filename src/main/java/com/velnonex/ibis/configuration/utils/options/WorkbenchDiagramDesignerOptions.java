package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.configuration.settings.ClientConfigurationTreeModel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.property.IntegerRangePropertyValidator;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDiagramTemplatesPane;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.ColorProperty;
import com.velnonex.ibis.utils.property.type.DoubleProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.Color;

/**
 * Holds the designer settings as shared static property objects. Their initial values, validators
 * and select items are all fixed once, during class initialization.
 */
public final class WorkbenchDiagramDesignerOptions {


	/**
	 * This field must stay above ToolPane_LabelAlignment. Static fields are set in textual order,
	 * and getLabelAlignments() reads this bundle while the class is still initializing. If the
	 * field moved below that line, it would still be null at that point and class initialization
	 * would fail with a NullPointerException.
	 */
	private static final ResourceManager bundle = ResourceManager.getInstance(ClientConfigurationTreeModel.class, "bundle");

	/**
	 * This class is never instantiated; it only serves as a namespace for the static property
	 * definitions.
	 */
	private WorkbenchDiagramDesignerOptions() {};

	/**
	 * Color of server background.
	 */
	public static final ColorProperty ServerBackgroundColor = new ColorProperty( "Designer.Server.BackgroundColor",
			new Color( 255, 255, 255 ),
			"ClientConfigurationDesignerServerBackgroundColor",
			"ClientConfigurationDesignerServerBackgroundColorDesc");
	
	/**
	 * Color of grid on server-diagrams.
	 */
	public static final ColorProperty ServerGridColor = new ColorProperty("Designer.Server.GridColor",
			new Color(210, 210, 210),
			"ClientConfigurationDesignerServerGridColor",
			"ClientConfigurationDesignerServerGridColorDesc");
	
	/**
	 * The flag which indicates whether grid in diagrams on server should be hidden or not.
	 */
	public static final BooleanProperty ServerShowGrid = new BooleanProperty("Designer.Server.ShowGrid",
			false,
			"ClientConfigurationDesignerShowGrid",
			"ClientConfigurationDesignerShowGridDesc");
	
	/**
	 * Allows the user to configure the raster of diagrams on the server
	 * (how many pixels there will be between the gridlines).
	 */
	public static final IntegerProperty ServerGridSize = new IntegerProperty(
			"Designer.Server.GridSize",
			100,
			"ClientConfigurationDesignerGridSize",
			"ClientConfigurationDesignerGridSizeDesc");
	static {
		// Limits the server grid size to the 20–200 range checked by the validator; the default of
		// 100 sits inside it. This block must come after the field declaration, because static
		// blocks run in textual order and an earlier one would find the field still null.
		// LocalGridSize uses the same display keys and the same range, so change both together to
		// keep the two settings consistent.
		ServerGridSize.setPropertyValidator(new IntegerRangePropertyValidator(20, 200));
	}
	
	/**
	 * color of the xslt-icon in variable mapping diagrams.
	 */
	public static final ColorProperty xsltVarMappingIconColor =
		new ColorProperty("VariableMapping.Xslt.Color",
			new Color(103, 183, 209),
			"ClientConfiguration.Colors.Diagram.ContainsXsltScript.displayName",
			"ClientConfiguration.Colors.Diagram.ContainsXsltScript.description");
	
	/**
	 * Color of background on local diagrams.
	 */
	public static final ColorProperty LocalBackgroundColor = new ColorProperty("Designer.Local.BackgroundColor",
			new Color( 255, 255, 255 ),
			"ClientConfigurationDesignerLocalBackgroundColor",
			"ClientConfigurationDesignerLocalBackgroundColorDesc");
	
	/**
	 * Color of grid on local-diagrams.
	 */
	public static final ColorProperty LocalGridColor = new ColorProperty("Designer.Local.GridColor",
			new Color(210, 210, 210),
			"ClientConfigurationDesignerLocalGridColor",
			"ClientConfigurationDesignerLocalGridColorDesc");
	
	/**
	 * The flag which indicates whether grid in local diagrams should be hidden or not.
	 */
	public static final BooleanProperty LocalShowGrid = new BooleanProperty("Designer.Local.ShowGrid",
			true,
			"ClientConfigurationDesignerShowGrid",
			"ClientConfigurationDesignerShowGridDesc");
	
	/**
	 * Allows the user to configure the raster of local diagrams
	 * (how many pixels there will be between the gridlines).
	 */
	public static final IntegerProperty LocalGridSize = new IntegerProperty("Designer.Local.GridSize",
			100,
			"ClientConfigurationDesignerGridSize",
			"ClientConfigurationDesignerGridSizeDesc");
	static {
		// Same 20–200 range as ServerGridSize, registered right after the field so it is already
		// assigned. If one range changes and the other does not, the local and server settings
		// will accept different values under one shared label.
		LocalGridSize.setPropertyValidator(new IntegerRangePropertyValidator(20, 200));
	}	
	
	/**
	 * Is diagram Show on select menu.
	 */
	public static final BooleanProperty LocalShowOnSelectMenu = new BooleanProperty("Designer.Local.ShowOnSelectMenu",
			true,
			"ClientConfigurationDesignerShowOnSelectMenu",
			"ClientConfigurationDesignerShowOnSelectMenuDesc");		
	
	/**
	 * Should the elements snap into the grid when they are moved?
	 */
	public static final BooleanProperty SnapToGrid = new BooleanProperty(
			"Designer.SnapToGrid",
			true,
			"ClientConfigurationDesignerSnapToGrid",
			"ClientConfigurationDesignerSnapToGridDesc");
	
	/**
	 * If "snap to grid" is activated, the draw surface will only snap into the grid
	 * lines if the positions-difference is less than <snapToGridSize> pixels.
	 */
	public static final IntegerProperty SnapToGridSize = new IntegerProperty(
			"Designer.SnapToGridSize",
			10,
			"ClientConfigurationDesignerSnapToGridSize",
			"ClientConfigurationDesignerSnapToGridSizeDesc");
	static {
		// Snap distance is limited to the 1–100 range checked by the validator; the default is 10.
		// The range starts at 1 rather than 0.
		SnapToGridSize.setPropertyValidator(new IntegerRangePropertyValidator(1, 100));
	}
	
	/**
	 * Should the diagram be rendered with high quality.
	 */
	public static final BooleanProperty HighDiagramRenderingQuality = new BooleanProperty(
			"Designer.HighDiagramRenderingQuality",
			true,
			"ClientConfigurationDesignerHighDiagramRenderingQuality",
			"ClientConfigurationDesignerHighDiagramRenderingQualityDesc");
	
	/**
	 * Should the Bird-view be rendered with high quality.
	 */
	public static final BooleanProperty HighBirdViewRenderingQuality = new BooleanProperty(
			"Designer.HighBirdViewRenderingQuality",
			true,
			"ClientConfigurationDesignerHighBirdViewRenderingQuality",
			"ClientConfigurationDesignerHighBirdViewRenderingQualityDesc");
	
	/**
	 * If two connections intersect, the upper one is drawn with a line hop.
	 */
	public static final BooleanProperty UseLineHops = new BooleanProperty(
			"Designer.UseLineHops",
			true,
			"ClientConfigurationDesignerUseLineHops",
			"ClientConfigurationDesignerUseLineHopsDesc");
	
	/**
	 * Should the designer use animations.
	 */
	public static final BooleanProperty UseAnimations = new BooleanProperty(
			"Designer.UseAnimations",
			false,
			"ClientConfigurationDesignerUseAnimations",
			"ClientConfigurationDesignerUseAnimationsDesc");
	
	/**
	 * Should shapes in the designer have a drop shadow.
	 */
	public static final BooleanProperty DrawDropShadows = new BooleanProperty(
			"Designer.DrawDropShadows",
			true,
			"ClientConfigurationDesignerDrawDropShadows",
			"ClientConfigurationDesignerDrawDropShadowsDesc");

	/**
	 * Should metadata be listed in alphabetical order?
	 */
	public static final BooleanProperty MetadataInAlphabeticalOrder = new BooleanProperty(
			"Designer.MetadataAlphabetical",
			true,
			"ClientConfigurationMetadataInAlphabeticalOrder",
			"ClientConfigurationMetadataInAlphabeticalOrderDesc");
	
	/**
	 * Display a colored comment indicator on shapes.
	 */
	public static final BooleanProperty CommentIndicator = new BooleanProperty(
			"Designer.CommentIndicator",
			true,
			"ClientConfigurationDesignerCommentIndicator",
			"ClientConfigurationDesignerCommentIndicatorDesc");
	
	/**
	 * Should the deployment be saved and preselected?
	 */
	public static final BooleanProperty SaveAndPreselectDeployment = new BooleanProperty(
			"SaveAndPreselectDeployment",
			false,
			"ClientConfigurationSaveAndPreselectDeployment",
			"ClientConfigurationSaveAndPreselectDeploymentDesc");

	/**
	 * should the preview tab be enabled
	 */
	public static final BooleanProperty EnableDiagramPreview = new BooleanProperty(
			"EnableDiagramPreview",
			true,
			"ClientConfigurationEnablePreview",
			"ClientConfigurationDesignerEnablePreviewDesc");
	
	/**
	 * should the deploy repository objects in designer be enabled
	 */
	public static final BooleanProperty EnableDesignerDeployRepositoryObjects = new BooleanProperty(
			"EnableDesignerDeployRepositoryObjects",
			true,
			"ClientConfigurationEnableDesignerDeployRepositoryObjects",
			"ClientConfigurationEnableDesignerDeployRepositoryObjectsDesc");
	
	/**
	 * should the deploy repository objects in module-management be enabled
	 */
	public static final BooleanProperty EnableModuleDeployRepositoryObjects = new BooleanProperty(
			"EnableModuleDeployRepositoryObjects",
			true,
			"ClientConfigurationEnableModuleDeployRepositoryObjects",
			"ClientConfigurationEnableDesignerDeployRepositoryObjectsDesc");

	/**
	 * Do Shapes show their Comment in a bubble when the Mouse hovers over an Element?
	 */
	public static final BooleanProperty CommentVisible = new BooleanProperty(
			"Designer.CommentVisible",
			true,
			"ClientConfigurationDesignerCommentVisibleOnMOuseover",
			"ClientConfigurationDesignerCommentVisibleOnMOuseoverDescr");

	/**
	 * Do Shapes in technical workflows show their Comment when the Mouse hovers over an Element?
	 */
	public static final BooleanProperty CommentVisibleTWF = new BooleanProperty(
			"Designer.CommentVisibleTWF",
			false,
			"ClientConfigurationDesignerCommentVisibleOnMOuseoverTWF",
			"ClientConfigurationDesignerCommentVisibleOnMOuseoverTWFDescr");
	
	/**
	 * How much should processes be (de)zoomed.
	 */
	public static final DoubleProperty ZoomFactor = new DoubleProperty(
			"Designer.ZoomFactor",
			1D);
	
	/**
	 * The last opened tab in the workflow tree bottom tabbed pane.
	 */
	public static final StringProperty LastTabbedPane = new StringProperty(
			"Designer.LastTabbedPane",
			"ServerWorkflowTree");
	
	/**
	 * The last opened process on the server.
	 */
	public static final StringProperty LastServerWorkflow = new StringProperty(
			"Designer.LastServerWorkflow");
	
	/**
	 * The last opened process in the local tree.
	 */
	public static final StringProperty LastLocalWorkflow = new StringProperty(
			"Designer.LastLocalWorkflow");
	
	/**
	 * should the names of the modules in multi-module diagrams be shown?
	 */
	public static final BooleanProperty ShowModuleNames = new BooleanProperty(
			"Designer.twf.ShowModuleNames", true);
	
	/**
	 * should the VERSION of the modules in multi-module diagrams be shown?
	 */
	public static final BooleanProperty ShowModuleVersions = new BooleanProperty(
			"Designer.twf.ShowModuleVersions", true);

	/**
	 * should the IDs of the modules in multi-module diagrams be shown?
	 */
	public static final BooleanProperty ShowModuleIDs = new BooleanProperty(
			"Designer.twf.ShowModuleIDs", false);

	/**
	 * when workflow connectors should be followed
	 */
	public static final StringProperty FollowWorkflowConnectors = new StringProperty(
			"Designer.twf.FollowWorkflowConnectors", "never");

	/**
	 * The location of the Tree and Draw Surface -divider.
	 */
	public static final IntegerProperty DividerLocationTreeAndDrawSurface = new IntegerProperty(
			"Designer.divider.TreeAndDrawSurface", 240); // default = 240

	/**
	 * The location of the Tree and Workflow Info -divider.
	 */
	public static final IntegerProperty DividerLocationTreeAndInfo = new IntegerProperty(
			"Designer.divider.TreeAndInfo", 300); // default = 300

	/**
	 * The last selected tab in the info tabbed pane.
	 */
	public static final IntegerProperty LastInfoTabbedPaneIdx = new IntegerProperty(
			"Designer.LastInfoTabbedPaneIdx", 0); // default = 0
	
	/**
	 * The last selected tab in the modules tabbed pane.
	 */
	public static final IntegerProperty LastModulesTabbedPaneIdx = new IntegerProperty(
			"Designer.LastModulesTabbedPaneIdx", 0); // default = 0
	
	/**
	 * The last selected tab in the EL modules tabbed pane.
	 */
	public static final IntegerProperty LastELModulesTabbedPaneIdx = new IntegerProperty(
			"Designer.LastELModulesTabbedPaneIdx", 0); // default = 0
	
	/**
	 * The number of characters after which module names are broken.
	 */
	public static final IntegerProperty TWFBreakModuleNameAfterChars = new IntegerProperty(
			"Designer.twf.BreakModuleNamesAfterChars", 50,
			"ClientConfigurationDesignerBreakModulnamesAfterChars",
			"ClientConfigurationDesignerBreakModulnamesAfterCharsDesc"); // default = 50
	static {
		// Module-name wrapping is limited to the 10–50 range checked by the validator. The default
		// of 50 is the upper end of that range, so lowering the maximum below 50 would put the
		// default itself outside the allowed range.
		TWFBreakModuleNameAfterChars.setPropertyValidator(new IntegerRangePropertyValidator(10, 50));
	}

	/**
	 * Flag for processing workflow connector links in technical workflows; it is on by default. It
	 * shares the "Designer.twf." key prefix with the other multi-module settings above.
	 */
	public static final BooleanProperty ProcessWorkflowConnectorLinks = new BooleanProperty(
			"Designer.twf.ProcessWorkflowConnectorLinks",
			true,
			"ClientConfigurationDesignerProcessWorkflowConnectorLinks",
			"ClientConfigurationDesignerProcessWorkflowConnectorLinksDesc");


	/*
	 * Tool pane related
	 */
	/**
	 * exclusively expand a group in the tool pane by collapsing all others
	 */
	public static final BooleanProperty ToolPane_OnlyOneGroupExpanded = new BooleanProperty(
			"Designer.ToolPane.OnlyOneGroupExpanded", true,
			"ClientConfiguration.Designer.ToolPane.OnlyOneGroupExpanded",
			"ClientConfiguration.Designer.ToolPane.OnlyOneGroupExpanded.Desc");
	/**
	 * Icon visibility in the tool pane; it defaults to true, like ToolPane_ShowLabel.
	 */
	public static final BooleanProperty ToolPane_ShowIcon = new BooleanProperty(
			"Designer.ToolPane.ShowIcon", true,
			"ClientConfiguration.Designer.ToolPane.ShowIcon",
			"ClientConfiguration.Designer.ToolPane.ShowIcon.Desc");
	/**
	 * Label visibility in the tool pane. It is independent of ToolPane_ShowIcon, and both default
	 * to true.
	 */
	public static final BooleanProperty ToolPane_ShowLabel = new BooleanProperty(
			"Designer.ToolPane.ShowLabel", true,
			"ClientConfiguration.Designer.ToolPane.ShowLabel",
			"ClientConfiguration.Designer.ToolPane.ShowLabel.Desc");
	/**
	 * Built by a helper because the select items need localized labels. The helper uses bundle, so
	 * bundle must already be assigned by the time this line runs.
	 */
	public static final SelectProperty ToolPane_LabelAlignment = getLabelAlignments();
	/**
	 * Tool pane label size; the default of 9 lies inside the 6–24 range registered just below.
	 */
	public static final IntegerProperty ToolPane_LabelSize = new IntegerProperty(
	"Designer.ToolPane.LabelSize", 9,
	"ClientConfiguration.Designer.ToolPane.LabelSize",
	"ClientConfiguration.Designer.ToolPane.LabelSize.Desc");
	static {
		// Registered after ToolPane_LabelSize is assigned. Values outside 6–24 are left to the
		// validator to handle.
		ToolPane_LabelSize.setPropertyValidator(new IntegerRangePropertyValidator(6, 24));
	}
	/**
	 * The default is a dark grey with all three channels set to 40.
	 */
	public static final ColorProperty ToolPane_LabelColor = new ColorProperty(
	"Designer.ToolPane.LabelColor", new Color(40, 40, 40),
	"ClientConfiguration.Designer.ToolPane.LabelColor",
	"ClientConfiguration.Designer.ToolPane.LabelColor.Desc");

	/**
	 * Tooltips are off by default, unlike the icon and label flags above.
	 */
	public static final BooleanProperty ToolPane_ShowToolTip = new BooleanProperty(
			"Designer.ToolPane.ShowToolTip", false,
			"ClientConfiguration.Designer.ToolPane.ShowToolTip",
			"ClientConfiguration.Designer.ToolPane.ShowToolTip.Desc");

	/*
	 * Virtual print area related
	 */
	/**
	 * show-hide the virtual print area
	 */
	public static final BooleanProperty VirtualPrintArea_Show = new BooleanProperty(
			"Designer.VirtualPrintArea.Show", false,
			"ClientConfiguration.Designer.VirtualPrintArea.Show",
			"ClientConfiguration.Designer.VirtualPrintArea.Show.Desc");
	/**
	 * Virtual print area width; the default is 850. No range validator is attached here, unlike
	 * the grid and label size settings.
	 */
	public static final IntegerProperty VirtualPrintArea_Width = new IntegerProperty(
			"Designer.VirtualPrintArea.Width", 850,
			"ClientConfiguration.Designer.VirtualPrintArea.Width",
			"ClientConfiguration.Designer.VirtualPrintArea.Width.Desc");
	/**
	 * Virtual print area height; the default is 650. Like the width, it has no range validator.
	 */
	public static final IntegerProperty VirtualPrintArea_Height = new IntegerProperty(
			"Designer.VirtualPrintArea.Height", 650,
			"ClientConfiguration.Designer.VirtualPrintArea.Height",
			"ClientConfiguration.Designer.VirtualPrintArea.Height.Desc");

	/**
	 * All four print margins share the same default of 72.0, so a page starts with symmetric
	 * margins.
	 */
	public static final DoubleProperty PrintLeftMargin = new DoubleProperty(
			"Designer.Print.LeftMargin", 72.0);
	public static final DoubleProperty PrintRightMargin = new DoubleProperty(
			"Designer.Print.RightMargin", 72.0);
	public static final DoubleProperty PrintTopMargin = new DoubleProperty(
			"Designer.Print.TopMargin", 72.0);
	public static final DoubleProperty PrintBottomMargin = new DoubleProperty(
			"Designer.Print.BottomMargin", 72.0);


	/**
	 * the designer remembers the last tool-profile it was used with
	 */
	public static final StringProperty LastBPDToolProfile = new StringProperty(
			"Designer.bpd.LastToolProfile",
			"tools_profile_bpd_full");

	/**
	 * the designer remembers the last tool-profile it was used with
	 */
	public static final StringProperty LastOrganigramToolProfile = new StringProperty(
			"Designer.organigram.LastToolProfile",
			"tools_profile_organigram_full");

	/**
	 * the designer remembers the last tool-profile it was used with
	 */
	public static final StringProperty LastSystemDiagramToolProfile= new StringProperty(
			"Designer.systemdiagram.LastToolProfile",
			"tools_profile_systemdiagram_full");

	/**
	 * the designer remembers the last tool-profile it was used with
	 */
	public static final StringProperty LastResourceDiagramToolProfile = new StringProperty(
			"Designer.resourcediagram.LastToolProfile",
			"tools_profile_resourcediagram_full");

	/**
	 * the designer remembers the last tool-profile it was used with
	 */
	public static final StringProperty LastProcessMapDesignerToolProfile = new StringProperty(
			"Designer.processmap.LastToolProfile",
			"tools_profile_processmap_default_full");
	/**
	 * Stores the language selection as a string; the default value is "Default".
	 */
	public static final StringProperty UsedLanguage = new StringProperty(
			"Designer.UsedLanguage",
			"Default");
	
	/**
	 * The bounds of the system diagram resource settings dialog.
	 */
	public static final BoundsProperty SystemdiagramResourceSettingsDialogBounds = 
		new BoundsProperty("Designer.SystemDiagram.ResourceSettingsDialog.Bounds",
						-1, -1, 600, 450);
	
	/**
	 * Last used publishing target.
	 * Value should correspond to the ID of one of the items of 
	 * {@link WorkflowAndModuleOwner}
	 */
	public static final IntegerProperty LastUsedAsPublishingTarget = new IntegerProperty(
			"Designer.LastUsedAsPublishingTarget",
			WorkflowAndModuleOwner.USER.getId());
	
	/**
	 * Last used publishing target in the BPD templates dialog.
	 * Value should correspond to one of the items of 
	 * {@link BPDDiagramTemplatesPane.Target}
	 */
	public static final StringProperty LastUsedBPDTemplatesTarget = new StringProperty(
			"Designer.BPD.LastUsedBPDTemplatesTarget",
			BPDDiagramTemplatesPane.Target.user.toString());
	
	/**
	 * A flag which tells whether the watch mode is to be activated for the next process only
	 * or for the whole watch.
	 */
	public static final BooleanProperty LastUsedActivateWatchModeForNextProcessOnly = 
		new BooleanProperty("Designer.LastUsedActivateWatchModeForNextProcessOnly");
	
	/**
	 * The options which the user provides for activating watch mode, without filtering.
	 */
	public static final StringProperty LastUsedActivateWatchModeOptions =
		new StringProperty("Designer.LastUsedActivateWatchModeConditions");
	
	/**
	 * The bounds of the activate watch mode conditions dialog.
	 */
	public static final BoundsProperty LastUsedActivateWatchModeOptionsBounds = 
		new BoundsProperty("Designer.ActivateWatchModeConditions.Bounds", -1, -1, 670, 300);
	
	/**
	 * The bounds of the set break point conditions dialog.
	 */
	public static final BoundsProperty LastUsedSetBreakPointConditionsBounds =
		new BoundsProperty("Designer.SetBreakPointConditions.Bounds", -1, -1, 670, 280);

	/**
	 * The bounds of the move workflows dialog.
	 */
	public static final BoundsProperty LastMoveWorkflowsBounds =
		new BoundsProperty("Designer.MoveWorkflows.Bounds", -1, -1, 450, 450);

	/**
	 * The bounds of the move workflow groups dialog.
	 */
	public static final BoundsProperty LastMoveWorkflowGroupsBounds =
		new BoundsProperty("Designer.MoveWorkflowGroups.Bounds", -1, -1, 450, 350);
	
	/**
	 * The bounds of the mux edit dialog.
	 */
	public static final BoundsProperty MuxEditBounds =
		new BoundsProperty("Designer.MuxEdit.Bounds", -1, -1, 640, 770);

	/**
	 * The bounds of the mux view dialog.
	 */
	public static final BoundsProperty MuxViewBounds =
		new BoundsProperty("Designer.MuxView.Bounds", -1, -1, 640, 770);
	
	/**
	 * The bounds of the flow edit dialog.
	 */
	public static final BoundsProperty FlowEditBounds =
		new BoundsProperty("Designer.FlowEdit.Bounds", -1, -1, 640, 600);

	/**
	 * The bounds of the flow view dialog.
	 */
	public static final BoundsProperty FlowViewBounds =
		new BoundsProperty("Designer.FlowView.Bounds", -1, -1, 640, 600);
	
	/**
	 * The bounds of the demux edit dialog.
	 */
	public static final BoundsProperty DeMuxEditBounds =
		new BoundsProperty("Designer.DeMuxEdit.Bounds", -1, -1, 750, 700);

	/**
	 * The bounds of the demux view dialog.
	 */
	public static final BoundsProperty DeMuxViewBounds =
		new BoundsProperty("Designer.DeMuxView.Bounds", -1, -1, 750, 700);
	
	/**
	 * The bounds of the while edit dialog.
	 */
	public static final BoundsProperty WhileEditBounds =
		new BoundsProperty("Designer.WhileEdit.Bounds", -1, -1, 750, 370);

	/**
	 * The bounds of the while view dialog.
	 */
	public static final BoundsProperty WhileViewBounds =
		new BoundsProperty("Designer.WhileView.Bounds", -1, -1, 750, 370);
	
	/**
	 * The bounds of the switch edit dialog.
	 */
	public static final BoundsProperty SwitchEditBounds =
		new BoundsProperty("Designer.SwitchEdit.Bounds", -1, -1, 750, 570); 

	/**
	 * The bounds of the switch view dialog.
	 */
	public static final BoundsProperty SwitchViewBounds =
		new BoundsProperty("Designer.SwitchView.Bounds", -1, -1, 750, 570);
	
	/**
	 * The bounds of the splitter edit dialog.
	 */
	public static final BoundsProperty SplitterEditBounds =
		new BoundsProperty("Designer.SplitterEdit.Bounds", -1, -1, 600, 400); 

	/**
	 * The bounds of the splitter view dialog.
	 */
	public static final BoundsProperty SplitterViewBounds =
		new BoundsProperty("Designer.SplitterView.Bounds", -1, -1, 600, 400);
	
	/**
	 * The bounds of the repeat-until edit dialog.
	 */
	public static final BoundsProperty RepeatUntilEditBounds =
		new BoundsProperty("Designer.RepeatUntilEdit.Bounds", -1, -1, 600, 400); 

	/**
	 * The bounds of the repeat-until view dialog.
	 */
	public static final BoundsProperty RepeatUntilViewBounds =
		new BoundsProperty("Designer.RepeatUntilView.Bounds", -1, -1, 600, 400);
	
	/**
	 * The bounds of the if edit dialog.
	 */
	public static final BoundsProperty IfEditBounds =
		new BoundsProperty("Designer.IfEdit.Bounds", -1, -1, 750, 575); 

	/**
	 * The bounds of the if view dialog.
	 */
	public static final BoundsProperty IfViewBounds =
		new BoundsProperty("Designer.IfView.Bounds", -1, -1, 750, 575);
	
	/**
	 * Builds the label alignment choice. The first argument of each addItem is the identifier that
	 * setSelectedItem refers to; the second is the localized text taken from the bundle. The
	 * identifiers therefore stay the same whatever the display language is.
	 */
	private static SelectProperty getLabelAlignments(){
		SelectProperty prop = new SelectProperty("Designer.ToolPane.LabelAlignment",
				"ClientConfiguration.Designer.ToolPane.LabelAlignment",
				"ClientConfiguration.Designer.ToolPane.LabelAlignment.Desc");
		// TOP is the initial selection. This identifier must match one of the item identifiers
		// added below.
		prop.setSelectedItem("TOP");
		prop.addItem("TOP", getLangString("ClientConfiguration.Designer.ToolPane.LabelAlignment.TOP"));
		prop.addItem("BOTTOM", getLangString("ClientConfiguration.Designer.ToolPane.LabelAlignment.BOTTOM"));
		prop.addItem("CENTERED", getLangString("ClientConfiguration.Designer.ToolPane.LabelAlignment.CENTERED"));
		// Four choices: TOP, BOTTOM, CENTERED and RIGHT. Renaming an identifier also requires
		// updating the setSelectedItem call above.
		prop.addItem("RIGHT", getLangString("ClientConfiguration.Designer.ToolPane.LabelAlignment.RIGHT"));
		return prop;
	}

	/**
	 * Looks up a localized string in the shared bundle. It is called during static initialization
	 * through getLabelAlignments, so it relies on bundle being declared earlier in the class.
	 */
	private static String getLangString(String key){
		return bundle.getString(key);
	}
}
