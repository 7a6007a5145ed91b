package com.velnonex.ibis.configuration.repository.content;

import com.velnonex.ibis.configuration.ui.border.GradientTitledBorder;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.Colors;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;

/**
 * A decorating panel for repository tables providing a titled border
 * for the table.
 *
 */
public class RepositoryTableDecorator extends JPanel {

	private GradientTitledBorder titledBorder;

	/**
	 * Creates a new RepositoryTableDecorator.
	 *
	 * @param title
	 *            the title to display on the titled border.
	 * @param table
	 *            the table to decorate.
	 */
	public RepositoryTableDecorator(String title, JTable table) {
		super(new BorderLayout());
		setBackground(Colors.backgroundColor);

		// The titled border is kept in a field so setTitle can change it later. The inner empty
		// border adds one pixel between the title and the table.
		this.setBorder(new CompoundBorder(titledBorder = new GradientTitledBorder(title),
		//empty 1 pixel border on top
		BorderFactory.createEmptyBorder(1, 0, 0, 0)));

		this.add(ScrollPaneFactory.createStrippedScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * Sets the title of the titled border.
	 * @param title the new title.
	 */
	public void setTitle( String title ) {
		titledBorder.setTitle(title);
		// A new title can change the border's size, so layout is redone before repainting.
		super.revalidate();
		super.repaint();
	}

}
