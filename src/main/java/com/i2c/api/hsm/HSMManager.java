/*
 * Client for a hardware security module over one TCP connection. connect opens the socket and
 * stores the socket and its two streams in fields that every later request and read uses;
 * disconnect shuts them down. Most operations write request bytes the caller has already framed,
 * then read one reply framed as a 6-byte header whose bytes 4 and 5 give the body length. Body
 * byte 9 is the HSM response code, and each reader pulls its own fields from fixed positions after
 * it. encIWK is the one operation that builds its own request, using getMessageHeader for the
 * frame.
 */
package com.i2c.api.hsm;

import com.i2c.interfaces.hsm.HSMInterface;
import com.i2c.utils.Util;
import com.i2c.utils.emailing.I2cEmailer;
import com.i2c.utils.logging.I2cLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * The three fields are null until connect succeeds and are not cleared by disconnect. Each request
 * and read method uses them directly, so connect must come first and replies must be read in the
 * same order as their requests.
 */
public class HSMManager implements HSMInterface {
    /** Socket to connect HSM */
    private Socket skt_;
    /** Input stream to read data from HSM */
    private InputStream is_;
    /** Output stream to write data to HSM */
    private OutputStream os_;
    public HSMManager() throws Exception {

    }
    public HSMManager(String a_logPathOut, boolean a_overwriteOut, String a_logPathErr, boolean a_overwriteErr) throws Exception {
        this();
    }
    public boolean setLogPathOut(String a_logPathOut, boolean a_overwriteOut){
        try {
            return true;
        } catch (Exception a_e) {
            a_e.printStackTrace();
            return false;
        }
    }
    public boolean setLogPathErr(String a_logPathErr, boolean a_overwriteErr) {
        try {
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
	/**
	 * Returns true only when the socket and both of its streams were obtained. On any exception it
	 * logs at SEVERE with the stack trace, prints the trace, sends the built message by email
	 * under the error subject, and returns false.
	 */
	public boolean connect(String a_ipaddress, int a_port) {
        try {
		    I2cLogger.logger.log(I2cLogger.FINEST, "Connecting to HSM server [" + a_ipaddress + "] on Port [" + a_port + "]...");
			skt_ = new Socket(a_ipaddress, a_port);
            is_ = skt_.getInputStream();
            os_ = skt_.getOutputStream();
            return true;
        } catch (Exception a_e) {
            // The text names this machine's IP, as exposed by the emailer, together with the
            // target host and port, so the email identifies which link failed.
            String msg = "Machine ["+I2cEmailer.LOCAL_IP+"] is failed to connect with: "+
                        "\n\t HSM Server: " + a_ipaddress +
                        "\n\t HSM Port: " + a_port +
                        "\nPossible reasons: "+
                        "\n\t 1- Machine ["+I2cEmailer.LOCAL_IP+"] is not authenticated by HSM consol configuration "+
                        "\n\t 2- HSM Server is not valid "+
                        "\n\t 3- HSM Port is not valid "+
                        "\n\t 4- HSM Server is down ";
            I2cLogger.logger.log(I2cLogger.SEVERE, msg+"\nTechnical Reason: "+a_e.getMessage()+"\nStack Trace: ",a_e.getStackTrace());
            a_e.printStackTrace();
            I2cEmailer.emailer.sendEmail(I2cEmailer.ERROR_SUBJECT,msg);
        }
        return false;
	}
	/**
	 * The steps run in the order written and the first exception skips the rest, logs a WARNING
	 * and returns false. Called before connect, skt_ is still null and the method ends that way.
	 */
	public boolean disconnect() {
		try{
			skt_.shutdownInput();
			skt_.shutdownOutput();
			skt_.close();
			is_.close();
            os_.flush();
			os_.close();
            return true;
		}catch(Exception a_e){
			I2cLogger.logger.log(I2cLogger.WARNING, "Exception while disconnecting the HSM.\nStack Trace: ", a_e.getStackTrace());
            a_e.printStackTrace();
            return false;
		}
	}
    /**
     * For clearing the PIN Encrypt
     */
    public byte[] clrPINEncrypt(byte[] messageFormat)throws IOException {
        // A failed send gives null, but any read or parse failure, including a non-zero response
        // code, reaches the caller as an IOException. On success the result is the 8-byte block
        // that readMessageClrPinEncrypt copies.
        if(!sendRequest(messageFormat))
            return null;
        return readMessageClrPinEncrypt();
    }
    /**
     * Decrypt data for a give hex format input
     * @param messageFormat Message to decrypt
     * @return HSMResponse which holds the response information
     */
	public HSMResponse doDecrypt(byte[] messageFormat){
        if(!sendRequest(messageFormat))
            return null;
        return readEncipherMessage();
	}

    /**
     * Encrypt data for a give hex format input
     * @param messageFormat Message to encrypt
     * @return HSMResponse which holds the response information
     */
    public HSMResponse doEncrypt(byte[] messageFormat){
        if(!sendRequest(messageFormat))
            return null;
        //read the HSM response
        return readEncipherMessage();
    }
    /**
     * For generation of CVV
     * @param messageFormat CVV Input message
     * @return HSMResponse
     */
    public HSMResponse generateCVC(byte[] messageFormat)
    {
        // All four CVC and CVV generators send the request unchanged and share
        // readGenerateCVVMessage. The result is the response code plus, on success, a three-digit
        // value.
        if(!sendRequest(messageFormat))
            return null;
            
        return readGenerateCVVMessage();
    }

    /**
     * For generation of CVV
     * @param messageFormat CVV Input message
     * @return HSMResponse
     */
    public HSMResponse generateCVC2(byte[] messageFormat)
    {
        if(!sendRequest(messageFormat))
            return null;
            
        return readGenerateCVVMessage();
    }
    /**
     * For generation of CVV
     * @param messageFormat CVV Input message
     * @return HSMResponse
     */
    public HSMResponse generateCVV(byte[] messageFormat)
    {
        if(!sendRequest(messageFormat))
            return null;
            
        return readGenerateCVVMessage();
    }
    /**
     * For generation of CVV
     * @param messageFormat CVV Input message
     * @return HSMResponse
     */
    public HSMResponse generateCVV2(byte[] messageFormat)
    {
        if(!sendRequest(messageFormat))
            return null;
            
        return readGenerateCVVMessage();
    }
    /**
     * For generating the PIN block/PIN
     */
	public HSMResponse generatePIN(byte[] messageFormat)
	{
        // Uses the same reader as the verify methods, so a successful reply is parsed for a PIN
        // offset as well as a response code.
        if(!sendRequest(messageFormat))
            return null;
        return readMessage();
	}
    /**
     * For translating PIN
     */
    public byte[] translatePIN(byte[] messageFormat)throws IOException
    {
        // Follows the same contract as clrPINEncrypt: null only when sending fails, otherwise an
        // 8-byte block or an IOException.
        if(!sendRequest(messageFormat))
            return null;
        return readMessageClrPinEncrypt();
    }
    /**
     * For verification of CVV
     * @return HSMResponse
     */
    public HSMResponse verifyCVC(byte[] messageFormat) {
        // Each verify method returns null only when sending or reading failed. Otherwise the
        // caller must check getResponseCode to learn the outcome.
        if(!sendRequest(messageFormat))
            return null;
        return readMessage();
    }
    /**
     * For verification of CVV
     * @return HSMResponse
     */
    public HSMResponse verifyCVC2(byte[] messageFormat) {
        if(!sendRequest(messageFormat))
            return null;
        return readMessage();
    }
    /**
     * For verification of CVV
     * @return HSMResponse
     */
    public HSMResponse verifyCVV(byte[] messageFormat) {
        if(!sendRequest(messageFormat))
            return null;
        return readMessage();
    }
    /**
     * For verification of CVV
     * @return HSMResponse
     */
    public HSMResponse verifyCVV2(byte[] messageFormat) {
        if(!sendRequest(messageFormat))
            return null;
        return readMessage();
    }
	/**
	 * For PIN verification
	 */
	public HSMResponse verifyPIN(byte[] messageFormat) {
		if(!sendRequest(messageFormat))
            return null;
        return readMessage();
	}


	/**
     * sending the request to HSM
     * @param  a_request byte array of HSM request.
     * @return boolean send or not
     */
    private boolean sendRequest(byte[] a_request) {
        // No header is added here, so the bytes must already carry one. A fresh buffer around os_
        // is flushed at once, which leaves nothing buffered between calls. Any exception,
        // including the one raised for null, is logged at WARNING and becomes false, and every
        // caller turns that into a null result.
        try {

            if (a_request == null) {
                String msg = "------> NULL request has arrived for HSM on the machine IP: " + I2cEmailer.LOCAL_IP +
                                ". Business logic does not allow to " +
                                "send NULL request to HSM server. Investigate it " +
                                "why it has passed as NULL.";
                throw new Exception(msg);
            }                        
            BufferedOutputStream bos = new BufferedOutputStream(os_);
            bos.write(a_request);
            bos.flush();
            return true;
	    } catch(Exception a_e) {
	        I2cLogger.logger.log(I2cLogger.WARNING,"Exception in writing to HSM Server"+a_e.getMessage());
            return false;
	    }
	}

    /**
     * Reads one framed reply and fills the response code. For a successful reply it also fills a
     * PIN offset trimmed to its significant digits.
     */
    public HSMResponse readMessage()
	{

		HSMResponse hsmResp=new HSMResponse();
		byte[] hdr=new byte[6];
		byte[] msg=null;
		try{
			BufferedInputStream bis = new BufferedInputStream(is_);
			int i=0;
			int counter=0;
			I2cLogger.logger.log(I2cLogger.FINEST,"Entering in Reader thread ");
			// The read happens before the counter test. After six header bytes one more byte is
			// read and the loop exits with i holding the first body byte, which the body loop
			// stores first instead of reading again. If the stream ends early, the remaining
			// header bytes stay zero.
			while((i = bis.read()) != -1  && counter < hdr.length)
			{
				hdr[counter]=(byte)i;
				I2cLogger.logger.log(I2cLogger.FINEST,"Counter = "+counter+"-->byte read"+hdr[counter]);
				counter++;
			}
			counter=0;
			// Big-endian body length: header bytes 0x00 and 0x1C give 28.
			int messageLength=(hdr[4]&0xFF)*256+(hdr[5]&0xFF);
			msg=new byte[messageLength];
			I2cLogger.logger.log(I2cLogger.FINEST,"Header-->"+Util.toHexString(hdr)+"Message length -->"+messageLength+"Header sequence -->"+((hdr[2]*256)+(hdr[3])));
			// The loop breaks as soon as messageLength bytes are stored, before any further read,
			// so no byte of a later reply is consumed. If the stream ends first, the rest of msg
			// stays zero.
			while(i != -1 && counter < messageLength)
			{
				msg[counter]=(byte)i;
				I2cLogger.logger.log(I2cLogger.FINEST,"Counter = "+counter+"-->byte read"+msg[counter]);
				counter++;
				if(counter>=messageLength)
					break;
				i = bis.read();
			}
			I2cLogger.logger.log(I2cLogger.FINEST,"Header -->"+Util.toHexString(hdr)+"Message-->"+Util.toHexString(msg));
			// A zero-length body leaves the response with no response code and no offset.
			if(messageLength>0)
			{
				hsmResp.setResponseCode(Util.toHexString(msg[9]));
				if(msg[9]==0 && messageLength>10)
				{

					// Hex digits 20 to 31 are body bytes 10 to 15, and byte 16 gives how many of
					// those digits to keep. Example: bytes 12 34 5F FF FF FF with byte 16 equal to
					// 4 give "12345FFFFFFF", cut to "1234".
					hsmResp.setOffset(Util.toHexString(msg).substring(20, 32));
					hsmResp.setSignificantOffsetDigits(msg[16]);
					I2cLogger.logger.log(I2cLogger.FINEST,"Offset -->"+hsmResp.getOffset()+"Offset Length-->"+hsmResp.getSignificantOffsetDigits());
					hsmResp.setOffset(hsmResp.getOffset().substring(0, hsmResp.getSignificantOffsetDigits()));
					I2cLogger.logger.log(I2cLogger.FINEST,"Offset -->"+hsmResp.getOffset());
				}
			}

			I2cLogger.logger.log(I2cLogger.FINEST,"Message-->"+Util.toHexString(msg));
		}
		catch(IOException e)
		{
			I2cLogger.logger.log(I2cLogger.WARNING,"Exception in reading from HSM Server"+e.getMessage());
			return null;
		}
		I2cLogger.logger.log(I2cLogger.FINEST,"Response Code-->"+hsmResp.getResponseCode()+"Response Offset-->"+hsmResp.getOffset()+"Offset Length-->"+hsmResp.getSignificantOffsetDigits());
		return hsmResp;
	}
    /**
     * For clearing the PIN
     */
    private byte[] readMessageClrPinEncrypt()throws IOException
    {
        // Uses the same header and body framing as readMessage, but returns raw bytes and reports
        // every failure by throwing.
        byte[] hdr=new byte[6];
        byte[] msg=null;
        byte[] encPINBlock = new byte[8];
        try{

            BufferedInputStream bis = new BufferedInputStream(is_);
            int i=0;
            int counter=0;
            I2cLogger.logger.log(I2cLogger.FINEST,"Entering in Reader thread ");
            while((i = bis.read()) != -1  && counter < hdr.length)
            {
                hdr[counter]=(byte)i;
                I2cLogger.logger.log(I2cLogger.FINEST,"Counter = "+counter+"-->byte read"+hdr[counter]);
                counter++;
            }
            counter=0;
            // Big-endian length, for example 0x01 and 0x02 give 258.
            int msgLength = (hdr[4]&0xFF)*256+(hdr[5]&0xFF);
            msg=new byte[msgLength];
            I2cLogger.logger.log(I2cLogger.FINEST,"Header-->"+Util.toHexString(hdr)+
                    "\nMessage length -->"+msgLength+
                    "\nHeader sequence -->"+((hdr[2]*256)+(hdr[3])));
            while(i != -1 && counter < msgLength) {
                msg[counter]=(byte)i;
                I2cLogger.logger.log(I2cLogger.FINEST,"Counter = "+counter+"-->byte read"+msg[counter]);
                counter++;
                if(counter>=msgLength)
                    break;
                i = bis.read();
            }
            I2cLogger.logger.log(I2cLogger.FINEST,"Header -->"+Util.toHexString(hdr));
            I2cLogger.logger.log(I2cLogger.FINEST,"Message-->"+Util.toHexString(msg));
            // Only on response code 0 are body bytes 10 to 17 copied as the 8-byte encrypted PIN
            // block. Any other response code fails like a read error.
            if(msg[9]==0) {
                encPINBlock[0] = msg[10];
                encPINBlock[1] = msg[11];
                encPINBlock[2] = msg[12];
                encPINBlock[3] = msg[13];
                encPINBlock[4] = msg[14];
                encPINBlock[5] = msg[15];
                encPINBlock[6] = msg[16];
                encPINBlock[7] = msg[17];
            } else
                throw new IOException("HSM response code "+Util.toHexString(msg[9]));
            I2cLogger.logger.log(I2cLogger.FINEST,"Message-->"+Util.toHexString(msg));
        } catch(Exception e) {
            I2cLogger.logger.log(I2cLogger.WARNING,"Exception in reading from HSM Server"+e.getMessage());
            e.printStackTrace();
            throw new IOException("Exception in connection with HSM");
        }
        return encPINBlock;
    }

    /**
     * Uses the same framing as readMessage. When the response code is 0 and the body is longer
     * than 10 bytes, everything from body byte 19 onward is taken as the key, stored both as hex
     * text and as bytes.
     */
    private HSMResponse readEncipherMessage()
    {

        HSMResponse hsmResp=new HSMResponse();
        byte[] hdr=new byte[6];
        byte[] msg=null;
        try{
            BufferedInputStream bis = new BufferedInputStream(is_);
            int i=0;
            int counter=0;
            I2cLogger.logger.log(I2cLogger.FINEST,"Entering in Reader thread ");
            while((i = bis.read()) != -1  && counter < hdr.length)
            {
                hdr[counter]=(byte)i;
                I2cLogger.logger.log(I2cLogger.FINEST,"Counter = "+counter+"-->byte read"+hdr[counter]);
                counter++;
            }
            counter=0;
            int messageLength=(hdr[4]&0xFF)*256+(hdr[5]&0xFF);
            msg=new byte[messageLength];
            I2cLogger.logger.log(I2cLogger.FINEST,"Header-->"+Util.toHexString(hdr)+"Message length -->"+messageLength+"Header sequence -->"+((hdr[2]*256)+(hdr[3])));
            while(i != -1 && counter < messageLength) {
                msg[counter]=(byte)i;
                I2cLogger.logger.log(I2cLogger.FINEST,"Counter = "+counter+"-->byte read"+msg[counter]);
                counter++;
                if(counter>=messageLength)
                    break;
                i = bis.read();
            }
            I2cLogger.logger.log(I2cLogger.FINEST,"Header -->"+Util.toHexString(hdr)+"Message-->"+Util.toHexString(msg));
            if(messageLength>0) {
                hsmResp.setResponseCode(Util.toHexString(msg[9]));
                if(msg[9]==0 && messageLength>10) {
                    String msgHexString = Util.toHexString(msg);
                    I2cLogger.logger.log(I2cLogger.FINEST,"Message -->"+msgHexString);
                    // Hex digit 38 is body byte 19. Example: a 35-byte body gives 70 digits, so
                    // the key is digits 38 to 69, which is 16 bytes.
                    String hexStringKey = msgHexString.substring(38, msgHexString.length());
                    I2cLogger.logger.log(I2cLogger.FINEST,"Key = "+hexStringKey);
                    // A body of exactly 19 bytes yields an empty key string, and the key fields
                    // are then left unset.
                    if(hexStringKey != null && hexStringKey.trim().length() > 0) {
                        hsmResp.setKeyAsHexString(hexStringKey);
                        byte[] key = Util.toHexBytes(hexStringKey);
                        hsmResp.setKey(key);
                    }
                    I2cLogger.logger.log(I2cLogger.FINEST,"Key after setting in response = "+Util.toHexString(hsmResp.getKey()));
                }
            }
            I2cLogger.logger.log(I2cLogger.FINEST,"Message-->"+Util.toHexString(msg));
        } catch(IOException a_e) {
            I2cLogger.logger.log(I2cLogger.WARNING,"Exception in reading from HSM Server"+a_e.getMessage());
            return null;
        }
        I2cLogger.logger.log(I2cLogger.FINEST,"Response Code-->"+hsmResp.getResponseCode()+"Response Offset-->"+hsmResp.getOffset()+"Offset Length-->"+hsmResp.getSignificantOffsetDigits());
        return hsmResp;
    }
	/**
	 * Uses the same framing as readMessage. The header bytes are logged at CONFIG rather than
	 * FINEST.
	 */
	private HSMResponse readGenerateCVVMessage()
	{
        HSMResponse hsmResp=new HSMResponse();
		byte[] hdr=new byte[6];
		byte[] msg=null;
		try{
			BufferedInputStream bis = new BufferedInputStream(is_);
			int i=-1;
			int counter=0;
            I2cLogger.logger.log(I2cLogger.CONFIG,"Reading header information ");
            while((i = bis.read()) != -1  && counter < hdr.length) {
                hdr[counter]=(byte)i;
                I2cLogger.logger.log(I2cLogger.CONFIG,"Counter = "+counter+"-->byte read"+hdr[counter]);
                counter++;
            }
			counter=0;
			int messageLength=(hdr[4]&0xFF)*256+(hdr[5]&0xFF);
			msg=new byte[messageLength];
			I2cLogger.logger.log(I2cLogger.FINEST,"Header-->"+Util.toHexString(hdr)+"Message length -->"+messageLength+"Header sequence -->"+((hdr[2]*256)+(hdr[3])));
			while(i != -1 && counter < messageLength)
			{
				msg[counter]=(byte)i;
				I2cLogger.logger.log(I2cLogger.FINEST,"Counter = "+counter+"-->byte read"+msg[counter]);
				counter++;
				if(counter>=messageLength)
					break;
				i = bis.read();
			}
			I2cLogger.logger.log(I2cLogger.FINEST,"Header -->"+Util.toHexString(hdr)+"Message-->"+Util.toHexString(msg));
			if(messageLength>0)
			{
				hsmResp.setResponseCode(Util.toHexString(msg[9]));
                I2cLogger.logger.log(I2cLogger.FINEST,"Response Code--> "+hsmResp.getResponseCode());
				if(msg[9]==0 && messageLength>10)
				{
					// Hex digits 20 to 23 are body bytes 10 and 11, and only the first three
					// digits are kept. Example: bytes 0x12 0x3F give "123F", then "123".
					hsmResp.setCVV(Util.toHexString(msg).substring(20, 24));
                    I2cLogger.logger.log(I2cLogger.FINEST,"Setting CVV...");
					hsmResp.setCVV(hsmResp.getCVV().substring(0, 3));
				}
			}

			I2cLogger.logger.log(I2cLogger.FINEST,"Message-->"+Util.toHexString(msg));
		}
		catch(IOException e)
		{
			I2cLogger.logger.log(I2cLogger.WARNING,"Exception in reading from HSM Server"+e.getMessage());
			return null;
		}
		I2cLogger.logger.log(I2cLogger.FINEST,"Response Code-->"+hsmResp.getResponseCode()+"Response Offset-->"+hsmResp.getOffset()+"Offset Length-->"+hsmResp.getSignificantOffsetDigits());
		return hsmResp;
	}
	//constructing sub-message for encrypting IWK
	public HSMResponse encIWK(String key, int keyLength, char ecbOrCbc){
        // keyLength 1 selects an 8-byte key and a 24-byte body. Any other value selects a 16-byte
        // key and a 32-byte body. In both cases the key starts at body offset 16, after fixed
        // fields.
        I2cLogger.logger.log(I2cLogger.FINEST,"IWK encrypt method\nKeyLength: "+keyLength+"Enc. Mod"+ecbOrCbc);
		byte[] messageArray;
        if(keyLength == 1){
			messageArray = new byte[24];
		} else{
			messageArray = new byte[32];
		}
		
		// Total request size is the 6-byte header plus the body: 30 or 38 bytes.
		byte[] finalMessage =  new byte[messageArray.length + 6];
		
		String keyFlag="";
		
		// The fixed fields go at offsets 0 to 2, 3 to 8, 9, 10, and 11 to 12. Each copyArrayData
		// call returns the array, which is reassigned every time.
		messageArray = Util.copyArrayData(messageArray, Util.toHexBytes("EE0403"), 0);
		messageArray = Util.copyArrayData(messageArray, Util.toHexBytes("555555555555"), 3);
		messageArray = Util.copyArrayData(messageArray, Util.toHexBytes("00"), 9);
		messageArray = Util.copyArrayData(messageArray, Util.toHexBytes("02"), 10);
		messageArray = Util.copyArrayData(messageArray, Util.toHexBytes("0001"), 11);
		// The first hex digit of the flag comes from the mode: 'E' gives 0, any other character
		// gives 1. The key length then appends three digits, and the four digits become bytes 13
		// and 14. Example: 'C' with keyLength 2 gives "1200", that is 0x12 0x00.
		if(ecbOrCbc == 'E'){
			keyFlag = "0";
		} else{
			keyFlag="1";
		}
		if(keyLength == 1){
			keyFlag = keyFlag + "002";
		}else{
			keyFlag = keyFlag + "200";
		}
		messageArray =	Util.copyArrayData(messageArray, Util.toHexBytes(keyFlag), 13);
		if (keyLength == 1){
			// Byte 15 holds the key length in bytes: 0x08 is 8 and 0x10 is 16, matching the space
			// left after offset 16.
			messageArray = Util.copyArrayData(messageArray, Util.toHexBytes("08"), 15);
		} else{
			messageArray = Util.copyArrayData(messageArray, Util.toHexBytes("10"), 15);
		}
		
		// The key arrives as hex text and is expected to fill the body from offset 16 to its end.
		messageArray = Util.copyArrayData(messageArray, Util.toHexBytes(key), 16);
		
		//processing message; only the part before the key bytes is logged
	    I2cLogger.logger.log(I2cLogger.FINEST,"message: "+Util.toHexString(Arrays.copyOf(messageArray, 16)));
		// The sequence number is fixed at 1. A 24-byte body gives the header 01 01 00 01 00 18.
		finalMessage = Util.copyArrayData(finalMessage, getMessageHeader((short)1, (short)messageArray.length), 0);
		finalMessage = Util.copyArrayData(finalMessage, messageArray, 6);
		I2cLogger.logger.log(I2cLogger.FINEST,"Sending request to HSM for EncIWK");
		if(!sendRequest(finalMessage))
			return null;
		//read the HSM response
        I2cLogger.logger.log(I2cLogger.FINEST,"Reading request from HSM for EncIWK");
        return readEncPPK();
	}

	/**
	 * Builds the 6-byte frame header that the readers parse: two 0x01 bytes, then the sequence
	 * number and the body length, each as two big-endian bytes. Example: sequence 1 with length 32
	 * gives 01 01 00 01 00 20.
	 */
	private byte[] getMessageHeader(short sequenceNo, short messageLength){
		byte [] messageHeader = new byte[6];
        I2cLogger.logger.log(I2cLogger.FINEST,"sequenceNo -->"+sequenceNo);
        I2cLogger.logger.log(I2cLogger.FINEST,"messageLength -->"+messageLength);
		messageHeader[0]=0x01;  //Delimiter
		messageHeader[1]=0x01;  //Sr.#
		messageHeader[2]=(byte)(sequenceNo/256);
		messageHeader[3]=(byte)(sequenceNo%256);
		messageHeader[4]=(byte)(messageLength/256);
		messageHeader[5]=(byte)(messageLength%256);	
        I2cLogger.logger.log(I2cLogger.FINEST,"Header Message -->"+messageHeader+"<--message header Length-->"+messageLength);
        I2cLogger.logger.log(I2cLogger.FINEST,"Header Message -->"+Util.toHexString(messageHeader));
		
		return messageHeader;
        }
    /**
     * Uses the same header and body framing as readMessage, and like it returns null on a read
     * error.
     */
    private HSMResponse readEncPPK(){
		
		// The response stays empty until the read finishes; its fields are set only after the
		// stream part succeeds.
		HSMResponse response =  new HSMResponse();
		byte[] header = new byte[6];
		byte[] message = null;
		
		try{
			BufferedInputStream bis = new BufferedInputStream(is_);
			int byteRead = 0;
			int counter = 0;
            I2cLogger.logger.log(I2cLogger.FINEST,"Entering in Reader thread ");
			
			while((byteRead = bis.read()) != -1 && counter < header.length){
                I2cLogger.logger.log(I2cLogger.FINEST,"counter = "+counter+"-->byte read"+(byte)byteRead);
				header[counter] = (byte)byteRead;
				counter++;
			}
			
			counter = 0;
			int messageLength = (header[4]&0xFF)*256 + (header[5]&0xFF);
			message = new byte[messageLength];
			
			I2cLogger.logger.log(I2cLogger.FINEST,"Header-->"+Util.toHexString(header));
			I2cLogger.logger.log(I2cLogger.FINEST,"Message length -->"+messageLength);
			I2cLogger.logger.log(I2cLogger.FINEST,"Header sequence -->"+(header[2]*256 + header[3]));

			while(byteRead != -1 && counter < messageLength){
				I2cLogger.logger.log(I2cLogger.FINEST,"counter = "+counter+"-->byte read"+(byte)byteRead);
				message[counter] = (byte)byteRead;
				counter++;
				if(counter >= messageLength){
					break;
				}
				byteRead = bis.read();
			}
			
		}catch(Exception e){
			I2cLogger.logger.log(I2cLogger.WARNING,"Exception: "+e.getMessage());
			return null;
		}
        System.out.println( Util.toHexString(message));
		I2cLogger.logger.log(I2cLogger.FINEST,"Response from HSM: "+ Util.toHexString(message));
		
		//parsing response message
		response.setResponseCode( Util.toHexString(message).substring(18, 20));
        System.out.println("response code: "+response.getResponseCode());
        // An error reply carries no key and no KVC.
        if(message[9]!=0)
            return response;
        // The encrypted key runs from hex digit 26 to six digits before the end, that is body
        // bytes 13 to length-4. The KVC is the next four digits, bytes length-3 and length-2, and
        // the last byte is used by neither. Example: a 30-byte body gives 60 digits, so the key is
        // digits 26 to 53 (14 bytes) and the KVC is digits 54 to 57.
        System.out.println(Util.toHexString(message).substring(26, (message.length*2)-6));
        response.setEncPPK( Util.toHexString(message).substring(26, (message.length*2)-6));
        I2cLogger.logger.log(I2cLogger.FINEST,"Enc IWK: "+Util.toHexString(message).substring(26, (message.length*2)-6));
		System.out.println(Util.toHexString(message).substring(((message.length*2)-6), ((message.length*2)-2)));
        response.setEncKVC( Util.toHexString(message).substring(((message.length*2)-6), ((message.length*2)-2)));
        I2cLogger.logger.log(I2cLogger.FINEST,"Enc IWK KVC: "+Util.toHexString(message).substring(((message.length*2)-6), ((message.length*2)-2)));
        
		return response;
	}

    /**
     * Writes the bytes with no header added and reads no reply. If the HSM answers, that reply
     * stays unread until the next read method runs. Failures are only logged and printed, never
     * returned.
     */
    public void sendMessage(byte[] message){
        try{
            BufferedOutputStream bos = new BufferedOutputStream(os_);
			// The message may carry a PIN block and PAN, so only its length is shown
			System.out.println("length of send byte: "+message.length);
			if(message!=null)
			{
				bos.write(message);
				bos.flush();
			}
			System.out.println("request has been sent");
	    }
		catch(Exception e)
        {
			I2cLogger.logger.log(I2cLogger.WARNING,"Exception in writing to HSM Server"+e.getMessage());
			System.out.println("problem is sending request to hsm");
		}
	}
}
