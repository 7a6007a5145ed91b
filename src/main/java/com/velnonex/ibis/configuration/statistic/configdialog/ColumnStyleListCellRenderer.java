/*
 * Renders each ColumnStyle in a list as one row made of two parts: a sample label "12,45"
 * formatted the way the style would format a cell, and a text describing the style's condition on
 * a value X. The one component is reused for every cell, so each call sets or resets every preview
 * property to stop one row's settings leaking into the next. Text styles drive font, alignment,
 * colours and symbol; every other type shows the style's image instead.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.ColumnStyle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

public class ColumnStyleListCellRenderer extends JComponent implements ListCellRenderer {
	static IBISTracer Tracer = IBISTracer.getTracer(ColumnStyleListCellRenderer.class);

	
	/**
	 * Delegate that supplies the list's selection and focus colours; only its text is replaced
	 * with the condition.
	 */
	private DefaultListCellRenderer condition;
	private JLabel preview; 

	
	public ColumnStyleListCellRenderer() {

		//initialization
		setLayout(new BorderLayout(20,0));
		
		condition  = new DefaultListCellRenderer();

		// Opaque so that the background colour chosen by a style is actually painted.
		preview = new JLabel("12,45");
		preview.setOpaque(true);

		 add(preview,BorderLayout.WEST);
		 add(condition,BorderLayout.CENTER);
	}

	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		
			// For any value that is not a ColumnStyle nothing is updated, and the component is
			// returned as the previous cell left it.
			if (value instanceof ColumnStyle) {
				
				ColumnStyle style = (ColumnStyle)value;
				
				//condition
				
				condition = (DefaultListCellRenderer) condition.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				
				String text;
				// Fallback for a compare mode none of the branches knows. For IsBetween with
				// values 10 and 20 the text becomes "10" <= X <= "20", quoted.
				text = BasePanel.getLangString("ChartComparemodeAny");
				if (style.getCompareMode().equals("IsEqual") ) 
					text =  "X = \""+ style.getCompareValue1() +"\"";	
				else if (style.getCompareMode().equals("IsGreaterEqualThan") ) 
					text = " X >= \""+ style.getCompareValue1() +"\"";
				else if (style.getCompareMode().equals("Contains") ) 
					text = " X " + BasePanel.getLangString("ChartComparemodeContains") +" \""+ style.getCompareValue1() +"\"";	
				else if (style.getCompareMode().equals("ContainsNot") ) 
					text = " X " + BasePanel.getLangString("ChartComparemodeContainsNot") +" \""+ style.getCompareValue1() +"\"";
				else if (style.getCompareMode().equals("IsGreaterThan") ) 
					text = "X > \""+ style.getCompareValue1() +"\"";
				else if (style.getCompareMode().equals("IsLessEqualThan") ) 
					text = "X <= \""+ style.getCompareValue1() +"\"";
				else if (style.getCompareMode().equals("IsLessThan") ) 
					text = "X < \""+ style.getCompareValue1() +"\"";
				else if (style.getCompareMode().equals("IsNotEqual") ) 
					text =	"X != \""+ style.getCompareValue1() +"\"";
				else	if (style.getCompareMode().equals("IsBetween") ) 
					text =	"\""+ style.getCompareValue1() +"\" <= X <= \""+ style.getCompareValue2() +"\"";	
				condition.setText(text);
				
				// Any type other than "Text" goes to the image branch.
				if (style.getType().equals("Text")) {
					
					//Preview
					if (style.isEnableTextFontStyle()) {
						// A font style other than Plain, Bold or Italic leaves the font as the
						// previous row set it; deriveFont keeps the current size.
						if (style.getTextFontStyle().equals("Plain"))
							preview.setFont(preview.getFont().deriveFont(Font.PLAIN));
						if (style.getTextFontStyle().equals("Bold"))
							preview.setFont(preview.getFont().deriveFont(Font.BOLD));
						if (style.getTextFontStyle().equals("Italic"))
							preview.setFont(preview.getFont().deriveFont(Font.ITALIC));
					}
					else 
						preview.setFont(preview.getFont().deriveFont(Font.PLAIN));
					
					if (style.isEnableTextFontAlignment()) {
						if (style.getTextFontAlignment().equals("Center"))
							preview.setHorizontalTextPosition(SwingConstants.CENTER);		
						if (style.getTextFontAlignment().equals("Left"))
							preview.setHorizontalTextPosition(SwingConstants.LEFT);		
						if (style.getTextFontAlignment().equals("Right"))
							preview.setHorizontalTextPosition(SwingConstants.RIGHT);		
					}
					else 
						preview.setHorizontalAlignment(SwingConstants.CENTER);

					// Explicit defaults of black on white replace the colours of the previous row
					// whenever the style does not enable its own.
					if (style.isEnableTextFGColor()) 
						preview.setForeground(style.getTextFGColor());
					else	preview.setForeground(Color.BLACK);
					
					if (style.isEnableTextBGColor()) 
						preview.setBackground(style.getTextBGColor());
					else	preview.setBackground(Color.WHITE);
					
					// With a symbol enabled, for example "%", the sample reads "12,45 %".
					if (style.isEnableSymbol()) 
						preview.setText("12,45 "+ style.getSymbol());
					else 
						preview.setText("12,45");
					
					
						// Clears an icon left over from an earlier image row.
						preview.setIcon(null);
				}
				else {
					Tracer.log("image");
					
					// Text is emptied and the colours reset so that only the style's image shows.
					preview.setText("");
					preview.setBackground(Color.WHITE);
					preview.setForeground(Color.BLACK);

					preview.setIcon(style.getImage());

				}
					
				  				
			}
			
			// The whole composite is returned, so both the preview and the condition text are
			// painted for the cell.
			return this;
		
	}

}
