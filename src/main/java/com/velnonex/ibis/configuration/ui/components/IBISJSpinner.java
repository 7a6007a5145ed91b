package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.utils.StringUtil;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

/**
 * Extends a {@link JSpinner} by name and styling capabilities.
 */
public class IBISJSpinner extends JSpinner implements I_IBISComponent {

    private String componentName = "";

    public IBISJSpinner() {
        super();
    }

    public IBISJSpinner(SpinnerModel model) {
        super(model);
    }

    /**
     * Set the value of this IBISJSpinner with bounds checking against the
     * minimum and maximum values of the underlying spinner model.
     *
     * @param value value to set
     * @throws IllegalArgumentException if minimum/maximum constraints are violated
     * @throws UnsupportedOperationException if underlying model is not a
     * SpinnerNumberModel
     */
    public void setValueWithBoundsChecking(Double value) {
        setValueWithBoundsChecking(value, false);
    }

    /**
     * Set the value of this IBISJSpinner with bounds checking against the
     * minimum and maximum values of the underlying spinner model.
     *
     * @param value value to set
     * @param obeyStepSize use stepsize-check in addition to the bounds check
     *
     * @throws IllegalArgumentException if minimum/maximum/stepSize constraints
     * are violated
     * @throws UnsupportedOperationException if underlying model is not a
     * SpinnerNumberModel
     */
    public void setValueWithBoundsChecking(Double value, boolean obeyStepSize)
        throws UnsupportedOperationException, IllegalArgumentException {
        // Bounds are checked before the step size, and both before the model is touched, so a
        // rejected value leaves the current value unchanged.
        checkBounds(value);
        if (obeyStepSize) {
            checkStepSize(value);
        }
        getModel().setValue(value);
    }

    /**
     * Special helper method for double numbers
     *
     * @param value
     * @throws UnsupportedOperationException
     * @throws IllegalArgumentException
     */
    protected void checkStepSize(Double value)
        throws UnsupportedOperationException, IllegalArgumentException {

        if (!(getModel() instanceof SpinnerNumberModel)) {
            throw new UnsupportedOperationException(
                "Spinner model has to be of type SpinnerNumberModel");
        }

        Number stepSize = ((SpinnerNumberModel) getModel()).getStepSize();
        // Both numbers are scaled to six decimal places and cut to long before the remainder test.
        // For example, value 2.5 with step 0.5 gives 2500000 % 500000 = 0 and passes. The value
        // must be a multiple of the step counted from zero, not from the minimum. A step below
        // 0.000001 scales to 0, and the long remainder then throws ArithmeticException.
        int accuracy = 1000000; //consider 6 decimal places
        if ((long) (value.doubleValue()*accuracy) % (long) (stepSize.doubleValue()*accuracy) != 0) {
            throw new IllegalArgumentException(
                "Value doesn't match stepSize");
        }
    }

    /**
     * Special helper method for double numbers
     *
     * @param value
     * @throws UnsupportedOperationException
     * @throws IllegalArgumentException
     */
    protected void checkBounds(Double value)
        throws UnsupportedOperationException, IllegalArgumentException {
        // The upcast to Number sends the call to the shared private check instead of back into
        // this overload.
        checkBounds((Number) value);
    }


    /**
     * Set the value of this IBISJSpinner with bounds checking against the
     * minimum and maximum values of the underlying spinner model.
     *
     * @param value value to set
     * @throws IllegalArgumentException if minimum/maximum constraints are violated
     * @throws UnsupportedOperationException if underlying model is not a
     * SpinnerNumberModel
     */
    public void setValueWithBoundsChecking(Integer value) {
        setValueWithBoundsChecking(value, false);
    }

    /**
     * Set the value of this IBISJSpinner with bounds checking against the
     * minimum and maximum values of the underlying spinner model.
     *
     * @param value value to set
     * @param obeyStepSize use stepsize-check in addition to the bounds check
     *
     * @throws IllegalArgumentException if minimum/maximum/stepSize constraints
     * are violated
     * @throws UnsupportedOperationException if underlying model is not a
     * SpinnerNumberModel
     */
    public void setValueWithBoundsChecking(Integer value, boolean obeyStepSize)
        throws UnsupportedOperationException, IllegalArgumentException {
        checkBounds(value);
        if (obeyStepSize) {
            checkStepSize(value);
        }
        getModel().setValue(value);
    }

    protected void checkBounds(Integer value)
        throws UnsupportedOperationException, IllegalArgumentException {
        // The upcast to Number sends the call to the shared private check instead of back into
        // this overload.
        checkBounds((Number) value);
    }

    /**
     * The minimum and maximum must be the same Number type as the value, since comparing, say, an
     * Integer minimum with a Double value throws ClassCastException. A null minimum or maximum
     * leaves that side open. Both bounds are inclusive.
     */
    private void checkBounds(Number number) {
        if (getModel() instanceof SpinnerNumberModel) {
            SpinnerNumberModel model =
                (SpinnerNumberModel) getModel();
            @SuppressWarnings("unchecked")
			Comparable<Number> min =
                (Comparable<Number>) model.getMinimum();
            @SuppressWarnings("unchecked")
			Comparable<Number> max =
                (Comparable<Number>) model.getMaximum();

            if (min != null && min.compareTo(number) > 0) {
              throw (new IllegalArgumentException(
                  "Value is lower than minimum!"));
            } else if (max != null && max.compareTo(number) < 0) {
              throw (new IllegalArgumentException(
                  "Value is greater than maximum!"));
            }
        } else {
          throw new UnsupportedOperationException(
              "Spinner model has to be of type SpinnerNumberModel");
        }
    }

    protected void checkStepSize(Integer value) {

        if (!(getModel() instanceof SpinnerNumberModel)) {
            throw new UnsupportedOperationException(
                "Spinner model has to be of type SpinnerNumberModel");
        }

        Number stepSize = ((SpinnerNumberModel) getModel()).getStepSize();

        // The Integer is widened to long. It must be a whole multiple of the step counted from
        // zero: 15 with step 5 passes, 12 fails. A step of 0 throws ArithmeticException.
        if (value % stepSize.longValue() != 0) {
            throw new IllegalArgumentException(
                "value doesn't match stepSize"
            );
        }
    }

  /** Disables automatic digit-grouping.
   * The default Formatter applies a digit-group-separator for large numbers
   * by default. This can be disabled by classes using the Spinner. */
  public void disableDigitGrouping() {
	  // This replaces the current editor. The pattern "#" also shows no fraction digits, so double
	  // values are displayed as whole numbers.
	  this.setEditor(new NumberEditor(this, "#"));
  }

    @Override
    public String getComponentName() {
        return this.componentName;
    }

    @Override
    public void setComponentName(String name) {
        this.componentName = name;
    }

    @Override
    public String getName() {
        // An explicit name wins. Otherwise the name is parent name, component name and "Spinner",
        // with "null" when there is no parent.
        if( StringUtil.isSet(super.getName())) return super.getName();
            
        String parentName = "null";
        if (getParent() != null)
        {
          parentName = getParent().getName();
        }
        return parentName + "." + this.getComponentName() + ".Spinner";
      }

}
