/*
 * Starts a local GreenMail server with POP3, IMAP and SMTP on free ports before each test and
 * fills one mailbox with two plain-text mails. It then drives MailConnector through EngineRun
 * against that server. The reading test sets the protocol-prefixed host, port and user keys plus
 * the shared password, checks that each run returns the oldest remaining mail, and checks that a
 * bad password fails. The sending test feeds a message body as input and reads it back from the
 * server's received messages. Because the server is rebuilt for every test, each parameterized run
 * starts with the same two mails.
 */
package com.velnonex.ibis.plugins.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class MailConnectorTest {

	private GreenMail mail;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets each server bind a free port, and the tests read the real port back through
		// getPop3, getImap and getSmtp.
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP) });
		mail.start();
		GreenMailUser user = mail.setUser("ann@example.com", "ann", "secret");
		for (String text : new String[] { "first mail", "second mail" }) {
			// An empty Session is enough here because the message is only built in memory and
			// handed to the mailbox by deliver, never sent over SMTP.
			MimeMessage msg = new MimeMessage(Session.getInstance(new java.util.Properties()));
			msg.setFrom(new InternetAddress("bob@example.com"));
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress("ann@example.com"));
			msg.setSubject("subject of " + text);
			msg.setText(text);
			user.deliver(msg);
		}
	}

	@AfterEach
	void stop() {
		mail.stop();
	}

	/** Reads and deletes the two mails of a mailbox, one per run, by POP3 and by IMAP. */
	@ParameterizedTest
	@ValueSource(strings = { "POP3", "IMAP" })
	void readsTheMailsOfAMailbox(String protocol) throws Exception {
		int port = "POP3".equals(protocol) ? mail.getPop3().getPort() : mail.getImap().getPort();
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("EmailProtocol", protocol);
		ph.setProperty(protocol + "ServerHost", "127.0.0.1");
		ph.setProperty(protocol + "ServerPort", String.valueOf(port));
		ph.setProperty(protocol + "ServerUser", "ann");
		ph.setProperty("Password", "secret");
		ph.setProperty("OutputStyle", "DATA");
		// With deletion on, the first run removes the mail it read, which is why the second run
		// below gets the second mail.
		ph.setProperty(protocol + "MessageDelete", true);
		ph.setProperty("InputConnector", true);

		EngineRun first = EngineRun.run(MailConnector.class, ph, null);
		assertEquals("first mail", first.text().strip());
		assertEquals("subject of first mail", first.variables().getProperty("Subject"));
		assertEquals("second mail", EngineRun.run(MailConnector.class, ph, null).text().strip());

		// Only the password changes, so the expected VelnonexException comes from the failed login
		// and not from other settings.
		ph.setProperty("Password", "wrong");
		assertThrows(VelnonexException.class, () -> EngineRun.run(MailConnector.class, ph, null));
	}

	/** Sends the message as a mail over SMTP. */
	@Test
	void sendsAMail() throws Exception {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("EmailProtocol", "SMTP");
		ph.setProperty("SMTPServerHost", "127.0.0.1");
		ph.setProperty("SMTPServerPort", String.valueOf(mail.getSmtp().getPort()));
		ph.setProperty("senderEmailAddress", "bob@example.com");
		ph.setProperty("receiverEmailAddress", "carl@example.com");
		ph.setProperty("messageSubject", "order");
		ph.setProperty("InputStyle", "DATA");
		ph.setProperty("OutputConnector", true);
		EngineRun.run(MailConnector.class, ph, "one, two".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		// The last message for the domain is taken because the server keeps every mail it received
		// there.
		MimeMessage[] received = mail.getReceivedMessagesForDomain("example.com");
		MimeMessage sent = received[received.length - 1];
		assertEquals("order", sent.getSubject());
		assertEquals("one, two", com.icegreen.greenmail.util.GreenMailUtil.getBody(sent).strip());
	}
}
