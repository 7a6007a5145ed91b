/*
 * Extends the MyDoggy tool window manager with name-keyed tool windows, deferred dock lengths and
 * file-based layout persistence. Tool windows are registered docked under ids and titles
 * translated by BasePanel.getLangString. Requested dock lengths are held in a map until restore()
 * or the first paint applies them once. restore() and persist() hand the whole layout to a
 * persister tied to a file name. The resource manager is given a CustomParentOfQuestion creator to
 * decide which focus targets still belong to a tool window.
 */
package com.velnonex.ibis.configuration.ui.docking;

import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JDialog;

import org.noos.common.Question;
import org.noos.xing.mydoggy.DockedTypeDescriptor;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowAnchor;
import org.noos.xing.mydoggy.ToolWindowType;
import org.noos.xing.mydoggy.plaf.MyDoggyToolWindowManager;
import org.noos.xing.mydoggy.plaf.ui.look.MyDoggyResourceManager;
import org.noos.xing.mydoggy.plaf.ui.util.ParentOfQuestion;

public class ISToolWindowManager extends MyDoggyToolWindowManager implements I_IBISComponent {
	private static final long serialVersionUID = 1L;
	/**
	 * Null whenever the file name is not set; restore() and persist() dereference it, so they need
	 * a set file name first.
	 */
	private ISToolWindowManagerPersister persister = null;
	private String componentName = "";
	/**
	 * Dock lengths waiting to be applied, keyed by docked descriptor; created lazily and set back
	 * to null once applied.
	 */
	private Map<DockedTypeDescriptor, Integer> dockLengthsToSet;

	public ISToolWindowManager(String persistanceFilename) {
		setPersister(persistanceFilename);
		installFixForUnwantedAutoHideOnFocusLost();
	}

	private void installFixForUnwantedAutoHideOnFocusLost() {
		MyDoggyResourceManager myDoggyResourceManager = (MyDoggyResourceManager)getResourceManager();
		// Every ParentOfQuestion the library asks its resource manager for is now a
		// CustomParentOfQuestion, built from the Component and ToolWindow in the creation context.
		myDoggyResourceManager.putInstanceCreator(ParentOfQuestion.class, context -> new CustomParentOfQuestion((Component) context.get(Component.class), (ToolWindow) context.get(ToolWindow.class)));
	}

	public void setPersister(String persistanceFilename) {
		if (StringUtil.isSet(persistanceFilename)) {
			persister = new ISToolWindowManagerPersister(persistanceFilename);
		} else {
			persister = null;
		}
	}
	
	@Override
	public void removeNotify() {
		super.removeNotify();
		lastFocusOwner=null; // release the reference to the last focus owner
	}
	
	public void restore() {
		//1. apply dock-lengths
		//2. restore workspace
		applyDockLengths();
		persister.restore(this);
		
	}
	
	public void persist() {
		persister.persist(this);
	}

	public void setContent(String id, Component component) {
		getContentManager().addContent(id, "", null, component);
	}
	
	public ToolWindow addToolWindow(String id, Component component) {
		return addToolWindow(id, (Icon)null, component);
	}
	
	public ToolWindow addToolWindow(String id, Icon icon, Component component) {
		return addToolWindow(id,id,icon,component,ToolWindowAnchor.RIGHT);
	}
	
	public ToolWindow addToolWindow(String id, Icon icon, Component component, ToolWindowAnchor toolWindowAnchor) {
		return addToolWindow(id,id,icon,component,toolWindowAnchor);
	}

	public ToolWindow addToolWindow(String id, Icon icon, Component component, ToolWindowAnchor toolWindowAnchor, int dockLength) {
		return addToolWindow(id, id, icon, component, toolWindowAnchor, dockLength);
	}

	public ToolWindow addToolWindow(String id, String title, Icon icon, Component component, ToolWindowAnchor toolWindowAnchor, int dockLength) {
		component.setBackground(Colors.backgroundColor);
		// Both id and title are translated before registering, so the registered id is the
		// translated string; getToolWindowById translates the same way, so callers pass the
		// untranslated key.
		ToolWindow toolWindow = registerToolWindow(BasePanel.getLangString(id), BasePanel.getLangString(title), icon, component, toolWindowAnchor);
		toolWindow.setAvailable(true);
		toolWindow.setType(ToolWindowType.DOCKED);
		toolWindow.setIndex(-1);
		DockedTypeDescriptor dockedToolWindowDescriptor = (DockedTypeDescriptor) toolWindow.getTypeDescriptor(ToolWindowType.DOCKED);
		dockedToolWindowDescriptor.setIdVisibleOnTitleBar(false);

		// dock lengths are applied later, see applyDockLengths()
		if (dockLength>=0) {
			if (dockLengthsToSet == null) {
				dockLengthsToSet = new HashMap<>();
			}
			dockLengthsToSet.put(dockedToolWindowDescriptor, dockLength);
		}
		return toolWindow;
	}

	private void applyDockLengths() {
		if (dockLengthsToSet != null) {
			for (Map.Entry<DockedTypeDescriptor, Integer> dockedTypeDescriptorIntegerEntry : dockLengthsToSet.entrySet()) {
				dockedTypeDescriptorIntegerEntry.getKey().setDockLength(dockedTypeDescriptorIntegerEntry.getValue());
			}
			// Clearing the map makes each recorded length apply once; a later addToolWindow with a
			// length starts a new map.
			dockLengthsToSet=null;
		}
	}

	public ToolWindow addToolWindow(String id, String title, Icon icon, Component component, ToolWindowAnchor toolWindowAnchor) {
		return addToolWindow(id,title,icon,component,toolWindowAnchor,-1);
	}
	
	public ToolWindow getToolWindowById (String id) {
		// Takes the same untranslated key as addToolWindow and translates it before lookup.
		return getToolWindow(BasePanel.getLangString(id));
	}

	@Override
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
	
	@Override
	public String getComponentName() {
		return componentName;
	}
	
	@Override
	public String getName() {
		String parentName = "";
		if(getParent() != null) {
			parentName = getParent().getName();
		}
		// Example: parent named "main" and component name "props" give "main.props.ToolWindow";
		// with no parent the result is ".props.ToolWindow".
		return parentName + "." + getComponentName() + ".ToolWindow";
	}

	@Override
	protected void paintComponent(Graphics g) {
		// apply pending dock lengths before painting
		applyDockLengths();
		super.paintComponent(g);
	}

	/**
	 * Decides whether a component counts as part of a tool window: true when the component's
	 * parent chain reaches the given parent, or reaches a JDialog other than the one holding that
	 * parent while the tool window is active.
	 */
	public static class CustomParentOfQuestion implements Question<Component, Boolean> {

		protected final Component parent;
		protected final ToolWindow toolWindow;

		protected java.awt.Dialog parentDialog;
		protected boolean parentDialogSet = false;

		public CustomParentOfQuestion(Component parent, ToolWindow toolWindow) {
			this.parent = parent;
			this.toolWindow = toolWindow;
		}

		@Override
		public Boolean getAnswer(Component param) {
			// A null component counts as outside, and the parent dialog is not looked up for it.
			if (param == null)
				return Boolean.FALSE;

			// The flag caches the lookup even when it finds no dialog, so the search runs only
			// once per instance.
			if (!parentDialogSet){
				parentDialog = ComponentUtils.getDialog(parent);
				parentDialogSet = true;
			}

			Component cursor = param;
			// Example: a component inside a separate JDialog opened while the tool window is
			// active returns true; the same component returns false once the tool window is
			// inactive.
			while (cursor != null){
				if (cursor == parent) return Boolean.TRUE;
				// dialogs other than the dialog containing our parent only count
				// while the tool window is active
				if (cursor != parentDialog && isDialog(cursor) && toolWindow.isActive())
					return Boolean.TRUE;
				cursor = cursor.getParent();
			}
			return Boolean.FALSE;
		}

		private boolean isDialog(Component component) {
			return component instanceof JDialog;
		}

	}
}
