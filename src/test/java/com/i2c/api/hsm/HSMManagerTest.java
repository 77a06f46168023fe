/*
 * These tests check HSMManager in two ways: the error mail sent when connect fails, and how it
 * reads replies from a scripted peer. I2cEmailer reloads its properties on every send and lets a
 * system property override each one. Setting mail.smtp.port therefore points it at the GreenMail
 * SMTP server on loopback, and clearing the property after each test stops the setting from
 * leaking into other tests. The peer frames its replies as HsmStandIn does: a 6-byte header whose
 * last two bytes hold the body length.
 */
package com.i2c.api.hsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.i2c.utils.emailing.I2cEmailer;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The error mail of a failed connect, sent to an SMTP server on 127.0.0.1, and the replies a device may give. */
class HSMManagerTest {

	/**
	 * A dynamic port is known only at run time, which is why the tests pass it in through
	 * mail.smtp.port.
	 */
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
		// connect returns false rather than throwing, and the single mail has the error subject
		// and names the port that failed.
		assertFalse(new HSMManager().connect("127.0.0.1", port));
		MimeMessage[] mails = greenMail_.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals(I2cEmailer.ERROR_SUBJECT, mails[0].getSubject());
		assertTrue(mails[0].getContent().toString().contains("HSM Port: " + port), mails[0].getContent().toString());
	}

	@Test
	void failedConnectWithoutMailServer() throws Exception {
		// With no mail server listening, I2cEmailer only logs a warning, so connect still returns
		// false and no mail arrives.
		System.setProperty("mail.smtp.port", String.valueOf(HSMConnectionTest.freePort()));
		assertFalse(new HSMManager().connect("127.0.0.1", HSMConnectionTest.freePort()));
		assertEquals(0, greenMail_.getReceivedMessages().length);
	}

	/** A peer on 127.0.0.1 that answers each request with a_body, or resets the connection when a_body is null. */
	static ServerSocket peer(byte[] a_body) throws IOException {
		ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			// Both sockets close when the lambda ends, so each peer serves a single connection.
			try (ServerSocket server = peer; Socket socket = peer.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] header = new byte[6];
				while (true) {
					in.readFully(header);
					// The body length is big-endian in header bytes 4 and 5, masked to stay
					// positive; 0x01 and 0x02 give 258.
					in.readFully(new byte[(header[4] & 0xFF) << 8 | header[5] & 0xFF]);
					if (a_body == null) {
						// A zero linger time makes the close send a reset instead of an orderly
						// end, so the client sees the connection reset.
						socket.setSoLinger(true, 0);
						return;
					}
					// The reply reuses bytes 0 to 3 of the request header and only writes its own
					// length.
					header[4] = (byte) (a_body.length >> 8);
					header[5] = (byte) a_body.length;
					socket.getOutputStream().write(header);
					socket.getOutputStream().write(a_body);
				}
			} catch (IOException a_e) {
				// the client closed the connection
			}
		});
		// A daemon thread does not keep the JVM running after the tests end.
		thread.setDaemon(true);
		thread.start();
		return peer;
	}

	private static HSMManager connectToPeer(byte[] a_body) throws Exception {
		HSMManager manager = new HSMManager();
		assertTrue(manager.connect("127.0.0.1", peer(a_body).getLocalPort()));
		return manager;
	}

	@Test
	void repliesOf128BytesOrMore() throws Exception {
		// A 130-byte body sets header byte 5 to 0x82, which is negative as a signed byte, so the
		// reader has to mask it. A single body serves all three calls: the bytes from 10 give
		// offset 1234 with count 4 and CVV 123, and ABCD sits where HsmStandIn's key reply ends
		// with its three check bytes.
		byte[] body = new byte[130];
		System.arraycopy(new byte[] {0x12, 0x34, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 4}, 0, body, 10, 7);
		body[127] = (byte) 0xAB;
		body[128] = (byte) 0xCD;
		HSMManager manager = connectToPeer(body);
		HSMResponse pin = manager.verifyPIN(new byte[6]);
		assertEquals("00", pin.getResponseCode());
		assertEquals("1234", pin.getOffset());
		assertEquals("123", manager.generateCVV(new byte[6]).getCVV());
		assertEquals("ABCD", manager.encIWK("0123456789ABCDEF", 1, 'E').getEncKVC());
	}

	/** A reply body with error code 0F and no fields. */
	static byte[] errorBody() {
		// Nine bytes echo the request and byte 9 holds the code, matching HsmStandIn's reply
		// layout.
		byte[] body = new byte[10];
		body[9] = 0x0F;
		return body;
	}

	@Test
	void errorReplies() throws Exception {
		HSMManager manager = connectToPeer(errorBody());
		// encIWK returns the error code in its response, while clrPINEncrypt throws on the same
		// reply.
		assertEquals("0F", manager.encIWK("0123456789ABCDEF", 1, 'E').getResponseCode());
		assertThrows(IOException.class, () -> manager.clrPINEncrypt(new byte[6]));
	}

	@Test
	void connectionResetDuringKeyReply() throws Exception {
		// A reset during the reply makes encIWK return null.
		assertNull(connectToPeer(null).encIWK("0123456789ABCDEF", 1, 'E'));
	}
}
