package com.i2c.utils;

import com.i2c.api.hsm.HSMConnection;
import com.i2c.api.hsm.HSMResponse;
import com.i2c.utils.logging.I2cLogger;

/**
 * Purpose of this class is to perform testing on HSM device connection by performing all required encryption and decryption tests. 
 *
 */
public class TestHSM {

	private String hsmIP_ = "192.168.0.46";
	private int hsmPort_ = 9001;
	private String logPath_ = "hsm";
	private String data_ = "Alex Morgan is good.";
	
	private int cvkIndex_=44, pvkIndex_=44;
	private String pin_ = "1234", cardNum_ = "1234567890123456", expiryDate_="2008-01-01", cvv_="978", serviceCode_="001";
	
	
	private String temp_ = "";
	/**
	 * Main method for executing HSM connection testing. User may supply some additional parameters as well if he wants to check other data.
	 * @param args
	 * It performs all encryption and decryption data encoding testing on HSM connection and provide required results.
	 */
	public static void main(String args[]){
		TestHSM test = new TestHSM();
		if (args.length > 0){
			try{
				// parseParams needs all nine arguments in the order shown in the usage message. A
				// missing or non-numeric argument throws partway through, so the fields assigned
				// before that point keep their new values and the rest keep their defaults. The
				// test then still runs.
				test.parseParams(args);
			}catch(Exception e){
				e.printStackTrace();
				I2cLogger.logger.log(I2cLogger.INFO, "Parameter sequest is: ip port cvkIndex pvkIndex pin cardNum expiry cvv serviceCode");
			}
		}
		I2cLogger.logger.log(I2cLogger.INFO, "##########################################");
		test.testHSMConnection();
		I2cLogger.logger.log(I2cLogger.INFO, "##########################################");		
		// The exit status is 0 whatever the outcome. Failures show only in the log and stack
		// traces.
		System.exit(0);
	}
	
	
	/**
	 * @param args
	 * @throws Exception
	 * It parses requested parameters user provide along with normal command for java.
	 */
	private void parseParams(String args[])throws Exception{
		hsmIP_ = args[0];
		hsmPort_ = Integer.parseInt(args[1]);
		
		cvkIndex_ = Integer.parseInt(args[2]);
		pvkIndex_ = Integer.parseInt(args[3]);
		pin_ = args[4];
		cardNum_ = args[5];
		expiryDate_ = args[6];
		cvv_ = args[7];
		serviceCode_ = args[8];
	}
	
	/**
	 * It performs testing of HSM device connection on provided device location with provided data.
	 */
	private void testHSMConnection(){
		try{
			HSMConnection hsmConn = new HSMConnection(hsmIP_, hsmPort_, logPath_);
			
			temp_ = hsmConn.doEncrypt(data_);
			I2cLogger.logger.log(I2cLogger.INFO, "Encrypted data is: "+temp_);
			// A null from encryption skips decryption but not the PIN and CVC steps below.
			if (temp_ != null){
				temp_ = hsmConn.doDecrypt(temp_);
				I2cLogger.logger.log(I2cLogger.INFO, "Decrypted data is: "+temp_);	
			}
			HSMResponse hsmResp = hsmConn.generatePIN(cardNum_, pin_, pvkIndex_);
			I2cLogger.logger.log(I2cLogger.INFO, "PIN Offset generation response code is: "+hsmResp.getResponseCode());
			I2cLogger.logger.log(I2cLogger.INFO, "PIN Offset is generated as: "+hsmResp.getOffset());
			
			// This passes in the offset returned by the generation step, so it checks that round
			// trip and must stay after generatePIN.
			hsmResp = hsmConn.validatePin(cardNum_, pin_, hsmResp.getOffset(), pvkIndex_);
			I2cLogger.logger.log(I2cLogger.INFO, "PIN Offset verification response code is: "+hsmResp.getResponseCode());
			
			hsmResp = hsmConn.generateCardVerificationCode(cvkIndex_, cardNum_, expiryDate_, serviceCode_);
			I2cLogger.logger.log(I2cLogger.INFO, "CVC generation response code is: "+hsmResp.getResponseCode());
			I2cLogger.logger.log(I2cLogger.INFO, "CVC is generated as: "+hsmResp.getCVV());
			
			// The CVC produced by the previous call is fed back in, so this verifies the
			// generate/validate round trip.
			hsmResp = hsmConn.validateCardVerficationCode(cvkIndex_, cardNum_, expiryDate_, serviceCode_, hsmResp.getCVV());
			I2cLogger.logger.log(I2cLogger.INFO, "CVC verification response code is: "+hsmResp.getResponseCode());
			
			// This checks the configured cvv_ value rather than a generated one, so its response
			// depends on cvv_ matching the card data and key index.
			hsmResp = hsmConn.validateCardVerficationValue(cvkIndex_, cardNum_, expiryDate_, serviceCode_, cvv_);
			I2cLogger.logger.log(I2cLogger.INFO, "CVV verification response code is: "+hsmResp.getResponseCode());		
			
		}catch(Exception e){
			// The first exception ends the run, and no later step executes.
			e.printStackTrace();
		}		
	}
}
