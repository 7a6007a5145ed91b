/*
 * Extends the read-only text file panel with two editable combo boxes that choose the segment
 * delimiter and the escape delimiter for showing an EDI file. A change in either box turns the
 * chosen text into real control characters, reloads the current file through setFilename with both
 * delimiters, and stores both values as workspace properties. setData reuses the current
 * selections, so a newly set file is shown with the delimiters already chosen. The boxes reach the
 * hosting tool bar through getToolBarComponents.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.testresults;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.FileViewerOptions;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class LargeEDITextFileXmlPanel extends LargeTextFileXmlPanel {

  public static Icon getIcon() {
    return ImageServer.getInstance().getScaledImageIcon("16x16/colored/icon_edi_16.png", 16, 16);
  }

  public static String getTooltipText() {
    return BasePanel.getLangString("XmlPanelEDI");
  }

  private static final IBISTracer Tracer = IBISTracer.getTracer(LargeEDITextFileXmlPanel.class);
  
  /**
   * Line in the look-and-feel controlShadow colour plus one empty pixel at the top, shared by both
   * delimiter boxes.
   */
  private static final Border COMBOBOX_BORDER = BorderFactory.createCompoundBorder(BorderFactory
      .createLineBorder(UIManager.getColor("controlShadow")),
      BorderFactory.createEmptyBorder(1, 0, 0, 0));

  private static final Dimension COMBOBOX_DIMENSION = new Dimension(80, 20);

  private IBISJComboBox fCmbSegmentDelimiter;

  private IBISJComboBox fCmbEscapeDelimiter;

  /**
   * super(file) loads the file before the boxes exist, so the first display uses the one-argument
   * setFilename without delimiters.
   */
  public LargeEDITextFileXmlPanel(File file) {
    super(file);
    createEscapeDelimiter();
    createSegmentDelimiter();
  }

  private void createEscapeDelimiter() {
    // The empty entry means no escape character; "\\" is one backslash and passes through
    // cleanupDelimiter unchanged.
    String[] escapeDelimiter = new String[] { "", "?", "\\"};
    fCmbEscapeDelimiter = (IBISJComboBox) IBISComponentFactory
        .createComboBox(escapeDelimiter).withName("EscapeDelimiter");
    fCmbEscapeDelimiter.setBorder(COMBOBOX_BORDER);
    fCmbEscapeDelimiter.setPreferredSize(COMBOBOX_DIMENSION);
    fCmbEscapeDelimiter.setSize(COMBOBOX_DIMENSION);
    fCmbEscapeDelimiter.setMaximumSize(COMBOBOX_DIMENSION);
    fCmbEscapeDelimiter.setMinimumSize(new Dimension(0, 0));
    fCmbEscapeDelimiter.setToolTipText(BasePanel
        .getLangString("EDIXmlPanel.Tooltip.EscapeDelimiter"));
    // Selecting "?" before the listener is attached keeps construction from triggering a reload;
    // the segment box does the same with the apostrophe.
    fCmbEscapeDelimiter.setSelectedIndex(1);
    fCmbEscapeDelimiter.setEditable(true);
    fCmbEscapeDelimiter.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.DESELECTED) {
          // empty
        }

        // A change fires DESELECTED for the old item and SELECTED for the new one, so reacting
        // only to SELECTED reloads once per change.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          escapeDelimiterChanged((String) fCmbEscapeDelimiter
              .getSelectedItem());
        }
      }
    });
  }

  private void createSegmentDelimiter() {
    // Backslash sequences are shown as literal text, e.g. "\\r\\n" is four visible characters that
    // cleanupDelimiter turns into CR LF.
    String[] segmentDelimiter = new String[] { "", "'", "\\n", "\\r\\n", ";", ":", "+",
        "\"", "|", "?", "#", "@", "^", "&", "*" };

    fCmbSegmentDelimiter = (IBISJComboBox) IBISComponentFactory
        .createComboBox(segmentDelimiter).withName("SegmentDelimiter");
    fCmbSegmentDelimiter.setBorder(COMBOBOX_BORDER);
    fCmbSegmentDelimiter.setPreferredSize(COMBOBOX_DIMENSION);
    fCmbSegmentDelimiter.setSize(COMBOBOX_DIMENSION);
    fCmbSegmentDelimiter.setMaximumSize(COMBOBOX_DIMENSION);
    fCmbSegmentDelimiter.setMinimumSize(new Dimension(0, 0));
    fCmbSegmentDelimiter.setToolTipText(BasePanel
        .getLangString("EDIXmlPanel.Tooltip.SegmentDelimiter"));
    fCmbSegmentDelimiter.setSelectedIndex(1);
    fCmbSegmentDelimiter.setEditable(true);
    fCmbSegmentDelimiter.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.DESELECTED) {
          // empty
        }

        if (e.getStateChange() == ItemEvent.SELECTED) {
          segmentDelimiterChanged((String) fCmbSegmentDelimiter
              .getSelectedItem());
        }
      }
    });
  }

  /**
   * Maps the visible texts \r\n, \n, \r and \t to the control characters they name; any other
   * text, or a value StringUtil.isSet rejects, is returned unchanged. \r and \t are absent from
   * the lists but can be typed into the editable boxes.
   */
  private String cleanupDelimiter(String delimiter) {
    if (StringUtil.isSet(delimiter)) {
      if (delimiter.equals("\\r\\n")) {
        return "\r\n";

      } else if (delimiter.equals("\\n")) {
        return "\n";

      } else if (delimiter.equals("\\r")) {
        return "\r";

      } else if (delimiter.equals("\\t")) {
        return "\t";
      }
    }

    return delimiter;
  }

  
  
  private String getSelectedEscapeDelimiter() {
	  return cleanupDelimiter((String) fCmbEscapeDelimiter.getSelectedItem());
  }
  
  private String getSelectedSegmentDelimiter() {
	  return cleanupDelimiter((String) fCmbSegmentDelimiter.getSelectedItem());
  }
  
  /**
   * Stores cleaned values, so a chosen \n is saved as a real newline rather than two characters.
   */
  private void saveProperties() {
	  WorkSpace.setProperty(FileViewerOptions.EDIEscapeCharacters, getSelectedEscapeDelimiter());
	  WorkSpace.setProperty(FileViewerOptions.EDISegmentDelimiter, getSelectedSegmentDelimiter());  
  }
  
  /**
   * The new escape value comes from the event and the segment value from its box; properties are
   * saved even if the reload failed, since updateContent only logs errors.
   */
  private void escapeDelimiterChanged(String escapeDelimiter) {
    updateContent(getFilename(), getSelectedSegmentDelimiter(), cleanupDelimiter(escapeDelimiter));
    saveProperties();
  }

  private void segmentDelimiterChanged(String segmentDelimiter) {
    updateContent(getFilename(), cleanupDelimiter(segmentDelimiter), getSelectedEscapeDelimiter());
    saveProperties();
  }

  private JComboBox getCmbEscapeDelimiter() {
    return fCmbEscapeDelimiter;
  }

  private JComboBox getCmbSegmentDelimiter() {
    return fCmbSegmentDelimiter;
  }

  
  /**
   * Separators take the segment box's current height, 20 after its setSize unless layout has
   * changed it.
   */
  public JComponent[] getToolBarComponents() {  
    List<JComponent> toolbarCompList = new Vector<JComponent>(2);

    toolbarCompList.add(getCmbSegmentDelimiter());
    toolbarCompList.add(new JToolBar.Separator(new Dimension(5, getCmbSegmentDelimiter().getHeight())));
    toolbarCompList.add(getCmbEscapeDelimiter());
    toolbarCompList.add(new JToolBar.Separator(new Dimension(5, getCmbSegmentDelimiter().getHeight())));
  
    return toolbarCompList.toArray(new JComponent[toolbarCompList.size()]);
  }

  /**
   * An IOException is logged and dropped, so callers cannot tell whether the view changed.
   */
  private void updateContent(String fileName, String segmentDelimiter, String escapeDelimiter) {
	  try {
		  setFilename(fileName, segmentDelimiter, escapeDelimiter);
	  }
	  catch (IOException e) {
		  Tracer.error("updateContent()", e);
	  }    
  }
  
  /**
   * data is taken as a file path; the inherited removeData also lands here with an empty string.
   */
  @Override
  public void setData(Object data, String mimeType) {
    updateContent(data.toString(), getSelectedSegmentDelimiter(), getSelectedEscapeDelimiter());
  }
}
