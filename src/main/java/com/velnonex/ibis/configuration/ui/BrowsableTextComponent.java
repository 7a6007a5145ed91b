/*
 * Wraps a text component and a small "..." button in one bordered panel, with the text in the
 * center and the button on the east. Every constructor ends in init, which moves the text field
 * border onto the panel, adds a multi-line tooltip listener for text areas, and builds the button
 * around the given action. The tooltip-only constructor supplies its own action that calls
 * browseButtonActionPerformed, an empty hook a subclass overrides. setEditable and setEnabled
 * forward to both children so they stay in step.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class BrowsableTextComponent extends IBISJPanel
{
  private JTextComponent textComponent;
  private BrowseButton browseButton;

  public BrowsableTextComponent(final JTextComponent textComponent, final Action buttonAction)
  {
    // A null tooltip reaches init unchanged, so the button gets no tooltip.
    this(textComponent, null, buttonAction);
  }
  
  public BrowsableTextComponent(final JTextComponent textComponent, final String buttonTooltip, final Action buttonAction)
  {
    super(new BorderLayout());
    init(textComponent, buttonTooltip, buttonAction);
  }
  
  public BrowsableTextComponent(final JTextComponent textComponent, final String buttonTooltip)
  {
    super(new BorderLayout());
    // Clicks are routed to browseButtonActionPerformed, so a subclass overriding that method
    // handles the button without passing its own Action; the hook runs only on a click, never
    // during construction.
    final AbstractToolsetAction buttonAction = new AbstractToolsetAction() {
      @Override
      public void perform(final ActionEvent event) throws VelnonexException
      {
        browseButtonActionPerformed();
      }
    };
    init(textComponent, buttonTooltip, buttonAction);
  }

  private void init(final JTextComponent textComponent, final String buttonTooltip, final Action buttonAction)
  {
    // The panel takes the look-and-feel text field border so that field and button look like one
    // input; the text component's own border is replaced below.
    setBorder(UIManager.getBorder("TextField.border"));
    
    this.textComponent = textComponent;
    if(this.textComponent instanceof JTextArea)
    {
      // On every insert, removal or attribute change the tooltip is rebuilt from the whole text:
      // text with a line break, such as "a\nb", gets an HTML tooltip built through
      // StringUtil.encodeCR, and single-line text clears the tooltip.
      this.textComponent.getDocument().addDocumentListener(new DocumentListener()
      { 
        @Override
        public void insertUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }
      
        @Override
        public void removeUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }
      
        @Override
        public void changedUpdate(DocumentEvent e)
        {
          if (textComponent.getText().contains("\n"))
          {
            textComponent.setToolTipText("<html>" + StringUtil.encodeCR(textComponent.getText()) + "</html>");
          }
          else
          {
            textComponent.setToolTipText(null);
          }
        }
      });
    }
    final Insets insets = textComponent.getMargin();
    // The empty border keeps the margin as padding but draws no frame, since the panel border now
    // frames both children.
    textComponent.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));

    browseButton = new BrowseButton(textComponent, buttonAction);
    browseButton.setText("...");
    // An empty string is turned into null so no empty tooltip box appears.
    browseButton.setToolTipText(Objects.equals(buttonTooltip, "") ? null : buttonTooltip);
    browseButton.setMargin(new Insets(0, 2, 0, 2));
    // The button can never be a dialog's default button and never takes focus, so Enter and Tab
    // stay with the text component.
    browseButton.setDefaultCapable(false);
    browseButton.setFocusPainted(false);
    browseButton.setFocusable(false);
    
    add(textComponent, BorderLayout.CENTER);
    add(browseButton, BorderLayout.EAST);
  }

  /**
   * Only the action built by the tooltip-only constructor calls this; with a caller-supplied
   * Action the hook is not called by this class.
   */
  protected void browseButtonActionPerformed()
  {
    // to be implemented by derivates
  }

  public JTextComponent getTextComponent()
  {
    return textComponent;
  }
  
  public BrowseButton getBrowseButton()
  {
    return browseButton;
  }

  public void setEditable(final boolean editable)
  {
    getTextComponent().setEditable(editable);
    // Read-only hides the button instead of disabling it, so no browse can change the value.
    getBrowseButton().setVisible(editable);
  }

  @Override
  public void setEnabled(final boolean b)
  {
    // Only the two children change state; the panel's own enabled flag is left as it was.
    getTextComponent().setEnabled(b);
    getBrowseButton().setEnabled(b);
  }

  @Override
  public String getComponentName()
  {
    return "BrowsableTextComponent";
  }
}
