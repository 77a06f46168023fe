/*
 * These tests check the hex, padding and date helpers of Util that the request messages are built
 * on.
 */
package com.i2c.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/** The rules of Util that the request messages rest on. */
class UtilTest {

	@Test
	void hexConversions() {
		// An odd-length string puts its last digit in a byte of its own (0x03), while the CVV form
		// pads the last digit with F.
		assertArrayEquals(new byte[] {0x1A, 0x03}, Util.toHexBytes("1A3"));
		assertArrayEquals(new byte[] {(byte) 0x97, (byte) 0x8F}, Util.toHexBytesCVV("978"));
		assertEquals("AB", Util.toHexString((byte) 0xAB));
		assertEquals("ABC", Util.toString("414243"));
	}

	@Test
	void addCharPadding() {
		assertEquals("00042", Util.addCharPadding("42", "0", 5, true).toString());
		assertEquals("42000", Util.addCharPadding("42", "0", 5, false).toString());
		// Padding works to the left or to the right up to the length given, and a longer input is
		// returned unchanged.
		assertEquals("123456", Util.addCharPadding("123456", "0", 5, true).toString());
	}

	@Test
	void getCurrentFormatDate() {
		// The month argument is zero-based, so 11 is the twelfth month, and the format gives
		// "2812" as a two-digit year followed by the month.
		GregorianCalendar date = new GregorianCalendar(2028, 11, 17);
		assertEquals("2812", Util.getCurrentFormatDate(Util.DATE_FORMAT1, date.getTime()));
		// An empty or unknown format gives an empty string.
		assertEquals("", Util.getCurrentFormatDate("", date.getTime()));
		assertEquals("", Util.getCurrentFormatDate("q", date.getTime()));
	}
}
