/*
 * Edits the ordered list of marker intervals of a MarkerConfig, each with a start, an end, a
 * translatable label and a background colour. The constructor must run init before initFields,
 * because init lays out the XML form and creates the list model that initFields fills from the
 * config. Selecting a row copies that interval into the editor fields. Each edit is written
 * straight back into the selected MarkerInterval object, and the list model is then told to
 * repaint that row. storeConfig finally copies the model's order into the target config.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.MarkerConfig;
import com.velnonex.ibis.utils.charts.MarkerInterval;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.basic.BasicButtonUI;

import org.dom4j.Document;

/**
 * panel for configuring the marker-style using wizard 
 * 
 */
public class MarkerConfigPanel extends JPanel {
	private static final IBISTracer TRACER = IBISTracer.getTracer(MarkerConfigPanel.class);
	
	/**
	 * Single-selection list; its selected index is the shared state that every editor and move
	 * handler reads.
	 */
	private JList<MarkerInterval> myIntervalList; 
	/**
	 * Holds the same MarkerInterval objects the config returned, so field edits change those
	 * objects at once; storeConfig only sets order and membership.
	 */
	private DefaultListModel<MarkerInterval> myIntervalListModel;
	private JButton backgroundColorButton;
	private IBISTranslatableTextField labelTextField;
	private JTextField startTextField;
	private JTextField endTextField;
	private JButton removeIntervalButton;
	private JButton upIntervalButton;
	private JButton downIntervalButton;
	private MarkerConfig config;
	
	public MarkerConfigPanel(MarkerConfig config) {
		try {
			this.config=config;
			init();
			initFields();
			// Selecting row 0 fills the editor with the first interval; on an empty list nothing
			// becomes selected and the editor stays disabled.
			myIntervalList.setSelectedIndex(0);
		} catch (Exception ex) {
			TRACER.error("Error", ex);
		}
	}

	/**
	 * Builds a new Vector in list order, so moves and removals made in the panel reach the config
	 * only through this call.
	 */
	public void storeConfig(MarkerConfig markerConfig) {
		TRACER.debug("storeConfig");
		Vector<MarkerInterval> intervals=new Vector<MarkerInterval>();
		for(int i=0;i<myIntervalListModel.getSize();i++) {
			MarkerInterval interval=myIntervalListModel.elementAt(i);
			TRACER.log("Start "+interval.getStart());
			intervals.add(interval);
		}
		markerConfig.setIntervals(intervals);
	}
	
	/**
	 * Requires a selection: with no selected row the index is -1 and the model throws.
	 */
	public MarkerInterval getSelectedInterval() {
		return myIntervalListModel.getElementAt(myIntervalList.getSelectedIndex());
	}
	
	public int getNumbersOfInterval() {
		return myIntervalListModel.size();
	}
	
	void init() {
		TRACER.debug("init()");
		Form form = new Form();
		Document formDocument = XmlUtilUI.getDocumentUI(this.getClass()
				.getResourceAsStream("MarkerConfigPanel.xml"));
		form.showForm(this, formDocument);

		JButton addIntervalButton = (JButton) form.getByName("addIntervalButton");
		removeIntervalButton=(JButton) form.getByName("removeIntervalButton");
		removeIntervalButton.setEnabled(false);
		myIntervalList=(JList<MarkerInterval>) form.getByName("intervalList");
		// The form puts the list inside a viewport inside a scroll pane, hence two getParent
		// steps.
		JScrollPane scrollPane = (JScrollPane) myIntervalList.getParent().getParent();
	    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		myIntervalList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		myIntervalListModel=new DefaultListModel<MarkerInterval>();
		myIntervalList.setModel(myIntervalListModel);
		myIntervalList.setCellRenderer(new MarkerIntervalListCellRenderer());
		// Every selection change, including those made by the add, remove and move handlers,
		// refreshes the editor and the button states.
		myIntervalList.addListSelectionListener((ListSelectionEvent e) ->{
			intervalListSelectionChanged();
		});
		myIntervalList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					intervalListPopup(e);
				}
			}
		});
		addIntervalButton.addActionListener((ActionEvent e)-> {
			addIntervalButtonClicked();
		});
		addIntervalButton.setText("");
		addIntervalButton.setIcon(ImageServer.getInstance().getImageIcon(
				IconConstants.CONTEXT_MENU_NEW));
		removeIntervalButton.addActionListener((ActionEvent e)-> {
			removeIntervalButtonClicked();
		});
		removeIntervalButton.setText("");
		removeIntervalButton.setIcon(ImageServer.getInstance().getImageIcon(
				IconConstants.CONTEXT_MENU_DELETE_16));
		
		upIntervalButton = (JButton) form.getByName("upIntervalButton");
		upIntervalButton.addActionListener((ActionEvent e)-> {
			upIntervalButtonClicked();
		});
		upIntervalButton.setText("");
		upIntervalButton.setIcon(ImageServer.getInstance().getImageIcon(
				IconConstants.CONTEXT_MENU_ARROW_NORTH));
		upIntervalButton.setEnabled(false);
		
		downIntervalButton = (JButton) form.getByName("downIntervalButton");
		downIntervalButton.addActionListener((ActionEvent e)-> {
			downIntervalButtonClicked();
        });
		downIntervalButton.setText("");
		downIntervalButton.setIcon(ImageServer.getInstance().getImageIcon(
				IconConstants.CONTEXT_MENU_ARROW_SOUTH));
		downIntervalButton.setEnabled(false);
		
		backgroundColorButton=(JButton) form.getByName("backgroundColorButton");
		backgroundColorButton.setBackground(Colors.VELNONEX_GREEN);
		backgroundColorButton.setUI(new BasicButtonUI());
		backgroundColorButton.setBorder(BasicBorders.getButtonBorder());
		backgroundColorButton.addActionListener((ActionEvent e) -> {
			// showDialog returns null when the user cancels, so the interval keeps its colour.
			Color color=(JColorChooser.showDialog(null, "",getSelectedInterval().getBackgroundColor()));
			if(color!=null) {
				getSelectedInterval().setBackgroundColor(color);
				backgroundColorButton.setBackground(color);
				// Setting the same object back fires a contents-changed event, so the list
				// repaints the row with the new colour.
				myIntervalListModel.set(myIntervalList.getSelectedIndex(), getSelectedInterval());
			}
		});
		
		labelTextField=(IBISTranslatableTextField) form.getByName("labelTextField");
		labelTextField.getDefaultLanguageEditorComponent().getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				labelTextFieldChanged();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				labelTextFieldChanged();
			}
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				labelTextFieldChanged();
			}
		});
		
		startTextField=(JTextField) form.getByName("startTextField");
		startTextField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				startTextFieldChanged();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				startTextFieldChanged();
			}
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				startTextFieldChanged();
			}
		});
		
		endTextField=(JTextField) form.getByName("endTextField");
		endTextField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				endTextFieldChanged();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				endTextFieldChanged();
			}
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				endTextFieldChanged();
			}
		});
		
		// The editor stays disabled until a row is selected.
		enableElementEditor(false);
	}
	
	/**
	 * Moves the selected interval one row down by removing it and reinserting it. For A,B,C with B
	 * selected at 1, the removal leaves A,C with A selected, B goes in at 2 to give A,C,B, and B
	 * is selected again. The button and menu item are enabled only when the row is not last.
	 */
	private void downIntervalButtonClicked() {
		int index = myIntervalList.getSelectedIndex();
		// check for valid index
		if (index == -1) {
			return;
		}
		MarkerInterval style = getSelectedInterval();
		// rearrange list
		removeIntervalButtonClicked();
		myIntervalListModel.insertElementAt(style, index+1);
		myIntervalList.setSelectedIndex(index+1);
	}

	/**
	 * Mirror of the move down. For A,B,C with C at 2, the removal leaves A,B, C goes in at 1 to
	 * give A,C,B, and row 1 is selected. Callers enable this only for index > 0.
	 */
	private void upIntervalButtonClicked() {
		int index = myIntervalList.getSelectedIndex();
		// check for valid index
		if (index == -1) {
			return;
		}

		MarkerInterval style = getSelectedInterval();
		// rearrange list
		removeIntervalButtonClicked();
		myIntervalListModel.insertElementAt(style, index - 1);
		myIntervalList.setSelectedIndex(index - 1);
	}

	private void intervalListPopup(MouseEvent e) {
		ISPopupMenu popup = new ISPopupMenu();

		// A right-click first selects the row under the pointer. locationToIndex gives the nearest
		// row, so -1 appears only when the list is empty and no menu is shown.
		myIntervalList.setSelectedIndex(myIntervalList.locationToIndex(e
				.getPoint()));
		int index = myIntervalList.getSelectedIndex();
		if (index == -1) {
			return;
		}

		IBISJMenuItem moveUp = new IBISJMenuItem();
		moveUp.setAction(new MoveUpIntervalAction());
		popup.add(moveUp);
		moveUp.setEnabled((index > 0));

		IBISJMenuItem moveDown = new IBISJMenuItem();
		moveDown.setAction(new MoveDownIntervalAction());
		popup.add(moveDown);
		moveDown.setEnabled((index + 1 < myIntervalListModel.size()));

		popup.show(myIntervalList, e.getX(), e.getY());
	}

	private class MoveUpIntervalAction extends AbstractAction {
		public MoveUpIntervalAction() {
			super(BasePanel.getLangString("ChartShowValueMoveUp"),
					ImageServer.getInstance().getImageIcon(
							IconConstants.CONTEXT_MENU_ARROW_NORTH));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			MarkerConfigPanel.this.upIntervalButtonClicked();
		}
	}

	private class MoveDownIntervalAction extends AbstractAction {
		public MoveDownIntervalAction() {
			super(BasePanel.getLangString("ChartShowValueMoveDown"),
					ImageServer.getInstance().getImageIcon(
							IconConstants.CONTEXT_MENU_ARROW_SOUTH));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			MarkerConfigPanel.this.downIntervalButtonClicked();
		}
	}

	
	/**
	 * Setting the field's text during a selection change also fires this. While the field is empty
	 * or holds text that is not a number, parsing fails and the interval keeps its old start.
	 */
	private void startTextFieldChanged() {
		try {
			getSelectedInterval().setStart(Double.parseDouble(startTextField.getText()));
		} catch (Exception e) {
			//  ignore invalid changes on textfield
		}
		// Reassigning the row repaints the list entry.
		myIntervalListModel.set(myIntervalList.getSelectedIndex(), getSelectedInterval());
	}
	
	private void endTextFieldChanged() {
		try {
			getSelectedInterval().setEnd(Double.parseDouble(endTextField.getText()));
		} catch (Exception e) {
			//  ignore invalid changes on textfield
		}
		myIntervalListModel.set(myIntervalList.getSelectedIndex(), getSelectedInterval());
	}
	
	/**
	 * Only the default-language editor is watched, but the whole translatable text is copied into
	 * the interval.
	 */
	private void labelTextFieldChanged() {
		getSelectedInterval().setLabel(labelTextField.getTranslatableText());
	}
		
	/**
	 * Also used by the move handlers to take the selected row out before reinserting it.
	 */
	private void removeIntervalButtonClicked() {
		TRACER.debug("removeIntervalButtonClicked()");
		try {
			int index=myIntervalList.getSelectedIndex();
			if(index==-1) {
				return;
			}
			myIntervalListModel.removeElementAt(index);
			//select item before, or the first item if none is before
			if(myIntervalListModel.size()>0) {
				// Selects the previous row, or row 0 when row 0 was removed. For example, removing
				// index 0 from three rows selects the new index 0.
				myIntervalList.setSelectedIndex(Math.max(index-1, 0));
			}
			if(myIntervalListModel.size()==0) {
				labelTextField.setEnabled(false);
				startTextField.setEnabled(false);
				endTextField.setEnabled(false);
				backgroundColorButton.setEnabled(false);
			}
		} catch (Exception ex) {
			TRACER.error(ex);
		}
	}
	
	private void addIntervalButtonClicked() {
		TRACER.debug("addIntervalButtonClicked()");
		// Each new interval starts at 80.0–80.0 with the normal label and the green colour.
		MarkerInterval interval=new MarkerInterval(80.0, 80.0, new TranslatableText(BasePanel.getLangString("ChartDialNormal")), Colors.VELNONEX_GREEN);
		if(myIntervalListModel.size()==0) {
			labelTextField.setEnabled(true);
			startTextField.setEnabled(true);
			endTextField.setEnabled(true);
			backgroundColorButton.setEnabled(true);
		}
		myIntervalListModel.addElement(interval);
		// Selecting the appended row fills the editor through the selection listener.
		myIntervalList.setSelectedIndex(myIntervalListModel.size()-1);
	}
	
	private void intervalListSelectionChanged() {
		TRACER.debug("intervalListSelectionChanged()");
		// The index is -1 while a removal is in progress or after the list has emptied; those
		// events are ignored.
		if(myIntervalList.getSelectedIndex()!=-1) {
			int index=myIntervalList.getSelectedIndex();
			upIntervalButton.setEnabled(index>0);
			downIntervalButton.setEnabled(index<myIntervalListModel.size()-1);
			removeIntervalButton.setEnabled(true);
			enableElementEditor(true);
			MarkerInterval interval=getSelectedInterval();
			// Setting these texts fires the field listeners, which write the same values back into
			// the interval.
			labelTextField.setTranslatableText(interval.getLabel());
			startTextField.setText(String.valueOf(interval.getStart()));
			endTextField.setText(String.valueOf(interval.getEnd()));
			backgroundColorButton.setBackground(interval.getBackgroundColor());
		}
	}
	
	private void enableElementEditor(boolean enable) {
		backgroundColorButton.setEnabled(enable);
		labelTextField.setEnabled(enable);
		startTextField.setEnabled(enable);
		endTextField.setEnabled(enable);
	}
	
	/**
	 * Must run after init has created the model. The intervals are added in config order.
	 */
	void initFields() {
		TRACER.debug("initFields()");
		Vector<MarkerInterval> markerIntervals=config.getIntervals();
		for(int i=0;i<markerIntervals.size();i++) {
			MarkerInterval interval=markerIntervals.elementAt(i);
			myIntervalListModel.addElement(interval);
		}	
	}
	
	/**
	 * Replaces all intervals with three default bands: 0–70 normal in green, 70–90 warning in
	 * yellow and 90–100 critical in red. The first band is then selected.
	 */
	public void defaultInitDial() {
		myIntervalListModel.clear();
		TranslatableText label=new TranslatableText(BasePanel.getLangString("ChartDialNormal"));
		MarkerInterval markerInterval=new MarkerInterval(0.0, 70.0, label, Colors.VELNONEX_GREEN);
		myIntervalListModel.addElement(markerInterval);
		
		label=new TranslatableText(BasePanel.getLangString("ChartDialWarning"));
		markerInterval=new MarkerInterval(70.0, 90.0, label, Colors.VELNONEX_YELLOW);
		myIntervalListModel.addElement(markerInterval);
		
		label=new TranslatableText(BasePanel.getLangString("ChartDialCritical"));
		markerInterval=new MarkerInterval(90.0, 100.0, label, Colors.VELNONEX_RED);
		myIntervalListModel.addElement(markerInterval);
		myIntervalList.setSelectedIndex(0);
	}
	
}
