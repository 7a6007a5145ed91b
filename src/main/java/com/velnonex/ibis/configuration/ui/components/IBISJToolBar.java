/*
 * A fixed, non-floating toolbar with helpers that add action buttons or check boxes only when
 * their action may be used. It also has separator logic that avoids leading or doubled separators,
 * and enabling that is passed on to the actions of its button children. The name is built from the
 * parent's name plus the component name, which defaults to "toolbar".
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.JToolBar;

public class IBISJToolBar extends JToolBar implements I_IBISComponent
{
	private String componentName = "toolbar";

	public IBISJToolBar() {
		super();
		init();
	}

	public IBISJToolBar(final int orientation) {
		super(orientation);
		init();
	}

	public IBISJToolBar(final String name) {
		super(name);
		init();
	}

	public IBISJToolBar(final String name, final int orientation) {
		super(name, orientation);
		init();
	}

	private void init() {
		setBackground(Colors.backgroundColor);
		setFloatable(false);
		setBorderPainted(false);
	}

	/**
	 * Nothing is added for a null action or one that may not be used. An added button starts
	 * enabled only if its action can currently be performed, and the Optional lets callers keep a
	 * reference without null checks.
	 */
	public Optional<RolloverButton> addOrNotActionButton(AbstractToolsetAction action, String buttonName) {
		if ((action != null) && (action.canUseAction())) {
			RolloverButton button = ComponentUtils.createButton(action, buttonName);
			button.setEnabled(action.canPerform());
			button.setPaintBorder(false);
			add(button);
			return Optional.of(button);
		}
		return Optional.empty();
	}

	public Optional<IBISJCheckBox> addOrNotActionCheckBox(AbstractToolsetAction action, String buttonName) {
		if ((action != null) && (action.canUseAction())) {
			IBISJCheckBox checkBox = IBISComponentFactory.createCheckBox(action).withName(buttonName);
			checkBox.setEnabled(action.canPerform());
			checkBox.setBorderPainted(false);
			add(checkBox);
			return Optional.of(checkBox);
		}
		return Optional.empty();
	}

	/**
	 * Only children of the IBISJButton type whose action is an AbstractToolsetAction are affected.
	 * Each is enabled only when requested and its action can be performed, while the toolbar's own
	 * enabled flag is left as it is.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		Arrays.stream(getComponents())
				.filter(IBISJButton.class::isInstance)
				.map(IBISJButton.class::cast)
				.forEach(button -> {
					Action action = button.getAction();
					if (action instanceof AbstractToolsetAction) {
						action.setEnabled(enabled && ((AbstractToolsetAction) action).canPerform());
					}
				});
	}

	@Override
	public void addSeparator() {
		// Skipped on an empty toolbar or when the last component is already a separator.
		if ((getComponentCount() != 0) && !(getComponent(getComponentCount() - 1) instanceof Separator)) {
			super.addSeparator();
		}
	}

	/**
	 * The index must be at least 1 whenever the toolbar has components, since the component at
	 * index - 1 is inspected.
	 */
	public void addSeparator(int index) {
		addSeparator(null,index);
	}

	public void addSeparator(Dimension size, int index) {
		if ((getComponentCount() != 0) && !(getComponent(index -1) instanceof Separator)) {
			Separator s = new Separator(size);
			add(s, index);
		}
	}

	@Override
	public String getComponentName() {
		return componentName;
	}

	@Override
	public String getName() {
		if (StringUtil.isSet(super.getName())) {
			return super.getName();
		}
		String parentName = "null";
		if (getParent() != null) {
			parentName = getParent().getName();
		}
		return parentName + "." + getComponentName() + ".ToolBar";
	}

	@Override
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
}
