package com.velnonex.ibis.configuration.repository.content.views.bpmrules.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.actions.RepositoryFileAddAction;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData.Type;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;

import java.util.Collections;
import java.util.Set;

/**
 * Base action for adding a business rule or rule set to the repository.
 */
public abstract class AbstractBpmRuleAddAction extends RepositoryFileAddAction {

	private static final long serialVersionUID = 1L;
	
	/**
	 * <b>Caution:</b> May be null
	 */
	private Set<Type> selectableRuleTypes = Collections.emptySet();

	@Override
	protected RepositoryObject getNewRepositoryObject() {
		RepositoryRule newRepositoryObject = new RepositoryRule();
		newRepositoryObject.setContentType("application/xml");
		newRepositoryObject.setContentEncoding("UTF-8");
		return newRepositoryObject;
	}
	
	/**
	 * 
	 * @return the first choice of type according to the
	 *         {@link #selectableRuleTypes}; DECISION_RULE is default choice
	 */
	protected final Type getDefaultTypeForNewRule() {
		// Null and an empty set are treated alike: with no restriction on types, DECISION_RULE is
		// the default.
		if (selectableRuleTypes == null || selectableRuleTypes.isEmpty())
			return Type.DECISION_RULE;
		else {
			// DECISION_RULE wins whenever it is allowed. Otherwise the set's iteration order picks
			// the type, and that order is not fixed for an unordered set.
			if(selectableRuleTypes.contains(Type.DECISION_RULE))
				return Type.DECISION_RULE;
			else
				return selectableRuleTypes.iterator().next();
		}		
	}

	public String getDefaultDirectoryPathForNewObject() {
		// The default node is null in this class, so unless a subclass overrides it the path is
		// "/Root/" followed by the current user name.
		if (getDefaultDirectoryNodeForNewObject() == null) {
			return "/Root/" + CurrentUser.getName();
		} else {
			return getDefaultDirectoryNodeForNewObject().getRepositoryPath();
		}
	}

	@Override
	public RepositoryTreeNode getDefaultDirectoryNodeForNewObject() {
		// in case of business rules: no default directory
		return null;
	}

	@Override
	public boolean canPerform() {
		// Without a default directory the action is always enabled. Write rights are checked only
		// when a subclass supplies a node.
		if (getDefaultDirectoryNodeForNewObject() != null) {
			return getDefaultDirectoryNodeForNewObject().hasWriteableRights();
		} else {
			return true;
		}
	}
	
	/**
	 * May be set to null! In this case getSelectableRuleTypes will return null.
	 * 
	 * @param selectableRuleTypes
	 */
	public void setSelectableRuleTypes(Set<Type> selectableRuleTypes) {
		// The set is stored as given, not copied. Null means no restriction when the default type
		// is chosen.
		this.selectableRuleTypes = selectableRuleTypes;
	}
	
	/**
	 * May be null!
	 * 
	 * @return the rule types that may be chosen for a new rule
	 */
	public Set<Type> getSelectableRuleTypes() {
		return selectableRuleTypes;
	}

}
