/*
 * Paints the icon for a test-mode marker (start point, watch point or breakpoint) that sits on a
 * connection line or on a workflow module. For each icon it picks the result variant when the test
 * panel reports results for that spot. The surface is cast to DrawPanelTechnicalWorkflowTestBase
 * and the element to TestModePointDrawElement, so this renderer may only be used for such elements
 * on such a surface. After the icons, an outline is drawn if the element is selected.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Objects;

public class TestModePointDrawElementRenderer extends DefaultDrawElementRenderer {

	/**
	 * Each marker kind has a plain icon and a result icon. The painters are static, so every
	 * renderer instance shares one loaded SVG per icon.
	 */
	private final static SvgPainter STARTPOINT_PAINTER = SvgUtil.createSvgPainterWithWarning("25x25/colored/modeling-area_start-point_25.svg");
	private final static SvgPainter STARTPOINT_RESULT_PAINTER = SvgUtil.createSvgPainterWithWarning("25x25/colored/modeling-area_start-result-point_25.svg");
			
	private final static SvgPainter WATCHPOINT_PAINTER = SvgUtil.createSvgPainterWithWarning("25x25/colored/modeling-area_watch-point-lens_25_w.svg");
	private final static SvgPainter WATCHPOINT_RESULT_PAINTER = SvgUtil.createSvgPainterWithWarning("25x25/colored/modeling-area_watch-result-point-lens_25_w.svg");

	private final static SvgPainter BREAKPOINT_PAINTER = SvgUtil.createSvgPainterWithWarning("25x25/colored/modeling-area_stop-point_25.svg");
	private final static SvgPainter BREAKPOINT_RESULT_PAINTER = SvgUtil.createSvgPainterWithWarning("25x25/colored/modeling-area_stop-result-point_25.svg");
	
	public TestModePointDrawElementRenderer() {
		super(true);
	}
	
	@Override
    public void paintDrawElement(Graphics2D g) {
        DrawPanelTechnicalWorkflowTestBase testPanel = (DrawPanelTechnicalWorkflowTestBase) getDrawSurface();
        TestModePointDrawElement testModePointDrawElement = (TestModePointDrawElement) getDrawElement();
        
        DrawElement parentDrawElement = testModePointDrawElement.getParent();

        // Icons are drawn at the expansion offset on both axes. The graphics origin is shifted
        // there before painting and shifted back afterwards.
        int x = getExpansion();
        int y = getExpansion();
        int drawElementWidth = (int) testModePointDrawElement.getWidth();
        int drawElementHeight = (int) testModePointDrawElement.getHeight();

        g.translate(x, y);
        
        // A marker on a connection line is judged by the ids of the line's source and target
        // modules. If either end has no TechnicalWorkflowDrawElementValue, no icon is painted and
        // only the selection outline can appear.
        if(parentDrawElement instanceof ConnectionLine) {
        	ConnectionLine transition = (ConnectionLine) parentDrawElement;
        	
        	TechnicalWorkflowDrawElementValue sourceValue = (TechnicalWorkflowDrawElementValue) transition.getSource().getDrawElementValue();
        	TechnicalWorkflowDrawElementValue targetValue = (TechnicalWorkflowDrawElementValue) transition.getTarget().getDrawElementValue();
        	
        	if(sourceValue != null && targetValue != null) {
        	
            String sourceModuleId = sourceValue.getId();
            String targetModuleId = targetValue.getId();
        	
        	// The flags are tested one by one, so a marker with several flags set paints several
        	// icons at the same origin, each over the one before. A start point shows its result
        	// icon if either end module has results for the id pair whose second id is "-1".
        	if(testModePointDrawElement.isStartPoint() == true) {
        		if(testPanel.isLineWithTestResult(sourceModuleId, "-1") || testPanel.isLineWithTestResult(targetModuleId, "-1")) {
        			STARTPOINT_RESULT_PAINTER.paint(g);
        		} else {                        
        			STARTPOINT_PAINTER.paint(g);
        		}
        	}
        	
        	// Watch points and breakpoints on a line both ask for results on this exact
        	// source-to-target id pair.
        	if(testModePointDrawElement.isWatchPoint() == true) {
        		if(testPanel.isLineWithTestResult(sourceModuleId, targetModuleId)) {
        			WATCHPOINT_RESULT_PAINTER.paint(g);
        		} else {
        			WATCHPOINT_PAINTER.paint(g);
        		}
        	}
        	
        	if(testModePointDrawElement.isBreakPoint() == true) {
        		if(testPanel.isLineWithTestResult(sourceModuleId, targetModuleId)) {
        			BREAKPOINT_RESULT_PAINTER.paint(g);
        		} else {
        			BREAKPOINT_PAINTER.paint(g);
        		}
        	}
        	}
        } else if(parentDrawElement instanceof TechnicalWorkflowModule) {
        	TechnicalWorkflowModule parentTechnicalWorkflowModule = (TechnicalWorkflowModule) parentDrawElement;
        	TechnicalWorkflowDrawElementValue parentValue = (TechnicalWorkflowDrawElementValue) parentTechnicalWorkflowModule.getDrawElementValue();
        	
        	String moduleIdParent = parentValue.getId();
        	
        	if(testModePointDrawElement.isStartPoint() == true) {
        		if(testPanel.isModuleInputWithTestResults(moduleIdParent)) {
        			STARTPOINT_RESULT_PAINTER.paint(g);
        		} else {                        
        			STARTPOINT_PAINTER.paint(g);
        		}
        	}	
        	
        	if(testModePointDrawElement.isInputWatchPoint() == true) {
        		if(testPanel.isModuleInputWithTestResults(moduleIdParent)) {
        			WATCHPOINT_RESULT_PAINTER.paint(g);
        		} else {
        			WATCHPOINT_PAINTER.paint(g);
        		}
        	}	
        	
        	if(testModePointDrawElement.isBreakPoint() == true) {
        		if(testPanel.isModuleOutputWithTestResults(moduleIdParent)) {
        			BREAKPOINT_RESULT_PAINTER.paint(g);
        		} else {
        			BREAKPOINT_PAINTER.paint(g);
        		}
        	}	
        	
        	if(testModePointDrawElement.isWatchPoint() == true) {
        		if(testPanel.isModuleOutputWithTestResults(moduleIdParent)) {
        			WATCHPOINT_RESULT_PAINTER.paint(g);
        		} else {
        			WATCHPOINT_PAINTER.paint(g);
        		}
        	}
        	
        }
        
        // The shift is undone before the outline because drawRect adds x and y itself.
        g.translate(-x, -y);

        // rendering hint 1 marks a selected element
        Color paintColor = getRenderingHint() == 1
                ? Colors.workflowSelectionColor
                : Colors.workflowGeneralColor;

        // Only a selected element gets an outline. The width is reduced by one, so a 25-wide
        // element is outlined across exactly 25 pixel columns, x to x+24. The height is not
        // reduced, so the outline covers one row more than the element's height.
        if (!Objects.equals(paintColor, Colors.workflowGeneralColor)) {
            g.setColor(paintColor);
            g.drawRect(x, y, drawElementWidth - 1, drawElementHeight);
        }
    }
}
