package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;

import java.awt.Graphics;
import java.awt.event.ActionListener;

/**
 * Class only intended as ancestor of non-abstract
 *  classes implementing some hook methods.
 * 
 * It provides a <code>callLazyConstructor</code> which
 *  is definitely called as soon as the component
 *  tree of the new instance is connected to its output.
 *  
 * To call the method, any method which returns the instance
 *  to the output is wrapped in a call to the method.
 * A step further would be to only call the method as soon
 *  as a situation that would necessitate the called method
 *  occurs.
 */
public abstract class LazyPanel extends BasePanel {
	
	/**
	 * Set once and never cleared here, so lazyConstructor runs at most once per instance.
	 */
	private boolean lazyConstructorCalled = false;
	
	protected LazyPanel() {
	}	
		
	public boolean isLazyConstructorCalled() {
		return lazyConstructorCalled;
	}

	@Override
	public void paint(Graphics g) {
		// Every paint, repaint and update entry point first tries the lazy construction, so the
		// child components exist before Swing draws or schedules drawing.
		callSoftLazyConstructor();
		super.paint(g);
	}

	@Override
	public void paintAll(Graphics g) {
		callSoftLazyConstructor();
		super.paintAll(g);
	}

	@Override
	public void paintComponents(Graphics g) {
		callSoftLazyConstructor();
		super.paintComponents(g);
	}

	@Override
	public void repaint() {
		callSoftLazyConstructor();
		super.repaint();
	}

	@Override
	public void repaint(long time) {
		callSoftLazyConstructor();
		super.repaint(time);
	}

	@Override
	public void repaint(int x, int y, int width, int height) {
		callSoftLazyConstructor();
		super.repaint(x, y, width, height);
	}

	@Override
	public void repaint(long time, int x, int y, int width, int height) {
		callSoftLazyConstructor();
		super.repaint(time, x, y, width, height);
	}

	@Override
	public void update(Graphics g) {
		callSoftLazyConstructor();
		super.update(g);
	}

	/**
	 * The method only calls the lazy method {@link #lazyConstructor()}
	 *  if no other actual method has already triggered the
	 *  call.
	 */
	public final synchronized void callLazyConstructor() {
		// not called before AND already added to a parent,
		//  otherwise the mechanism misses:
		if (!lazyConstructorCalled && getParent() != null) {
			// The flag is set before the hook runs, so a repaint fired from inside lazyConstructor
			// re-enters on the same thread and finds it already true instead of running the hook
			// twice.
			lazyConstructorCalled = true;
			lazyConstructor();
			// Lays out the children the hook just added before they are painted.
			validate();
		}
	}
	
	/**
	 * The method only calls the lazy method {@link #callLazyConstructor()}
	 *  if the component is already <code>setVisible</code>, ie
	 *  within public method in Java.awt.Component or one of its
	 *  subclasses. <code>JComponent</code>s like <code>JTable</code>
	 *  which are not (yet) displayed can be correctly created
	 *  with the expensive operations only occurring as soon as
	 *  they are actually displayed.
	 * Otherwise, the new operators pollute JVM's heap resources
	 *  us for non-existing panels.
	 */
	public final synchronized void callSoftLazyConstructor() {
		// Hidden panels are never built by a paint or repaint, so panels that are created but not
		// shown skip the expensive construction.
		if (isVisible()) {
			callLazyConstructor();
		}
	}
	
	/**
	 * Only lazily called by the runtime environment
	 *  in {@link #callLazyConstructor()}.
	 */
	protected abstract void lazyConstructor();

	public void initializeToolBar(ActionListener listener,
			IBISJToolBar tb) {
		addTimeAndMemoryInfoToolBar(tb);
		addSaveToolBar(listener, tb, true);
		addRefreshToolBar(listener, tb);
		addHelpToolBar(tb);
		addGlobalSearchToolBar(tb);
		addNotificationAndBurgerMenuToolBar(tb);
	}

}
