/*
 * Writes application-wide Swing defaults into the global UIManager table: colours for task panes,
 * menus and separators, option pane and tree icons, titled border and text area fonts, and an
 * Enter key binding for buttons. apply() runs every group in turn. The values only reach
 * components whose UI is created or updated afterwards. Fonts derive from the Label.font of the
 * look and feel active when the instance is constructed, and the plain-font overrides for Metal
 * are applied only when Metal itself is the active look and feel.
 */
package com.velnonex.ibis.configuration;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.VirtimoColors;
import com.velnonex.ibis.font.IconProvider;
import com.velnonex.ibis.utils.IBISTracer;

import de.virtimo.FontAwesomeIcon;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class WorkbenchUIDefaults
{

	private static final IBISTracer TRACER = IBISTracer.getTracer( WorkbenchUIDefaults.class );

	/**
	 * Both colours are read once, when the class loads.
	 */
	private static final Color BACKGROUND_COLOR = Colors.backgroundColor;
	private static final Color TEXT_COLOR = Colors.TEXT_COLOR;

	private static final Color TITLE_BORDER_COLOR = Color.black;

	private final Font font;
	private final Font plainFont;

	{
		// This runs at construction. If the look and feel defines no Label.font, font is null and
		// deriveFont throws a NullPointerException.
		font = UIManager.getFont("Label.font");
		plainFont = font.deriveFont( Font.PLAIN );
	}

	public void apply()
	{
		applyTaskPaneDefaults();
		applyOptionsPaneDefaults();
		applyTreeDefaults();
		applyMenuDefaults();
		applyTitleBorderDefaults();
		applyButtonDefaults();
		applyTextAreaDefaults();
		applyMetalLAFDefaults();
	}

	private void applyButtonDefaults()
	{
		// The look and feel's button input map is changed in place, so every button sharing it
		// gets the binding. Nothing happens if the look and feel defines no such map.
		final Object inputMap = UIManager.get( "Button.focusInputMap" );
		if ( inputMap != null ) {

			InputMap originalMap = (InputMap) inputMap;
			// onKeyRelease false binds the key press to "pressed"; the true variant below binds
			// the key release to "released", so Enter clicks a focused button.
			KeyStroke stroke = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0, false );
			originalMap.put( stroke, "pressed" );

			stroke = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0, true );
			originalMap.put( stroke, "released" );
		}
	}

	private void applyMenuDefaults()
	{
		// Separator
		UIManager.put( "Separator.background", BACKGROUND_COLOR );
		UIManager.put( "Separator.foreground", Color.GRAY);
		UIManager.put( "Separator.insets", new Insets( 10,10,10,10) );
		UIManager.put( "Separator.thickness", 10 );

		// With this false, top-level menus paint with Menu.background instead of the menu bar's
		// background.
		UIManager.put( "Menu.useMenuBarBackgroundForTopLevel", Boolean.FALSE);

		UIManager.put( "Menu.background", BACKGROUND_COLOR );
		UIManager.put( "MenuBar.background", BACKGROUND_COLOR );
		UIManager.put( "MenuItem.background", BACKGROUND_COLOR );
	}

	private void applyOptionsPaneDefaults()
	{
		// Each option pane icon becomes a 32x32 glyph from the icon font, tinted in its own
		// colour. OptionPane.successIcon is not one of JOptionPane's message types, so it only
		// appears where code looks it up by that key.
		UIManager.put("OptionPane.questionIcon", IconProvider.getImageIcon(new FontAwesomeIcon( '\uf2fd' ), 32, 32, VirtimoColors.PRIMARY_BLUE));
		UIManager.put("OptionPane.warningIcon", IconProvider.getImageIcon(new FontAwesomeIcon( '\uf321' ), 32, 32, VirtimoColors.SECONDARY_YELLOW));
		UIManager.put("OptionPane.informationIcon", IconProvider.getImageIcon(new FontAwesomeIcon( '\uf30f' ), 32, 32, VirtimoColors.SECONDARY_BLUE));
		UIManager.put("OptionPane.successIcon", IconProvider.getImageIcon(new FontAwesomeIcon( '\uf14a' ), 32, 32, VirtimoColors.SECONDARY_GREEN));
		UIManager.put("OptionPane.errorIcon", IconProvider.getImageIcon(new FontAwesomeIcon( '\uf2d3' ), 32, 32, VirtimoColors.PRIMARY_RED));
	}

	private void applyTextAreaDefaults()
	{
		UIManager.put( "TextArea.font" , plainFont );
	}

	private void applyTitleBorderDefaults()
	{
		// Titled borders use the bold variant of the same base label font.
		UIManager.put( "TitledBorder.font", font.deriveFont( Font.BOLD ) );
		UIManager.put( "TitledBorder.titleColor", TITLE_BORDER_COLOR );
	}

	private void applyTreeDefaults()
	{
		// Each icon is fetched from the ImageServer singleton by its resource path at the time
		// apply runs.
		UIManager.put( "Tree.expandedIcon", ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_folder_expanded_16.png" ));
		UIManager.put( "Tree.collapsedIcon", ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_folder_collapsed_16.png" ));
		UIManager.put( "Tree.closedIcon", ImageServer.getInstance().getImageIcon("16x16/colored/folder_neutral_closed_16.png" ));
		UIManager.put( "Tree.openIcon", ImageServer.getInstance().getImageIcon("16x16/colored/folder_neutral_open_16.png" ));
		// Draws the connecting lines between tree nodes in look and feels that honour this key.
		UIManager.put( "Tree.paintLines", Boolean.TRUE );
	}

	private void applyTaskPaneDefaults()
	{
		// TaskPaneGroup
		UIManager.put("TaskPaneGroup.background", BACKGROUND_COLOR);
		UIManager.put("TaskPaneGroup.titleForeground", TEXT_COLOR);

		// TaskPane
		UIManager.put("TaskPane.background", BACKGROUND_COLOR);
		// Identical gradient start and end colours give task panes a flat background.
		UIManager.put("TaskPane.backgroundGradientStart", BACKGROUND_COLOR );
		UIManager.put("TaskPane.backgroundGradientEnd", BACKGROUND_COLOR);
	}

	private void applyMetalLAFDefaults()
	{
		final LookAndFeel lookAndfeel = UIManager.getLookAndFeel();
		TRACER.debug( "Current LookAndFeel" + lookAndfeel.getClass().getName() );

		// -- just "Metal" --------------------
		if( MetalLookAndFeel.class.getName().equals( UIManager.getLookAndFeel().getClass().getName() )) {

			TRACER.debug( "Apply metal Look & Feel fonts" );
			UIManager.put( "CheckBox.font" , plainFont );
			UIManager.put( "CheckBox.disabledText" , plainFont );
			UIManager.put( "CheckBoxMenuItem.font" , plainFont );
			UIManager.put( "ComboBox.font" , plainFont );

			// This overwrites Label.font, so a WorkbenchUIDefaults constructed later derives its
			// fonts from this plain font.
			UIManager.put( "Label.font" , plainFont );

			UIManager.put( "List.font" , plainFont );


			UIManager.put( "Menu.font" , plainFont );
			UIManager.put( "MenuBar.font" , plainFont );
			UIManager.put( "MenuItem.font" , plainFont );
			UIManager.put( "OptionPane.font" , plainFont );
			UIManager.put( "PopupMenu.font" , plainFont );
			UIManager.put( "RadioButton.font" , plainFont );
			UIManager.put( "RadioButtonMenuItem.font" , plainFont );
			UIManager.put( "Spinner.font" , plainFont );
		}
	}

}
