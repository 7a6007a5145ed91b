package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.BooleanProperty;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Context-menu action that sets (Enable) or clears (Remove) the transaction flag on a single
 * module. The flag is a property on the module's draw element value.
 */
public class TransactionPluginAction extends AbstractToolsetAction {

	public static String TRANSACTION_FLAG_PROPERTY_NAME = "TransactionEnabled";

	public enum Mode {
		Enable, Remove
	}

	private Mode mode;
	private DrawPanel drawSurface;
	private TechnicalWorkflowModule drawElement;

	public TransactionPluginAction(Mode mode, DrawPanel drawSurface,
			TechnicalWorkflowModule drawElement) {
		this.mode = mode;
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		// Enable is offered only when the module sits in a transaction scope and every flagged
		// module in that scope belongs to the same plugin. Remove is always offered.
		if (mode == Mode.Enable) {
			setName(getLangString("TransactionScope.Module.Enable"));
			setEnabled(isInsideTransactionScope(drawSurface, drawElement) && canSetTransactionFlag(drawSurface, drawElement));
		} else {
			setName(getLangString("TransactionScope.Module.Remove"));
			setEnabled(true);
		}
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		// Assumes the module's value is a TechnicalWorkflowDrawElementValue. The cast fails for
		// any other value type.
		TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue)drawElement.getDrawElementValue();
		if (mode == Mode.Enable) {
			drawElementValue.getProperties().setProperty(new BooleanProperty(TRANSACTION_FLAG_PROPERTY_NAME, true));
		} else {
			// The key is removed rather than set to false, because hasTransactionFlag only checks
			// that the key is present. A stored false would still count as flagged.
			drawElementValue.getProperties().removeProperty(TRANSACTION_FLAG_PROPERTY_NAME);
		}
		// The model is updated before the repaint, and then the diagram is saved synchronously. No
		// undo entry is recorded for this change.
		drawSurface.getModel().update(drawElement);
		drawSurface.repaintDrawElement(drawElement);
		ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
	}

	/**
	 * Returns true, if the given module has a transaction flag, otherwise
	 * returns false.
	 * @param drawElement The module to check.
	 * @return True, if the given module has a transaction flag, otherwise false.
	 */
	public static boolean hasTransactionFlag(TechnicalWorkflowModule drawElement) {
		if (drawElement != null) {
			TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue)drawElement.getDrawElementValue();
			// Only the presence of the key is tested. The stored boolean value is never read.
			return drawElementValue != null && drawElementValue.hasProperties() && drawElementValue.getProperties().containsProperty(TRANSACTION_FLAG_PROPERTY_NAME);
		} else {
			return false;
		}
	}

	/**
	 * Returns true, if the given module is inside a transaction scope,
	 * otherwise false.
	 * @param drawSurface The draw surface.
	 * @param drawElement The module to check.
	 * @return true, if the given module is inside a transaction scope,
	 * otherwise false. 
	 */
	public static boolean isInsideTransactionScope(DrawPanelTechnicalWorkflowBase drawSurface, TechnicalWorkflowModule drawElement) {
		if (drawElement != null) {
			return getParentTransactionScope(drawSurface, drawElement) != null;
		} else {
			return false;
		}
	}

	/**
	 * Returns true, if the given module can have a transaction flag,
	 * otherwise false. A module is allowed to have a transaction flag only
	 * if it is inside a transaction scope and all other modules in that scope
	 * that have a transaction flag belong to the same plugin as the given module.
	 * @param drawSurface The draw surface.
	 * @param drawElement The module to check.
	 * @return true, if the given module can have a transaction flag,
	 * otherwise false.
	 */
	public static boolean canSetTransactionFlag(DrawPanelTechnicalWorkflowBase drawSurface, DrawElement drawElement) {
		if (drawElement != null) {
			TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue)drawElement.getDrawElementValue();
			if (drawElementValue != null) {
				ModuleData moduleData = drawElementValue.getModuleData();
				if (moduleData != null) {
					TransactionScope transactionScope = getParentTransactionScope(drawSurface, drawElement);
					if (transactionScope != null) {
						// If the module is already flagged, it appears in this list and matches
						// itself. A scope with no flagged modules gives true. Every flagged module
						// must have non-null module data.
						for (TechnicalWorkflowModule technicalWorkflowModule : getTransactionFlaggedModules(drawSurface, transactionScope)) {
							TechnicalWorkflowDrawElementValue technicalWorkflowModuleValue = (TechnicalWorkflowDrawElementValue)technicalWorkflowModule.getDrawElementValue();
							if (!technicalWorkflowModuleValue.getModuleData().isPlugin(moduleData.getPluginName())) {
								return false;
							}
						}
						return true;
					}
				}
			}
		}
		// Reached when the element, its value or its module data is null, or when no transaction
		// scope encloses it.
		return false;
	}

	/**
	 * Returns the transaction scope that contains the given module, otherwise
	 * null.
	 * @param drawSurface The draw surface.
	 * @param drawElement The starting point. From here the method will start
	 * to search through the ancestors for transaction scopes.
	 * @return The transaction scope that contains the given module, otherwise
	 * null. 
	 */
	public static TransactionScope getParentTransactionScope(DrawPanelTechnicalWorkflowBase drawSurface, DrawElement drawElement) {
		DrawElement de = drawElement;
		// The search starts at the parent, so the element itself is never returned even if it is a
		// scope. The nearest enclosing scope wins. drawSurface must not be null.
		while ((de = drawSurface.getModel().getParentDrawElement(de)) != null) {
			if (de instanceof TransactionScope) {
				return (TransactionScope)de;
			}
		}
		return null;
	}

	/**
	 * Returns all modules that have a transaction flag.
	 * @param drawSurface The draw surface.
	 * @param fromTransactionScope The transaction scope from where it should 
	 * search for transaction flagged modules.
	 * @return all transaction flagged modules in the given transaction scope.
	 */
	public static List<TechnicalWorkflowModule> getTransactionFlaggedModules(DrawPanelTechnicalWorkflowBase drawSurface, TransactionScope fromTransactionScope) {
		// Never returns null. The list is empty when either argument is null.
		List<TechnicalWorkflowModule> result = new ArrayList<TechnicalWorkflowModule>();
		if (drawSurface != null && fromTransactionScope != null) {
			List<DrawElement> allChildren = drawSurface.getModel().getChildDrawElements(fromTransactionScope);
			if (!allChildren.isEmpty()) {
				// The model's list is copied because the loop below appends to it and removes from
				// it.
				allChildren = new ArrayList<DrawElement>(allChildren);
				// Breadth-first walk. Children of groups are appended at the end, so modules
				// nested in groups at any depth are found.
				while (!allChildren.isEmpty()) {
					DrawElement child = allChildren.get(0);
					if (child instanceof GroupedDrawElement) {
						allChildren.addAll(drawSurface.getModel().getChildDrawElements((GroupedDrawElement)child));
					}
					// This check is independent of the group check above, so an element that is
					// both a group and a module is expanded and also tested.
					if (child instanceof TechnicalWorkflowModule) {
						TechnicalWorkflowModule technicalWorkflowModuleChild = (TechnicalWorkflowModule)child;
						if (hasTransactionFlag(technicalWorkflowModuleChild)) {
							result.add(technicalWorkflowModuleChild);
						}
					}
					allChildren.remove(child);
				}
			}
		}
		return result;
	}
}
