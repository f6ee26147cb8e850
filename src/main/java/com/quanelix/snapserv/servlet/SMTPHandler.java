/*
 * Builds one MIME message with a text part and a file attachment, then sends it with
 * Transport.send. Any failure becomes a FlexSnapSIAPIException.
 */
package com.quanelix.snapserv.servlet;

import java.io.File;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a file as a mail attachment through an SMTP server (javax.mail). The system properties
 * are the defaults of the session, so for example -Dmail.smtp.port chooses the port.
 */
public class SMTPHandler {

	public static void emailAttachment(File file, String fileName, String server, String from, String to,
			String cc, String bcc, String subject, String body) throws FlexSnapSIAPIException {
		try {
			// The host is set on a new Properties layered over the system ones, so the JVM-wide
			// properties are not changed.
			Properties props = new Properties(System.getProperties());
			props.setProperty("mail.smtp.host", server);
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(from));
			// Each recipient string is parsed as a comma-separated address list, so one argument
			// can carry several addresses.
			message.setRecipients(Message.RecipientType.TO, to);
			message.setRecipients(Message.RecipientType.CC, cc);
			message.setRecipients(Message.RecipientType.BCC, bcc);
			message.setSubject(subject);
			MimeBodyPart text = new MimeBodyPart();
			// A null body becomes an empty text part, so the multipart always has two parts.
			text.setText(body == null ? "" : body);
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.attachFile(file);
			// attachFile takes the name of the file on disk, and setFileName then replaces it with
			// the name the recipient sees.
			attachment.setFileName(fileName);
			message.setContent(new MimeMultipart(text, attachment));
			Transport.send(message);
		} catch (Exception e) {
			// The caller gets only this prefixed message text, whether the address parsing, the
			// file read or the send failed.
			throw new FlexSnapSIAPIException("Error sending email: " + e.getMessage());
		}
	}
}
