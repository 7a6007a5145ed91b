/*
 * A read-only HTML view that shows the comment of whatever another editor publishes through
 * ObservationManager. A SET_COMMENT_PROPERTY event with a String payload replaces the text, and
 * CLEAR_COMMENT_PROPERTY empties it. update sets text directly without going through an event.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISHTMLEditor;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * 
 * With this Component you could see the
 * Comment of selected Objects from any Editor;
 * 
 * 
 */
public class CommentViewComponent extends JPanel implements ObservationObserver {

	public static final String SET_COMMENT_PROPERTY = "commentview_set";
	public static final String CLEAR_COMMENT_PROPERTY = "commentview_clear";

	private final IBISHTMLEditor myComment;

	public CommentViewComponent() {
		setLayout(new BorderLayout());
		myComment = IBISComponentFactory.createHTMLEditor().withName("Comment");
		myComment.setEditable(false);

		add(myComment, BorderLayout.CENTER);

		// Registering both codes in the constructor means each new instance starts listening as
		// soon as it is created.
		ObservationManager.register(SET_COMMENT_PROPERTY, this);
		ObservationManager.register(CLEAR_COMMENT_PROPERTY, this);

	}

	private void setComment(String comment) {
		myComment.setText(comment);
		// Moving the caret to 0 keeps the view scrolled to the start of the new comment.
		myComment.setCaretPosition(0);
	}

	private void clearComment() {
		myComment.clearHTMLComponent();
		myComment.setText("");
	}

	public void update(String comment) {
		myComment.setText(comment);
		myComment.setCaretPosition(0);
		this.myComment.repaint();
	}


	@Override
	public void eventOccurred(String aCode, Object aPayLoad) {
		// Clear is tested first and returns, so its payload is never looked at.
		if (CLEAR_COMMENT_PROPERTY.equals(aCode)) {
			clearComment();
			return;
		}
		// A null or non-String payload fails instanceof, so the previous comment stays visible.
		if (SET_COMMENT_PROPERTY.equals(aCode) && aPayLoad instanceof String) {
			setComment((String)aPayLoad);
		}
	}
}
