/*
 * Edits a fixed-length position as start, end and length spinners in a GridBagLayout: start and
 * end sit on the first row and length on the second. Start and end bound an inclusive range, so
 * length = end - start + 1. Releasing a key in the end spinner recomputes length, and releasing a
 * key in the length spinner recomputes end. setNode loads "posStart" and "posEnd" and derives the
 * length from them.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

public class FixedLengthPanel extends AbstractLengthPanel {
	
	/**
	 * No top or right inset; 5 pixels on the left and at the bottom of every cell.
	 */
	private final Insets DEFAULT_ROW_INSETS = new Insets(0, 5, 5, 0);
	private IBISJSpinner spinLength;
	private IBISJSpinner spinStart;
	private IBISJSpinner spinEnd;

	public FixedLengthPanel(){
		super(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.FixedLength.Title"));
		init();
	}
	
	private void init(){
		setLayout(new GridBagLayout());
		
		// Row 0 holds the start label and spinner in columns 0–1, a gap in column 2, the end label
		// and spinner in columns 3–4, and a gap in column 5; row 1 holds the length label and
		// spinner in columns 0–1.
		addStart(0, 0);
		addSeparator(2, 0);
		addEnd(3, 0);
		addSeparator(5, 0);
		addLength(0, 1);
	}

	private void addStart(int gridX, int gridY) {
		
		JLabel lblStart = new JLabel(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.FixedLength.Start"), SwingConstants.RIGHT);
		addToGrid(lblStart, gridX, gridY);
		
		// Start defaults to 1 and ranges from 0 to 65535.
		SpinnerModel startModel = new SpinnerNumberModel(1, 0, 65535, 1);
		
		spinStart = IBISComponentFactory.createSpinner(startModel)
			.withName("Start");
		spinStart.setPreferredSize(new Dimension(60, 20));
		spinStart.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyReleased(KeyEvent e) {
			}
		});
		addToGrid(spinStart, gridX + 1, gridY);
	}

	private void addEnd(int gridX, int gridY) {
		
		String labelText = EDIUIUtil.getLangString("EDIAdapter.Details.Panel.FixedLength.End");
		JLabel lblEnd = new JLabel(labelText + ":", SwingConstants.RIGHT);
		addToGrid(lblEnd, gridX, gridY);
		
		// End defaults to 2 and cannot go below 1.
		SpinnerModel endModel = new SpinnerNumberModel(2, 1, 65535, 1);
		
		spinEnd = IBISComponentFactory.createSpinner(endModel)
			.withName("End");
		spinEnd.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				
				try {
					// Example: start 5 and end 9 give length 5; start 10 and end 8 give -1, which
					// the else branch turns into 0.
					int start = ((Integer)spinStart.getValue()).intValue();
					int end = ((Integer)spinEnd.getValue()).intValue();
					int length = calculateLength(start, end);
					if (length > 0) {
						spinLength.setValueWithBoundsChecking(Integer.valueOf(length));
					}
					else {
						spinLength.setValueWithBoundsChecking(Integer.valueOf(0));
					}
				} catch (Exception ex) {
					spinLength.setValueWithBoundsChecking(Integer.valueOf(0));
				}
			}
		});
		spinEnd.setPreferredSize(new Dimension(60, 20));
		spinEnd.setMinimumSize(new Dimension(60, 20));
		spinEnd.setMaximumSize(new Dimension(60, 20));
		addToGrid(spinEnd, gridX + 1, 0);
	}
	
	private void addLength(int gridX, int gridY) {
		
		String labelText = EDIUIUtil.getLangString("EDIAdapter.Details.Panel.FixedLength.Length");
		JLabel lblLength = new JLabel(labelText + ":", SwingConstants.RIGHT);
		addToGrid(lblLength, gridX, gridY);
		
		SpinnerModel lengthModel = new SpinnerNumberModel(1, 0, 65535, 1);
		
		spinLength = IBISComponentFactory.createSpinner(lengthModel)
			.withName("LenFixed");
		spinLength.setPreferredSize(new Dimension(60, 20));
		spinLength.setMinimumSize(new Dimension(60, 20));
		spinLength.setMaximumSize(new Dimension(60, 20));
		spinLength.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				
				try {
					int start = ((Integer)spinStart.getValue()).intValue();
					int length = ((Integer)spinLength.getValue()).intValue();
					// Example: start 5 and length 3 give end 7. A length of 0 gives end 4, which
					// is below start, so end is left unchanged.
					int end = calculateEndPosition(start, length);
					if (end >= start) {
						spinEnd.setValueWithBoundsChecking(Integer.valueOf(end));
					}
				} catch (Exception ex) {
					spinEnd.setValueWithBoundsChecking(Integer.valueOf(0));
				}
			}
		});
		addToGrid(spinLength, gridX + 1, gridY);
	}
	
	private void addSeparator(int gridX, int gridY) {

		Component area = Box.createRigidArea(new Dimension(5,5));
		addToGrid(area, gridX, gridY);
	}
	
	private void addToGrid(Component component, int gridX, int gridY) {
		GridBagConstraints c = new GridBagConstraints();
		// Every component is added with horizontal weight 1 and anchored to the west of its cell,
		// using the shared insets.
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = DEFAULT_ROW_INSETS;
		c.fill = -1;
		c.gridx = gridX;
		c.gridy = gridY;
		add(component, c);
	}
	
	/**
	 * Inclusive range: the positions 3 through 3 give a length of 1.
	 */
	private int calculateLength(int start, int end) {
		
		return end - start + 1;
	}
	
	/**
	 * Inverse of calculateLength: start 3 and length 1 give end 3.
	 */
	private int calculateEndPosition(int start, int length) {
		
		return start + length - 1;
	}

	@Override
	public void setNode(XmlElementTreeNode node) {
		
		// Expects both attributes to hold integers; a missing or non-numeric value makes
		// Integer.valueOf or parseInt throw NumberFormatException. Length is derived rather than
		// read, so posStart "5" and posEnd "9" set length to 5.
		String start = node.getAttributeValue("posStart");
		spinStart.setValueWithBoundsChecking(Integer.valueOf(start));
		String end = node.getAttributeValue("posEnd");
		spinEnd.setValueWithBoundsChecking(Integer.valueOf(end));
		spinLength.setValueWithBoundsChecking(Integer.valueOf(calculateLength(Integer.parseInt(start), Integer.parseInt(end))));
	}
}
