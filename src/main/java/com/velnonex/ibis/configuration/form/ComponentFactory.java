/*
 * Builds Swing components from dom4j form elements and applies the element's attributes to them.
 * Each create method builds one widget and passes it to setCommon, which applies the editable,
 * enabled, name, color, font, tooltip, visibility, reflective method, border, size, mnemonic,
 * alignment and copy-content settings in a fixed order. Some work needs the finished component
 * tree, so it is recorded in maps and done later by completeBuild: margins for text-like
 * components, sizes and disabling of groups, and auto mnemonics. Per-form state (named components,
 * table cells, mandatory fields, patterns, error texts) drives validation and content copying
 * afterwards. reinit clears that state for the next form, but the buffer of external images and
 * rendered HTML lives on until reinitBuffer.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.IOUtils;
import org.apache.oro.text.perl.MalformedPerl5PatternException;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Builds Swing components from XUL form elements.
 */
public class ComponentFactory {

	/** Logging */
	static IBISTracer Tracer = IBISTracer.getTracer(ComponentFactory.class);

	/**
	 * Fallback icon, used when an Image element has no data, when a load gives nothing, or when
	 * the icon reports zero height; also used for buttons whose Image child yields no usable icon.
	 */
	private static final ImageIcon DEFAULT_ICON = ImageServer.getInstance().getImageIcon(IconConstants.TOOLBAR_QUESTION);
	/**
	 * Used in setSize: before width and height are applied, a TextArea's preferred height is
	 * replaced by this value, so a TextArea with only a width attribute ends up 130 high.
	 */
	private static final int TEXT_AREA_MIN_HEIGHT = 130;
	/**
	 * Likewise, a TextField given only a height attribute takes this width as its preferred width
	 * instead of its natural preferred width.
	 */
	private static final int TEXT_FIELD_MIN_WIDTH = 150;
	/**
	 * Name of the attribute whose value becomes the component name in design mode, in place of
	 * name or path.
	 */
	public static final String XUL_ID = "_xulid"; //$NON-NLS-1$
	public static final Color DESIGN_BACKGROUND = Color.gray;
	public static final Color NON_VISIBLE_BACKGROUND = Color.lightGray;
	public static final int DESIGN_BORDER = 10;
	/**
	 * In design mode, completeBuild fixes a group that has no children and zero width or height at
	 * DESIGN_MIN_X by DESIGN_MIN_Y (60 by 30), so it stays visible and can be clicked.
	 */
	public static final int DESIGN_MIN_X = 60;
	public static final int DESIGN_MIN_Y = 30;
	/**
	 * Width of the design-mode outline added by setDesignBorder; it is also the horizontal and
	 * vertical gap of table-layout panels in design mode, which lets the gray background show as
	 * grid lines.
	 */
	private static final int DESIGN_VISIBLE_BORDER = 1;

	/**
	 * Connect timeout in milliseconds for getStreamFromURL.
	 */
	private static final int DEFAULT_URL_TIMEOUT = 5000;
	/**
	 * Read timeout in milliseconds for getStreamFromURL; a server that stalls longer than this
	 * between reads makes the load fail.
	 */
	private static final int DEFAULT_SO_TIMEOUT = 1000;

	/**
	 * Placeholder text for calendars without rendered HTML; createWidget also passes it to its
	 * label's constructor before it replaces the text.
	 */
	private static final String CALENDAR_EN = "Calendar"; //$NON-NLS-1$

	/**
	 * Text of the placeholder label that completeBuild puts into empty, unlabeled groups in design
	 * mode.
	 */
	static final String EMPTY = "[empty]"; //$NON-NLS-1$
	/**
	 * Outline that createPanel adds in design mode to panels whose name starts with "XSD_".
	 */
	private static final Border GENERATED_BORDER = BorderFactory.createLineBorder(XulBoard.BORDER_GENERATED_CONTENT, 2);
	/**
	 * markConstraint adds this outline in design mode when an enabled attribute holds a constraint
	 * expression, that is a value starting with "{".
	 */
	private static final Border CONSTRAINT_BORDER_DISABLED = BorderFactory.createLineBorder(XulBoard.BORDER_CONSTRAINT_CONTENT_DISABLED, 1);
	/**
	 * Same as above for a visible attribute that holds a constraint expression.
	 */
	private static final Border CONSTRAINT_BORDER_HIDDEN = BorderFactory.createLineBorder(XulBoard.BORDER_CONSTRAINT_CONTENT_HIDDEN, 1);

	/** Attributes */
	private Color _warningColor = new Color(255, 230, 220);

	//Swing components
	/** name:Component (JComponent) */
	private HashMap _components = new HashMap();
	/** name: FormTableComponent */
	private HashMap _tableComponents = new HashMap();

	/** component to invoke setSize() on */
	private HashMap _groupsToSizeLater = new HashMap();
	/** path:name */
	private HashMap _pathAsName = new HashMap();
	/**
	 * Maps each text-like component to the margin Insets parsed by setBorder. completeBuild turns
	 * these into borders once the components have parents and an opaque ancestor can be found.
	 */
	private HashMap _needBorderLater = new HashMap();
	/**
	 * Components whose element has mandatory="true"; getEmptyMandatories checks their current
	 * content.
	 */
	private ArrayList _mandatories = new ArrayList();
	/**
	 * Maps a component to its regular expression, resolved per language in setClientValidation;
	 * getWrongPatternComponents walks this map.
	 */
	private HashMap _patterns = new HashMap();
	/** JComponent:XMLElement */
	private HashMap<JComponent, Element> _errorTexts = new HashMap<JComponent, Element>();
	/**
	 * Group name to ButtonGroup, so radio buttons that share a group attribute anywhere in the
	 * form exclude each other. It is cleared only by reinit.
	 */
	private HashMap<String, ButtonGroup> _buttonGroups = new HashMap<String, ButtonGroup>();

	/**
	 * Bundle named by the root's translator attribute. When it is set, checkAndDoTranslate looks
	 * up labels as "<language>-<text>" keys.
	 */
	private ResourceBundle _resourceBundle;

	/**
	 * Attached by createButton to every button it creates; the button's action command carries the
	 * event string that createButton assembles.
	 */
	private ActionListener _actionListener;
	/**
	 * Non-null only when the root element has autoMnenomics="true". While it is set, setMnenomic
	 * ignores explicit mnenomic attributes, and labels, buttons, check boxes and radio buttons
	 * register with it instead.
	 */
	private AutoMnenomic _autoMnenomic = null;
	/** default border for group components */
	private int _defaultGroupBorder = 0;
	/** global default for all border (same for each side) */
	private int _defaultBorder = 0;
	/**
	 * The three defaults below come from setDefaults, which runs for every Panel element. A later
	 * Panel therefore replaces the defaults for all components created after it.
	 */
	private Color _defaultForeground;
	private Color _defaultTextBackground;
	private Font _defaultFont;

	private boolean _designMode = false;

	/**
	 * Gates whether Web and Calendar elements fetch and render their HTML; when it is off, they
	 * show placeholders or stay empty.
	 */
	private boolean _showExternalHtml = false;

	/**
	 * Cache of rendered HTML components and loaded ImageIcons, keyed by URL or element path.
	 * reinit keeps it, so reopening a form does not fetch the same resources again.
	 */
	private HashMap<String, Object> _externalResourcesBuffer;

	public ComponentFactory(ActionListener actionListener, final Element root, boolean designMode) {
		_actionListener = actionListener;
		_designMode = designMode;
		_externalResourcesBuffer = new HashMap<String, Object>();
		// Reads warning color, auto-mnemonic flag and translator bundle from the root before any
		// component is built, because create methods consult them.
		getStuffFromRootNode(root);
	}

	/**
	 * Prepares the factory for another form. Warning color and resource bundle are only replaced
	 * when the new root defines them, so values from the previous form otherwise remain; the
	 * group, border, color and font defaults also persist until the next Panel element resets
	 * them.
	 */
	public void reinit(ActionListener actionListener, Element root, boolean designMode) {
		_components.clear();
		_tableComponents.clear();
		_groupsToSizeLater.clear();
		_mandatories.clear();
		_patterns.clear();
		_errorTexts.clear();
		_pathAsName.clear();
		_needBorderLater.clear();
		_buttonGroups.clear();
		// Reset so that auto mnemonics exist only if the new root asks for them again.
		_autoMnenomic = null;
		_actionListener = actionListener;
		_designMode = designMode;
		getStuffFromRootNode(root);
	}

	/**
	 * The only place the external resource cache is emptied; call it when URLs may now serve
	 * different content.
	 */
	public void reinitBuffer() {
		_externalResourcesBuffer.clear();
	}

	/**
	 *return the error text for the component, null if none
	 */
	public String getErrorText(JComponent c) {
		// The element is stored rather than the text, so the language is resolved at call time:
		// with a German default locale "errorText.de" is tried first, then plain "errorText".
		Element element = _errorTexts.get(c);
		if (element != null) {
			String value = element.attributeValue("errorText." + Locale.getDefault().getLanguage()); //$NON-NLS-1$
			if (value == null) {
				value = element.attributeValue("errorText"); //$NON-NLS-1$
			}
			return value;
		}
		return null;
	}

	private void getStuffFromRootNode(final Element root) {
		// An undecodable color is ignored, which keeps the default (or the previous form's)
		// warning color.
		String errorColor = root.attributeValue("warningColor"); //$NON-NLS-1$
		if (errorColor != null) {
			try {
				_warningColor = Color.decode(errorColor);
			} catch (Throwable t) {
			}
		}
		// The attribute defaults to "false", so only the exact value "true" turns auto mnemonics
		// on.
		if (root.attributeValue("autoMnenomics", "false").equals("true")) { //$NON-NLS-1$ //$NON-NLS-2$
			_autoMnenomic = new AutoMnenomic();
		}
		// The value is a ResourceBundle base name; ResourceBundle.getBundle throws
		// MissingResourceException when it cannot be found, and nothing here catches it.
		String recourceBundle = root.attributeValue("translator"); //$NON-NLS-1$
		if (recourceBundle != null) {
			setResourceBundle(ResourceBundle.getBundle(recourceBundle));
		}
	}

	public void setShowExternalHTML(boolean b) {
		_showExternalHtml = b;
	}

	public boolean isShowExternalHTML() {
		return _showExternalHtml;
	}

	/**
	 * Set the default styles defined for group elements.
	 * @param e The element defining the global styles
	 */
	private void setDefaults(Element e) {
		//border
		String border = e.attributeValue("defaultGroupBorder"); //$NON-NLS-1$
		// Missing attributes reset each default to zero or null rather than keeping the values of
		// an earlier Panel.
		if (border != null) {
			_defaultGroupBorder = XulFactoryUtil.getAsPoints(border);
		} else {
			_defaultGroupBorder = 0;
		}
		border = e.attributeValue("defaultBorder"); //$NON-NLS-1$
		if (border != null) {
			_defaultBorder = XulFactoryUtil.getAsPoints(border);
		} else {
			_defaultBorder = 0;
		}
		//color
		String foreground = e.attributeValue("defaultForeground"); //$NON-NLS-1$
		// Color.decode throws NumberFormatException on a malformed value; it is not caught here,
		// so it leaves createPanel.
		if (foreground != null) {
			_defaultForeground = Color.decode(foreground);
		} else {
			_defaultForeground = null;
		}
		String background = e.attributeValue("defaultTextBackground"); //$NON-NLS-1$
		if (background != null) {
			_defaultTextBackground = Color.decode(background);
		} else {
			_defaultTextBackground = null;
		}
		//font
		String fontName = e.attributeValue("defaultFontName"); //$NON-NLS-1$
		String fontSize = e.attributeValue("defaultFontSize"); //$NON-NLS-1$
		String fontStyle = e.attributeValue("defaultFontStyle"); //$NON-NLS-1$
		// A font default exists only if at least one font attribute is given; the missing parts
		// are filled from a fresh JLabel's look-and-feel font.
		if ((fontStyle == null) && (fontSize == null) && (fontName == null)) {
			_defaultFont = null;
		} else {
			// For example, defaultFontSize="14" alone yields the label font's name and style at
			// size 14.
			_defaultFont = getFont(new JLabel().getFont(), fontName, fontSize, fontStyle);
		}
	}

	/**
	 * Assigns the final borders and sizes to the components once the form is built.
	 */
	public void completeBuild(Form form) {
		// Mnemonics are created only now, when every named component of the form is known.
		if (_autoMnenomic != null) {
			_autoMnenomic.createMnenomics(_components);
		}
		//borders
		Iterator iterator = _needBorderLater.keySet().iterator();
		// Applies the deferred margins collected by setBorder for text-like components.
		while (iterator.hasNext()) {
			JComponent c = (JComponent) iterator.next();
			Insets size = (Insets) _needBorderLater.get(c);
			Component parent = c.getParent();
			// Finds the nearest opaque ancestor, whose background will paint the margin so the
			// margin looks like part of the surrounding panel.
			while ((parent != null) && !(parent.isOpaque())) {
				parent = parent.getParent();
			}
			// Components that were never added to a parent get no margin at all.
			if (c.getParent() != null) {
				// In design mode setDesignBorder has already wrapped the border in a
				// CompoundBorder (design outline outside, original border inside), so the cast
				// relies on that. The margin is inserted between the two, so the outline stays
				// outermost: outline, then margin, then original border.
				if (_designMode) {
					Border outline = new XulEmptyBorder(size);
					CompoundBorder border = (CompoundBorder) c.getBorder();
					CompoundBorder newBorder = BorderFactory.createCompoundBorder(outline, border.getInsideBorder());
					c.setBorder(BorderFactory.createCompoundBorder(border.getOutsideBorder(), newBorder));
				} else {
					// With no opaque ancestor the margin stays, painted as the other components' margins are.
					Border outline = (parent == null) ? new XulEmptyBorder(size)
							: BorderFactory.createMatteBorder(size.top, size.left, size.bottom, size.right, parent.getBackground());
					c.setBorder(BorderFactory.createCompoundBorder(outline, c.getBorder()));
				}
			}
			// Border insets change the preferred size, so the layout has to be recomputed.
			c.invalidate();
		}
		//sizes
		Iterator groupIterator = _groupsToSizeLater.keySet().iterator();
		// Applies sizes to groups, tab panes and scroll wrappers, which were registered when they
		// were created but could only be sized after their children were added.
		while (groupIterator.hasNext()) {
			JComponent p = (JComponent) groupIterator.next();
			Element e = (Element) _groupsToSizeLater.get(p);
			// equalHeight is false and no borders are passed, so only fix, width, height, x and y
			// attributes apply here.
			setSize(p, e, false, null);
			boolean doDeepDisable = false;
			if (_designMode) {
				//mark empty panels
				int w = XulFactoryUtil.getAsPoints(e.attributeValue("width", "0")); //$NON-NLS-1$ //$NON-NLS-2$
				int h = XulFactoryUtil.getAsPoints(e.attributeValue("height", "0")); //$NON-NLS-1$ //$NON-NLS-2$
				boolean noLabel = (e.attributeValue("label") == null); //$NON-NLS-1$
				// A labelled empty group only gets the minimum size, because its titled border
				// already shows it.
				if ((p.getComponentCount() == 0) && ((w == 0) || (h == 0))) {
					if (noLabel) {
						JLabel empty = new JLabel(EMPTY);
						empty.setFont(empty.getFont().deriveFont(Font.PLAIN, 12));
						// The placeholder receives the form's mouse listeners and a drag
						// recognizer bound to the group element, so the designer can still select
						// and move the empty group through it.
						form.addMouseListeners(empty);
						DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(empty, DnDConstants.ACTION_COPY_OR_MOVE, new XulComponentDnD(e));
						empty.setHorizontalAlignment(SwingConstants.CENTER);
						p.setLayout(new BorderLayout());
						p.add(empty, BorderLayout.CENTER);
						p.setOpaque(true);
						p.setBackground(ComponentFactory.DESIGN_BACKGROUND);
					}
					p.setMinimumSize(new Dimension(DESIGN_MIN_X, DESIGN_MIN_Y));
					p.setMaximumSize(new Dimension(DESIGN_MIN_X, DESIGN_MIN_Y));
					p.setPreferredSize(new Dimension(DESIGN_MIN_X, DESIGN_MIN_Y));
					p.setSize(new Dimension(DESIGN_MIN_X, DESIGN_MIN_Y));
				} else {
					// Non-empty unlabeled groups get a one-point gray outline; labelled ones are
					// already outlined by their titled border.
					if (noLabel) {
						p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(ComponentFactory.DESIGN_BACKGROUND, DESIGN_VISIBLE_BORDER),
								p.getBorder()));
					}
				}
				// In design mode hidden groups stay on screen but are disabled recursively, so
				// they appear greyed.
				if (e.attributeValue("visible", "true").equals("false")) { //$NON-NLS-1$ //$NON-NLS-2$
					doDeepDisable = true;
				}
			}
			if (doDeepDisable || e.attributeValue("enabled", "true").equals("false")) { //$NON-NLS-1$ //$NON-NLS-2$
				// Outside design mode only enabled="false" disables a group, together with
				// everything inside it.
				ComponentUtils.setEnableComponents(p, false);
			}
			p.invalidate();
		}
	}

	public AutoMnenomic getAutoMnenomic() {
		return _autoMnenomic;
	}

	/**
	 *@return Collection of JComponent
	 */
	public Collection getEmptyMandatories() {
		// A component counts as empty when getContent returns "". A radio-button panel with no
		// selected button is empty; a check box is never empty, because its content is "true" or
		// "false".
		ArrayList l = new ArrayList();
		Iterator i = _mandatories.iterator();
		while (i.hasNext()) {
			JComponent c = (JComponent) i.next();
			if (getContent(c).length() == 0) {
				l.add(c);
			}
		}
		return l;
	}

	/**
	 *@return Collection of JComponent
	 */
	public Collection getWrongPatternComponents() {
		// Only components registered with a pattern are checked. A malformed pattern makes
		// matchPattern return false, so that component is listed too.
		ArrayList l = new ArrayList();
		Iterator i = _patterns.keySet().iterator();
		while (i.hasNext()) {
			JComponent c = (JComponent) i.next();
			if (!matchPattern(c)) {
				l.add(c);
			}
		}
		return l;
	}

	/**
	 * @return the _components.
	 */
	public HashMap getNamedComponents() {
		// Returns the live map, so callers see, and can change, the factory's registry of named
		// components.
		return _components;
	}

	/**
	 * Maps path to name. It is filled only outside design mode, for elements that carry a path
	 * attribute.
	 */
	public HashMap getPaths() {
		return _pathAsName;
	}

	/**
	 *
	 *@param resourceBundle The _resourceBundle to set.
	 */
	public void setResourceBundle(ResourceBundle resourceBundle) {
		_resourceBundle = resourceBundle;
	}

	public ResourceBundle getResourceBundle() {
		return _resourceBundle;
	}

	/**
	 *
	 *@return Returns the warning color.
	 */
	public Color getWarningColor() {
		return _warningColor;
	}

	/**
	 *
	 *@param color The warning color to set.
	 */
	public void setWarningColor(Color color) {
		_warningColor = color;
	}

	/**
	 * Reads a component's value as a string, the inverse of setContent. Text components give their
	 * text. Panels give "true" when one of their direct radio-button children is selected,
	 * otherwise "". Editable combo boxes give the editor item. Other combos and lists give the
	 * XulListValue's value when isValue() holds, else its label. Toggle buttons give "true" or
	 * "false". Any other type gives "".
	 */
	public static String getContent(JComponent c) {
		String result = ""; //$NON-NLS-1$
		if (c instanceof JTextComponent) {
			result = ((JTextComponent) c).getText();
		} else if (c instanceof JPanel) {
			Component[] components = c.getComponents();
			for (int i = 0; i < components.length; i++) {
				if (components[i] instanceof JRadioButton) {
					if (((JRadioButton) components[i]).isSelected()) {
						result = String.valueOf(((JRadioButton) components[i]).isSelected());
					}
				}
			}
		} else if (c instanceof JComboBox) {
			JComboBox comboBox = (JComboBox) c;
			if (comboBox.isEditable()) {
				result = comboBox.getEditor().getItem().toString();
			} else {
				Object o = comboBox.getSelectedItem();
				if (o != null) {
					if (o instanceof XulListValue) {
						XulListValue l = (XulListValue) o;
						result = l.isValue() ? l.getValue() : l.toString();
					} else {
						result = o.toString();
					}
				}
			}
		} else if (c instanceof JList) {
			// Only the first selected index is read, so a multi-select list reports only its first
			// selected item.
			int idx = ((JList) c).getSelectedIndex();
			if (idx >= 0) {
				Object o = ((JList) c).getModel().getElementAt(idx);
				if (o != null) {
					if (o instanceof XulListValue) {
						XulListValue l = (XulListValue) o;
						result = l.isValue() ? l.getValue() : l.toString();
					} else {
						result = o.toString();
					}
				}
			}
		} else if (c instanceof JToggleButton) {
			result = String.valueOf(((JToggleButton) c).isSelected());
		}
		return result;
	}

	/**
	 * Sets a component's value from a string. Toggle buttons are selected only for "true" (in any
	 * case). A non-editable combo box receives the plain string, and the override in
	 * createComboBox matches it against item labels and values. XmlTree and XmlPanel parse the
	 * string as an XML document. Panels such as calendars and widgets are left unchanged.
	 */
	public static void setContent(JComponent c, String content) {
		if (c instanceof JTextComponent) {
			((JTextComponent) c).setText(content);
		} else if (c instanceof JComboBox) {
			// An editable combo box writes the text into its editor; it does not change the
			// selection.
			if (((JComboBox) c).isEditable()) {
				((JComboBox) c).getEditor().setItem(content);
			} else {
				((JComboBox) c).setSelectedItem(content);
			}
		} else if (c instanceof JToggleButton) {
			((JToggleButton) c).setSelected(content.equalsIgnoreCase("true")); //$NON-NLS-1$
		} else if (c instanceof XulList) {
			((XulList) c).setSelectedValue(content, true);
		} else if (c instanceof XmlTree) {
			((XmlTree) c).setXml(XmlUtil.parseTextAsDocument(content));
		} else if (c instanceof XmlPanel) {
			((XmlPanel) c).setDocument(XmlUtil.parseTextAsDocument(content));
		} else if (c instanceof JPanel) {
			//nothing for calendar, widget
		}
	}

	/**
	 * Evaluated through IBISRegExp against the current content. A malformed pattern shows an
	 * information message and is logged every time it is checked, and the component then counts as
	 * not matching.
	 */
	private boolean matchPattern(JComponent c) {
		boolean result = false;
		String pattern = (String) _patterns.get(c);
		if (pattern != null) {
			try {
				if (IBISRegExp.match(pattern, getContent(c))) {
					result = true;
				}
			} catch (MalformedPerl5PatternException e) {
				IBISMessage.getInstance().showInformation(e.getLocalizedMessage());
				Tracer.log(e);
			}
		}
		return result;
	}

	/**
	 * replace path by name, set name if component
	 */
	private void setName(JComponent c, Element e) {
		// In design mode the XUL_ID attribute is the name. Otherwise a path attribute wins over
		// name: path="/a/b" with name="b" names the component "/a/b" and records "/a/b" -> "b".
		// Elements with neither get no name and cannot be found as copy targets; a repeated name
		// replaces the earlier component in the map.
		String name;
		if (_designMode) {
			name = e.attributeValue(XUL_ID);
		} else {
			String path = e.attributeValue("path"); //$NON-NLS-1$
			name = e.attributeValue("name"); //$NON-NLS-1$
			if (path != null) {
				_pathAsName.put(path, name);
				name = path;
			}
		}
		if (name != null) {
			c.setName(name);
			_components.put(name, c);
		}
	}

	/**
	 * Set the component's enabled state.
	 * Note: there is no inheritance for this state;
	 * but in design mode we show recursive inherited disabled state.
	 */
	private void setEnable(JComponent c, Element e) {
		// Only an explicit attribute changes the state, and any value other than "true" disables.
		// A constraint value such as "{...}" is therefore disabled as well, besides getting the
		// design marker.
		String enabled = e.attributeValue("enabled"); //$NON-NLS-1$
		if (enabled != null) {
			c.setEnabled(enabled.equals("true")); //$NON-NLS-1$
			markConstraint(c, enabled, CONSTRAINT_BORDER_DISABLED);
		}
	}

	/**
	 * Mark a component really having set a constraint rule
	 */
	private void markConstraint(JComponent c, String attributeValue, Border border) {
		// Marks the component only in design mode and only when the value starts with "{"; the
		// marker is wrapped around the existing border.
		if (_designMode && attributeValue.startsWith("{")) { //$NON-NLS-1$
			c.setBorder(BorderFactory.createCompoundBorder(border, c.getBorder()));
		}
	}

	private void setEditable(JComponent c, Element e) {
		// Editable defaults to true. The checks are ordered so that XmlPanelChild is handled
		// before the more general types.
		boolean editable = e.attributeValue("editable", "true").equals("true"); //$NON-NLS-1$//$NON-NLS-2$
		if (c instanceof XmlPanelChild) {
			((XmlPanelChild) c).setEditable(editable);
		} else if (c instanceof JTextComponent) {
			((JTextComponent) c).setEditable(editable);
		} else if (c instanceof JComboBox) {
			((JComboBox) c).setEditable(editable);
		} else if (c instanceof XmlPanel) {
			((XmlPanel) c).setEditable(editable);
			// A read-only XmlPanel also disables its edit items and stops showing attributes and
			// values as rows.
			if (!editable) {
				((XmlPanel) c).setEditableItemEnable(false);
				((XmlPanel) c).getTreeComponent().getTreeModel().setAttributesAsRows(false);
				((XmlPanel) c).getTreeComponent().getTreeModel().setValuesAsRows(false);
			}
		}
		// Validation is registered here, with the inner component before setCommon swaps in any
		// wrapper, so mandatory and pattern checks read the text area itself and not its scroll
		// pane.
		setClientValidation(c, e);
	}

	private void setClientValidation(JComponent c, Element e) {
		String lang = Locale.getDefault().getLanguage();
		// Only the exact value "true" makes a field mandatory.
		if (e.attributeValue("mandatory", "false").equals("true")) { //$NON-NLS-1$ //$NON-NLS-2$
			_mandatories.add(c);
		}
		String pattern = getLocalizedAttribute(e, "pattern", lang);
		if (pattern != null) {
			_patterns.put(c, pattern);
		}
		String errorText = getLocalizedAttribute(e, "errorText", lang);
		if (errorText != null) {
			// The element, not the text, is stored; getErrorText resolves the language again when
			// it is asked.
			_errorTexts.put(c, e);
		}
	}

	/**
	 * For attrName "pattern" and lang "fr", "pattern.fr" is tried first, then "pattern"; the
	 * result is null if neither exists.
	 */
	private String getLocalizedAttribute(Element e, String attrName, String lang) {
		String result = e.attributeValue(attrName + "." + lang);
		if (result == null) {
			result = e.attributeValue(attrName);
		}
		return result;
	}

	/** Sets the component's border.
		@return the borders defined in CSS style (white space is separator), not borders for outside components ! */
	private Insets setBorder(JComponent c, Element e) {
		// Insets stay zero when there is no border attribute and no global default, or when
		// border="false".
		Insets insets = new Insets(0, 0, 0, 0);
		String border = e.attributeValue("border"); //$NON-NLS-1$
		// border="false" replaces the look-and-feel border with an empty one. A missing attribute
		// uses the global default on all four sides. A value with spaces is read as four CSS-style
		// sides, and a single value sets all sides.
		if ((border != null) || (_defaultBorder != 0)) {
			if ((border != null) && border.equals("false")) { //$NON-NLS-1$
				c.setBorder(BorderFactory.createEmptyBorder());
			} else {
				if (border == null) {
					insets = new Insets(_defaultBorder, _defaultBorder, _defaultBorder, _defaultBorder);
				} else if (border.indexOf(" ") >= 0) { //$NON-NLS-1$
					insets = parseInsets(border);
				} else {
					int size = XulFactoryUtil.getAsPoints(border);
					insets = new Insets(size, size, size, size);
				}
				String name = e.getName();
				// Translatable fields get no right margin because their translate button sits
				// there, and a fixed top margin of 1.
				if (name.equals("TranslatableTextField") || name.equals("TranslatableTextArea")) { //$NON-NLS-1$ //$NON-NLS-2$
					//no right space for the translate button
					insets.right = 0;
					insets.top = 1;
				}
				// Margins of text-like components are deferred to completeBuild, which paints them
				// in the background of the nearest opaque ancestor. Every other component gets a
				// transparent XulEmptyBorder around its current border right away.
				if (name.equals("TextField") || name.equals("TranslatableTextField") || name.equals("PasswordField") || name.equals("Tree") || name.equals("List") || //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						name.equals("Button") || name.equals("ComboBox") || name.equals("TextArea") || name.equals("TranslatableTextArea")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					_needBorderLater.put(c, insets);
				} else {
					c.setBorder(BorderFactory.createCompoundBorder(new XulEmptyBorder(insets), c.getBorder()));
				}
			}
		}
		setDesignBorder(c);
		// The returned insets are used by setSize to enlarge the declared dimensions.
		return insets;
	}

	/**
	 * Tokens follow the CSS order top, right, bottom, left. Missing tokens are 0 and tokens after
	 * the fourth are ignored. Example: "4 8" gives top 4, right 8, bottom 0, left 0.
	 */
	private Insets parseInsets(String borders) {
		int t = 0;
		int r = 0;
		int b = 0;
		int l = 0;
		StringTokenizer tokenizer = new StringTokenizer(borders, " "); //$NON-NLS-1$
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			switch (i) {
			case 0:
				t = XulFactoryUtil.getAsPoints(token);
				break;
			case 1:
				r = XulFactoryUtil.getAsPoints(token);
				break;
			case 2:
				b = XulFactoryUtil.getAsPoints(token);
				break;
			case 3:
				l = XulFactoryUtil.getAsPoints(token);
				break;
			}
			i++;
		}
		// The Insets constructor order is top, left, bottom, right, hence the reordering here.
		return new Insets(t, l, b, r);
	}

	/**
	 * Sets a border for design mode.
	 */
	public void setDesignBorder(JComponent c) {
		if (_designMode) {
			// Check boxes and radio buttons get an empty border of the same size and border
			// painting switched on, so that the compound border is drawn.
			if (c instanceof JCheckBox || c instanceof JRadioButton) {
				Insets i = c.getBorder().getBorderInsets(c);
				c.setBorder(BorderFactory.createEmptyBorder(i.top, i.left, i.bottom, i.right));
				((AbstractButton) c).setBorderPainted(true);
			}
			c.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(DESIGN_VISIBLE_BORDER, DESIGN_VISIBLE_BORDER, DESIGN_VISIBLE_BORDER,
					DESIGN_VISIBLE_BORDER), c.getBorder()));
		}
	}

	/**
	 * fix="w,h" pins minimum, maximum, preferred and current size to one dimension. The method
	 * returns true whenever the attribute exists, even when it held fewer than two values and
	 * nothing was set, so setSize then skips width and height handling.
	 */
	private boolean setFixSize(JComponent c, Element e) {
		String fix = e.attributeValue("fix"); //$NON-NLS-1$
		if (fix != null) {
			StringTokenizer tokenizer = new StringTokenizer(fix, ","); //$NON-NLS-1$
			if (tokenizer.hasMoreElements()) {
				int w = XulFactoryUtil.getAsPoints(tokenizer.nextToken());
				if (tokenizer.hasMoreElements()) {
					int h = XulFactoryUtil.getAsPoints(tokenizer.nextToken());
					Dimension d = new Dimension(w, h);
					c.setMinimumSize(d);
					c.setMaximumSize(d);
					c.setPreferredSize(d);
					c.setSize(d);
				}
			}
		}
		return (fix != null);
	}

	/** Sets size and location, including the calculated borders. */
	private void setSize(JComponent c, Element e, boolean equalHeight, Insets borders) {
		// Works from the declared width and height, the component's preferred size and, for
		// text-like fields, the font-size floor from equalHeight.
		if (!setFixSize(c, e)) {
			int fh = 0;
			Integer w = XulFactoryUtil.getAsPointsInteger(e.attributeValue("width")); //$NON-NLS-1$
			Integer h = XulFactoryUtil.getAsPointsInteger(e.attributeValue("height")); //$NON-NLS-1$
			// fh is the font size from equalHeight and serves as a lower bound on height:
			// height="10" with fontSize 12 yields a height of 12.
			if (equalHeight) {
				//fontSize dependent
				fh = equalHeight(c, e, borders);
			}
			// The natural preferred size supplies the dimension that the element does not declare.
			Dimension oldDimension = c.getPreferredSize();
			if (e.getName().equals("TextArea")) { //$NON-NLS-1$
				//get standard size in case we have an expand only to one way
				oldDimension.height = TEXT_AREA_MIN_HEIGHT;
			} else if (e.getName().equals("TextField")) { //$NON-NLS-1$
				oldDimension.width = TEXT_FIELD_MIN_WIDTH;
			}
			// A declared width is enlarged by the left and right insets: width 100 with 5-point
			// sides becomes 110. With a height as well, the size is fixed on all three size
			// properties.
			if (w != null) {
				if (borders != null) {
					w = new Integer(w.intValue() + (borders.left + borders.right));
				}
				if (h != null) {
					Dimension d = new Dimension(w.intValue(), (fh > h.intValue() ? fh : h.intValue()));
					c.setMinimumSize(d);
					c.setPreferredSize(d);
					c.setMaximumSize(d);
				} else {
					// Width only: the height comes from the preferred size, 130 for a TextArea, or
					// fh if that is larger. Two-way-expanding components may still grow vertically
					// without limit.
					h = (fh > oldDimension.height ? fh : new Integer(oldDimension.height));
					Dimension d = new Dimension(w.intValue(), h.intValue());
					c.setMinimumSize(d);
					c.setPreferredSize(d);
					if (isTwoWayExpand(e)) {
						c.setMaximumSize(new Dimension(w.intValue(), Short.MAX_VALUE));
					} else {
						c.setMaximumSize(d);
					}
				}
			} else if (h != null) {
				// Height only: the height is enlarged by the top and bottom insets and the width
				// comes from the preferred size. Two-way-expanding components may grow
				// horizontally.
				if (borders != null) {
					h = new Integer(h.intValue() + (borders.top + borders.bottom));
				}
				h = (fh > h.intValue() ? fh : h.intValue());
				Dimension d = new Dimension(oldDimension.width, h.intValue());
				c.setMinimumSize(d);
				c.setPreferredSize(d);
				if (isTwoWayExpand(e)) {
					c.setMaximumSize(new Dimension(Short.MAX_VALUE, h.intValue()));
				} else {
					c.setMaximumSize(d);
				}
			} else {
				// With neither attribute, the preferred size is used only for setSize below and
				// the size properties stay untouched.
				w = new Integer(c.getPreferredSize().width);
				h = new Integer(c.getPreferredSize().height);
			}
			// The current size and the location matter for parents with a null layout, such as
			// absolute panels, which position children by their bounds.
			if ((w != null) && (h != null)) {
				if (borders != null) {
					w = new Integer(w.intValue() + (borders.left + borders.right));
					h = new Integer(h.intValue() + (borders.top + borders.bottom));
				}
				c.setSize(w.intValue(), h.intValue());
			}
		}
		// Missing coordinates default to 0.
		String x = e.attributeValue("x", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		String y = e.attributeValue("y", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		c.setLocation(XulFactoryUtil.getAsPoints(x), XulFactoryUtil.getAsPoints(y));
	}

	/**
	 * Tell whether the component can expand itself for both directions
	 */
	public static boolean isTwoWayExpand(Element e) {
		String name = e.getName();
		if (name.equals("TextArea") || name.equals("TranslatableTextArea") || name.equals("Tree") || name.equals("Editor") || name.equals("List") || //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				name.equals("Table") || name.equals("Column")) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tell whether the component can expand only its width
	 */
	public static boolean isWidthExpand(Element e) {
		String name = e.getName();
		if (name.equals("TextField") || name.equals("TranslatableTextField") || name.equals("PasswordField") || name.equals("ComboBox") || name.equals("Separator")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The base font is the global default if there is one, otherwise the component's own font.
	 * Without any font attribute getFont returns null and the global default, if any, is applied
	 * unchanged.
	 */
	private void setFont(JComponent c, Element e) {
		String fontSize = e.attributeValue("fontSize"); //$NON-NLS-1$
		String fontStyle = e.attributeValue("fontStyle"); //$NON-NLS-1$
		String fontName = e.attributeValue("fontName"); //$NON-NLS-1$
		Font font;
		// check for default font size
		if (_defaultFont != null) {
			font = _defaultFont;
		} else {
			font = c.getFont();
		}
		font = getFont(font, fontName, fontSize, fontStyle);
		if (font != null) {
			c.setFont(font);
		} else if (_defaultFont != null) {
			c.setFont(_defaultFont);
		}
	}

	/**
	 * Returns null when no font attribute is given. Otherwise the name and size fall back to the
	 * base font. The style "bold" or "italic" is taken literally, any other value longer than 6
	 * characters (such as "bold italic") means bold plus italic, and shorter unknown values mean
	 * plain.
	 */
	private Font getFont(Font componentFont, String fontName, String fontSize, String fontStyle) {
		Font font = null;
		if ((fontSize != null) || (fontStyle != null) || (fontName != null)) {
			String name = (fontName != null) ? fontName : componentFont.getName();
			Integer size = XulFactoryUtil.getAsPointsInteger(fontSize);
			if (size == null) {
				size = new Integer(componentFont.getSize());
			}
			int style;
			if (fontStyle != null) {
				if (fontStyle.equals("bold")) { //$NON-NLS-1$
					style = Font.BOLD;
				} else if (fontStyle.equals("italic")) { //$NON-NLS-1$
					style = Font.ITALIC;
				} else if (fontStyle.length() > 6) { //has bold AND italic
					style = Font.BOLD + Font.ITALIC;
				} else {
					style = Font.PLAIN;
				}
			} else {
				style = componentFont.getStyle();
			}
			font = new Font(name, style, size.intValue());
		}
		return font;
	}

	/**
	 * Only background values starting with "#" are decoded. Any background other than
	 * "transparent", even an undecodable name, makes the component opaque. An undecodable color is
	 * swallowed by the catch and leaves the colors partly applied.
	 */
	private void setColors(JComponent c, Element e) {
		String foreground = e.attributeValue("foreground"); //$NON-NLS-1$
		String background = e.attributeValue("background"); //$NON-NLS-1$
		try {
			if (foreground != null) {
				c.setForeground(Color.decode(foreground));
			} else if (_defaultForeground != null) {
				c.setForeground(_defaultForeground);
			}
			if (background != null) {
				if (background.startsWith("#")) { //$NON-NLS-1$
					c.setBackground(Color.decode(background));
				}
				c.setOpaque(!background.equals("transparent")); //$NON-NLS-1$
			} else {
				//text components get the default text background, all others become transparent
				String name = e.getName();
				// Without a background attribute, text-like components keep their own
				// look-and-feel background unless a default text background exists, and all other
				// components become transparent.
				if (name.equals("Tree") || name.equals("PasswordField") || name.equals("TextArea") || name.equals("TextField") || name.equals("List") || //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						name.equals("ComboBox")) { //$NON-NLS-1$
					if (_defaultTextBackground != null) {
						c.setBackground(_defaultTextBackground);
						c.setOpaque(true);
					}
				} else {
					c.setOpaque(false);
				}
			}
		} catch (NumberFormatException ex) {
		}
	}

	/**
	 * Applies every shared attribute in an order the helpers depend on. setEditable first
	 * registers validation on the inner component. setVisibility runs after setColors because in
	 * design mode it overrides the background. Once a wrapper panel is given, borders, size,
	 * mnemonic, alignment and copy listeners go to that wrapper, and setSize comes after setBorder
	 * because it needs the returned insets.
	 */
	public void setCommon(JComponent c, Element e, JComponent panel, boolean equalHeight) {
		setEditable(c, e);
		setEnable(c, e);
		setName(c, e);
		setColors(c, e);
		setFont(c, e);
		setTooltip(c, e);
		setVisibility(c, e);
		invokeMethods(c, e);
		if (panel != null) {
			setColors(panel, e);
			// A scroll pane's viewport is painted separately, so it gets the same colors.
			if (panel instanceof JScrollPane) {
				setColors(((JScrollPane) panel).getViewport(), e);
			}
			c = panel;
		}
		Insets border = setBorder(c, e);
		setSize(c, e, equalHeight, border);
		setMnenomic(c, e);
		setTextAlignment(c, e);
		setFillAction(c, e);
	}

	/**
	 * Sets the component's visibility; in design mode invisible components are shown greyed instead of hidden.
	 */
	private void setVisibility(JComponent c, Element e) {
		// A missing attribute means visible; any value other than "true" means hidden.
		String value = e.attributeValue("visible", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		boolean visible = "true".equals(value);
		// In design mode hidden components remain on screen, opaque and greyed, so they can still
		// be edited.
		if (_designMode && !visible) {
			c.setOpaque(true);
			c.setBackground(NON_VISIBLE_BACKGROUND);
			c.setForeground(DESIGN_BACKGROUND);
			markConstraint(c, value, CONSTRAINT_BORDER_HIDDEN);
		} else {
			c.setVisible(visible);
		}
	}

	private void setTooltip(JComponent c, Element e) {
		String tooltip = e.attributeValue("tooltip"); //$NON-NLS-1$
		if (tooltip != null) {
			c.setToolTipText(tooltip);
		}
	}

	/** AbstractButton textAlign: left,center or right, JLabel: left,right or center, text fieds: left,center or right */
	private void setTextAlignment(JComponent c, Element e) {
		// Buttons, check boxes and radio buttons treat any value other than center or right as
		// left. Labels and text fields change only for center or right. A combo box applies the
		// alignment to its editor's text field.
		String halign = e.attributeValue("textAlign"); //$NON-NLS-1$
		if (halign != null) {
			String name = e.getName();
			if (name.equals("Checkbox") || name.equals("Button") || name.equals("RadioButton")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (halign.equals("center")) { //$NON-NLS-1$
					((AbstractButton) c).setHorizontalAlignment(SwingConstants.CENTER);
				} else if (halign.equals("right")) { //$NON-NLS-1$
					((AbstractButton) c).setHorizontalAlignment(SwingConstants.RIGHT);
				} else {
					((AbstractButton) c).setHorizontalAlignment(SwingConstants.LEFT);
				}
			} else if (name.equals("Label")) { //$NON-NLS-1$
				if (halign.equals("center")) { //$NON-NLS-1$
					((JLabel) c).setHorizontalAlignment(SwingConstants.CENTER);
				} else if (halign.equals("right")) { //$NON-NLS-1$
					((JLabel) c).setHorizontalAlignment(SwingConstants.RIGHT);
				}
			} else if (name.equals("TextField") || name.equals("PasswordField")) { //$NON-NLS-1$ //$NON-NLS-2$
				if (halign.equals("center")) { //$NON-NLS-1$
					((JTextField) c).setHorizontalAlignment(SwingConstants.CENTER);
				} else if (halign.equals("right")) { //$NON-NLS-1$
					((JTextField) c).setHorizontalAlignment(SwingConstants.RIGHT);
				}
			} else if (name.equals("ComboBox")) { //$NON-NLS-1$
				Component editor = ((JComboBox) c).getEditor().getEditorComponent();
				if (editor instanceof JTextField) {
					JTextField textField = (JTextField) editor;
					if (halign.equals("center")) { //$NON-NLS-1$
						textField.setHorizontalAlignment(SwingConstants.CENTER);
					} else if (halign.equals("right")) { //$NON-NLS-1$
						textField.setHorizontalAlignment(SwingConstants.RIGHT);
					}
				}
			}
		}
	}

	/**
	 * Something to listen to the component itself and on an action get the content and set it to an other component
	 */
	private class CopyContentAction extends AbstractAction implements FocusListener, ListSelectionListener, ItemListener {

		/**
		 * Each entry is a {source component, target name} pair; every event copies all pairs.
		 */
		private ArrayList _copys = new ArrayList();

		public void add(JComponent sourceComponent, String targetComponentName) {
			_copys.add(new Object[] { sourceComponent, targetComponentName });
		}

		public void actionPerformed(ActionEvent e) {
			copy();
		}

		public void focusGained(FocusEvent e) {
		}

		public void focusLost(FocusEvent e) {
			copy();
		}

		public void valueChanged(ListSelectionEvent e) {
			copy();
		}

		public void itemStateChanged(ItemEvent e) {
			copy();
		}

		/**
		 * Targets are looked up by name at copy time, so a target may be created after its source.
		 */
		private void copy() {
			Iterator iterator = _copys.iterator();
			while (iterator.hasNext()) {
				Object[] objects = (Object[]) iterator.next();
				copyContent((JComponent) objects[0], (String) objects[1]);
			}
		}

	}

	/**
	 * get CopyContent elements from e and set the listener on the component
	 */
	private void setFillAction(JComponent c, Element e) {
		// The listener depends on the component type: buttons copy on action, combo boxes on item
		// state changes (Swing reports both the deselect and the select, so the copy runs twice),
		// lists on selection changes, and everything else when focus is lost. CopyContent children
		// without a "to" attribute are skipped.
		List list = e.elements("CopyContent"); //$NON-NLS-1$
		if (list.size() > 0) {
			CopyContentAction action = new CopyContentAction();
			if (c instanceof JButton) {
				((JButton) c).addActionListener(action);
			} else if (c instanceof JComboBox) {
				((JComboBox) c).addItemListener(action);
			} else if (c instanceof JList) {
				((JList) c).addListSelectionListener(action);
			} else {
				c.addFocusListener(action);
			}
			Iterator i = list.iterator();
			while (i.hasNext()) {
				String targetComponentName = ((Element) i.next()).attributeValue("to"); //$NON-NLS-1$
				if (targetComponentName != null) {
					action.add(c, targetComponentName);
				}
			}
		}
	}

	/**
	 * Unknown target names are ignored. Table cell editors built by createTable also pass through
	 * setCommon, so their names sit in both maps; the table entry wins, so the cell value in the
	 * table is set rather than the editor.
	 */
	private void copyContent(JComponent source, String target) {
		JComponent targetComponent = (JComponent) _components.get(target);
		if (targetComponent != null) {
			FormTableComponent componentInTable = (FormTableComponent) _tableComponents.get(target);
			if (componentInTable == null) {
				setContent(targetComponent, getContent(source));
			} else {
				componentInTable.setValue(getContent(source));
			}
		}
	}

	/**
	 * Returns the cell position registered under the name by createTable, or null.
	 */
	public FormTableComponent getTableComponent(String name) {
		return (FormTableComponent) _tableComponents.get(name);
	}

	/** if a mnenomic is defined and no automatic mnenomics are used, set it */
	private void setMnenomic(JComponent c, Element e) {
		// The first character is upper-cased, so mnenomic="s" gives 'S'. Only buttons take
		// explicit mnemonics.
		if (_autoMnenomic == null) {
			String mnenomic = e.attributeValue("mnenomic"); //$NON-NLS-1$
			if ((mnenomic != null) && (mnenomic.length() > 0) && (c instanceof AbstractButton)) {
				((AbstractButton) c).setMnemonic(mnenomic.toUpperCase().charAt(0));
			}
		}
	}

	/**
	 * With auto mnemonics on, an element opts out with mnenomic="false".
	 */
	private boolean isAutoMnonomic(Element e) {
		return (_autoMnenomic != null) && !(e.attributeValue("mnenomic", "").equals("false"));
	}

	/**
	 * Calls the public methods named by Method children, converting each Parameter value from its
	 * type attribute or from the declared parameter type. For example, Method name="setColumns"
	 * with a Parameter value="20" on a text field finds setColumns(int) and passes Integer 20. Any
	 * failure, whether lookup, conversion or invocation, is swallowed and ends the processing of
	 * that element's methods.
	 */
	private void invokeMethods(JComponent c, Element e) {
		try {
			for (Iterator iterator = e.elementIterator("Method"); iterator.hasNext();) { //$NON-NLS-1$
				Element invoke = (Element) iterator.next();
				String methodName = invoke.attributeValue("name"); //$NON-NLS-1$
				List parameterList = invoke.elements("Parameter"); //$NON-NLS-1$
				String[] parameterValues = new String[parameterList.size()];
				String[] definedTypes = new String[parameterList.size()];
				for (int i = parameterList.size() - 1; i >= 0; i--) {
					Element parameter = (Element) (parameterList.get(i));
					parameterValues[i] = parameter.attributeValue("value"); //$NON-NLS-1$
					definedTypes[i] = parameter.attributeValue("type"); //$NON-NLS-1$
				}
				Class clazz = c.getClass();
				Method method = null;
				Method[] methods = clazz.getMethods();
				// When a method name is overloaded, the last match in getMethods order is used.
				for (int i = 0; i < methods.length; i++) {
					if (methods[i].getName().equals(methodName)) {
						method = methods[i];
					}
				}
				Object[] parameters = null;
				Class[] parameterTypes = method.getParameterTypes();
				if (method != null) {
					//more values than declared parameters: the types are left undetermined
					if (parameterTypes.length < parameterValues.length) {
						parameterTypes = new Class[parameterValues.length];
					}
					parameters = new Object[parameterTypes.length];

					for (int i = 0; i < parameterValues.length; i++) {
						String defined = definedTypes[i];
						Class taken = parameterTypes[i];
						// An explicit type attribute decides first. Otherwise the declared
						// parameter type picks the wrapper, and primitive types map to their
						// wrappers. Parameters that match no branch stay null.
						if ((defined != null) && defined.equals("Boolean") || ((defined == null) && (taken == Boolean.class)) || (taken == Boolean.TYPE)) { //$NON-NLS-1$
							parameters[i] = new Boolean(parameterValues[i]);
						} else if ((defined != null) && defined.equals("Integer") || (taken == Integer.class) || (taken == Integer.TYPE)) { //$NON-NLS-1$
							parameters[i] = new Integer(parameterValues[i]);
						} else if ((defined != null) && defined.equals("Long") || (taken == Long.class) || (taken == Long.TYPE)) { //$NON-NLS-1$
							parameters[i] = new Long(parameterValues[i]);
						} else if ((defined != null) && defined.equals("Float") || (taken == Float.class) || (taken == Float.TYPE)) { //$NON-NLS-1$
							parameters[i] = new Float(parameterValues[i]);
						} else if ((defined != null) && defined.equals("Double") || (taken == Double.class) || (taken == Double.TYPE)) { //$NON-NLS-1$
							parameters[i] = new Double(parameterValues[i]);
						} else if ((defined != null) && defined.equals("Short") || (taken == Short.class) || (taken == Short.TYPE)) { //$NON-NLS-1$
							parameters[i] = new Short(parameterValues[i]);
						} else if ((defined != null) && defined.equals("Byte") || (taken == Byte.class) || (taken == Byte.TYPE)) { //$NON-NLS-1$
							parameters[i] = new Byte(parameterValues[i]);
						} else if ((defined != null) && defined.equals("Character") || (taken == Character.class) || (taken == Character.TYPE)) { //$NON-NLS-1$
							parameters[i] = new Character(parameterValues[i].charAt(0));
						} else if ((defined != null) && defined.equals("String") || (taken == String.class)) { //$NON-NLS-1$
							parameters[i] = parameterValues[i];
						}
					}
				}
				// The method is looked up again with the final parameter types before it is
				// called.
				method = clazz.getMethod(methodName, parameterTypes);
				method.invoke(c, parameters);
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Tries "label.<language>", then "label", then the element's text, and translates the result
	 * through the resource bundle.
	 */
	private String getLabelOrText(Element element) {
		String text = element.attributeValue("label." + Locale.getDefault().getLanguage()); //$NON-NLS-1$
		if (text == null) {
			text = element.attributeValue("label"); //$NON-NLS-1$
		}
		if (text == null) {
			text = element.getText();
		}
		text = checkAndDoTranslate(element, text);
		return text;
	}

	/**
	 * Like getLabelOrText but without the text fallback; createPanel uses the result as the group
	 * title.
	 */
	private String getLabel(Element element) {
		String text = element.attributeValue("label." + Locale.getDefault().getLanguage()); //$NON-NLS-1$
		if (text == null) {
			text = element.attributeValue("label"); //$NON-NLS-1$
		}
		return checkAndDoTranslate(element, text);
	}

	/**
	 * Key "<language>-<text>" is tried first, then "en-<text>", and the text is kept when neither
	 * exists. For example, a German locale and the text "Save" try "de-Save", then "en-Save".
	 * translate="false" skips lookup for that element.
	 */
	private String checkAndDoTranslate(Element element, String text) {
		if (_resourceBundle != null) {
			boolean translate = element.attributeValue("translate", "true").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$
			if (translate && (_resourceBundle != null)) {
				try {
					text = _resourceBundle.getString(Locale.getDefault().getLanguage() + "-" + text); //$NON-NLS-1$
				} catch (Exception ex) {
					try {
						text = _resourceBundle.getString("en-" + text); //$NON-NLS-1$
					} catch (Exception e) {
					}
				}
			}
		}
		return text;
	}

	/** Adds the borders to the component's sizes and returns the font size. */
	private int equalHeight(JComponent c, Element e, Insets borders) {
		//calculate size including vertical borders
		int fontSize = XulFactoryUtil.getAsPoints(e.attributeValue("fontSize", "0")); //$NON-NLS-1$ //$NON-NLS-2$
		if ((_defaultFont != null) && (_defaultFont.getSize() > fontSize)) {
			fontSize = _defaultFont.getSize();
		}
		int h = c.getPreferredSize().height;
		c.setMinimumSize(new Dimension(c.getMinimumSize().width + borders.left + borders.right, h + borders.top + borders.bottom));
		c.setMaximumSize(new Dimension(c.getMaximumSize().width, h + borders.top + borders.bottom));
		c.setPreferredSize(new Dimension(c.getPreferredSize().width + borders.left + borders.right, h + borders.top + borders.bottom));
		return fontSize;
	}

	/**
	 * Applies font and foreground attributes to a group's title, falling back to the global
	 * defaults; the title font base is the border's font, or the look-and-feel's TitledBorder
	 * font.
	 */
	private void setFontOnBorder(TitledBorder border, Element e) {
		Font titleFont = border.getTitleFont();
		if (titleFont == null) {
			titleFont = UIManager.getFont("TitledBorder.font"); //$NON-NLS-1$
		}
		Font font = getFont(titleFont, e.attributeValue("fontName"), e.attributeValue("fontSize"), e.attributeValue("fontStyle")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (font != null) {
			border.setTitleFont(font);
		} else if (_defaultFont != null) {
			border.setTitleFont(_defaultFont);
		}
		String foreground = e.attributeValue("foreground"); //$NON-NLS-1$
		if (foreground != null) {
			border.setTitleColor(Color.decode(foreground));
		} else if (_defaultForeground != null) {
			border.setTitleColor(_defaultForeground);
		}
	}

	/**
	 * Obtain the binary data from the passed URL string.
	 * @param url Fully qualified URL.
	 * @return Binary data from the URL.
	 * @throws IOException In case of problems.
	 */
	private byte[] getDataFromURL(String url) throws IOException {
		// The whole response is read into memory before it is returned.
		return IOUtils.toByteArray(getStreamFromURL(url));
	}

	/**
	 * Get an input stream from a URL
	 * @param url The URL of the stream
	 * @return The URLs stream
	 * @throws IOException
	 */
	private InputStream getStreamFromURL(String url) throws IOException {
		// Any URL that java.net.URL understands is accepted; the timeouts bound both the connect
		// and each read.
		URLConnection urlConnection = new URL(url).openConnection();
		urlConnection.setConnectTimeout(DEFAULT_URL_TIMEOUT);
		urlConnection.setReadTimeout(DEFAULT_SO_TIMEOUT);
		return urlConnection.getInputStream();
	}

	/**
	 * Tabs are sized in completeBuild, after their children are added.
	 */
	protected JComponent createTabbedPane(Element element) {
		JTabbedPane tabbedPane = new JTabbedPane(SwingConstants.TOP);
		setCommon(tabbedPane, element, null, false);
		_groupsToSizeLater.put(tabbedPane, element);
		return tabbedPane;
	}

	/**
	 * Renders the URL only when external HTML is enabled, caching by URL so each address is loaded
	 * once per buffer. Otherwise a dark placeholder with white text is shown.
	 */
	protected JComponent createCalendar(Element element) {
		String urlAttribute = element.attributeValue("url"); //$NON-NLS-1$
		JPanel panel = new JPanel(new BorderLayout());
		setCommon(panel, element, null, false);
		panel.setOpaque(true);
		JComponent xhtmlComponent;
		if (_showExternalHtml && (urlAttribute != null)) {
			String id = urlAttribute;
			xhtmlComponent = (JComponent) _externalResourcesBuffer.get(id);
			if (xhtmlComponent == null) {
				xhtmlComponent = renderXHTML(urlAttribute, null, urlAttribute, null, true);
				_externalResourcesBuffer.put(id, xhtmlComponent);
			}
		} else {
			JLabel info = new JLabel(CALENDAR_EN);
			info.setHorizontalAlignment(SwingUtilities.CENTER);
			info.setText(CALENDAR_EN);
			info.setFont(info.getFont().deriveFont(20f));
			info.setForeground(Color.white);
			xhtmlComponent = info;
			panel.setBackground(Color.DARK_GRAY);
		}
		panel.add(xhtmlComponent, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Always a placeholder: an HTML label listing the type, "<unknown>" if absent, and the name
	 * when given.
	 */
	protected JComponent createWidget(Element element) {
		String type = element.attributeValue("type", "<unknown>"); //$NON-NLS-1$
		String name = element.attributeValue("name"); //$NON-NLS-1$
		JPanel widget = new JPanel(new BorderLayout());
		setCommon(widget, element, null, false);
		widget.setOpaque(true);
		widget.setBackground(Color.DARK_GRAY);
		JLabel info = new JLabel(CALENDAR_EN);
		info.setHorizontalAlignment(SwingUtilities.CENTER);
		info.setText("<html><b>Widget</b><br>" + //$NON-NLS-1$
				"<font size='-1' face='Monospaced'>" + //$NON-NLS-1$ //$NON-NLS-2$
				"type: <b>" + type + //$NON-NLS-1$ //$NON-NLS-2$
				((name != null) ? "</b><br>name: <b>" + name : "") + //$NON-NLS-1$ //$NON-NLS-2$
				"</b></font>" + //$NON-NLS-1$ //$NON-NLS-2$
				"</html>"); //$NON-NLS-1$
		info.setFont(info.getFont().deriveFont(20f));
		info.setForeground(Color.white);
		widget.add(info, BorderLayout.CENTER);
		return widget;
	}

	/**
	 * Builds a group panel. A table orientation gives a TableLayoutPanel, an absolute one an
	 * AbsoluteLayoutDesignPanel, and anything else a box-layout XulPanel. Elements named "Panel"
	 * also reset the global defaults for everything created after them. A scroll wrapper is added
	 * when scrollable="true", or for Panel elements in design mode, and the wrapper then receives
	 * the border, sizing, enable and visibility settings.
	 */
	protected JComponent createPanel(Element element) {
		boolean isTableLayout = "table".equals(element.attributeValue("orientation")); //$NON-NLS-1$ //$NON-NLS-2$
		boolean isAbsoluteLayout = "absolute".equals(element.attributeValue("orientation")); //$NON-NLS-1$ //$NON-NLS-2$
		boolean isPanel = "Panel".equals(element.getName()); //$NON-NLS-1$
		if (isPanel) {
			setDefaults(element);
		}
		JComponent panel;
		if (isTableLayout) {
			panel = new TableLayoutPanel(element);
		} else if (isAbsoluteLayout) {
			panel = new AbsoluteLayoutDesignPanel(element);
			// Outside design mode the absolute panel's design behaviour is switched off.
			if (!_designMode) {
				((AbsoluteLayoutDesignPanel) panel).disableDesignMode();
			}
		} else {
			panel = new XulPanel(element);
		}
		JScrollPane scrollable = null;
		if (element.attributeValue("scrollable", "false").equals("true") || (isPanel && _designMode)) { //$NON-NLS-1$ //$NON-NLS-2$
			class XulScrollPane extends JScrollPane implements XulGroup, XulAbsoluteLayout {

				public XulScrollPane(Component view) {
					super(view);
				}
			}
			scrollable = new XulScrollPane(panel);
			// The wrapper and its viewport are transparent, so the panel's own background shows
			// through.
			scrollable.setOpaque(false);
			scrollable.getViewport().setOpaque(false);
		}
		//border
		String title = null;
		String orientation = element.attributeValue("orientation", "vertical"); //$NON-NLS-1$ //$NON-NLS-2$
		// Absolute and table groups get no title, even when a label is set.
		if (!orientation.equals("absolute") && //$NON-NLS-1$
				!orientation.equals("table")) { //$NON-NLS-1$
			title = getLabel(element);
		}
		String border = element.attributeValue("border"); //$NON-NLS-1$
		boolean borderIsFalse = (border != null && border.equals("false")); //$NON-NLS-1$
		// Starts from the global group border; a single-value border attribute replaces it, and a
		// four-value one is kept as insets.
		int size = _defaultGroupBorder;
		Insets insets = null;
		if ((border != null) && !borderIsFalse) {
			if (border.indexOf(" ") >= 0) { //$NON-NLS-1$
				insets = parseInsets(border);
			} else {
				size = XulFactoryUtil.getAsPoints(border);
			}
		}
		JComponent borderComponent = (scrollable != null ? scrollable : panel);
		// The empty margin sits outside the titled border, so spacing comes before the title line.
		if (title != null) {
			TitledBorder titledBorder = BorderFactory.createTitledBorder(title);
			Border compoundBorder;
			if (insets != null) {
				compoundBorder = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right),
						titledBorder);
			} else {
				compoundBorder = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(size, size, size, size), titledBorder);
			}
			setFontOnBorder(titledBorder, element);
			borderComponent.setBorder(compoundBorder);
		} else if (borderIsFalse) {
			borderComponent.setBorder(BorderFactory.createEmptyBorder());
		} else {
			if (insets == null) {
				borderComponent.setBorder(BorderFactory.createEmptyBorder(size, size, size, size));
			} else {
				borderComponent.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
			}
		}
		String name = element.attributeValue("name");
		// Panels named with the "XSD_" prefix are outlined as generated content in design mode.
		if (_designMode && (name != null) && (name.startsWith("XSD_"))) {
			borderComponent.setBorder(BorderFactory.createCompoundBorder(GENERATED_BORDER, borderComponent.getBorder()));
		}
		setDesignBorder(panel);
		//layout
		if (isTableLayout) {
			// Row and column sizes come from the element, with TableLayout.PREFERRED as default; a
			// null result gives an empty TableLayout.
			double[][] sizes = XulFactoryUtil.buildTableLayout(element, TableLayout.PREFERRED);
			TableLayout layout;
			if (sizes != null) {
				layout = new TableLayout(sizes);
			} else {
				layout = new TableLayout();
			}
			if (_designMode) {
				panel.setBackground(DESIGN_BACKGROUND);
				panel.setOpaque(true);
				layout.setHGap(DESIGN_VISIBLE_BORDER);
				layout.setVGap(DESIGN_VISIBLE_BORDER);
			}
			panel.setLayout(layout);
		} else if (isAbsoluteLayout) {
			panel.setLayout(null);
		} else {
			// Only "horizontal" lays children out along the X axis; every other value stacks them
			// vertically.
			boolean horizontal = element.attributeValue("orientation", "vertical").equals("horizontal"); //$NON-NLS-1$ //$NON-NLS-2$
			panel.setLayout(new BoxLayout(panel, horizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
		}
		// Late sizing, enable and visibility go on the outermost component, the one actually added
		// to the parent.
		if (scrollable != null) {
			_groupsToSizeLater.put(scrollable, element);
			setEnable(scrollable, element);
			setVisibility(scrollable, element);
		} else {
			_groupsToSizeLater.put(panel, element);
			setEnable(panel, element);
			setVisibility(panel, element);
		}
		// Name, font and colors go on the inner panel, so lookups by name return the panel that
		// holds the children.
		setName(panel, element);
		setFont(panel, element);
		setColors(panel, element);
		if (scrollable != null) {
			return scrollable;
		} else {
			return panel;
		}
	}

	/**
	 * Without a size, a filler is glue that takes spare space: horizontal, vertical, or both when
	 * there is no orientation. With a size it is a rigid area of that size. Orientation values
	 * other than "horizontal" count as vertical, and an unreadable size gives 0.
	 */
	protected Component createFiller(Element element) {
		Component component;
		String orientation = element.attributeValue("orientation"); //$NON-NLS-1$
		String size = element.attributeValue("size"); //$NON-NLS-1$
		if (size == null) {
			if (orientation == null) {
				component = Box.createGlue();
			} else if (orientation.equals("horizontal")) { //$NON-NLS-1$
				component = Box.createHorizontalGlue();
			} else {
				component = Box.createVerticalGlue();
			}
		} else {
			int s;
			try {
				s = XulFactoryUtil.getAsPoints(size);
			} catch (Throwable t) {
				s = 0;
			}
			Dimension d;
			if (orientation == null) {
				d = new Dimension(s, s);
			} else if (orientation.equals("horizontal")) { //$NON-NLS-1$
				d = new Dimension(s, 0);
			} else {
				d = new Dimension(0, s);
			}
			component = Box.createRigidArea(d);
		}
		// In design mode every zero dimension becomes 10, so even glue, whose minimum is 0 by 0,
		// is drawn as a 10 by 10 gray box that can be picked and has margins.
		if (_designMode) {
			Dimension min = component.getMinimumSize();
			Dimension pre = component.getPreferredSize();
			Dimension max = component.getMaximumSize();
			Box.Filler viewableComponent = new Box.Filler(new Dimension((min.width == 0 ? 10 : min.width), (min.height == 0 ? 10 : min.height)), new Dimension(
					(pre.width == 0 ? 10 : pre.width), (pre.height == 0 ? 10 : pre.height)), new Dimension((max.width == 0 ? 10 : max.width),
							(max.height == 0 ? 10 : max.height)));
			viewableComponent.setBorder(BorderFactory.createLineBorder(DESIGN_BACKGROUND));
			component = viewableComponent;
			setBorder((JComponent) component, element);
		}
		// Box.Filler is a JComponent, so the cast holds for glue and rigid areas.
		setName((JComponent) component, element);
		return component;
	}

	/**
	 * Label text is always rendered as HTML, in a div when wrap="true" and otherwise in a no-wrap
	 * span, with textAlign defaulting to left.
	 */
	protected JComponent createLabel(Element element) {
		String text = getLabelOrText(element);
		boolean wrap = element.attributeValue("wrap", "false").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$
		String textAlign = element.attributeValue("textAlign", "left"); //$NON-NLS-1$ //$NON-NLS-2$
		// By default the text is escaped: setting it on a throwaway element and serializing that
		// element turns markup characters into entities.
		if ("true".equals(element.attributeValue("escape", "true"))) {
			Element e = DocumentHelper.createElement("e");
			e.setText(text);
			text = e.asXML();
			text.substring(3, text.length() - 4);
		}
		if (wrap) {
			text = "<html><div style='text-align:" + textAlign + "'>" + text + "</div></html>";
		} else {
			text = "<html><span style='white-space:nowrap;text-align:" + textAlign + "'>" + text + "</span></html>";
		}
		JLabel label = new JLabel(text) {
			// The maximum size is the preferred size, so box layouts never stretch the label.
			public Dimension getMaximumSize() {
				return getPreferredSize();
			};
		};
		// With auto mnemonics on, the label registers under its bound attribute, the name of the
		// component it belongs to.
		if (isAutoMnonomic(element)) {
			String bound = element.attributeValue("bound"); //$NON-NLS-1$
			if (bound != null) {
				_autoMnenomic.addComponent(label, bound);
			}
		}
		setCommon(label, element, null, false);
		return label;
	}

	/**
	 * With external HTML on, the rendered component is cached by URL, or by the element's unique
	 * path. It comes from the URL, or else the first child element, or else the element text. In
	 * design mode without external HTML a placeholder is shown; otherwise the panel stays empty.
	 */
	protected JComponent createWeb(Element element) {
		String urlAttribute = element.attributeValue("url"); //$NON-NLS-1$
		JPanel panel = new JPanel(new BorderLayout());
		setCommon(panel, element, null, false);
		panel.setOpaque(true);
		JComponent xhtmlComponent = null;
		if (isShowExternalHTML()) {
			String id = ((urlAttribute != null) ? urlAttribute : element.getUniquePath());
			xhtmlComponent = (JComponent) _externalResourcesBuffer.get(id);
			if (xhtmlComponent == null) {
				if (urlAttribute != null) {
					xhtmlComponent = renderXHTML(urlAttribute, null, urlAttribute, null, false);
				} else {
					if (element.elements().size() > 0) {
						xhtmlComponent = renderXHTML(null, element.elements().get(0), urlAttribute, null, false);
					} else {
						xhtmlComponent = renderXHTML(null, null, null, element.getText(), false);
					}
				}
				_externalResourcesBuffer.put(id, xhtmlComponent);
			}
		} else if (_designMode) {
			JLabel label = new JLabel();
			panel.setBackground(Color.DARK_GRAY);
			label.setText("XHTML"); //$NON-NLS-1$
			label.setFont(label.getFont().deriveFont(20f));
			label.setHorizontalAlignment(SwingUtilities.CENTER);
			label.setForeground(Color.white);
			xhtmlComponent = label;
		}
		if (xhtmlComponent != null) {
			panel.add(xhtmlComponent, BorderLayout.CENTER);
		}
		return panel;
	}

	/**
	 * Try to render XHTML in a Swing component.
	 * @param xhtmlUrl The URL to load the content from
	 * @param xhtml A DOM sub tree containing the XHTML
	 * @param baseUrl Base URL for the rendering engine
	 * @param htmlAsString Content as a text string, which is rendered HTML
	 * @param isFragment Indicate whether the html is only a fragment (< html .. />)
	 * @return Either the rendered components or an error message component.
	 */
	private JComponent renderXHTML(String xhtmlUrl, Element xhtml, String baseUrl, String htmlAsString, boolean isFragment) {
		IBISConfigurationSuite.longRunner(true, true);
		JComponent result;
		try {
			StringBuffer buffer = new StringBuffer();
			if (xhtmlUrl != null) {
				Document document = XmlUtil.getDocument(getStreamFromURL(xhtmlUrl));
				Element e = document.getRootElement();
				// For a full page only the body is kept, so the label does not receive the
				// document head.
				if (e.element("body") != null) { //$NON-NLS-1$
					e = e.element("body"); //$NON-NLS-1$
				}
				buffer.append(XmlUtil.serialize(e)); //$NON-NLS-1$
			} else if (htmlAsString != null) {
				buffer.append(htmlAsString);
			} else {
				// Id attributes are removed from the given subtree itself, not from a copy.
				XulBoard.deepRemoveIdAttributes(xhtml);
				buffer.append(xhtml.asXML());
			}
			JLabel label;
			// Content not already starting with "<html" (in any case) is wrapped, because JLabel
			// renders HTML only in that form.
			if (buffer.toString().toLowerCase().startsWith("<html")) { //$NON-NLS-1$
				label = new JLabel(buffer.toString());
			} else {
				label = new JLabel("<html>" + buffer + "</html>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			result = label;
		} catch (Throwable t) {
			result = new JLabel(t.getLocalizedMessage());
		}
		IBISConfigurationSuite.longRunner(false, true);
		return result;
	}

	/**
	 * Remove elements with a given namespace prefix.
	 * @param element The Element to remove from.
	 * @param prefix The prefix as in <code>xhtml</code>.
	 */
	private void removeTagsDeep(Element element, String prefix) {
		List children = element.elements();
		for (int i = 0; i < children.size(); i++) {
			Element child = (Element) children.get(i);
			if (child.getQName().getNamespacePrefix().equals(prefix)) {
				int j = children.indexOf(child);
				for (Iterator subChildIterator = child.elementIterator(); subChildIterator.hasNext();) {
					Element subChild = (Element) subChildIterator.next();
					children.add(j++, subChild.detach());
				}
				children.remove(child);
				i--;
			} else {
				removeTagsDeep(child, prefix);
			}
		}
	}

	protected JComponent createTextField(Element element) {
		// The element text is the initial value; equalHeight is true so that fields line up by
		// height.
		JTextField textField = new JTextField(element.getText());
		setCommon(textField, element, null, true);
		return textField;
	}

	/**
	 * Create a translatable text field
	 */
	protected JComponent createTranslatableTextField(Element element) {
		// The "FormValue" name from withName is replaced by setCommon when the element has a name
		// or path.
		IBISTranslatableTextField textField = IBISComponentFactory
				.createTranslatableTextField(new TranslatableText(element.getText()), 0).withName("FormValue");
		setCommon(textField, element, null, true);
		return textField;
	}

	/**
	 * Create a file target
	 */
	protected JComponent createFileField(Element element) {
		// File fields are plain text fields.
		return createTextField(element);
	}

	/*
	 * @see #createTextArea(Element)
	 */
	protected JComponent createTranslatableTextArea(Element element) {
		IBISTranslatableTextArea textArea = IBISComponentFactory.createTranslatableTextArea(new TranslatableText(element.getText()))
				.withName("FormValue");
		setCommon(textArea, element, null, true);
		return textArea;
	}

	protected JComponent createTextArea(Element element) {
		JScrollPane scrollPane = new JScrollPane();
		// The text area sits in a scroll pane, and setCommon gets the pane as wrapper, so sizing
		// and borders apply to the pane.
		IBISJTextArea textArea = IBISComponentFactory.createTabTextArea(0, 0).withName("TextArea");
		textArea.setText(element.getText());
		boolean wrap = element.attributeValue("wrap", "true").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$
		// Wrapping, on by default, is used only outside design mode; design mode never wraps.
		if (!_designMode) {
			textArea.setLineWrap(wrap);
			textArea.setWrapStyleWord(wrap);
		} else {
			textArea.setLineWrap(false);
		}
		scrollPane.setViewportView(textArea);
		setCommon(textArea, element, scrollPane, false);
		//search
		String searchText = element.attributeValue("searchText"); //$NON-NLS-1$
		if (searchText != null) {
			// searchText clears all highlights first, so it must run before the Highlight children
			// are applied.
			searchText(textArea, 0, searchText);
		}
		//high light
		try {
			Highlighter highlighter = textArea.getHighlighter();
			// Highlights without a color use the area's background passed through
			// GfxUtil.changeBrightness with -45.
			Color colorDefault = GfxUtil.changeBrightness(textArea.getBackground(), -45);
			for (Iterator iterator = element.elementIterator("Highlight"); iterator.hasNext();) { //$NON-NLS-1$
				Element highlight = (Element) iterator.next();
				// The range ends at stop when it is given, otherwise at start plus length: start=5
				// and length=3 highlight 5 to 8. An invalid range or number ends the loop and
				// skips the remaining highlights.
				int start = Integer.parseInt(highlight.attributeValue("start", "0")); //$NON-NLS-1$ //$NON-NLS-2$
				int stop = Integer.parseInt(highlight.attributeValue("stop", "-1")); //$NON-NLS-1$ //$NON-NLS-2$
				int length = Integer.parseInt(highlight.attributeValue("length", "0"));
				Color color = null;
				try {
					String colorString = highlight.attributeValue("color"); //$NON-NLS-1$
					if (colorString != null) {
						color = (Color.decode(colorString));
					}
				} catch (Throwable t) {
				}
				highlighter.addHighlight(start, stop >= 0 ? stop : start + length, new DefaultHighlighter.DefaultHighlightPainter((color != null ? color : colorDefault)));
			}

		} catch (Throwable t) {

		}
		return scrollPane;
	}

	/**
	 * scroll to position of first found substring and highlight all.
	 *@param start define start position of search, 0 from beginning
	 */
	private void searchText(JTextComponent textComponent, int start, String value) {
		textComponent.getHighlighter().removeAllHighlights();
		int length = value.length();
		String text = textComponent.getText().toLowerCase();
		Highlighter.HighlightPainter highlighter = new DefaultHighlighter.DefaultHighlightPainter(GfxUtil.changeBrightness(textComponent.getBackground(), -25));
		boolean first = true;
		if (length > 0) {
			int end = 0;
			int from = 0;
			value = value.toLowerCase();
			while (true) {
				from = text.indexOf(value, end);
				if (from < 0) {
					break;
				}
				end = from + length;
				try {
					textComponent.getHighlighter().addHighlight(from, end, highlighter);
					if (first) {
						Rectangle rect = textComponent.modelToView(from);
						if (rect != null) {
							textComponent.scrollRectToVisible(rect);
						}
						first = false;
					}
				} catch (BadLocationException ex) {
				}
			}
		}
	}

	/**
	 * The tree shows a copy of the first child element, so searches and edits leave the form
	 * document unchanged. Without children a tree is built only in design mode, with a dummy root.
	 * Otherwise an empty scroll pane is returned, with no name or styling.
	 */
	protected JComponent createTree(Element element) {
		JScrollPane scrollPane = new JScrollPane();
		if ((element.elements().size() > 0) || _designMode) {
			Element root;
			if (_designMode && element.elements().size() == 0) {
				root = DocumentHelper.createElement("dummy");
			} else {
				root = element.elements().get(0);
			}
			XmlTree tree = new XmlTree("", DocumentHelper.createDocument(root.createCopy()));
			scrollPane.setViewportView(tree);
			setCommon(tree, element, scrollPane, false);
			String searchXPath = element.attributeValue("searchXPath"); //$NON-NLS-1$
			if (searchXPath != null) {
				tree.searchXPath(null, searchXPath, true);
			}
			String searchText = element.attributeValue("searchText"); //$NON-NLS-1$
			if (searchText != null) {
				tree.searchText(0, searchText, false);
			}
			if (_designMode) {
				// Drag and drop of tree nodes is switched off in design mode.
				tree.setDrag(false);
				tree.setDrop(false);
			}
		}
		return scrollPane;
	}

	protected JComponent createXmlPanel(Element element) {
		String type = element.attributeValue("type");
		XmlPanel xmlPanel;
		if (type != null) {
			// type="html" overrides defaults() to use the HTML editor and view; every other type
			// uses the standard panel.
			if (type.equals("html")) {
				xmlPanel = new XmlPanel(element.attributeValue("title", "")) {
					protected void defaults() {
						defaultHtmlEditor();
						setView("html"); //$NON-NLS-1$
					}
				};
			} else {
				xmlPanel = new XmlPanel(element.attributeValue("title", ""));
			}
		} else {
			xmlPanel = new XmlPanel(element.attributeValue("title", ""));
		}
		if (element.elements().size() > 0) {
			Element root = element.elements().get(0);
			// Like the tree, the panel edits a copy of the first child element.
			xmlPanel.setDocument(DocumentHelper.createDocument(root.createCopy()));
		}
		setCommon(xmlPanel, element, null, false);
		String searchXPath = element.attributeValue("searchXPath"); //$NON-NLS-1$
		if (searchXPath != null) {
			xmlPanel.getTreeComponent().searchXPath(null, searchXPath, true);
		}
		String searchText = element.attributeValue("searchText"); //$NON-NLS-1$
		if (searchText != null) {
			xmlPanel.getTreeComponent().searchText(0, searchText, false);
		}
		return xmlPanel;
	}

	protected JComponent createPasswordField(Element element) {
		JPasswordField passwordField = new JPasswordField(element.getText());
		setCommon(passwordField, element, null, true);
		return passwordField;
	}

	protected JComponent createSeparator(Element element) {
		// Orientation defaults to horizontal. The separator may stretch along its axis but keeps
		// its preferred thickness across it.
		boolean horizontal = element.attributeValue("orientation", "horizontal").equals("horizontal"); //$NON-NLS-1$ //$NON-NLS-2$
		JSeparator separator = new JSeparator(horizontal ? SwingConstants.HORIZONTAL : SwingConstants.VERTICAL);
		if (horizontal) {
			separator.setMaximumSize(new Dimension(Short.MAX_VALUE, separator.getPreferredSize().height));
			separator.setMinimumSize(new Dimension(0, separator.getPreferredSize().height));
		} else {
			separator.setMaximumSize(new Dimension(separator.getPreferredSize().width, Short.MAX_VALUE));
			separator.setMinimumSize(new Dimension(separator.getPreferredSize().width, 0));
		}
		// The wrapper is returned and receives borders and size, while the separator keeps the
		// other attributes.
		SeparatorPanel separatorPanel = new SeparatorPanel(separator, horizontal);
		setCommon(separator, element, separatorPanel, false);
		return separatorPanel;
	}

	/** Panel wrapping a separator */
	public class SeparatorPanel extends JPanel {
		private JSeparator _separator;

		/**
		 * The wrapper's box axis follows the separator, so the separator fills its length.
		 */
		public SeparatorPanel(JSeparator separator, boolean horizontal) {
			setLayout(new BoxLayout(this, horizontal ? BoxLayout.LINE_AXIS : BoxLayout.PAGE_AXIS));
			add(separator);
			_separator = separator;
		}

		public JSeparator getSeparator() {
			return _separator;
		}
	}

	/**
	 * Items become XulListValue entries. An item is selected when its value (or, without a value,
	 * its trimmed text) equals select, when its 1-based position equals selectIndex, or when
	 * selected="true". When several items match, the last one wins. An unparsable selectIndex
	 * matches nothing.
	 */
	protected JComponent createComboBox(Element element) {
		String select = element.attributeValue("select"); //$NON-NLS-1$
		String selectIndex = element.attributeValue("selectIndex"); //$NON-NLS-1$
		JComboBox comboBox = new JComboBox() {

			@Override
			public void setSelectedItem(Object anObject) {
				// A plain object is matched against item labels and values, so setContent can
				// select an item by either; the first match wins, and an object with no match
				// changes nothing.
				if (!(anObject instanceof XulListValue) && (anObject != null)) {
					//try to set as item and also as value
					String toSelect = anObject.toString();
					for (int i = 0; i < getItemCount(); i++) {
						if (getItemAt(i) instanceof XulListValue) {
							XulListValue v = (XulListValue) getItemAt(i);
							if (v.toString().equals(toSelect) || ((v.getValue() != null && v.getValue().equals(toSelect)))) {
								super.setSelectedItem(v);
								return;
							}
						} else {
							String v = getItemAt(i).toString();
							if (v.equals(toSelect)) {
								super.setSelectedItem(v);
								return;
							}
						}
					}
				} else {
					super.setSelectedItem(anObject);
				}
			}
		};
		int j = 0;
		int selectIndexInt = -1;
		try {
			selectIndexInt = Integer.parseInt(selectIndex);
		} catch (Throwable t) {
		}
		for (Iterator entries = element.elementIterator("Item"); entries.hasNext();) { //$NON-NLS-1$
			Element entry = (Element) entries.next();
			String value = entry.attributeValue("value"); //$NON-NLS-1$
			String view = getLabelOrText(entry);
			if (value == null) {
				comboBox.addItem(new XulListValue(view));
			} else {
				comboBox.addItem(new XulListValue(view, value));
			}
			if (value == null) {
				value = entry.getTextTrim();
			}
			if (((select != null) && value.equals(select)) || ((selectIndex != null) && ((j + 1) == selectIndexInt)) ||
					entry.attributeValue("selected", "false").equals("true")) { //$NON-NLS-1$ //$NON-NLS-2$
				// Example: selectIndex="2" selects index 1, the second item.
				comboBox.setSelectedIndex(j);
			}
			j++;
		}
		// The combo font is made plain before setCommon applies font attributes.
		comboBox.setFont(comboBox.getFont().deriveFont(Font.PLAIN));
		setCommon(comboBox, element, null, true);
		// The editor component is colored separately, because an editable combo shows its editor
		// instead of the combo's own background.
		setColors((JComponent) comboBox.getEditor().getEditorComponent(), element);
		if (_designMode) {
			// Design mode always shows the combo as non-editable, whatever the editable attribute
			// says.
			comboBox.setEditable(false);
		}
		return comboBox;
	}

	/**
	 * list items are created as XulListValue
	 */
	protected JComponent createList(Element element) {
		String select = element.attributeValue("select"); //$NON-NLS-1$
		String selectIndex = element.attributeValue("selectIndex"); //$NON-NLS-1$
		// Multi-selection is on only for multiSelect="true".
		XulList list = new XulList("true".equals(element.attributeValue("multiSelect")));
		JScrollPane scrollPane = new JScrollPane(list);
		// The vertical scrollbar is always shown; the horizontal one is always or never shown only
		// when the attribute is given.
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		String horizontalScrollbar = element.attributeValue("horizontalScrollbar");
		if (horizontalScrollbar != null) {
			scrollPane.setHorizontalScrollBarPolicy(horizontalScrollbar.equals("true") ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS
					: ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		}
		XulListModel model = list.getXulListModel();
		int j = 0;
		// The first item is selected unless a later item matches select, selectIndex or
		// selected="true", and the last match wins.
		int selected = 0;
		for (Iterator entries = element.elementIterator("Item"); entries.hasNext();) { //$NON-NLS-1$
			Element entry = (Element) entries.next();
			String value = entry.attributeValue("value"); //$NON-NLS-1$
			String view = getLabelOrText(entry);
			if (value == null) {
				model.addElement(new XulListValue(view));
			} else {
				model.addElement(new XulListValue(view, value));
			}
			if (value == null) {
				value = entry.getTextTrim();
			}
			if (((select != null) && value.equals(select)) || ((selectIndex != null) && ((j + 1) == Integer.parseInt(selectIndex))) ||
					entry.attributeValue("selected", "false").equals("true")) { //$NON-NLS-1$ //$NON-NLS-2$
				selected = j;
			}
			j++;
		}
		list.setSelectedIndex(selected);
		setCommon(list, element, scrollPane, false);
		return scrollPane;
	}

	protected JComponent createCheckBox(Element element) {
		JCheckBox checkBox = new JCheckBox(getLabelOrText(element));
		checkBox.setSelected(element.attributeValue("selected", "false").equals("true")); //$NON-NLS-1$ //$NON-NLS-2$
		setCommon(checkBox, element, null, false);
		// Registration with auto mnemonics happens after setCommon has applied the final label and
		// font.
		if (isAutoMnonomic(element)) {
			_autoMnenomic.addComponent(checkBox);
		}
		return checkBox;
	}

	protected JComponent createRadioButton(Element element) {
		JRadioButton radioButton = new JRadioButton(getLabelOrText(element));
		radioButton.setSelected(element.attributeValue("selected", "false").equals("true")); //$NON-NLS-1$ //$NON-NLS-2$
		String group = element.attributeValue("group"); //$NON-NLS-1$
		if (group != null) {
			// Buttons with the same group share one ButtonGroup for the whole form, created the
			// first time the group name is seen.
			ButtonGroup buttonGroup = _buttonGroups.get(group);
			if (buttonGroup == null) {
				buttonGroup = new ButtonGroup();
				_buttonGroups.put(group, buttonGroup);
			}
			buttonGroup.add(radioButton);
		}
		setCommon(radioButton, element, null, false);
		if (isAutoMnonomic(element)) {
			_autoMnenomic.addComponent(radioButton);
		}
		return radioButton;
	}

	protected JComponent createColorChooser(Element element) {
		ColorChooserButton chooserBase = new ColorChooserButton(getLabelOrText(element));
		setCommon(chooserBase, element, null, false);
		return chooserBase;
	}

	/**
	 * The action command is the event attribute plus extras. For "execute(" the url is appended;
	 * for "browse(" "insertType=..." is appended; for any other event "validate=..." is appended,
	 * so event "submit(" with validate="x" becomes "submit(validate=x". "chooseColor(" events
	 * produce a color chooser instead of a command button.
	 */
	protected JComponent createButton(Element element) {
		String event = element.attributeValue("event", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (event.startsWith("execute(")) { //$NON-NLS-1$
			String url = element.attributeValue("url"); //$NON-NLS-1$
			if (url != null) {
				event += url;
			}
		} else if (event.startsWith("chooseColor(")) { //$NON-NLS-1$
			return createColorChooser(element);
		} else if (event.startsWith("browse(")) { //$NON-NLS-1$
			String insertType = element.attributeValue("insertType"); //$NON-NLS-1$
			if (insertType != null) {
				event += "insertType=" + insertType;
			}
		} else {
			String validate = element.attributeValue("validate"); //$NON-NLS-1$
			if (validate != null) {
				event += "validate=" + validate;
			}
		}
		JButton button;
		if ("true".equals(element.attributeValue("rollover"))) {
			// In design mode under the Windows look and feel, buttons use the basic button UI and
			// remember their border, so the design borders stay visible.
			if (_designMode && "Windows".equals(UIManager.getLookAndFeel().getName())) {
				button = new RolloverButton(getLabelOrText(element)) {
					private Border _border;

					{
						// The initializer runs after the superclass constructor, so getBorder
						// reports the basic button border until setBorder is called again.
						setBorderPainted(true);
						_border = BasicBorders.getButtonBorder();
					}

					public void setUI(ButtonUI ui) {
						// The argument is ignored and the basic UI is always installed, including
						// when the look and feel is updated later.
						super.setUI(new BasicButtonUI());
					}

					public void setBorder(Border border) {
						super.setBorder(border);
						_border = border;
					}

					public Border getBorder() {
						return _border;
					}

					@Override
					public String getComponentName() {
						return "Rollover";
					}
				};
			} else {
				button = (JButton) IBISComponentFactory.createRolloverButton(getLabelOrText(element)).withName("Button");
			}
			((RolloverButton) button).setPaintBorder(true);
		} else if (_designMode && "Windows".equals(UIManager.getLookAndFeel().getName())) {
			// Plain-button version of the design-mode override above, with the same border and UI
			// handling.
			button = new JButton(getLabelOrText(element)) {
				private Border _border;

				{
					setBorderPainted(true);
					_border = BasicBorders.getButtonBorder();
				}

				public void setUI(ButtonUI ui) {
					super.setUI(new BasicButtonUI());
				}

				public void setBorder(Border border) {
					super.setBorder(border);
					_border = border;
				}

				public Border getBorder() {
					return _border;
				}
			};
		} else {
			button = new JButton(getLabelOrText(element));
		}

		button.setActionCommand(event);
		// An Image child supplies the icon; an icon with zero width falls back to DEFAULT_ICON.
		Element image = element.element("Image");
		if (image != null) {
			Icon icon = ((JLabel) createImage(image)).getIcon();
			if ((icon != null) && (icon.getIconWidth() > 0)) {
				button.setIcon(icon);
			} else {
				button.setIcon(DEFAULT_ICON);
			}
		} else if (element.attributeValue("icon", "false").equals("true")) {
			// icon="true" picks a stock icon by comparing with the full command after the appends
			// above. Unmatched events get an east arrow, with the text placed to its left.
			if (event.equals("submit(")) {
				button.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/submit_16.png"));
			} else if (event.equals("cancel()")) {
				button.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/cancel_16.png"));
			} else if (event.equals("back()")) {
				button.setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_WEST));
			} else {
				button.setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_EAST));
				button.setHorizontalTextPosition(SwingConstants.LEFT);
			}
		}
		setCommon(button, element, null, false);
		// The form listener is added after setCommon, so it is the last action listener added to
		// the button.
		button.addActionListener(_actionListener);
		if (isAutoMnonomic(element)) {
			_autoMnenomic.addComponent(button);
		}
		return button;
	}

	/**
	 * Builds a FormTable from Header/Column and Row/Column children. Design mode searches
	 * descendants, runtime only direct children. The first child element of a cell picks its
	 * editor (ComboBox, CheckBox, Button, Image, PasswordField); otherwise the Column element
	 * itself becomes a text field. Named cells are registered for copyContent.
	 */
	protected JComponent createTable(Element element) {
		List rows;
		List headerColumns;
		if (_designMode) {
			rows = element.selectNodes(".//Row"); //$NON-NLS-1$
			headerColumns = element.selectNodes(".//Header/Column"); //$NON-NLS-1$
		} else {
			rows = element.selectNodes("Row"); //$NON-NLS-1$
			headerColumns = element.selectNodes("Header/Column"); //$NON-NLS-1$
		}
		String[] columnNames = new String[headerColumns.size()];
		for (int i = 0; i < headerColumns.size(); i++) {
			Element value = (Element) headerColumns.get(i);
			columnNames[i] = getLabelOrText(value);
		}
		FormTableCellModel cellModel = new FormTableCellModel(columnNames);
		FormTable table = new FormTable(cellModel);
		int headerSize = headerColumns.size();
		// A design table without rows gets a dummy row with text-field editors, so its columns can
		// be seen.
		if (_designMode && (rows.size() == 0)) {
			for (int i = 0; i < headerSize; i++) {
				table.setValueAt("dummy", 0, i);
				cellModel.addEditor(0, i, new FormTableEditor(new JTextField(), _warningColor, false));
			}
		}
		int columnsSize = 0;
		// Rows are visited from last to first; each cell gets its editor and initial value at row
		// i, column j.
		for (int i = rows.size() - 1; i >= 0; i--) {
			List columns = ((Element) rows.get(i)).elements("Column"); //$NON-NLS-1$
			// At runtime every row needs exactly as many columns as the header, or building stops
			// with a localized RuntimeException; design mode pads short rows with empty Column
			// elements.
			if ((headerColumns.size() != columns.size()) && !_designMode) {
				throw new RuntimeException(BasePanel.getLangString("XulTableColumnBalanceError")); //$NON-NLS-1$
			}
			columnsSize = columns.size();
			for (int j = 0; j < headerSize; j++) {
				Element component = null;
				Element value;
				if (j < columnsSize) {
					value = (Element) columns.get(j);
				} else {
					value = DocumentHelper.createElement("Column");
				}
				boolean isTextField = true;
				if (value.elements().size() > 0) {
					component = (value.elements()).get(0);
					if (component.getName().equals("ComboBox")) { //$NON-NLS-1$
						JComboBox comboBox = (JComboBox) createComboBox(component);
						cellModel.addEditor(i, j, new FormTableEditor(comboBox, _warningColor, component.attributeValue("background") != null)); //$NON-NLS-1$
						table.setValueAt(comboBox.getSelectedItem(), i, j);
						table.setRowHeight(i, comboBox.getPreferredSize().height);
						isTextField = false;
					} else if (component.getName().equals("CheckBox")) { //$NON-NLS-1$
						JCheckBox checkBox = (JCheckBox) createCheckBox(component);
						cellModel.addEditor(i, j, new FormTableEditor(checkBox, _warningColor, component.attributeValue("background") != null)); //$NON-NLS-1$
						// Check-box cells hold a Boolean parsed from selected, which defaults to
						// false.
						table.setValueAt(new Boolean(component.attributeValue("selected", "false")), i, j);
						isTextField = false;
					} else if (component.getName().equals("Button")) { //$NON-NLS-1$
						AbstractButton button = (AbstractButton) createButton(component);
						cellModel.addEditor(i, j, new FormTableButtonEditor(button));
						table.setValueAt(button, i, j);
						Icon icon = button.getIcon();
						if ((icon != null) && (icon.getIconHeight() > table.getRowHeight(i))) {
							// Rows grow to fit a taller button icon plus twice the button border's
							// bottom inset.
							table.setRowHeight(i, icon.getIconHeight() + button.getBorder().getBorderInsets(button).bottom * 2);
						}
						isTextField = false;
					} else if (component.getName().equals("Image")) { //$NON-NLS-1$
						JLabel label = (JLabel) createImage(component);
						int iconHeight = label.getIcon().getIconHeight();
						if (iconHeight > table.getRowHeight(i)) {
							table.setRowHeight(i, iconHeight);
						}
						cellModel.addEditor(i, j, new FormTableImageEditor(label));
						table.setValueAt(label.getIcon(), i, j);
						isTextField = false;
					} else if (component.getName().equals("PasswordField")) { //$NON-NLS-1$
						JPasswordField textField = (JPasswordField) createPasswordField(component);
						textField.setEditable(component.attributeValue("editable", "true").equals("true")); //$NON-NLS-1$ //$NON-NLS-2$
						cellModel.addEditor(i, j, new FormTableEditor(textField, _warningColor, component.attributeValue("background") != null)); //$NON-NLS-1$
						table.setValueAt(component.getText(), i, j);
						isTextField = false;
					}
				}
				String name = value.attributeValue("name"); //$NON-NLS-1$
				if (isTextField) {
					String text = getLabelOrText(value);
					// The text field is built from the Column element, so its name, editable and
					// background attributes apply, and setCommon registers the editor under that
					// name.
					JTextField textField = (JTextField) createTextField(value);
					textField.setEditable(value.attributeValue("editable", "true").equals("true")); //$NON-NLS-1$ //$NON-NLS-2$
					cellModel.addEditor(i, j, new FormTableEditor(textField, _warningColor, value.attributeValue("background") != null)); //$NON-NLS-1$
					table.setValueAt(text, i, j);
				} else {
					// For child components the cell name comes from the child element rather than
					// the Column.
					name = component.attributeValue("name"); //$NON-NLS-1$
				}
				if (name != null) {
					cellModel.addName(i, j, name);
					_tableComponents.put(name, new FormTableComponent(i, j, table));
				}
			}
		}
		//width
		boolean someWidthSetted = false;
		// columnsSize holds the column count of the first row, the last one visited. A width locks
		// a column by setting minimum and maximum to it: width="80" fixes that column at 80.
		for (int i = 0; i < headerColumns.size(); i++) {
			if (i < columnsSize) {
				String width = ((Element) headerColumns.get(i)).attributeValue("width");
				if (width != null) {
					table.getColumnModel().getColumn(i).setMaxWidth(XulFactoryUtil.getAsPoints(width));
					table.getColumnModel().getColumn(i).setMinWidth(XulFactoryUtil.getAsPoints(width));
					someWidthSetted = true;
				}
			} else {
				break;
			}
		}

		// scroll defaults to true. When column widths are fixed, the scroll pane's width is pinned
		// to the table's preferred width, and its preferred size always follows the table.
		boolean scroll = element.attributeValue("scroll", "true").equals("true");
		JComponent outsidePanel;
		if (scroll) {
			JScrollPane scrollPane = new JScrollPane(table);
			if (someWidthSetted) {
				scrollPane.setMinimumSize(new Dimension(table.getPreferredSize().width, scrollPane.getMinimumSize().height));
				scrollPane.setMaximumSize(new Dimension(table.getPreferredSize().width, scrollPane.getMaximumSize().height));
			}
			setCommon(table, element, scrollPane, false);
			scrollPane.setPreferredSize(table.getPreferredSize());
			table.setOpaque(false);
			scrollPane.getViewport().setOpaque(false);
			// Without a background the pane is left transparent.
			if (scrollPane.getBackground() == null) {
				scrollPane.setOpaque(false);
			}
			outsidePanel = scrollPane;
		} else {
			// Without a scroll pane JTable does not show its header itself, so the header is
			// placed north of the table by hand.
			outsidePanel = new JPanel(new BorderLayout());
			outsidePanel.add(table, BorderLayout.CENTER);
			outsidePanel.add(table.getTableHeader(), BorderLayout.NORTH);
			setCommon(table, element, outsidePanel, false);
		}

		String gridColor = element.attributeValue("gridColor"); //$NON-NLS-1$
		if (gridColor != null) {
			table.setGridColor(Color.decode(gridColor));
		}
		String headerBackground = element.attributeValue("headerBackground"); //$NON-NLS-1$
		if (headerBackground != null) {
			table.getTableHeader().setBackground(Color.decode(headerBackground));
		}
		String headerForeground = element.attributeValue("headerForeground"); //$NON-NLS-1$
		if (headerForeground != null) {
			table.getTableHeader().setForeground(Color.decode(headerForeground));
		}
		setFont(table.getTableHeader(), element);
		// The expandable attribute, false by default, is passed to the table.
		table.setExpandable("true".equals(element.attributeValue("expandable", "false")));

		return outsidePanel;
	}

	/*
	 * Images loaded from a URL are buffered.
	 */
	protected JComponent createImage(Element element) {
		JLabel imageLabel = new JLabel();
		ImageIcon icon = null;
		String link = element.attributeValue("url"); //$NON-NLS-1$
		String iconAttribute = element.attributeValue("icon"); //$NON-NLS-1$
		if (link != null) {
			String id = link;
			icon = (ImageIcon) _externalResourcesBuffer.get(id);
			if (icon == null) {
				try {
					if (link.startsWith("FormServlet")) { //$NON-NLS-1$
						// "FormServlet" links are resolved against the server URL up to the "IBIS"
						// marker. If the marker is missing, substring throws and the catch leaves
						// the icon null.
						String serverURL = CurrentUser.getUrl();
						icon = new ImageIcon(getDataFromURL(serverURL.substring(0, serverURL.indexOf("IBIS")) + link)); //$NON-NLS-1$
					} else {
						icon = new ImageIcon(getDataFromURL(link));
					}
				} catch (Exception e) {
				}
				_externalResourcesBuffer.put(id, icon);
			}
		} else {
			if (iconAttribute != null) {
				icon = ImageServer.getInstance().getImageIcon(iconAttribute);
			} else {
				byte[] graphic = Encoder.decode(element.getText());
				if ((graphic != null) && (graphic.length > 0)) {
					icon = new ImageIcon(graphic);
				} else {
					icon = DEFAULT_ICON;
				}
			}
		}
		// A null or zero-height icon is replaced here, so the scaling below never divides by a
		// zero icon height.
		if ((icon == null) || (icon.getIconHeight() == 0)) {
			icon = DEFAULT_ICON;
		}
		String width = element.attributeValue("width"); //$NON-NLS-1$
		String height = element.attributeValue("height"); //$NON-NLS-1$
		// With only a height, the width keeps the aspect ratio: a 40x20 icon with height 10
		// becomes 20x10. With only a width the height follows the same way. With both, each is
		// applied independently and the aspect may change. A percent value p takes p/100 of the
		// icon's own dimension.
		if (((width != null) || (height != null)) && (icon != null)) {
			int h;
			int w;
			if (width == null) {
				h = XulFactoryUtil.getAsPoints(height);
				if (XulFactoryUtil.isPercent(height)) {
					//percent of height
					h = (int) ((h * icon.getIconHeight()) / 100d);
				}
				w = (int) (icon.getIconWidth() / ((double) icon.getIconHeight() / h));
			} else if (height == null) {
				w = XulFactoryUtil.getAsPoints(width);
				if (XulFactoryUtil.isPercent(width)) {
					//percent of width
					w = (int) ((w * icon.getIconWidth()) / 100d);
				}
				h = (int) (icon.getIconHeight() / ((double) icon.getIconWidth() / w));
			} else {
				w = XulFactoryUtil.getAsPoints(width);
				if (XulFactoryUtil.isPercent(width)) {
					w = (int) ((w * icon.getIconWidth()) / 100d);
				}
				h = XulFactoryUtil.getAsPoints(height);
				if (XulFactoryUtil.isPercent(height)) {
					h = (int) ((h * icon.getIconHeight()) / 100d);
				}
			}
			// The scaled copy replaces the icon; SCALE_SMOOTH favours quality over speed.
			icon = new ImageIcon(icon.getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH));
		}
		imageLabel.setIcon(icon);
		setCommon(imageLabel, element, null, false);
		return imageLabel;
	}

	/**
	 * Instantiates the class named by the class attribute through its public no-argument
	 * constructor. Any failure, including a missing attribute or a class that is not a JComponent,
	 * yields a label that shows the error message.
	 */
	protected JComponent createGeneric(Element element) {
		String clazz = element.attributeValue("class"); //$NON-NLS-1$
		try {
			JComponent component = (JComponent) Class.forName(clazz).newInstance();
			setCommon(component, element, null, false);
			return component;
		} catch (Throwable e) {
			return new JLabel(e.getLocalizedMessage());
		}
	}

}
