/*
 * Shows a file in a FileViewerTextArea inside a scroll pane, with a grey line-number column as the
 * row header that a document listener rebuilds on every change. setActions, called from the
 * constructor, rebinds navigation keys on the text area to scroll-bar moves and binds Ctrl+G to a
 * go-to-line dialog. The search keys are bound there as well, but their actions are only added by
 * setPanelActionMap, which ties them to a ClusterNodeDetailsPanel and to
 * FileViewerQuickFindActionTextArea. Until it is called, Ctrl+F and F3 do nothing.
 */
package com.velnonex.ibis.configuration.utils.fileviewer;

import com.velnonex.ibis.configuration.admin.cluster.trace.ClusterNodeDetailsPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;

public class FileviewerJPanel extends JPanel {
	
	protected JPanel fileViewerPanel = new JPanel(new BorderLayout());
	protected FileViewerTextArea fileViewertextarea;
	protected JScrollPane scrollpane;
	/**
	 * One per panel, so the listener of each panel writes to its own line-number column.
	 */
	private JTextArea lines;
	 
	

	public FileviewerJPanel( ) { 
		        // The text area is created inline and stored in its field here, so it exists
		        // before the listener and key bindings below refer to it.
		        this.fileViewerPanel.add(scrollpane= new JScrollPane(fileViewertextarea=new FileViewerTextArea()), BorderLayout.CENTER);
		
		        // line number column shown as row header of the scroll pane
		        lines = new JTextArea("1");
		        lines.setBackground(Color.lightGray);
		        lines.setEditable(false);
		        // With no highlighter, selections in the number column are not painted.
		        lines.setHighlighter(null);
		        // Uses the same font as the text area, so each number row has the same height as
		        // the text line beside it.
		        lines.setFont(new Font("Monospaced", Font.PLAIN, 12));
		        fileViewertextarea.getDocument().addDocumentListener(new DocumentListener() {

					
					// Rebuilds the whole number column from the document's line structure:
					// root.getElementIndex at the document length gives the index of the last
					// line, so a text with two line breaks gives index 2 and the loop appends 2
					// and 3 after the fixed 1. The first row is always written, so an empty
					// document still shows 1.
					public String getText() {
					    int caretPosition = fileViewertextarea.getDocument().getLength();
					    Element root = fileViewertextarea.getDocument().getDefaultRootElement();
					    String text = "1" + "   " + System.getProperty("line.separator");
					    StringBuffer buffer= new StringBuffer(text);
					    for (int i = 2; i < root.getElementIndex(caretPosition) + 2; i++) {
					        text = i + "  " + System.getProperty("line.separator");
					        buffer.append(text);
					    }
					    return buffer.toString();
					}

					// All three document events rebuild the column in full, so the cost of each
					// update grows with the number of lines.
					@Override
					public void changedUpdate(DocumentEvent de) {
						 lines.setText(getText());
					}

					@Override
					public void insertUpdate(DocumentEvent de) {
						 lines.setText(getText());
					}

					@Override
					public void removeUpdate(DocumentEvent de) {
						lines.setText(getText());
					}
		        });
		        setActions();
		        scrollpane.setRowHeaderView(lines); 
		this.setLayout(new BorderLayout());
		this.add(fileViewerPanel,BorderLayout.CENTER);
	    }

	 /**
	  * Loading replaces the document content, which fires the listener above and so refreshes the
	  * number column.
	  */
	 public void readFile(String fileName) { 
		 fileViewertextarea.readFile(fileName);
	 }
	 
	 	  
	    

		
			private void setActions() {
			
			// The bindings go into the text area's focused input map, so they apply only while the
			// text area has focus, and they shadow the area's default caret keys with scroll
			// moves.
			final InputMap inputMap = fileViewertextarea.getInputMap();
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.CTRL_MASK), "GotoLine");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "PageUp");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "PageDown");
			// Space triggers the same page-down action as Page Down.
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "PageDown");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "GotoTop");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "GotoBottom");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "LineUp");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "LineDown");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "CharLeft");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "CharRight");
			// These three search keys have no action until setPanelActionMap registers them.
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK), "Search");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.SHIFT_MASK), "SearchBackward");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "SearchForward");
			
			


			final ActionMap actionMap = fileViewertextarea.getActionMap();
			actionMap.put("GotoLine", new GotoLineNewAction());
			actionMap.put("PageUp", new AbstractAction() {

					public void actionPerformed(ActionEvent e) {
						// Moves the view 750 pixels up and stops at 0; e.g. from 500 it goes to 0
						// rather than -250.
						JScrollBar verticalscroll   = scrollpane.getVerticalScrollBar();
						if((verticalscroll.getValue() - 750) > 0)
						verticalscroll.setValue(verticalscroll.getValue()-750);
						else
							verticalscroll.setValue(0);
					}						
				});
			
			actionMap.put("PageDown", new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					JScrollBar verticalscroll   = scrollpane.getVerticalScrollBar();
					// Moves 750 pixels down, or jumps to the scroll bar maximum when that step
					// would reach or pass it.
					if((verticalscroll.getValue() + 750) < verticalscroll.getMaximum())
					verticalscroll.setValue(verticalscroll.getValue()+750);
					else 
						verticalscroll.setValue(verticalscroll.getMaximum());
						
				}
			});
			actionMap.put("GotoTop", new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					JScrollBar verticalscroll   = scrollpane.getVerticalScrollBar();
					verticalscroll.setValue(0);
				}
			});
			
			actionMap.put("GotoBottom", new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					JScrollBar verticalscroll   = scrollpane.getVerticalScrollBar();
					verticalscroll.setValue(verticalscroll.getMaximum());
				}
			});
			
			actionMap.put("LineUp", new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					JScrollBar verticalscroll   = scrollpane.getVerticalScrollBar();
					// Line and character moves are fixed 16-pixel scroll-bar steps, not caret
					// moves.
					verticalscroll.setValue(verticalscroll.getValue() - 16);
				}
			});
			
			actionMap.put("LineDown", new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					JScrollBar verticalscroll   = scrollpane.getVerticalScrollBar();
					verticalscroll.setValue(verticalscroll.getValue() + 16);
				}
			});
			
			actionMap.put("CharLeft", new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					JScrollBar horizontalscroll   = scrollpane.getHorizontalScrollBar();
					horizontalscroll.setValue(horizontalscroll.getValue() - 16);
				}
			});
			
			actionMap.put("CharRight", new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					JScrollBar horizontalscroll   = scrollpane.getHorizontalScrollBar();
					horizontalscroll.setValue(horizontalscroll.getValue() + 16);
				}
			});
			
			}

	 /**
	  * Registers the three search actions, whose handlers cast the given component to
	  * ClusterNodeDetailsPanel each time they fire, so any other component causes a
	  * ClassCastException on the first search key. Forward and backward searches set that
	  * component's foreground to the returned color, black after a match and red otherwise; a null
	  * search text leaves everything unchanged.
	  */
	 public void setPanelActionMap(final JComponent component)
     {

				final ActionMap actionMap = fileViewertextarea.getActionMap();
				actionMap.put("Search", new AbstractAction() {

					public void actionPerformed(ActionEvent e) {
						((ClusterNodeDetailsPanel) component).toggleSearchField();
					}						
				});
				
				actionMap.put("SearchForward", new AbstractAction() {

					public void actionPerformed(ActionEvent e) {
						
						 
						if(((ClusterNodeDetailsPanel) component).getSearchText()!=null)
						{
							
						Color color=FileViewerQuickFindActionTextArea.handleKeyPress(FileviewerJPanel.this.fileViewertextarea, ((ClusterNodeDetailsPanel) component).getSearchText(),1);
						component.setForeground(color);	
						}
							
					}
				});
				
				actionMap.put("SearchBackward", new AbstractAction() {

					public void actionPerformed(ActionEvent e) {
						
						if(((ClusterNodeDetailsPanel) component).getSearchText()!=null)
						{
							Color color=FileViewerQuickFindActionTextArea.handleKeyPress(FileviewerJPanel.this.fileViewertextarea, ((ClusterNodeDetailsPanel) component).getSearchText(),-1);
							component.setForeground(color);
							
						}
					}
				});
     }


	/**
	 * Runs one search on the given panel's text area; the component must be a FileviewerJPanel,
	 * and position follows FileViewerQuickFindActionTextArea: 1 forward, -1 backward, other values
	 * from the start.
	 */
	public static Color searchKey(JComponent component, String searchvalue,int position) { 
		return FileViewerQuickFindActionTextArea.handleKeyPress(((FileviewerJPanel) component).fileViewertextarea, searchvalue,position); 
	}
	    
}
