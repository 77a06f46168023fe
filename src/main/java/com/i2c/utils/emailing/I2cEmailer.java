package com.i2c.utils.emailing;

import com.i2c.utils.logging.I2cLogger;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

/**
 * Sends plain-text mails over SMTP. Host, port, sender and recipient come from emailer.properties
 * on the class path, and a Java system property of the same name overrides each.
 */
public class I2cEmailer {

	/** This machine's IP address as text. */
	public static final String LOCAL_IP = getLocalIp();

	/** The shared instance. */
	public static final I2cEmailer emailer = new I2cEmailer();

	/** The subject of error mails. */
	public static final String ERROR_SUBJECT = "HSM error";

	private static String getLocalIp() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception a_e) {
			return "unknown";
		}
	}

	/**
	 * Sends one mail. It never throws: a mail that can't be sent is logged at WARNING.
	 */
	public void sendEmail(String a_subject, String a_body) {
		try {
			Properties props = new Properties();
			try (InputStream in = I2cEmailer.class.getResourceAsStream("/emailer.properties")) {
				props.load(in);
			}
			for (String key : props.stringPropertyNames()) {
				props.setProperty(key, System.getProperty(key, props.getProperty(key)));
			}
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(props.getProperty("mail.from")));
			message.setRecipients(Message.RecipientType.TO, props.getProperty("mail.to"));
			message.setSubject(a_subject);
			message.setText(a_body);
			Transport.send(message);
		} catch (Exception a_e) {
			I2cLogger.logger.log(I2cLogger.WARNING, "Could not send the mail '" + a_subject + "'", a_e);
		}
	}
}
