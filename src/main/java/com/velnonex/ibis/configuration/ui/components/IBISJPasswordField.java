/*
 * Password field with an '*' echo, undo/redo, a popup menu and a caps lock indicator driven once
 * per second through setCapsLockIndication. The indicator swaps an icon: setIcon re-applies the
 * remembered original border, setBorder widens its left side by the icon, and paintComponent draws
 * the icon into that gap. A mandatory field listens to its document and shows the configured
 * mandatory background while empty and the default background once it has text.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.components.componentsui.HintPasswordFieldUI;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchFieldColors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPasswordField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.TextUI;
import javax.swing.text.Document;

/**
 * 
 * Wrapper around the JPasswordfield with special
 * features like Capslock warning and mandatory handling.
 * 
 */
public class IBISJPasswordField extends JPasswordField implements I_IBISComponent, FocusListener,
        I_IBISMandatoryComponent {
    
    private final transient IBISTextComponentUndoRedoSupport undoRedoSupport = new IBISTextComponentUndoRedoSupport();

    private final transient IBISJPasswordFieldCapsLockIndicator capsLockIndicator = new IBISJPasswordFieldCapsLockIndicator();
    private final transient IBISJPasswordFieldContextMenuSupport contextMenuSupport = new IBISJPasswordFieldContextMenuSupport();
    
    
    /**
     * The max columns show in this component
     */
    private int maxColumns = -1;
    
    private String componentName = "";

    /**
     * Last hint passed to setHint; focusLost reinstalls it while the field is empty.
     */
    private String hintText;
    
    private boolean isMandatory = false;
    
    private boolean capsLockIndicatorEnabled = false;
    private transient Icon icon;
    /**
     * Border as supplied by the caller or look and feel, kept so the icon margin can be added or
     * removed without stacking margins.
     */
    private transient Border originalBorder;
    /**
     * Border actually installed, either originalBorder alone or compounded with the icon margin;
     * paintComponent reads its top inset.
     */
    private transient Border border;
    
    private static final int ICON_SPACING = 5;

    public IBISJPasswordField() {
        this("", 0);
    }

    public IBISJPasswordField(String text) {
        this(text, 0);
    }

    public IBISJPasswordField(int columns) {
        this("", columns);
    }

    public IBISJPasswordField(String text, int columns) {
        super(text, columns);
        this.init();
    }

    public IBISJPasswordField(Document doc, String txt, int columns) {
        super(doc, txt, columns);
        this.init();
    }

    private void init() {
        this.setEchoChar('*');
        undoRedoSupport.installUndoRedoHandlers(this);
        contextMenuSupport.installPopupMenu(this);
        capsLockIndicator.installCapsLockHandler(this);
        //allow the cut and copy actions
        putClientProperty("JPasswordField.cutCopyAllowed", Boolean.TRUE);
    }
    
    @Override
    public String getComponentName() {
        return componentName;
    }
    
    @Override
    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }
    
    @Override
    public String getName() {
        if(StringUtil.isSet(super.getName()))
            return super.getName();
        String parentName = "null";
        if(this.getParent() != null) {
            parentName = this.getParent().getName();
        }
        return parentName + "." + getComponentName() + ".PasswordField";
    }
    
    public void setMaxColumns(int columns) {
        int oldVal = maxColumns;
        // Only a real change invalidates, so repeating the same value triggers no relayout.
        if(columns != oldVal) {
            maxColumns = columns;
            this.invalidate();
        }
    }
    
    @Override
    public Dimension getMaximumSize() {
        Dimension pref = this.getPreferredSize();
        // A negative limit, the default -1, leaves width to the superclass but pins height to the
        // preferred height, so layouts never stretch the field vertically.
        if(maxColumns < 0) {
            Dimension max = super.getMaximumSize();
            max.height = pref.height;
            return max;
        }
        // With a limit, width is columns times the 'm' width, e.g. 10 columns at 9 pixels give 90
        // pixels.
        pref.width = maxColumns * getColumnWidth();
        return pref;
    }
    
    @Override
    protected int getColumnWidth() {
        // Measures with the look and feel's TextField.font rather than this field's own font, so
        // changing the field's font leaves column widths unchanged.
        FontMetrics metrics = this.getFontMetrics(UIManager
                .getFont("TextField.font"));
        return metrics.charWidth('m');
    }
    
    public void setHint(String hint) {
        this.hintText = hint;
        // A new UI instance is installed on every call, replacing the current delegate.
        this.setUI(new HintPasswordFieldUI(hint, false));
    }
    
    public void setDefaultHint() {
    	String hint = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";
    	this.setHint(hint);
    }
    
    public String getHint() {
        TextUI ui = this.getUI();
        // Returns "" whenever the installed UI is not a hint UI.
        if( ui instanceof HintPasswordFieldUI ){
        	return ((HintPasswordFieldUI) ui).getHint();
        }
        return "";
    }
    

	@Override
	public void focusGained(FocusEvent e) {
		if(this.getPassword().length == 0) {
	        if(isEnabled()) {
	            super.setText("");
	        }
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
		if(this.getPassword().length == 0) {
	        this.setHint(hintText);
		}
	}
	
	public boolean isMandatory() {
        return isMandatory;
    }
    
    
    public void setMandatory(boolean isMandatory) {
        this.isMandatory = isMandatory;
        if (isMandatory) {
            // Removing first keeps repeated setMandatory(true) calls from registering the listener
            // twice.
            this.getDocument().removeDocumentListener(mandatoryStyleDocumentListener);
            this.getDocument().addDocumentListener(mandatoryStyleDocumentListener);
        } else {
            this.getDocument().removeDocumentListener(mandatoryStyleDocumentListener);
        }

        // Applies the style at once instead of waiting for the next edit.
        styleMandatory();
    }
    
    
    private void styleMandatory() {
        // A password with no characters counts as unset, so a mandatory empty field gets the
        // mandatory background.
        if(isMandatory() && StringUtil.isNotSet(new String(this.getPassword()))){
            this.setBackground(WorkSpace.getColorProperty(WorkbenchFieldColors.MandatoryFieldBackground));
        } else {
            // The default background comes from a freshly built field, matching what the look and
            // feel gives an unstyled instance.
            IBISJPasswordField defaultField = new IBISJPasswordField();
            // the throwaway field must not keep its caps lock timer running
            defaultField.capsLockIndicator.uninstallCapLockHandler(defaultField);
            this.setBackground(defaultField.getBackground());
        }
    }
    
    /**
     * Every kind of document change re-evaluates the background, so typing the first character or
     * deleting the last one switches it.
     */
    private final transient DocumentListener mandatoryStyleDocumentListener = new DocumentListener() {
		
		@Override
		public void removeUpdate(DocumentEvent e) {
			styleMandatory();
		}
		
		@Override
		public void insertUpdate(DocumentEvent e) {
			styleMandatory();
			
		}
		
		@Override
		public void changedUpdate(DocumentEvent e) {
			styleMandatory();
		}
	};
    
    
    
	/**
	 * Disable cut.
	 */
	@Override
    public void cut() {
    }
	
	/**
	 * Disable copy.
	 */
    @Override
    public void copy() {
    }
    
    
    /**
     * Called by the caps lock timer; invalidate and repaint make the changed border and icon show.
     */
    void setCapsLockIndication(boolean enabled){
    	
    	capsLockIndicatorEnabled = enabled;
    	
        if (enabled) {
            showCapsLockIndicatorIcon();
        } else {
            hideCapsLockIndicatorIcon();
        }
        this.invalidate();
        this.repaint();
    }
    
    public boolean isCapsLockIndicatorOn(){
    	return capsLockIndicatorEnabled;
    }
    
    
    private void showCapsLockIndicatorIcon(){
    	setIcon(ImageServer.getInstance().getImageIcon(IconConstants.RULE_ARROW_UP) );
    }
    
    private void hideCapsLockIndicatorIcon(){
    	setIcon(null);
    }
    
    
    /**
     * Always store the actual border of the component
     * and substitute it with an composite border. This
     * allows to resume the original border later on.
     */
    @Override
    public void setBorder(Border border) {
    	// Stored before wrapping so resetBorder rebuilds from the caller's border, not from an
    	// already compounded one.
    	originalBorder = border;
        if (icon == null) {
            this.border = border;
        } else {
            // The left margin is icon width plus spacing, e.g. a 16-pixel icon leaves a 21-pixel
            // gap before the text.
            Border margin = BorderFactory.createEmptyBorder(0, icon.getIconWidth() + ICON_SPACING, 0, 0);
            this.border = BorderFactory.createCompoundBorder(border, margin);
        }
        super.setBorder(this.border);
    }
    
    
    
	/* (non-Javadoc)
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
		
        if(icon != null) {
            // Draws at x = ICON_SPACING inside the margin, aligned with the installed border's top
            // inset.
            int y = border.getBorderInsets(this).top;
            icon.paintIcon(this, graphics, ICON_SPACING, y);
        }
    }
	


    private void setIcon(Icon icon) {
        this.icon = icon;
        // Re-applying the original border adds or removes the icon margin to match the new icon.
        resetBorder();
    }
    
    
    
    private void resetBorder() {
        setBorder(originalBorder);
    }
    
    
}
