/*
 * Holds the values read back from one HSM reply. HSMConnection returns it from most operations and
 * reads getKeyAsHexString in doEncrypt and doDecrypt. Setters store what they are given; unset
 * strings stay null and significantOffsetDigits stays 0.
 */
package com.i2c.api.hsm;

public class HSMResponse {
	private String responseCode_;
	private String offset_;
	private int significantOffsetDigits_;
	private String cvv_;
	private byte[] key_;
	private String keyAsHexString_;
	private String encPPK_;
	private String encKVC_;
	public String getResponseCode() {
		return responseCode_;
	}
	public String getOffset() {
		return offset_;
	}
	/**
	 * The CVC, CVC2, CVV and CVV2 getters all return the single cvv_ field, which only setCVV
	 * sets.
	 */
	public String getCVC() {
		return cvv_;
	}
	public String getCVC2() {
		return cvv_;
	}
	public String getCVV() {
		return cvv_;
	}
	public String getCVV2() {
		return cvv_;
	}
	public int getSignificantOffsetDigits() {
		return significantOffsetDigits_;
	}
	/**
	 * Returns the stored array itself, so a caller's changes are seen by every later reader.
	 */
	public byte[] getKey() {
		return key_;
	}
	public String getKeyAsHexString() {
		return keyAsHexString_;
	}
	public void setResponseCode(String responseCode) {
		this.responseCode_ = responseCode;
	}
	public void setOffset(String offset) {
		this.offset_ = offset;
	}
	public void setCVV(String cvv) {
		this.cvv_ = cvv;
	}
	public void setSignificantOffsetDigits(int significantOffsetDigits) {
		this.significantOffsetDigits_ = significantOffsetDigits;
	}
	public void setKey(byte[] key) {
		this.key_ = key;
	}
	public void setKeyAsHexString(String keyAsHexString) {
		this.keyAsHexString_ = keyAsHexString;
	}
	public void setEncPPK(String encPPK) {
		this.encPPK_ = encPPK;
	}
	public String getEncPPK() {
		return encPPK_;
	}
	
	public void setEncKVC(String encKVC) {
		this.encKVC_ = encKVC;
	}
	public String getEncKVC() {
		return encKVC_;
	}
}
