/*
 * Static helpers that move style values between styleable draw elements, style sheets, the style
 * panel and the server configuration, and build the style sub-menu. SaveStyleAsServerDefaultAction
 * calls saveAsServerDefaults from that menu. Each method tests the element against the Changeable*
 * interfaces and ProcessMapProcessUser one after another, so an element that implements several
 * has every matching facet handled. Server defaults are kept in one MapProperty per style
 * identifier, named "ToolsetStyle." plus the identifier. saveAsServerDefaults writes that map, and
 * restoreServerDefaults reads it, falling back to restoreFactoryDefaults when none is stored.
 * Style sheets follow their own rules: setStyleTo copies only modified values, and setStyleFrom
 * skips values marked unset by null or -1.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.styleable;

import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderTypeElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.StyleableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessUser;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.ColorProperty;
import com.velnonex.ibis.utils.property.type.FloatProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a helper class with static methods to help handling with a StyleableDrawElement
 * 
 */
public class StyleableDrawElementUtil {

	/**
	 * Add a menu item to the specified popup-menu.
	 * 
	 * @param thePopupMenu the specified popup-menu to change
	 * @param drawSurface the drawSurface, the specified drawElement is part of
	 * @param initiatedOnDrawElement this EditStyle menu item was activated on this
	 * drawElement, which is listed (or can be retrieved through the drawSurface)
	 * in the "drawElements"-List.
	 * @param drawElements all drawElements that are selected and will be changed,
	 * if the mentioned menu item "EditStyle" is activated
	 */
	public static void addContextMenu(ISPopupMenu thePopupMenu, DrawSurface drawSurface,
			DrawElement initiatedOnDrawElement, List<? extends DrawElement> drawElements) {
		// A null list and an empty list both mean there is nothing to style, so no sub-menu is
		// added.
		if (drawElements == null || drawElements.isEmpty()) {
			return;
		}
		
		//Find the styleable drawElement the menu was initiated upon
		StyleableDrawElement inititatedOnStyleableDrawElement = null;
		// This stays null when the element under the pointer is not styleable, and EditStyleAction
		// is still built with that null.
		if (initiatedOnDrawElement instanceof StyleableDrawElement) {
			inititatedOnStyleableDrawElement = (StyleableDrawElement) initiatedOnDrawElement;
		}
		
		//Find all styleable drawElement in the list
		ArrayList<StyleableDrawElement> styleableDrawElements = null;
		// The list is created lazily, so it stays null when no element is styleable. Example: a
		// selection of three elements of which two are styleable yields a list of those two, in
		// selection order.
		for (DrawElement drawElement : drawElements) {
			if (drawElement instanceof StyleableDrawElement) {
				if (styleableDrawElements == null) {
					styleableDrawElements = new ArrayList<StyleableDrawElement>();
				}
				styleableDrawElements.add((StyleableDrawElement) drawElement);
			}
		}
		
		//Create the sub-menu only if there is any styleable drawElement
		if (styleableDrawElements != null && !styleableDrawElements.isEmpty()) {
			ISMenu menu = new ISMenu(BasePanel.getLangString("StyleableDrawElement.menu.format"));
				// Editing acts on every styleable element in the selection, not just the one the
				// menu was opened on.
				menu.addActionMenuItem(new EditStyleAction(drawSurface, inititatedOnStyleableDrawElement, styleableDrawElements));
				menu.addSeparator();
				// The action is always built with the first styleable element, and the boolean
				// passed is true only when exactly one is selected. With two styleable elements it
				// still receives the first one, but with false.
				menu.addActionMenuItem(new SaveStyleAsServerDefaultAction(drawSurface, styleableDrawElements.get(0)),
						(styleableDrawElements.size() == 1));
				// Both restore actions get the whole styleable list, so they reset every selected
				// styleable element.
				menu.addActionMenuItem(new RestoreServerDefaultStyleAction(drawSurface, styleableDrawElements));
				menu.addSeparator();
				menu.addActionMenuItem(new RestoreFactoryDefaultStyleAction(drawSurface, styleableDrawElements));
			thePopupMenu.add(menu);
		}			
	}

	/**
	 * modifies the specified styleSheet with the styles taken from the specified 
	 * fromDrawElement. Only styles that are marked as modified are set.
	 * 
	 * @param fromDrawElement The styles, that you want to set on the styleSheet
	 * will be taken from this specified drawElement
	 * @param toStyleSheet all the styles, that are taken from the drawElement
	 * will be set on this stylesheet
	 */
	public static void setStyleTo(StyleableDrawElement fromDrawElement, StyleSheet toStyleSheet) {
		
		// Each block copies a value only when the element reports it as modified. An untouched
		// value leaves whatever the style sheet already holds for that key.
		if (fromDrawElement instanceof ChangeableBackgroundColorElement) {
			ChangeableBackgroundColorElement e = (ChangeableBackgroundColorElement) fromDrawElement;
			if (e.getChangeableBackgroundColor().isModified()) {
				toStyleSheet.setBackgroundColor((e.getChangeableBackgroundColor()).getColor());
			}
		}
		// The fill style and its two colors have separate modified flags, so any one of them can
		// be copied without the others.
		if (fromDrawElement instanceof ChangeableBackgroundElement) {
			ChangeableBackgroundElement e = (ChangeableBackgroundElement) fromDrawElement;
			if (e.getFillStyle().isFillStyleModified()) {
				toStyleSheet.setBackgroundFillStyle(e.getFillStyle().getFillStyle());
			}
			if (e.getFillStyle().getChangeableColor1().isModified()) {
				toStyleSheet.setBackgroundFillColor1(e.getFillStyle().getChangeableColor1().getColor());
			}
			if (e.getFillStyle().getChangeableColor2().isModified()) {
				toStyleSheet.setBackgroundFillColor2(e.getFillStyle().getChangeableColor2().getColor());
			}
		}
		// Line type and line thickness are likewise checked and copied one by one.
		if (fromDrawElement instanceof ChangeableBorderTypeElement) {
			ChangeableBorderTypeElement e = (ChangeableBorderTypeElement) fromDrawElement;
			if (e.getChangeableBorderType().isLineTypeModified()) {
				toStyleSheet.setLineType(e.getChangeableBorderType().getLineType());
			}
			if (e.getChangeableBorderType().isLineThicknessModified()) {
				toStyleSheet.setLineThickness(e.getChangeableBorderType().getLineThickness());
			}
		}
		if (fromDrawElement instanceof ChangeableBorderColorElement) {
			ChangeableBorderColorElement e = (ChangeableBorderColorElement) fromDrawElement;
			if (e.getChangeableBorderColor().isModified()) {
				toStyleSheet.setBorderColor(e.getChangeableBorderColor().getColor());
			}
		}
		// Font style, size and color each have their own modified flag and are written
		// independently.
		if (fromDrawElement instanceof ChangeableFontStyleElement) {
			ChangeableFontStyleElement e = (ChangeableFontStyleElement) fromDrawElement;
			if (e.getChangeableFont().isStyleModified()) {
				toStyleSheet.setFontStyle(e.getChangeableFont().getStyle());
			}
			if (e.getChangeableFont().isSizeModified()) {
				toStyleSheet.setFontSize(e.getChangeableFont().getSize());
			}
			if (e.getChangeableFont().isColorModified()) {
				toStyleSheet.setFontColor(e.getChangeableFont().getColor());
			}
		}
		//Because ProcessUser does not have a regular style, the ProcessUser
		//stores the colors of their corresponding parts with a generic
		//color-key in the styleSheet.
		if (fromDrawElement instanceof ProcessMapProcessUser) {
			ProcessMapProcessUser e = (ProcessMapProcessUser) fromDrawElement;
			// The generic keys Head, Tie and Shirt used in style sheets differ from HeadColor,
			// TieColor and ShirtColor, which saveAsServerDefaults writes to the server map.
			// Renaming one set does not affect the other.
			if (e.getStyle().getHeadColor().isModified()) {
				toStyleSheet.setGenericColor("Head", e.getStyle().getHeadColor().getColor());
			}		
			if (e.getStyle().getTieColor().isModified()) {
				toStyleSheet.setGenericColor("Tie", e.getStyle().getTieColor().getColor());
			}		
			if (e.getStyle().getShirtColor().isModified()) {
				toStyleSheet.setGenericColor("Shirt", e.getStyle().getShirtColor().getColor());
			}		
		}
	}

	/**
	 * Sets all styles from the specified styleSheet onto the specified 
	 * toDrawElement
	 * 
	 * @param styleSheet all style informations to set on the specified drawElement
	 * @param toDrawElement the modified drawElement
	 */
	public static void setStyleFrom(StyleSheet styleSheet, StyleableDrawElement toDrawElement) {
		
		// A null color means the style sheet has no value, so the element keeps its current
		// background color.
		if (toDrawElement instanceof ChangeableBackgroundColorElement) {
			Color color = styleSheet.getBackgroundColor();
			if (color != null) {
				ChangeableBackgroundColorElement e = (ChangeableBackgroundColorElement) toDrawElement;
				e.getChangeableBackgroundColor().setColor(color);
			}
		}
		if (toDrawElement instanceof ChangeableBackgroundElement) {
			// The fill style is set from the sheet in every case, while each fill color is set
			// only when the sheet returns a non-null color.
			int fillStyle = styleSheet.getBackgroundFillStyle();
			Color color1 = styleSheet.getBackgroundFillColor1();
			Color color2 = styleSheet.getBackgroundFillColor2();
			ChangeableBackgroundElement e = (ChangeableBackgroundElement) toDrawElement;
			e.getFillStyle().setFillStyle(fillStyle);
			
			if (color1 != null) {
				e.getFillStyle().getChangeableColor1().setColor(color1);
			}
			if (color2 != null) {
				e.getFillStyle().getChangeableColor2().setColor(color2);
			}
		}
		if (toDrawElement instanceof ChangeableBorderTypeElement) {
			int lineType = styleSheet.getLineType();
			float lineThickness = styleSheet.getLineThickness();
			ChangeableBorderTypeElement e = (ChangeableBorderTypeElement) toDrawElement;
			// -1 marks an unset line type or thickness. The float thickness is compared with -1
			// after widening, so only exactly -1.0 is skipped; for example, 0.5 is applied.
			if (lineType != -1) {
				e.getChangeableBorderType().setLineType(lineType);
			}
			if (lineThickness != -1) {
				e.getChangeableBorderType().setLineThickness(lineThickness);
			}
		}
		if (toDrawElement instanceof ChangeableBorderColorElement) {
			Color borderColor = styleSheet.getBorderColor();
			if (borderColor != null) {
				ChangeableBorderColorElement e = (ChangeableBorderColorElement) toDrawElement;
				e.getChangeableBorderColor().setColor(borderColor);
			}
		}
		if (toDrawElement instanceof ChangeableFontStyleElement) {
			ChangeableFontStyleElement e = (ChangeableFontStyleElement) toDrawElement;
			int fontStyle = styleSheet.getFontStyle();
			// -1 for style or size and null for color are skipped one at a time, so a sheet
			// holding only a font size changes only the size.
			if (fontStyle != -1) {
				e.getChangeableFont().setStyle(fontStyle);
			}
			int fontSize = styleSheet.getFontSize();
			if (fontSize != -1) {
				e.getChangeableFont().setSize(fontSize);
			}
			Color fontColor = styleSheet.getFontColor();
			if (fontColor != null) {
				e.getChangeableFont().setColor(fontColor);
			}
		}
		if (toDrawElement instanceof ProcessMapProcessUser) {
			ProcessMapProcessUser e = (ProcessMapProcessUser) toDrawElement;
			// When the sheet has any generic colors, all three parts are set together, each from
			// whatever getGenericColor returns for its key.
			if (styleSheet.hasGenericColors()) {
				e.getStyle().getHeadColor().setColor(styleSheet.getGenericColor("Head"));
				e.getStyle().getTieColor().setColor(styleSheet.getGenericColor("Tie"));
				e.getStyle().getShirtColor().setColor(styleSheet.getGenericColor("Shirt"));
			}
		}
	}

	/**
	 * Sets all styles from the specified stylePanel onto the specified 
	 * toDrawElement
	 * 
	 * @param stylePanel all style informations to set on the specified drawElement
	 * @param toDrawElement the modified drawElement
	 */
	public static void setStyleFrom(StylePanel stylePanel, StyleableDrawElement toDrawElement) {

		// Each facet is applied only when the panel supports it and the element implements the
		// matching interface. A facet the panel does not support is left unchanged, even on an
		// element that has it.
		if (stylePanel.supportsChangeableBackgroundColor()) {
			if (toDrawElement instanceof ChangeableBackgroundColorElement) {
				Color color = stylePanel.getBackgroundColor();
				ChangeableBackgroundColorElement e = (ChangeableBackgroundColorElement) toDrawElement;
				// A new Color with the same red, green, blue and alpha values is stored, so the
				// element holds its own instance rather than the panel's object.
				e.getChangeableBackgroundColor().setColor(new Color(color.getRed(), color.getGreen(),
						color.getBlue(), color.getAlpha()));
			}
		}
		
		if (stylePanel.supportsChangeableBackground()) {
			if (toDrawElement instanceof ChangeableBackgroundElement) {
				ChangeableBackgroundElement e = (ChangeableBackgroundElement) toDrawElement;
				// Unlike the style-sheet variant, panel values are applied without any unset
				// checks. Fill style and both fill colors are always written together.
				e.getFillStyle().setFillStyle(stylePanel.getBackgroundFillStyle());
				e.getFillStyle().getChangeableColor1().setColor(stylePanel.getBackgroundFillColor1());
				e.getFillStyle().getChangeableColor2().setColor(stylePanel.getBackgroundFillColor2());
			}
		}
		
		if (stylePanel.supportsChangeableBorderType()) {
			if (toDrawElement instanceof ChangeableBorderTypeElement) {
				ChangeableBorderTypeElement e = (ChangeableBorderTypeElement) toDrawElement;
				// Line type and thickness are taken from the panel together whenever border type
				// is supported.
				e.getChangeableBorderType().setLineType(stylePanel.getBorderType());
				e.getChangeableBorderType().setLineThickness(stylePanel.getBorderThickness());
			}
		}
		
		if (stylePanel.supportsChangeableBorderColor()) {
			if (toDrawElement instanceof ChangeableBorderColorElement) {
				Color color = stylePanel.getBorderColor();
				ChangeableBorderColorElement e = (ChangeableBorderColorElement) toDrawElement;
				e.getChangeableBorderColor().setColor(new Color(color.getRed(), color.getGreen(),
						color.getBlue(), color.getAlpha()));
			}
		}
		
		// Font style, size and color are all replaced at once. The color is stored as a fresh
		// Color copy, like the background and border colors above.
		if (stylePanel.supportsChangeableFontStyle()) {
			if (toDrawElement instanceof ChangeableFontStyleElement) {
				ChangeableFontStyleElement e = (ChangeableFontStyleElement) toDrawElement;
				int fontStyle = stylePanel.getFontStyle();
				e.getChangeableFont().setStyle(fontStyle);
				int fontSize = stylePanel.getFontSize();
				e.getChangeableFont().setSize(fontSize);
				Color fontColor = stylePanel.getFontColor();
				e.getChangeableFont().setColor(new Color(fontColor.getRed(), fontColor.getGreen(), fontColor.getBlue(), fontColor.getAlpha()));
			}
		}
		
		// The three figure colors are set straight from the panel's getters whenever the panel
		// supports this style.
		if (stylePanel.supportsProcessUserStyle()) {
			if (toDrawElement instanceof ProcessMapProcessUser) {
				ProcessMapProcessUser e = (ProcessMapProcessUser) toDrawElement;
				e.getStyle().getHeadColor().setColor(stylePanel.getProcessUserHeadColor());
				e.getStyle().getTieColor().setColor(stylePanel.getProcessUserTieColor());
				e.getStyle().getShirtColor().setColor(stylePanel.getProcessUserShirtColor());
			}
		}
	}

	/**
	 * Saves the current style settings on the specified element as server-defaults.
	 * IMPORTANT: Server-defaults are specified for one element-type, so calling this
	 * method will lose the styles that are currently defined as server-defaults for the
	 * element-type, i.e. they would be overwritten with the values stored in the
	 * corresponding ChangeableStyle-attributes. If you need to store several styles,
	 * store them in a StyleSheet.
	 * 
	 * @param drawElement the specified drawElement that provides the style settings
	 * that you want to store as server default settings.
	 */
	public static void saveAsServerDefaults(StyleableDrawElement drawElement) {
		// The identifier selects the server map. For example, identifier Box maps to the property
		// named ToolsetStyle.Box, the same name restoreServerDefaults reads.
		String styleIdentifier = drawElement.getStyleIdentifier();
		try {
			// An existing map for this identifier is updated in place; otherwise a new one with
			// the same name is created. This code writes entries but removes none.
			MapProperty elementStyles = (MapProperty) ServerConfiguration.getProperty("ToolsetStyle." + styleIdentifier);
			if (elementStyles == null) {
				elementStyles = new MapProperty("ToolsetStyle." + styleIdentifier);
			}
			
			// Every value of each matching facet is written, whether modified or not. This differs
			// from setStyleTo, which copies only modified values.
			if (drawElement instanceof ChangeableBackgroundColorElement) {
				ChangeableBackgroundColorElement e = (ChangeableBackgroundColorElement) drawElement;
				elementStyles.setProperty(new ColorProperty("BackgroundColor", (e.getChangeableBackgroundColor()).getColor()));
			}
			if (drawElement instanceof ChangeableBackgroundElement) {
				ChangeableBackgroundElement e = (ChangeableBackgroundElement) drawElement;
				// The property classes chosen here must match the casts in restoreServerDefaults.
				// BackgroundFillStyle, BorderType, FontStyle and FontSize are IntegerProperty,
				// BorderThickness is FloatProperty, and the rest are ColorProperty.
				elementStyles.setProperty(new IntegerProperty("BackgroundFillStyle", e.getFillStyle().getFillStyle()));
				elementStyles.setProperty(new ColorProperty("BackgroundFillColor1", e.getFillStyle().getChangeableColor1().getColor()));
				elementStyles.setProperty(new ColorProperty("BackgroundFillColor2", e.getFillStyle().getChangeableColor2().getColor()));
			}
			if (drawElement instanceof ChangeableBorderTypeElement) {
				ChangeableBorderTypeElement e = (ChangeableBorderTypeElement) drawElement;
				elementStyles.setProperty(new IntegerProperty("BorderType", e.getChangeableBorderType().getLineType()));
				elementStyles.setProperty(new FloatProperty("BorderThickness", e.getChangeableBorderType().getLineThickness()));
			}
			if (drawElement instanceof ChangeableBorderColorElement) {
				ChangeableBorderColorElement e = (ChangeableBorderColorElement) drawElement;
				elementStyles.setProperty(new ColorProperty("BorderColor", e.getChangeableBorderColor().getColor()));
			}
			if (drawElement instanceof ChangeableFontStyleElement) {
				ChangeableFontStyleElement e = (ChangeableFontStyleElement) drawElement;
				elementStyles.setProperty(new IntegerProperty("FontStyle", e.getChangeableFont().getStyle()));
				elementStyles.setProperty(new IntegerProperty("FontSize", e.getChangeableFont().getSize()));
				elementStyles.setProperty(new ColorProperty("FontColor", e.getChangeableFont().getColor()));
			}
			if (drawElement instanceof ProcessMapProcessUser) {
				ProcessMapProcessUser e = (ProcessMapProcessUser) drawElement;
				elementStyles.setProperty(new ColorProperty("HeadColor", e.getStyle().getHeadColor().getColor()));
				elementStyles.setProperty(new ColorProperty("TieColor", e.getStyle().getTieColor().getColor()));
				elementStyles.setProperty(new ColorProperty("ShirtColor", e.getStyle().getShirtColor().getColor()));
			}

			// The map is stored only after every facet has been written into it. This method never
			// changes the element itself.
			ServerConfiguration.setProperty(elementStyles);
		} catch (VelnonexException ise) {
			// A VelnonexException from reading or storing the configuration is reported to the
			// user here and not rethrown, so callers such as the save action continue normally.
			InstantMessagingDialog.addToolsetException("Could not save the the styles for the element '" + styleIdentifier + "' on the server!", ise);
		}
	}

	/**
	 * restores the styles of the specified drawElement by taking the stored server-
	 * defaults. If the element has currently no values stored on the server, the
	 * factory defaults are taken.<br />
	 * If a specific style (e.g. color) has no defined value in the server-defaults,
	 * the factory default value of this drawElement is taken.
	 * 
	 * @param drawElement the drawElement which style attributes shall be restored.
	 */
	public static void restoreServerDefaults(DrawElement drawElement) {
		// Elements that are not styleable are ignored and keep their current style.
		if (drawElement instanceof StyleableDrawElement) {
			String styleIdentifier = ((StyleableDrawElement) drawElement).getStyleIdentifier();
			// This reads the same ToolsetStyle name that saveAsServerDefaults writes for the
			// element's style identifier.
			MapProperty elementStyles = (MapProperty) ServerConfiguration.getProperty("ToolsetStyle." + styleIdentifier);
			
			// With no map stored for this identifier, every facet is reset to its factory default
			// instead.
			if (elementStyles == null) {
				restoreFactoryDefaults(drawElement);
			} else {
				if (drawElement instanceof ChangeableBackgroundColorElement) {
					ChangeableBackgroundColorElement e = (ChangeableBackgroundColorElement) drawElement;
					// The lookup gets a property named as in saveAsServerDefaults and holding the
					// element's default color. The color of the property returned is then set on
					// the element.
					ColorProperty bgColorProperty = (ColorProperty) elementStyles.get(new ColorProperty("BackgroundColor", e.getChangeableBackgroundColor().getDefaultColor()));
					e.getChangeableBackgroundColor().setColor(bgColorProperty.getColor());
				}
				if (drawElement instanceof ChangeableBackgroundElement) {
					ChangeableBackgroundElement e = (ChangeableBackgroundElement) drawElement;
					// Each cast assumes the stored entry has the same property class that
					// saveAsServerDefaults writes for that name. Changing a type in one method
					// means changing it in the other.
					IntegerProperty fillStyleProperty = (IntegerProperty) elementStyles.get(new IntegerProperty("BackgroundFillStyle", e.getFillStyle().getDefaultFillStyle()));
					ColorProperty fillColor1Property = (ColorProperty) elementStyles.get(new ColorProperty("BackgroundFillColor1", e.getFillStyle().getChangeableColor1().getDefaultColor()));
					ColorProperty fillColor2Property = (ColorProperty) elementStyles.get(new ColorProperty("BackgroundFillColor2", e.getFillStyle().getChangeableColor2().getDefaultColor()));
					e.getFillStyle().setFillStyle(fillStyleProperty.getIntegerValue());
					e.getFillStyle().getChangeableColor1().setColor(fillColor1Property.getColor());
					e.getFillStyle().getChangeableColor2().setColor(fillColor2Property.getColor());
				}
				if (drawElement instanceof ChangeableBorderTypeElement) {
					ChangeableBorderTypeElement e = (ChangeableBorderTypeElement) drawElement;
					// Border type is read as an integer and thickness as a float, matching the
					// IntegerProperty and FloatProperty written when saving.
					IntegerProperty borderTypeProperty = (IntegerProperty) elementStyles.get(new IntegerProperty("BorderType", e.getChangeableBorderType().getDefaultLineType()));
					FloatProperty borderThicknessProperty = (FloatProperty) elementStyles.get(new FloatProperty("BorderThickness", e.getChangeableBorderType().getDefaultLineThickness()));
					e.getChangeableBorderType().setLineType(borderTypeProperty.getIntegerValue());
					e.getChangeableBorderType().setLineThickness(borderThicknessProperty.getFloatValue());
				}
				if (drawElement instanceof ChangeableBorderColorElement) {
					ChangeableBorderColorElement e = (ChangeableBorderColorElement) drawElement;
					ColorProperty borderColorProperty = (ColorProperty) elementStyles.get(new ColorProperty("BorderColor", e.getChangeableBorderColor().getDefaultColor()));
					e.getChangeableBorderColor().setColor(borderColorProperty.getColor());
				}
				if (drawElement instanceof ChangeableFontStyleElement) {
					ChangeableFontStyleElement e = (ChangeableFontStyleElement) drawElement;
					// Each font value is looked up and applied before the next one is read. Every
					// lookup again carries the element's own default as its value.
					IntegerProperty fontStyleProperty = (IntegerProperty) elementStyles.get(new IntegerProperty("FontStyle", e.getChangeableFont().getDefaultStyle()));
					e.getChangeableFont().setStyle(fontStyleProperty.getIntegerValue());
					IntegerProperty fontSizeProperty = (IntegerProperty) elementStyles.get(new IntegerProperty("FontSize", e.getChangeableFont().getDefaultSize()));
					e.getChangeableFont().setSize(fontSizeProperty.getIntegerValue());
					ColorProperty fontColorProperty = (ColorProperty) elementStyles.get(new ColorProperty("FontColor", e.getChangeableFont().getDefaultColor()));
					e.getChangeableFont().setColor(fontColorProperty.getColor());
				}
				if (drawElement instanceof ProcessMapProcessUser) {
					ProcessMapProcessUser e = (ProcessMapProcessUser) drawElement;
					// These server keys end in Color, unlike the Head, Tie and Shirt generic keys
					// that style sheets use for the same parts.
					ColorProperty headColorProperty = (ColorProperty) elementStyles.get(new ColorProperty("HeadColor", e.getStyle().getHeadColor().getDefaultColor()));
					ColorProperty tieColorProperty = (ColorProperty) elementStyles.get(new ColorProperty("TieColor", e.getStyle().getTieColor().getDefaultColor()));
					ColorProperty shirtColorProperty = (ColorProperty) elementStyles.get(new ColorProperty("ShirtColor", e.getStyle().getShirtColor().getDefaultColor()));
					e.getStyle().getHeadColor().setColor(headColorProperty.getColor());
					e.getStyle().getTieColor().setColor(tieColorProperty.getColor());
					e.getStyle().getShirtColor().setColor(shirtColorProperty.getColor());
				}
			}
		}
	}

	/**
	 * Restores the factory default settings for the specified element.
	 * 
	 * @param drawElement the element which style attributes shall be restored.
	 */
	public static void restoreFactoryDefaults(DrawElement drawElement) {
		// Every facet the element implements is set from its own default getter, so no server or
		// style-sheet data is involved. restoreServerDefaults also uses this path when no server
		// map exists.
		if (drawElement instanceof StyleableDrawElement) {
			if (drawElement instanceof ChangeableBackgroundColorElement) {
				ChangeableBackgroundColorElement e = (ChangeableBackgroundColorElement) drawElement;
				e.getChangeableBackgroundColor().setColor(e.getChangeableBackgroundColor().getDefaultColor());
			}
			if (drawElement instanceof ChangeableBackgroundElement) {
				ChangeableBackgroundElement e = (ChangeableBackgroundElement) drawElement;
				e.getFillStyle().setFillStyle(e.getFillStyle().getDefaultFillStyle());
				e.getFillStyle().getChangeableColor1().setColor(e.getFillStyle().getChangeableColor1().getDefaultColor());
				e.getFillStyle().getChangeableColor2().setColor(e.getFillStyle().getChangeableColor2().getDefaultColor());
			}
			if (drawElement instanceof ChangeableBorderTypeElement) {
				ChangeableBorderTypeElement e = (ChangeableBorderTypeElement) drawElement;
				e.getChangeableBorderType().setLineType(e.getChangeableBorderType().getDefaultLineType());
				e.getChangeableBorderType().setLineThickness(e.getChangeableBorderType().getDefaultLineThickness());
			}
			if (drawElement instanceof ChangeableBorderColorElement) {
				ChangeableBorderColorElement e = (ChangeableBorderColorElement) drawElement;
				e.getChangeableBorderColor().setColor(e.getChangeableBorderColor().getDefaultColor());
			}
			if (drawElement instanceof ChangeableFontStyleElement) {
				ChangeableFontStyleElement e = (ChangeableFontStyleElement) drawElement;
				e.getChangeableFont().setStyle(e.getChangeableFont().getDefaultStyle());
				e.getChangeableFont().setSize(e.getChangeableFont().getDefaultSize());
				e.getChangeableFont().setColor(e.getChangeableFont().getDefaultColor());
			}
			// Head, tie and shirt colors are each reset to their own defaults.
			if (drawElement instanceof ProcessMapProcessUser) {
				ProcessMapProcessUser e = (ProcessMapProcessUser) drawElement;
				e.getStyle().getHeadColor().setColor(e.getStyle().getHeadColor().getDefaultColor());
				e.getStyle().getTieColor().setColor(e.getStyle().getTieColor().getDefaultColor());
				e.getStyle().getShirtColor().setColor(e.getStyle().getShirtColor().getDefaultColor());
			}
		}
	}

}//StyleableDrawElementUtil
