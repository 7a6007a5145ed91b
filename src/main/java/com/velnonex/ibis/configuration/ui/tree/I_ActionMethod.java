package com.velnonex.ibis.configuration.ui.tree;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.tree.actions.AddFavouritesAction;

/**
 * Implementers override only the actions they offer. Callers must expect null for the rest.
 */
public interface I_ActionMethod {
	
	/**
	 * get the add favourites action
	 * per default null
	 * @return add favourites action
	 */
	default AddFavouritesAction<ModuleTreeNode> getAddFavouritesAction() {
		return null;
	}
	
	/**
	 * get the add favourites list action
	 * per default null
	 * @return add favourites list action
	 */
	default AddFavouritesAction<ModuleTreeNode> getAddFavouritesListAction() {
		return null;
	}
	
	/**
	 * get the remove favourites list action
	 * per default null
	 * @return remove favourites list action
	 */
	default AddFavouritesAction<ModuleTreeNode> getRemoveFavouritesListAction() {
		return null;
	}

}
