/*
 * Builds one MIME message per call on a Jakarta Mail session created once from the constructor's
 * properties, so every send shares that SMTP configuration, and hands the message to
 * Transport.send; subject and body are both encoded as UTF-8.
 */
package dk.jalrolix.mailer;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

/**
 * Sends mail over SMTP. The session properties are Jakarta Mail's, e.g. "mail.smtp.host" and
 * "mail.smtp.port".
 */
public class Mailer {

    private final Session session;

    public Mailer(Properties sessionProperties) {
        this.session = Session.getInstance(sessionProperties);
    }

    /**
     * @param to the recipient's address
     * @param from the sender's address
     * @param subject the subject
     * @param content the body
     * @param contentType the body's MIME type, e.g. "text/plain"
     * @throws MessagingException if the mail could not be sent
     */
    public void sendMail(String to, String from, String subject, String content, String contentType) throws MessagingException {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        // InternetAddress.parse accepts a comma-separated list, so "to" may name several
        // recipients; an unparsable address throws AddressException, a MessagingException.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject, "UTF-8");
        // The charset is appended to the caller's type, so "text/plain" becomes "text/plain;
        // charset=UTF-8"; contentType is taken to carry no charset of its own.
        message.setContent(content, contentType + "; charset=UTF-8");
        Transport.send(message);
    }
}
