package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.AnchoredIndicatorDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSnappingDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.animation.DrawSurfaceAnimation;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableAddDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableBoundsEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDeleteDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.TechnicalWorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.SchedulerIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.VariablesIndicator;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.type.MessagePartType;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.undo.UndoableEdit;

import lombok.SneakyThrows;

/**
 * Generic copy/paste/duplicate/delete processing of a {@link DrawSurface} that is managed in a
 * {@link BasePanel}.
 */
public class ClipboardTool extends AbstractTool implements MouseMotionListener, MouseListener {
	private static final IBISTracer TRACER = IBISTracer.getTracer(ClipboardTool.class);

	/**
	 * {@link DrawSurface} on which all operations should be performed.
	 */
	protected DrawSurface drawSurface = null;

	public static final String DELETE_ACTION = "delete";
	public static final String CUT_ACTION = "cut";
	public static final String COPY_ACTION = "copy";
	public static final String PASTE_ACTION = "paste";
	public static final String DUPLICATE_ACTION = "duplicate";
	private static final String DRAW_PANEL = "DrawPanel";

	protected Action actionDelete = new DeleteAction();
	protected Action actionCut = new CutAction();
	protected Action actionCopy = new CopyAction();
	protected Action actionPaste = new PasteAction();
	protected Action actionDuplicate = new DuplicateAction();

	/**
	 * Currently selected {@link DrawElement}s to copy/cut/.... If null/empty
	 * then nothing is selected.
	 */
	protected ArrayList<DrawElement> selectedDrawElements = null;

	/**
	 * Contains copied {@link DrawElement}s.
	 */
	private ArrayList<ClipboardEntry> clipboard = new ArrayList<ClipboardEntry>();

	/**
	 * Contains copied {@link ConnectionLine}s.
	 */
	private ArrayList<ClipboardEntry> clipboardRelatedConnectionLines = new ArrayList<ClipboardEntry>();
	/**
	 * Contains all parents of elements in the clipboard. This is stored for
	 * copy'n'paste/duplicate: elements are added at a new position on the
	 * {@link DrawSurface} and the association between the parent {@link DrawElement} and the child {@link DrawElement} (for
	 * inclusion in {@link GroupedDrawElement}s) has to be kept.
	 */
	private Map<DrawElement, GroupedDrawElement> clipboardParents;
	private ClipboardRelatedData clipboardRelatedData = new ClipboardRelatedData();
	/**
	 * Both static fields are shared by every tool instance in the application, not kept per
	 * surface.
	 */
	public static boolean twfCutPerformed = false;

	public static ArrayList<ClipboardEntry> twfClipboard = new ArrayList<ClipboardEntry>();

	/**
	 * This container includes the association between drawing modules and their associated clones created by a copy/paste
	 * operation.
	 * 
	 * @see #doPaste()
	 */
	private OriginalAndDuplicateContainer<DrawElement> assocDrawElementsAndClones = new OriginalAndDuplicateContainer<>();

	/**
	 * Current mouse position the user has moved. -1,-1 by default;
	 */
	private int currentMouseX = -1;
	private int currentMouseY = -1;

	/**
	 * Determines the behavior of deleting: if "special" delete mode is active, deleting a module that has exactly one
	 * source and one target module also connects the source with the target.
	 * By default only the "normal" delete mode is active.
	 * 
	 * See also {@link #doCut(boolean)}
	 */
	protected boolean specialDeleteModeActive = false;

	/**
	 * Time stamp of the last successful copy; compared with the server-side clipboard tool when pasting in order to use
	 * the more recent clipboard.
	 */
	protected long lastSuccessfulCopyTimeStamp;


	/**
	 * Installs the clipboard operation on a draw surface.
	 * 
	 * @param drawSurface
	 */
	@Override
	public void install(DrawSurface drawSurface) {
		// The actions are looked up in this map by these keys, so any InputMap entry must use the
		// same constants.
		ActionMap map = drawSurface.getActionMap();
		map.put(DELETE_ACTION, actionDelete);
		map.put(CUT_ACTION, actionCut);
		map.put(COPY_ACTION, actionCopy);
		map.put(PASTE_ACTION, actionPaste);
		map.put(DUPLICATE_ACTION, actionDuplicate);
		setDrawSurface(drawSurface);
		drawSurface.addMouseMotionListener(this);
		drawSurface.addMouseListener(this);
	}

	/**
	 * Removes the delete, cut, copy, duplicate and paste operations from a draw surface.
	 * 
	 * @param drawSurface
	 */
	@Override
	public void uninstall(DrawSurface drawSurface) {
		ActionMap map = drawSurface.getActionMap();
		map.remove(DELETE_ACTION);
		map.remove(CUT_ACTION);
		map.remove(COPY_ACTION);
		map.remove(PASTE_ACTION);
		map.remove(DUPLICATE_ACTION);
		drawSurface.removeMouseMotionListener(this);
		drawSurface.removeMouseListener(this);
		// After this, drawSurface is null. prepareSelection then returns false and doPaste does
		// nothing, so the actions become no-ops.
		setDrawSurface(null);
	}

	/**
	 * Sets the currently active {@link DrawSurface}.
	 * 
	 * @param drawSurface
	 */
	public void setDrawSurface(DrawSurface drawSurface) {
		this.drawSurface = drawSurface;
	}

	/**
	 * Returns the currently active {@link DrawSurface}.
	 * 
	 * @return
	 */
	public DrawSurface getDrawSurface() {
		return this.drawSurface;
	}

	/**
	 * Reads the current selection of the active {@link DrawSurface}. Only if there are elements selected,
	 * they are kept in {@link #selectedDrawElements}.
	 * 
	 * @return true if elements are selected, false otherwise.
	 */
	protected boolean prepareSelection() {
		if (this.drawSurface != null) {
			SelectionModel selectionModel = this.drawSurface.getSelectionModel();
			// A missing or empty selection model sets selectedDrawElements to null. When there is
			// no surface at all, the previous selection field is left unchanged.
			if (selectionModel != null && selectionModel.size() > 0) {
				selectedDrawElements = selectionModel.getAll();
				return true;
			} else {
				selectedDrawElements = null;
			}
		}
		return false;
	}

	/**
	 * Implementation of a copy-operation to be used for copy and/or duplicate: currently selected {@link DrawElement}s and
	 * their related draw elements are stored by reference in the clipboard; they are cloned when pasted. Connection lines
	 * whose source or target is not copied are left out.
	 * 
	 * In addition, data related to the copied {@link DrawElement}s (such as variables, schemas and WSDLs) can be collected
	 * by subclasses via {@link #addToClipboardRelatedData(DrawElementValue)}.
	 * 
	 * @see #clipboard
	 */
	public void doCopy() {
		TRACER.debug("doCopy()");
		if (!prepareSelection()) {
			return;
		}

		// The lock is on the list returned by getAll, which is replaced on every prepareSelection
		// call. It only excludes code that locks the same list instance.
		synchronized (selectedDrawElements) {
			clipboard.clear();
			clipboardRelatedConnectionLines.clear();
			clipboardRelatedData.clear();
			assocDrawElementsAndClones.clear();

			ArrayList<DrawElement> toCopy = new ArrayList<>();
			for (DrawElement selectedDrawElement : selectedDrawElements) {
				if (!(selectedDrawElement instanceof ConnectionLine)) {
					if (!toCopy.contains(selectedDrawElement)) {
						toCopy.add(selectedDrawElement);
					}
				}
			}

			List<DrawElement> relatedDrawElements = drawSurface.getRelatedDrawElements(selectedDrawElements);
			if (relatedDrawElements != null) {
				for (DrawElement relatedDrawElement : relatedDrawElements) {
					if (!toCopy.contains(relatedDrawElement)) {
						toCopy.add(relatedDrawElement);
					}
				}
			}

			ArrayList<ConnectionLine> removedConnectionLines = new ArrayList<>();
			// This walks backwards so that removing an element does not shift the indices still to
			// be visited. A line is kept only if both its source and its target are copied too.
			for (int u = toCopy.size() - 1; u >= 0; u--) {
				DrawElement de = toCopy.get(u);
				if (de instanceof ConnectionLine) {
					ConnectionLine cl = (ConnectionLine) de;
					if (!toCopy.contains(cl.getSource()) || !toCopy.contains(cl.getTarget())) {
						removedConnectionLines.add(cl);
						toCopy.remove(cl);
					}
				}
			}

			// Anchored children of a dropped line are removed as well, so they are not copied
			// without the line they belong to.
			for (ConnectionLine removedConnectionLine : removedConnectionLines) {
				if (removedConnectionLine instanceof CompoundDrawElement) {
					CompoundDrawElement removedCompoundConnectionLine = (CompoundDrawElement) removedConnectionLine;
					if (removedCompoundConnectionLine.getAnchoredChildren().existChildren()) {
						toCopy.removeAll(removedCompoundConnectionLine.getAnchoredChildren().getAllChildren());
					}
				}

			}

			// The elements are ordered by layer so that paste clones and adds the lower layers
			// first. List.sort is stable, so elements on the same layer keep their selection
			// order. The first entry after sorting is also the one used for grid snapping on
			// paste.
			toCopy.sort(Comparator.comparingInt((DrawElement a) -> drawSurface.getLayerHandler().getDrawElementLayer(a)));
			
			for (DrawElement drawElement : toCopy) {
				if (canBeCopied(drawElement)) {
					DrawElementValue drawElementValue = drawElement.getDrawElementValue();
					addToClipboardRelatedData(drawElementValue);

					if (drawElement instanceof ConnectionLine) {
						clipboardRelatedConnectionLines.add(new ClipboardEntry(drawElement));
					} else {
						clipboard.add(new ClipboardEntry(drawElement));
					}
				}
			}
			// Only parents that are themselves in the clipboard are recorded, because paste can
			// regroup a clone only into the clone of its parent.
			clipboardParents = getParents(getDrawSurface().getModel(), clipboard);

			if (this.drawSurface instanceof DrawPanelTechnicalWorkflowBase) {
				// twfClipboard is the same list object as clipboard, not a copy, so the clear() at
				// the start of the next doCopy empties it as well.
				twfClipboard = this.clipboard;
			}

		}

	}

	/**
	 * Indicates whether the {@link DrawElement} may be stored in {@link #clipboard}.
	 * 
	 * By default all draw elements can be stored in {@link #clipboard}s except anchored {@link DrawElement}s. Those draw
	 * elements are excluded from copy/paste-handling.
	 * 
	 * @param drawElement
	 * @return true, if the {@link DrawElement} may be stored in {@link #clipboard}, false otherwise
	 */
	protected boolean canBeCopied(DrawElement drawElement) {
		return !(drawElement instanceof AnchoredDrawElement);
	}

	/**
	 * Add the data related to the copied {@link DrawElementValue}, such as schemas and variable definitions, to
	 * {@link #clipboardRelatedData}.
	 * 
	 * This method should be implemented by subclasses.
	 * 
	 * @param drawElementValue DrawElementValue which holds data that should be stored in {@link #clipboardRelatedData}
	 */
	protected void addToClipboardRelatedData(DrawElementValue drawElementValue) {
	}

	/**
	 * Return that data which is related to actually copied {@link DrawElement}s and which must be copied to the current
	 * {@link DrawSurface}.
	 * 
	 * @return
	 */
	protected ClipboardRelatedData getClipboardRelatedData() {
		return clipboardRelatedData;
	}

	/**
	 * Implementation of a cut-operation: currently selected {@link DrawElement}s are cut from the {@link DrawSurface}.
	 * It is just a wrapper method for {@link #doCut(boolean)}.
	 */
	public void doCut() {
		TRACER.debug("doCut()");
		doCut(true);
	}

	/**
	 * Implementation of a cut-operation: currently selected {@link DrawElement}s are cut from the {@link DrawSurface}.
	 * This method is used by {@link #doCut()}. The parameter is a handling sign in order to avoid unnecessary calls from the
	 * ObservationManager in TWF processing. If set to false insertion of the related undoable edit is deferred.
	 * 
	 * Behavior: 
	 * - If {@link #deleteWithSpecialMode()} applies (one selected module with exactly one source and exactly one target
	 * module), the incoming and outgoing connection lines and the module are removed and, unless source and target are
	 * the same, a new connection line between source and target is added.
	 * - Otherwise all selected and related elements are cut.
	 * 
	 * @param finalizeUndoRedoHandling  if false insertion of related undoable edit (produced by this cut operation) is deferred to the caller
	 * 
	 * @return {@link UndoableEdit} if undo and redo handling should be deferred to the caller
	 * */
	@SneakyThrows
	public UndoableEdit doCut(boolean finalizeUndoRedoHandling) {
		TRACER.debug("doCut(finalizeUndoRedoHandling=" + finalizeUndoRedoHandling +")");
		UndoableDeleteDrawElementEdit undoableEdit = null;
		// If there is no selection, nothing is removed and no edit is returned. The same happens
		// when canCutSelection is false.
		if ( !prepareSelection()) {
			return null;
		}
		if (canCutSelection()) {
			DrawModel model = drawSurface.getModel();
			undoableEdit = createUndoableDeleteDrawElementEdit();
			List<DrawElement> relatedDrawElements = drawSurface.getRelatedDrawElements(selectedDrawElements);
			
			if (deleteWithSpecialMode()) {
				ArrayList<DrawElement> allDrawElements = new ArrayList<>(drawSurface.getModel().getDrawElements());
				ArrayList<ConnectionLine> allConnectionLines = new ArrayList<>(drawSurface.getModel().getConnectionLines());
				ArrayList<DrawElement> moveableDrawElements = drawSurface.getLayerHandler().exploreMoveableDrawElements(allDrawElements);
				DrawSurfaceAnimation animation = new DrawSurfaceAnimation(drawSurface, moveableDrawElements);
				// Bounds and junctures are recorded before and after the removal so that undo also
				// reverts any moves made by freeSpaceHandlingForDeletedDrawElement.
				UndoableBoundsEdit undoableBoundsEdit = new UndoableBoundsEdit(drawSurface);
				undoableBoundsEdit.keepOldJunctures(allConnectionLines);
				undoableBoundsEdit.keepOldBoundsOfDrawElements(moveableDrawElements);

				// deleteWithSpecialMode has confirmed that exactly one element is selected. If
				// several lines match in the loop below, the last matching line wins.
				DrawElement selectedDrawElement = this.selectedDrawElements.get(0);
				ConnectionDrawElement incomingConnectionLine = null;
				ConnectionDrawElement outgoingConnectionLine = null;
				
				for (ConnectionDrawElement connectionDrawElement : this.drawSurface.getConnectedConnectionLines(selectedDrawElement)) {
					if (connectionDrawElement.isSource(selectedDrawElement)) {
						outgoingConnectionLine = connectionDrawElement;
					}
					if (connectionDrawElement.isTarget(selectedDrawElement)) {
						incomingConnectionLine = connectionDrawElement;
					}	
				}

				// This is called while the module and its lines are still in the model.
				this.freeSpaceHandlingForDeletedDrawElement(selectedDrawElement);
				// Either line may be null here. The hooks must accept null, and removeDrawElement
				// skips anything the model does not contain.
				this.beforeRemoveDrawElement(model, incomingConnectionLine, undoableEdit);
				this.removeDrawElement(model, incomingConnectionLine, undoableEdit);
				
				this.beforeRemoveDrawElement(model, outgoingConnectionLine, undoableEdit);
				this.removeDrawElement(model, outgoingConnectionLine, undoableEdit);
				
				// The source and target are compared by id so that a loop such as A to X to A is
				// not replaced by a line from A to itself. The new line is cloned from the
				// incoming line and keeps its settings, except that it is no longer marked as
				// manually modified.
				if (null != incomingConnectionLine && null != outgoingConnectionLine && !(incomingConnectionLine.getSource().getDrawElementValue().getId().equals(outgoingConnectionLine.getTarget().getDrawElementValue().getId()))) {
					ConnectionLine newConnectionLine = (ConnectionLine) incomingConnectionLine.clone();
					newConnectionLine.setManuallyModified(false);
					newConnectionLine.setAsSource(incomingConnectionLine.getSource());
					newConnectionLine.setAsTarget(outgoingConnectionLine.getTarget());
					UndoableEdit undoableAddEdit =  drawSurface.addDrawElement(newConnectionLine, null, false);
					// The add edit is folded into the delete edit, so a single undo restores the
					// module and both lines and removes the bridging line.
					undoableEdit.addOtherEdit(undoableAddEdit);
				}
					
				this.beforeRemoveDrawElement(model, selectedDrawElement, undoableEdit);
				this.removeDrawElement(model, selectedDrawElement, undoableEdit);
				this.afterRemoveDrawElement(model, selectedDrawElement, undoableEdit);

				undoableBoundsEdit.keepNewJunctures(allConnectionLines);
				undoableBoundsEdit.keepNewBoundsOfDrawElements(moveableDrawElements);
				undoableEdit.addOtherEdit(undoableBoundsEdit);
				
				animation.playWhenEnabled();
			} else {
				if ( relatedDrawElements != null) {
					// The related elements are removed last to first. Only beforeRemoveDrawElement
					// is called for them; afterRemoveDrawElement runs only for selected elements.
					for (int i = relatedDrawElements.size() - 1; i >= 0; i--) {
						DrawElement drawElement = relatedDrawElements.get(i);
						this.beforeRemoveDrawElement(model, drawElement, undoableEdit);
						this.removeDrawElement(model, drawElement, undoableEdit);
					}
				}
				for (DrawElement drawElement : selectedDrawElements) {
					// An element that was already removed as a related element is skipped, so its
					// hooks are not called twice.
					if (model.getDrawElements().contains(drawElement)) {
						if (this.skipCutting(drawElement)) {
							// intentionally nothing
						} else {
							this.beforeRemoveDrawElement(model, drawElement, undoableEdit);
							this.removeDrawElement(model, drawElement, undoableEdit);
							this.afterRemoveDrawElement(model, drawElement, undoableEdit);
						}
					}
				}
			}
			afterAllDrawElementsRemoved(model, undoableEdit);
			// When this is false, the caller must register the returned edit itself; otherwise the
			// edit is published here.
			if ( finalizeUndoRedoHandling) {
				ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
			}
		}
		return undoableEdit;
	}

	/**
	 * Indicates whether the special delete mode applies: it must be active and exactly one module (neither a connection
	 * line nor an anchored element) must be selected which has exactly one source and exactly one target module.
	 * 
	 * @return true, if the selection should be deleted with the special delete mode, false otherwise
	 */
	protected boolean deleteWithSpecialMode() {
		// Neighbours are counted as modules rather than lines, so a module joined to the same
		// neighbour by two lines still counts as having one source.
		if (this.specialDeleteModeActive && this.selectedDrawElements != null && this.selectedDrawElements.size() == 1) {
			DrawElement selectedDrawElement = this.selectedDrawElements.get(0);
			if (!(selectedDrawElement instanceof ConnectionLine) && !(selectedDrawElement instanceof AnchoredDrawElement)) {
				List<DrawElement> connectedFromDrawElements = this.drawSurface.getConnectedModulesWithTarget(selectedDrawElement);
				List<DrawElement> connectedToDrawElements = this.drawSurface.getConnectedModulesWithSource(selectedDrawElement);
				return connectedFromDrawElements != null && connectedFromDrawElements.size() == 1
						&& connectedToDrawElements != null && connectedToDrawElements.size() == 1;
			}
		}
		return false;
	}

	/**
	 * Implementations could free space for the deleted draw element by setting the space from the source draw element.
	 * 
	 * By default this method does nothing.
	 * @param selectedDrawElement selected draw element, which should be deleted with special handling
	 */
	protected void freeSpaceHandlingForDeletedDrawElement(DrawElement selectedDrawElement) {
	}

	/**
	 * Indicates whether the currently selected {@link DrawElement}s can be cut from the {@link DrawSurface}, that is from
	 * {@link #drawSurface}. By default yes, but a subclass should overwrite this method in order to indicate that really not
	 * everything can be deleted.
	 * 
	 * @return true, if the currently selected draw elements can be cut from the {@link DrawSurface}, false otherwise
	 */
	protected boolean canCutSelection() {
		return true;
	}

	/**
	 * Creates a new instance of {@link UndoableDeleteDrawElementEdit}. Subclasses can override the instantiation of
	 * {@link UndoableDeleteDrawElementEdit} and make it to subclass thereof.
	 * 
	 * @return newly created {@link UndoableDeleteDrawElementEdit}
	 */
	protected UndoableDeleteDrawElementEdit createUndoableDeleteDrawElementEdit() {
		return new UndoableDeleteDrawElementEdit(drawSurface);
	}

	/**
	 * Indicates whether the {@link DrawElement} may not be cut. By default null and anchored draw elements are skipped.
	 * 
	 * @param drawElement
	 * @return true if the {@link DrawElement} should not be cut, false if it should be removed.
	 */
	protected boolean skipCutting(DrawElement drawElement) {
		// Anchored elements are not cut on their own; they are handled together with the element
		// they are anchored to.
		return drawElement == null || drawElement instanceof AnchoredDrawElement;
	}

	/**
	 * Callback method which is called before a {@link DrawElement} gets removed from {@link #drawSurface}.
	 * <br/><br/>
	 * <b>Please note:</b> This method is called for every {@link DrawElement}.
	 * 
	 * @param model the {@link DrawModel} which represents the underlying draw model
	 * @param drawElement selected draw element, which is going to be removed
	 * @param undoableEdit
	 */
	protected void beforeRemoveDrawElement(DrawModel model, DrawElement drawElement, UndoableDeleteDrawElementEdit undoableEdit) {
	}

	/**
	 * Removes the given the {@link DrawElement} from {@link #drawSurface}.
	 * 
	 * Only remove elements if the underlying {@link DrawModel} has them.
	 * 
	 * If {@link DrawElement} is an {@link AnchoredIndicatorDrawElement}, just the {@link DrawElement} is removed but not added to the undoable edit.
	 * 
	 * @param model the {@link DrawModel} which represents the underlying draw model
	 * @param drawElement selected draw element, which is going to be removed
	 * @param undoableEdit
	 */
	protected void removeDrawElement(DrawModel model, DrawElement drawElement, UndoableDeleteDrawElementEdit undoableEdit) {
		if (model.getDrawElements().contains(drawElement)) {
			// Indicator elements are removed from the model but not recorded in the edit, so undo
			// does not restore them directly.
			if (!(drawElement instanceof AnchoredIndicatorDrawElement)) {
				undoableEdit.addDrawElement(drawElement);
			}
			model.remove(drawElement);
			drawSurface.damageDrawElement(drawElement);
		}
	}

	/**
	 * Callback method which is called after a {@link DrawElement} has been removed from {@link #drawSurface}.
	 * 
	 * <br/><br/>
	 * <b>Please note:</b> This method is called for every {@link DrawElement}.
	 * 
	 * @param model the {@link DrawModel} which represents the underlying draw model
	 * @param drawElement selected draw element, which is going to be removed
	 * @param undoableEdit
	 */
	protected void afterRemoveDrawElement(DrawModel model, DrawElement drawElement, UndoableDeleteDrawElementEdit undoableEdit) {
		// intentionally nothing
	}

	/**
	 * Callback method which is called after all {@link DrawElement}s of this undoable edit instance has been removed from {@link #drawSurface}.
	 * 
	 * <br/><br/>
	 * <b>Please note:</b> This method is called only once, no matter how many {@link DrawElement}s where deleted.
	 * 
	 * @param model the {@link DrawModel} which represents the underlying draw model
	 * @param undoableEdit
	 */
	protected void afterAllDrawElementsRemoved(DrawModel model, UndoableDeleteDrawElementEdit undoableEdit) {
		// intentionally nothing
	}

	/**
	 * Implementation of a paste-operation: the {@link DrawElement}s from the clipboard are pasted into the current
	 * {@link DrawSurface}.
	 * It is just a wrapper method for {@link #doPaste(boolean)}.
	 */
	public void doPaste() {
		TRACER.debug("doPaste()");
		doPaste(true);
	}

	/**
	 * Implementation of a paste-operation: the {@link DrawElement}s from the clipboard are cloned and pasted into the
	 * current {@link DrawSurface}.
	 * 
	 * @return {@link UndoableEdit} if undo and redo handling should be deferred to the caller
	 * <br/>
	 * <b>Please note:</b> In order to keep the relation between copied and the pasted {@link DrawElement}s {@link #assocDrawElementsAndClones} is storing the related item.
	 * 
	 */
	public UndoableEdit doPaste(boolean withUndoRedoHandling) {
		TRACER.debug("doPaste(withUndoRedoHandling=" + withUndoRedoHandling + ")");
		boolean sourceServerSideModule = false;

		// The check is on the exact simple class name, so only a surface whose class is literally
		// named DrawPanel takes the newer clipboard of the server-side tool; subclasses with other
		// names keep their own.
		if (drawSurface != null && DRAW_PANEL.equals(drawSurface.getClass().getSimpleName())) {
			ClipboardTool serverSideClipboardTool = BasePanel.getWorkflowPanel().getDrawPanelTest().getClipboardTool();

			if (this.lastSuccessfulCopyTimeStamp < serverSideClipboardTool.lastSuccessfulCopyTimeStamp) {
				sourceServerSideModule = true;

				// From here on these fields point to the same lists, map and data objects as the
				// server-side tool's, so a later doCopy on either tool clears the shared clipboard
				// for both.
				this.clipboard = serverSideClipboardTool.clipboard;
				this.clipboardRelatedConnectionLines = serverSideClipboardTool.clipboardRelatedConnectionLines;
				this.clipboardParents = serverSideClipboardTool.clipboardParents;
				this.clipboardRelatedData = serverSideClipboardTool.clipboardRelatedData;
				this.assocDrawElementsAndClones = serverSideClipboardTool.assocDrawElementsAndClones;
			}
		}

		// With an empty clipboard the method returns null without changing the selection.
		if (drawSurface != null && !clipboard.isEmpty()) {
			if (drawSurface.getSelectionModel() == null){
				TRACER.info("Copy/Paste action without a selection model is not possible.");
				return null;
			}

			UndoableAddDrawElementEdit undoableEdit = new UndoableAddDrawElementEdit(drawSurface);

			assocDrawElementsAndClones.clear();

			// The selection is cleared first because each successful paste of an element adds its
			// clone, so afterwards only the new elements are selected.
			drawSurface.getSelectionModel().removeAll();

			// find bounds of everything that has to be pasted; they are needed to compute the translation
			// vector towards the mouse position
			Rectangle clipboardElementBounds = null;
			for (ClipboardEntry clipboardEntry : clipboard) {
				DrawElement drawElement = clipboardEntry.getDrawElement();
				DrawElementValue drawElementValue = drawElement.getDrawElementValue();
				
				// elements taken from the server-side clipboard become local diagram elements
				if (drawElementValue instanceof TechnicalWorkflowDrawElementValue && sourceServerSideModule) {
					// These changes are made on the clipboard elements themselves, before the
					// cloning loop below, so they also stay on them for later pastes.
					TechnicalWorkflowDrawElementValue twfDrawElementValue = (TechnicalWorkflowDrawElementValue) drawElementValue;
					
					twfDrawElementValue.setDiagramType(TechnicalWorkflowToDrawModelConverter.DiagramType.LocalDiagram);
					
					if (drawElement instanceof TechnicalWorkflowModule
							&& ((TechnicalWorkflowModule) drawElement).getAnchoredChildren().getChildsOfClass(VariablesIndicator.class)
									.isEmpty()) {
						new VariablesIndicator((TechnicalWorkflowModule) drawElement);
					}
					
					showSchedulerIndicator(drawElement, drawElementValue);
				}
				// Connection lines are not part of the union, so only modules set the anchor point
				// for the mouse.
				if (clipboardElementBounds == null) {
					clipboardElementBounds = new Rectangle(drawElement.getBounds());
				} else {
					clipboardElementBounds.add(drawElement.getBounds());
				} 
			}

			
			Point currentMouseLocation = getCurrentMouseLocation();
			Point translate;
			// getCurrentMouseLocation clamps negative coordinates to 0, so this branch is reached
			// only when setCurrentMouseLocation stored Integer.MAX_VALUE for both axes. The clones
			// then keep the originals' positions.
			if (currentMouseLocation.x == Integer.MAX_VALUE && currentMouseLocation.y == Integer.MAX_VALUE) {
				// mouse is at "nirvana" position, just add 0, 0
				translate = new Point(0, 0);
			} else {
				// calculate difference between bounds and mouse position
				Point currentMouseLocationOnScreen = drawSurface.getScaler().fromScreen(currentMouseLocation);
				// The top-left corner of the union of all clipboard bounds is moved onto the
				// mouse. Example: elements at (100,50) and (200,80), each 40x30, give bounds
				// x=100, y=50, w=140, h=60; with the mouse at (300,200) in model coordinates,
				// dx=200 and dy=150.
				int dx = currentMouseLocationOnScreen.x - clipboardElementBounds.x;
				int dy = currentMouseLocationOnScreen.y - clipboardElementBounds.y;
				if (Snapper.getInstance().isSnapToGrid()) {
					// align x and y coordinate on grid
					DrawElement drawElement = clipboard.get(0).getDrawElement();
					// The snapped delta is computed for the first clipboard entry only and then
					// applied to every element and line, so the pasted group keeps its internal
					// layout.
					translate = Snapper.getInstance().getSnappedDeltaMovement(drawElement, dx, dy);
				}else{
					translate = new Point(dx, dy);
				}
			}

			// clone every clipboard element and add the clone to the drawSurface
			for (ClipboardEntry clipboardEntry : clipboard) {
				DrawElement drawElement = clipboardEntry.getDrawElement();
				if (drawElement != null) {
					drawSurface.damageDrawElement(drawElement);
					// If the paste hook refuses this clone, no association is recorded. Its lines
					// are then dropped in pasteRelatedConnectionLines, and it is not regrouped or
					// snapped.
					DrawElement clonedDrawElement = (DrawElement) drawElement.clone();
					
					// try to paste 
					if (doPaste(drawSurface, clonedDrawElement, translate, undoableEdit)) {

						// keep relation between original and clone, in order to be able to paste connection lines
						keepAssociationBetweenOriginalAndClone(assocDrawElementsAndClones, drawElement, clonedDrawElement);

						// if DrawElement-paste is successful, we try to assign the copy of
						// the drawElement to a possible parent
						final Point2D targetPt = new Point2D.Double(clonedDrawElement.getBounds().getX(), clonedDrawElement.getBounds().getY());
						// The original and the clone are excluded so that the clone is not placed
						// into itself or into the element it was copied from.
						final List<DrawElement> drawElementsToIgnore = Arrays.asList(drawElement, clonedDrawElement);
						final GroupedDrawElement groupableDrawElement = drawSurface.getLayerHandler().findGroupableDrawElement(targetPt,
								clonedDrawElement, drawElementsToIgnore);
						if (groupableDrawElement != null) {
							drawSurface.getModel().assignToGroupedDrawElement(clonedDrawElement, groupableDrawElement);
							drawSurface.getLayerHandler().updateLayerLevels();
						}
					}
				}
			}
			// finally paste all connection lines; requires that ALL draw elements
			// of the clipboard are now added to the drawsurface.
			drawSurface.setPasteAsNewModule(false);
			// This must run after every element has been cloned, because each line is connected to
			// the clones of its ends.
			pasteRelatedConnectionLines(clipboardRelatedConnectionLines, assocDrawElementsAndClones, translate, undoableEdit);

			// copy references to variables, schemas, WSDLs or similar that are used by the new elements
			if (!clipboardRelatedData.isEmpty()) {
				// The deep copy leaves the clipboard's variables unchanged, so the same clipboard
				// can be pasted again with the same data.
				ClipboardRelatedData data = clipboardRelatedData.copy();
				I_Workflow workflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
				if (!data.getVariableDefinitions().isEmpty()) {
					TRACER.debug("adding variables: " + data.getVariableDefinitions());

					// variables from the clipboard cannot be added "as is" to the drawSurface's workflow:
					// a variable with the same name but a different type may already exist

					List<String> conflictMessages = new ArrayList<String>();
					for (VariableDefinition varDef : data.getVariableDefinitions()) {
						// A variable whose name already exists is never added again. The existing
						// definition stays, and a type difference only produces a message.
						VariableDefinition existingVarDef = workflow.getVariableDefinitions().getVariableDefinition(varDef.getName());
						if (existingVarDef != null) {
							// check if variable types are equal
							if (!varDef.getVariableType().getTypeName().equals(existingVarDef.getVariableType().getTypeName())) {
								// we have different variable types => conflict!
								String varType = XmlUtil.getQNameString(varDef.getVariableType().getTypeName());
								String existingVarType = XmlUtil.getQNameString(existingVarDef.getVariableType().getTypeName());
								conflictMessages.add(BasePanel.getLangString("ClipboardTool.pasteModule.error.variableTypesDiffer",
										varDef.getName(), existingVarType, varType));
							}
							// At this point the selection holds the clones just pasted, so the ids
							// recorded for global variables are those of the new modules.
							for (DrawElement element : this.drawSurface.getSelectionModel().getAll()) {
								if (element instanceof TechnicalWorkflowModule) {
									// check if variable is global
									if (varDef.isGlobalVariable()) {
										// update global variable.
										VariableDefinition gloVarDef = GlobalVariableUtil.getGlobalVariableDefinitions().getVariableDefinition(
												varDef.getName());
										((WorkflowVariableDefinition) gloVarDef).setUsedInModulesNames(CurrentUser.getName() + "^"
												+ workflow.getName() + "^" + element.getDrawElementValue().getId());
										GlobalVariableUtil.updateGlobalVariable(gloVarDef, "");
									}
								}
							}
						} else {
							// we can safely add the variable, but not as input/output variable or with a default value.
							// The clipboard's variable is not changed because a copy of the related data is used,
							// so the clipboard can be pasted other times too.
							if (varDef instanceof WorkflowVariableDefinition) {
								WorkflowVariableDefinition wfVarDef = (WorkflowVariableDefinition) varDef;
								wfVarDef.setInputVariable(false);
								wfVarDef.setOutputVariable(false);
								wfVarDef.setDefaultValue(null);
								// The definition is added after the flags are changed; those
								// changes affect only the copy made by copy().
								workflow.getVariableDefinitions().put(varDef);
								if (varDef.getVariableType() instanceof MessagePartType) {
									// we also add a message variable associated with this part variable
									VariableDefinition msgVarDef = workflow.getVariableDefinitions().getVariableDefinition(
											VariableUtil.getMessageVariableNameForPartVariable(varDef));
									if (msgVarDef != null) {
										workflow.getVariableDefinitions().put(msgVarDef);
									}
								}
							} else {
								TRACER.error("not a WorkflowVariableDefinition: " + varDef);
							}
						}
					}
					// All conflicts are collected and reported in one dialog after every variable
					// has been processed.
					if (!conflictMessages.isEmpty()) {
						String combinedMsg = StringUtil.implode("\n", conflictMessages);
						IBISMessage.getInstance().showError(drawSurface, BasePanel.getLangString("ClipboardTool.pasteModule.error.errorPastingVariables"),
								combinedMsg);
					}
				}
				if (!data.getSchemas().isEmpty()) {
					// Schemas and WSDLs are appended as they are, without being compared to the
					// entries the workflow already has.
					workflow.getSchemas().addAll(data.getSchemas());
				}
				if (!data.getWsdls().isEmpty()) {
					workflow.getWsdls().addAll(data.getWsdls());
				}
				ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT",
						drawSurface.getCurrentWorkflowTreeNode());
			}

			// assign all clipboard elements to their parents: if a draw element is
			// contained in a super-ordinate draw element (i.e. gateway), then
			// its clone is added to the clone of that GroupedDrawElement
			if (clipboardParents != null && !clipboardParents.isEmpty()) {
				for (DrawElement drawElement : clipboardParents.keySet()) {
					try {
						// Each assignment is attempted on its own. A failure is logged and the
						// remaining children are still processed.
						GroupedDrawElement parent = clipboardParents.get(drawElement);
						// find clones of both of them!
						DrawElement clonedDrawElement = assocDrawElementsAndClones.getDuplicate(drawElement);
						GroupedDrawElement clonedParentDrawElement = (GroupedDrawElement) assocDrawElementsAndClones.getDuplicate(parent);
						// reassign each cloned child into the right parent (that must also be a clone!)
						drawSurface.getModel().assignToGroupedDrawElement(clonedDrawElement, clonedParentDrawElement);
					} catch (Exception ex) {
						TRACER.error("Could not assign a copied draw element to its parent.", ex);
					}
				}
			}

			// if a clipboard element is snapped to a connection line, snap its clone
			// to the clone of that connection line
			for (ClipboardEntry clipboardEntry : clipboard) {
				// This runs after the connection lines are pasted, because clones of lines are
				// registered only in pasteRelatedConnectionLines.
				DrawElement drawElement = clipboardEntry.getDrawElement();
				if (drawElement instanceof ConnectionLineSnappingDrawElement) {
					ConnectionLineSnappingDrawElement connectionLineSnappingDrawElement = (ConnectionLineSnappingDrawElement) drawElement;
					if (connectionLineSnappingDrawElement.isSnappedToConnectionLine()) {
						// find clones of both of them!
						ConnectionLineSnappingDrawElement clonedConnectionLineSnappingDrawElement = (ConnectionLineSnappingDrawElement) assocDrawElementsAndClones
								.getDuplicate(connectionLineSnappingDrawElement);
						ConnectionLine originalConnectionLine = connectionLineSnappingDrawElement.getSnappedConnectionLine();
						ConnectionLine clonedConnectionLine = (ConnectionLine) assocDrawElementsAndClones.getDuplicate(originalConnectionLine);

						// reassign clone of draw element to a clone of the connection line
						drawSurface.getModel().assignToGroupedDrawElement(clonedConnectionLineSnappingDrawElement,
								(GroupedDrawElement) clonedConnectionLine);
					}
				}
			}

			// Anchored children are damaged separately, so their areas are repainted as well.
			for (DrawElement originalDrawElement : assocDrawElementsAndClones.getOriginals()) {
				final DrawElement clonedDrawElement = assocDrawElementsAndClones.getDuplicate(originalDrawElement);
				if (clonedDrawElement != null) {
					drawSurface.damageDrawElement(clonedDrawElement);
					if (clonedDrawElement instanceof CompoundDrawElement) {
						CompoundDrawElement cde = (CompoundDrawElement) clonedDrawElement;
						if (cde.getAnchoredChildren().existChildren()) {
							for (AnchoredDrawElement anchoredDrawElement : cde.getAnchoredChildren().getAllChildren()) {
								drawSurface.damageDrawElement(anchoredDrawElement);
							}
						}
					}
				}
			}

			// Grouping and snapping above change parent relations, so layer levels are recomputed
			// once at the end.
			this.drawSurface.getLayerHandler().updateLayerLevels();

			if (withUndoRedoHandling) {
				ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
			}
			return undoableEdit;
		}

		return null;
	}

	private void showSchedulerIndicator(DrawElement drawElement, DrawElementValue drawElementValue) {
		if (drawElementValue instanceof TechnicalWorkflowDrawElementValue && 
				null != ((TechnicalWorkflowDrawElementValue) drawElementValue).getModulePropertyHandler() &&
				((TechnicalWorkflowDrawElementValue) drawElementValue).getModulePropertyHandler().isSchedulerActive() &&
				((TechnicalWorkflowDrawElementValue) drawElementValue).getModuleData().isActive()) {
			new SchedulerIndicator((TechnicalWorkflowModule) drawElement);
		} 
	}

	/**
	 * Returns an object that keeps all associations between copied and pasted {@link DrawElement}s.
	 * 
	 * @return object that keeps all associations between copied and pasted {@link DrawElement}s.
	 * @see #assocDrawElementsAndClones
	 */
	public OriginalAndDuplicateContainer<DrawElement> getAssociationBetweenOriginalAndDuplicate() {
		return assocDrawElementsAndClones;
	}

	/**
	 * Paste {@link ConnectionLine}s (the {@link DrawElement}s are pasted beforehand) from the copy buffer. All
	 * {@link ConnectionLine}s are directed and thus have a source and a target-{@link DrawElement}: for both of them the copies
	 * are found in the association container and then the clone of the {@link ConnectionLine} is connected with them.
	 * If a source or target is itself a {@link ConnectionLine} that has not been cloned yet, the entry is processed
	 * again in a recursive call.
	 * 
	 * @see #clipboardRelatedConnectionLines
	 * @param clipboardEntriesToProcess clipboard entries to process {@link ConnectionLine}s
	 * @param assocDrawElementsAndClones association between original draw elements and their clones
	 * @param translate the pasted connections are offset by this amount
	 * @param undoableEdit will be manipulated with pasted {@link ConnectionLine}s
	 */
	private void pasteRelatedConnectionLines(ArrayList<ClipboardEntry> clipboardEntriesToProcess, OriginalAndDuplicateContainer<DrawElement> assocDrawElementsAndClones, Point translate, UndoableAddDrawElementEdit undoableEdit) {
		if (clipboardEntriesToProcess == null || clipboardEntriesToProcess.isEmpty()) {
			return;
		}

		ArrayList<ClipboardEntry> unprocessedClipboardEntries = new ArrayList<ClipboardEntry>();

		for (ClipboardEntry clipboardEntry : clipboardEntriesToProcess) {

			final ConnectionLine connectionLine = (ConnectionLine) clipboardEntry.getDrawElement();				
			final DrawElement clonedSourceDrawElement = assocDrawElementsAndClones.getDuplicate(connectionLine.getSource());
			final DrawElement clonedTargetDrawElement = assocDrawElementsAndClones.getDuplicate(connectionLine.getTarget());

			// An entry is kept for another round only if one of its ends is itself a connection
			// line. An entry whose missing end is a module is dropped, so a line is never pasted
			// without both cloned ends.
			if (clonedSourceDrawElement == null || clonedTargetDrawElement == null) {
				// source or target is a connection line that is not cloned yet: retry later
				if ((connectionLine.getSource() instanceof ConnectionLine || connectionLine.getTarget() instanceof ConnectionLine)
						&& !unprocessedClipboardEntries.contains(clipboardEntry)) {
					unprocessedClipboardEntries.add(clipboardEntry);
				}
			} else {
				// ok, everything's fine: clone the connection line and add the clone to model  
				ConnectionLine clonedConnectionLine = (ConnectionLine) connectionLine.clone();
				clonedConnectionLine.setAsSource(clonedSourceDrawElement);
				clonedConnectionLine.setAsTarget(clonedTargetDrawElement);
				clonedConnectionLine.translate(translate.x, translate.y);
				
				keepAssociationBetweenOriginalAndClone(assocDrawElementsAndClones, connectionLine, clonedConnectionLine);

				drawSurface.getModel().add(clonedConnectionLine);
		
				updateConfigurations(clipboard, drawSurface.getModel(), connectionLine, clonedConnectionLine);

				undoableEdit.addDrawElement(clonedConnectionLine);
			}
		}

		// if necessary, do it again for the unprocessed clipboard entries, 
		// those connections can now become connected!
		if (!unprocessedClipboardEntries.isEmpty() && unprocessedClipboardEntries.size() < clipboardEntriesToProcess.size()) {
			// Each round works only on the entries left over by the previous one. A line that ends
			// on another line can be cloned only once that line's clone has been registered in the
			// loop above, so lines attached to lines are resolved one level per round.
			pasteRelatedConnectionLines(unprocessedClipboardEntries, assocDrawElementsAndClones, translate, undoableEdit); 
		}
	}

	/**
	 * After a {@link DrawElement} is pasted, the {@link DrawElement} and the clone thereof are kept in a {@link OriginalAndDuplicateContainer}.
	 * 
	 * By default it is simply kept in this provided {@link OriginalAndDuplicateContainer}. Should method be overwritten, the
	 * implementation has to make sure the associations are kept elsewhere.
	 * 
	 * @param assocDrawElementsAndClones container that keeps the associations between copied and pasted {@link DrawElement}s
	 * @param drawElement original {@link DrawElement}
	 * @param drawElementClone cloned {@link DrawElement}
	 */
	protected void keepAssociationBetweenOriginalAndClone(OriginalAndDuplicateContainer<DrawElement> assocDrawElementsAndClones, DrawElement drawElement, DrawElement drawElementClone) {
		assocDrawElementsAndClones.keep(drawElement, drawElementClone);
	}

	/**
	 * For GroupedDrawElements: find all parents of elements contained
	 * in the clipboard, as long as the parent is in the clipboard too.
	 * @param model
	 * @param clipboard
	 * @return
	 */
	private Map<DrawElement, GroupedDrawElement> getParents(DrawModel model, ArrayList<ClipboardEntry> clipboard) {
		Map<DrawElement, GroupedDrawElement> result = new Hashtable<DrawElement, GroupedDrawElement>();
		for (ClipboardEntry clipboardEntry : clipboard) {
			GroupedDrawElement parent = model.getParentDrawElement(clipboardEntry.getDrawElement());
			// Parents are matched by identity. Hashtable rejects null values, which the parent
			// check rules out.
			if (parent != null && clipboardContainsDrawElement(clipboard, parent)) {
				result.put(clipboardEntry.getDrawElement(), parent);
			}
		}
		return result;
	}

	/**
	 * Returns true, if and only if a {@link DrawElement}-instance is contained in the
	 * clipboard (identity comparison) 
	 * @param clipboardContent
	 * @param drawElement
	 * @return
	 */
	protected boolean clipboardContainsDrawElement(ArrayList<ClipboardEntry> clipboardContent, Object drawElement) {
		for (ClipboardEntry clipboardEntry : clipboardContent) {
			if (clipboardEntry.getDrawElement() == drawElement) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pastes a cloned {@link DrawElement} from the clipboard into a {@link DrawSurface}: the clone is translated, added to
	 * the model and selected.
	 * 
	 * @param drawSurface the active {@link DrawSurface}, in which the draw element should be pasted
	 * @param drawElementClone
	 * @param translate where the user wanted to paste (might be null) - given for convenience, as translate was already calculated in  {@link #doPaste()} 
	 * @param undoableEdit will be manipulated with pasted {@link DrawElement}s/{@link ConnectionLine}s
	 * @return true, if paste was successful/permitted, false otherwise
	 */
	protected boolean doPaste(DrawSurface drawSurface, DrawElement drawElementClone, Point translate, UndoableAddDrawElementEdit undoableEdit) {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("doPaste(drawSurface=..., drawElementClone=" + drawElementClone + ", translate=" + translate + ", undoableEdit=...)");
		}
		// Elements pasted by doPaste always get a non-null translate. Null only comes from other
		// callers and gives an offset of 10 model units on both axes.
		if (translate == null) {
			// paste 10, 10 right from original
			drawElementClone.translate(10.0, 10.0);
		} else {
			drawElementClone.translate(translate.getX(), translate.getY());
		}

		drawSurface.getModel().add(drawElementClone);
		drawSurface.getSelectionModel().add(drawElementClone);
		drawSurface.damageDrawElement(drawElementClone);

		undoableEdit.addDrawElement(drawElementClone);
		// The base implementation always accepts the clone. Overrides return false to refuse it;
		// the clone then gets no association and no regrouping.
		return true;
	}

	/**
	 * Hook which is called after the clone of a {@link ConnectionLine} has been pasted. Can be overwritten by subclasses;
	 * does nothing by default.
	 * @param clipboard The clipboard that is pasted in.
	 * @param drawModel The draw model.
	 * @param connectionLine The {@link ConnectionLine} that was copied.
	 * @param clonedConnectionLine The cloned, pasted version of the {@link ConnectionLine}.
	 */
	protected void updateConfigurations(ArrayList<ClipboardEntry> clipboard, DrawModel drawModel, ConnectionLine connectionLine, ConnectionLine clonedConnectionLine) {
		// empty, do nothing
	}

	/**
	 * Method is invoked after deleting something.
	 * 
	 * The implementation is empty for this class, because this is a generic clipboard class. If necessary subclasses should
	 * override the method in order to do additional job.
	 */
	protected void doAfterDelete() {
	// note: does intentionally nothing
	}

	/**
	 * Method is invoked after cutting something.
	 * 
	 * The implementation is empty for this class, because this is a generic clipboard class. If necessary subclasses should
	 * override the method in order to do additional job.
	 * 
	 */
	protected void doAfterCut() {
	// note: does intentionally nothing
	}

	/**
	 * Method is invoked after copying something.
	 * 
	 * The implementation is empty for this class, because this is a generic clipboard class. If necessary subclasses should
	 * override the method in order to do additional job.
	 */
	protected void doAfterCopy() {
	// note: does intentionally nothing
	}

	/**
	 * Method is invoked after pasting something.
	 * 
	 * The implementation is empty for this class, because this is a generic clipboard class. If necessary subclasses should
	 * override the method in order to do additional job.
	 */
	protected void doAfterPaste() {
	// note: does intentionally nothing
	}

	/**
	 * Method is invoked after duplicating something.
	 * 
	 * The implementation is empty for this class, because this is a generic clipboard class. If necessary subclasses should
	 * override the method in order to do additional job.
	 */
	protected void doAfterDuplicate() {
	// note: does intentionally nothing
	}

	/**
	 * A delete action: removes the selection without copying it to the clipboard.
	 */
	protected class DeleteAction extends AbstractAction {
		public DeleteAction() {
			super("Delete");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (canDelete()) {
				// Delete goes through the cut logic without doCopy, so the clipboard keeps its
				// previous content.
				doCut();
				doAfterDelete();
			}
		}
	}

	/**
	 * Indicates whether the currently selected {@link DrawElement}s can be deleted = cut from the {@link DrawSurface}. By default yes.
	 * @return true, if the cut operation can be performed.
	 */
	protected boolean canDelete() {
		return true;
	}

	/**
	 * Copies the selection of a {@link DrawSurface} to the clip board and removes it from the current
	 * environment.
	 */
	protected class CutAction extends AbstractAction {
		public CutAction() {
			super("Cut");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (canCut()) {
				// The selection is copied before it is cut, because cutting empties the selection
				// that doCopy reads.
				doCopy();

				if (prepareSelection()) {
					if (drawSurface instanceof DrawPanelTechnicalWorkflowBase) {
						// This flag is static and shared by all tool instances. CopyAction resets
						// it, so it reflects only whether the latest copy was a cut.
						twfCutPerformed = true;
					}

				}

				doCut();
				doAfterCut();
			}
		}

	}

	/**
	 * Indicates whether the currently selected {@link DrawElement}s can be cut from the {@link DrawSurface}. By default yes.
	 * @return true, if the cut operation can be performed.
	 */
	protected boolean canCut() {
		return true;
	}

	/**
	 * Copies the component to the clip board.
	 */
	protected class CopyAction extends AbstractAction {
		public CopyAction() {
			super("Copy");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			doCopy();

			if (prepareSelection()) {
				if (drawSurface instanceof DrawPanelTechnicalWorkflowBase) {
					twfCutPerformed = false;
				}
			}

			doAfterCopy();
		}

	}

	/**
	 * paste a component from the clip board into the actual representation. It can be pasted more than once.
	 */
	protected class PasteAction extends AbstractAction {
		public PasteAction() {
			super("Paste");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			doPaste();
			doAfterPaste();
		}

	}

	/**
	 * copy and paste at once.
	 */
	protected class DuplicateAction extends AbstractAction {
		public DuplicateAction() {
			super("Duplicate");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The duplicate is pasted at the current mouse location, not next to the original.
			doCopy();
			doPaste();
			doAfterDuplicate();
		}

	}

	@Override
	public void mouseDragged(MouseEvent e) {

	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Only plain moves update the position; drags do not.
		currentMouseX = e.getX();
		currentMouseY = e.getY();
	}

	@Override
	public void mouseClicked(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {
		// The position is reset only when the mouse leaves across the left or top edge. Leaving
		// across the right or bottom edge keeps the last position inside.
		if (e.getX() < 0 || e.getY() < 0) {
			currentMouseX = -1;
			currentMouseY = -1;
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {

	}

	@Override
	public void mouseReleased(MouseEvent e) {

	}

	/**
	 * Returns the position of the mouse on the current {@link DrawSurface}.
	 * @return
	 */
	public Point getCurrentMouseLocation() {
		// The reset value -1 becomes 0 here, so after leaving across the left or top edge, a paste
		// goes to the surface origin after scaling.
		return new Point(Math.max(0, currentMouseX), Math.max(0, currentMouseY));
	}

	/**
	 * Sets the current mouse location.
	 * @param pt
	 */
	public void setCurrentMouseLocation(Point pt) {
		currentMouseX = pt.x;
		currentMouseY = pt.y;
	}

	/**
	 * Simple class which holds one {@link DrawElement} that was copied to the {@link ClipboardTool#clipboard}.
	 * 
	 */
	public static class ClipboardEntry {
		/**
		 * The entry holds the live element, not a copy. Changes made to it after copying show up
		 * in later pastes, because cloning happens only on paste.
		 */
		private final DrawElement drawElement;

		public ClipboardEntry(DrawElement drawElement) {
			this.drawElement = drawElement;
		}

		public DrawElement getDrawElement() {
			return drawElement;
		}
	}

	/*
	 * Inner class which contains data that is related to the actually copied clipboard and which must be copied to the current
	 * DrawSurface.
	 * 
	 * This class implements java.io.Serializable so that it can be deep-copied with DeepCopy.
	 */
	protected static class ClipboardRelatedData implements Serializable {
		private static final long serialVersionUID = 1L;
		private List<VariableDefinition> variableDefinitions;
		private List<WorkflowSchema> schemas;
		private List<WorkflowWSDL> wsdls;

		public ClipboardRelatedData() {}

		/**
		 * Add variable definitions to the internal variable definition list.
		 * 
		 * @param variables variables which should be added to the internal variable definition list
		 */
		public void addVariableDefinitions(List<VariableDefinition> variables) {
			getVariableDefinitions().addAll(variables);
		}

		public List<VariableDefinition> getVariableDefinitions() {
			// The lists are created on first access, so the add methods and getters never return
			// null.
			if (variableDefinitions == null) {
				variableDefinitions = new ArrayList<VariableDefinition>();
			}
			return variableDefinitions;
		}

		/**
		 * Add {@link WorkflowSchema}s to the internal {@link WorkflowSchema} list.
		 * 
		 * @param schemas {@link WorkflowSchema}s which should be added to the internal {@link WorkflowSchema} list
		 */
		public void addSchemas(List<WorkflowSchema> schemas) {
			getSchemas().addAll(schemas);
		}

		public List<WorkflowSchema> getSchemas() {
			if (schemas == null) {
				schemas = new ArrayList<WorkflowSchema>();
			}
			return schemas;
		}

		/**
		 * Add {@link WorkflowWSDL}s to the internal {@link WorkflowWSDL} list.
		 * 
		 * @param wsdls {@link WorkflowWSDL}s which should be added to the internal {@link WorkflowWSDL} list
		 */
		public void addWsdls(List<WorkflowWSDL> wsdls) {
			getWsdls().addAll(wsdls);
		}

		public List<WorkflowWSDL> getWsdls() {
			if (wsdls == null) {
				wsdls = new ArrayList<WorkflowWSDL>();
			}
			return wsdls;
		}

		/**
		 * Removes all data from this container.
		 */
		public void clear() {
			// Fields are set to null rather than emptied, so lists already handed out by copy() or
			// the getters keep their content.
			variableDefinitions = null;
			schemas = null;
			wsdls = null;
		}

		/**
		 * Return true if and only if the internal variable definition list, {@link WorkflowSchema} list and
		 * {@link WorkflowWSDL} list are empty.
		 * 
		 * @return True if, and only if, the internal variable definition list, {@link WorkflowSchema} list and
		 *         {@link WorkflowWSDL} list are empty
		 */
		public boolean isEmpty() {
			// Null and empty lists both count as empty, because clear() leaves the fields null.
			return (variableDefinitions == null || variableDefinitions.isEmpty()) && (schemas == null || schemas.isEmpty())
					&& (wsdls == null || wsdls.isEmpty());
		}

		/**
		 * Returns a copy of myself by using {@link DeepCopy#copy(Object)}.
		 * 
		 * @return a copy of myself by using {@link DeepCopy#copy(Object)}
		 */
		protected ClipboardRelatedData copy() {
			return DeepCopy.copy(this);
		}

	}

}
