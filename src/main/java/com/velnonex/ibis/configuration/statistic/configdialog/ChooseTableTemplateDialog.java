/*
 * A dialog that lets the user pick one of the shared table style templates while a preview table
 * shows its look. The template names from StatistikPanel fill a list; each selection change looks
 * the name up in the same template list, restyles the preview and keeps a clone of that template.
 * Callers read the chosen style through getStyle once the dialog has closed. createInputPane must
 * create the preview table before the list's first selection is made, since selecting fires the
 * listener that restyles the table.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.statistic.ReportDataTable;
import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.TableStyle;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ChooseTableTemplateDialog extends AbstractDialog {

	private static final IBISTracer TRACER = IBISTracer.getTracer(ChooseTableTemplateDialog.class);
	
	/**
	 * Preview table built from the report config; it is the target of every template change and
	 * also the first focus component.
	 */
	private ReportDataTable table;
	
	private ReportConfig config;
	private TableStyle style;
	
	private JList templatesList;
	private DefaultListModel templatesListModel; 
	
	public ChooseTableTemplateDialog(Component parent, ReportConfig config,TableStyle style) {
		super(parent);
		TRACER.log("ChooseTableTemplateDialog");
		this.config = config;
		buildDialog();
	}
		
	/**
	 * Stays null until a selection matches a template name, for example when the template list is
	 * empty.
	 */
	public TableStyle getStyle() {
		return style;
	}
	
	@Override
	protected String getDialogTitle() {
		return BasePanel.getLangString("ChartTableConfigTemplates");
	}

	@Override
	protected String getDialogDescription() {
		return BasePanel.getLangString("ChartTableConfigTemplateDescription");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		// Returns null if asked before createInputPane has built the table.
		return table;
	}

	@Override
	protected boolean validateDialog() {
		// No input can be invalid: at worst no template is chosen and getStyle returns null.
		return true;
	}

	@Override
	protected JComponent createInputPane() {
		
	     //Preview Table
        table =TableConfigPanel.createPreviewTable(config, new TableStyle());
        
        //Template list
        templatesListModel = new DefaultListModel();
        
		// Only the names go into the list model, so later lookups match by name; with duplicate
		// names the first template of that name wins.
		List<TableStyle> myTemplates = StatistikPanel.getTableStyleTemplates();
        for (TableStyle tableStyle : myTemplates) {
        	templatesListModel.addElement(tableStyle.getName());
        }
        
        templatesList = new JList(templatesListModel);
        templatesList.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        templatesList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
                templateListSelectionChanged();
			}
        });
        // Selecting index 0 fires valueChanged at once, so the preview and style start out with
        // the first template. On an empty list JList ignores the index and nothing is selected.
        templatesList.setSelectedIndex(0);

        JScrollPane templateListScrollPane = new JScrollPane(
        		templatesList, 
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER){
        	// Reporting the preferred size as the minimum keeps GridBagLayout from shrinking the
        	// template list below the width its names need.
        	public Dimension getMinimumSize() {
                return super.getPreferredSize();
            }
        };
        
        JScrollPane tableScrollPane = new JScrollPane(table,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
                ,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        //Build Panel
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(INPUT_PANE_BORDER);
        // Column 0 gets no horizontal weight and fills only vertically, so all extra width goes to
        // the preview in column 1.
        panel.add(templateListScrollPane,new GridBagConstraints(
        		0, 0, 1, 1, 0.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, 
        		new Insets(0, 0, 0, 4), 0, 0));
        panel.add(tableScrollPane,new GridBagConstraints(
        		1, 0, 1, 1, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
        		new Insets(0, 0, 0, 0), 0, 0));
        
		return panel;
	}

    /**
	 * Called when the user select a different Template,
	 * to change the display of the example table.
	 */
	protected void templateListSelectionChanged() {
		
		TRACER.log("templateListSelectionChanged()");
		List<TableStyle> myTemplates = StatistikPanel.getTableStyleTemplates();

        for (TableStyle tableStyle : myTemplates) {
        	// getSelectedValue is null when nothing is selected; equals then fails for every name
        	// and the preview stays unchanged.
        	if (tableStyle.getName().equals(templatesList.getSelectedValue())) {
            	TRACER.debug("style selected:"+ tableStyle.getName());
            	
            	// The header is repainted as well as the body, since a table style can also change
            	// how the header looks.
            	table.changeStyle(tableStyle);
            	table.getTableHeader().repaint();
            	table.repaint();
            	
            	try {
					// getStyle hands out this clone rather than the entry held in StatistikPanel's
					// template list.
					style=(TableStyle) tableStyle.clone();
				} catch (Exception e) {
					//SNBH
				}
            	// Stops at the first matching name.
            	return;
        	}
        }
		
		
	}

	@Override
	public String getComponentName() {
		return "ChooseTableTemplate";
	}

}
