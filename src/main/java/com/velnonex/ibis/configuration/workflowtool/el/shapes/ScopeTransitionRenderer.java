/*
 * Routes and labels connections that leave a scope handler. recomputeConnectionLineSegments builds
 * an orthogonal path from the bottom centre of the source to the left middle of the target, adding
 * a 20-pixel detour where needed. getLabel yields a label only for fault handler sources; it reads
 * the parent Scope's error properties for the target module and returns "catch all", a fault
 * name's local part, or null. drawLabel shortens that label, shifts a "catch all" label by the
 * relative positions of source and target, and places it to the left of where the line meets the
 * target.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.MathUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModulePropertiesHelper;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.BaseTransitionRenderer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Rendering strategy for transitions leaving a scope handler
 */
public class ScopeTransitionRenderer extends BaseTransitionRenderer {
	/**
	 * formatProperty returns this text and drawLabel compares against it, so both rely on this
	 * exact string.
	 */
	private static final String CATCH_ALL = "catch all";

	@Override
	protected void recomputeConnectionLineSegments(ConnectionLine connectionLine) {
		DrawElement sourceDrawElement = connectionLine.getSource();
		DrawElement targetDrawElement = connectionLine.getTarget();
		ExtBounds extSourceBounds = sourceDrawElement.getExtBounds();
		ExtBounds extTargetBounds = targetDrawElement.getExtBounds();

		// There are three routes. If the source ends above the target's centre and lies more than
		// 20 pixels to its left, the line has one bend. If it is above but not far enough to the
		// left, the line drops to the middle of the gap and runs to 20 pixels left of the target.
		// Otherwise the line drops 20 pixels below the source first. Example: source centreX 50
		// and bottom 40, target x 100 and centreY 80, give the points (50,40), (50,80), (100,80).
		if (extSourceBounds.bottom < extTargetBounds.centerY) {
			if (extSourceBounds.centerX < extTargetBounds.x - 20) {
				connectionLine.allocate(3);
				connectionLine.setPN(0, extSourceBounds.centerX, extSourceBounds.bottom);
				connectionLine.setPN(1, extSourceBounds.centerX, extTargetBounds.centerY);
				connectionLine.setPN(2, extTargetBounds.x, extTargetBounds.centerY);

			} else {
				double middleY = MathUtil.computeMid(extSourceBounds.bottom, extTargetBounds.y);
				connectionLine.allocate(5);
				connectionLine.setPN(0, extSourceBounds.centerX, extSourceBounds.bottom);
				connectionLine.setPN(1, extSourceBounds.centerX, middleY);
				connectionLine.setPN(2, extTargetBounds.x - 20, middleY);
				connectionLine.setPN(3, extTargetBounds.x - 20, extTargetBounds.centerY);
				connectionLine.setPN(4, extTargetBounds.x, extTargetBounds.centerY);
			}

		} else {
			connectionLine.allocate(5);
			connectionLine.setPN(0, extSourceBounds.centerX, extSourceBounds.bottom);
			connectionLine.setPN(1, extSourceBounds.centerX, extSourceBounds.bottom + 20);
			connectionLine.setPN(2, extTargetBounds.x - 20, extSourceBounds.bottom + 20);
			connectionLine.setPN(3, extTargetBounds.x - 20, extTargetBounds.centerY);
			connectionLine.setPN(4, extTargetBounds.x, extTargetBounds.centerY);
		}
	}

	@Override
	protected void drawLabel(Graphics2D g, double dx, double dy, ConnectionLine connectionLine) {
		String label = getLabel();
		if (StringUtil.isSet(label)) {

			// A longer label is cut to 14 characters plus an ellipsis, 17 characters at most; a
			// label of exactly 15 characters is kept whole. The catch-all check below runs after
			// this cut.
			if (label.length() > 15) {
				label = label.substring(0, 14) + "...";
			}
			int addX = 0;
			int addY = 0;

			if (CATCH_ALL.equals(label)) {
				double sourceYLocation = connectionLine.getSource().getBounds().getY();
				double targetYLocation = connectionLine.getTarget().getBounds().getY();
				double sourceXLocation = connectionLine.getSource().getBounds().getX();
				double targetXLocation = connectionLine.getTarget().getBounds().getX();

				// A positive diffYValue means the source's top is below the target's top.
				// Examples: diffY 20 gives addY 30; diffY 60 gives addX 20 and addY 50; a source
				// at or above the target with diffX below -40 gives addX -30.
				double diffYValue = sourceYLocation - targetYLocation;
				double diffXValue = sourceXLocation - targetXLocation;

				/*
				 * The label offset depends on the relative position of source
				 * and target on the draw surface; the offset values are
				 * arbitrary.
				 */
				if ((diffYValue <= 30) && (diffYValue > 0)) {
					addY = (int) (sourceYLocation - targetYLocation) + 10;

				} else if (sourceYLocation > targetYLocation) {
					addX = 20;
					addY = 50;
				} else if (diffXValue < -40) {
					addX = -30;
				}
			}

			connectionLineLabel.setText(label);
			connectionLineLabel.getBounds(connectionLineLabelBounds);
			int labelWidth = connectionLineLabelBounds.width;
			int labelHeight = connectionLineLabelBounds.height;

			// The target is asked for its connection point relative to the second-to-last point of
			// the line, which is the start of the final segment.
			Point2D pt = connectionLine.getTarget().getConnection(
					connectionLine.getPN(connectionLine.getPointCount() - 2), null);

			// Puts the label's right edge 26 pixels left of that point, with the label centred
			// vertically on it, both relative to dx/dy, and then adds the catch-all shifts.
			int labelX = (int) Math.ceil(pt.getX() - dx - labelWidth - 26) + addX;
			int labelY = (int) Math.ceil(pt.getY() - dy - labelHeight / 2) + addY;

			drawLabel(g, connectionLineLabel, labelX, labelY, labelWidth, labelHeight);
		}
	}

	@Override
	protected String getLabel() {
		// The properties are read from the handler's parent scope, not from the handler itself.
		ConnectionLine connectionLine = (ConnectionLine) getDrawElement();
		DrawElement source = connectionLine.getSource();
		if (Scope.isFaultHandlerChild(source)) {
			return getConnectionLineLabel(((ScopeHandlerChild) source).getParent(), connectionLine.getTarget());
		}

		return null;
	}

	/**
	 * Returns the error fault name (if any) for this transition
	 * 
	 * @return the label of the transition or NULL if no label is set
	 */
	protected String getConnectionLineLabel(DrawElement source, DrawElement target) {
		// Returns null unless both values exist and the source has a non-empty property map.
		DrawElementValue targetValue = target.getDrawElementValue();
		if (targetValue != null) {
			DrawElementValue sourceValue = source.getDrawElementValue();
			if ((sourceValue != null) && sourceValue.hasProperties()) {
				MapProperty properties = sourceValue.getProperties();

				if ((properties != null) && !properties.isEmpty()) {
					return formatProperty(source, properties, targetValue);
				}
			}
		}

		return null;
	}

	/**
	 * Looks up the error configuration of the source for the target module.
	 * 
	 * @return "catch all", the local part of the configured fault name, or
	 *         NULL if none is configured
	 */
	protected String formatProperty(DrawElement source, MapProperty properties, DrawElementValue targetValue) {
		// Keys are "error@@@" followed by the decorated target module name. A CatchAll entry whose
		// value equals that name takes priority over a per-module entry.
		String moduleKey = ModulePropertiesHelper.getDecoratedModuleName(targetValue);
		IBISProperty catchAllProperty = properties.get("error@@@CatchAll");

		if ((catchAllProperty != null) && catchAllProperty.getStringValue().equals(moduleKey)) {
			return CATCH_ALL;
		}

		IBISProperty errorConfigurationProperty = properties.get("error@@@" + moduleKey);

		if (errorConfigurationProperty != null) {
			String resultValue = errorConfigurationProperty.getStringValue();

			// The stored value is split on "@@@" and only the first part is used. A value such as
			// {ns}Name is reduced to Name, and a value QName rejects is kept as it is. If the
			// split yields nothing, the whole stored value is returned.
			List<String> values = StringUtil.explode("@@@", resultValue);
			if (!values.isEmpty()) {
				resultValue = values.get(0);
				if (resultValue.startsWith("{")) {
					try {
						QName extractedQName = QName.valueOf(resultValue);
						resultValue = extractedQName.getLocalPart();
					} catch (IllegalArgumentException e) {
						// just keep the faultName
					}
				}
			}
			return resultValue;
		}

		return null;
	}
}
