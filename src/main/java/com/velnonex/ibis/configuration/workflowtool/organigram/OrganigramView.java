/*
 * Provides an organigram surface in view mode with its own new draw model and selection model. It
 * installs only the tooltip, selection, view context menu, zoom and wheel-scroll tools. The
 * constructor registers the view for the server draw-model-invalid event. destructor undoes the
 * setup by uninstalling the tools, removing the event registration and clearing the tool
 * references. The class also supplies a help identifier and leaves both toolbar hooks empty.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram;

import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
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

public class OrganigramView extends OrganigramDrawSurface implements I_SupportsHelp {

    private static final IBISTracer Tracer = IBISTracer.getTracer(OrganigramView.class);

    private Tool tooltipTool = new OrganigramTooltipTool();
    private Tool selectionTool = new SelectionTool();
    private Tool contextMenuTool = new OrganigramContextMenuViewTool();
    private Tool zoomTool = new ZoomTool();
    private Tool mouseWheelScrollerTool = new MouseWheelScrollerTool();

    /**
     * Models are set before the tools are installed, and the event registration comes last, so
     * each tool and each incoming event meets a surface that already has its models.
     */
    public OrganigramView() {
        super(WorkflowMode.VIEW);
        setModel(new DefaultDrawModel());
        setSelectionModel(new DefaultSelectionModel());
        installTools();
        ObservationManager.register("SERVER_DRAW_MODEL_IS_INVALID_EVENT", this);
    }

    /**
     * Calls the superclass destructor first, then uninstalls the tools, stops listening for the
     * event and nulls the tool fields. Afterwards installTools or uninstallTools would throw
     * NullPointerException, so this is to be called once, at the end of the view's life.
     */
    @Override
    public void destructor() {
        Tracer.debug("destructor()");
        super.destructor();
        uninstallTools();
        ObservationManager.unregister("SERVER_DRAW_MODEL_IS_INVALID_EVENT", this);
        cleanToolsReferences();
    }

    @Override
    public String getHelpIdentifier() {
        return "Designer.OrgChart.View";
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

    private void cleanToolsReferences() {
        this.tooltipTool = null;
        this.selectionTool = null;
        this.contextMenuTool = null;
        this.zoomTool = null;
        this.mouseWheelScrollerTool = null;
    }

    /**
     * Left empty, like updateToolBarActions below: this surface adds no toolbar items and has no
     * toolbar actions to refresh.
     */
    @Override
    public void appendSpecificToolBarItems(IBISJToolBar toolBar) {
    }

    @Override
    public void updateToolBarActions() {
    }

    /**
     * Receives events for the subject registered in the constructor; it only logs them and passes
     * them on to OrganigramDrawSurface.
     */
    @Override
    public void eventOccurred(String subject, Object object) {
        Tracer.debug("eventOccurred(" + "subject=" + subject + ", " + "object=" + object + ")");
        super.eventOccurred(subject, object);
    }

    @Override
    public String getComponentName() {
        return "OrganigramView";
    }
}
