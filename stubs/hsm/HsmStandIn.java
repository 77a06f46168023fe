/*
 * A stand-in for the HSM device, which these machines lack; it is not the device. It listens on
 * 127.0.0.1 and answers the requests that MFFactory, HSMConnection and HSMManager build, one reply
 * a request, computing each answer from the request with the JDK's DES and DESede ciphers. Stored
 * key nn is derived from its number (the first 16 bytes of SHA-256 of "stored key nn"), the same
 * on every run. PIN blocks are read and written as ISO format 0, whatever format byte a request
 * names.
 *
 * Run: java stubs/hsm/HsmStandIn.java 9001
 */
package hsm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HsmStandIn {

	private static final int OK = 0x00;
	private static final int UNKNOWN_FUNCTION = 0x01;
	private static final int VERIFY_FAILED = 0x08;
	private static final int BAD_REQUEST = 0x0F;
	private static final String DECIMALISATION = "0123456789012345";
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	public static void main(String[] a_args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(a_args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("HSM stand-in listening on 127.0.0.1:" + server.getLocalPort());
		serve(server);
	}

	/** Starts the stand-in in the background on a free port of 127.0.0.1. */
	public static ServerSocket start() throws IOException {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> serve(server));
		return server;
	}

	private static void daemon(Runnable a_run) {
		Thread thread = new Thread(a_run);
		thread.setDaemon(true);
		thread.start();
	}

	private static void serve(ServerSocket a_server) {
		try {
			while (true) {
				Socket socket = a_server.accept();
				daemon(() -> handle(socket));
			}
		} catch (IOException a_e) {
			// the server socket was closed
		}
	}

	/** Reads requests (6-byte header, then the body) and writes one reply to each. */
	private static void handle(Socket a_socket) {
		try (Socket socket = a_socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] header = new byte[6];
			while (true) {
				in.readFully(header);
				byte[] request = new byte[(header[4] & 0xFF) << 8 | header[5] & 0xFF];
				in.readFully(request);
				byte[] reply = answer(request);
				header[4] = (byte) (reply.length >> 8);
				header[5] = (byte) reply.length;
				out.write(join(header, reply));
				out.flush();
			}
		} catch (IOException a_e) {
			// the client closed the connection
		}
	}

	/** The reply body: request bytes 0-8, the response code, then the function's fields. */
	private static byte[] answer(byte[] a_req) {
		int code = OK;
		byte[] fields = new byte[0];
		try {
			switch (HEX.formatHex(a_req, 0, 3)) {
				case "EE0800": fields = encipher(a_req, Cipher.ENCRYPT_MODE); break;
				case "EE0801": fields = encipher(a_req, Cipher.DECRYPT_MODE); break;
				case "EE0802": fields = HEX.parseHex(cvv(a_req) + "F"); break;
				case "EE0803": code = (cvv(a_req) + "F").equals(HEX.formatHex(a_req, 29, 31)) ? OK : VERIFY_FAILED; break;
				case "EE0600": fields = clearPinEncrypt(a_req); break;
				case "EE0602": fields = translatePin(a_req); break;
				case "EE0604": fields = pinOffset(a_req); break;
				case "EE0603": code = verifyPin(a_req) ? OK : VERIFY_FAILED; break;
				case "EE0403": fields = encryptKey(a_req); break;
				default: code = UNKNOWN_FUNCTION;
			}
		} catch (RuntimeException | GeneralSecurityException a_e) {
			code = BAD_REQUEST;
		}
		return join(Arrays.copyOf(a_req, 9), new byte[] {(byte) code}, fields);
	}

	/** EE0800/EE0801: output chaining value, data length, then the result. */
	private static byte[] encipher(byte[] a_req, int a_mode) throws GeneralSecurityException {
		byte[] data = Arrays.copyOfRange(a_req, 23, 23 + (a_req[22] & 0xFF));
		byte[] chain = a_req[13] == 0 ? null : Arrays.copyOfRange(a_req, 14, 22);
		byte[] result = des(a_mode, key(a_req, 10), chain, data);
		byte[] cipherText = a_mode == Cipher.ENCRYPT_MODE ? result : data;
		return join(Arrays.copyOfRange(cipherText, cipherText.length - 8, cipherText.length),
				new byte[] {(byte) result.length}, result);
	}

	/** The CVV method: two blocks of the 16 data bytes, the double-length CVK, decimalised. */
	private static String cvv(byte[] a_req) throws GeneralSecurityException {
		byte[] cvk = key(a_req, 10);
		byte[] block = des(Cipher.ENCRYPT_MODE, Arrays.copyOf(cvk, 8), null, Arrays.copyOfRange(a_req, 13, 21));
		for (int i = 0; i < 8; i++) {
			block[i] ^= a_req[21 + i];
		}
		String result = HEX.formatHex(des(Cipher.ENCRYPT_MODE, cvk, null, block));
		StringBuilder digits = new StringBuilder(), letters = new StringBuilder();
		for (char c : result.toCharArray()) {
			if (c <= '9') {
				digits.append(c);
			} else {
				letters.append(c - 'A');
			}
		}
		return digits.append(letters).substring(0, 3);
	}

	/** EE0600: the clear PIN as an ISO format-0 block under the clear key that ends the request. */
	private static byte[] clearPinEncrypt(byte[] a_req) throws GeneralSecurityException {
		int packed = decimal(a_req[11]);
		String pin = HEX.formatHex(a_req, 12, 12 + packed).substring(0, decimal(a_req[10]));
		byte[] anb = Arrays.copyOfRange(a_req, 12 + packed, 18 + packed);
		return des(Cipher.ENCRYPT_MODE, key(a_req, 18 + packed), null, pinBlock(pin, anb));
	}

	/** EE0602: the PIN block from the input key to the output key. */
	private static byte[] translatePin(byte[] a_req) throws GeneralSecurityException {
		byte[] anb = Arrays.copyOfRange(a_req, 29, 35);
		String pin = pinUnderKey(a_req, anb);
		return des(Cipher.ENCRYPT_MODE, key(a_req, 36), null, pinBlock(pin, anb));
	}

	/** EE0604: the IBM 3624 offset, padded with F to 12 digits, then the count of its digits. */
	private static byte[] pinOffset(byte[] a_req) throws GeneralSecurityException {
		String pin = pinUnderKey(a_req, Arrays.copyOfRange(a_req, 22, 28));
		String natural = naturalPin(a_req, pin.length());
		StringBuilder offset = new StringBuilder();
		for (int i = 0; i < pin.length(); i++) {
			offset.append((pin.charAt(i) - natural.charAt(i) + 10) % 10);
		}
		return join(HEX.parseHex((offset + "FFFFFFFFFFFF").substring(0, 12)), new byte[] {(byte) pin.length()});
	}

	/** EE0603: whether the PIN is the natural PIN plus the offset, over the PIN length at byte 45. */
	private static boolean verifyPin(byte[] a_req) throws GeneralSecurityException {
		String pin = pinUnderKey(a_req, Arrays.copyOfRange(a_req, 22, 28));
		int length = decimal(a_req[45]);
		String natural = naturalPin(a_req, length);
		String offset = HEX.formatHex(a_req, 39, 45);
		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < length; i++) {
			expected.append((natural.charAt(i) - '0' + Character.digit(offset.charAt(i), 16)) % 10);
		}
		return expected.toString().equals(pin);
	}

	/** EE0403: the key specifier, the clear key under the encrypting key, its 3-byte check value. */
	private static byte[] encryptKey(byte[] a_req) throws GeneralSecurityException {
		byte[] clear = Arrays.copyOfRange(a_req, 16, 16 + (a_req[15] & 0xFF));
		byte[] chain = (a_req[13] & 0xF0) == 0 ? null : new byte[8];
		byte[] encrypted = des(Cipher.ENCRYPT_MODE, key(a_req, 10), chain, clear);
		byte[] check = des(Cipher.ENCRYPT_MODE, clear, null, new byte[8]);
		return join(Arrays.copyOfRange(a_req, 10, 13), encrypted, Arrays.copyOf(check, 3));
	}

	/** The PIN of the block at 10-17, under the key that starts at 18, with the given ANB. */
	private static String pinUnderKey(byte[] a_req, byte[] a_anb) throws GeneralSecurityException {
		byte[] block = des(Cipher.DECRYPT_MODE, key(a_req, 18), null, Arrays.copyOfRange(a_req, 10, 18));
		return pin(block, a_anb);
	}

	/** IBM 3624: the validation data at 31-38 under the PVK at 28-30, decimalised. */
	private static String naturalPin(byte[] a_req, int a_length) throws GeneralSecurityException {
		String result = HEX.formatHex(des(Cipher.ENCRYPT_MODE, key(a_req, 28), null, Arrays.copyOfRange(a_req, 31, 39)));
		StringBuilder natural = new StringBuilder();
		for (int i = 0; i < a_length; i++) {
			natural.append(DECIMALISATION.charAt(Character.digit(result.charAt(i), 16)));
		}
		return natural.toString();
	}

	/** ISO format 0: 0, the PIN length, the PIN, F padding, XOR 0000 and the 12 ANB digits. */
	private static byte[] pinBlock(String a_pin, byte[] a_anb) {
		return xorAnb(HEX.parseHex(("0" + Integer.toHexString(a_pin.length()) + a_pin + "FFFFFFFFFFFFFF").substring(0, 16)), a_anb);
	}

	/** The PIN of a clear ISO format-0 block; anything else is refused. */
	private static String pin(byte[] a_block, byte[] a_anb) {
		String clear = HEX.formatHex(xorAnb(a_block, a_anb));
		int length = Character.digit(clear.charAt(1), 16);
		if (length >= 4 && length <= 12) {
			String pin = clear.substring(2, 2 + length);
			if (pin.matches("[0-9]+") && Arrays.equals(pinBlock(pin, a_anb), a_block)) {
				return pin;
			}
		}
		throw new IllegalArgumentException("not an ISO format-0 PIN block");
	}

	private static byte[] xorAnb(byte[] a_block, byte[] a_anb) {
		byte[] block = a_block.clone();
		for (int i = 0; i < 6; i++) {
			block[2 + i] ^= a_anb[i];
		}
		return block;
	}

	/** Stored key nn: the client writes the decimal digits of nn as hex. Or 09 10 and a clear key. */
	private static byte[] key(byte[] a_req, int a_at) throws GeneralSecurityException {
		if (a_req[a_at] == 0x02 && a_req[a_at + 1] == 0x00) {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(("stored key " + decimal(a_req[a_at + 2])).getBytes(StandardCharsets.US_ASCII));
			return Arrays.copyOf(digest, 16);
		}
		if (a_req[a_at] == 0x09 && a_req[a_at + 1] == 0x10) {
			return Arrays.copyOfRange(a_req, a_at + 2, a_at + 10);
		}
		throw new IllegalArgumentException("unknown key specifier");
	}

	/** A single key K as K K K, a double-length key K1 K2 as K1 K2 K1. Chaining is CBC when given. */
	private static byte[] des(int a_mode, byte[] a_key, byte[] a_chain, byte[] a_data) throws GeneralSecurityException {
		byte[] key = new byte[24];
		for (int i = 0; i < key.length; i++) {
			key[i] = a_key[i % 16 % a_key.length];
		}
		SecretKeySpec spec = new SecretKeySpec(key, "DESede");
		Cipher cipher = Cipher.getInstance(a_chain == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
		if (a_chain == null) {
			cipher.init(a_mode, spec);
		} else {
			cipher.init(a_mode, spec, new IvParameterSpec(a_chain));
		}
		return cipher.doFinal(a_data);
	}

	private static int decimal(byte a_byte) {
		return Integer.parseInt(HEX.toHexDigits(a_byte));
	}

	private static byte[] join(byte[]... a_parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : a_parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}
}
