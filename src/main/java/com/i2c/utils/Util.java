package com.i2c.utils;

import com.i2c.utils.logging.I2cLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class provides helper methods for date/time and string processing one may require while dealing with tags defined in ISO message.
 *
 */
public class Util {
	
	/** Standard date format that is commonly used for calculating expiry date. */
	public static final String DATE_FORMAT = "MMyy";
	
	/** Standard date format that is commonly used for calculating expiry date. */
	public static final String DATE_FORMAT1 = "yyMM";

    /**
     *
     * This method used to return date in required format.
     * @param dateFormat - String date format 
     */
    public static String getCurrentFormatDate(String dateFormat) {

        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

            return sdf.format(new Date());
        }
        catch (Exception e) {

            I2cLogger.logger.log(I2cLogger.SEVERE, "Exception while computing current date format." , e);
        }

        // An invalid pattern yields "" instead of an exception, so callers must handle an empty
        // result.
        return "";
    }
    
    /**
     *
     * This method used to return provided date in some other required format.
     * @param dateFormat - String date format 
     */
    public static String getCurrentFormatDate(String dateFormat, Date dateToUse) {

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

            I2cLogger.logger.log(I2cLogger.SEVERE, "Date is: "+sdf.format(dateToUse));
            return sdf.format(dateToUse);
        }
        catch (Exception e) {

            I2cLogger.logger.log(I2cLogger.SEVERE, "Exception while computing provided date format." , e);
        }

        // A null dateToUse or a bad pattern also ends here and returns "".
        return "";
    }

	/**
	 * It is used to copy some data byte-array in some other byte-array. During copying process provided index may also be used.
	 * @param arr1 Original byte-array to be completed.
	 * @param arr2 Data byte-array to be inserted in original byte-array.
	 * @param index Position where data is to be inserted.
	 * @return byte[] Completed byte-array.
	 */
	public static byte[] copyArrayData(byte arr1[], byte arr2[], int index){
		for (int counter = 0; counter<arr2.length; counter++){
			// arr1 is changed in place and returned. It needs index + arr2.length slots, otherwise
			// ArrayIndexOutOfBoundsException is thrown after a partial copy.
			arr1[index+counter] = arr2[counter];
		}
		
		return arr1;
	}
	
	/**
	 * It is used to get the integer of specified provided character.
	 * @param ch Character is to be converted into integer.
	 * @return int Integer representation of provided character.
	 */
	public static int getHexValue(char ch) {
        int hex = -1;
        ch = Character.toUpperCase(ch);
        if (Character.isDigit(ch))
            hex = ch-'0';
        else if (ch == 'A' || ch == 'B' || ch == 'C' || ch == 'D' || ch == 'E' || ch == 'F')
            hex = ch - 55;
        return hex;
	}


	/**
	 * It takes the String of hex format and converts it to byte-array.
	 * @param hexString String to be converted into byte-array.
	 * @return byte[] Byte-Array converted from provided string. 
	 */
	public static byte[] toHexBytes(String hexString) {
		// Two hex digits make each byte, and a lone trailing digit becomes the low nibble. For
		// example, "1A3" gives 2 bytes: 0x1A, 0x03.
		byte[] byteArray = new byte[(hexString.length() + 1) / 2];
		byte b=0;
		char c;
		int h1, h2;
		int i=0,j=i;
		for (j=0; j<hexString.length(); ) {
			if (hexString.length() - j >= 2) {
				c = hexString.charAt(j);
				h1 = getHexValue(c);
				c = hexString.charAt(j+1);
				h2 = getHexValue(c);
				b = (byte)(h1 * 16 + h2);
			} else if (hexString.length() - j == 1) {
				c = hexString.charAt(j);
				h1 = getHexValue(c);
				b = (byte)(h1);
			}
			j = j + 2;
			I2cLogger.logger.log(I2cLogger.FINEST, "bytes = " + b);
			byteArray[i++] = b;
		}

    I2cLogger.logger.log(I2cLogger.FINEST,"Final bytes string= "+
                                         new String(byteArray)+
												"hexString ="+Util.toHexString(byteArray)+
												"-->length ="+byteArray.length
												);

		return byteArray;
	}
	
	/**
	 * It takes the String of hex format and converts it to byte-array For CVV data.
	 * @param hexString String to be converted into byte-array.
	 * @return byte[] Byte-Array converted from provided string. 
	 */
	public static byte[] toHexBytesCVV(String hexString) {
		// This is sized like toHexBytes, but "1A3" gives 0x1A, 0x3F here.
		byte[] byteArray = new byte[(hexString.length() + 1) / 2];
		byte b=0;
		char c;
		int h1, h2;
		int i=0,j=i;
		for (j=0; j<hexString.length(); ) {
			if (hexString.length() - j >= 2) {
				c = hexString.charAt(j);
				h1 = getHexValue(c);
				c = hexString.charAt(j+1);
				h2 = getHexValue(c);
				b = (byte) ((h1 * 16) + h2);
			} else if (hexString.length() - j == 1) {
				// odd trailing digit is padded with 'F' in the low nibble
				c = hexString.charAt(j);
				h1 = getHexValue(c);
				
				c='F';
				h2 = getHexValue(c);
				b = (byte)((h1*16) + h2);
			}
			j = j + 2;
			I2cLogger.logger.log(I2cLogger.FINEST, "bytes = " + b);
			
			byteArray[i++] = b;
		}

		I2cLogger.logger.log(I2cLogger.FINEST,"Final bytes string= "+
	            new String(byteArray)+
					"hexString ="+Util.toHexString(byteArray)+
					"-->length ="+byteArray.length
					);

		return byteArray;
	}
	
	/**
	 * Converting single byte of data into its hexcedemical string representation.
	 * @param by Byte of data to be converted into string.
	 * @return String String representation of supplied byte for exadecemical conversion.
	 */
	public static String toHexString(byte by){

		String st = Integer.toHexString(by).toUpperCase();
		if (st.length() == 1){
			st = "0"+st;	
		}
		
		// Integer.toHexString sign-extends negative bytes, so (byte)0xAB gives "FFFFFFAB". Keeping
		// the last two characters gives "AB".
		if (st.length() == 8){
			st = st.substring(6,8);	
		}
		
		
		
		return st;
	}
	
	/**
	 * It is used to convert complete byte array of incoming data into its readable format in hexcedemical representation.
	 * @param by Byte array to be converted into string.
	 * @return String String representation of supplied byte array in hexcedemical format.
	 */
	public static String toHexString(byte by[]){
		// The capacity is only a starting size, since each byte appends two characters.
		StringBuffer strBfr = new StringBuffer(by.length);
		String st = null;
		for (int loop = 0; loop<by.length; loop++){
			st = Integer.toHexString(by[loop]).toUpperCase();
			//throw it into the buffer
			if (st.length() == 1){
				st = "0"+st;	
			}
			else if (st.length() == 8){
				st = st.substring(6,8);	
			}
			
			
			strBfr.append(st);
		}
		return strBfr.toString();
	}
	
	/**
	 * It converts the provided string into its hexcedemical format string representation.
	 * @param data String to be converted into hexadecimal format.
	 * @return String String representation of supplied string in format of hexcedemical.
	 */
	public static String toHexString(String data){
		StringBuffer strBfr = new StringBuffer();
		String st = null;

		for (int loop = 0; loop<data.length(); loop++){
			// The cast to byte keeps only the low 8 bits of each char, so characters above 0xFF
			// lose their high bits.
			st = Integer.toHexString((byte)data.charAt(loop)).toUpperCase();
			//throw it into the buffer
			if (st.length() == 1){
				st = "0"+st;	
			}
			else if (st.length() == 8){
				st = st.substring(6,8);	
			}
			
			strBfr.append(st);
		}
		return strBfr.toString();
	}

	/**
	 * It is used to convert hexcedemical string to its real string value.
	 * @param hexData String in hexcedemical format to be converted into string.
	 * @return String String representation of provided hexcedemical string. 
	 */
	public static String toString(String hexData) {

		StringBuffer hexStrBfr = new StringBuffer();
		char ch;
		int c;
		// loop through hexdata, two characters at a time, convert to char and
		// append to hex Str
		for (int loop=0; loop<hexData.length(); loop+=2) {
			 // hexData must have even length. An odd length throws StringIndexOutOfBoundsException
			 // on the last pair, and a non-hex pair throws NumberFormatException.
			 c = Integer.parseInt(hexData.substring(loop, loop + 2), 16);
			// add char to hexStr
			ch = (char) c;
			hexStrBfr.append(ch);
		}
		return hexStrBfr.toString();
	}

	/**
	 * It is used to add specified padding in required String according to supplied size. Padding is used where length of the data is smaller then required size.
	 * @param data Original String data usage is requeted for.
	 * @param padChar Character to be padded. 
	 * @param padSize Size of required padding.
	 * @param toStart Flag to decide padding would be before provided string or after it. If true, padding will appear before the string. If false, it will be appended at the end of string.
	 * @return StringBuffer Padded data in the form of StringBuffer.
	 */
	public static StringBuffer addCharPadding(String data, String padChar, int padSize, boolean toStart) {
                                      

	            int counter = -1;
	            // If data already has padSize characters or more, this is zero or negative and
	            // data comes back unchanged, never truncated. For example, "42" with "0", 5, true
	            // gives "00042". A multi-character padChar is inserted whole each time, so the
	            // result can exceed padSize.
	            int charactersNeedToPad = padSize - data.length();
				StringBuffer buffer = new StringBuffer(data);
				
	            try {            	
	            	I2cLogger.logger.log(I2cLogger.FINEST, " Orginal String for padding is --->"+buffer+"<--- String Size is -->"+buffer.length() );
	            	I2cLogger.logger.log(I2cLogger.FINEST, " Character string to be padded is --->"+padChar );
	            	I2cLogger.logger.log(I2cLogger.FINEST, " Size to be padded is --->"+padSize );
	            	for(int loop = 0; loop < charactersNeedToPad; loop++ ){
	            		if(toStart){
	            			counter = 0;
	            		}
	            		else{
	            			counter = buffer.length();
	            		}
	            		buffer.insert(counter, padChar);
	            	}
	            	I2cLogger.logger.log(I2cLogger.FINEST, " Final String After padding is --->"+buffer+"<--- String Size is -->"+buffer.length());
	            	return buffer;

	            }

	            catch (Exception e) {
	                I2cLogger.logger.log(I2cLogger.WARNING , "Exception in Adding Character Padding to the String method --->",e);
	            }

	            return buffer;

	          }


}
