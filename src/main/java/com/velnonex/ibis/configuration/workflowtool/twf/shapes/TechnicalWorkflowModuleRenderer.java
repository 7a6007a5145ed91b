/*
 * Paints one technical-workflow module: a wrapped title at the top, the module image centred
 * beneath it, overlay icons, frames, a test-mode status icon, and truncated input and output
 * message types under the image. paintDrawElement derives the image origin (ix, iy) from the title
 * height, and every later overlay is positioned from that origin. getDecoratedBounds enlarges the
 * element's frame with the same spacing constants, so the area around the image covers the side
 * type texts and the title. Both methods reuse the titleLabel and titleLabelBounds fields, so each
 * call sets the text again before reading the bounds.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.repository.content.views.generationpattern.BPDPatternUtil;
import com.velnonex.ibis.configuration.ui.SvgBatikPainter;
import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.utils.options.WorkbenchTreeColors;
import com.velnonex.ibis.configuration.workflowtool.ProcessStatus;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.MultilineDiagramLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;
import com.velnonex.ibis.configuration.workflowtool.el.ScopeUtil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModuleAsProcessStarterAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ScopeConfigurationEditDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.TransactionPluginAction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Objects;

public class TechnicalWorkflowModuleRenderer extends DefaultDrawElementRenderer {

    private static final IBISTracer TRACER = IBISTracer.getTracer(TechnicalWorkflowModuleRenderer.class);

    /**
     * Static and shared by every instance: each constructor overwrites it with the workspace
     * option, so 15 holds only until the first renderer is built.
     */
    public static int moduleNamesBreakAfterChars = 15;
    /**
     * Input and output message type names are cut to this many characters before drawing.
     */
    private static final int MAX_MODULE_INPUT_OR_OUTPUT_TYPE_LENGTH = 8;
    /**
     * Vertical room below the image for the type texts; it also offsets the test-status icon
     * upward from the image bottom.
     */
    private static final int ADDITIONAL_BOTTOM_SPACE = 12;
    /**
     * Horizontal margin on each side of the image: the input type starts this far left of it and
     * the output type ends this far right of it.
     */
    private static final int ADDITIONAL_SIDE_SPACE = 21;

    private static final SvgPainter UNDEFINED_CONNECTOR_PAINTER = SvgUtil.createSvgPainterWithWarning("60x40/colored/undefined.svg");
    private static final SvgPainter LOCK_PAINTER = SvgUtil.createSvgPainterWithWarning("16x16/colored/locked-module_gray_16.svg");
    private final static SvgPainter TRANSACTION_ENABLED_ICON = SvgUtil.createSvgPainterWithWarning("16x16/colored/transaction_16.svg");
    private final static SvgPainter ERROR_SUPPRESSION = SvgUtil.createSvgPainterWithWarning("13x13/colored/modeling-area_error-suppression_13.svg");
    private final static SvgPainter WFC_ASYNC_S = SvgUtil.createSvgPainterWithWarning("13x13/colored/modeling-area_wfc_async_13.svg");
    private final static SvgPainter ADHOC_PROCESS_STARTER_PAINTER = SvgUtil.createSvgPainterWithWarning("15x12/colored/adhoc-process-starter_12.svg");

    private static final SvgPainter SPECIAL_EMPTY_INPUT_RENDERER = SvgUtil.createSvgPainterWithWarning("60x40/colored/special_empty_input.svg");
    private static final SvgPainter SPECIAL_EMPTY_OUTPUT_RENDERER = SvgUtil.createSvgPainterWithWarning("60x40/colored/special_empty_output.svg");

    /**
     * Reused on every paint and bounds call rather than created per call, so its text is always
     * set again before its bounds are read.
     */
    private final MultilineDiagramLabel titleLabel = new MultilineDiagramLabel();
    private final Rectangle titleLabelBounds = new Rectangle();

    public TechnicalWorkflowModuleRenderer() {

        super(true);

        // Read again on each construction, so a changed option takes effect for all renderers once
        // the next renderer is created.
        moduleNamesBreakAfterChars = WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.TWFBreakModuleNameAfterChars);
    }

    @Override
    public void paintDrawElement(Graphics2D g) {

        DrawPanelTechnicalWorkflowBase twfDrawSurface = (DrawPanelTechnicalWorkflowBase) getDrawSurface();
        TechnicalWorkflowModule twfDrawElement = (TechnicalWorkflowModule) getDrawElement();
        TechnicalWorkflowDrawElementValue twfDrawElementValue = (TechnicalWorkflowDrawElementValue) twfDrawElement
            .getDrawElementValue();
        boolean isNonProtectedElementInProtectedWorkflow = ((DrawPanelTechnicalWorkflowBase) getDrawSurface())
            .isNonProtectedElementInProtectedWorkflow(getDrawElement());

        ModuleData moduleData = twfDrawElementValue.getModuleData();

        // Without module data nothing is painted at all, not even the title, and only an error is
        // traced.
        if (moduleData == null) {
            TRACER.error("Could not get the module data of the draw element value:" + twfDrawElementValue
                + " (reference no longer valid). It could be that the eventing removed some modules from the tree, which are necessary to draw technical workflows.");
            return;
        }

        // Hint 1 selects the selection colour and any other value selects the general colour; the
        // selection frame further down depends on this choice.
        Color paintColor = getRenderingHint() == 1 ? Colors.workflowSelectionColor : Colors.workflowGeneralColor;

        g.setColor(paintColor);

        String moduleTitle = getModuleLabel(twfDrawElementValue);
        // The bounds read right after setting the text give the title height, which decides how
        // far down the image is placed.
        titleLabel.setText(g, moduleTitle);
        titleLabel.getBounds(titleLabelBounds);

        // Red for server-side deletion overrides every local-mode colour; in local mode a template
        // takes precedence over new, and new over modified.
        if (moduleData.isDeletedOnServer()) {
            titleLabel.setForeground(Color.red);
        } else {
            titleLabel.setForeground(paintColor);
            if (twfDrawSurface.localMode()) {
                if (moduleData.isModuleTemplate()) {
                    titleLabel.setForeground(WorkSpace.getColorProperty(WorkbenchTreeColors.IncompleteItemForeground));
                } else if (moduleData.isNew()) {
                    titleLabel.setForeground(WorkSpace.getColorProperty(WorkbenchTreeColors.NewItemForeground));
                } else if (moduleData.isModified()) {
                    titleLabel.setForeground(WorkSpace.getColorProperty(WorkbenchTreeColors.ModifiedItemForeground));
                }
            }
        }

        // Centres the title horizontally: for a renderer 120 wide and a title 80 wide, labelX is
        // 20. The translation is undone so later drawing uses renderer coordinates again.
        int labelX = (getWidth() - titleLabelBounds.width) / 2;
        int labelY = 4;
        g.translate(labelX, labelY);

        titleLabel.paint(g);
        g.translate(-labelX, -labelY);

        // The image is centred like the title and starts 6 px below the title's height, which
        // leaves a 2 px gap under a title drawn at y 4.
        int ix = (getWidth() - (int) twfDrawElement.width) / 2;
        int iy = titleLabelBounds.height + 6;

        // Each of the three image kinds is painted at 60x40; the Batik painter gets an extra
        // offset of 3,1 px, and a bitmap is drawn at its own size.
        Object imageObject = getImageObject(moduleData);
        if (imageObject instanceof SvgPainter) {
            SvgPainter moduleImage = (SvgPainter) imageObject;
            g.translate(ix, iy);
            moduleImage.paint(g, 60, 40);
            g.translate(-ix, -iy);
        } else if (imageObject instanceof SvgBatikPainter) {
            SvgBatikPainter batikModuleImage = (SvgBatikPainter) imageObject;
            g.translate(ix + 3, iy + 1);
            batikModuleImage.paint(g, 60, 40);
            g.translate(-(ix + 3), -(iy + 1));
        } else if (imageObject instanceof BufferedImage) {
            BufferedImage bufferedModuleImage = (BufferedImage) imageObject;
            g.drawImage(bufferedModuleImage, ix, iy, this);
        }

        // The lock is drawn at the image's top-left corner, inset 3 px.
        if (!moduleData.isAccessibleByUser()) {
            int lockX = ix + 3;
            int lockY = iy + 3;

            g.translate(lockX, lockY);
            LOCK_PAINTER.paint(g);
            g.translate(-lockX, -lockY);
        }

        if (TransactionPluginAction.hasTransactionFlag(twfDrawElement)) {
            // Right-aligns the icon with a 5 px margin: for an element 60 wide and an icon 16
            // wide, it starts at ix + 39.
            int xCoordinate = (int) (ix + twfDrawElement.width - (int) TRANSACTION_ENABLED_ICON.getWidth() - 5);
            int yCoordinate = iy + 3;

            g.translate(xCoordinate, yCoordinate);
            TRANSACTION_ENABLED_ICON.paint(g);
            g.translate(-xCoordinate, -yCoordinate);
        }

        // Draw additional information
        int additionalIconsX = ix;
        // The bottom edge of the image; each status icon below is shifted up by its own height so
        // that its bottom sits on this line.
        int additionalIconsY = (int) (iy + twfDrawElement.height);

        // Skips the horizontal space taken by the variable-mapping and additional-settings
        // indicators, each with a 1 px gap, so the icons drawn here start to their right.
        additionalIconsX += VariablesIndicatorRenderer.VAR_MAPPING.getWidth() + 1;
        additionalIconsX += AdditionalSettingsIndicatorRenderer.addSettingsPainter.getWidth() + 1;

        // Error suppression comes from the module itself or, failing that, from the nearest parent
        // scope's property, which defaults to false.
        boolean hasErrorSuppression = moduleData.isErrorSuppression();
        if (!hasErrorSuppression) {
            Scope parentScope = ScopeUtil.getModelParentScope(twfDrawSurface, twfDrawElement);
            if (parentScope != null) {
                hasErrorSuppression = parentScope.getDrawElementValue().getProperties().getBooleanPropertyValue(
                    ScopeConfigurationEditDialog.ERROR_SUPPRESSION, false);
            }
        }

        if (hasErrorSuppression) {
            g.translate(additionalIconsX, additionalIconsY - ERROR_SUPPRESSION.getHeight());
            ERROR_SUPPRESSION.paint(g);
            g.translate(-additionalIconsX, -(additionalIconsY - ERROR_SUPPRESSION.getHeight()));

            // Moves the line down by the async icon's height so that a following async icon is
            // drawn below the error-suppression icon instead of on top of it.
            additionalIconsY += WFC_ASYNC_S.getHeight();
        }

        // The async icon appears only for a Workflow Connector whose SynchronousMode property
        // exists and is false; a missing property shows nothing.
        if (moduleData.isPlugin("Workflow Connector")) {
            ModulePropertyHandler mph = twfDrawElementValue.getModulePropertyHandler();
            if (mph != null && mph.containsProperty("SynchronousMode")) {
                boolean sync = mph.getBoolProperty("SynchronousMode");
                if (!sync) {

                    g.translate(additionalIconsX, additionalIconsY - WFC_ASYNC_S.getHeight());
                    WFC_ASYNC_S.paint(g);
                    g.translate(-additionalIconsX, -(additionalIconsY - WFC_ASYNC_S.getHeight()));
                }

            }
        }




        int width = (int) twfDrawElement.width;
        int height = (int) twfDrawElement.height;
        // A frame is drawn only when the selection colour is in use.
        if (!Objects.equals(paintColor, Colors.workflowGeneralColor)) {

            g.setColor(paintColor);
            g.drawRect(ix, iy, width, height);
        }

        // Three translucent 1 px rings, 2 to 4 px outside the image, mark an element that is not
        // protected inside a protected workflow.
        if (isNonProtectedElementInProtectedWorkflow) {
            g.setColor(GfxUtil.changeAlpha(Color.green.darker(), 30));
            g.drawRect(ix - 2, iy - 2, width + 4, height + 4);
            g.drawRect(ix - 3, iy - 3, width + 6, height + 6);
            g.drawRect(ix - 4, iy - 4, width + 8, height + 8);
        }

        if (ModuleAsProcessStarterAction.isAdHocProcessStarter(twfDrawElementValue)) {
            int adHocX = ix;
            // With a SCHEDULER property the ad hoc starter icon moves 15 px left of the image
            // edge.
            if (null != twfDrawElementValue.getModulePropertyHandler()
                && twfDrawElementValue.getModulePropertyHandler().containsProperty("SCHEDULER")) {
                adHocX = ix - 15;
            }
            g.translate(adHocX, iy);
            ADHOC_PROCESS_STARTER_PAINTER.paint(g);
            g.translate(-adHocX, -iy);
        }

        // The test state is fetched only after this check, which guarantees the surface is a test
        // panel, so the cast in getTestState holds.
        if (showTestModePoints()) {
            final ProcessStatus testState = getTestState(twfDrawElementValue.getId());
            if (testState != null) {
                // The start-side icon sits 12 px left of the image and 12 px above its bottom; the
                // end-side icon sits 1 px right of the image's right edge.
                int xIn = ix - ADDITIONAL_BOTTOM_SPACE;
                int yIn = iy + (int) twfDrawElement.height - ADDITIONAL_BOTTOM_SPACE;
                int xOut = ix + (int) twfDrawElement.width + 1;

                drawProcessingStatus(g, testState, yIn, xIn, xOut);
            }
        }

        String moduleInputTypeText = moduleData.getInputMessageType();
        // A type of "*" is not drawn. Otherwise at most 8 characters are drawn, starting 21 px
        // left of the image, with the baseline 12 px below its bottom.
        if (StringUtil.isSet(moduleInputTypeText) && !"*".equals(moduleInputTypeText)) {
            g.setColor(paintColor);
            g.drawChars(moduleInputTypeText.toCharArray(), 0,
                Math.min(moduleInputTypeText.length(), MAX_MODULE_INPUT_OR_OUTPUT_TYPE_LENGTH), ix - ADDITIONAL_SIDE_SPACE, iy
                    + ADDITIONAL_BOTTOM_SPACE + (int) twfDrawElement.height);
        }

        String moduleOutputTypeText = moduleData.getOutputMessageType();
        if (StringUtil.isSet(moduleOutputTypeText) && !"*".equals(moduleOutputTypeText)) {
            // The truncated output type is measured so it can be right-aligned and end 21 px past
            // the image's right edge, on the same baseline as the input type.
            String tmpModuleOutputTypeText = moduleOutputTypeText.substring(0,
                Math.min(moduleOutputTypeText.length(), MAX_MODULE_INPUT_OR_OUTPUT_TYPE_LENGTH));
            int moduleInputTypeTextWidth = getTextWidth(tmpModuleOutputTypeText);
            g.setColor(paintColor);
            g.drawString(tmpModuleOutputTypeText, ix + (int) twfDrawElement.width + ADDITIONAL_SIDE_SPACE
                - moduleInputTypeTextWidth, iy + ADDITIONAL_BOTTOM_SPACE + (int) twfDrawElement.height);
        }

    }

    /**
     * WAITING, ERROR, PROCESSING and RETRY draw their own painter at the start side (xIn); any
     * other non-null status draws the processing painter at the end side (xOut). A null status
     * draws nothing.
     */
    public static void drawProcessingStatus(Graphics2D g, final ProcessStatus testState, int y, int xIn, int xOut) {
        if (testState == null) {
            return;
        }

        if (Objects.equals(testState, ProcessStatus.WAITING)) {
            g.translate(xIn, y);
            ProcessStatus.WAITING_PAINTER.paint(g);
            g.translate(-xIn, -y);
        } else if (Objects.equals(testState, ProcessStatus.ERROR)) {
            g.translate(xIn, y);
            ProcessStatus.ERROR_PAINTER.paint(g);
            g.translate(-xIn, -y);
        } else if (Objects.equals(testState, ProcessStatus.PROCESSING)) {
            g.translate(xIn, y);
            ProcessStatus.PROCESSING_PAINTER.paint(g);
            g.translate(-xIn, -y);
        } else if (Objects.equals(testState, ProcessStatus.RETRY)) {
            g.translate(xIn, y);
            ProcessStatus.RETRY_PAINTER.paint(g);
            g.translate(-xIn, -y);
        } else {
            g.translate(xOut, y);
            ProcessStatus.PROCESSING_PAINTER.paint(g);
            g.translate(-xOut, -y);
        }
    }

    /**
     * only show test mode points (breakpoint, watchpoint, etc), if the user is viewing a twfmodelversion in his tree or in the
     * repository view (headversion or tag-version)
     *
     */
    protected boolean showTestModePoints() {
        // On a surface that is not a test panel, no test points are shown.
        if (getDrawSurface() instanceof DrawPanelTechnicalWorkflowTestBase) {
            DrawPanelTechnicalWorkflowTestBase testPanel = (DrawPanelTechnicalWorkflowTestBase) getDrawSurface();
            return testPanel.isWorkflowHeadVersion() || testPanel.isTaggedWorkflow() || testPanel.isLocalMode();
        }
        return false;
    }

    /**
     * Casts without checking, so callers must first confirm showTestModePoints returns true.
     */
    protected ProcessStatus getTestState(String moduleId) {
        DrawPanelTechnicalWorkflowTestBase testPanel = (DrawPanelTechnicalWorkflowTestBase) getDrawSurface();
        return testPanel.getRunningPointTestState(moduleId);
    }

    /**
     * Picks the image by priority: special start or end icons for an Empty module that is a
     * workflow start or end, then the plugin's SVG painter, then its bitmap, and finally the
     * undefined placeholder. An Empty module that is neither start nor end falls through to the
     * plugin lookup.
     */
    private Object getImageObject(ModuleData moduleData) {
        if (moduleData.isPlugin("Empty")) {
            if (BPDPatternUtil.isTWFStartModule(getDrawElement())) {
                return SPECIAL_EMPTY_INPUT_RENDERER;
            } else if (BPDPatternUtil.isTWFEndModule(getDrawElement())) {
                return SPECIAL_EMPTY_OUTPUT_RENDERER;
            }
        }

        Object svgPainter = ImageServer.getInstance().getSVGPainterForPlugin(moduleData.getPluginName(), moduleData.isActive());
        if (svgPainter != null) {
            return svgPainter;
        }

        BufferedImage img = ImageServer.getInstance().getImageForPlugin(moduleData.getPluginName(), this, moduleData.isActive());
        if (img == null) {
            return UNDEFINED_CONNECTOR_PAINTER;
        } else {
            return img;
        }
    }

    /**
     * Measures with the renderer component's own font.
     */
    private int getTextWidth(String text) {
        return this.getFontMetrics(this.getFont()).stringWidth(text);
    }

    @Override
    public Rectangle2D getDecoratedBounds(Rectangle2D rcBounds) {
        TechnicalWorkflowModule twfDrawElement = (TechnicalWorkflowModule) getDrawElement();
        TechnicalWorkflowDrawElementValue twfDrawElementValue = (TechnicalWorkflowDrawElementValue) twfDrawElement
            .getDrawElementValue();
        if (twfDrawElementValue != null) {
            String moduleTitle = getModuleLabel(twfDrawElementValue);
            titleLabel.setText(moduleTitle);
            titleLabel.getBounds(titleLabelBounds);
            int moduleTitleWidth = titleLabelBounds.width;
            int moduleTitleHeight = titleLabelBounds.height;
            int additionalTitleHeight = 0;
            // An empty title has width 0, which adds no title height.
            if (moduleTitleWidth > 0) {
                additionalTitleHeight = moduleTitleHeight;
            }
            double expandedDrawElementWidth = twfDrawElement.width + 2 * ADDITIONAL_SIDE_SPACE;
            // moduleTitleWidth / 2 uses integer division, so an odd title width loses half a
            // pixel.
            double newX = twfDrawElement.x
                - (moduleTitleWidth > 0 ? (moduleTitleWidth > expandedDrawElementWidth ? ((moduleTitleWidth / 2) - twfDrawElement.width / 2)
                    : ADDITIONAL_SIDE_SPACE)
                    : ADDITIONAL_SIDE_SPACE);
            double newY = twfDrawElement.y - additionalTitleHeight;
            double newWidth = Math.max(expandedDrawElementWidth, moduleTitleWidth);
            double newHeight = twfDrawElement.height + additionalTitleHeight + ADDITIONAL_BOTTOM_SPACE;
            rcBounds.setFrame(newX - 6.0, newY - 6.0, newWidth + 12.0, newHeight + 12.0);
        }

        return rcBounds;
    }

    private String getModuleLabel(TechnicalWorkflowDrawElementValue twfDrawElementValue) {
        String pureModuleTitleText = this.getModuleTitleText(twfDrawElementValue);
        // The title is wrapped at the configured width, with at most two rows.
        return getDisplayableModuleTitleText(pureModuleTitleText, moduleNamesBreakAfterChars, 2);
    }

    private String getModuleTitleText(TechnicalWorkflowDrawElementValue twfDrawElementValue) {
        // Built as name, version, a space, and id. trim removes the space when the id is empty or
        // when name and version are both empty, as in "Mapper[3] (17)" or just "Mapper".
        String moduleLabel = getModuleName(twfDrawElementValue) + getModuleVersion(twfDrawElementValue) + " "
            + getModuleID(twfDrawElementValue);

        return moduleLabel.trim();
    }

    private String getModuleID(TechnicalWorkflowDrawElementValue twfDrawElementValue) {
        if ((twfDrawElementValue != null) && showModuleIDs()) {
            return "(" + twfDrawElementValue.getId() + ")";
        }

        return "";
    }

    private String getModuleVersion(TechnicalWorkflowDrawElementValue twfDrawElementValue) {
        // A version is shown only for modules that are not the head version.
        if ((twfDrawElementValue != null) && showModuleVersions() && !twfDrawElementValue.getModuleKey().isHeadVersion()) {
            return "[" + twfDrawElementValue.getModuleKey().getModuleVersion() + "]";
        }

        return "";
    }

    private String getModuleName(TechnicalWorkflowDrawElementValue twfDrawElementValue) {
        if (twfDrawElementValue == null) {
            return "";
        }

        ModuleData moduleData = twfDrawElementValue.getModuleData();

        if ((moduleData != null) && showModuleNames()) {
            return moduleData.getModuleName();
        }

        return "";
    }

    private boolean showModuleIDs() {
        return WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ShowModuleIDs);
    }

    private boolean showModuleVersions() {
        return WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ShowModuleVersions);
    }

    private boolean showModuleNames() {
        return WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ShowModuleNames);
    }

    /**
     * With width 15 and 2 rows, a 40-character title becomes its first 15 characters, a newline,
     * and then 12 more characters followed by "..." because 25 characters remain. A remainder of
     * exactly 15 characters is kept whole. A null or empty title gives "", and one row means
     * truncation with no line break.
     */
    public static String getDisplayableModuleTitleText(String moduleTitleText, int breakAfterNumberOfChars,
        int maxNumberOfRows) {

        StringBuilder resultBuffer = new StringBuilder();
        if (StringUtil.isSet(moduleTitleText)) {
            if (moduleTitleText.length() > breakAfterNumberOfChars) {
                int createdRows = 0;
                while ((moduleTitleText.length() > breakAfterNumberOfChars) && (createdRows < (maxNumberOfRows - 1))) {
                    resultBuffer.append(moduleTitleText, 0, breakAfterNumberOfChars).append("\n");
                    moduleTitleText = moduleTitleText.substring(breakAfterNumberOfChars);
                    createdRows++;
                }

                if (moduleTitleText.length() > breakAfterNumberOfChars) {
                    resultBuffer.append(moduleTitleText, 0, breakAfterNumberOfChars - 3).append("...");
                } else {
                    resultBuffer.append(moduleTitleText);
                }
            } else {
                resultBuffer.append(moduleTitleText);
            }
        }

        return resultBuffer.toString();
    }
}
