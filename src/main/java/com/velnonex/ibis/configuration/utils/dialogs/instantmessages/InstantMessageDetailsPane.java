package com.velnonex.ibis.configuration.utils.dialogs.instantmessages;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.TitlePanelWithGrayToWhiteGradient;
import com.velnonex.ibis.server.messages.ISMessage;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

/**
 * UI component to display the details of an instant message. This is the text area on the bottom right
 * when viewing instant messages.
 */
@SuppressWarnings("serial")
public class InstantMessageDetailsPane extends IBISJPanel {

    /**
     * The subject bar stays hidden unless the shown message has a subject set.
     */
    private final TitlePanelWithGrayToWhiteGradient subject = new TitlePanelWithGrayToWhiteGradient(true);
    private final IBISJTextArea messageDetails;

    public InstantMessageDetailsPane() {
        super(new BorderLayout());

        subject.setVisible(false);

        messageDetails = IBISComponentFactory.createTextArea().withName("MessageDetails");
        messageDetails.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        messageDetails.setLineWrap(true);
        messageDetails.setEditable(false);

        add(subject, BorderLayout.NORTH);
        add(ScrollPaneFactory.createStrippedScrollPane(messageDetails), BorderLayout.CENTER);
    }

    /**
     * Clears any message shown in the details pane.
     */
    public void clear() {
        subject.setVisible(false);
        messageDetails.setText("");
        // Moves the caret to the start so the view begins at the top, not where the previous
        // message left it.
        messageDetails.setCaretPosition(0);
    }

    /**
     * Displays the message contents of the given instant message in the details
     * pane. If <i>message</i> is <code>null</code>, it is handled like an
     * invocation of <code>clear()</code>.
     * 
     * @param message
     *            the message to display or <code>null</code> for no message
     *            text.
     */
    public void setMessage(ISMessage message) {
        if (message == null) {
            clear();
            return;
        }

        final String subjectText = message.getSubject();
        // An unset subject hides the bar rather than showing an empty title.
        if (StringUtil.isSet(subjectText)) {
            subject.setVisible(true);
            subject.setText(subjectText);
        } else {
            subject.setVisible(false);
        }
        messageDetails.setText(getMessageText(message));
        messageDetails.setCaretPosition(0);
    }

    /**
     * Never returns null; an unset body becomes "".
     */
    private String getMessageText(ISMessage message) {
        String bodyText = message.getMessageText();
        if (StringUtil.isSet(bodyText)) {
            return bodyText;
        }

        return "";
    }

    @Override
    public String getComponentName() {
        // Matches the name given to the text area in the constructor.
        return "MessageDetails";
    }

}
