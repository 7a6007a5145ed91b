/*
 * Builds the general settings part of a module properties dialog: a name text area and an HTML
 * comment editor filled from the parent dialog's draw element value, laid out as label and field
 * rows. Pools and pool lanes linked to an org chart also get a warning label. The constructor
 * stores the parent dialog before any widget is built, because moduleSpecificInitialization reads
 * the element and its value through getParentDialog. Subclasses can replace that method, and the
 * getters then read the translatable texts back from the widgets.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableHTMLEditor;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextArea;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 
 * Panel for the "General Settings" of modules
 *
 */
public class GeneralSettingsPanel extends JPanel {
	
	protected IBISTranslatableTextArea moduleName;
	protected IBISTranslatableHTMLEditor moduleComment;
	protected GeneralModulePropertiesEditDialog parentDialog;
	
	/**
	 * These shared constraints pair each label with its field. The left cell has zero weight and a
	 * 5 pixel bottom gap. The right cell ends the row with REMAINDER, takes all extra space in
	 * both directions and sits 10 pixels from the label. The same instances can be reused for
	 * every add because GridBagLayout keeps its own copy each time.
	 */
	protected static final GridBagConstraints
		LEFT_COL = new GridBagConstraints(
				GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
				   GridBagConstraints.NORTHWEST, 
				   GridBagConstraints.HORIZONTAL, 
				   new Insets(0, 0, 5, 0),
				   0, 0),
		RIGHT_COL = new GridBagConstraints(
				GridBagConstraints.RELATIVE,  GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1, 1,
				   GridBagConstraints.NORTH,
				   GridBagConstraints.BOTH,
				   new Insets(0, 10, 5, 0),
				   0, 0);
	
	
	private void commonInitialization(){
		setLayout(new RowLayout());
		
		setBorder(AbstractFrame.INPUT_PANE_BORDER);
	}
	
	protected void moduleSpecificInitialization(){
		
		final TranslatableText translatableModuleName = new TranslatableText(getParentDialog().drawElementValue.getName());
		moduleName = IBISComponentFactory
				.createTranslatableTextArea(translatableModuleName, 3, 35)
					.withName("ModuleName");
		
		final TranslatableText translatableModuleComment = new TranslatableText(getParentDialog().drawElementValue.getComment(), true);
		moduleComment = IBISComponentFactory.createTranslatableHTMLEditor(
				translatableModuleComment).withName("Comment");
		
		// The warning appears only for a Pool or PoolLane that is linked to an org chart; because
		// of the short-circuit, the org chart check never runs for other element types.
		if ((getParentDialog().drawElement instanceof Pool
				|| getParentDialog().drawElement instanceof PoolLane)
				&& DrawElementUtil.isLinkedToOrgChart(getParentDialog().drawElement)) {
			
			MultilineLabel linkActiveLabel = new MultilineLabel(
					BasePanel.getLangString("GeneralModulePropertiesDialog.message.nameFromLinkedOrgChart"));
			linkActiveLabel.setForeground(Colors.WARNING_COLOR);
			add(linkActiveLabel, "fix");
		}
		
		final JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel(BasePanel.getLangString("BusinessWorkflowGeneralSettingsName")), LEFT_COL);
		panel.add(moduleName, RIGHT_COL);
		panel.add(new JLabel(BasePanel.getLangString("BusinessWorkflowGeneralSettingsComment")), LEFT_COL);
		panel.add(moduleComment, RIGHT_COL);
		
		add(panel, "fill");
	}
	
	
	public GeneralSettingsPanel(GeneralModulePropertiesEditDialog parentDialog){
		
		this.parentDialog = parentDialog;
		
		commonInitialization();
		moduleSpecificInitialization();
	}
	
	public TranslatableText getModuleName(){
		return moduleName.getTranslatableText();
	}
	
	public TranslatableText getComment(){
		return moduleComment.getTranslatableText();
	}
	
	/**
	 * The base panel reports support unconditionally.
	 */
	public boolean isSupported(){
		return true;
	}
	protected GeneralModulePropertiesEditDialog getParentDialog(){
		return parentDialog;
	}
	/**
	 * Returns null here, so the base panel contributes no module properties.
	 */
	public MapProperty getModuleProperties(){
		return null;
	}
}
