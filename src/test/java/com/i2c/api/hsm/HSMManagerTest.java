package com.i2c.api.hsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.i2c.utils.emailing.I2cEmailer;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The error mail of a failed connect, sent to an SMTP server on 127.0.0.1. */
class HSMManagerTest {

	@RegisterExtension
	static GreenMailExtension greenMail_ = new GreenMailExtension(
			new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

	@AfterEach
	void clearMailPort() {
		System.clearProperty("mail.smtp.port");
	}

	@Test
	void failedConnectSendsErrorMail() throws Exception {
		int port = HSMConnectionTest.freePort();
		System.setProperty("mail.smtp.port", String.valueOf(greenMail_.getSmtp().getPort()));
		assertFalse(new HSMManager().connect("127.0.0.1", port));
		MimeMessage[] mails = greenMail_.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals(I2cEmailer.ERROR_SUBJECT, mails[0].getSubject());
		assertTrue(mails[0].getContent().toString().contains("HSM Port: " + port), mails[0].getContent().toString());
	}

	@Test
	void failedConnectWithoutMailServer() throws Exception {
		System.setProperty("mail.smtp.port", String.valueOf(HSMConnectionTest.freePort()));
		assertFalse(new HSMManager().connect("127.0.0.1", HSMConnectionTest.freePort()));
		assertEquals(0, greenMail_.getReceivedMessages().length);
	}
}
