/*
 * Builds a view-mode organigram surface with a new draw model and selection model and the same
 * five tools as OrganigramView: tooltip, selection, view context menu, zoom and wheel scroll.
 * Unlike that view, it registers for no event in its constructor, supplies no help identifier and
 * overrides no toolbar hooks. Its destructor tears down in the same order as OrganigramView's.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram;

import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.organigram.tools.OrganigramContextMenuViewTool;
import com.velnonex.ibis.configuration.workflowtool.organigram.tools.OrganigramTooltipTool;
import com.velnonex.ibis.utils.IBISTracer;

public class OrganigramViewImgGen extends OrganigramDrawSurface {

    private static final IBISTracer Tracer = IBISTracer.getTracer(OrganigramViewImgGen.class);

    private Tool tooltipTool = new OrganigramTooltipTool();
    private Tool selectionTool = new SelectionTool();
    private Tool contextMenuTool = new OrganigramContextMenuViewTool();
    private Tool zoomTool = new ZoomTool();
    private Tool mouseWheelScrollerTool = new MouseWheelScrollerTool();

    /**
     * Tools are installed only after the models are set, so each tool is installed on a surface
     * that already has them.
     */
    public OrganigramViewImgGen() {
        super(WorkflowMode.VIEW);
        setModel(new DefaultDrawModel());
        setSelectionModel(new DefaultSelectionModel());
        installTools();
    }

    /**
     * After the superclass destructor runs, the tools are uninstalled, the event subject is
     * unregistered and the tool fields are nulled. The instance must not be reused afterwards,
     * since installTools or uninstallTools would then fail on the null fields.
     */
    @Override
    public void destructor() {
        Tracer.debug("destructor()");
        super.destructor();
        uninstallTools();
        ObservationManager.unregister("SERVER_DRAW_MODEL_IS_INVALID_EVENT", this);
        cleanToolsReferences();
    }

    private void installTools() {
        this.tooltipTool.install(this);
        this.selectionTool.install(this);
        this.contextMenuTool.install(this);
        this.zoomTool.install(this);
        this.mouseWheelScrollerTool.install(this);
    }

    private void uninstallTools() {
        this.tooltipTool.uninstall(this);
        this.selectionTool.uninstall(this);
        this.contextMenuTool.uninstall(this);
        this.zoomTool.uninstall(this);
        this.mouseWheelScrollerTool.uninstall(this);
    }

    /**
     * Drops the references so this surface no longer keeps the tools reachable.
     */
    private void cleanToolsReferences() {
        this.tooltipTool = null;
        this.selectionTool = null;
        this.contextMenuTool = null;
        this.zoomTool = null;
        this.mouseWheelScrollerTool = null;
    }
}
