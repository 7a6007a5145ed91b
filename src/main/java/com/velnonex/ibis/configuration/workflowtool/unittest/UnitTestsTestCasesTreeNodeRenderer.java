/*
 * Renders the nodes of the unit test tree. A test case node gets its name, the test case icon,
 * plain font and the modified or new color. Start point and breakpoint nodes get an icon chosen by
 * whether the point is configured, plus a localized label. When the test case has validation
 * results, a narrow result strip is joined horizontally onto the point icon. A point is painted
 * red when its test case is on display in the tool pane and the pane returns no test mode point
 * for it. The tree must be a UnitTestsTestCasesTree and each value a UnitTestsTestCasesTreeNode,
 * or the casts fail.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest;

import com.velnonex.ibis.configuration.ui.MultiIcon;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchTreeColors;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestStartPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.server.unittest.validation.report.ValidationReportBreakpoint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;

public class UnitTestsTestCasesTreeNodeRenderer extends BaseTreeCellRenderer {

	/**
	 * Loaded once per class. The 16x16 images are the main node icons, and the 2x16 images are the
	 * result strips combined through MultiIcon.
	 */
	private static final ImageIcon TESTCASE_ICON = ImageServer.getInstance().getImageIcon(
		"16x16/colored/validation_karo_grey_16.png");

	private static final ImageIcon STARTPOINT_NOT_CONFIGURED_ICON = ImageServer.getInstance().getImageIcon(
		"16x16/colored/modeling-area_start-point_16.png");

	private static final ImageIcon STARTPOINT_CONFIGURED_ICON = ImageServer.getInstance().getImageIcon(
		"16x16/colored/modeling-area_start-result-point_16.png");

	private static final ImageIcon STOPPOINT_NOT_CONFIGURED_ICON = ImageServer.getInstance().getImageIcon(
		"16x16/colored/modeling-area_stop-point_16.png");

	private static final ImageIcon STOPPOINT_CONFIGURED_ICON = ImageServer.getInstance().getImageIcon(
		"16x16/colored/modeling-area_stop-result-point_16.png");

	private static final ImageIcon VALIDATIONRESULT_NONE_ICON = ImageServer.getInstance().getImageIcon(
		"2x16/colored/validation-result_none_2.png");

	private static final ImageIcon VALIDATIONRESULT_FAILED_ICON = ImageServer.getInstance().getImageIcon(
		"2x16/colored/validation-result_failed_2.png");

	private static final ImageIcon VALIDATIONRESULT_SUCCESS_ICON = ImageServer.getInstance().getImageIcon(
		"2x16/colored/validation-result_success_2.png");

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
		boolean isLeaf, int row, boolean focus) {
		// The superclass sets the default text, colors and selection state first, and the code
		// below overrides only what it needs.
		super.getTreeCellRendererComponent(tree, value, isSelected, expanded, isLeaf, row, focus);

		// The tool pane decides the red marking and deletes inaccessible test cases.
		UnitTestsToolPane unitTestsToolPane = ((UnitTestsTestCasesTree) tree).getUnitTestsToolPane();

		UnitTestsTestCasesTreeNode testCaseNode = (UnitTestsTestCasesTreeNode) value;
		TestCaseInfo testCaseInfo = testCaseNode.getTestCaseInfo();
		// Nodes with no TestCaseInfo on their path, such as the root, keep the default rendering.
		if (testCaseInfo == null) {
			return this;
		}

		if (testCaseNode.isTestCaseInfoNode()) {
			if (testCaseInfo.isTestCaseAccessible()) {
				UnitTestTestCase testCase = testCaseInfo.getTestCase();

				setText(testCase.getName());

				if (testCaseInfo.isModified()) {
					// selected is the inherited field, not the isSelected parameter. Modified
					// takes precedence when a test case is both modified and new.
					setForeground(selected ? WorkSpace
						.getColorProperty(WorkbenchTreeColors.ModifiedItemSelectedForeground) : WorkSpace
						.getColorProperty(WorkbenchTreeColors.ModifiedItemForeground));
				} else if (testCaseInfo.isNew()) {
					setForeground(selected ? WorkSpace.getColorProperty(WorkbenchTreeColors.NewItemSelectedForeground)
						: WorkSpace.getColorProperty(WorkbenchTreeColors.NewItemForeground));
				}

				setIcon(TESTCASE_ICON);
				// Only test case nodes are forced to plain style.
				setFontStyle(Font.PLAIN);

			} else {
				// Painting has a side effect here: an inaccessible test case is removed through
				// the tool pane instead of being drawn.
				unitTestsToolPane.deleteTestCase(testCaseNode);
			}
		} else if (testCaseNode.isStartPointNode()) {
			UnitTestStartPoint startPoint = testCaseNode.getStartPoint();
			Icon icon = startPoint.isConfigured() ? STARTPOINT_CONFIGURED_ICON
					: STARTPOINT_NOT_CONFIGURED_ICON;
			// A start point never looks up its own result, so its strip is always the none icon.
			if (testCaseInfo.hasValidationResult()) {
				icon = new MultiIcon(MultiIcon.Alignment.HORIZONTAL, icon, VALIDATIONRESULT_NONE_ICON);
			}
			setText(BasePanel.getLangString("UnitTests.TestCase.StartPoint"));

			if (unitTestsToolPane.isThisTestCaseInfoInDisplay(testCaseInfo)
					&& unitTestsToolPane.getTestModePoint(startPoint) == null) {
				setForeground(Color.red);
			}

			setIcon(icon);
		} else if (testCaseNode.isBreakPointNode()) {
			UnitTestBreakPoint breakPoint = testCaseNode.getBreakPoint();
			Icon icon = breakPoint.isConfigured() ? STOPPOINT_CONFIGURED_ICON
					: STOPPOINT_NOT_CONFIGURED_ICON;
			if (testCaseInfo.hasValidationResult()) {
				// Getting the validation result for the breakpoint
				ValidationReportBreakpoint validationResult = testCaseInfo.getValidationResult(breakPoint);
				if (validationResult != null) {
					// When a validation result exists, set the icon success or failed
					if (validationResult.getValidationResult()) {
						icon = new MultiIcon(MultiIcon.Alignment.HORIZONTAL, icon, VALIDATIONRESULT_SUCCESS_ICON);
					} else {
						icon = new MultiIcon(MultiIcon.Alignment.HORIZONTAL, icon, VALIDATIONRESULT_FAILED_ICON);
					}
				} else {
					// When there is no validation result for this breakpoint, set the none icon
					icon = new MultiIcon(MultiIcon.Alignment.HORIZONTAL, icon, VALIDATIONRESULT_NONE_ICON);
				}
			}
			setText(BasePanel.getLangString("UnitTests.TestCase.BreakPoint"));
			
			if(unitTestsToolPane.isThisTestCaseInfoInDisplay(testCaseInfo) && unitTestsToolPane.getTestModePoint(breakPoint) == null) {
				setForeground(Color.red);
			}
			
			setIcon(icon);
		}
		return (this);
	}

	/**
	 * Does nothing when there is no font or the style already matches, so no new font is derived
	 * on each paint.
	 */
	private void setFontStyle(int fontStyle) {
		Font font = getFont();
		if (font != null) {
			if (font.getStyle() != fontStyle) {
				setFont(font.deriveFont(fontStyle));
			}
		}
	}

	@Override
	public void setIcon(Icon icon) {
		super.setIcon(icon);
		// The disabled icon is set to the same image, so a disabled tree shows the colored icon
		// rather than a derived disabled one.
		setDisabledIcon(icon);
	}
}
