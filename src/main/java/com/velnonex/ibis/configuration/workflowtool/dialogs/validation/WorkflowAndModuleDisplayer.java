/*
 * Brings a workflow, and optionally a module in it, into view in panels reached through BasePanel.
 * The workflow methods find the workflow's node in the server workflow tree, trying the given tag
 * first and then the untagged identifier. They show that node, then select matching elements on
 * the current diagram surface and switch to the server workflow tab. Selection by id picks a
 * single element; selection by name picks every element with that name and scrolls to the first.
 * showModule does the same for a module in the server module tree, and each method does nothing
 * when its panel is absent.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.validation;

import com.velnonex.ibis.configuration.module.ModuleIdentifier;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;
import java.util.List;

public class WorkflowAndModuleDisplayer implements Serializable {
	public static final String TAG_NAME_HEAD = "HEAD";
	
	public WorkflowAndModuleDisplayer() {
	}

	//
	// API
	//
	
	public void showModule(final String moduleName) {
		// Does nothing when the module editor panel is absent or no node matches; the identifier
		// carries only the name, with a null second part.
		if (BasePanel.getModuleEditorPanel() != null) {
			ModuleTreeNode serverModuleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleTreeNode(new ModuleIdentifier(moduleName, null));
			if (serverModuleTreeNode != null) {
				BasePanel.getModuleEditorPanel().getServerModuleTree().showTreeNode(serverModuleTreeNode);
				// The tab is switched only after the node is shown, and only when a node was
				// found.
				BasePanel.getModuleEditorPanel().showServerModuleTreeTabbedPane();
			}
		}
	}

	public void showWorkflowAndSelectModules(final String workflowName, final String moduleName) {
		// A null tag makes getWorkflowTreeNode look up the untagged workflow directly.
		this.showWorkflowAndSelectModules(workflowName, moduleName, null);
	}

	public void showWorkflowAndSelectModules(final String workflowName, final String moduleName, final String tagName) {
		if (BasePanel.getWorkflowPanel() != null) {
			WorkflowTreeNode serverWorkflowTreeNode = this.getWorkflowTreeNode(workflowName, tagName);
			if (serverWorkflowTreeNode != null) {
				BasePanel.getWorkflowPanel().getServerWorkflowTree().showTreeNode(serverWorkflowTreeNode);
				// Runs after showTreeNode, because the selection step works on whatever diagram
				// surface is current.
				this.selectModulesByNameInCurrentDiagram(moduleName);
			}
		}
	}

	public void showWorkflowAndSelectModuleById(final String workflowName, final String moduleId) {
		// Passes a null tag, so the untagged workflow is used.
		this.showWorkflowAndSelectModuleById(workflowName, moduleId, null);
	}

	public void showWorkflowAndSelectModuleById(final String workflowName, final String moduleId, final String tagName) {
		if (BasePanel.getWorkflowPanel() != null) {
			WorkflowTreeNode serverWorkflowTreeNode = this.getWorkflowTreeNode(workflowName, tagName);
			if (serverWorkflowTreeNode != null) {
				BasePanel.getWorkflowPanel().getServerWorkflowTree().showTreeNode(serverWorkflowTreeNode);
				this.selectModuleByIdInCurrentDiagram(moduleId);
			}
		}
	}

	//
	// Helper
	//
	
	private WorkflowTreeNode getWorkflowTreeNode(final String workflowName, final String tagName) {
		if (BasePanel.getWorkflowPanel() == null) {
			return null;
		}

		ServerWorkflowTree serverWorkflowTree = BasePanel.getWorkflowPanel().getServerWorkflowTree();
		// Tries the given tag first; if there is no node for it, retries with a null tag, e.g. a
		// result tagged with a version missing from the tree opens the untagged entry. With a null
		// tag the same lookup simply runs twice.
		WorkflowIdentifier workflowIdentifier = new WorkflowIdentifier(workflowName, tagName);
		
		WorkflowTreeNode serverWorkflowTreeNode = serverWorkflowTree.getWorkflowTreeNode(workflowIdentifier);
		if(serverWorkflowTreeNode == null) {
			WorkflowIdentifier workflowIdentifierForHead = new WorkflowIdentifier(workflowName, null);
			serverWorkflowTreeNode = serverWorkflowTree.getWorkflowTreeNode(workflowIdentifierForHead);
		}
		
		return serverWorkflowTreeNode;
	}
	
	private void selectModulesByNameInCurrentDiagram(final String moduleName) {
		DrawSurface drawSurface = BasePanel.getWorkflowPanel().getCurrentDiagramSurface();
		// Skips everything, including the tab switch, when there is no current diagram or the name
		// is empty.
		if (drawSurface != null && StringUtil.isSet(moduleName)) {
			List<DrawElement> drawElements = drawSurface.getModel().getDrawElementsByName(moduleName);
			if (!drawElements.isEmpty()) {
				// Replaces the existing selection with all matches, then scrolls to the first
				// match in the list.
				drawSurface.getSelectionModel().removeAll();
				drawSurface.getSelectionModel().add(drawElements);
				drawSurface.scrollToDrawElement(drawElements.get(0));
			}
			// The server workflow tab is shown even when no element matched, as long as a diagram
			// and a name exist.
			BasePanel.getWorkflowPanel().showServerWorkflowTreeTabbedPane();
		}
	}

	private void selectModuleByIdInCurrentDiagram(final String moduleId) {
		DrawSurface drawSurface = BasePanel.getWorkflowPanel().getCurrentDiagramSurface();
		if (drawSurface != null && StringUtil.isSet(moduleId)) {
			DrawElement drawElement = drawSurface.getModel().getDrawElementById(moduleId);
			// The selection is replaced only when the id resolves; otherwise the existing
			// selection stays.
			if (drawElement != null) {
				drawSurface.getSelectionModel().removeAll();
				drawSurface.getSelectionModel().add(drawElement);
				drawSurface.scrollToDrawElement(drawElement);
			}
			// Switches to the server workflow tab even when the id matched nothing.
			BasePanel.getWorkflowPanel().showServerWorkflowTreeTabbedPane();
		}
	}
}
