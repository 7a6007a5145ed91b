package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.IBISColorChooser;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows a color as a swatch button that opens the color chooser, next to a label with the
 * formatted value.
 */
public class IBISColorComponent extends JPanel implements ActionListener, I_IBISComponent {

	private String fComponentName = "";
	
	private Color color;
	
	private IBISJButton button;
	
	private JLabel label;
	
	/**
	 * Contructor.
	 * 
	 * @param color 
	 * 			The initially shown color.
	 */
	public IBISColorComponent(Color color) {
		// 5 pixel horizontal gap between swatch and label.
		super(new BorderLayout(5, 0));
		
		this.color = color;
		
		button = IBISComponentFactory.createButton().withName("Default");
		button.addActionListener(this);
		label = new JLabel();
		
		add(button, BorderLayout.WEST);
		add(label, BorderLayout.CENTER);
		setColor(color);
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.components.I_IBISComponent#getComponentName()
	 */
	public String getComponentName() {
		return fComponentName;
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.components.I_IBISComponent#setComponentName(java.lang.String)
	 */
	public void setComponentName(String componentName) {
		fComponentName = componentName;
		button.setComponentName(componentName);
	}

	/** 
	 * @see com.velnonex.ibis.configuration.ui.components.I_IBISComponent#getName()
	 */
	public String getName() {
		if (StringUtil.isSet(super.getName())) {
			return super.getName();
		}
		String parentName = "null";
		if (getParent() != null) {
			parentName = getParent().getName();
		}
		return parentName + "." + getComponentName() + ".ColorComponent";
	}

	/** 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		Color newColor = IBISColorChooser.showDialog(this, color);
		// A null result means the chooser was cancelled; the color stays and no event is fired.
		if (newColor != null) {
			// Fired before setColor, so listeners calling getColor still see the old color.
			// setColor itself fires nothing.
			firePropertyChange("color", color, newColor);
			setColor(newColor);
		}
	}

	
	
	/**
	 * Accessor to dynamic internal parameter: color
	 *
	 * @return color
	 */
	public Color getColor() {
		return color;
	}

	/** 
	 * Icon showing a framed swatch of the color.
	 *
	 */
	static class ColorIcon implements Icon {
		
		private Color color;
		
		private int width = 80;
		private int height = 18;
		
		/**
		 * Private constructor.
		 * 
		 * @param color
		 */
		private ColorIcon(Color color) {
			this.color = color;
		}
		
		/**
		 * @see javax.swing.Icon#getIconWidth()
		 */
		public int getIconWidth() {
			return width;
		}

		/**
		 * @see javax.swing.Icon#getIconHeight()
		 */
		public int getIconHeight() {
			return height;
		}

		/**
		 * Paints a white box with a black frame and fills its inner
		 * area with the color.
		 * 
		 * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Works on a copy so color changes do not leak into the caller's Graphics; disposed at
			// the end.
			Graphics2D g2d = (Graphics2D)g.create();
			
			g2d.setColor(Color.WHITE);
			// For the 80x18 icon the black frame spans x+1..x+79 and y+1..y+17. The color fill
			// covers x+3..x+77 and y+3..y+15, leaving a one-pixel white ring inside the frame.
			g2d.fillRect(x + 1, y + 1, width - 2, height - 2);
			g2d.setColor(Color.BLACK);
			g2d.drawRect(x + 1, y + 1, width - 2, height - 2);
			
			g2d.setColor(color);
			g2d.fillRect(x + 3, y + 3, width - 6 + 1, height - 6 + 1);

			g2d.dispose();
		}
		
	}
	
	
	/**
	 * Accessor to dynamic internal parameter: color
	 *
	 * @param color
	 */
	public void setColor(Color color) {
		this.color = color;
		button.setIcon(new ColorIcon(color));
		label.setText(PropertyHelper.getStringFormattedValue(color));
	}

	
	
	
	
}
