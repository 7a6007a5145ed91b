/*
 * Edits the list of compare validations for a unit-test breakpoint, shown as a column of
 * CompareValidationComponent rows plus a whitespace-check option group. setCompareValidations
 * turns model objects into rows, resolving each stored repository UUID to a path.
 * getComparisonList walks the rows back into new model objects, resolving paths back to UUIDs.
 * Rows built here come from createConditionComponent, which wires each row's delete button to
 * remove that row from the base class's condition panel. The whitespace group and its two
 * sub-options map to a WhitespaceCheck or a NoWhitespaceCheck through setWhitespaceCheck and
 * getWhitespaceCheck.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.NoWhitespaceCheck;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPointCompareValidation;
import com.velnonex.ibis.server.unittest.model.WhitespaceCheck;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

public class CompareValidationsComponent extends SchemaValidationsComponent {

	/**
	 * Event name returned by getEventName for modifications made in this component.
	 */
	public static final String EVENT_COMPARE_MODIFICATION = "event_compare_modification";

    private static final IBISTracer Tracer = IBISTracer.getTracer(CompareValidationsComponent.class);
    
    /**
     * Group box that turns the whitespace check on or off; the two child boxes below choose
     * element text and attribute text, and all three are created in addAdditionalComponents.
     */
    private CheckBoxedGroupPanel ckbCheckWhitespaces;
    private IBISJCheckBox ckbWhitespacesOnElementText; 
    private IBISJCheckBox ckbWhitespacesOnAttributeText;
	 
	public CompareValidationsComponent(	DrawPanelTechnicalWorkflowBase drawSurface, 
											DrawElement drawElement, 
											VariableDefinitions variableDefinitions) {
		super(drawSurface, drawElement, variableDefinitions);
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    protected String getEventName() {
		return EVENT_COMPARE_MODIFICATION;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SchemaValidationComponent createConditionComponent() {
		// The row shares this component's draw surface, element and variable definitions; the
		// listener captures the final row, so pressing its delete button removes exactly that row.
		final CompareValidationComponent comp = new CompareValidationComponent(getDrawSurface(), getDrawElement(), getVariableDefinitions());
		comp.getDeleteConditionButton().addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				removeConditionComponent(comp);
			}
		});
		return comp;
	}
	
	/**
	 * takes the List of UnitTestBreakPointCompareValidations and initializes
	 * the GUI content.
	 */
    public void setCompareValidations(List<UnitTestBreakPointCompareValidation> comparison) {
		// A null or empty list returns early and leaves any existing rows in place rather than
		// clearing them.
		if ((comparison == null) || (comparison.isEmpty())) {
			return;
		}
		
		// delete old content
		clearComponents();
		
		// for each CompareValidation create a new Component
        for (UnitTestBreakPointCompareValidation compare : comparison) {
			addCompareComponent(compare);
		}  
    }
    
    /**
     * create a component for the given UnitTestBreakPointCompareValidation
     * @param compare
     */
    private void addCompareComponent(UnitTestBreakPointCompareValidation compare) {
        // The cast holds because the createConditionComponent override in this class builds a
        // CompareValidationComponent, and going through it gives the row the same delete wiring.
        CompareValidationComponent comp = (CompareValidationComponent) createConditionComponent();

        // initialize Compare with the data
        if (compare.getUseDataStream()) {
            comp.setUseDataStream(compare.getUseDataStream());
            comp.setXPath(compare.getXPath());
            comp.setNamespaces(compare.getNamespaces());            
        }

        if (compare.getUseVariable()) {
            comp.setUseVariable(compare.getUseVariable());
            comp.setVariableName(compare.getVariableName());            
        }

        // The UUID field holds either a local file path or a repository UUID, told apart by
        // getIsLocalFilePath; when it is empty, neither the source nor the compare condition is
        // set on the row.
        String repUUID = compare.getUUID();
        if (StringUtil.isSet(repUUID)) {
            if (compare.getIsLocalFilePath()) {
                comp.setLocalFilePath(repUUID);
            } else {
                try {
                    // A repository UUID is looked up as the current user and shown by its path; if
                    // the lookup throws, the row keeps no path, but the condition below is still
                    // applied.
                    RepositoryObject repObj = GenericRepositoryAccess.getInstance(CurrentUser.getName()).getRepositoryObject(
                            repUUID);
                    comp.setRepositoryPath(repObj.getPath());
                } catch (VelnonexException e) {
                }
            }

            comp.setCondition(compare.getCompareEquals());
        }        
        addConditionComponent(comp);
    }

	@Override
	protected void removeConditionComponent(SchemaValidationComponent cond) {
		super.removeConditionComponent(cond);
		// After the base class drops the row, the container is invalidated, laid out again and
		// repainted so the removed row disappears at once.
		invalidate();
		revalidate();
		repaint();
	}

	/**
	 * converts the GUI into a List of UnitTestBreakPointCompareValidation
	 */
    public List<UnitTestBreakPointCompareValidation> getComparisonList() {
        List<UnitTestBreakPointCompareValidation> comparisonList = new Vector<UnitTestBreakPointCompareValidation>();

		// get the GUI-Panel with the single comparisons
		JPanel panel = getConditionComponentsPanel();

		// for each comparison add the matching Condition object to the list
		for (int x = 0; x < panel.getComponentCount(); x++) {
			// Every child of the condition panel is expected to be a CompareValidationComponent; a
			// child of any other type would make this cast throw.
			CompareValidationComponent comp = (CompareValidationComponent) panel.getComponent(x);
			
			// init a new UnitTestBreakPointCompareValidation with the data of the comp
			UnitTestBreakPointCompareValidation validation = new UnitTestBreakPointCompareValidation();

			// As when loading, flags are copied only when true, so otherwise the new model object
			// keeps its defaults.
			if (comp.getUseDataStream()) {
				validation.setUseDataStream(comp.getUseDataStream());
				validation.setXPath(comp.getXPath());
				validation.setNamespaces(comp.getNamespaces());
			}

			if (comp.getUseVariable()) {
				validation.setUseVariable(comp.getUseVariable());
				validation.setVariableName(comp.getVariableName());
			}

			validation.setCompareEquals(comp.getCondition());

			// The row decides from its own path string whether it is a local file. A local path is
			// stored as it is, while a repository path is resolved to its object's UUID through a
			// new RepositoryClient for the current user, client and additional user group.
			if(comp.isLocalFilePath(comp.getRepositoryPath())){
				validation.setLocalFilePath(comp.getRepositoryPath());
			}else{
				try {
					String repPath = comp.getRepositoryPath();
                    RepositoryClient repositoryClient = new RepositoryClient(IBISClient.getInstance(), CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());					
                    validation.setUUID(repositoryClient.getObject(repPath).getUUID() );
				} catch (VelnonexException e) {
					// A failed lookup only traces a warning, and the validation is still added to
					// the list without a UUID.
					Tracer.warn("getComparisonList()", e);
				}
			}
			
			// add the uini comparison to the list
			comparisonList.add(validation);
		}
		
		// return list of inui-comparisons
		return comparisonList;
	}

	@Override
	protected void addAdditionalComponents() {
		// Base components come first, then the whitespace group as a further row; finally the
		// defaults select the group and apply a default WhitespaceCheck.
		super.addAdditionalComponents();
		ckbCheckWhitespaces = createWhitespaceCheckPanel();
        addAsRow(ckbCheckWhitespaces);
        setDefaultWhitespaceCheckSettings();		
	}	
	
	private void setDefaultWhitespaceCheckSettings() {
		ckbCheckWhitespaces.setSelected(true);
		setWhitespaceCheck(new WhitespaceCheck());        
	}
	
	private CheckBoxedGroupPanel createWhitespaceCheckPanel() {
		String title = getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.compare.CheckWhitespaces"); 
		// The override keeps both child boxes in step with the group: enabling the content enables
		// and selects them, and disabling disables and clears them. It reads the fields assigned
		// near the end of this method, so it must not run before they are created.
		CheckBoxedGroupPanel ckbCheckWhitespaces =  new CheckBoxedGroupPanel(title) {
			public void setContentEnabled(boolean enabled) {
				super.setContentEnabled(enabled);
				ckbWhitespacesOnElementText.setEnabled(enabled);
				ckbWhitespacesOnAttributeText.setEnabled(enabled);
				ckbWhitespacesOnElementText.setSelected(enabled);
				ckbWhitespacesOnAttributeText.setSelected(enabled);
			};
			
			public String getComponentName() {
				return "GlobalOptions";
			};
		};
		
		// The listener captures the local panel variable, which shadows the field, and reapplies
		// the enabled state whenever the group's selection changes.
		ckbCheckWhitespaces.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				ckbCheckWhitespaces.setContentEnabledOrDisabled();
			}
		});
		
		ckbWhitespacesOnElementText = createWhitespaceCheckOnElementTextButton(); 
		ckbWhitespacesOnAttributeText = createWhitespaceCheckOnAttributeTextButton();	
		ckbCheckWhitespaces.addAsRow(ckbWhitespacesOnElementText);
		ckbCheckWhitespaces.addAsRow(ckbWhitespacesOnAttributeText);
		return ckbCheckWhitespaces;
	}
	
	private IBISJCheckBox createWhitespaceCheckOnAttributeTextButton() {
		String attributeTextDescription = getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.compare.CheckWhitespaces.OnAttributeText");
		// Starts selected, which matches the state the group override sets when the content is
		// enabled.
		IBISJCheckBox ckbWhitespacesOnAttributeText = IBISComponentFactory.createCheckBox(attributeTextDescription).withName("AttributeText");		
		ckbWhitespacesOnAttributeText.setSelected(true);
		return ckbWhitespacesOnAttributeText;
	}
	
	private IBISJCheckBox createWhitespaceCheckOnElementTextButton() {
		String elementTextDescription = getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.compare.CheckWhitespaces.OnElementText");		
		IBISJCheckBox ckbWhitespacesOnElementText = IBISComponentFactory.createCheckBox(elementTextDescription).withName("ElementText");
		ckbWhitespacesOnElementText.setSelected(true);
		return ckbWhitespacesOnElementText;
	}
	
	public void setWhitespaceCheck(WhitespaceCheck whitespaceCheck) {
		if (whitespaceCheck == null) {
			return;
		}
			
		// A NoWhitespaceCheck only clears the group and leaves the child boxes as they were. Any
		// other check selects the group first and then sets the children, so the given values win
		// even if selecting the group fires its listener and resets them. A null check changes
		// nothing.
		if (whitespaceCheck instanceof NoWhitespaceCheck) {
			ckbCheckWhitespaces.setSelected(false);
		} else {
			ckbCheckWhitespaces.setSelected(true);			
			ckbWhitespacesOnElementText.setSelected(whitespaceCheck.isCheckElementText());
			ckbWhitespacesOnAttributeText.setSelected(whitespaceCheck.isCheckAttributeText());
		}
	}
	
	public WhitespaceCheck getWhitespaceCheck() {
		// A cleared group gives a NoWhitespaceCheck whatever the children show. A selected group
		// with element text on and attribute text off gives new WhitespaceCheck(true, false).
		if (ckbCheckWhitespaces.isSelected()) {
			return new WhitespaceCheck(ckbWhitespacesOnElementText.isSelected(), ckbWhitespacesOnAttributeText.isSelected());
		} else {
			return new NoWhitespaceCheck(); 
		}
	}

}
