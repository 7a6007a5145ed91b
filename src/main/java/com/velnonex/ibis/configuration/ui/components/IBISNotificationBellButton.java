/*
 * A toolbar button that opens the instant messaging dialog and draws a red badge with the unread
 * message count. update reads the count, repaints the button and rebuilds the tooltip, while
 * refresh queues that work on the event thread. The count is read once by the constructor and then
 * kept until the next update.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.VirtimoColors;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.font.IconProvider;

import de.virtimo.Icons;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * Toolbar button that opens the instant messaging dialog and shows the
 * number of unread messages.
 */
public class IBISNotificationBellButton extends ToolbarButton {

	private int unreadMessagesCount;
	/**
	 * True while an update is queued, so refresh calls made in the meantime are dropped instead of
	 * queuing more updates.
	 */
	private final AtomicBoolean isRefreshing = new AtomicBoolean(false);

	/**
	 * The icons may be null when the icon provider finds no bell icon.
	 */
	private static final Icon ICON = IconProvider.getIcon(Icons.BELL, 18, 18, Color.BLACK).orElse(null);
	private static final Icon COLORED_ICON = IconProvider.getIcon(Icons.BELL, 18, 18, VirtimoColors.PRIMARY_ORANGE).orElse(null);

	public IBISNotificationBellButton() {
		super(new IBISNotificationBellAction(), BasePanel.getLangString("Notifications"), ICON, COLORED_ICON);
		update();
	}

	public void refresh() {
		// Safe to call from any thread: only the caller that flips the flag queues an update, and
		// the flag is cleared in finally even if update throws.
		if (isRefreshing.compareAndSet(false, true)) {
			SwingUtilities.invokeLater(() -> {
				try {
					update();
				} finally {
					isRefreshing.set(false);
				}
			});
		}
	}

	public void update() {
		this.unreadMessagesCount = InstantMessagingDialog.getUnreadMessages();
		repaint();
		initToolTip();
	}

	private void initToolTip() {
		setToolTipText(createTooltipText());
	}

	private String createTooltipText() {
		// One message uses the singular text and more than one the plural. Zero, or any negative
		// value, shows the plain "Notifications" label.
		if (unreadMessagesCount == 1) {
			return MessageFormat.format(BasePanel.getLangString("UnreadMessagesToolTipSingle"), unreadMessagesCount);
		} else if (unreadMessagesCount > 1) {
			return MessageFormat.format(BasePanel.getLangString("UnreadMessagesToolTipMultiple"), unreadMessagesCount);
		} else {
			return BasePanel.getLangString("Notifications");
		}
	}

	@Override
	public void paint(Graphics g) {
		// The badge is drawn first, so the button's own painting goes on top of it.
		if (unreadMessagesCount > 0) {
			drawMessageCountIndicator(g);
		}
		super.paint(g);
	}

	private void drawMessageCountIndicator(Graphics g) {
		g.setColor(VirtimoColors.PRIMARY_RED);
		String text = Integer.toString(unreadMessagesCount);

		// Any count of two or more digits is shown as "9+", e.g. 12 becomes "9+".
		if (text.length() > 1) {
			text = "9+";
		}
		g.setFont(getFont().deriveFont(10f));
		int deltaX;
		int deltaY;
		if (text.length() == 1) {
			deltaX = 6;
			deltaY = 1;
		} else {
			deltaX = 5;
			deltaY = 0;
		}
		Rectangle clipBounds = g.getClipBounds();
		// Positions come from the current clip rectangle, not the component size. With a clip
		// width of 30, circleX is 15 and a one-digit badge starts at x 9 with a width of 20.
		int circleX =  (clipBounds.width / 2);

		g.fillOval(circleX - deltaX, clipBounds.y - deltaY, circleX + 5, (clipBounds.height / 2) + 2);

		FontMetrics fontMetrics = g.getFontMetrics(getFont());
		// The baseline is measured with the component's full font, even though the text is drawn
		// with the 10-point font derived above.
		int dy = fontMetrics.getAscent() - 2;
		g.setColor(Color.WHITE);

		g.drawString(text, circleX, dy);
	}

	private static class IBISNotificationBellAction extends AbstractToolsetAction {

		public IBISNotificationBellAction() {
			super();
		}

		@Override
		public void perform(ActionEvent e) {
			InstantMessagingDialog.open();
		}
	}
}
