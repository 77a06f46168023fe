/*
 * Builds request messages for a hardware security module in a mainframe byte format, covering
 * clear PIN encryption, PIN translation, PIN offset generation and verification, CVV generation
 * and verification, and data encryption and decryption. Each public builder fills a body of fixed
 * or computed size at fixed byte offsets, mostly from hex-digit strings converted by
 * Util.toHexBytes. It then prepends the 6-byte header from computeMsgHdr, so the result is always
 * the body length plus 6. Every body begins with the same 10 bytes: a 3-byte function code at 0,
 * FIC at 3 and FM at 9. The class holds only constants, so one instance can serve any number of
 * calls.
 */
package com.i2c.api.hsm;

import com.i2c.utils.Util;
import com.i2c.utils.logging.I2cLogger;

public class MFFactory {
	private final String FM = "00";
	/**
	 * Key index written as the last byte of the translate-PIN message; unlike the other builders,
	 * that message takes no index from the caller.
	 */
	private final int PPK_INDEX = 1;
	/**
	 * Twelve hex digits, filling body offsets 3 through 8 in every message, ahead of FM at offset
	 * 9.
	 */
	private final String FIC = "555555555555";
	/** The clear key that the PIN block travels under from clear PIN encryption to translation. */
	private final String CLEAR_PIN_KEY = "0123456789012345";
	/**
	 * Each function code is six hex digits, so it fills body offsets 0 through 2, before FIC
	 * starts at 3.
	 */
	private final String FC_2_CLEAR_PIN = "EE0600";
	private final String FC_2_TRNS_PIN = "EE0602";
	private final String FC_2_VERIFY_PIN = "EE0603";
	private final String FC_2_GEN_PIN_OFFSET = "EE0604";

	private final String FC_2_ENCRYPT_DATA = "EE0800";
	private final String FC_2_DECRYPT_DATA = "EE0801";
	private final String FC_2_GEN_CVV = "EE0802";
	private final String FC_2_VERIFY_CVV = "EE0803";

	/**
	 * Every builder passes this same value, so every header carries sequence number 1.
	 */
	private final short SEQ_NUM = 1;

	/**
	 * Packs the 6-byte header: two constant bytes, then the sequence number and body length, each
	 * big-endian over two bytes. For example, sequence 1 and length 300 give 01 01 00 01 01 2C,
	 * since 300 / 256 = 1 and 300 % 256 = 44 (0x2C).
	 */
	private byte[] computeMsgHdr(short sequenceNo, short messageLength) {
		byte[] messageHeader = new byte[6];

		I2cLogger.logger.log(I2cLogger.FINEST,
				("Sequence Num -->" + sequenceNo + "\n" + "Message length -->" + messageLength));

		messageHeader[0] = 0x01;
		messageHeader[1] = 0x01;
		// Division and modulo by 256 split each short into its high and low byte, so any value up
		// to 65535 fits.
		messageHeader[2] = (byte) (sequenceNo / 256);
		messageHeader[3] = (byte) (sequenceNo % 256);
		messageHeader[4] = (byte) (messageLength / 256);
		messageHeader[5] = (byte) (messageLength % 256);

		I2cLogger.logger.log(I2cLogger.FINEST,
				("Header Message -->" + messageHeader + "<--" + "message header Length-->" + messageLength));
		I2cLogger.logger.log(I2cLogger.FINEST, ("Header Message -->" + Util.toHexString(messageHeader)));

		return messageHeader;
	}

	/*====================================================================================
	 * Function Name: MF 2 ClearPIN Encryption
	 *
	 * Description: Returns a byte array message to clear PIN encryption acc to
	 * mainframe format.
	=====================================================================================*/
	public byte[] getMF2ClearPINEncrypt(String pin, String anb) {
		// Uses CLEAR_PIN_KEY, the same key getMF2TranslatePIN writes, so a block made here can be
		// passed on to translation.
		return getMF2ClearPINEncrypt(pin, anb, CLEAR_PIN_KEY);
	}

	// key is the clear key to encrypt the PIN under, 16 hex digits.
	public byte[] getMF2ClearPINEncrypt(String pin, String anb, String key) {
		// Two digits fit in each byte, so an odd digit count rounds up. A 5-digit PIN needs 3
		// bytes, giving a 31-byte body and a 37-byte result, while a 4-digit PIN gives 30 and 36.
		int pinLengthHalf = (pin.length() + 1) / 2;
		int msgLength = 28 + pinLengthHalf;
		byte[] msg = new byte[msgLength];
		byte[] hdrPlusMsg = new byte[msgLength + 6];
		int pinLength = pin.length();

		// The PIN is padded with a trailing 0 to an even digit count, so that it packs into
		// exactly pinLengthHalf bytes. A PIN of 12345 is sent as 123450.
		if (pin.length() % 2 != 0) {
			pin = pin + "0";
		}

		I2cLogger.logger.log(I2cLogger.FINEST, ("FuncModifier -->" + FM + "\n" + "PIN length -->" + pin.length() + "\n"
				+ "PIN -->" + "****" + "\n" + "ANB -->" + anb));

		msg = Util.copyArrayData(msg, Util.toHexBytes(FC_2_CLEAR_PIN), 0);
		msg = Util.copyArrayData(msg, Util.toHexBytes(FIC), 3);
		msg = Util.copyArrayData(msg, Util.toHexBytes(FM), 9);
		// This field carries the PIN's own length, taken before the padding.
		msg = Util.copyArrayData(msg, Util.toHexBytes(String.valueOf(pinLength)), 10);
		// The byte count of the packed PIN follows the length field, and the offsets of every
		// later field shift by this same amount.
		msg = Util.copyArrayData(msg, Util.toHexBytes(String.valueOf(pinLengthHalf)), 11);
		msg = Util.copyArrayData(msg, Util.toHexBytes(pin), 12);
		// ANB fills six bytes right after the PIN. With a 3-byte PIN that is offsets 15 to 20,
		// then the constant at 21 and the 8-byte key at 23 to 30, ending exactly at 28 + 3.
		msg = Util.copyArrayData(msg, Util.toHexBytes(anb), 12 + pinLengthHalf);
		msg = Util.copyArrayData(msg, Util.toHexBytes("0910"), 18 + pinLengthHalf);
		msg = Util.copyArrayData(msg, Util.toHexBytes(key), 20 + pinLengthHalf);

		// The header length is the body alone, without the 6 header bytes.
		hdrPlusMsg = Util.copyArrayData(hdrPlusMsg, computeMsgHdr(SEQ_NUM, (short) (msg.length)), 0);
		hdrPlusMsg = Util.copyArrayData(hdrPlusMsg, msg, 6);
		// The message carries the clear PIN, so only its length is logged
		I2cLogger.logger.log(I2cLogger.FINEST,
				"Final message format to clear PIN encrypt --> length " + hdrPlusMsg.length);

		return hdrPlusMsg;
	}

	/*====================================================================================
	 * Function Name: MF 2 ClearPIN Translate
	 *
	 * Description: Returns a byte array message to translate a PIN acc to
	 * mainframe format.
	=====================================================================================*/
	public byte[] getMF2TranslatePIN(String anb, int pinLength, byte[] decryptedPIN) {
		// Fixed layout: the 8-byte PIN block sits at 10 and the key at 20. The constant fields and
		// ANB run from 28 to 37, and the key index is at 38, giving a 39-byte body and a 45-byte
		// result.
		byte[] msg = new byte[39], hdrPlusMsg = new byte[45];

		I2cLogger.logger.log(I2cLogger.FINEST, ("Function modifier -->" + FM + "\n" + "PVK index -->" + PPK_INDEX
				+ "\n" + "ANB -->" + anb + "\n" + "PIN length -->" + pinLength));

		msg = Util.copyArrayData(msg, Util.toHexBytes(FC_2_TRNS_PIN), 0);
		msg = Util.copyArrayData(msg, Util.toHexBytes(FIC), 3);
		msg = Util.copyArrayData(msg, Util.toHexBytes(FM), 9);
		// The block is copied as raw bytes rather than converted from hex. It is expected to be 8
		// bytes, because the next field starts at offset 18.
		msg = Util.copyArrayData(msg, decryptedPIN, 10);
		msg = Util.copyArrayData(msg, Util.toHexBytes("0910"), 18);
		// This must be the key the PIN block was encrypted under. A block built with a custom key
		// in the three-argument getMF2ClearPINEncrypt would not match it.
		msg = Util.copyArrayData(msg, Util.toHexBytes(CLEAR_PIN_KEY), 20);
		msg = Util.copyArrayData(msg, Util.toHexBytes("01"), 28);
		msg = Util.copyArrayData(msg, Util.toHexBytes(anb), 29);
		msg = Util.copyArrayData(msg, Util.toHexBytes("01"), 35);
		msg = Util.copyArrayData(msg, Util.toHexBytes("0200"), 36);
		msg = Util.copyArrayData(msg, Util.toHexBytes(String.valueOf(PPK_INDEX)), 38);

		hdrPlusMsg = Util.copyArrayData(hdrPlusMsg, computeMsgHdr(SEQ_NUM, (short) msg.length), 0);
		hdrPlusMsg = Util.copyArrayData(hdrPlusMsg, msg, 6);
		// The message carries the PIN block, so only its length is logged
		I2cLogger.logger.log(I2cLogger.FINEST,
				"Final message format to translate PIN --> length " + hdrPlusMsg.length);

		return hdrPlusMsg;
	}

	/*====================================================================================
	 * Function Name: MF 2 PIN Offset
	 *
	 * Description: Returns a byte array message to generate a PIN offset acc to
	 * mainframe format.
	=====================================================================================*/
	public byte[] getMF2GeneratePINOffset(String pin, String anb, int pvkIndex, String pan, int pinLength,
			byte[] encryptedPIN) {
		// The body holds the encrypted PIN block at 10 to 17 and four constant bytes at 18 to 21.
		// ANB follows at 22, then a constant, the PVK index at 30 and the PAN at 31 to 38, giving
		// 39 bytes plus the 6-byte header.
		byte[] msg = new byte[39], hdrPlusMsg = new byte[45];

		I2cLogger.logger.log(I2cLogger.FINEST, ("Function Modifier: " + FM + "\nPIN: " + "****" + "\nANB: " + anb
				+ "\nPVK Index: " + pvkIndex + "\nPAN/Card Number: " + "****" + "\nPIN Length: " + pinLength));

		msg = Util.copyArrayData(msg, Util.toHexBytes(FC_2_GEN_PIN_OFFSET), 0);
		msg = Util.copyArrayData(msg, Util.toHexBytes(FIC), 3);
		msg = Util.copyArrayData(msg, Util.toHexBytes(FM), 9);
		// The raw 8-byte block is copied as is. Only the encrypted block enters the message; the
		// clear PIN argument is not packed.
		msg = Util.copyArrayData(msg, encryptedPIN, 10);
		msg = Util.copyArrayData(msg, Util.toHexBytes("02"), 18);
		msg = Util.copyArrayData(msg, Util.toHexBytes("00"), 19);
		msg = Util.copyArrayData(msg, Util.toHexBytes("01"), 20);
		msg = Util.copyArrayData(msg, Util.toHexBytes("01"), 21);
		msg = Util.copyArrayData(msg, Util.toHexBytes(anb), 22);
		msg = Util.copyArrayData(msg, Util.toHexBytes("0200"), 28);
		msg = Util.copyArrayData(msg, Util.toHexBytes(String.valueOf(pvkIndex)), 30);
		// The PAN fills the last eight bytes, so it is expected as 16 hex digits.
		msg = Util.copyArrayData(msg, Util.toHexBytes(pan), 31);

		hdrPlusMsg = Util.copyArrayData(hdrPlusMsg, computeMsgHdr(SEQ_NUM, (short) msg.length), 0);
		hdrPlusMsg = Util.copyArrayData(hdrPlusMsg, msg, 6);
		// The message carries the PIN block and PAN, so only its length is logged
		I2cLogger.logger.log(I2cLogger.FINEST,
				"Final message format to generate PIN Offset (calIBMOffset) --> length " + hdrPlusMsg.length);

		return hdrPlusMsg;
	}

	/*====================================================================================
	 * Function Name: MF 2 Generate CVV/CVC/CVV2/CVC2
	 *
	 * Description: Returns a byte array message to CVV generation acc to mainframe
	 * format.
	=====================================================================================*/
	public byte[] getMF2GenerateCVV(int cvkIndex, String cvvData) {
		// The body is the common 10-byte prefix, a constant at 10 to 11, the one-byte CVK index at
		// 12 and 16 bytes of CVV data at 13 to 28. That gives 29 bytes and a 35-byte result.
		byte[] msg = new byte[29], hdrPlusMsg = new byte[35];

		I2cLogger.logger
				.log(I2cLogger.FINEST, ("funcModifier -->" + FM + "\n" + "CVKIndex -->" + cvkIndex + "\n" + "CVVData -->"
						+ "****"));

		msg = Util.copyArrayData(msg, Util.toHexBytes(FC_2_GEN_CVV), 0);
		msg = Util.copyArrayData(msg, Util.toHexBytes(FIC), 3);
		msg = Util.copyArrayData(msg, Util.toHexBytes(FM), 9);
		msg = Util.copyArrayData(msg, Util.toHexBytes("0200"), 10);
		msg = Util.copyArrayData(msg, Util.toHexBytes(String.valueOf(cvkIndex)), 12);
		// The CVV data is expected as 32 hex digits to fill the 16 bytes up to the end of the
		// body.
		msg = Util.copyArrayData(msg, Util.toHexBytes(cvvData), 13);

		hdrPlusMsg = Util.copyArrayData(hdrPlusMsg, computeMsgHdr(SEQ_NUM, (short) msg.length), 0);
		hdrPlusMsg = Util.copyArrayData(hdrPlusMsg, msg, 6);
		// The message carries card data, so only its length is logged
		I2cLogger.logger.log(I2cLogger.FINEST,
				"Final message format to generate CVV --> length " + hdrPlusMsg.length);

		return hdrPlusMsg;
	}

	/**
	 * The CVV2, CVC and CVC2 variants delegate unchanged, so they send the same CVV function code
	 * and layout.
	 */
	public byte[] getMF2GenerateCVV2(int cvkIndex, String cvvData) {
		return getMF2GenerateCVV(cvkIndex, cvvData);

	}

	public byte[] getMF2GenerateCVC(int cvkIndex, String cvvData) {
		return getMF2GenerateCVV(cvkIndex, cvvData);
	}

	public byte[] getMF2GenerateCVC2(int cvkIndex, String cvvData) {
		return getMF2GenerateCVV(cvkIndex, cvvData);
	}

	/*====================================================================================
	 * Function Name: MF 2 VerifyPIN
	 *
	 * Description: Returns a byte array message to VerifyPIN acc to mainframe
	 * format.
	=====================================================================================*/
	public byte[] getMF2VerifyPIN(String anb, int pvkIndex, String pan, String offset, int pinLength,
			byte[] encryptedPIN) {
		// This has the same layout as offset generation up to the PAN at 31 to 38. A 6-byte offset
		// field at 39 and the PIN length byte at 45 are added, making 46 bytes, or 52 with the
		// header.
		byte[] msg = new byte[46], hdrPlusMsg = new byte[52];

		I2cLogger.logger.log(I2cLogger.FINEST,
				("funcModifier -->" + FM + "\n" + "ANB -->" + anb + "\n" + "pvkIndex -->" + pvkIndex + "\n"
						+ "pan -->"
						+ "****"));

		msg = Util.copyArrayData(msg, Util.toHexBytes(FC_2_VERIFY_PIN), 0);
		msg = Util.copyArrayData(msg, Util.toHexBytes(FIC), 3);
		msg = Util.copyArrayData(msg, Util.toHexBytes(FM), 9);
		msg = Util.copyArrayData(msg, encryptedPIN, 10);
		msg = Util.copyArrayData(msg, Util.toHexBytes("0200"), 18);
		msg = Util.copyArrayData(msg, Util.toHexBytes("01"), 20);
		msg = Util.copyArrayData(msg, Util.toHexBytes("01"), 21);
		msg = Util.copyArrayData(msg, Util.toHexBytes(anb), 22);
		msg = Util.copyArrayData(msg, Util.toHexBytes("0200"), 28);
		msg = Util.copyArrayData(msg, Util.toHexBytes(String.valueOf(pvkIndex)), 30);
		msg = Util.copyArrayData(msg, Util.toHexBytes(pan), 31);
		// Eight zeros are appended so that a 4-digit offset fills the 6-byte field: 1234 becomes
		// 123400000000, twelve hex digits. A longer offset would run into the PIN length at 45.
		msg = Util.copyArrayData(msg, Util.toHexBytes(offset + "00000000"), 39);
		msg = Util.copyArrayData(msg, Util.toHexBytes(String.valueOf(pinLength)), 45);

		hdrPlusMsg = Util.copyArrayData(hdrPlusMsg, computeMsgHdr(SEQ_NUM, (short) msg.length), 0);
		hdrPlusMsg = Util.copyArrayData(hdrPlusMsg, msg, 6);
		// The message carries the PIN block and PAN, so only its length is logged
		I2cLogger.logger
				.log(I2cLogger.FINEST, "Final message format to verify PIN --> length " + hdrPlusMsg.length);

		return hdrPlusMsg;
	}

	/*====================================================================================
	 * Function Name: MF 2 Verify CVV/CVC/CVV2/CVC2
	 *
	 * Description: Returns a byte array message to verify CVV acc to mainframe
	 * format.
	=====================================================================================*/
	public byte[] getMF2VerifyCVV(int cvkIndex, String cvvData, String cvv) {
		// The layout matches getMF2GenerateCVV through offset 28, then adds two bytes for the CVV
		// at 29 and 30, giving 31 bytes and a 37-byte result.
		byte[] msg = new byte[31], hdrPlusMsg = new byte[37];

		I2cLogger.logger
				.log(I2cLogger.FINEST, ("funcModifier -->" + FM + "\n" + "CVKIndex -->" + cvkIndex + "\n" + "CVVData -->"
						+ "****"));

		msg = Util.copyArrayData(msg, Util.toHexBytes(FC_2_VERIFY_CVV), 0);
		msg = Util.copyArrayData(msg, Util.toHexBytes(FIC), 3);
		msg = Util.copyArrayData(msg, Util.toHexBytes(FM), 9);
		msg = Util.copyArrayData(msg, Util.toHexBytes("0200"), 10);
		msg = Util.copyArrayData(msg, Util.toHexBytes(String.valueOf(cvkIndex)), 12);
		msg = Util.copyArrayData(msg, Util.toHexBytes(cvvData), 13);
		// The CVV goes through Util.toHexBytesCVV instead of toHexBytes and must produce two bytes
		// to end at offset 30.
		msg = Util.copyArrayData(msg, Util.toHexBytesCVV(cvv), 29);

		hdrPlusMsg = Util.copyArrayData(hdrPlusMsg, computeMsgHdr(SEQ_NUM, (short) msg.length), 0);
		hdrPlusMsg = Util.copyArrayData(hdrPlusMsg, msg, 6);
		// The message carries card data and the CVV, so only its length is logged
		I2cLogger.logger.log(I2cLogger.FINEST,
				"Final message format to verify CVV --> length " + hdrPlusMsg.length);

		return hdrPlusMsg;
	}

	/**
	 * The CVV2, CVC and CVC2 verify variants delegate unchanged and send the same message as
	 * getMF2VerifyCVV.
	 */
	public byte[] getMF2VerifyCVV2(int cvkIndex, String cvvData, String cvv) {
		return getMF2VerifyCVV(cvkIndex, cvvData, cvv);
	}

	public byte[] getMF2VerifyCVC(int cvkIndex, String cvvData, String cvv) {
		return getMF2VerifyCVV(cvkIndex, cvvData, cvv);
	}

	public byte[] getMF2VerifyCVC2(int cvkIndex, String cvvData, String cvv) {
		return getMF2VerifyCVV(cvkIndex, cvvData, cvv);
	}

	/*===============================================================
	 * Function Name:getMF2Encrypt
	 * Description: Returns a byte array message to encrypt data acc to
	 * mainframe format.
	=================================================================*/
	public byte[] getMF2Encrypt(int dpkIndex, int cipherMode, String inputChainValue, String cipherData) {
		// The body size follows the data. Thirty-two hex digits of cipherData become 16 bytes,
		// making a 39-byte body and a 45-byte result.
		byte[] dataToEncipher = Util.toHexBytes(cipherData);
		int dataLength = dataToEncipher.length;
		byte[] msg = new byte[23 + dataLength], hdrPlusMsg = new byte[29 + dataLength];

		I2cLogger.logger.log(I2cLogger.FINEST, ("Function modifier -->" + FM + "\n" + "DPK index -->" + dpkIndex + "\n"
				+ "Data to Encipher length -->" + dataLength));

		msg = Util.copyArrayData(msg, Util.toHexBytes(FC_2_ENCRYPT_DATA), 0);
		msg = Util.copyArrayData(msg, Util.toHexBytes(FIC), 3);
		msg = Util.copyArrayData(msg, Util.toHexBytes(FM), 9);
		msg = Util.copyArrayData(msg, Util.toHexBytes("0200"), 10);
		msg = Util.copyArrayData(msg, Util.toHexBytes(String.valueOf(dpkIndex)), 12);
		msg = Util.copyArrayData(msg, Util.toHexBytes(String.valueOf(cipherMode)), 13);
		// The chaining value fills offsets 14 to 21, so it is expected as 16 hex digits.
		msg = Util.copyArrayData(msg, Util.toHexBytes(inputChainValue), 14);
		// The data length goes in as one byte written in hex. A length of 16 becomes "10", then
		// 0x10 at offset 22.
		msg = Util.copyArrayData(msg, Util.toHexBytes(Integer.toHexString(dataLength)), 22);
		msg = Util.copyArrayData(msg, dataToEncipher, 23);

		hdrPlusMsg = Util.copyArrayData(hdrPlusMsg, computeMsgHdr(SEQ_NUM, (short) msg.length), 0);
		hdrPlusMsg = Util.copyArrayData(hdrPlusMsg, msg, 6);

		// The message carries the data to encipher, so only its length is logged
		I2cLogger.logger.log(I2cLogger.FINEST,
				"Final message format for data encryption --> length " + hdrPlusMsg.length);

		return hdrPlusMsg;
	}

	/*===============================================================
	 * Function Name:getMF2Decrypt
	 * Description: Returns a byte array message to decrypt data acc to
	 * mainframe format.
	=================================================================*/
	public byte[] getMF2Decrypt(int dpkIndex, int cipherMode, String inputChainValue, String cipherData) {
		// The layout is the same as getMF2Encrypt, with only the function code changed. The
		// ciphertext is converted from hex and its byte count sizes both arrays.
		byte[] dataToEncipher = Util.toHexBytes(cipherData);
		int dataLength = dataToEncipher.length;
		byte[] msg = new byte[23 + dataLength], hdrPlusMsg = new byte[29 + dataLength];

		I2cLogger.logger.log(I2cLogger.FINEST, ("Function modifier -->" + FM + "\n" + "DPK index -->" + dpkIndex + "\n"
				+ "Data to Encipher -->" + cipherData));

		msg = Util.copyArrayData(msg, Util.toHexBytes(FC_2_DECRYPT_DATA), 0);
		msg = Util.copyArrayData(msg, Util.toHexBytes(FIC), 3);
		msg = Util.copyArrayData(msg, Util.toHexBytes(FM), 9);
		msg = Util.copyArrayData(msg, Util.toHexBytes("0200"), 10);
		msg = Util.copyArrayData(msg, Util.toHexBytes(String.valueOf(dpkIndex)), 12);
		msg = Util.copyArrayData(msg, Util.toHexBytes(String.valueOf(cipherMode)), 13);
		msg = Util.copyArrayData(msg, Util.toHexBytes(inputChainValue), 14);
		// As for encryption, the byte count is written in hex at offset 22. Thirty-two hex digits
		// of input, which is 16 bytes, give 0x10.
		msg = Util.copyArrayData(msg, Util.toHexBytes(Integer.toHexString(dataLength)), 22);
		msg = Util.copyArrayData(msg, dataToEncipher, 23);

		hdrPlusMsg = Util.copyArrayData(hdrPlusMsg, computeMsgHdr(SEQ_NUM, (short) msg.length), 0);
		hdrPlusMsg = Util.copyArrayData(hdrPlusMsg, msg, 6);

		I2cLogger.logger.log(I2cLogger.FINEST,
				("Final message format for data decryption -->" + Util.toHexString(hdrPlusMsg)));

		return hdrPlusMsg;
	}

}
