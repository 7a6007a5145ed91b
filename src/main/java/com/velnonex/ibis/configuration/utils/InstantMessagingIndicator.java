package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.fonts.FontManager;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.server.messages.ISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

// label that manages its own button states
public class InstantMessagingIndicator extends JLabel {

  private static final IBISTracer Tracer = IBISTracer.getTracer(InstantMessagingIndicator.class);

  private String toolTipTemplateSingle;
  private String toolTipTemplateMany;

  /**
   * Counts of more than three digits are drawn as "..." because the preferred width is fixed at 30
   * px.
   */
  private static final int MAX_DISPLAY_DIGITS = 3;

  /**
   * UNSET paints nothing. PRESSED_ON means pressed with the pointer inside; PRESSED_OFF means
   * pressed and then dragged outside.
   */
  private static final int BUTTON_STATE_UNSET = -1;
  private static final int BUTTON_STATE_PLAIN = 0;
  private static final int BUTTON_STATE_RAISED = 1;
  private static final int BUTTON_STATE_PRESSED_ON = 2;
  private static final int BUTTON_STATE_PRESSED_OFF = 3;

  /**
   * Starts as UNSET so the constructor's switch to PLAIN counts as a change and repaints.
   */
  private int myButtonState = BUTTON_STATE_UNSET;

  private int myUnreadCount;

  private AtomicBoolean isRefreshing = new AtomicBoolean(false);

  public InstantMessagingIndicator() {
    setFocusable(false);
    setFont(getSmallerFont());
    // don't paint 3-D effects
    setOpaque(false);
    //to calculate correct size for button paint
    setText("DUMMYTEXT");
    // Required so processMouseEvent receives mouse events even when no listener is registered.
    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
    // set button state
    setButtonState(BUTTON_STATE_PLAIN);
    ToolTipManager.sharedInstance().registerComponent(this);
  }

  private Font getSmallerFont() {
    return new FontManager().getSmallerFont(2);
  }

  @Override
  public Point getToolTipLocation(MouseEvent event) {
    return new Point(0, -30);
  }

  @Override
  public Dimension getMinimumSize() {
    // Minimum, maximum and preferred sizes are equal, so layouts keep the indicator at a fixed
    // width.
    return getPreferredSize();
  }

  @Override
  public Dimension getMaximumSize() {
    return getPreferredSize();
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension superPreferredSize = super.getPreferredSize();
    Insets insets = getInsets();
    // Width is fixed at 30 px plus insets. Height comes from the label text ("DUMMYTEXT" in the
    // smaller font).
    return new Dimension(30 + insets.left + insets.right,
        superPreferredSize.height);
  }

  @Override
  protected void paintComponent(Graphics g) {
    Insets insets = getInsets();
    int panelWidth = getWidth() - insets.left - insets.right;
    int panelHeight = getHeight() - insets.top - insets.bottom;
    Color fillColor = null;
    Color textColor = null;
    Color shadowColor = null;
    switch (getButtonState()) {
      case BUTTON_STATE_PLAIN:
        fillColor = new Color(255, 0, 0);
        textColor = Color.white;
        shadowColor = new Color(204, 101, 102);
        break;
      case BUTTON_STATE_RAISED:
      case BUTTON_STATE_PRESSED_OFF:
        fillColor = new Color(204, 0, 0);
        textColor = Color.white;
        shadowColor = new Color(204, 101, 102);
        break;
      case BUTTON_STATE_PRESSED_ON:
        fillColor = new Color(204, 0, 0);
        textColor = new Color(240, 179, 179);
        shadowColor = new Color(219, 72, 72);
        break;
      default:
        // do not paint
        return;
    }
    g.setColor(fillColor);
    g.fillRect(insets.left, insets.top, panelWidth, panelHeight);
    g.setFont(getFont());
    String text = Integer.toString(myUnreadCount);
    if (text.length() > MAX_DISPLAY_DIGITS) {
      text = "...";
    }
    FontMetrics fm = g.getFontMetrics(getFont());
    Rectangle2D r = fm.getStringBounds(text, g);
    int base = fm.getAscent();
    // Centres the text horizontally. For example, a panel width of 30 and a text width of 13 give
    // dx = left + round(16 / 2) = left + 8.
    int dx = insets.left + (int)Math.round(
        (panelWidth - 1 - r.getWidth()) / 2);
    // Adds the ascent because drawString positions text by its baseline, not its top.
    int dy = insets.top + base + (int)Math.round(
        (panelHeight - 1 - r.getHeight()) / 2);
    // The shadow is drawn one pixel down-right first so the text lies over it.
    if (shadowColor != null) {
      g.setColor(shadowColor);
      g.drawString(text, dx + 1, dy + 1);
    }
    g.setColor(textColor);
    g.drawString(text, dx, dy);
  }

  protected void setButtonState(int state) {
    // Repaints only on a real state change.
    if (state != myButtonState) {  // check if we have to do this
      myButtonState = state;
      repaint();
    }
  }

  protected int getButtonState() {
    return myButtonState;
  }

  /**
   * For a quicker initialization
   *
   * @param unreadCount
   *          previous unread count
   */
  public void init(int unreadCount) {
    update(unreadCount);
    // ensure refresh
    setFont(getSmallerFont());
    setButtonState(BUTTON_STATE_PLAIN);
  }

  /**
   * A count of zero or less hides and disables the indicator. While disabled, presses and releases
   * are passed to the parent.
   */
  public void update(int unreadCount) {
    myUnreadCount = unreadCount;
    repaint();
    initToolTip();
    // refresh visibility settings
    setEnabled(myUnreadCount > 0);
    setVisible(myUnreadCount > 0);
    // Runs on every update. Each message that is not a ToolsetMessage, has a status other than
    // "fetched" and has popups enabled is downloaded and shown. Download failures are only logged.
    showPopupMessages();
  }

  private void showPopupMessages() {
    List<ISMessage> allMessages = InstantMessagingDialog.getAllISMessages();
    for(ISMessage isMessage : allMessages) {
      if (!(isMessage instanceof InstantMessagingDialog.ToolsetMessage) && !"fetched".equals(isMessage.getStatus())){
        if (isMessage.isPopupEnabled()) {
          try {
            ISMessage msg = InstantMessagingDialog.downloadMessageFromServer(isMessage.getMessageID());
            IBISMessage.getInstance().showInformation(BasePanel.myIBISConfigurationSuite, msg.getMessageText(), msg.getSubject());
          } catch (VelnonexException e) {
            Tracer.warn("Unable to download instant message from server!", e);
          } catch (UnsupportedEncodingException e) {
            Tracer.warn("Unable to download instant message from server!", e);
          }
        }
      }
    }
  }

  /**
   * reconstruct status effort
   */
  public void init() {
    init(InstantMessagingDialog.getUnreadMessages());
  }

  /**
   * refresh status effort by querying server
   */
  public void refresh() {
    // prevent overlapping refreshes
    if (isRefreshing.compareAndSet(false, true)) {
      // The flag is cleared in finally, after the update, so a failing update doesn't block later
      // refreshes. Refresh calls made while one is pending are dropped, not queued.
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {
          try {
            update(InstantMessagingDialog.getUnreadMessages());
          } finally {
            isRefreshing.set(false);
          }
        }
      });
    }
  }

  /**
   * @param templateSingle the message to be shown, if a single message is unread
   * @param templateMany the message to be shown, if many messages are unread
   */
  public void initToolTipMessage(String templateSingle, String templateMany) {
    this.toolTipTemplateSingle = templateSingle;
    this.toolTipTemplateMany = templateMany;
    initToolTip();
  }

  /**
   * Initializes the ToolTip with the previously set tool tip messages.
   */
  private void initToolTip() {
    String tip = null;
    if (myUnreadCount > 0) {
      // Only the single template is checked, because initToolTipMessage sets both together. The
      // count fills placeholder {0}.
      if (toolTipTemplateSingle != null) {
        tip = MessageFormat.format(
            myUnreadCount == 1 ? toolTipTemplateSingle : toolTipTemplateMany,
                myUnreadCount);
      }
    }
    setToolTipText(tip);
  }

  @Override
  protected void processMouseEvent(MouseEvent e) {
    // Super runs first so registered mouse listeners still see the event.
    super.processMouseEvent(e);
    switch (e.getID()) {
      case MouseEvent.MOUSE_CLICKED:
        // Clicks always go to the parent, enabled or not.
        delegateEventToParent(this, e);
        break;
      case MouseEvent.MOUSE_PRESSED:
        if (isEnabled()) {
          setButtonState(BUTTON_STATE_PRESSED_ON);
        } else {
          delegateEventToParent(this, e);
        }
        break;
      case MouseEvent.MOUSE_RELEASED:
        if (isEnabled()) {
          setButtonState(BUTTON_STATE_PLAIN);
          // disregard position, only check if on component
          Rectangle r = getBounds();
          r.setLocation(0, 0);
          // Opens the dialog only if the button is released over the label. Releasing outside
          // cancels.
          if (r.contains(e.getPoint())) {
            // Deferred so the dialog opens after this event has finished processing.
            SwingUtilities.invokeLater(new Runnable() {

              @Override
              public void run() {
                //Instant Messaging Dialog
                InstantMessagingDialog.open();
              }
            });
          }
        } else {
          delegateEventToParent(this, e);
        }
        break;
      case MouseEvent.MOUSE_ENTERED:
        if (isEnabled()) {
          // Re-entering while pressed returns to PRESSED_ON; leaving while pressed moves to
          // PRESSED_OFF.
          switch (getButtonState()) {
            case BUTTON_STATE_PLAIN:
              setButtonState(BUTTON_STATE_RAISED);
              break;
            case BUTTON_STATE_PRESSED_OFF:
              setButtonState(BUTTON_STATE_PRESSED_ON);
              break;
          }
        }
        break;
      case MouseEvent.MOUSE_EXITED:
        if (isEnabled()) {
          switch (getButtonState()) {
            case BUTTON_STATE_RAISED:
              setButtonState(BUTTON_STATE_PLAIN);
              break;
            case BUTTON_STATE_PRESSED_ON:
              setButtonState(BUTTON_STATE_PRESSED_OFF);
              break;

          }
        }
        break;
    }
  }

  /**
   * Re-dispatches the event to the parent, with coordinates converted through screen space into
   * the parent's space. Does nothing when there is no parent.
   */
  public static void delegateEventToParent(Component component, MouseEvent e) {
    Component parent = component.getParent();
    if (parent != null) {
      Point point = e.getPoint();
      SwingUtilities.convertPointToScreen(point, component);
      SwingUtilities.convertPointFromScreen(point, parent);
      // A new event is built because source and coordinates cannot be changed on an existing
      // MouseEvent.
      e = new MouseEvent(parent, e.getID(), e.getWhen(), e.getModifiers(), (int)point.getX(),
          (int)point.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
      parent.dispatchEvent(e);
    }
  }
}
