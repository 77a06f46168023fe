/*
 * Wraps one connection to an HSM. Each public operation has the MFFactory build a request byte
 * array, passes it to the HSMManager and returns the HSMResponse, or a string taken from it. The
 * constructor connects and then probes the link with an encryption; a blank result disconnects and
 * throws, so every method can rely on a connected manager. The PIN methods chain three HSM calls,
 * each feeding its output into the next request: clear PIN encrypt, translate, then generate
 * offset or verify. validatePinBlock skips the factory and frames its own request in pinVerifyIBM.
 */
package com.i2c.api.hsm;

import com.i2c.utils.Util;
import com.i2c.utils.logging.I2cLogger;

import java.io.IOException;

public class HSMConnection {

	/**
	 * Passed as the cipher mode, with INPUT_CHAIN_VALUE, in both the encrypt and decrypt requests,
	 * so data encrypted here is decrypted with matching parameters.
	 */
	private final int CIPHER_MODE_ECB = 0;
	private final String INPUT_CHAIN_VALUE = "FFFFFFFFFFFFFFFF";
	private int hsmPort_;
	private String hsmIP_;
	/**
	 * Created once per connection and shared by all operations to build request byte arrays.
	 */
	private MFFactory mfFactory_ = new MFFactory();
	/**
	 * Assigned only in the constructor; every operation goes through it.
	 */
	private HSMManager hsmMgr_;

	public int getHsmPort() {
		return hsmPort_;
	}

	public String getHsmIP() {
		return hsmIP_;
	}

	/**
	 * hsmIP_ and hsmPort_ are recorded only after the probe succeeds.
	 */
	public HSMConnection(String ip, int port, String logPath) throws Exception {
		this.hsmMgr_ = new HSMManager(logPath, false, logPath, false);
		if (this.hsmMgr_.connect(ip, port)) {
			// The probe uses the default DPK index 1; a null or blank hex result means the
			// endpoint did not answer as expected.
			String temp = doEncrypt("FM007");
			if (temp == null || temp.trim().length() == 0) {
				// Releases the connection opened above before the exception reaches the caller.
				this.hsmMgr_.disconnect();
				throw new Exception("IP '" + ip + "', Port '" + port
						+ "' is not a valid HSM.");
			}
			this.hsmIP_ = ip;
			this.hsmPort_ = port;
		} else {
			throw new Exception("HSM connection failed.");
		}
	}

	public boolean disconnect() {
		return this.hsmMgr_.disconnect();
	}

	/**
	 * To generate Card Pin
	 */
	public HSMResponse generatePIN(String cardNo, String pin, int pvkIndex)
			throws IOException {
		// Takes the 12 characters that end one before the last character, e.g. "4000001234567899"
		// gives "000123456789". A card number shorter than 13 characters throws
		// StringIndexOutOfBoundsException.
		String anb = cardNo.substring(cardNo.length() - 13,
				cardNo.length() - 1);
		byte[] mfDecryptPIN = mfFactory_.getMF2ClearPINEncrypt(pin, anb);
		byte[] encryptedPIN;
		// The order matters: the HSM's reply to this request is the input to the translate request
		// built next.
		byte[] decryptedPIN = this.hsmMgr_.clrPINEncrypt(mfDecryptPIN);
		byte[] mf2TranslatePIN = mfFactory_.getMF2TranslatePIN(anb,
				pin.length(), decryptedPIN);
		// Translate PIN
		encryptedPIN = this.hsmMgr_.translatePIN(mf2TranslatePIN);
		// Generate PIN offset
		byte[] mf2GeneratePINOffset = mfFactory_.getMF2GeneratePINOffset(pin,
				anb, pvkIndex, cardNo, pin.length(), encryptedPIN);
		return this.hsmMgr_.generatePIN(mf2GeneratePINOffset);
	}

	/**
	 * To generate Card verification value.
	 * 
	 * @return CVV of the card.
	 */
	public HSMResponse generateCardVerificationValue(int cvkIndex,
			String cardNo, String expiryDate, String serviceCode) {
		// The card number, expiry date and service code are card data, so only the index is logged
		I2cLogger.logger.log(I2cLogger.INFO,
				new StringBuilder("CVK Index: ").append(cvkIndex).toString());
		// Blank parts are left out before padding, so the HSM gets only the fields that are
		// present.
		String cvvData = prepareCVVData(cardNo, expiryDate, serviceCode);
		byte[] mf2GenerateCVV = mfFactory_.getMF2GenerateCVV(cvkIndex, cvvData);
		return this.hsmMgr_.generateCVV(mf2GenerateCVV);
	}

	/**
	 * To generate CVV2 for the Card.
	 * 
	 * @return CVV of the card.
	 */
	public HSMResponse generateCardVerificationValue2(int cvkIndex,
			String cardNo, String expiryDate, String serviceCode) {
		// All four generate variants send the same request; the method name makes no difference.
		return generateCardVerificationValue(cvkIndex, cardNo, expiryDate,
				serviceCode);
	}

	/**
	 * To generate CVC for the Card.
	 * 
	 * @return CVC of the card.
	 */
	public HSMResponse generateCardVerificationCode(int cvkIndex,
			String cardNo, String expiryDate, String serviceCode) {
		return generateCardVerificationValue(cvkIndex, cardNo, expiryDate,
				serviceCode);
	}

	/**
	 * To generate CVC2 for the Card.
	 * 
	 * @return CVC of the card.
	 */
	public HSMResponse generateCardVerificationCode2(int cvkIndex,
			String cardNo, String expiryDate, String serviceCode) {
		return generateCardVerificationValue(cvkIndex, cardNo, expiryDate,
				serviceCode);
	}

	/**
	 * Follows the same three-step chain as generatePIN, but the last step verifies against the
	 * given offset instead of generating one.
	 */
	public HSMResponse validatePin(String cardNo, String pin, String offset,
			int pvkIndex) throws IOException {
		String anb = cardNo.substring(cardNo.length() - 13,
				cardNo.length() - 1);
		byte[] mf2ClearPINEncrypt = mfFactory_.getMF2ClearPINEncrypt(pin, anb);
		byte[] encryptedPIN;
		byte[] decryptedPIN = this.hsmMgr_.clrPINEncrypt(mf2ClearPINEncrypt);
		byte[] mf2TranslatePIN = mfFactory_.getMF2TranslatePIN(anb,
				pin.length(), decryptedPIN);
		// Translate PIN
		encryptedPIN = this.hsmMgr_.translatePIN(mf2TranslatePIN);

		byte[] mf2VerifyPIN = mfFactory_.getMF2VerifyPIN(anb, pvkIndex, cardNo,
				offset, pin.length(), encryptedPIN);
		return this.hsmMgr_.verifyPIN(mf2VerifyPIN);
	}

	/**
	 * Passes the caller's PIN block and ppkIndex straight to pinVerifyIBM with function modifier
	 * 0, with no clear-PIN or translate step.
	 */
	public HSMResponse validatePinBlock(String cardNo, String pinBlock,
			String offset, int pvkIndex, int pinLength, int ppkIndex)
			throws IOException {
		String anb = cardNo.substring(cardNo.length() - 13,
				cardNo.length() - 1);
		return pinVerifyIBM(0, pinBlock, ppkIndex, anb, pvkIndex,
				cardNo, pinLength, offset);
	}

	public HSMResponse validateCardVerficationValue(int cvkIndex,
			String cardNo, String expiryDate, String serviceCode, String cvv) {
		String cvvData = prepareCVVData(cardNo, expiryDate, serviceCode);
		// Uses the same padded data as generation, so a value from generateCardVerificationValue
		// can be checked here.
		byte[] mf2VerifyCVV = mfFactory_.getMF2VerifyCVV(cvkIndex, cvvData, cvv);
		return this.hsmMgr_.verifyCVV(mf2VerifyCVV);
	}

	public HSMResponse validateCardVerficationValue2(int cvkIndex,
			String cardNo, String expiryDate, String serviceCode, String cvv) {
		return validateCardVerficationValue(cvkIndex, cardNo, expiryDate,
				serviceCode, cvv);
	}

	public HSMResponse validateCardVerficationCode(int cvkIndex,
			String cardNo, String expiryDate, String serviceCode, String cvv) {
		return validateCardVerficationValue(cvkIndex, cardNo, expiryDate,
				serviceCode, cvv);
	}

	public HSMResponse validateCardVerficationCode2(int cvkIndex,
			String cardNo, String expiryDate, String serviceCode, String cvv) {
		return validateCardVerficationValue(cvkIndex, cardNo, expiryDate,
				serviceCode, cvv);
	}

	/**
	 * To encrypt the data.
	 * 
	 * @return The encrypted data
	 */
	public String doEncrypt(String cipherData) {
		// Index 1 is also what the constructor's probe uses.
		return doEncrypt(cipherData, 1);
	}

	/**
	 * To encrypt the data.
	 * 
	 * @return The encrypted data
	 */
	public String doEncrypt(String cipherData, int dpkIndex) {
		I2cLogger.logger.log(I2cLogger.FINE, new StringBuilder(
				"Encrypting data: ").append(cipherData).toString());
		// Pads to a multiple of 16: a length of 5 gives 5 % 16 = 5, so 11 spaces for 16
		// characters. A length that is already a multiple of 16 gets a full 16 more, and an empty
		// string becomes 16 spaces. Null input throws NullPointerException.
		int spaceLng = cipherData.length() % 16;
		spaceLng = 16 - spaceLng;
		I2cLogger.logger.log(I2cLogger.FINE, new StringBuilder("Spaces: ")
				.append(spaceLng).toString());

		// Add the spaces...
		for (int i = 1; i <= spaceLng; i++) {
			// Spaces go on the left; doDecrypt trims them off after decryption.
			cipherData = new StringBuilder(" ").append(cipherData).toString();
		}

		// Convert the data into HEX string
		String hexdata = Util.toHexString(cipherData);
		I2cLogger.logger.log(I2cLogger.FINE, new StringBuilder("Hex: ")
				.append(hexdata).toString());

		// Get the message format
		byte[] mf2Encrypt = this.mfFactory_.getMF2Encrypt(dpkIndex,
				CIPHER_MODE_ECB, INPUT_CHAIN_VALUE, hexdata);
		I2cLogger.logger.log(
				I2cLogger.FINE,
				new StringBuilder("MF2Encrypt: ").append(
						Util.toHexString(mf2Encrypt)).toString());

		// Encrypt the data
		HSMResponse hsmResp = this.hsmMgr_.doEncrypt(mf2Encrypt);
		if (hsmResp.getKeyAsHexString() == null) {
			return null;
		}
		return hsmResp.getKeyAsHexString();
	}

	/**
	 * To decrypt the data
	 * 
	 * @return The plain data
	 */
	public String doDecrypt(String cipherData) {
		return doDecrypt(cipherData, 1);
	}

	/**
	 * To decrypt the data
	 * 
	 * @return The decrypted data
	 */
	public String doDecrypt(String cipherData, int dpkIndex) {
		I2cLogger.logger.log(I2cLogger.FINE, new StringBuilder(
				"----> Cipher data is: ").append(cipherData).toString());
		I2cLogger.logger.log(I2cLogger.FINE, new StringBuilder(
				"----> DPK index is: ").append(dpkIndex).toString());

		// Get the message format...
		byte[] mf2Decrypt = this.mfFactory_.getMF2Decrypt(dpkIndex,
				CIPHER_MODE_ECB, INPUT_CHAIN_VALUE, cipherData);
		if (mf2Decrypt == null) {
			I2cLogger.logger
					.log(I2cLogger.FINE,
							"----> Message format to encrypt data is NULL.");
		}

		// Get the decrypted data
		HSMResponse hsmResp = this.hsmMgr_.doDecrypt(mf2Decrypt);
		if (hsmResp.getKeyAsHexString() == null) {
			return null;
		}

		// Convert the HEX data into String...
		String hexStr = Util.toString(hsmResp.getKeyAsHexString());
		if (hexStr == null) {
			return null;
		}

		// Trimming removes the left padding added by doEncrypt, but also any leading or trailing
		// spaces of the original text, so such spaces do not survive a round trip.
		return hexStr.trim();
	}

	public HSMResponse getEncPPK(String key, int keyLength, char ecbOrCbc) {
		return this.hsmMgr_.encIWK(key, keyLength, ecbOrCbc);
	}

	/**
	 * To get PIN block
	 * 
	 * @return The PIN block as byte[]
	 */
	public byte[] clrPINEncrypt(String cardNo, String pin, int pinLength,
			String iwk) throws Exception {
		// Every length is checked on the trimmed value, but the untrimmed strings are used below.
		if (iwk == null || iwk.trim().length() != 16) {
			throw new Exception("IWK is not valid");
		}

		if (cardNo == null || cardNo.trim().length() != 16) {
			throw new Exception("Invalid cardNo. length");
		}

		if (pin == null || pin.trim().length() != 4) {
			throw new Exception("Invalid PIN");
		}

		if (pinLength != 4) {
			throw new Exception("Invalid PIN length");
		}
		// With the 16-character card number required above, this is always characters 3 to 14.
		String anb = cardNo.substring(cardNo.length() - 13,
				cardNo.length() - 1);
		byte[] mf2ClearPINEncrypt = mfFactory_.getMF2ClearPINEncrypt(pin, anb, iwk);
		return this.hsmMgr_.clrPINEncrypt(mf2ClearPINEncrypt);
	}

	/**
	 * Joins card number, expiry and service code, skipping null or blank parts, then pads the
	 * result to 32 with "0"; e.g. 16 + 4 + 3 = 23 characters get 9 padding characters.
	 */
	private String prepareCVVData(String cardNo, String expiryDate,
			String serviceCode) {
		StringBuffer cvvStrBfr = new StringBuffer();
		if (cardNo != null && cardNo.trim().length() > 0) {
			cvvStrBfr.append(cardNo);
		}
		if (expiryDate != null && expiryDate.trim().length() > 0) {
			cvvStrBfr.append(expiryDate);
		}
		if (serviceCode != null && serviceCode.trim().length() > 0) {
			cvvStrBfr.append(serviceCode);
		}
		cvvStrBfr = Util.addCharPadding(cvvStrBfr.toString(), "0", 32, false);
		return cvvStrBfr.toString();
	}

	// Builds the PIN verification message from the PIN block, sends it to
	// the HSM and reads the response.
	private HSMResponse pinVerifyIBM(int funcModifier, String pinBlock,
			int ppkIndex, String ANB, int pvkIndex, String pan, int pinLength,
			String offset) throws IOException {
		// The 46-byte body is filled at fixed byte offsets, so each value must fit before the next
		// one starts: pinBlock has bytes 10–17, ANB 22–27, pan 31–38 and the offset field 39–44.
		int messageLength = 46;
		byte messageArray[] = new byte[messageLength];
		// Six header bytes followed by the body, 52 in all.
		byte finalMessage[] = new byte[messageLength + 6];
		try {
			I2cLogger.logger.log(I2cLogger.FINEST, new StringBuilder(
					"funcModifier -->").append(funcModifier).toString());
			I2cLogger.logger.log(I2cLogger.FINEST, new StringBuilder(
					"ppkIndex -->").append(ppkIndex).toString());
			I2cLogger.logger.log(I2cLogger.FINEST, new StringBuilder("ANB -->")
					.append(ANB).toString());
			I2cLogger.logger.log(I2cLogger.FINEST, new StringBuilder(
					"pvkIndex -->").append(pvkIndex).toString());
			I2cLogger.logger.log(I2cLogger.FINEST, new StringBuilder("pan -->")
					.append(pan).toString());

			messageArray = Util.copyArrayData(messageArray,
					Util.toHexBytes("EE0603"), 0);
			messageArray = Util.copyArrayData(messageArray,
					Util.toHexBytes("555555555555"), 3);
			// funcModifier, ppkIndex, pvkIndex and pinLength each get a single-byte slot (9, 20,
			// 30, 45), placed between fixed neighbouring fields.
			messageArray = Util.copyArrayData(messageArray,
					Util.toHexBytes(new StringBuilder()
							.append(funcModifier).toString()), 9);
			messageArray = Util.copyArrayData(messageArray,
					Util.toHexBytes(pinBlock), 10);
			messageArray = Util.copyArrayData(messageArray,
					Util.toHexBytes("0200"), 18);
			messageArray = Util.copyArrayData(messageArray,
					Util.toHexBytes(new StringBuilder()
							.append(ppkIndex).toString()), 20);
			messageArray = Util.copyArrayData(messageArray,
					Util.toHexBytes("09"), 21);
			messageArray = Util.copyArrayData(messageArray,
					Util.toHexBytes(ANB), 22);
			messageArray = Util.copyArrayData(messageArray,
					Util.toHexBytes("0200"), 28);
			messageArray = Util.copyArrayData(messageArray,
					Util.toHexBytes(new StringBuilder()
							.append(pvkIndex).toString()), 30);
			messageArray = Util.copyArrayData(messageArray,
					Util.toHexBytes(pan), 31);
			// The offset is followed by eight '0' characters before conversion, filling its field
			// up to the pinLength byte at 45.
			messageArray = Util.copyArrayData(messageArray,
					Util.toHexBytes(new StringBuilder().append(offset)
							.append("00000000").toString()), 39);
			messageArray = Util.copyArrayData(messageArray,
					Util.toHexBytes(new StringBuilder().append(pinLength)
							.toString()), 45);

			// Sequence number 1 and the 46-byte body length go into the header ahead of the body
			// at offset 6.
			finalMessage = Util.copyArrayData(finalMessage,
					getMessageHeader((short) 1, (short) messageArray.length),
					0);
			finalMessage = Util
					.copyArrayData(finalMessage, messageArray, 6);
			// The message carries the PIN block and PAN, so only its length is shown
			System.out.println(new StringBuilder("Final verify Pin Message --> length ")
					.append(finalMessage.length).toString());
			I2cLogger.logger.log(I2cLogger.FINEST, new StringBuilder(
					"Final verify Pin Message -->").append(finalMessage)
					.toString());
			I2cLogger.logger.log(I2cLogger.FINEST, new StringBuilder(
					"Final verify Pin Message --> length ").append(
					finalMessage.length).toString());
			// The request is sent and then the reply is read from the same manager; any exception
			// becomes an IOException that keeps only the original message.
			this.hsmMgr_.sendMessage(finalMessage);
			return this.hsmMgr_.readMessage();
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Bytes 0 and 1 are fixed at 1, bytes 2–3 hold the sequence number and 4–5 the length, high
	 * byte first; e.g. length 46 gives 0 and 46, and 300 gives 1 and 44.
	 */
	private byte[] getMessageHeader(short sequenceNo, short messageLength) {
		byte messageHeader[] = new byte[6];
		I2cLogger.logger.log(I2cLogger.FINEST, new StringBuilder(
				"sequenceNo -->").append(sequenceNo).toString());
		I2cLogger.logger.log(I2cLogger.FINEST, new StringBuilder(
				"messageLength -->").append(messageLength).toString());
		messageHeader[0] = 1;
		messageHeader[1] = 1;
		messageHeader[2] = (byte) (sequenceNo / 256);
		messageHeader[3] = (byte) (sequenceNo % 256);
		messageHeader[4] = (byte) (messageLength / 256);
		messageHeader[5] = (byte) (messageLength % 256);
		I2cLogger.logger.log(I2cLogger.FINEST, new StringBuilder(
				"Header Message -->").append(messageHeader)
				.append("<--message header Length-->").append(messageLength)
				.toString());
		I2cLogger.logger.log(
				I2cLogger.FINEST,
				new StringBuilder("Header Message -->").append(
						Util.toHexString(messageHeader)).toString());
		return messageHeader;
	}
}
