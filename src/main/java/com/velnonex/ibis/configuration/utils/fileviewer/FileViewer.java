/*
 * Shows a file in a panel with its own scroll bars, keyboard bindings and mouse wheel handling.
 * The drawing and position tracking are done by a FileViewerComponent. setFilename picks either a
 * plain FileViewerData or an EDIFileViewerData that splits lines at segment delimiters, and
 * initData initializes it and hands it to the component. The component fires property changes that
 * propertyChange routes to the scroll bar updates. Moving a scroll bar calls back into the
 * component through the two change listeners. Both scroll bars are null while they are removed, so
 * every use of them checks for null first.
 */
package com.velnonex.ibis.configuration.utils.fileviewer;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.ISSpin;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens to its own FileViewerComponent so that the scroll bars follow position and model changes
 * made from the keyboard, the wheel or code.
 */
public class FileViewer extends JPanel implements PropertyChangeListener {

	protected FileViewerComponent fileViewerComponent;

	protected JScrollBar hScrollBar;

	protected JScrollBar vScrollBar;

	/**
	 * Field initializers run only after the JPanel constructor, so the overridden setBackground
	 * and setForeground can see this field as null if they are called during that constructor;
	 * that is why both of them check it.
	 */
	protected JPanel fileViewerPanel = new JPanel(new BorderLayout());


	public FileViewer() {
		fileViewerPanel.setBackground(Colors.backgroundColor);
		fileViewerPanel.setForeground(Color.black);

		// The component gets fileViewerPanel, its own container, as its constructor argument.
		fileViewerPanel.add(fileViewerComponent = new FileViewerComponent(
				fileViewerPanel), BorderLayout.CENTER);

		// Without this registration, propertyChange would never see "fileViewerData" or the
		// position events, and the scroll bars would stay stale.
		fileViewerComponent.addPropertyChangeListener(this);


		addComponentListener(new ResizeListener());

		// The key bindings below only work while this panel has focus, so a click asks for focus.
		addMouseListener(new RequestFocusMouseListner());

		addMouseWheelListener(new MouseListener());

		// Each action name here must match a name bound in the inputMap below, or that key does
		// nothing.
		ActionMap actionMap = getActionMap();

		actionMap.put("GotoLine", new GotoLineAction());

		actionMap.put("PageUp", new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				fileViewerComponent.pageUp();
			}
		});

		actionMap.put("PageDown", new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				fileViewerComponent.pageDown();
			}
		});

		actionMap.put("GotoTop", new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				fileViewerComponent.gotoTop();
			}
		});

		actionMap.put("GotoBottom", new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				fileViewerComponent.gotoBottom();
			}
		});

		actionMap.put("LineUp", new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				fileViewerComponent.lineUp();
			}
		});

		actionMap.put("LineDown", new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				fileViewerComponent.lineDown();
			}
		});

		actionMap.put("CharLeft", new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				fileViewerComponent.charLeft();
			}
		});

		actionMap.put("CharRight", new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				fileViewerComponent.charRight();
			}
		});

		// WHEN_FOCUSED bindings fire only while this panel itself holds focus, which is why
		// initData and the mouse listener both request it.
		InputMap inputMap = getInputMap(JComponent.WHEN_FOCUSED);

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.CTRL_MASK),
				"GotoLine");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "PageUp");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "PageDown");

		// Space is a second binding for PageDown.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "PageDown");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "GotoTop");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "GotoBottom");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "LineUp");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "LineDown");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "CharLeft");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "CharRight");

		// The quick-find action registers its own key bindings on this panel.
		FileViewerQuickFindAction quickFinder = new FileViewerQuickFindAction();

		quickFinder.registerKeyBoardEvents(this);

		setLayout(new BorderLayout());

		add(fileViewerPanel, BorderLayout.CENTER);

		// Scroll bars exist from the start, even before a file is set.
		setScrollBars(true);

		setTabSize(4);

	}

	/**
	 * Removes the scroll bars; a later setFilename creates them again through setScrollBars(true).
	 */
	public synchronized void close() {
		fileViewerComponent.close();
		setScrollBars(false);
	}

	public String getFilename() {
		return fileViewerComponent.getFileName();
	}

	/**
   * add a new Filename to be displayed. <br>
   * this will use a {@link FileViewerData} object
   *
   * @param newFileName
   * @throws IOException
   */
  public void setFilename(String newFileName) throws IOException
  {
    initData(newFileName, new FileViewerData());
  }

  /**
   * adds a new Filename to be displayed. <br>
   * this will use a {@link EDIFileViewerData} object
   *
   * @param newFileName
   * @param segmentDelimiter
   *          the delimiter which distintuishes the edi segments in the file
   * @param escapeDelimiter
   *          the escape delimiter to identify the segment delimiter within a
   *          message
   * @throws IOException
   */
  public void setFilename(String newFileName, String segmentDelimiter, String escapeDelimiter) throws IOException
  {
    initData(newFileName, new EDIFileViewerData(segmentDelimiter, escapeDelimiter));
  }

  /**
   * initializes the data of the fileviewer. this will load the lines and
   * display them all over again. if the file cannot be read, nothing gets
   * displayed at all
   *
   * @param newFileName
   * @param fileViewerData
   * @throws IOException
   */
  private void initData(String newFileName, FileViewerData fileViewerData) throws IOException
  {
    File newFile = new File(newFileName);
    // A missing or unreadable file raises no exception here; the model becomes null and the view
    // is reset to empty.
    if (newFile.isFile() && newFile.canRead())
    {
      // initialize is called on the object returned by ISSpin.blockingOff, while setModel below
      // receives the original fileViewerData object.
      I_FileViewerData spinnedFileViewerData = (I_FileViewerData) ISSpin.blockingOff(fileViewerData);
      spinnedFileViewerData.initialize(newFileName);
      fileViewerComponent.setModel(fileViewerData);
    }
    else
    {
      fileViewerComponent.setModel(null);
    }
    // This is a no-op while the bars already exist; it only recreates them after close removed
    // them.
    setScrollBars(true);
    // Both positions go back to the start for every new file, readable or not.
    fileViewerComponent.setHorizontalPosition(0);
    fileViewerComponent.setVerticalPosition(0L);
    validate();

    // while setting a new filename the fileviewer looses focus and you
    // always need to give focus to the panel before keyboard shortcuts
    // work
    // the next line does so
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        FileViewer.this.requestFocus();
      }
    });
  }

	public int getTabSize() {
		return fileViewerComponent.getTabSize();
	}

	/**
	 * @return Returns the fileViewerComponent.
	 */
	public FileViewerComponent getFileViewerComponent() {
		return fileViewerComponent;
	}

	public void setTabSize(int value) {
		fileViewerComponent.setTabSize(value);
	}

	/**
	 * * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
		// A new model changes both extents, so both bars are refreshed; a position change needs
		// only its own bar.
		if ("fileViewerData".equals(propertyChangeEvent.getPropertyName())) {
			hScrollBarUpdate();
			vScrollBarUpdate();
		} else if ("verticalPosition".equals(propertyChangeEvent.getPropertyName())) {
			vScrollBarUpdate();
		} else if ("horizontalPosition".equals(propertyChangeEvent.getPropertyName())) {
			hScrollBarUpdate();
		}
	}

	protected void hScrollBarUpdate() {
		if (hScrollBar != null) {
			int visibleNumberOfColumns = fileViewerComponent.getVisibleNumberOfColumns();

			int totalNumberOfColumns = fileViewerComponent.getTotalNumberOfColumns();

			int horizontalPosition = fileViewerComponent.getHorizontalPosition();

			// This reduces to "already scrolled or content wider than view": visible 80 and total
			// 120 at position 0 shows the bar, visible 80 and total 60 at position 0 hides it, but
			// at position 5 it stays visible so the user can scroll back.
			boolean scrolling = horizontalPosition > 0 ? true : visibleNumberOfColumns >= totalNumberOfColumns ? false
					: visibleNumberOfColumns < totalNumberOfColumns;

			// The arguments are value, extent, minimum and maximum, so the thumb size is visible
			// columns out of total columns.
			hScrollBar.setValues(horizontalPosition, visibleNumberOfColumns, 0,
					totalNumberOfColumns);

			hScrollBar.setVisible(scrolling);
		}
	}

	protected void vScrollBarUpdate() {
		if (vScrollBar != null) {
			int visibleNumberOfLines = fileViewerComponent.getVisibleNumberOfLines();

			int totalNumberOfLines = fileViewerComponent.getTotalNumberOfLines();

			int currentLineNumber = fileViewerComponent.getCurrentLineNumber();

			// Same visibility rule as the horizontal bar, applied to lines and the current line
			// number.
			boolean scrolling = currentLineNumber > 0 ? true : visibleNumberOfLines >= totalNumberOfLines ? false
					: visibleNumberOfLines < totalNumberOfLines;

			// setValues can notify VerticalScrollBarListener, which then calls gotoLine with this
			// same line number.
			vScrollBar.setValues(currentLineNumber, visibleNumberOfLines, 0,
					totalNumberOfLines);

			vScrollBar.setVisible(scrolling);
		}
	}

	/*
	 * @see java.awt.Component#setBackground(java.awt.Color)
	 */
	public void setBackground(Color color) {
		super.setBackground(color);
		// The null check covers calls made during the JPanel constructor, before the field is
		// assigned.
		if (fileViewerPanel != null) {
			fileViewerPanel.setBackground(color);
		}
	}

	/*
	 * @see java.awt.Component#setForeground(java.awt.Color)
	 */
	public void setForeground(Color color) {
		super.setForeground(color);
		if (fileViewerPanel != null) {
			fileViewerPanel.setForeground(color);
		}
	}

	/**
	 * Adds or removes the scroll bars on the panel
	 */
	public void setScrollBars(boolean flag) {
		// hScrollBar alone serves as the marker because both bars are always created and removed
		// together.
		if (flag) {
			if (hScrollBar == null) {
				vScrollBar = new JScrollBar(Adjustable.VERTICAL);
				vScrollBar.setUnitIncrement(1);
				hScrollBar = new JScrollBar(Adjustable.HORIZONTAL);
				hScrollBar.setUnitIncrement(1);

				// The listeners sit on the bar models, so any value change, whether from dragging
				// or from setValue, is passed on to the component.
				hScrollBar.getModel().addChangeListener(new HorizontalScrollBarListener());
				vScrollBar.getModel().addChangeListener(new VerticalScrollBarListener());

				add(BorderLayout.SOUTH, hScrollBar);
				add(BorderLayout.EAST,  vScrollBar);

				// The bars are sized before validate so that the first layout uses the current
				// extents.
				vScrollBarUpdate();
				hScrollBarUpdate();

				validate();


				// Other listeners of the component learn through a "scrollBars" event that the
				// bars were added.
				if (fileViewerComponent.getPropertyChangeSupport() != null) {
					fileViewerComponent.getPropertyChangeSupport().firePropertyChange("scrollBars",
							Boolean.FALSE, Boolean.TRUE);

				}
			}
		} else {
			if (hScrollBar != null) {
				remove(hScrollBar);
				remove(vScrollBar);
				// Nulling the fields makes the update methods and the wheel listener skip the bars
				// until they are recreated.
				hScrollBar = null;
				vScrollBar = null;

				// The panel is laid out and repainted so that the space the bars used goes back to
				// the file view.
				invalidate();
				revalidate();
				repaint();

				if (fileViewerComponent.getPropertyChangeSupport() != null) {
					fileViewerComponent.getPropertyChangeSupport().firePropertyChange("scrollBars",
							Boolean.TRUE, Boolean.FALSE);
				}
			}
		}
	}


	public void gotoTop() {
		fileViewerComponent.gotoTop();
	}

	public void gotoBottom() {
		fileViewerComponent.gotoBottom();
	}

	public void gotoLine(int line) {
		fileViewerComponent.gotoLine(line);
	}

	private class ResizeListener extends ComponentAdapter {
		/*
		 * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
		 */
		public void componentResized(ComponentEvent componentEvent) {
			hScrollBarUpdate();
			vScrollBarUpdate();
		}
	}

	private class RequestFocusMouseListner extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			super.mouseClicked(e);

			requestFocus();
		}
	}

	private class MouseListener implements MouseWheelListener {

		/**
		 * The number of scroll bar units to scroll per mouse wheel notch
		 */
		private static final int SCROLL_STEP = 10;

		/*
		 * (non-Javadoc)
		 * @see java.awt.event.MouseWheelListener#mouseWheelMoved(java.awt.event.MouseWheelEvent)
		 */
		public void mouseWheelMoved(MouseWheelEvent e) {
			// An event that is already consumed is left alone. Shift scrolls horizontally. Plain
			// vertical scrolling requires no modifiers at all, so wheel turns with other modifiers
			// pass through. For example, a rotation of 2 adds 20 to the bar value, and JScrollBar
			// keeps the new value within the bar's range.
			if (!e.isConsumed()) {
				if (e.isShiftDown()) {
					if (hScrollBar != null) {
						e.consume();
						hScrollBar.setValue(hScrollBar.getValue()
								+ SCROLL_STEP * e.getWheelRotation());
					}
				} else {
					if (e.getModifiers() == 0 && vScrollBar != null) {
						e.consume();
						vScrollBar.setValue(vScrollBar.getValue()
								+ SCROLL_STEP * e.getWheelRotation());
					}
				}
			}

		}
	}


	/**
	 * This class listens for changes in the positioning of the
	 * FileViewerComponent using the vScrollBar
	 */
	private class VerticalScrollBarListener implements ChangeListener {
		public void stateChanged(ChangeEvent changeEvent) {
			// The bar value is used directly as the line number, matching the currentLineNumber
			// that vScrollBarUpdate puts into the bar.
			fileViewerComponent.gotoLine(vScrollBar.getValue());
		}
	}

	/**
	 * This class listens for changes in the positioning of the
	 * FileViewerComponent using the hScrollBar
	 */
	private class HorizontalScrollBarListener implements ChangeListener {
		public void stateChanged(ChangeEvent changeEvent) {
			// The bar value is the column offset, matching the horizontal position that
			// hScrollBarUpdate puts into the bar.
			fileViewerComponent.setHorizontalPosition(hScrollBar.getValue());
		}
	}


}
