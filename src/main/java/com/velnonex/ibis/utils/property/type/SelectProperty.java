package com.velnonex.ibis.utils.property.type;

/**
 * property for selection lists
 * 
 * the values in the backing list need to be mapped to a string, which can be
 * selected. additionally you can specify *one* initially selected value
 * 
 */
public class SelectProperty extends IBISProperty {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty model, so getValue and getStringValue work before any value is set.
     */
    private SelectPropertyModel model = new SelectPropertyModel();

    /**
     * default constructor.
     */
    public SelectProperty() {
        this.setType(SelectProperty.class);
    }

    /**
     * @param propertyName
     *            the name for the new property
     */
    public SelectProperty(String propertyName) {
        this();
        setName(propertyName);
    }

    /**
     * @param propertyName
     *            the name for the new property
     * @param value
     *            the value for the new property
     */
    public SelectProperty(String propertyName, SelectPropertyModel value) {
        this(propertyName);
        // A null model keeps the empty default model.
        if (value != null)
            setValue(value);
    }

    /**
     * @param propertyName
     *            the name for the new property
     * @param value
     *            the value for the new property
     * @param displayName
     *            the name to display for the new property
     */
    public SelectProperty(String propertyName, SelectPropertyModel value, String displayName) {
        this(propertyName, value);
        setDisplayName(displayName);
    }

    /**
     * @param propertyName
     *            the name for the new property
     * @param value
     *            the value for the new property
     * @param displayName
     *            the name to display for the new property
     * @param description
     *            description for the new property
     */
    public SelectProperty(String propertyName, SelectPropertyModel value, String displayName,
            String description) {
        this(propertyName, value, displayName);
        setShortDescription(description);
    }

    /**
     * @param propertyName
     *            the name for the new property
     * @param displayName
     *            the name to display for the new property
     * @param description
     *            description for the new property
     */
    public SelectProperty(String propertyName, String displayName, String description) {
        this(propertyName);
        setDisplayName(displayName);
        setShortDescription(description);
    }

    /**
     * @return the {@link SelectPropertyModel} holding actual information
     */
    public SelectPropertyModel getModel() {
        return model;
    }

    public void setModel(SelectPropertyModel newModel) {
        // No null check. A null model makes getStringValue and copy throw NullPointerException.
        model = newModel;
    }

    @Override
    public SelectProperty copy() {
        if (!this.getClass().equals(SelectProperty.class))
            return (SelectProperty) super.copy();

        // Copies the model so the two properties never share selection state.
        SelectProperty copy = new SelectProperty(getName(), model.copy());
        copy.adoptPropertyDataExceptNameAndValue(this, false);
        return copy;
    }

    @Override
    public void setValue(Object value) {
        // A new model always replaces the old one, but a change event fires only if the selected
        // key differs. A String updates the current model in place and fires only on a real
        // change. At that point oldModel and model are the same object, so listeners see the new
        // selection on both sides. Null and other types go to setValueFromElement.
        SelectPropertyModel oldModel = this.model;
        if (value instanceof SelectPropertyModel) {
            // set new model value
            model = (SelectPropertyModel) value;
            if (!equals(oldModel.getSelectedItem(), model.getSelectedItem())) {
                firePropertyChange(oldModel, model);
            }
        } else if (value instanceof String) {
            // set selected value to string object
            if (!equals(oldModel.getSelectedItem(), (String) value)) {
                model.setSelectedItem((String) value);
                firePropertyChange(oldModel, model);
            }
        } else
            setValueFromElement(value);
    }

    /**
     * Null-safe string comparison: two nulls count as equal.
     */
    private boolean equals(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return true;
        } else if ((s1 != null && s2 == null) || (s1 == null && s2 != null)) {
            return false;
        } else {
            return s1.equals(s2);
        }
    }

    @Override
    public Object getValue() {
        return getModel();
    }

    @Override
    protected void setValueFromElementText(String elementText) throws IllegalValueException {
        // Serialized text is the selected key, so it is restored through the String branch of
        // setValue.
        setValue(elementText);
    }

    @Override
    public String getStringValue() {
        return model.getSelectedItem();
    }

    public void setSelectedItem(String item) {
        // Changes the selection directly, with no change event and no check against the items.
        model.setSelectedItem(item);
    }

    public void addItem(String item, String displayName) {
        model.addItem(item, displayName);
    }

    public void addItem(String item) {
        model.addItem(item);
    }

    public String[] getItems() {
        return model.getItems();
    }

}
