/*
 * Tool window manager that names its workspace file after its place in the component tree. When
 * the manager is added to a hierarchy it restores the layout on a later event-dispatch turn. When
 * it is removed from a parent that is null or not showing, it saves the layout. The file name is
 * recomputed before each of these, because it depends on the current parent chain.
 */
package com.velnonex.ibis.configuration.ui.docking;

import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild;

import java.awt.Component;

import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class ISToolWindowManagerAuto extends ISToolWindowManager {
	public ISToolWindowManagerAuto() {
		super("error in ISToolWindowManagerAuto getUniqueName()");
		addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(AncestorEvent event) {
				// Runs on a later event-dispatch turn, after the current event has finished.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						ISToolWindowManagerAuto.this.setPersister(getUniqueName());
						ISToolWindowManagerAuto.this.restore();
					}
				});
			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {
				// Saving is skipped while the former ancestor parent is still showing.
				if (event.getAncestorParent() == null || !event.getAncestorParent().isShowing()) {
					ISToolWindowManagerAuto.this.setPersister(getUniqueName());
					ISToolWindowManagerAuto.this.persist();
				}
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}
		});
	}
	
	private String getUniqueName() {
		Component c = this;
		StringBuilder name = new StringBuilder();
		if (this instanceof XmlPanelChild) {
			name.append(((XmlPanelChild)this).isEditable());
		}
		do {
			name.append(c.getClass().getSimpleName());
			String cname = c.getName();
			if (cname != null && !cname.startsWith("dialog"))
				name.append('(').append(c.getName()).append(')');
			name.append('.');
		} while ((c = c.getParent()) != null);
		// Builds a chain such as "ISToolWindowManagerAuto.JPanel(main).JFrame." and hashes it into
		// "auto_<hash>_workspace.xml". Names that start with "dialog" are left out of the chain.
		return "auto_" + name.toString().hashCode() + "_workspace.xml";
	}
}
