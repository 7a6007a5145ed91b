/*
 * A Swing panel for editing how a report's data table looks: colors, font style and alignment,
 * grid lines, and whether the header and footer are shown. It works on a private clone of the
 * config's TableStyle. init builds the controls from an XML form and wires listeners that write
 * each change into that clone and repaint a preview table filled with sample data. initFields
 * copies the clone's values into the controls, and the enable methods grey out controls whose
 * section is switched off. The caller gets the edited style back only through storeConfig, and the
 * template dialog can replace the whole clone at once.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.statistic.ReportDataTable;
import com.velnonex.ibis.configuration.statistic.ReportDataTableModel;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.GroupData;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportData;
import com.velnonex.ibis.utils.charts.ShowValueElement;
import com.velnonex.ibis.utils.charts.TableStyle;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.basic.BasicButtonUI;

import org.dom4j.Document;

public class TableConfigPanel extends JPanel {

	/**
	 * Shared logger for every instance; both the constructor and storeConfig write to it.
	 */
	static IBISTracer Tracer = IBISTracer.getTracer(TableConfigPanel.class);
	/**
	 * The config passed to the constructor. It supplies the starting style, and the preview table
	 * and template dialog also read it. This panel never writes to it; storeConfig writes to the
	 * config it is given instead.
	 */
	private ReportConfig myConfig;


	/**
	 * Container from the XML form that holds the scroll pane wrapping the preview table; init adds
	 * that scroll pane at its very end.
	 */
	private JPanel myTablePreviewPanel;
	/**
	 * Preview table built by createPreviewTable from myStyle. It is still null while init wires
	 * the listeners, and it is only assigned on the last lines of init, so any code path that
	 * touches it must run after init finishes.
	 */
	private ReportDataTable myTable;

	private JComboBox myTableHeaderFontStyleComboBox;
	private JComboBox myTableHeaderFontAlignmentComboBox;
	private JButton myTableHeaderFGColorButton;
	private JButton myTableHeaderBGColorButton;
	private JCheckBox myTableHeaderShowCheckBox;

	private JComboBox myTableFooterFontStyleComboBox;
	private JComboBox myTableFooterFontAlignmentComboBox;
	private JButton myTableFooterFGColorButton;
	private JButton myTableFooterBGColorButton;
	private IBISTranslatableTextField myTableFooterDescriptionTextField;
	private JCheckBox myTableFooterShowCheckBox;

	private JComboBox myFirstColumnFontStyleComboBox;
	private JComboBox myColumnsFontStyleComboBox;
	private JComboBox myFirstColumnFontAlignmentComboBox;
	private JComboBox myColumnsFontAlignmentComboBox;

	private JButton myChooseTemplateButton;

	private JCheckBox myGridHorizontalCheckBox;
	private JCheckBox myGridVerticalCheckBox;
	private JCheckBox myFirstColumnFormatCheckBox;
	private JButton myFirstColumnFGColorButton;
	private JButton myFirstColumnBGColorButton;
	private JButton myFirstColumnSecondBGColorButton;
	private JCheckBox myFirstColumnSecondBGColorCheckBox;
	private JButton myColumnsFGColorButton;
	private JButton myColumnsBGColorButton;
	private JButton myColumnsSecondBGColorButton;
	private JCheckBox myColumnsSecondBGColorCheckBox;

	/**
	 * The working copy of the style that every listener edits. It starts as a clone of the
	 * config's style and is swapped for a new object when a template is chosen. If the clone fails
	 * it stays null, and the exception that follows in init is caught by the constructor.
	 */
	private TableStyle myStyle;

	/**
	 * Cloning before init matters because createPreviewTable and the listeners use myStyle.
	 * initFields must come after init because it reads the controls that init looks up by name.
	 */
	public TableConfigPanel(ReportConfig config) {
		super();
		Tracer.log("OptionConfigPanel: ");
		try {

			this.myConfig = config;
			try {
				// Cloning keeps the config's own style unchanged while the user experiments.
				// Changes reach a config only through storeConfig.
				this.myStyle = (TableStyle) this.myConfig.getTableStyle().clone();
			} catch (CloneNotSupportedException ex) {
				Tracer.log(ex);
			}
			this.init();
			this.initFields();
		} catch (Exception ex) {
			Tracer.log(ex);
		}
	}

	/**
	 * Always returns null and performs no checks on the panel's input.
	 */
	public String validateData() {
		return null;
	}

	/**
	 * Opens the template dialog on the current config and working style. If the user does not
	 * cancel, the dialog's style replaces myStyle and the controls and preview are refreshed from
	 * it.
	 */
	public void chooseTemplateButtonClicked() {
		ChooseTableTemplateDialog dialog = new ChooseTableTemplateDialog(this,
				myConfig, myStyle);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		// After setVisible returns, isCanceled tells whether the user confirmed. On cancel,
		// myStyle and the preview keep their current values.
		if (!dialog.isCanceled()) {
			// myStyle is reassigned before initFields runs, so the controls read the template's
			// values. The combo-box listeners that initFields triggers then write into the new
			// object, not the old one.
			myStyle = dialog.getStyle();
			this.initFields();
			// The preview keeps its own reference to the style it was built with, so it has to be
			// told about the new object explicitly; repainting alone would still draw the old
			// style.
			myTable.changeStyle(myStyle);
		}

	}

	// take empty Form from xml, fill it with all included components and
	// initialize them
	private void init() {
		// Each getByName result below is cast to the component type the form is expected to
		// declare under that name. A name missing from TableConfigPanel.xml or a different
		// component type makes init throw, and the constructor then logs it.
		Form form = new Form();
		// The XML is loaded as a resource relative to this class, so TableConfigPanel.xml must sit
		// in the same package on the classpath.
		Document formDocument = XmlUtilUI.getDocumentUI(this.getClass()
				.getResourceAsStream("TableConfigPanel.xml"));
		form.showForm(this, formDocument);


	

		myChooseTemplateButton = (JButton) form
				.getByName("chooseTemplateButton");
		myChooseTemplateButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				chooseTemplateButtonClicked();
			}
		});

		myGridHorizontalCheckBox = (JCheckBox) form
				.getByName("gridHorizontalCheckBox");
		// Each grid check box updates both the style and the live table, so the preview changes
		// right away without being rebuilt.
		myGridHorizontalCheckBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				myStyle.setShowHorizontalGrid(myGridHorizontalCheckBox
						.isSelected());
				myTable.setShowHorizontalLines(myGridHorizontalCheckBox
						.isSelected());
			}
		});
		myGridVerticalCheckBox = (JCheckBox) form
				.getByName("gridVerticalCheckBox");
		myGridVerticalCheckBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				myStyle.setShowVerticalGrid(myGridVerticalCheckBox.isSelected());
				myTable.setShowVerticalLines(myGridVerticalCheckBox.isSelected());
			}
		});

		myTablePreviewPanel = (JPanel) form.getByName("tablePreviewPanel");

		myTableHeaderFontStyleComboBox = (JComboBox) form
				.getByName("tableHeaderFontStyleComboBox");
		// The items shown are localized labels, and the listener below maps the chosen label back
		// to the fixed key that TableStyle stores. The items are added before the listener is
		// attached, so filling the box cannot reach a listener that would use the still-null
		// myTable.
		myTableHeaderFontStyleComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontStylePlain"));
		myTableHeaderFontStyleComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontStyleBold"));
		myTableHeaderFontStyleComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontStyleItalic"));
		myTableHeaderFontStyleComboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {

				// Three separate checks compare the selected label with each localized label, so
				// at most one of them sets a value. For example, picking the Bold label stores
				// "Bold". A label matching none of them leaves the style unchanged.
				if (myTableHeaderFontStyleComboBox
						.getSelectedItem()
						.equals(BasePanel
								.getLangString("ChartTableConfigFontStylePlain"))) {
					myStyle.setTableHeaderFontStyle("Plain");

				}
				if (myTableHeaderFontStyleComboBox
						.getSelectedItem()
						.equals(BasePanel
								.getLangString("ChartTableConfigFontStyleBold"))) {
					myStyle.setTableHeaderFontStyle("Bold");

				}
				if (myTableHeaderFontStyleComboBox
						.getSelectedItem()
						.equals(BasePanel
								.getLangString("ChartTableConfigFontStyleItalic"))) {
					myStyle.setTableHeaderFontStyle("Italic");

				}
				// The header is a separate component from the table body, so both are repainted
				// for header changes. The footer, first-column and column listeners repaint only
				// the table.
				myTable.getTableHeader().repaint();
				myTable.repaint();
			}
		});

		myTableHeaderFontAlignmentComboBox = (JComboBox) form
				.getByName("tableHeaderFontAlignmentComboBox");
		myTableHeaderFontAlignmentComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontAlignmentLeft"));
		myTableHeaderFontAlignmentComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontAlignmentCenter"));
		myTableHeaderFontAlignmentComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontAlignmentRight"));
		// Works the same way as the font-style box, mapping the localized Left, Center or Right
		// label to the keys "Left", "Center" or "Right".
		myTableHeaderFontAlignmentComboBox
				.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent arg0) {

						if (myTableHeaderFontAlignmentComboBox
								.getSelectedItem()
								.equals(BasePanel
										.getLangString("ChartTableConfigFontAlignmentLeft"))) {
							myStyle.setTableHeaderFontAlignment("Left");

						}
						if (myTableHeaderFontAlignmentComboBox
								.getSelectedItem()
								.equals(BasePanel
										.getLangString("ChartTableConfigFontAlignmentCenter"))) {
							myStyle.setTableHeaderFontAlignment("Center");

						}
						if (myTableHeaderFontAlignmentComboBox
								.getSelectedItem()
								.equals(BasePanel
										.getLangString("ChartTableConfigFontAlignmentRight"))) {
							myStyle.setTableHeaderFontAlignment("Right");

						}
						myTable.getTableHeader().repaint();
						myTable.repaint();
					}
				});

		myTableHeaderShowCheckBox = (JCheckBox) form
				.getByName("showTableHeaderCheckBox");
		// Hiding the header component makes the preview match the flag right away.
		// enableTableHeader then greys out the header's font and color controls while the header
		// is off.
		myTableHeaderShowCheckBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				myStyle.setShowTableHeader(myTableHeaderShowCheckBox
						.isSelected());
				myTable.getTableHeader().setVisible(
						myTableHeaderShowCheckBox.isSelected());
				enableTableHeader();
			}
		});

		myTableHeaderFGColorButton = (JButton) form
				.getByName("tableHeaderFGColorButton");
		// Switching to BasicButtonUI with a plain border makes the button's background get
		// painted, so the button can show the current color as a swatch.
		myTableHeaderFGColorButton.setUI(new BasicButtonUI());
		myTableHeaderFGColorButton.setBorder(BasicBorders.getButtonBorder());
		myTableHeaderFGColorButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The chooser opens with the current color preselected. It returns null when the
				// user cancels; in that case the style and swatch keep their values, and only the
				// repaint below runs.
				Color color = JColorChooser.showDialog(null, "",
						myStyle.getTableHeaderFGColor());
				if (color != null) {
					myStyle.setTableHeaderFGColor(color);
					myTableHeaderFGColorButton.setBackground(color);
				}
				myTable.getTableHeader().repaint();
				myTable.repaint();
			}
		});

		myTableHeaderBGColorButton = (JButton) form
				.getByName("tableHeaderBGColorButton");
		myTableHeaderBGColorButton.setUI(new BasicButtonUI());
		myTableHeaderBGColorButton.setBorder(BasicBorders.getButtonBorder());
		myTableHeaderBGColorButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Color color = JColorChooser.showDialog(null, "",
						myStyle.getTableHeaderBGColor());
				if (color != null) {
					myStyle.setTableHeaderBGColor(color);
					myTableHeaderBGColorButton.setBackground(color);
				}
				myTable.getTableHeader().repaint();
				myTable.repaint();
			}
		});

		// Table Footer
		myTableFooterFontStyleComboBox = (JComboBox) form
				.getByName("tableFooterFontStyleComboBox");
		myTableFooterFontStyleComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontStylePlain"));
		myTableFooterFontStyleComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontStyleBold"));
		myTableFooterFontStyleComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontStyleItalic"));
		// Uses the same label-to-key mapping as the header font style, but writes to the footer
		// fields of the style.
		myTableFooterFontStyleComboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {

				if (myTableFooterFontStyleComboBox
						.getSelectedItem()
						.equals(BasePanel
								.getLangString("ChartTableConfigFontStylePlain"))) {
					myStyle.setTableFooterFontStyle("Plain");

				}
				if (myTableFooterFontStyleComboBox
						.getSelectedItem()
						.equals(BasePanel
								.getLangString("ChartTableConfigFontStyleBold"))) {
					myStyle.setTableFooterFontStyle("Bold");

				}
				if (myTableFooterFontStyleComboBox
						.getSelectedItem()
						.equals(BasePanel
								.getLangString("ChartTableConfigFontStyleItalic"))) {
					myStyle.setTableFooterFontStyle("Italic");

				}

				myTable.repaint();
			}
		});

		myTableFooterFontAlignmentComboBox = (JComboBox) form
				.getByName("tableFooterFontAlignmentComboBox");
		myTableFooterFontAlignmentComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontAlignmentLeft"));
		myTableFooterFontAlignmentComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontAlignmentCenter"));
		myTableFooterFontAlignmentComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontAlignmentRight"));
		// Maps the footer's alignment label back to "Left", "Center" or "Right" in the same way as
		// the header alignment box.
		myTableFooterFontAlignmentComboBox
				.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent arg0) {

						if (myTableFooterFontAlignmentComboBox
								.getSelectedItem()
								.equals(BasePanel
										.getLangString("ChartTableConfigFontAlignmentLeft"))) {
							myStyle.setTableFooterFontAlignment("Left");

						}
						if (myTableFooterFontAlignmentComboBox
								.getSelectedItem()
								.equals(BasePanel
										.getLangString("ChartTableConfigFontAlignmentCenter"))) {
							myStyle.setTableFooterFontAlignment("Center");

						}
						if (myTableFooterFontAlignmentComboBox
								.getSelectedItem()
								.equals(BasePanel
										.getLangString("ChartTableConfigFontAlignmentRight"))) {
							myStyle.setTableFooterFontAlignment("Right");

						}
						myTable.repaint();
					}
				});

		myTableFooterShowCheckBox = (JCheckBox) form
				.getByName("showTableFooterCheckBox");
		// Unlike the header check box, this one only records the flag and updates which footer
		// controls are enabled; nothing on the preview is hidden here.
		myTableFooterShowCheckBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				myStyle.setShowTableFooter(myTableFooterShowCheckBox
						.isSelected());
				enableTableFooter();
			}
		});

		myTableFooterFGColorButton = (JButton) form
				.getByName("tableFooterFGColorButton");
		myTableFooterFGColorButton.setUI(new BasicButtonUI());
		myTableFooterFGColorButton.setBorder(BasicBorders.getButtonBorder());
		// The footer color buttons follow the same pattern as the header ones: they open the
		// chooser with the current color, store and show the result only if it is non-null, then
		// repaint the table.
		myTableFooterFGColorButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Color color = JColorChooser.showDialog(null, "",
						myStyle.getTableFooterFGColor());
				if (color != null) {
					myStyle.setTableFooterFGColor(color);
					myTableFooterFGColorButton.setBackground(color);
				}
				myTable.repaint();
			}
		});

		myTableFooterBGColorButton = (JButton) form
				.getByName("tableFooterBGColorButton");
		myTableFooterBGColorButton.setUI(new BasicButtonUI());
		myTableFooterBGColorButton.setBorder(BasicBorders.getButtonBorder());
		myTableFooterBGColorButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Color color = JColorChooser.showDialog(null, "",
						myStyle.getTableFooterBGColor());
				if (color != null) {
					myStyle.setTableFooterBGColor(color);
					myTableFooterBGColorButton.setBackground(color);
				}
				myTable.repaint();
			}
		});

		// The footer description field gets its text from initFields; no listener is attached to
		// it in this method.
		myTableFooterDescriptionTextField = (IBISTranslatableTextField) form
				.getByName("tableFooterDescTextField");

		// First Column
		myFirstColumnFontStyleComboBox = (JComboBox) form
				.getByName("firstColumnFontStyleComboBox");
		myFirstColumnFontStyleComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontStylePlain"));
		myFirstColumnFontStyleComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontStyleBold"));
		myFirstColumnFontStyleComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontStyleItalic"));
		// Maps the first column's font-style label to "Plain", "Bold" or "Italic" in the same way
		// as the header box.
		myFirstColumnFontStyleComboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {

				if (myFirstColumnFontStyleComboBox
						.getSelectedItem()
						.equals(BasePanel
								.getLangString("ChartTableConfigFontStylePlain"))) {
					myStyle.setFirstColumnFontStyle("Plain");

				}
				if (myFirstColumnFontStyleComboBox
						.getSelectedItem()
						.equals(BasePanel
								.getLangString("ChartTableConfigFontStyleBold"))) {
					myStyle.setFirstColumnFontStyle("Bold");

				}
				if (myFirstColumnFontStyleComboBox
						.getSelectedItem()
						.equals(BasePanel
								.getLangString("ChartTableConfigFontStyleItalic"))) {
					myStyle.setFirstColumnFontStyle("Italic");

				}

				myTable.repaint();
			}
		});

		myFirstColumnFormatCheckBox = (JCheckBox) form
				.getByName("firstColumnFormatCheckBox");
		// This check box decides whether the first column is styled on its own. enableFirstColumn
		// turns all of the first-column controls on or off to match it.
		myFirstColumnFormatCheckBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				myStyle.setFirstColumnFormat(myFirstColumnFormatCheckBox
						.isSelected());
				myTable.repaint();
				enableFirstColumn();
			}
		});

		myFirstColumnFontAlignmentComboBox = (JComboBox) form
				.getByName("firstColumnFontAlignmentComboBox");
		myFirstColumnFontAlignmentComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontAlignmentLeft"));
		myFirstColumnFontAlignmentComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontAlignmentCenter"));
		myFirstColumnFontAlignmentComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontAlignmentRight"));
		// Maps the first column's alignment label to "Left", "Center" or "Right" in the same way
		// as the header box.
		myFirstColumnFontAlignmentComboBox
				.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent arg0) {

						if (myFirstColumnFontAlignmentComboBox
								.getSelectedItem()
								.equals(BasePanel
										.getLangString("ChartTableConfigFontAlignmentLeft"))) {
							myStyle.setFirstColumnFontAlignment("Left");

						}
						if (myFirstColumnFontAlignmentComboBox
								.getSelectedItem()
								.equals(BasePanel
										.getLangString("ChartTableConfigFontAlignmentCenter"))) {
							myStyle.setFirstColumnFontAlignment("Center");

						}
						if (myFirstColumnFontAlignmentComboBox
								.getSelectedItem()
								.equals(BasePanel
										.getLangString("ChartTableConfigFontAlignmentRight"))) {
							myStyle.setFirstColumnFontAlignment("Right");

						}
						myTable.repaint();
					}
				});

		myFirstColumnFGColorButton = (JButton) form
				.getByName("firstColumnFGColorButton");
		myFirstColumnFGColorButton.setUI(new BasicButtonUI());
		myFirstColumnFGColorButton.setBorder(BasicBorders.getButtonBorder());
		// The first-column and column color buttons run validate, invalidate and repaint on the
		// table after choosing a color; the header and footer buttons only repaint.
		myFirstColumnFGColorButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Color color = JColorChooser.showDialog(null, "",
						myStyle.getFirstColumnFGColor());
				if (color != null) {
					myStyle.setFirstColumnFGColor(color);
					myFirstColumnFGColorButton.setBackground(color);
				}
				myTable.validate();
				myTable.invalidate();
				myTable.repaint();
			}
		});

		myFirstColumnBGColorButton = (JButton) form
				.getByName("firstColumnBGColorButton");
		myFirstColumnBGColorButton.setUI(new BasicButtonUI());
		myFirstColumnBGColorButton.setBorder(BasicBorders.getButtonBorder());
		myFirstColumnBGColorButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Color color = JColorChooser.showDialog(null, "",
						myStyle.getFirstColumnBGColor());
				if (color != null) {
					myStyle.setFirstColumnBGColor(color);
					myFirstColumnBGColorButton.setBackground(color);
				}
				myTable.validate();
				myTable.invalidate();
				myTable.repaint();
			}
		});

		myFirstColumnSecondBGColorCheckBox = (JCheckBox) form
				.getByName("firstColumnSecondBGColorCheckBox");
		// Turning the second background color on or off also changes whether its color button is
		// enabled, through enableFirstColumn.
		myFirstColumnSecondBGColorCheckBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				myStyle.setFirstColumnSecondBGColorEnabled(myFirstColumnSecondBGColorCheckBox.isSelected());
				myTable.repaint();
				enableFirstColumn();
			}
		});
		myFirstColumnSecondBGColorButton = (JButton) form
				.getByName("firstColumnSecondBGColorButton");
		myFirstColumnSecondBGColorButton.setUI(new BasicButtonUI());
		myFirstColumnSecondBGColorButton.setBorder(BasicBorders.getButtonBorder());
		// Picks the second background color used for the first column; the button can only be
		// clicked while both the format box and the second-color box are checked.
		myFirstColumnSecondBGColorButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Color color = JColorChooser.showDialog(null, "",
						myStyle.getFirstColumnSecondBGColor());
				if (color != null) {
					myStyle.setFirstColumnSecondBGColor(color);
					myFirstColumnSecondBGColorButton.setBackground(color);
				}
				myTable.validate();
				myTable.invalidate();
				myTable.repaint();
			}
		});

		// Table Columns
		myColumnsFontStyleComboBox = (JComboBox) form
				.getByName("columnsFontStyleComboBox");
		myColumnsFontStyleComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontStylePlain"));
		myColumnsFontStyleComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontStyleBold"));
		myColumnsFontStyleComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontStyleItalic"));
		// Maps the other columns' font-style label to "Plain", "Bold" or "Italic" in the same way
		// as the header box.
		myColumnsFontStyleComboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {

				if (myColumnsFontStyleComboBox
						.getSelectedItem()
						.equals(BasePanel
								.getLangString("ChartTableConfigFontStylePlain"))) {
					myStyle.setColumnsFontStyle("Plain");

				}
				if (myColumnsFontStyleComboBox
						.getSelectedItem()
						.equals(BasePanel
								.getLangString("ChartTableConfigFontStyleBold"))) {
					myStyle.setColumnsFontStyle("Bold");

				}
				if (myColumnsFontStyleComboBox
						.getSelectedItem()
						.equals(BasePanel
								.getLangString("ChartTableConfigFontStyleItalic"))) {
					myStyle.setColumnsFontStyle("Italic");

				}

				myTable.repaint();
			}
		});

		myColumnsFontAlignmentComboBox = (JComboBox) form
				.getByName("columnsFontAlignmentComboBox");
		myColumnsFontAlignmentComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontAlignmentLeft"));
		myColumnsFontAlignmentComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontAlignmentCenter"));
		myColumnsFontAlignmentComboBox.addItem(BasePanel
				.getLangString("ChartTableConfigFontAlignmentRight"));
		// Maps the other columns' alignment label to "Left", "Center" or "Right" in the same way
		// as the header box.
		myColumnsFontAlignmentComboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {

				if (myColumnsFontAlignmentComboBox
						.getSelectedItem()
						.equals(BasePanel
								.getLangString("ChartTableConfigFontAlignmentLeft"))) {
					myStyle.setColumnsFontAlignment("Left");

				}
				if (myColumnsFontAlignmentComboBox
						.getSelectedItem()
						.equals(BasePanel
								.getLangString("ChartTableConfigFontAlignmentCenter"))) {
					myStyle.setColumnsFontAlignment("Center");

				}
				if (myColumnsFontAlignmentComboBox
						.getSelectedItem()
						.equals(BasePanel
								.getLangString("ChartTableConfigFontAlignmentRight"))) {
					myStyle.setColumnsFontAlignment("Right");

				}
				myTable.repaint();
			}
		});

		myColumnsFGColorButton = (JButton) form
				.getByName("columnsFGColorButton");
		myColumnsFGColorButton.setUI(new BasicButtonUI());
		myColumnsFGColorButton.setBorder(BasicBorders.getButtonBorder());
		myColumnsFGColorButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Color color = JColorChooser.showDialog(null, "",
						myStyle.getColumnsFGColor());
				if (color != null) {
					myStyle.setColumnsFGColor(color);
					myColumnsFGColorButton.setBackground(color);
				}
				myTable.validate();
				myTable.invalidate();
				myTable.repaint();
			}
		});

		myColumnsBGColorButton = (JButton) form
				.getByName("columnsBGColorButton");
		myColumnsBGColorButton.setUI(new BasicButtonUI());
		myColumnsBGColorButton.setBorder(BasicBorders.getButtonBorder());
		myColumnsBGColorButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Color color = JColorChooser.showDialog(null, "",
						myStyle.getColumnsBGColor());
				if (color != null) {
					myStyle.setColumnsBGColor(color);
					myColumnsBGColorButton.setBackground(color);
				}
				myTable.validate();
				myTable.invalidate();
				myTable.repaint();
			}
		});

		myColumnsSecondBGColorCheckBox = (JCheckBox) form
				.getByName("columnsSecondBGColorCheckBox");
		// Same pattern as the first column's second-color check box, except that enableColumns
		// only toggles the matching color button.
		myColumnsSecondBGColorCheckBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				myStyle.setColumnsSecondBGColorEnabled(myColumnsSecondBGColorCheckBox.isSelected());
				myTable.repaint();
				enableColumns();
			}
		});
		myColumnsSecondBGColorButton = (JButton) form
				.getByName("columnsSecondBGColorButton");
		myColumnsSecondBGColorButton.setUI(new BasicButtonUI());
		myColumnsSecondBGColorButton.setBorder(BasicBorders.getButtonBorder());
		myColumnsSecondBGColorButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Color color = JColorChooser.showDialog(null, "",
						myStyle.getColumnsSecondBGColor());
				if (color != null) {
					myStyle.setColumnsSecondBGColor(color);
					myColumnsSecondBGColorButton.setBackground(color);
				}
				myTable.validate();
				myTable.invalidate();
				myTable.repaint();
			}
		});
		// The preview is built from the working style, so the listeners above change exactly the
		// object the table draws with until a template replaces it.
		myTable = createPreviewTable(this.myConfig, this.myStyle);
		JScrollPane s = new JScrollPane(myTable);
		// Sets the viewport's background to the shared background color instead of the scroll
		// pane's default.
		s.getViewport().setBackground(Colors.backgroundColor);
		myTablePreviewPanel.add(s);
	}

	/**
	 * Every footer control, including the description field, is enabled only while the show-footer
	 * box is checked. The method reads the check box, not the style, so it must run after the box
	 * has its state.
	 */
	void enableTableFooter() {
		myTableFooterFontAlignmentComboBox.setEnabled(myTableFooterShowCheckBox
				.isSelected());
		myTableFooterFontStyleComboBox.setEnabled(myTableFooterShowCheckBox
				.isSelected());
		myTableFooterFGColorButton.setEnabled(myTableFooterShowCheckBox
				.isSelected());
		myTableFooterBGColorButton.setEnabled(myTableFooterShowCheckBox
				.isSelected());
		myTableFooterDescriptionTextField
				.setEnabled(myTableFooterShowCheckBox.isSelected());
	}

	/**
	 * Enables the header's font and color controls only while the show-header box is checked; the
	 * show box itself stays enabled.
	 */
	void enableTableHeader() {
		myTableHeaderFontAlignmentComboBox
				.setEnabled(myTableHeaderShowCheckBox.isSelected());
		myTableHeaderFontStyleComboBox.setEnabled(myTableHeaderShowCheckBox
				.isSelected());
		myTableHeaderFGColorButton.setEnabled(myTableHeaderShowCheckBox
				.isSelected());
		myTableHeaderBGColorButton.setEnabled(myTableHeaderShowCheckBox
				.isSelected());
	}

	/**
	 * Enables the first-column controls only while the format box is checked. The second-color
	 * button has an extra condition: it needs both boxes checked.
	 */
	void enableFirstColumn() {
		myFirstColumnFontAlignmentComboBox
				.setEnabled(myFirstColumnFormatCheckBox.isSelected());
		myFirstColumnFontStyleComboBox.setEnabled(myFirstColumnFormatCheckBox
				.isSelected());
		myFirstColumnFGColorButton.setEnabled(myFirstColumnFormatCheckBox
				.isSelected());
		myFirstColumnBGColorButton.setEnabled(myFirstColumnFormatCheckBox
				.isSelected());
		myFirstColumnSecondBGColorCheckBox.setEnabled(myFirstColumnFormatCheckBox
				.isSelected());
		myFirstColumnSecondBGColorButton.setEnabled(myFirstColumnFormatCheckBox
				.isSelected());
		// This overrides the plain setEnabled above for the second-color button. For example, with
		// format checked and second color unchecked, the line above enables the button and this
		// branch disables it again.
		if (myFirstColumnFormatCheckBox.isSelected() && myFirstColumnSecondBGColorCheckBox.isSelected())
			myFirstColumnSecondBGColorButton.setEnabled(true);
		else
			myFirstColumnSecondBGColorButton.setEnabled(false);
	}

	/**
	 * Only the second background color button depends on a check box here; the other column
	 * controls are always enabled.
	 */
	void enableColumns() {
		myColumnsSecondBGColorButton.setEnabled(myColumnsSecondBGColorCheckBox
				.isSelected());
	}

	/**
	 * Copies every value of myStyle into the controls, section by section. setSelected on a check
	 * box does not fire its ActionListener, so each section ends with an explicit enable call to
	 * set which controls are enabled.
	 */
	private void initFields() {
		this.myGridHorizontalCheckBox.setSelected(this.myStyle
				.isShowHorizontalGrid());
		this.myGridVerticalCheckBox.setSelected(this.myStyle
				.isShowVerticalGrid());

		this.myTableHeaderShowCheckBox.setSelected(this.myStyle
				.isShowTableHeader());
		this.myTableHeaderFGColorButton.setBackground(this.myStyle
				.getTableHeaderFGColor());
		this.myTableHeaderBGColorButton.setBackground(this.myStyle
				.getTableHeaderBGColor());

		// Maps the stored key back to its localized label. A key other than "Left", "Center" or
		// "Right" matches none of the checks and leaves the box at its previous selection. The
		// getter must not return null.
		if (this.myStyle.getTableHeaderFontAlignment().equals("Left")) {
			// JComboBox.setSelectedItem fires the box's action event, so the listener from init
			// runs and writes the same key back into myStyle and repaints the preview.
			myTableHeaderFontAlignmentComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontAlignmentLeft"));
		}
		if (this.myStyle.getTableHeaderFontAlignment().equals("Center")) {
			myTableHeaderFontAlignmentComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontAlignmentCenter"));
		}
		if (this.myStyle.getTableHeaderFontAlignment().equals("Right")) {
			myTableHeaderFontAlignmentComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontAlignmentRight"));
		}

		// The same key-to-label mapping applies to font style, with "Plain", "Bold" and "Italic"
		// as the recognized keys.
		if (this.myStyle.getTableHeaderFontStyle().equals("Plain")) {
			myTableHeaderFontStyleComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontStylePlain"));
		}
		if (this.myStyle.getTableHeaderFontStyle().equals("Bold")) {
			myTableHeaderFontStyleComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontStyleBold"));
		}
		if (this.myStyle.getTableHeaderFontStyle().equals("Italic")) {
			myTableHeaderFontStyleComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontStyleItalic"));
		}
		// The show-header box was set above, so the header controls are enabled or greyed out from
		// its new state.
		this.enableTableHeader();

		this.myTableFooterShowCheckBox.setSelected(this.myStyle
				.isShowTableFooter());
		this.myTableFooterFGColorButton.setBackground(this.myStyle
				.getTableFooterFGColor());
		this.myTableFooterBGColorButton.setBackground(this.myStyle
				.getTableFooterBGColor());

		if (this.myStyle.getTableFooterFontAlignment().equals("Left")) {
			myTableFooterFontAlignmentComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontAlignmentLeft"));
		}
		if (this.myStyle.getTableFooterFontAlignment().equals("Center")) {
			myTableFooterFontAlignmentComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontAlignmentCenter"));
		}
		if (this.myStyle.getTableFooterFontAlignment().equals("Right")) {
			myTableFooterFontAlignmentComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontAlignmentRight"));
		}
		if (this.myStyle.getTableFooterFontStyle().equals("Plain")) {
			myTableFooterFontStyleComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontStylePlain"));
		}
		if (this.myStyle.getTableFooterFontStyle().equals("Bold")) {
			myTableFooterFontStyleComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontStyleBold"));
		}
		if (this.myStyle.getTableFooterFontStyle().equals("Italic")) {
			myTableFooterFontStyleComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontStyleItalic"));
		}
		// The footer description is set through the field's translatable-text API rather than as a
		// plain string.
		this.myTableFooterDescriptionTextField
				.setTranslatableText(this.myStyle
						.getTranslatableTableFooterDescription());

		// The footer show box was set above, so the footer controls follow its new state.
		this.enableTableFooter();

		this.myFirstColumnFormatCheckBox.setSelected(this.myStyle
				.isFirstColumnFormat());
		this.myFirstColumnFGColorButton.setBackground(this.myStyle
				.getFirstColumnFGColor());
		this.myFirstColumnBGColorButton.setBackground(this.myStyle
				.getFirstColumnBGColor());
		// Both first-column check boxes are set before enableFirstColumn runs, because the
		// second-color button's state depends on both.
		this.myFirstColumnSecondBGColorCheckBox.setSelected(this.myStyle
				.isFirstColumnSecondBGColorEnabled());
		this.myFirstColumnSecondBGColorButton.setBackground(this.myStyle
				.getFirstColumnSecondBGColor());

		if (this.myStyle.getFirstColumnFontAlignment().equals("Left")) {
			myFirstColumnFontAlignmentComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontAlignmentLeft"));
		}
		if (this.myStyle.getFirstColumnFontAlignment().equals("Center")) {
			myFirstColumnFontAlignmentComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontAlignmentCenter"));
		}
		if (this.myStyle.getFirstColumnFontAlignment().equals("Right")) {
			myFirstColumnFontAlignmentComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontAlignmentRight"));
		}
		if (this.myStyle.getFirstColumnFontStyle().equals("Plain")) {
			myFirstColumnFontStyleComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontStylePlain"));
		}
		if (this.myStyle.getFirstColumnFontStyle().equals("Bold")) {
			myFirstColumnFontStyleComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontStyleBold"));
		}
		if (this.myStyle.getFirstColumnFontStyle().equals("Italic")) {
			myFirstColumnFontStyleComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontStyleItalic"));
		}
		// Runs after both first-column check boxes are set, so the second-color button gets the
		// right state.
		this.enableFirstColumn();

		this.myColumnsFGColorButton.setBackground(this.myStyle
				.getColumnsFGColor());
		this.myColumnsBGColorButton.setBackground(this.myStyle
				.getColumnsBGColor());
		this.myColumnsSecondBGColorCheckBox.setSelected(this.myStyle
				.isColumnsSecondBGColorEnabled());
		this.myColumnsSecondBGColorButton.setBackground(this.myStyle
				.getColumnsSecondBGColor());

		if (this.myStyle.getColumnsFontAlignment().equals("Left")) {
			myColumnsFontAlignmentComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontAlignmentLeft"));
		}
		if (this.myStyle.getColumnsFontAlignment().equals("Center")) {
			myColumnsFontAlignmentComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontAlignmentCenter"));
		}
		if (this.myStyle.getColumnsFontAlignment().equals("Right")) {
			myColumnsFontAlignmentComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontAlignmentRight"));
		}
		if (this.myStyle.getColumnsFontStyle().equals("Plain")) {
			myColumnsFontStyleComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontStylePlain"));
		}
		if (this.myStyle.getColumnsFontStyle().equals("Bold")) {
			myColumnsFontStyleComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontStyleBold"));
		}
		if (this.myStyle.getColumnsFontStyle().equals("Italic")) {
			myColumnsFontStyleComboBox.setSelectedItem(BasePanel
					.getLangString("ChartTableConfigFontStyleItalic"));
		}
		// The columns section has no show or format switch; only the second background color
		// button depends on its check box.
		this.enableColumns();
	}

	/**
	 * Hands the working style to the given config and logs it as XML. The object passed in is
	 * myStyle itself, not a copy.
	 */
	public void storeConfig(ReportConfig conf) {
		conf.setTableStyle(this.myStyle);
		Tracer.log(myStyle.asXML());
	}

	// builds a table filled with sample data to preview the given style
	static ReportDataTable createPreviewTable(ReportConfig config,
			TableStyle style) {
		// Builds six groups with three values each. Every group shares the same three-element
		// showValueElements vector, and the table receives that vector as well.
		ReportData data = new ReportData(config);
		Vector<ShowValueElement> showValueElements = new Vector<ShowValueElement>();
		// One element object is added three times, so the vector has three entries that all point
		// to the same instance.
		ShowValueElement showValueElement = new ShowValueElement("bla", "blub");
		showValueElements.add(showValueElement);
		showValueElements.add(showValueElement);
		showValueElements.add(showValueElement);

		// Each group gets exactly three values, which matches the three entries in
		// showValueElements and the three series names built below.
		GroupData groupData = new GroupData("Berlin", showValueElements);
		Vector<String> values = new Vector<String>();
		values.add("13");
		values.add("15");
		values.add("16");
		groupData.setValues(values);
		data.addGroup(groupData);

		groupData = new GroupData("London", showValueElements);
		values = new Vector<String>();
		values.add("5");
		values.add("8");
		values.add("6");
		groupData.setValues(values);
		data.addGroup(groupData);

		groupData = new GroupData("Sydney", showValueElements);
		values = new Vector<String>();
		values.add("12");
		values.add("14");
		values.add("16");
		groupData.setValues(values);
		data.addGroup(groupData);

		groupData = new GroupData("Buenos Aires", showValueElements);
		values = new Vector<String>();
		values.add("20");
		values.add("15");
		values.add("13");
		groupData.setValues(values);
		data.addGroup(groupData);

		groupData = new GroupData("Tokio", showValueElements);
		values = new Vector<String>();
		values.add("9");
		values.add("10");
		values.add("13");
		groupData.setValues(values);
		data.addGroup(groupData);

		groupData = new GroupData("Hurghada", showValueElements);
		values = new Vector<String>();
		values.add("3");
		values.add("2");
		values.add("6");
		groupData.setValues(values);
		data.addGroup(groupData);

		// The three series names are localized labels read with BasePanel.getLangString.
		Vector<String> seriesNames = new Vector<String>();
		seriesNames.add(BasePanel.getLangString("ChartTableConfigPreviewJan"));
		seriesNames.add(BasePanel.getLangString("ChartTableConfigPreviewFeb"));
		seriesNames.add(BasePanel.getLangString("ChartTableConfigPreviewMar"));

		// The model combines the sample data, an empty string, the series names and the config,
		// and the returned table draws it with the given style.
		ReportDataTableModel model = new ReportDataTableModel(data, "",
				seriesNames, config);
		return new ReportDataTable(model, style,
				showValueElements);
	}
}
