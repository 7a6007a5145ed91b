package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;

import javax.swing.undo.UndoableEdit;

/**
 * Editor tab for module specific values of type T, tied to one draw surface and draw element.
 */
public abstract class ModuleSpecificPane<T> extends IBISJPanel {

	protected DrawSurface drawSurface;
	protected DrawElement drawElement;
	
	/**
	 * Sets the draw surface and the draw element this pane belongs to.
	 */
	public void setCorrespondingData(DrawSurface drawSurface, DrawElement drawElement) {
		// Must be called before the getters return anything other than null.
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
	}
	
	public DrawSurface getDrawSurface() {
		return this.drawSurface;
	}
	
	public DrawElement getDrawElement() {
		return this.drawElement;
	}
	
	/**
	 * Returns an additional edit to be performed after saving, or null if none is needed.
	 * 
	 * @return UndoableEdit, {@code null} by default
	 */
	public UndoableEdit doAfterSave() {
		return null;
	}
	
	/**
	 * Whether this pane should be wrapped in a scroll pane when added.
	 * 
	 * @return false by default
	 */
	public boolean shouldBeAddedWithScrollPane() {
		return false;
	}
	
	public abstract String getTabNameKey();
	
	/**
	 * Sets all the values - for all fields - to the UI.
	 *  
	 * @param corrValues the values to be edited
	 */
	public abstract void setUIFieldsFrom(T corrValues);
	
	/**
	 * Sets the values from the corresponding editor fields in order to save them.
	 * 
	 * @param corrValues
	 */
	public abstract void setUIFieldsTo(T corrValues);
	
	public String getLangString(String key) {
		return BasePanel.getLangString(key);
	}	

	/**
	 * Gets the name of the component.
	 */
	@Override
	public String getComponentName() {
		// The same name for every subclass.
		return "ModuleSpecific";
	}
}
