/*
 * Transparent information-icon button that shows its text in a balloon tip. Hovering starts a 500
 * ms one-shot timer; when it fires, the balloon opens without a close button and is marked as
 * hover-opened, so leaving the button hides it again. Clicking opens the balloon with a close
 * button, pins a hover-opened balloon, or hides a pinned one. The balloon is rebuilt lazily once
 * it has left the component hierarchy, and its HTML pane is limited to 500 pixels wide whenever
 * the text changes.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.styles.RoundedBalloonStyle;

public class InfoButtonWithBalloonTip extends IBISJButton {

	private static final long serialVersionUID = 1L;

	private static final int TOOLTIP_DELAY_IN_MSEC = 500;
	
	private static final int MAX_BALLOON_TIP_TEXT_COMPONENT_WIDTH = 500; 

	private BalloonTip balloonTip;
	
	/**
	 * Set when the balloon is removed from its hierarchy, so that getBalloonTip builds a new one
	 * on its next call.
	 */
	private boolean balloonTipReInitNeeded = false;
	 
	private final JEditorPane balloonTipTextComponent;
	
	private final MouseOverToolTipController mouseOverController;
	
	public InfoButtonWithBalloonTip(String balloonTipText) {
		super(ImageServer.getInstance().getImageIcon("16x16/colored/message-type_information-bubble_16.png"));
		setMargin(new Insets(0, 1, 0, 1));
		setTransparentOnBackground();
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		balloonTipTextComponent = createBalloonTipTextComponent();
		initBalloonTip();
		mouseOverController = new MouseOverToolTipController(TOOLTIP_DELAY_IN_MSEC);
		initListeners();
		setBalloonTipText(balloonTipText);
	}

	private void setTransparentOnBackground() {
		setOpaque(false);
		setFocusPainted(false);
		setBorderPainted(false);
		setContentAreaFilled(false);
	}

	/**
	 * Every use outside initBalloonTip goes through here, so a removed balloon is replaced before
	 * it is touched.
	 */
	protected BalloonTip getBalloonTip() {
		if(balloonTip == null || balloonTipReInitNeeded) {
			initBalloonTip();
			balloonTipReInitNeeded = false;
		}
		return balloonTip;
	}

	private void initBalloonTip() {
		balloonTip = new BalloonTip(this, 
                balloonTipTextComponent,
                new RoundedBalloonStyle(5, 5, Color.WHITE, Color.BLACK),
                BalloonTip.Orientation.LEFT_ABOVE, 
				BalloonTip.AttachLocation.ALIGNED, 10, 15, true) {
					private static final long serialVersionUID = 1L;
					@Override
					public void removeNotify() {
						super.removeNotify();
						balloonTipReInitNeeded = true;
					}
				};
		balloonTip.getStyle().setHorizontalOffset(1);
		// Starts hidden with its close button hidden too; the click and hover handlers decide when
		// each one shows.
		balloonTip.setVisible(false);
		balloonTip.setCloseButton(BalloonTip.getDefaultCloseButton(), false);
		balloonTip.getCloseButton().setVisible(false);
		balloonTip.addDefaultMouseListener(false);
	}

	public static JPanel groupComponentWithInfoButton(Component componentToGroupWith, String balloonTipText) {
		InfoButtonWithBalloonTip infoButton = new InfoButtonWithBalloonTip(balloonTipText);
		return infoButton.groupWithComponent(componentToGroupWith);
	}

	public void setBalloonTipText(String balloonTipText) {
		// Text starting with "<html", in any case, is used as it is. Other text has its newlines
		// turned into <br> and is wrapped, so "a\nb" becomes "<html><body>a<br>b</body></html>". A
		// null argument throws NullPointerException at toLowerCase.
		if(balloonTipText.toLowerCase().startsWith("<html")) {
			balloonTipTextComponent.setText(balloonTipText);
		} else {
			String convertedText = balloonTipText.replaceAll("\n", "<br>");
			balloonTipTextComponent.setText("<html><body>" + convertedText + "</body></html>");
		}
		resetBalloonTipTextComponentSize();
		getBalloonTip().refreshLocation();
		getBalloonTip().refreshLocation();
	}

	public void closeBalloonTip() {
		if(balloonTip == null) {
			return;
		}
		// Stops a pending hover timer so the balloon does not reopen just after being closed.
		mouseOverController.clearTimer();
		getBalloonTip().setVisible(false);
	}

	public JPanel groupWithComponent(Component component) {
		int spacer = 2;

		// Text components get no gap and a vertical alignment of 0.9 for the button; everything
		// else keeps a 2-pixel spacer.
		if(component instanceof JTextComponent || component instanceof BrowsableTextComponent) {
			setAlignmentY(0.9f);
			spacer = 0;
		}

		return DialogPanel.createBoxLayoutPanel(spacer, component, this);
	}

	private void resetBalloonTipTextComponentSize() {
		// The width limit is 500 pixels, or the window width minus 5 when the window is narrower;
		// for example, a 300-pixel window gives 295.
		int maxWidth = MAX_BALLOON_TIP_TEXT_COMPONENT_WIDTH;
		Window windowAncestor = SwingUtilities.getWindowAncestor(this);
		if(windowAncestor != null && windowAncestor.getWidth() < MAX_BALLOON_TIP_TEXT_COMPONENT_WIDTH) {
			maxWidth = windowAncestor.getWidth() - 5;
		}
		
		// Clearing the preferred size lets it be computed again from the content, and a fixed
		// width with a very tall height makes the HTML view lay out at that width.
		balloonTipTextComponent.setPreferredSize(null);
		balloonTipTextComponent.setSize(new Dimension(maxWidth, Short.MAX_VALUE));
		// Only content wider than 500 pixels is capped, and it keeps its computed height: text 700
		// pixels wide becomes maxWidth wide.
		if(balloonTipTextComponent.getPreferredSize().width > MAX_BALLOON_TIP_TEXT_COMPONENT_WIDTH) {
			balloonTipTextComponent.setPreferredSize(new Dimension(maxWidth, balloonTipTextComponent.getPreferredSize().height));
		}
	}

	private static JEditorPane createBalloonTipTextComponent() {
		JEditorPane editorPane = new JEditorPane();
		editorPane.setEditable(false);
		editorPane.setContentType("text/html");
		editorPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		editorPane.setOpaque(false);
		
		// Balloon text uses the look-and-feel label font, with no vertical margins on body, div,
		// pre and p.
		Font font = UIManager.getFont("Label.font");
		StyleSheet styleSheet = ((HTMLDocument)editorPane.getDocument()).getStyleSheet();
		styleSheet.addRule("body { font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; margin-top: 0pt; margin-bottom: 0pt }");
		styleSheet.addRule("div, pre, p { margin-top: 0pt; margin-bottom: 0pt; }");
		return editorPane;
	}
	
	private void initListeners() {
		// A click on a hover-opened balloon pins it by showing its close button and clearing the
		// hover flag, so mouseExited no longer hides it. A click on a clicked-open balloon hides
		// it. A click on a hidden balloon stops any pending hover timer and opens the balloon with
		// its close button.
		addActionListener(e -> {
			if(getBalloonTip().isVisible()) {
				if (mouseOverController.hasOpenedBalloonTip()) {
					getBalloonTip().getCloseButton().setVisible(true);
					getBalloonTip().refreshLocation();
					getBalloonTip().refreshLocation();
					mouseOverController.setHasOpenedBalloonTip(false);
				} else {
					getBalloonTip().setVisible(false);
				}
			} else {
				mouseOverController.clearTimer();
				if(!getBalloonTip().getCloseButton().isVisible()) {
					getBalloonTip().getCloseButton().setVisible(true);
					getBalloonTip().refreshLocation();
				}
				getBalloonTip().refreshLocation();
				getBalloonTip().setVisible(true);
			}
		});
		
		addMouseListener(mouseOverController);
	}
	
	private class MouseOverToolTipController extends MouseAdapter {
		
		private final Timer initialTimer;
		
		private boolean hasOpenedBalloonTip = false;
		
		public MouseOverToolTipController(int initialDelay) {
			initialTimer = new Timer(initialDelay, e -> {
				if(getBalloonTip().getCloseButton().isVisible()) {
					getBalloonTip().getCloseButton().setVisible(false);
					getBalloonTip().refreshLocation();
				}
				getBalloonTip().refreshLocation();
				getBalloonTip().setVisible(true);
				setHasOpenedBalloonTip(true);
			});
			initialTimer.setRepeats(false);
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			if(!getBalloonTip().isVisible()) {
				initialTimer.start();
			}
		}
		
		@Override
		public void mouseExited(MouseEvent e) {
			clearTimer();
			// On exit, only a hover-opened balloon is hidden; a clicked or pinned balloon stays
			// open.
			if(hasOpenedBalloonTip()) {
				getBalloonTip().setVisible(false);
				setHasOpenedBalloonTip(false);
			}
		}
		
		public void clearTimer() {
			initialTimer.stop();
		}
		
		public void setHasOpenedBalloonTip(boolean hasOpenedBalloonTip) {
			this.hasOpenedBalloonTip = hasOpenedBalloonTip;
		}
		
		public boolean hasOpenedBalloonTip() {
			return hasOpenedBalloonTip;
		}
	}
}
