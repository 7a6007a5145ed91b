/*
 * Edits an assignment target that writes into a module property: the inherited selector picks the
 * property name, and an XPath field narrows the write into XML content. Changing the selected
 * property updates the value preview, turns the XPath field on only for XML-valued properties, and
 * tells the parent that the target category changed. For the XPath assistant, the panel builds
 * sample XML or a sample string from the selected property.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.to;

import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentModulePropertyPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentPanel;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandler;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.to.ToModuleProperty;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class ToModulePropertyPanel extends AbstractAssignmentModulePropertyPanel implements AssignmentTargetPanel {
	
	private static final long serialVersionUID = 1L;
	
	private ToModuleProperty toMP;
	
	public ToModulePropertyPanel(AbstractAssignmentPanel parent) {
		super(parent, I_SingleAssignment.To.Type.MODULE_PROPERTY);
	}
	
	@Override
	protected void handleModulePropertyNameSelectionChanged() {
		IBISProperty moduleProperty = getSelectedModuleProperty();
		
		// A missing selection shows an empty value rather than failing.
		modulePropertyValueField.setText((moduleProperty != null ? moduleProperty.getDisplayValue() : ""));
		
		if (!getParentPanel().isReadOnly()) {
			// An XPath only makes sense for XML-valued properties, so for other properties the
			// field is disabled and emptied; in read-only mode the field state is left alone.
			xPathField.setEnabled(isModulePropertyWithXMLValueSelected());
			if ( ! xPathField.getText().isEmpty() && ! xPathField.isEnabled()) {
				xPathField.setText("");
			}
		}
		
		// The category is reported before change and validate runs, so validation sees the new
		// target category.
		this.getParentPanel().targetPropertyCategoryChanged();
		this.getParentPanel().setChangedAndValidate();
	}

	@Override
	public void clearData() {
		toMP = null;
		super.clearData();
	}

	@Override
	public I_SingleAssignment.To getCurrentToData() {
		// Updates the instance from showData in place, and otherwise creates one from the selected
		// name.
		if (toMP != null) {
			toMP.setName(getSelectedModulePropertyName());
		}
		else {
			toMP = new ToModuleProperty(getSelectedModulePropertyName());
		}
		
		toMP.setXPath(xPathField.getText());
		
		return toMP;
	}

	@Override
	public void showData(I_SingleAssignment.To to) {
		toMP = (ToModuleProperty) to;
		
		// The placeholder at index 0 is removed before selecting, so a loaded assignment cannot
		// end up showing "please choose".
		if (pleaseChooseString.equals(modulePropertyNameSelector.getItemAt(0))) {
			modulePropertyNameSelector.removeItemAt(0);
		}
		modulePropertyNameSelector.setSelectedItem(toMP.getName());
		
		xPathField.setText(toMP.getXPath());
	}
	
	@Override
	protected String getModulePropertyEmptyErrorMsgKey() {
		return "ModuleDataAssignments.Edit.Dialog.Error.ChooseTargetModuleProperty";
	}
	
	@Override
	public Document getSampleXmlForContentType() {
		IBISProperty sampleContentProperty = getSelectedModuleProperty();
		
		if (sampleContentProperty != null) {
			if (sampleContentProperty instanceof XMLDocumentProperty) {
				 // A clone, so the assistant can change the sample without touching the property's
				 // own document.
				 return (Document) ((XMLDocumentProperty)sampleContentProperty).documentValue().clone();
			}
			
			//special handling for empty special values => create a special value with some fields.
			if (AssignmentHandler.isPropertyWithSpecialValue(sampleContentProperty)) {
				// An empty list or map would give a sample with no children, so it is replaced by
				// a new property of the same name holding entries entry1 and entry2 with empty
				// values; non-empty ones are used as they are.
				if (sampleContentProperty instanceof ListProperty) {
					if (((ListProperty)sampleContentProperty).isEmpty()) {
						sampleContentProperty = new ListProperty(sampleContentProperty.getName());
						((ListProperty)sampleContentProperty).addProperty(new StringProperty("entry1", ""));
						((ListProperty)sampleContentProperty).addProperty(new StringProperty("entry2", ""));						
					}
				}
				else if ((sampleContentProperty instanceof MapProperty) && ((MapProperty)sampleContentProperty).isEmpty()) {
					sampleContentProperty = new MapProperty(sampleContentProperty.getName());
					((MapProperty)sampleContentProperty).setProperty(new StringProperty("entry1", ""));
					((MapProperty)sampleContentProperty).setProperty(new StringProperty("entry2", ""));
				}
				
				// Special-valued properties that are neither XML documents nor empty lists or maps
				// still get their XML element form wrapped in a document.
				return DocumentHelper.createDocument(PropertyHelper.toElement(sampleContentProperty));
			}
		}
		return null;
	}
	
	@Override
	public String getSampleStringForContentType() {
		IBISProperty moduleProperty = getSelectedModuleProperty();
		
		// Special-valued properties are handled as XML by getSampleXmlForContentType, so they give
		// no string sample here.
		if ((moduleProperty != null) && ! AssignmentHandler.isPropertyWithSpecialValue(moduleProperty)) {
			return moduleProperty.getStringValue();
		}
		return null;
	}
}
