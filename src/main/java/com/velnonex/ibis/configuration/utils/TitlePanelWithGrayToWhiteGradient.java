package com.velnonex.ibis.configuration.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * A Panel showing a title on a gradient background.
 * 
 */
public class TitlePanelWithGrayToWhiteGradient extends JPanel
{


	/**
	 * Set once in the boolean constructor, which every other constructor reaches through
	 * this(...).
	 */
	private final JLabel textLabel;


	/**
	 * Creates a {@link JPanel} with a gradient title.
	 * The title is placed inside a scrollpane
	 * to secure its visibility.
	 */
	
	public TitlePanelWithGrayToWhiteGradient()
	{
		// The default title is not bold.
		this(false);
	}

	
	public TitlePanelWithGrayToWhiteGradient(boolean bold)
	{
		// No gaps, so the scroll pane fills the whole panel.
		super( new BorderLayout( 0, 0 ) );
		textLabel = new JLabel();
		textLabel.setForeground( Color.black );
		if ( bold )
			textLabel.setFont(textLabel.getFont().deriveFont(Font.BOLD));
		

		// Build Top
		GradientPanel top = new GradientPanel( new FlowLayout( FlowLayout.LEFT,
				5, 2 ) )
		{
			@Override
			public String getComponentName()
			{
				return "Info";
			}
		};
		// The gradient runs from the look-and-feel "control" colour to Colors.backgroundColor.
		top.setFromGradientColor( UIManager.getLookAndFeelDefaults().getColor(
				"control" ) );
		top.setToGradientColor( Colors.backgroundColor );
		top.add( textLabel );
		// 21 and 31 are the Swing constants VERTICAL_SCROLLBAR_NEVER and
		// HORIZONTAL_SCROLLBAR_NEVER, so the pane never shows scroll bars.
		JScrollPane scroll = new JScrollPane( 21, 31 );
		scroll.setBorder( BorderFactory.createEmptyBorder() );
		scroll.getViewport().add( top );
		this.add( scroll, BorderLayout.CENTER );
		
	}

	/**
	 * Creates a {@link JPanel} with a gradient title
	 * showing the given text.
	 */
	public TitlePanelWithGrayToWhiteGradient( String text )
	{
		this(  );
		textLabel.setText( text );
	}

	/**
	 * Sets the text that is displayed in this panel
	 * @param text to be displayed
	 */
	public void setText( String text )
	{
		textLabel.setText( text );
	}

}
