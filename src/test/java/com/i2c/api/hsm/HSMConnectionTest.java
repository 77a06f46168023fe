/*
 * These tests exercise HSMConnection against one HsmStandIn server that is started once on a free
 * loopback port. The tests share one connection, hsm_, which is opened before any test runs.
 * HsmStandIn works out each answer from the request alone, using stored keys derived from their
 * numbers, so the tests do not depend on their order. Most tests pair a generate call with its
 * validate call and then check that a changed input fails. Two tests also capture System.out or
 * the library logger to check that card data never shows up there.
 */
package com.i2c.api.hsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.i2c.utils.Util;
import com.i2c.utils.logging.I2cLogger;

import hsm.HsmStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of HSMConnection, against the HSM stand-in on 127.0.0.1. */
class HSMConnectionTest {

	/**
	 * The ANB below is taken from this number as characters 3 to 14, "345678901234": the 12 digits
	 * before the last one, as ISO format 0 uses.
	 */
	private static final String CARD = "4123456789012345";
	/**
	 * Sixteen hex digits, so eight key bytes, given as a clear key; a four-digit value is refused
	 * with "IWK is not valid".
	 */
	private static final String IWK = "0123456789012345";
	private static ServerSocket standIn_;
	private static HSMConnection hsm_;

	/**
	 * The server must be listening before HSMConnection is built, because the constructor connects
	 * at once and fails where nothing listens.
	 */
	@BeforeAll
	static void connect() throws Exception {
		standIn_ = HsmStandIn.start();
		hsm_ = new HSMConnection("127.0.0.1", standIn_.getLocalPort(), "hsm");
	}

	@AfterAll
	static void stop() throws IOException {
		// Closing the server socket ends its accept loop; the handler threads are daemons and end
		// with the JVM.
		standIn_.close();
	}

	/** A port of 127.0.0.1 where nothing listens. */
	static int freePort() throws IOException {
		// Port 0 asks the system for a free port, and closing the socket on return leaves that
		// port with nothing listening.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void connectFailsWhereNothingListens() throws Exception {
		int port = freePort();
		Exception e = assertThrows(Exception.class, () -> new HSMConnection("127.0.0.1", port, "hsm"));
		assertEquals("HSM connection failed.", e.getMessage());
	}

	@Test
	void connectRefusesAPeerThatDoesNotEncrypt() throws Exception {
		// This peer answers every request with error code 0F, so the constructor gets a reply but
		// refuses the peer, and its message names the IP and port.
		int port = HSMManagerTest.peer(HSMManagerTest.errorBody()).getLocalPort();
		Exception e = assertThrows(Exception.class, () -> new HSMConnection("127.0.0.1", port, "hsm"));
		assertEquals("IP '127.0.0.1', Port '" + port + "' is not a valid HSM.", e.getMessage());
	}

	@Test
	void encryptThenDecrypt() {
		String text = "Alex Morgan is good.";
		String cipher = hsm_.doEncrypt(text);
		assertEquals(64, cipher.length());
		assertEquals(text, hsm_.doDecrypt(cipher));
		// The second argument picks stored key 44, so the cipher text differs from the default
		// one, and decryption must name the same key.
		String cipher44 = hsm_.doEncrypt(text, 44);
		assertNotEquals(cipher, cipher44);
		assertEquals(text, hsm_.doDecrypt(cipher44, 44));
	}

	@Test
	void encryptThenDecryptLongText() {
		// Repeating gives 105 characters, which are cut to 100; 100 is not a multiple of the
		// 8-byte DES block.
		String text = "Alex Morgan is good. ".repeat(5).substring(0, 100);
		assertEquals(text, hsm_.doDecrypt(hsm_.doEncrypt(text)));
	}

	@Test
	void generatePinOffsetThenValidatePin() throws IOException {
		// HsmStandIn gives each offset digit as (PIN digit minus natural digit) mod 10, and
		// verification adds it back, so only the same PIN matches.
		HSMResponse offset = hsm_.generatePIN(CARD, "1234", 44);
		assertEquals("00", offset.getResponseCode());
		assertEquals(4, offset.getOffset().length());
		assertEquals("00", hsm_.validatePin(CARD, "1234", offset.getOffset(), 44).getResponseCode());
		assertNotEquals("00", hsm_.validatePin(CARD, "1235", offset.getOffset(), 44).getResponseCode());
	}

	@Test
	void fiveDigitPin() throws IOException {
		// The offset has as many digits as the PIN, so five digits here.
		HSMResponse offset = hsm_.generatePIN(CARD, "12345", 44);
		assertEquals(5, offset.getOffset().length());
		assertEquals("00", hsm_.validatePin(CARD, "12345", offset.getOffset(), 44).getResponseCode());
		assertNotEquals("00", hsm_.validatePin(CARD, "12346", offset.getOffset(), 44).getResponseCode());
	}

	@Test
	void validatePinBlockUnderPpk() throws Exception {
		String anb = CARD.substring(3, 15);
		// A second client on the same server turns the clear-key PIN block into one under the
		// output key, which validatePinBlock then checks as hex.
		HSMManager manager = new HSMManager();
		assertTrue(manager.connect("127.0.0.1", standIn_.getLocalPort()));
		byte[] underPpk = manager.translatePIN(new MFFactory().getMF2TranslatePIN(anb, 4,
				hsm_.clrPINEncrypt(CARD, "1234", 4, IWK)));
		String offset = hsm_.generatePIN(CARD, "1234", 44).getOffset();
		// Swapping the first digit between 9 and 0 always changes the offset while keeping it
		// numeric.
		String wrongOffset = (offset.charAt(0) == '9' ? "0" : "9") + offset.substring(1);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured only around validatePinBlock, and the finally block restores
		// System.out even when the assertion fails.
		System.setOut(new PrintStream(printed));
		try {
			assertEquals("00", hsm_.validatePinBlock(CARD, Util.toHexString(underPpk), offset, 44, 4, 1).getResponseCode());
		} finally {
			System.setOut(out);
		}
		// Bytes appended as signed decimals, so 0xAB becomes "-85", which catches a dump of the
		// raw array.
		StringBuilder decimals = new StringBuilder();
		for (byte b : underPpk) {
			decimals.append(b);
		}
		for (String secret : new String[] {CARD, Util.toHexString(underPpk), decimals.toString()}) {
			assertFalse(printed.toString().contains(secret), printed.toString());
		}
		assertNotEquals("00", hsm_.validatePinBlock(CARD, Util.toHexString(underPpk), wrongOffset, 44, 4, 1).getResponseCode());
	}

	@Test
	void generateCvvThenValidate() {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
		// The handler is removed before the flush so that only records from this one call are
		// checked; flushing writes out what the StreamHandler has buffered.
		I2cLogger.logger.addHandler(handler);
		HSMResponse cvv = hsm_.generateCardVerificationValue(44, CARD, "2812", "101");
		I2cLogger.logger.removeHandler(handler);
		handler.flush();
		assertFalse(log.toString().contains(CARD), log.toString());
		assertEquals("00", cvv.getResponseCode());
		assertTrue(cvv.getCVV().matches("[0-9]{3}"), cvv.getCVV());
		assertEquals("00", hsm_.validateCardVerficationValue(44, CARD, "2812", "101", cvv.getCVV()).getResponseCode());
		// Adding one modulo 1000 and padding to three digits always gives a different three-digit
		// value, so 999 becomes 000.
		String other = String.format("%03d", (Integer.parseInt(cvv.getCVV()) + 1) % 1000);
		assertNotEquals("00", hsm_.validateCardVerficationValue(44, CARD, "2812", "101", other).getResponseCode());
	}

	@Test
	void encryptKey() {
		HSMResponse single = hsm_.getEncPPK("0123456789ABCDEF", 1, 'E');
		assertEquals("00", single.getResponseCode());
		assertEquals(16, single.getEncPPK().length());
		// This value stays fixed because HsmStandIn computes it from the clear key alone, not from
		// stored key 1.
		assertEquals("D5D4", single.getEncKVC());
		HSMResponse pair = hsm_.getEncPPK("0123456789ABCDEFFEDCBA9876543210", 2, 'C');
		assertEquals("00", pair.getResponseCode());
		assertEquals(32, pair.getEncPPK().length());
		assertEquals("08D7", pair.getEncKVC());
	}

	@Test
	void clrPINEncryptChecksItsInput() throws Exception {
		byte[] block = hsm_.clrPINEncrypt(CARD, "1234", 4, IWK);
		// The block is eight bytes; the next two checks show that it is not all zeros and that it
		// changes with the IWK.
		assertEquals(8, block.length);
		assertNotEquals(Util.toHexString(new byte[8]), Util.toHexString(block));
		assertNotEquals(Util.toHexString(block), Util.toHexString(hsm_.clrPINEncrypt(CARD, "1234", 4, "FEDCBA9876543210")));
		assertEquals("IWK is not valid",
				assertThrows(Exception.class, () -> hsm_.clrPINEncrypt(CARD, "1234", 4, "0123")).getMessage());
		assertEquals("Invalid cardNo. length",
				assertThrows(Exception.class, () -> hsm_.clrPINEncrypt("41234", "1234", 4, IWK)).getMessage());
		// A five-digit PIN with a declared length of 4 is refused, and a declared length of 5 with
		// a four-digit PIN is refused with a different message.
		assertEquals("Invalid PIN",
				assertThrows(Exception.class, () -> hsm_.clrPINEncrypt(CARD, "12345", 4, IWK)).getMessage());
		assertEquals("Invalid PIN length",
				assertThrows(Exception.class, () -> hsm_.clrPINEncrypt(CARD, "1234", 5, IWK)).getMessage());
	}

	@Test
	void disconnect() throws Exception {
		// A new connection is used so that disconnecting it leaves the shared hsm_ open.
		assertTrue(new HSMConnection("127.0.0.1", standIn_.getLocalPort(), "hsm").disconnect());
	}
}
