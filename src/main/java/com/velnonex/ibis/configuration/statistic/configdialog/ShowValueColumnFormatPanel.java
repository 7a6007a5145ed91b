/*
 * Lets a user edit a ShowValueElement's ordered list of ColumnStyle conditions: each condition has
 * a compare mode, compare values and formatting (background colour always; font, alignment,
 * foreground colour, symbol or image only for table reports). The constructor picks a table or
 * non-table layout from the report type, builds the form from an XML resource, wires listeners,
 * and then loads copies of the element's styles into a list model. Selecting a list entry copies
 * that style's fields into the editor controls. Each control's listener writes its value back into
 * the selected style and re-sets it in the model so the list repaints. storeConfig writes the list
 * back to the element.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.browser.RepositoryImageBrowser;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.charts.ColumnStyle;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ShowValueElement;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.basic.BasicButtonUI;

import org.dom4j.Document;

public class ShowValueColumnFormatPanel extends JPanel
{
	/**
	 * Used for the trace lines that mark which handler ran.
	 */
	private static final IBISTracer TRACER = IBISTracer.getTracer(ShowValueColumnFormatPanel.class);
	
	/**
	 * Source of the initial styles; it is read only by initFields, and storeConfig writes to the
	 * element it is given.
	 */
	private ShowValueElement element;
	/**
	 * True when the report's major type is TABLE; it picks the XML layout and gates every
	 * table-only control, which stays null when this is false.
	 */
	private boolean isTable;

	private JList<ColumnStyle> myConditionList;
	/**
	 * Working list of conditions in display order; the entry at the list's selected index is the
	 * one every editor listener changes.
	 */
	private DefaultListModel<ColumnStyle> myConditionListModel;
	
	private JComboBox<String> myConditionCompareModeComboBox;
	private JTextField myConditionCompareValue2TextField;
	private JTextField myConditionCompareValue1TextField;
	private JLabel myConditionCompareAndLabel;
	
	/**
	 * From here to symbolCheckBox, except the background colour pair, the controls exist only in
	 * table mode.
	 */
	private JComboBox<String> fontStyleComboBox; 
	private JComboBox<String> fontAlignmentComboBox; 
	private JCheckBox fontStyleCheckBox;
	private JCheckBox fontAlignmentCheckBox;
	private JButton imageButton;
	private JLabel previewImage;
	
	private JRadioButton textRadioButton;
	private JRadioButton imageRadioButton;
	
	private JPanel textGroup;
	private JPanel previewImageGroup;
	private JPanel elementEditorGroup;
	
	private JButton foregroundColorButton; 
	private JCheckBox foregroundColorCheckBox;
	private JButton backgroundColorButton; 
	private JCheckBox backgroundColorCheckBox; 
	
	private JTextField symbolTextField;
	private JCheckBox symbolCheckBox;
	private JButton removeConditionButton;
	private JButton upConditionButton;
	private JButton downConditionButton;
	
	/**
	 * Any exception while building the form or loading the styles is logged and swallowed, so the
	 * panel can come up partly built.
	 */
	public ShowValueColumnFormatPanel (ShowValueElement elem, String reportType)
	{
		try
		{
			element = elem;
			
			// Compared by equals on the major type, so only the TABLE type turns on the table
			// layout.
			isTable = ReportConfig.getMajorType(reportType).equals(ReportConfig.ReportMajorType.TABLE);
			
			// init must run before initFields, because init creates the list model that initFields
			// fills.
			init ();
			initFields ();
		}
		catch (Exception ex)
		{
			TRACER.error("Error", ex);
		}
	}
	

	/**
	 * Replaces the element's style vector with a new Vector holding the model's entries in list
	 * order, so the order set with the up and down actions becomes the condition order. These are
	 * the copies made in initFields or new styles, so edits reach the element only through this
	 * call.
	 */
	public void storeConfig (ShowValueElement elem)
	{
			Vector<ColumnStyle> styles = new Vector<ColumnStyle>();
			for (int i = 0; i < myConditionListModel.getSize();i++)
			{
				ColumnStyle style = myConditionListModel.elementAt(i);
				styles.add (style);
			}
			elem.setColumnStyles(styles);
	}

	/**
	 * Builds the form from one of two XML layouts and fetches each control by name; every cast
	 * assumes the layout has a component of that type under that name. Listeners are attached
	 * after the initial items and selections are set, so set-up does not reach getSelectedStyle
	 * while no entry is selected.
	 */
	@SuppressWarnings("unchecked")
	void init ()
	{
		TRACER.log ("init()");
		Form form = new Form ();
		Document formDocument;
		
		if (isTable)
		{
			formDocument = XmlUtilUI.getDocumentUI (this.getClass().getResourceAsStream("ShowValueColumnFormatPanel.xml"));
		}
		else
		{
			formDocument = XmlUtilUI.getDocumentUI (this.getClass().getResourceAsStream("DefineColorColumnFormatPanel.xml"));
		}
		
		form.showForm (this, formDocument);
		
		
		// Disabled until a condition is selected; the labels added here are the localized strings
		// that conditionCompareModeComboBoxSelected matches again to choose the stored key.
		myConditionCompareModeComboBox = (JComboBox<String>) form.getByName ("conditionCompareModeComboBox");
		myConditionCompareModeComboBox.setEnabled (false);
		myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeAny"));
		myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeIsEqual"));
		myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeIsNotEqual"));
		myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeIsLesser"));
		myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeIsLesserEqual"));
		myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeIsGreater"));
		myConditionCompareModeComboBox.addItem (BasePanel.getLangString("ChartComparemodeIsGreaterEqual"));
		myConditionCompareModeComboBox.addItem(BasePanel.getLangString("ChartComparemodeIsBetween"));
		myConditionCompareModeComboBox.addItem(BasePanel.getLangString("ChartComparemodeContains"));
		myConditionCompareModeComboBox.addItem(BasePanel.getLangString("ChartComparemodeContainsNot"));
		// Added after all items, so filling the combo does not call the handler.
		myConditionCompareModeComboBox.addActionListener (e -> conditionCompareModeComboBoxSelected());		
		
		myConditionCompareValue2TextField = (JTextField) form.getByName ("conditionCompareValue2TextField");
		myConditionCompareValue1TextField = (JTextField) form.getByName ("conditionCompareValue1TextField");
		
		// Every edit (insert, remove or attribute change) writes the field's current text into the
		// selected style's first compare value.
		myConditionCompareValue1TextField.getDocument().addDocumentListener(new DocumentListener ()
		{
			public void changedUpdate(DocumentEvent e)
			{
				conditionCompareValue1TextFieldChanged ();
			}
			public void insertUpdate(DocumentEvent e)
			{
				conditionCompareValue1TextFieldChanged ();
			}
			public void removeUpdate(DocumentEvent e)
			{
				conditionCompareValue1TextFieldChanged ();
			}
		});
		
		myConditionCompareValue1TextField.setVisible (false);
		myConditionCompareValue1TextField.setVisible (false);		
		
		myConditionCompareValue2TextField.getDocument().addDocumentListener(new DocumentListener ()
		{
			public void changedUpdate(DocumentEvent e)
			{
				conditionCompareValue2TextFieldChanged ();
			}
			public void insertUpdate(DocumentEvent e)
			{
				conditionCompareValue2TextFieldChanged ();
			}
			public void removeUpdate(DocumentEvent e)
			{
				conditionCompareValue2TextFieldChanged ();
			}
		});
		// The second value field and the "and" label are shown only for the between mode.
		myConditionCompareValue2TextField.setVisible (false);
		
		myConditionCompareAndLabel = (JLabel) form.getByName ("conditionCompareAndLabel");
		myConditionCompareAndLabel.setVisible (false);
		
		JButton addConditionButton = (JButton) form.getByName ("addConditionButton");
		
		
		removeConditionButton = (JButton) form.getByName ("removeConditionButton");
		removeConditionButton.setEnabled (false);
		
		myConditionList = (JList<ColumnStyle>) form.getByName ("conditionList");
		
			
		
		// The list's parent is the viewport and its grandparent the scroll pane, so this cast
		// relies on the layout placing the list inside a JScrollPane.
		JScrollPane s = (JScrollPane) myConditionList.getParent().getParent();
		s.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Single selection keeps one style as the edit target for getSelectedStyle.
		myConditionList.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);	
		myConditionListModel = new DefaultListModel<ColumnStyle> ();
		myConditionList.setModel (myConditionListModel);
		// The custom renderer draws each ColumnStyle; re-setting an entry in the model makes the
		// list repaint that cell.
		myConditionList.setCellRenderer(new ColumnStyleListCellRenderer ());
		myConditionList.addListSelectionListener (e -> conditionListSelectionChanged());
		// A right click opens the move up and move down menu for the entry under the pointer.
		myConditionList.addMouseListener(new MouseAdapter()
		{

			public void mouseClicked(MouseEvent e)
			{
				if (SwingUtilities.isRightMouseButton(e))
				{
					conditionListPopup(e);
				}
			}
		});
		
		addConditionButton.addActionListener (e -> addConditionButtonClicked());
		// The buttons show icons only, so their text from the layout is cleared.
		addConditionButton.setText ("");
		addConditionButton.setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_NEW));
		
		removeConditionButton.addActionListener (e -> removeConditionButtonClicked());
		removeConditionButton.setText ("");
		removeConditionButton.setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16));
	
		upConditionButton = (JButton) form.getByName ("upConditionButton");
		upConditionButton.addActionListener (e -> upConditionButtonClicked());
		upConditionButton.setText ("");
		upConditionButton.setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_NORTH));
		// Up and down stay disabled until a selection shows a move is possible.
		upConditionButton.setEnabled(false);
		
		downConditionButton = (JButton) form.getByName ("downConditionButton");
		downConditionButton.addActionListener (e -> downConditionButtonClicked());
		downConditionButton.setText ("");
		downConditionButton.setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_SOUTH));
		downConditionButton.setEnabled(false);
		
				
		elementEditorGroup = (JPanel) form.getByName("elementEditorGroup");
		elementEditorGroup.setEnabled(false);
		
		textGroup = (JPanel) form.getByName("textGroup");
		
		if (isTable)
		{
			// The text and image radio buttons switch between the text controls and the image
			// preview; text is selected by default.
			previewImageGroup = (JPanel) form.getByName("previewImageGroup");
				
			textRadioButton = (JRadioButton) form.getByName("textRadioButton");
			textRadioButton.setSelected(true);
			textRadioButton.addActionListener(e -> typeSelected());
			
			imageRadioButton = (JRadioButton) form.getByName("imageRadioButton");
			imageRadioButton.addActionListener(e -> typeSelected());
			
			// text 
			
			fontStyleCheckBox = (JCheckBox) form.getByName("fontStyleCheckBox");
			// The check box turns the font style on or off for the selected style and enables the
			// combo to match.
			fontStyleCheckBox.addActionListener(e -> {
				getSelectedStyle().setEnableTextFontStyle(fontStyleCheckBox.isSelected());
				fontStyleComboBox.setEnabled(fontStyleCheckBox.isSelected());
				myConditionListModel.set(myConditionList.getSelectedIndex(), getSelectedStyle());});
			
			fontStyleComboBox = (JComboBox<String>) form.getByName("fontStyleComboBox");
			fontStyleComboBox.addItem(BasePanel.getLangString("ChartTableConfigFontStylePlain"));
			fontStyleComboBox.addItem(BasePanel.getLangString("ChartTableConfigFontStyleBold"));
			fontStyleComboBox.addItem(BasePanel.getLangString("ChartTableConfigFontStyleItalic"));
			// Index 1 is the bold label; it is set before the listener is attached, so it does not
			// write into a style.
			fontStyleComboBox.setSelectedIndex(1);
			
			fontStyleComboBox.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Maps the localized label back to the fixed key Plain, Bold or Italic stored
					// in the style; a label that matches none leaves the style unchanged.
					if(fontStyleComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartTableConfigFontStylePlain")))
					{
						getSelectedStyle().setTextFontStyle("Plain");
					}
					if(fontStyleComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartTableConfigFontStyleBold")))
					{
						getSelectedStyle().setTextFontStyle("Bold");
					}
					if(fontStyleComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartTableConfigFontStyleItalic")))
					{
						getSelectedStyle().setTextFontStyle("Italic");
					}
					myConditionListModel.set(myConditionList.getSelectedIndex(), getSelectedStyle());
				}
			});
			
			fontAlignmentCheckBox = (JCheckBox) form.getByName("fontAlignmentCheckBox");
			fontAlignmentCheckBox.addActionListener(e ->{ 
				getSelectedStyle().setEnableTextFontAlignment(fontAlignmentCheckBox.isSelected());
				fontAlignmentComboBox.setEnabled(fontAlignmentCheckBox.isSelected());
			});
			
			fontAlignmentComboBox = (JComboBox<String>) form.getByName("fontAlignmentComboBox");
			fontAlignmentComboBox.addItem(BasePanel.getLangString("ChartTableConfigFontAlignmentLeft"));
			fontAlignmentComboBox.addItem(BasePanel.getLangString("ChartTableConfigFontAlignmentCenter"));
			fontAlignmentComboBox.addItem(BasePanel.getLangString("ChartTableConfigFontAlignmentRight"));
			fontAlignmentComboBox.setSelectedIndex(1);
			
			// Same label to key mapping as the font style combo, with the keys Left, Center and
			// Right.
			fontAlignmentComboBox.addActionListener(e ->{ 
				if(fontAlignmentComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartTableConfigFontAlignmentLeft")))
				{
					getSelectedStyle().setTextFontAlignment("Left");
				}
				if(fontAlignmentComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartTableConfigFontAlignmentCenter")))
				{
					getSelectedStyle().setTextFontAlignment("Center");
				}
				if(fontAlignmentComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartTableConfigFontAlignmentRight")))
				{
					getSelectedStyle().setTextFontAlignment("Right");
				}
				myConditionListModel.set(myConditionList.getSelectedIndex(), getSelectedStyle());});
			
			foregroundColorCheckBox = (JCheckBox) form.getByName("foregroundColorCheckBox");
			foregroundColorCheckBox.addActionListener(e ->{ 
				getSelectedStyle().setEnableTextFGColor(foregroundColorCheckBox.isSelected());
				foregroundColorButton.setEnabled(foregroundColorCheckBox.isSelected());
				myConditionListModel.set(myConditionList.getSelectedIndex(), getSelectedStyle());});
			
			foregroundColorButton = (JButton) form.getByName("foregroundColorButton");
			// The basic button UI and border let the button face show its background colour, so
			// the button works as a colour swatch.
			foregroundColorButton.setBackground(Color.BLACK);
			foregroundColorButton.setUI(new BasicButtonUI());
			foregroundColorButton.setBorder(BasicBorders.getButtonBorder());
			foregroundColorButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The chooser opens on the style's current colour; it returns null on cancel,
					// and then nothing changes.
					Color color = JColorChooser.showDialog(null, "", getSelectedStyle().getTextFGColor());
					if (color != null)
					{
						getSelectedStyle().setTextFGColor(color);
						foregroundColorButton.setBackground(color);
						myConditionListModel.set(myConditionList.getSelectedIndex(), getSelectedStyle());
					}
					
				}
			});
		}
		
		//-- standard 
		
		backgroundColorCheckBox = (JCheckBox) form.getByName("backgroundColorCheckBox");
		// Background colour is the one formatting option in both layouts.
		backgroundColorCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				getSelectedStyle().setEnableTextBGColor(backgroundColorCheckBox.isSelected());
				backgroundColorButton.setEnabled(backgroundColorCheckBox.isSelected());
				myConditionListModel.set(myConditionList.getSelectedIndex(), getSelectedStyle());
				
			}
		});		
		backgroundColorCheckBox.setEnabled(false);
		
		backgroundColorButton = (JButton) form.getByName("backgroundColorButton");
		backgroundColorButton.setBackground(Color.WHITE);
		backgroundColorButton.setUI(new BasicButtonUI());
		backgroundColorButton.setBorder(BasicBorders.getButtonBorder());
		backgroundColorButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Color color = JColorChooser.showDialog(null, "", getSelectedStyle().getTextBGColor());
				if (color != null)
				{
					getSelectedStyle().setTextBGColor(color);
					backgroundColorButton.setBackground(color);
					myConditionListModel.set(myConditionList.getSelectedIndex(), getSelectedStyle());
				}
				
			}
		});
		
		if (isTable)
		{
			symbolCheckBox = (JCheckBox) form.getByName("symbolCheckBox");
			symbolCheckBox.addActionListener(e ->{ 
				getSelectedStyle().setEnableSymbol(symbolCheckBox.isSelected());
				symbolTextField.setEnabled(symbolCheckBox.isSelected());
				myConditionListModel.set(myConditionList.getSelectedIndex(), getSelectedStyle());});
			
			symbolTextField = (JTextField) form.getByName("symbolTextField");
			symbolTextField.getDocument().addDocumentListener(new DocumentListener ()
			{
				public void changedUpdate(DocumentEvent e)
				{
					symbolTextFieldChanged ();
				}
				public void insertUpdate(DocumentEvent e)
				{
					symbolTextFieldChanged ();
				}
				public void removeUpdate(DocumentEvent e)
				{
					symbolTextFieldChanged ();
				}
			});
			
			imageButton = (JButton) form.getByName("imageButton");
			imageButton.addActionListener(e -> imageButtonSelected());
			
			previewImage = (JLabel) form.getByName("previewImage");
			
			// Hidden at start because the text type is selected by default.
			previewImageGroup.setVisible(false);
			
		}
		
		// Nothing can be edited until a condition is selected; the selection handler enables the
		// editor.
		enableElementEditor (false);
		
	}
	
	/**
	 * Moves the selected entry one place down by removing it and inserting it again. Example: with
	 * [A, B, C] and B at index 1, removal gives [A, C], insertion at 2 gives [A, C, B], and index
	 * 2 is then selected. The button and the menu item are enabled only when index + 1 is below
	 * the list size.
	 */
	private void downConditionButtonClicked()
	{
		int index = myConditionList.getSelectedIndex();
		if (index == -1)
		{
			return;
		}
		
		// The style is read before removal, because removal changes the selection.
		ColumnStyle style = getSelectedStyle();
		removeConditionButtonClicked();
		myConditionListModel.insertElementAt(style, index + 1);	
		myConditionList.setSelectedIndex(index+1);
	}

	/**
	 * Mirror of the down move: with [A, B, C] and B at index 1, removal gives [A, C] and insertion
	 * at 0 gives [B, A, C]. The button and the menu item are enabled only for index > 0.
	 */
	private void upConditionButtonClicked()
	{
		int index = myConditionList.getSelectedIndex();
		if (index == -1)
		{
			return;
		}
		
		ColumnStyle style = getSelectedStyle();
		removeConditionButtonClicked();
		myConditionListModel.insertElementAt(style, index - 1);	
		myConditionList.setSelectedIndex(index-1);
	}

	/**
	 * Selects the entry under the pointer before building the menu, so both actions work on the
	 * clicked row. Each item is enabled only when its move stays inside the list.
	 */
	private void conditionListPopup(MouseEvent e)
	{
		ISPopupMenu popup = new ISPopupMenu();
		// locationToIndex gives the closest row, or -1 for an empty list, and the check below then
		// shows no menu.
		myConditionList.setSelectedIndex(myConditionList.locationToIndex(e.getPoint()));
		int index = myConditionList.getSelectedIndex();
		if (index == -1)
			return;
		IBISJMenuItem moveUp = new IBISJMenuItem();
		moveUp.setAction(new MoveUpConditionAction());
		popup.add(moveUp);
		moveUp.setEnabled(index > 0);
		IBISJMenuItem moveDown = new IBISJMenuItem();
		moveDown.setAction(new MoveDownConditionAction());
		popup.add(moveDown);
		moveDown.setEnabled(index + 1 < myConditionListModel.size());
		popup.show(myConditionList, e.getX(), e.getY());
	}
	
	/**
	 * Menu action that runs the same code as the up button.
	 */
	private class MoveUpConditionAction extends AbstractAction
	{
		public MoveUpConditionAction()
		{
			super(BasePanel.getLangString("ChartShowValueMoveUp"), ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_NORTH));
		}

		public void actionPerformed(ActionEvent e)
		{
			upConditionButtonClicked();
		}
	}
	
	/**
	 * Menu action that runs the same code as the down button.
	 */
	private class MoveDownConditionAction extends AbstractAction
	{
		public MoveDownConditionAction()
		{
			super(BasePanel.getLangString("ChartShowValueMoveDown"), ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_SOUTH));
		}

		public void actionPerformed(ActionEvent e)
		{
			downConditionButtonClicked();
		}
	}

	/**
	 * Runs on each change to the symbol field, including setText from the selection handler, which
	 * writes the same text back.
	 */
	private void symbolTextFieldChanged()
	{
		getSelectedStyle().setSymbol(symbolTextField.getText());
		myConditionListModel.set(myConditionList.getSelectedIndex(), getSelectedStyle());
		
	}
	/**
	 * Writes the second compare value into the selected style, storing a null text as an empty
	 * string, and then re-sets the entry so the list repaints.
	 */
	private void conditionCompareValue2TextFieldChanged ()
	{
		TRACER.log("conditionCompareValue2TextFieldChanged: ");
		ColumnStyle style = getSelectedStyle();
		if (myConditionCompareValue2TextField.getText() == null)
		{
			style.setCompareValue2 ("");
		}
		else
		{
			style.setCompareValue2 (myConditionCompareValue2TextField.getText());
		}
		
		myConditionListModel.set(myConditionList.getSelectedIndex(), style);
	}
	
	private void conditionCompareValue1TextFieldChanged ()
	{
		TRACER.log("conditionCompareValue1TextFieldChanged: ");
		ColumnStyle style = getSelectedStyle();
		if (myConditionCompareValue1TextField.getText() == null)
		{
			style.setCompareValue1 ("");
		}
		else
		{
			style.setCompareValue1 (myConditionCompareValue1TextField.getText());
		}
		
		myConditionListModel.set(myConditionList.getSelectedIndex(), style);
	}


	/**
	 * Table-only controls are touched only in table mode, because they are null otherwise;
	 * background colour is enabled in both modes.
	 */
	private void enableElementEditor (boolean enable)
	{
		if (isTable)
		{
			fontStyleComboBox.setEnabled(enable);
			fontAlignmentComboBox.setEnabled(enable);
			fontStyleCheckBox.setEnabled(enable);
			fontAlignmentCheckBox.setEnabled(enable);
			imageButton.setEnabled(enable);
			previewImage.setEnabled(enable);
			
			textRadioButton.setEnabled(enable);
			imageRadioButton.setEnabled(enable);
			
			textGroup.setEnabled(enable);
			previewImageGroup.setEnabled(enable);
			elementEditorGroup.setEnabled(enable);
			
			foregroundColorButton.setEnabled(enable);
			foregroundColorCheckBox.setEnabled(enable);
	
			symbolTextField.setEnabled(enable);
			symbolCheckBox.setEnabled(enable);
		}
		
		backgroundColorButton.setEnabled(enable);
		backgroundColorCheckBox.setEnabled(enable);
	
	}

	/**
	 * Shows either the text formatting controls or the image button and preview, and stores the
	 * type as Text or Image in the selected style. It is called on a radio click and at the end of
	 * a selection change, because setSelected on a radio button does not fire its action
	 * listeners.
	 */
	private void typeSelected()
	{
		TRACER.log("typeSelected()");
		
		if(textRadioButton.isSelected())
		{
			fontAlignmentComboBox.setVisible(true);
			fontAlignmentCheckBox.setVisible(true);
			fontStyleComboBox.setVisible(true);
			fontStyleCheckBox.setVisible(true);
			imageButton.setVisible(false);
			previewImage.setVisible(false);
			textGroup.setVisible(true);
			previewImageGroup.setVisible(false);
			getSelectedStyle().setType("Text");
		}
		else
		{
			fontAlignmentComboBox.setVisible(false);
			fontAlignmentCheckBox.setVisible(false);
			fontStyleComboBox.setVisible(false);
			fontStyleCheckBox.setVisible(false);
			previewImage.setVisible(true);
			imageButton.setVisible(true);
			textGroup.setVisible(false);
			previewImageGroup.setVisible(true);	
			getSelectedStyle().setType("Image");
		}
		myConditionListModel.set(myConditionList.getSelectedIndex(), getSelectedStyle());
	}
	
	/**
	 * Opens the repository image browser at the icon folder. On a choice it downloads the object's
	 * bytes into an ImageIcon, shows it in the preview, and stores both the repository path and
	 * the icon in the selected style. Cancel returns null and changes nothing; repository errors
	 * are shown to the user.
	 */
	private void imageButtonSelected()
	{
		try {
			RepositoryObject selectedObject = RepositoryImageBrowser.browse(this, 
					"/Global/System/Reporting/Icons/",
					40,
					40);
			
			if (selectedObject != null)
			{
				
				RepositoryClient client = new RepositoryClient(IBISClient.getNonBlockingInstance(), 
						CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
								
				ImageIcon icon = new ImageIcon(client.downloadData(selectedObject));
				previewImage.setIcon(icon);
				
				getSelectedStyle().setImagePath(selectedObject.getPath());
				getSelectedStyle().setImage(icon);	
				myConditionListModel.set(myConditionList.getSelectedIndex(), getSelectedStyle());
			}
		} catch (VelnonexException ex) {
			IBISMessage.getInstance().showError(ex);
		}

	}
	
	/**
	 * Loads the element's styles into the model in their stored order, as objects made by
	 * ColumnStyle's copy constructor, so the element keeps its own instances until storeConfig.
	 */
	void initFields ()
	{
			
			TRACER.log("initFields()");
			
			Vector<ColumnStyle> styles = element.getColumnStyles();
			
			for (int i=0; i<styles.size(); i++)
			{
				ColumnStyle columnStyle = styles.elementAt (i);
				ColumnStyle colCopy = new ColumnStyle(columnStyle);
				
				// Image styles get their icon again from the repository by the stored path. If
				// that fails, the error is traced and the style is still added, without an image.
				if (colCopy.getType().equals("Image"))
				{
					try
					{
						RepositoryClient client = new RepositoryClient(IBISClient.getNonBlockingInstance(), 
								CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
						RepositoryObject obj = client.getObject(colCopy.getImagePath());
						ImageIcon icon = new ImageIcon(client.downloadData(obj));
						colCopy.setImage(icon);
					}
					catch (Exception ex)
					{
						TRACER.log(ex);
					}
					TRACER.log("add ColumnStyle");
				}
		
				myConditionListModel.addElement (colCopy);
			}
	}

	/**
	 * Stores the key for the chosen compare mode in the selected style and shows the value fields
	 * it needs. It runs on every action event of the combo, including those set off by the
	 * selection handler's setSelectedItem, and returns while no entry is selected.
	 */
	private void conditionCompareModeComboBoxSelected ()
	{
		TRACER.log("conditionCompareModeComboBoxSelected()");
		
		if (myConditionListModel.isEmpty())
		{
			return;
		}
		
		if (myConditionList.getSelectedIndex() == -1)
		{
			return;
		}

		ColumnStyle style = myConditionListModel.getElementAt (myConditionList.getSelectedIndex());
		String compareMode = (String) myConditionCompareModeComboBox.getSelectedItem();
		
		// All value inputs are hidden first, so a mode with fewer values never keeps a field from
		// the previous mode.
		myConditionCompareValue1TextField.setVisible (false);
		myConditionCompareValue2TextField.setVisible (false);
		myConditionCompareAndLabel.setVisible (false);
		
		if (compareMode.equals (BasePanel.getLangString("ChartComparemodeIsEqual")))
		{
			style.setCompareMode ("IsEqual");
		}
		else if (compareMode.equals (BasePanel.getLangString("ChartComparemodeIsNotEqual")))
		{
			style.setCompareMode ("IsNotEqual");
		}
		else if (compareMode.equals (BasePanel.getLangString("ChartComparemodeIsGreater")))
		{
			style.setCompareMode ("IsGreaterThan");
		}
		else if (compareMode.equals (BasePanel.getLangString("ChartComparemodeIsGreaterEqual")))
		{
			style.setCompareMode ("IsGreaterEqualThan");
		}
		else if (compareMode.equals (BasePanel.getLangString("ChartComparemodeContains")))
		{
			style.setCompareMode ("Contains");
		}
		else if (compareMode.equals (BasePanel.getLangString("ChartComparemodeContainsNot")))
		{
			style.setCompareMode ("ContainsNot");
		}
		else if (compareMode.equals (BasePanel.getLangString("ChartComparemodeAny")))
		{
			style.setCompareMode ("IsAny");
		}
		else if (compareMode.equals (BasePanel.getLangString("ChartComparemodeIsLesser")))
		{
			style.setCompareMode ("IsLessThan");
		}
		else if (compareMode.equals (BasePanel.getLangString("ChartComparemodeIsLesserEqual")))
		{
			style.setCompareMode ("IsLessEqualThan");
		}
		
		// Every mode except any needs a first value. setText fires the document listener, which
		// writes the same text back to the style.
		if (!compareMode.equals (BasePanel.getLangString("ChartComparemodeAny")))
		{
			myConditionCompareValue1TextField.setText (style.getCompareValue1 ());
			myConditionCompareValue1TextField.setVisible (true);
			myConditionCompareValue1TextField.requestFocus();
		}
		
		// The between label is not in the chain above. Example: choosing between matches no
		// branch, shows value 1 because it is not any, then shows value 2 and the "and" label and
		// stores IsBetween.
		if (compareMode.equals (BasePanel.getLangString("ChartComparemodeIsBetween")))
		{
			myConditionCompareValue2TextField.setText (style.getCompareValue2 ());
			myConditionCompareValue2TextField.setVisible (true);
			myConditionCompareAndLabel.setVisible (true);
			style.setCompareMode("IsBetween");
		}
		
		
		myConditionListModel.set (myConditionList.getSelectedIndex(), getSelectedStyle());
	}
		
	/**
	 * Removes the selected entry and selects the entry before it. Example: with [A, B, C] and
	 * index 1 selected, the list becomes [A, C] and index 0 (A) is selected. The up and down moves
	 * also call this for the removal step. Exceptions are traced rather than passed on.
	 */
	private void removeConditionButtonClicked()
	{
		TRACER.log("removeConditionButtonClicked()");
		try
		{
			int index = myConditionList.getSelectedIndex();
			if (index == -1)
			{
				return;
			}	
			myConditionListModel.removeElementAt (index);
			if (myConditionListModel.size() > index - 1)
			{
				myConditionList.setSelectedIndex (index - 1);
			}
		}
		catch (Exception ex)
		{
			TRACER.error(ex);
		}
	}
		
	/**
	 * Appends a new default ColumnStyle and selects it, and the selection handler then enables the
	 * editor and fills the controls from it.
	 */
	private void addConditionButtonClicked()
	{			
		TRACER.log("addConditionButtonClicked()");
		
		elementEditorGroup.setEnabled(true);
		
		ColumnStyle style = new ColumnStyle();
		myConditionListModel.addElement (style);
		myConditionList.setSelectedIndex (myConditionListModel.size() - 1);
	}
	
	/**
	 * Returns the style at the list's selected index. With no selection the index is -1, and
	 * DefaultListModel throws ArrayIndexOutOfBoundsException, so callers must run only while an
	 * entry is selected.
	 */
	public ColumnStyle getSelectedStyle()
	{
		
		return myConditionListModel.getElementAt (myConditionList.getSelectedIndex());
	}
	
	/**
	 * Copies the selected style into every editor control, or resets and disables the editor when
	 * the selection is cleared. Programmatic setSelected on check boxes fires no action events,
	 * but setSelectedItem on a combo and setText on a field can run their listeners, which write
	 * the same values back into the style.
	 */
	private void conditionListSelectionChanged()
	{
		TRACER.log("conditionListSelectionChanged()");
		
		if (myConditionList.getSelectedIndex() != -1)
		{
			int index = myConditionList.getSelectedIndex();
			upConditionButton.setEnabled(index > 0);
			downConditionButton.setEnabled(index < myConditionListModel.size() - 1);
			
			removeConditionButton.setEnabled(true);
			
			
			// All controls are enabled first; the lines below then disable each sub-control whose
			// enable flag is off, so this call must stay before them.
			enableElementEditor (true);
			
			ColumnStyle style = getSelectedStyle();
			
			if (isTable)
			{
				if(style.getType().equals("Text"))
				{
					textRadioButton.setSelected(true);
					previewImage.setIcon(null);
				}
				else
				{
					imageRadioButton.setSelected(true);
					previewImage.setIcon(style.getImage());
				}
				
				fontStyleCheckBox.setSelected(style.isEnableTextFontStyle());
				fontStyleComboBox.setEnabled(style.isEnableTextFontStyle());
				
				// Stored keys are mapped to localized labels; a key that matches none leaves the
				// combo's previous item in place.
				if(style.getTextFontStyle().equals("Plain"))
				{
					fontStyleComboBox.setSelectedItem(BasePanel.getLangString("ChartTableConfigFontStylePlain"));
				}
				if(style.getTextFontStyle().equals("Bold"))
				{
					fontStyleComboBox.setSelectedItem(BasePanel.getLangString("ChartTableConfigFontStyleBold"));
				}
				if(style.getTextFontStyle().equals("Italic"))
				{
					fontStyleComboBox.setSelectedItem(BasePanel.getLangString("ChartTableConfigFontStyleItalic"));
				}			
				
				fontAlignmentCheckBox.setSelected(style.isEnableTextFontAlignment());
				fontAlignmentComboBox.setEnabled(style.isEnableTextFontAlignment());
				
				if(style.getTextFontAlignment().equals("Left"))
				{
					fontAlignmentComboBox.setSelectedItem(BasePanel.getLangString("ChartTableConfigFontAlignmentLeft"));
				}
				if(style.getTextFontAlignment().equals("Right"))
				{
					fontAlignmentComboBox.setSelectedItem(BasePanel.getLangString("ChartTableConfigFontAlignmentRight"));
				}
				if(style.getTextFontAlignment().equals("Center"))
				{
					fontAlignmentComboBox.setSelectedItem(BasePanel.getLangString("ChartTableConfigFontAlignmentCenter"));
				}			
				
				foregroundColorCheckBox.setSelected(style.isEnableTextFGColor());
				foregroundColorButton.setEnabled(style.isEnableTextFGColor());
				foregroundColorButton.setBackground(style.getTextFGColor());
			
				
				symbolCheckBox.setSelected(style.isEnableSymbol());
				symbolTextField.setEnabled(style.isEnableSymbol());
				symbolTextField.setText(style.getSymbol());
			}
			
			backgroundColorCheckBox.setSelected(style.isEnableTextBGColor());
			backgroundColorButton.setEnabled(style.isEnableTextBGColor());
			backgroundColorButton.setBackground(style.getTextBGColor());
			
			myConditionCompareModeComboBox.setEnabled (true);
		
			// Each stored key selects its localized label, and that in turn brings
			// conditionCompareModeComboBoxSelected to show the value fields for the mode.
			if (style.getCompareMode().equals("IsAny"))
			{
				myConditionCompareModeComboBox.setSelectedItem(BasePanel.getLangString("ChartComparemodeAny"));
			}
			
			if (style.getCompareMode().equals("IsEqual"))
			{
				myConditionCompareModeComboBox.setSelectedItem(BasePanel.getLangString("ChartComparemodeIsEqual"));
			}
	
			if (style.getCompareMode().equals("IsNotEqual"))
			{
				myConditionCompareModeComboBox.setSelectedItem(BasePanel.getLangString("ChartComparemodeIsNotEqual"));
			}
			
			if (style.getCompareMode().equals("IsLessThan"))
			{
				myConditionCompareModeComboBox.setSelectedItem(BasePanel.getLangString("ChartComparemodeIsLesser"));
			}
			
			if (style.getCompareMode().equals("IsLessEqualThan"))
			{
				myConditionCompareModeComboBox.setSelectedItem(BasePanel.getLangString("ChartComparemodeIsLesserEqual"));
			}
			
			if (style.getCompareMode().equals("IsGreaterThan"))
			{
				myConditionCompareModeComboBox.setSelectedItem(BasePanel.getLangString("ChartComparemodeIsGreater"));
			}
			
			if (style.getCompareMode().equals("IsGreaterEqualThan"))
			{
				myConditionCompareModeComboBox.setSelectedItem(BasePanel.getLangString("ChartComparemodeIsGreaterEqual"));
			}
	
			if (style.getCompareMode().equals("IsBetween"))
			{
				myConditionCompareModeComboBox.setSelectedItem(BasePanel.getLangString("ChartComparemodeIsBetween"));
			}
							
			if (style.getCompareMode().equals("Contains"))
			{
				myConditionCompareModeComboBox.setSelectedItem(BasePanel.getLangString("ChartComparemodeContains"));
			}
			if (style.getCompareMode().equals("ContainsNot"))
			{
				myConditionCompareModeComboBox.setSelectedItem(BasePanel.getLangString("ChartComparemodeContainsNot"));
			}
			// typeSelected sets the visibility of the text or image controls for the loaded type.
			if (isTable)
			{
				typeSelected();
			}

		}
		else
		{
			// Reset to any with the value inputs hidden, so the next selection starts from a clean
			// state.
			myConditionCompareModeComboBox.setSelectedItem(BasePanel.getLangString("ChartComparemodeAny"));
			myConditionCompareModeComboBox.setEnabled (false);
			myConditionCompareValue1TextField.setVisible (false);
			myConditionCompareValue2TextField.setVisible (false);
			myConditionCompareAndLabel.setVisible (false);
			removeConditionButton.setEnabled (false);
			enableElementEditor (false);
		}
	}
}
