package com.i2c.interfaces.hsm;

import com.i2c.api.hsm.HSMResponse;

/**
 * An interface defining the required functionalities possessed by all the HSM device connections. 
 */

public interface HSMInterface {
	
	/**
	 * Pin generation is performed by provided HSM device using provided data byte-array.
	 * @param data PIN Generation data byte-array for any specific purpose.
	 * @return @{link HSMResponse} response against PIN generation.
	 */
	public HSMResponse generatePIN(byte[] data);
	
	/**
	 * CVC Generation is performed by provided HSM device using provided data byte-array.
	 * @param data CVC Generation data byte-array for any specific purpose.
	 * @return @{link HSMResponse} response against CVC generation.
	 */
	public HSMResponse generateCVC(byte[] data);
	
	/**
	 * CVV Generation is performed by provided HSM device using provided data byte-array.
	 * @param data CVV Generation data byte-array for any specific purpose.
	 * @return @{link HSMResponse} response against CVV generation.
	 */
	public HSMResponse generateCVV(byte[] data);
	
	/**
	 * CVC2 Generation is performed by provided HSM device using provided data byte-array.
	 * @param data CVC2 Generation data byte-array for any specific purpose.
	 * @return @{link HSMResponse} response against CVC2 generation.
	 */
	public HSMResponse generateCVC2(byte[] data);
	/**
	 * CVV2 Generation is performed by provided HSM device using provided data byte-array.
	 * @param data CVV2 Generation data byte-array for any specific purpose.
	 * @return @{link HSMResponse} response against CVV2 generation.
	 */
	public HSMResponse generateCVV2(byte[] data);
	
	/**
	 * PIN verification is performed by provided HSM device using provided data byte-array.
	 * @param data PIN verification data byte-array for any specific purpose.
	 * @return @{link HSMResponse} response against PIN verification.
	 */
	public HSMResponse verifyPIN(byte[] data);
	/**
	 * CVC verification is performed by provided HSM device using provided data byte-array.
	 * @param data CVC verification data byte-array for any specific purpose.
	 * @return @{link HSMResponse} response against CVC verification.
	 */
	public HSMResponse verifyCVC(byte[] data);
	
	/**
	 * CVV verification is performed by provided HSM device using provided data byte-array.
	 * @param data CVV verification data byte-array for any specific purpose.
	 * @return @{link HSMResponse} response against CVV verification.
	 */
	public HSMResponse verifyCVV(byte[] data);
	
	/**
	 * CVC2 verification is performed by provided HSM device using provided data byte-array.
	 * @param data CVC2 verification data byte-array for any specific purpose.
	 * @return @{link HSMResponse} response against CVC2 verification.
	 */
	public HSMResponse verifyCVC2(byte[] data);
	
	/**
	 * CVV2 verification is performed by provided HSM device using provided data byte-array.
	 * @param data CVV2 verification data byte-array for any specific purpose.
	 * @return @{link HSMResponse} response against CVV2 verification.
	 */
	public HSMResponse verifyCVV2(byte[] data);
}
