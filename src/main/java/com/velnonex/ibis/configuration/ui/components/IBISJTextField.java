/*
 * Extends a Swing text field with input validation, a mandatory-field background, hint text,
 * undo/redo and a context menu. Every insertion passes through the inner document, which checks
 * the would-be text against an optional pattern or filter and a length limit, then reports the
 * outcome to registered check listeners. The field registers itself as one of those listeners and
 * shows a one-time warning. Enabling, disabling and editability changes switch validation on or
 * off and restore or suppress the mandatory styling. The mandatory background follows the text
 * through a document listener.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.components.componentsui.HintTextFieldUI;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.I_CheckListener;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchFieldColors;
import com.velnonex.ibis.utils.IBISCheckEvent;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.TextUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class IBISJTextField extends JTextField implements I_CheckListener, I_IBISComponent, FocusListener, I_IBISMandatoryComponent
{
   
	/**
	 * A negative value means no width cap, so getMaximumSize keeps the superclass width.
	 */
	private int maxCols = -1;
	private String componentName = "";
	private String hint;
	private String warnMessage;
	/**
	 * Cleared after the first invalid check and not set back to true anywhere in this class, so
	 * the beep and warning happen at most once per field.
	 */
	private boolean show = true;
	/**
	 * Read by the document through doNotIgnoreErrors; while true, insertions skip the pattern,
	 * filter and length checks.
	 */
	private boolean ignoreErrors = false;
	private boolean isMandatory = false;
	/**
	 * Keeps the requested mandatory state so that re-enabling can restore it after disabling
	 * forced isMandatory to false.
	 */
	private boolean originalMandatory = false;

    private final transient IBISTextComponentUndoRedoSupport undoRedoSupport = new IBISTextComponentUndoRedoSupport();
    private final transient IBISTextComponentContextMenuSupport contextMenu = new IBISTextComponentContextMenuSupport();


	public IBISJTextField()
	{
		super();
		init();
	}
	
	public IBISJTextField(final int columns)
	{
		super(columns);
		init();
	}
	
	public IBISJTextField(final String text)
	{
		super(text);
		init();
	}
	
	public IBISJTextField(final String text, final int columns)
	{
		super(text, columns);
		init();
	}

	
	/**
	 * Runs once from every constructor, after the superclass has created the default document.
	 */
	private void init()
	{
		activateTextField();
		contextMenu.installPopupMenu(this);
		undoRedoSupport.installUndoRedoHandlers(this);
	}

	
	@Override
	public String getComponentName()
	{
		return componentName;
	}
	
	@Override
	public void setComponentName(final String componentName)
	{
		this.componentName = componentName;
	}
	
	@Override
	public String getName()
	{
		// An explicit Swing name wins; otherwise a path is built, e.g. parent "Dialog" and
		// component name "host" give "Dialog.host.TextField", and with no parent
		// "null.host.TextField".
		if (StringUtil.isSet(super.getName()))
			return super.getName();
		String parentName = "null";
		if (getParent() != null)
			parentName = getParent().getName();
		return parentName + "." + getComponentName() + ".TextField";
	}

	/**
	 * Invalidates only on a real change, so repeating the same value triggers no relayout.
	 */
	public void setMaxColumns(final int columns)
	{
		int oldVal = maxCols;
		if (columns != oldVal)
		{
			maxCols = columns;
			invalidate();
		}
	} // end of setMaxColumns

	/**
	 * The height is always pinned to the preferred height so layouts don't stretch the field
	 * vertically. With a cap, e.g. maxCols 10, column width 7 and insets 2 and 2, the maximum
	 * width is 74.
	 */
	@Override
	public Dimension getMaximumSize()
	{
		Dimension preferredSize = getPreferredSize();
		if (maxCols < 0)
		{
			Dimension size = super.getMaximumSize();
			size.height = preferredSize.height;
			return size;
		}
		Insets insets = getInsets();
		preferredSize.width = maxCols * getColumnWidth() + insets.left + insets.right;
		return preferredSize;
	} // end of getMaximumSize
	

	/**
	 * Validation follows the enabled flag. Mandatory styling is switched off while disabled, and
	 * restored from originalMandatory only when the field is also editable. The field is activated
	 * before the mandatory styling so that the mandatory background can replace the default one.
	 */
	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		ignoreErrors = !enabled;
		if (enabled && isEditable())
		{
			activateTextField();
			setAndStyleMandatory(originalMandatory);
		}
		else
		{
			deactivateTextField();
			setAndStyleMandatory(false);
		}
	} // end of setEnabled
	
	
	/**
	 * Unlike setEnabled, this leaves the mandatory state as it is.
	 */
	@Override
	public void setEditable(final boolean editable)
	{
		super.setEditable(editable);
		ignoreErrors = !editable;
		if (isEnabled() && editable)
		{
			activateTextField();
		}
		else
		{
			deactivateTextField();
		}
	} // end of setEditable
	

    /**
     * The field is made non-opaque so the parent shows through.
     */
    protected void deactivateTextField()
    {
        setBackground(new Color(0, 0, 0, 128));
        setOpaque(false);
    }
    
    
    protected void activateTextField()
    {
        setBackground(Colors.backgroundColor);
        setOpaque(true);
    }
	
    
    boolean doNotIgnoreErrors()
    {
        return !ignoreErrors;
    }
	
    
    public void setFilter(final String pattern, final String warnMessage)
    {
        setFilter(pattern, warnMessage, false);
    } // end of setFilter
    
    
    /**
     * With testPositive false, text that matches the pattern is rejected; with true, text must
     * match to be inserted. The cast requires the document created by createDefaultModel, and each
     * call adds this field as a check listener again.
     */
    public void setFilter(final String pattern, final String warnMessage, final boolean testPositive)
    {
        this.warnMessage = warnMessage;
        ((PregValidDocument)getDocument()).setPositive(testPositive);
        ((PregValidDocument)getDocument()).setPreg(pattern);
        ((PregValidDocument)getDocument()).addCheckListener(this);
    } // end of setFilter
    
    
    /**
     * The filter's own message becomes the warning text shown on a failed check.
     */
    public void setFilter(final Filter filter, final boolean testPositive)
    {
        this.warnMessage = filter.getMessage();
        ((PregValidDocument)getDocument()).setPositive(testPositive);
        ((PregValidDocument)getDocument()).setFilter(filter);
        ((PregValidDocument)getDocument()).addCheckListener(this);
    } // end of setFilter
    
    
    /**
     * Removing the listener before adding it keeps it from being registered twice when the flag is
     * set to false repeatedly.
     */
    public void setAllowWhitespaces(final boolean value)
    {
        ((PregValidDocument)getDocument()).setAllowWhitespaces(value);
        if (!value)
        {
        	removeFocusListener(whitespacesNotAllowedFocusListener);
            addFocusListener(whitespacesNotAllowedFocusListener);
        }
        else
        {
        	removeFocusListener(whitespacesNotAllowedFocusListener);
        }
    }
    
    
    public void setMaxChars(final int maxChars)
    {
        ((PregValidDocument)getDocument()).setMaxChars(maxChars);
    }
    
    
    /**
     * A null number becomes the text "null", because String.valueOf(Object) is chosen.
     */
    public void setText(final Number num)
    {
        setText(String.valueOf(num));
    }
    
    
    /**
     * isValid is compared with the testPositive flag, so a filter can either whitelist or
     * blacklist text.
     */
    public interface Filter
    {
        public boolean isValid(final String text);
        public String getMessage();
    }
    
    
    /**
     * Inner, non-static class, because it reads the owning field's ignoreErrors state on every
     * insertion.
     */
    class PregValidDocument extends PlainDocument
    {
    	private final ArrayList<I_CheckListener> checkListeners = new ArrayList<>();
        private transient Filter myFilter = null;
        private String myPreg = null;
        private boolean myPositive = false;
        private boolean insertCheck = true;
        private boolean allowWhitespaces = true;
        private int maxChars = -1;
        
        @Override
        public void insertString(final int offs, final String str, final AttributeSet a) throws BadLocationException
        {
            // Only a lone space typed at offset 0 is dropped when whitespace is not allowed, and
            // that case sends no check event. A space elsewhere, or one inside a pasted string, is
            // let through.
            if (allowWhitespaces || offs != 0 || !str.equals(" "))
            {
                boolean insert = true;
	            if (doNotIgnoreErrors())
	            {
	    			// Builds the text as it would look after the insertion, so the checks judge
	    			// the whole result rather than only the inserted piece.
	    			StringBuilder builder = new StringBuilder(getText(0, getLength()));
	                builder.replace(offs, offs, str);
	                
	                if (myPreg != null)
	                    insert = insertCheck = (IBISRegExp.match(myPreg, builder.toString()) == myPositive);
	                
	                // When both a pattern and a filter are set, the filter result overrides the
	                // pattern result.
	                if (myFilter != null)
	                    insert = insertCheck = myFilter.isValid(builder.toString()) == myPositive;
	                
	                // The limit compares current length plus inserted length with maxChars, e.g.
	                // "abc" into a 2-character text passes with maxChars 5. It does not change
	                // insertCheck, so an over-long insertion produces no warning.
	                if (insert  &&  maxChars >= 1)
	                {
	                    insert = getLength() + str.length() <= maxChars;
	                }
	            }
                
                if (insert)
	                super.insertString(offs, str, a);
	    		
	            // Listeners are told after every attempt, accepted or not. They receive
	            // insertCheck, the most recent pattern or filter result.
	            notifyCheckPerformed();
            }
        }
        
        
        protected void notifyCheckPerformed()
        {
            IBISCheckEvent event = new IBISCheckEvent(this, insertCheck);
            List<I_CheckListener> l;
            // Copying the list under the same lock as addCheckListener lets listeners be added
            // during dispatch without a concurrent modification error.
            synchronized(this) {
                l = (List<I_CheckListener>) checkListeners.clone();
            }
            for (I_CheckListener listener : l)
            {
            	listener.checkPerformed(event);
            }
        } // end of notifyCheckPerformed
        
        
        public synchronized void addCheckListener(final I_CheckListener l)
        {
            checkListeners.add(l);
        }
        
        
        public void setPreg(final String preg)
        {
            myPreg = preg;
        } // end of setPreg
        
        
        public void setFilter(final Filter filter)
        {
            myFilter = filter;
        } // end of setFilter
        
        
        public void setPositive(final boolean positive)
        {
            myPositive = positive;
        } // end of setPositive
        
        
        public void setAllowWhitespaces(final boolean value)
        {
            allowWhitespaces = value;
        } // end of setAllowWhitespaces

        
        public void setMaxChars(final int maxChars)
        {
            this.maxChars = maxChars;
        } // end of setMaxChars
        
    }


    /**
     * Only the first invalid event beeps and shows the warning. The warning is attached to the
     * top-level frame when one is found, and shown without a parent otherwise.
     */
    @Override
    public void checkPerformed(final IBISCheckEvent event)
    {
        boolean validEvent = event.isValid();
		if (show && !validEvent)
		{
		    Toolkit.getDefaultToolkit().beep();
		    show = false;
			Frame parentFrame = ComponentUtils.getTopParentFrame(this);
			if (parentFrame != null)
				IBISMessage.getInstance().showWarning(parentFrame, warnMessage);
			else
				IBISMessage.getInstance().showWarning(warnMessage);
			return;
		}
    } // end of checkPerformed

    
    @Override
    public boolean isMandatory()
    {
        return isMandatory;
    } // end of isMandatory
    

    /**
     * While disabled, the field is styled as not mandatory, but the request is kept for
     * setEnabled(true).
     */
    @Override
    public void setMandatory(final boolean isMandatory)
    {
    	originalMandatory = isMandatory;
    	if (isEnabled())
    	{
    		setAndStyleMandatory(isMandatory);
    	}
    	else
    	{
    		setAndStyleMandatory(false);
    	}
    } // end of setMandatory
    
    
    /**
     * Removing the listener before adding it prevents duplicate registration on repeated calls.
     */
    private void setAndStyleMandatory(final boolean isMandatory)
    {
        this.isMandatory = isMandatory;
        if (getDocument() != null)
        {
	        if (isMandatory())
	        {
	        	getDocument().removeDocumentListener(mandatoryStyleDocumentListener);
	        	getDocument().addDocumentListener(mandatoryStyleDocumentListener);
	        }
	        else
	        {
	        	getDocument().removeDocumentListener(mandatoryStyleDocumentListener);
	        }
        }
        styleMandatory();
    } // end of setAndStyleMandatory


	/**
	 * The mandatory background appears only while the field is mandatory and its text is not set.
	 * Any other state gets the default background.
	 */
	private void styleMandatory()
	{
		if (isMandatory() && StringUtil.isNotSet(getText()))
        {
            setBackground(WorkSpace.getColorProperty(WorkbenchFieldColors.MandatoryFieldBackground));
        }
        else
        {
            setBackground(Colors.backgroundColor);
        }
	}
	
	
	/**
	 * Trims on permanent focus loss only, not on temporary loss. Because setText replaces the
	 * document content, the trimmed text goes through insertString again.
	 */
	private final transient FocusListener whitespacesNotAllowedFocusListener = new FocusListener()
	{
		@Override
		public void focusLost(FocusEvent event)
		{
			if (!event.isTemporary())
			{
				setText(getText().trim());
				if (isMandatory())
					styleMandatory();
			}
		}
		@Override
		public void focusGained(FocusEvent event)
		{
			// Nothing to do
		}
	};


	/**
	 * Restyles after every edit, so the mandatory background turns on and off as the field becomes
	 * empty or filled.
	 */
	private final transient DocumentListener mandatoryStyleDocumentListener = new DocumentListener()
	{
		@Override
		public void removeUpdate(DocumentEvent e)
		{
			styleMandatory();
		}
		@Override
		public void insertUpdate(DocumentEvent e)
		{
			styleMandatory();
		}
		@Override
		public void changedUpdate(DocumentEvent e)
		{
			styleMandatory();
		}
	};
	
    
    /**
     * Installs a fresh hint UI on each call, replacing whatever UI was set before.
     */
    public void setHint(final String hint)
    {
        this.hint = hint;
        setUI(new HintTextFieldUI(hint, false));
    }
    
    /**
     * Reads the hint from the installed UI, so it returns "" once any other UI has replaced the
     * hint UI.
     */
    public String getHint()
    {
        TextUI textUI = getUI();
        if (textUI instanceof HintTextFieldUI)
        {
            return ((HintTextFieldUI)textUI).getHint();
        }
        return "";
    }   

    
    /**
     * Supplies the validating document that every setFilter, setAllowWhitespaces and setMaxChars
     * call casts to.
     */
    @Override
    protected Document createDefaultModel()
    {
        return new PregValidDocument();
    }


    @Override
    public void focusGained(final FocusEvent e)
    {
        if (getText().isEmpty() && isEnabled())
        {
            super.setText("");
        }
    }


    @Override
    public void focusLost(final FocusEvent e)
    {
        // Reinstalls the hint UI when the field is left empty, using the hint last passed to
        // setHint.
        if (getText().isEmpty())
        {
            setHint(hint);
        }
    }
	
	
} // end of class IBISJTextField
