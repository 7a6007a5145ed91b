/*
 * Combo box for choosing a diff algorithm mode, with a renderer that shows each mode as readable
 * text instead of its enum name.
 */
package com.velnonex.ibis.configuration.workflowtool.diff;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class DiffAlgorithmModeComboBox extends JComboBox {
  private static class AlgoListCellRenderer extends DefaultListCellRenderer{

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
     */
    @Override
    public Component getListCellRendererComponent(JList theList, Object theValue, int theIndex, boolean theIsSelected,
        boolean theCellHasFocus) {
      Component comp = super.getListCellRendererComponent(theList, theValue, theIndex, theIsSelected, theCellHasFocus);
      // Values that are not modes, including null, keep the default text from the superclass.
      if ( !(theValue instanceof DiffNode.DiffAlgorithmMode)) {
        return comp;
      }
      // Any mode other than Unsorted and StepByStep is shown as "Cost-based", so a newly added
      // mode would also show with that label.
      if(((DiffNode.DiffAlgorithmMode)theValue).equals(DiffNode.DiffAlgorithmMode.Unsorted)) {
        // setText changes this renderer, which is the same component the superclass returned as
        // comp.
        setText("Unsorted");
      } else if(((DiffNode.DiffAlgorithmMode)theValue).equals(DiffNode.DiffAlgorithmMode.StepByStep)){
        setText("Step by step");
      }
      else {
        setText("Cost-based");
      }
      return comp;
    }


  }

  /**
   * Generated serial version UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Standard constructor.
   * @param theAlgoModes The algorithm modes.
   * 
   * @category Constructor
   */
  public DiffAlgorithmModeComboBox(DiffNode.DiffAlgorithmMode[] theAlgoModes) {
    super(theAlgoModes);
    // The renderer is set on each new box, so every instance shows the readable labels.
    this.setRenderer(new AlgoListCellRenderer());
  }
}
