package com.velnonex.ibis.configuration.utils.fileviewer;

import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;

import javax.swing.JComponent;

/**
 * View that displays a portion of the lines of a file. <br>
 * A FileViewerComponent displays the lines starting at
 * <em>position</em>, the byte offset of the first visible
 * line in the file.
 */
public class FileViewerComponent extends JComponent {

  private static IBISTracer Tracer = IBISTracer.getTracer(FileViewerComponent.class);

  /** basic property name */
  public static final String BASE = "FileViewerComponent";
  /** property name */
  public static final String FILE_VIEWER_DATA = "fileViewerData";
  /** property name */
  public static final String FONT = "font";
  /** property name */
  public static final String FILENAME = "filename";
  /** property name */
  public static final String TAB_SIZE = "tabSize";
  /** property name */
  public static final String VERTICAL_POSITION = "verticalPosition";
  /** property name */
  public static final String HORIZONTAL_POSITION = "horizontalPosition";
  /** tabulator character */
  public static final byte TABULATOR = 9;
  /** space character */
  public static final byte SPACE = 32;

  /**
   * One slot per text row of lineHeight pixels; slots past the end of the file stay null. Sized in
   * init().
   */
  private transient FileViewerLine[] visibleLines;

  /** current border: offset relative to file start */
  private transient long position = 0;

  /**
   * Data provider. While it is null, the scrolling methods do nothing and painting only clears the
   * area.
   */
  private transient FileViewerData fileViewerHandler = null;

  private int startCol = 0;
  private int numCols = 0;
  private int lineHeight = 1;
  private int lineWidth = 1;
  private int charWidth = 1;
  private transient int textOffset = 0;
  private int tabSize = 8;

  private PropertyChangeSupport pcs = null;

  /**
   * Shared by all instances, so every wrapped component gets a distinct name:
   * "FileViewerComponent0", "FileViewerComponent1", and so on.
   */
  private static int nameCounter = 0;

  /**
   * Size, font, colours and repaints all go through this component, not through this JComponent.
   */
  private Component comp;
  
  /**
   * -1 means no line is marked. Other values are compared with zero-based row numbers.
   */
  private int markedLineNumber =-1;

  /**
   * Create a new FileViewerComponent.
   */
  public FileViewerComponent(Component component) {
    // Must be assigned before setFont(), which reads metrics from comp and runs init().
    comp=component;
    comp.setName(FileViewerComponent.BASE + FileViewerComponent.nameCounter++);
    this.setFont(new Font("Monospaced", Font.PLAIN, 12 /* points */));
  }

  /**
   * Returns the provider of data
   * @return 
   */
  public FileViewerData getFileViewerHandler() {
    return this.fileViewerHandler;
  }

  /**
   * Returns the name of the input file or, if no data
   * is set, the text "&lt;no fileViewerData&gt;".
   * @return 
   */
  public String getFileName() {
    return this.fileViewerHandler == null ? "<no fileViewerData>" : this.fileViewerHandler.getFileName();
  }

  /**
   * Sets a new data model (as for all swing components)
   * 
   * @param newFileViewerData the new data provider
   */
  public void setModel(FileViewerData newFileViewerData) {
    String oldFileName = getFileName();
    FileViewerData oldFileViewerData = this.fileViewerHandler;
    if (newFileViewerData != oldFileViewerData) {
      synchronized (this) {
        this.fileViewerHandler = newFileViewerData;
        if (this.fileViewerHandler != null) {
          // Dropping the old lines makes init() start the new file at offset 0 instead of at the
          // old file's top offset.
          visibleLines = null; // a new file is opened, reset the visible lines
        }
        if ((visibleLines != null) && (visibleLines.length > 0)) {
          visibleLines[0] = null;
        }
        init();
      }

      // Events are fired outside the lock. The positions are sent with a null old value, so
      // listeners always receive them.
      if (pcs != null) {
        pcs.firePropertyChange(FILENAME, oldFileName, getFileName());
        pcs.firePropertyChange(FILE_VIEWER_DATA, oldFileViewerData, newFileViewerData);
        pcs.firePropertyChange(HORIZONTAL_POSITION, null,
            new Integer(startCol));
        pcs.firePropertyChange(VERTICAL_POSITION, null,
            new Long(position));
      }
    }
  }

  /**
   * Called whenever a size or data provider has changed.
   */
  private synchronized void init() {
    if (fileViewerHandler != null) {
      // Keeps the offset of the current top line, so a resize or font change leaves the same line
      // at the top.
      position = ((visibleLines != null) && (visibleLines.length > 0)
          && (visibleLines[0] != null)) ? visibleLines[0].getOffset() : 0;
      Dimension dimension = comp.getSize();
      lineWidth = Math.max(0, dimension.width);
      // Partial rows are dropped. For example, 300 px / 15 px = 20 rows.
      int numLines = Math.max(0, dimension.height / lineHeight);
      if (visibleLines == null) {
        visibleLines = new FileViewerLine[numLines];
      } else if (visibleLines != null && visibleLines.length != numLines && numLines > 0) {
        visibleLines = new FileViewerLine[numLines];
      }
      numCols = Math.max(0, lineWidth / charWidth);
      this.setLinesForStartOffset(position);
    }

    // Repaints even without a provider so the area gets cleared.
    comp.repaint();
  }

  /**
   * Closes the data provider of the viewer.
   */
  public synchronized void close() {
    if (fileViewerHandler != null) {
      this.fileViewerHandler.close();
      this.fileViewerHandler = null;
    }

    // The provider is null by now, so init() only repaints.
    init();
  }

  /**
   * Returns the current horizontal position (in chars).
   * @return 
   */
  public int getHorizontalPosition() {
    return startCol;
  }

  /**
   * Returns the height of a text line in pixels.
   * @return 
   */
  public int getLineHeight() {
    return lineHeight;
  }

  /**
   * Marks a line to be highlighted.
   * @param lineNumber the line to mark
   */
  public void markLine(int lineNumber) {
    this.markedLineNumber = lineNumber;
  }
  
  /**
   * return the current line number
   * @return 
   */
  public int getCurrentLineNumber() {
    return this.fileViewerHandler == null ? 0 : this.fileViewerHandler.getLineNumber(position);
  }

  /**
   * Returns the currently longest line's length.
   * @return 
   */
  private int getLongestLineLength() {
    return this.fileViewerHandler == null ? 0 : this.fileViewerHandler.getLongestLineLength();
  }

  /**
   * Returns the number of text columns.
   * 
   * @return the number of line number + max. length of a line
   */
  public int getTotalNumberOfColumns() {
    // Adds the width of the line-number column, which is digits plus 2. For example, 1234 lines
    // add 4 + 2 = 6 columns.
    return getLongestLineLength()
        + (String.valueOf(getTotalNumberOfLines()).length() + 2);
  }

  /**
   * Returns the total number of lines.
   * 
   * @return the current number of lines
   */
  public int getTotalNumberOfLines() {
    return this.fileViewerHandler == null ? 0 : this.fileViewerHandler.getTotalNumberOfLines();
  }

  /**
   * Returns the tab size (measured in characters).
   * @return 
   */
  public int getTabSize() {
    return tabSize;
  }

  /**
   * Sets the tab size (measured in characters).
   */
  public void setTabSize(int newTabSize) {
    int oldTabSize = tabSize;
    if (newTabSize != oldTabSize) {
      this.tabSize = newTabSize;
      if (pcs != null) {
        pcs.firePropertyChange(TAB_SIZE, new Integer(oldTabSize), new Integer(tabSize));
      }
      comp.repaint();
    }
  }

  /**
   * Returns the vertical scroll position in terms of the underlying file.
   * @return 
   */
  public long getVerticalPosition() {
    return position;
  }

  /**
   * Returns the number of visible columns.
   * @return 
   */
  public int getVisibleNumberOfColumns() {
    // Computed live, so it can differ from numCols until init() runs again.
    return lineWidth / charWidth;
  }

  /**
   * Returns the number of visible lines.
   * @return 
   */
  public int getVisibleNumberOfLines() {
    return visibleLines != null ? visibleLines.length : 0;
  }

  /**
   * Scrolls down about one page.
   */
  public synchronized void pageDown() {
    if ((this.fileViewerHandler != null) && (visibleLines.length > 0)) {
      // The old last line becomes the new top line and stays visible.
      int lastLineIdx = visibleLines.length - 1;
      FileViewerLine lastVisibleLine = visibleLines[lastLineIdx];
      if ((lastVisibleLine != null)
          && ((lastVisibleLine.getOffset() + lastVisibleLine.getGrossLength())
          < this.fileViewerHandler.getFileSize())) {
        this.setLinesForStartOffset(lastVisibleLine.getOffset());
        // Near the end, the page is not filled. Refilling backwards from the file end keeps the
        // last page full.
        if ((visibleLines[lastLineIdx] == null) && (position > 0)) {
          this.setLinesForEndOffset(this.fileViewerHandler.getFileSize());
        }
        comp.repaint();
      }
    }
  }

  /**
   * Scrolls up about one page.
   */
  public synchronized void pageUp() {
    if ((this.fileViewerHandler != null) && (position > 0)) {
      // The line containing the old top offset becomes the last visible line.
      this.setLinesForEndOffset(position);
      comp.repaint();
    }
  }

  /**
   * Place top of file at top of view.
   */
  public synchronized void gotoTop() {
    if ((this.fileViewerHandler != null) && (position > 0)) {
      this.setLinesForStartOffset(0);
      this.setHorizontalPosition(0);
      comp.repaint();
    }
  }

  /**
   * Place bottom of file at bottom of view.
   */
  public synchronized void gotoBottom() {
    if ((this.fileViewerHandler != null) && (visibleLines.length > 0)) {
      FileViewerLine lastVisibleLine = visibleLines[visibleLines.length - 1];
      // Does nothing when the last visible line already ends at the end of the file.
      if ((lastVisibleLine != null)
          && ((lastVisibleLine.getOffset() + lastVisibleLine.getGrossLength())
          < this.fileViewerHandler.getFileSize())) {
        this.setLinesForEndOffset(this.fileViewerHandler.getFileSize());
        comp.repaint();
      }
    }
  }

  /**
   * Scrolls down one line.
   */
  public synchronized void lineDown() {
    if ((this.fileViewerHandler != null) && (visibleLines.length > 0)) {
      int lastIdx = visibleLines.length - 1;
      FileViewerLine line = visibleLines[lastIdx];
      if (line != null) {
        long nextOffset = line.getOffset() + line.getGrossLength();
        if (nextOffset < this.fileViewerHandler.getFileSize()) {
          // Shifts the rows up by one, then reads the line after the old last line into the freed
          // slot.
          System.arraycopy(visibleLines, 1, visibleLines, 0, lastIdx);
          try {
            visibleLines[lastIdx] = fileViewerHandler.getLine(nextOffset);
            this.updatePosition();
          } catch (IOException ex) {
            Tracer.error("exception in lineDown()", ex);
          }
          comp.repaint();
        }
      }
    }
  }

  /**
   * Scrolls up one line.
   */
  public synchronized void lineUp() {
    if ((this.fileViewerHandler != null) && (position > 0)) {
      // position - 1 is the last delimiter byte of the previous line. getLine() resolves it to
      // that line's start.
      long unreadLineIdx = position - 1;
      System.arraycopy(visibleLines, 0, visibleLines, 1,
          visibleLines.length - 1);
      try {
        visibleLines[0] = this.fileViewerHandler.getLine(unreadLineIdx);
        this.updatePosition();
      } catch (IOException ex) {
        Tracer.error("exception in lineUp()", ex);
      }
      comp.repaint();
    }
  }

  /**
   * Scrolls left one char.
   */
  public void charLeft() {
    // Clamping happens in setHorizontalPosition().
    this.setHorizontalPosition(startCol - 1);
  }

  /**
   * Scrolls right one char.
   */
  public void charRight() {
    this.setHorizontalPosition(startCol + 1);
  }

  /**
   * Moves the view to a specified line.
   */
  public void gotoLine(int line) {
    if (this.fileViewerHandler != null) {
      // A negative result means the line number was not accepted. The view only repaints.
      long lineOffset = this.fileViewerHandler.getLineOffset(line);
      if (lineOffset >= 0) {
        this.setLinesForStartOffset(lineOffset);
        comp.repaint();
      } else {
        this.comp.repaint();
      }
    }
  }

  /**
   * Force repaint. 
   */
  public void refresh() {
    if (this.fileViewerHandler != null) {
      this.setLinesForStartOffset(position);
      comp.repaint();
    }
  }

  /**
   * Fills the visible lines, starting with the line that contains the given offset.
   * @param lineOffset byte offset in the file
   */
  protected void setLinesForStartOffset(long lineOffset) {
    if (this.fileViewerHandler != null) {
      long fileSize = this.fileViewerHandler.getFileSize();
      // Clamps to [0, fileSize - 1]. An empty file gives -1, which becomes 0, and every slot is
      // then set to null.
      if (lineOffset >= fileSize) {
        lineOffset = fileSize - 1;
      }
      if (lineOffset < 0) {
        lineOffset = 0;
      }

      for (int line = 0; line < visibleLines.length; line++) {
        if (lineOffset < fileSize) {
          try {
            FileViewerLine fileViewerLine = this.fileViewerHandler.getLine(lineOffset);
            visibleLines[line] = fileViewerLine;
            // The next line starts right after this line's delimiter. For example, "ab\r\n" at
            // offset 0 has gross length 4, so the next line is at 4.
            lineOffset += fileViewerLine.getGrossLength();
          } catch (IOException ex) {
            // The offset is not advanced here. The slot keeps its previous entry and the same
            // offset is read again for the next slot.
            Tracer.error("Exception in setLinesForStartOffset(lineOffset="
                + lineOffset + ")", ex);
          }
        } else {
          visibleLines[line] = null;
        }
      }
      this.updatePosition();
    }
  }

  /**
   * Fills the visible lines backwards, so that the line containing the
   * given offset becomes the last visible line.
   * @param lineOffset byte offset in the file
   */
  private void setLinesForEndOffset(long lineOffset) {
    if (this.fileViewerHandler != null) {
      long fileSize = this.fileViewerHandler.getFileSize();
      // This is the offset for the last visible row.
      if (lineOffset < 0) { // lineOffset for the endposition, NOT for the first position
        lineOffset = 0;
      }
      if (lineOffset >= fileSize) {
        lineOffset = fileSize - 1;
      }

      for (int line = visibleLines.length - 1; line >= 0; line--) {
        // The start of the file was reached with rows left over, so the view is filled from the
        // top instead of leaving empty rows above.
        if (lineOffset < 0) {
          this.setLinesForStartOffset(0);
          break;
        } else {
          try {
            FileViewerLine fileViewerLine = this.fileViewerHandler.getLine(lineOffset);
            visibleLines[line] = fileViewerLine;
            // One byte before this line's start is the last delimiter byte of the previous line.
            lineOffset = fileViewerLine.getOffset() - 1;
          } catch (IOException ex) {
            Tracer.error("exception in setLinesForEndOffset(lineOffset="
                + lineOffset + ")", ex);
          }
        }
      }
      this.updatePosition();
    }
  }

  /**
   * Sets the position to the offset of the first visible line and
   * notifies listeners if it changed.
   */
  private void updatePosition() {
    long oldPosition = position;

    // Only the update runs under the lock. The event is fired outside it.
    synchronized (this) {
      if(this.fileViewerHandler != null){
	      if ((visibleLines == null) || (visibleLines.length == 0)) {
	        position = 0;
	      } else {
	        FileViewerLine firstVisibleLine = visibleLines[0];
	        position = firstVisibleLine == null ? 0 : firstVisibleLine.getOffset();
	      }
      }else{
    	  position = 0;
      }
    }

    if ((pcs != null) && (position != oldPosition)) {
      pcs.firePropertyChange(VERTICAL_POSITION,
          new Long(oldPosition), new Long(position));
    }
  }

  /**
   * Method to set the horizontal window position.
   * @param column
   */
  public void setHorizontalPosition(int column) {
    if (this.fileViewerHandler != null) {
      if (column < 0) {
        column = 0;
      }
      // The maximum is the longest line length in bytes, so scrolling stops once that line's last
      // byte reaches the left edge.
      int maxColumn = this.getLongestLineLength();
      if (column > maxColumn) {
        column = maxColumn;
      }

      if (column != startCol) {
        Integer oldStartCol = new Integer(startCol);
        startCol = column;

        if (pcs != null) {
          pcs.firePropertyChange(HORIZONTAL_POSITION, oldStartCol, new Integer(startCol));
        }
        comp.repaint();
      }
    }
  }

  /**
   * Method to set the vertical window position.
   * @param verticalPosition
   */
  public void setVerticalPosition(long verticalPosition) {
    if ((this.fileViewerHandler != null)
        && (position != verticalPosition)) {
      this.setLinesForStartOffset(verticalPosition);
      comp.repaint();
    }
  }

  /**
   * Returns the min. size of the whole view component.
   * @return 
   */
  @Override
  public Dimension getMinimumSize() {
    // One character cell by one text row.
    return new Dimension(charWidth, lineHeight);
  }

  /**
   * Returns the preferred size of the whole view component.
   * @return 
   */
  @Override
  public Dimension getPreferredSize() {
    // 40 columns by 20 rows.
    return new Dimension(40 * charWidth, 20 * lineHeight);
  }

  /**
   * Paints directly, without clearing the background first.
   */
  @Override
  public void update(Graphics g) {
    // paintText() clears the whole area itself.
    paint(g);
  }

  /**
   * Method to set the font of the component.
   */
  @Override
  public void setFont(Font newFont) {
    // The font lives on comp, and the metrics are taken from comp as well.
    Font oldFont = comp.getFont();
    comp.setFont(newFont);
    synchronized (this) {
      FontMetrics fontMetrics = comp.getFontMetrics(newFont);
      lineHeight = fontMetrics.getHeight();
      // The width of 'W' is used as the cell width for every column, which suits the default
      // monospaced font.
      charWidth = fontMetrics.charWidth('W');
      // Baseline offset within a row: the ascent, moved up by 2 pixels.
      textOffset = fontMetrics.getAscent() - 2;
      // Line height and character width change the row and column counts, so the lines are
      // rebuilt.
      this.init();
    }
    if (pcs != null) {
      pcs.firePropertyChange(FONT, oldFont, newFont);
    }
  }

  /**
   * Method to add a new property change listener
   */
  @Override
  public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
    // Created lazily. Until a listener is added, no events are built.
    if (pcs == null) {
      pcs = new PropertyChangeSupport(this);
    }
    pcs.addPropertyChangeListener(listener);
  }

  /**
   * Method to remove a property change listener
   */
  @Override
  public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
    if (pcs != null) {
      pcs.removePropertyChangeListener(listener);
    }
  }

  /**
   * Returns the property change support, or null if no listener has been added.
   */
  public PropertyChangeSupport getPropertyChangeSupport(){
    return pcs;
  }
  
  /**
   * Overwrites setBounds().
   */
  @Override
  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    // Recomputes the rows and columns after every resize.
    this.init();
  }

  /**
   * Method to paint the component: text area.
   */
  @Override
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (this.fileViewerHandler != null) {
      this.paintText(g);
    } else {
      Dimension d = comp.getSize();
      // clear whole area
      g.setColor(comp.getBackground());
      g.fillRect(0, 0, d.width, d.height);
    }
  }

  /**
   * Draws the text to the specified graphics context.
   */
  protected void paintText(Graphics g) {
    int cols2WorkOn;
    int colPosition;
    int actualVisibleLineNumber;
    int tmpLineDataPosition;
    int lineNetLength;
    int tabFill;
    int fillIdx;
    int numberOfVisibleLines;
    byte byte2WorkOn;
    byte[] workingLineData;
    int actualLinePositionInPixels = 0;

    FileViewerLine fileViewerLine;
    // Each byte expands to at most tabSize spaces. For example, tab size 8 and a longest line of
    // 100 give 800 bytes.
    byte[] lineData = new byte[tabSize
        * this.fileViewerHandler.getLongestLineLength()];

    // clear whole area
    g.setColor(comp.getBackground());
    Dimension d = comp.getSize();
    g.fillRect(0, 0, d.width, d.height);
    g.setColor(comp.getForeground());

    int lineNumberLength = String.valueOf(this.fileViewerHandler.getTotalNumberOfLines()).length();
    // The number width is fixed by the digit count of the line total. For example, 1500 lines give
    // "%4d:", so row 12 shows as "  12:".
    String lineNumberFormat = "%" + (lineNumberLength) + "d:";
    // Pixel width of the digits plus the colon.
    int lineNumberLengthWidth = (charWidth * (1 + lineNumberLength));
    // Zero-based row of the top line, used both for numbering and for marking.
    int firstVisibleRow = this.fileViewerHandler.getLineNumber(position);
    numberOfVisibleLines = visibleLines.length;
    for (actualVisibleLineNumber = 0; actualVisibleLineNumber < numberOfVisibleLines; actualVisibleLineNumber++) {
      fileViewerLine = visibleLines[actualVisibleLineNumber];
      if (fileViewerLine != null) { // not last line and has something to print
        // set colPositon = 0
        colPosition = 0;
        workingLineData = fileViewerLine.getData();
        // reset tmpLineDataPosition = 0
        tmpLineDataPosition = 0;
        lineNetLength = fileViewerLine.getNetLength();
        // only the columns up to startCol + numCols are needed on the screen
        cols2WorkOn = (startCol + numCols);
        // just process cols2Work on
        while (tmpLineDataPosition < lineNetLength && colPosition < cols2WorkOn) {
          if ((byte2WorkOn = workingLineData[tmpLineDataPosition]) == TABULATOR) {
            // expand tab to correct offset according to tab size
            tabFill = tabSize - (colPosition % tabSize);
            for (fillIdx = 0; fillIdx < tabFill; fillIdx++) {
              lineData[colPosition++] = SPACE; // add it to whole line output
            }
          } else {
            // copy the character to display buffer if not tab
            lineData[colPosition++] = byte2WorkOn;
          }
          tmpLineDataPosition++;
        }
        // display line data to output media
        if (markedLineNumber != -1 && markedLineNumber == firstVisibleRow+actualVisibleLineNumber){
        	g.setColor(Color.blue);
        }else{
        	g.setColor(comp.getForeground());
        }
        
        // Displayed numbers are one-based.
        String lineNumberString = String.format(lineNumberFormat, (1 + firstVisibleRow + actualVisibleLineNumber));
        g.drawString(lineNumberString, 0, actualLinePositionInPixels + textOffset);
        if (colPosition > startCol) {
          // Drawing starts at startCol, with a 10 px gap after the line-number column.
          g.drawBytes(lineData, startCol, colPosition - startCol, 10 + lineNumberLengthWidth, actualLinePositionInPixels + textOffset);
        }
      }
      // Advances for empty slots too, so the rows stay on the grid.
      actualLinePositionInPixels += lineHeight;
    }
  }
}
