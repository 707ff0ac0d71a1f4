package com.allevia.common.util.email;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SMTPSender
{
    /**
     * Shared by all callers in the JVM.
     */
    private static boolean debug = false;

    public  static void setDebug(boolean mode)
    {
        debug = mode;
    }

    public static void send(
        String smtp_server,
        String to,
        String from,
        String cc,
        String subject,
        String text) throws AddressException, MessagingException
    {
        // A null attachment sends text only.
        sendWithAttachment(
                smtp_server,
                to,
                from,
                cc,
                subject,
                text,
                null);
    }

    /**
     * Use the JavaMail API to send an email message.
     *
     * @param smtp_server is a valid DNS or IP address of the mail server.
     * @param to is the destination address.
     * @param from is the sender address.
     * @param cc is CC destination address(es). If this value is not null, it can contain a comma
     *  separated list of emails.
     * @param subject of the message.
     * @param text is the message text (plain text only).
     * @param attach is a file name or null if no attachment is included.
     */
    public static void sendWithAttachment(
        String smtp_server,
        String to,
        String from,
        String cc,
        String subject,
        String text,
        String attach ) throws AddressException, MessagingException
    {
        // This is the JVM-wide property set, so setting the host changes it for the whole process.
        Properties props = System.getProperties();
        props.put("mail.smtp.host", smtp_server);
        // Returns one JVM-wide session, created on the first call, which all senders share.
        Session session = Session.getDefaultInstance(props, null);
        session.setDebug(debug);

        try
        {
            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(from));
            // to must be a single address. A malformed one throws AddressException.
            InternetAddress[] address = { new InternetAddress(to) };
            msg.setRecipients(Message.RecipientType.TO, address);
            if( cc != null )
            {
                // Non-strict parsing accepts a comma separated list.
                msg.setRecipients(
                    Message.RecipientType.CC, InternetAddress.parse( cc, false ));
            }
            msg.setSubject(subject);

            MimeBodyPart text_part = new MimeBodyPart();
            text_part.setText(text);

            MimeBodyPart attachment = null;
            // An empty name is treated like null, meaning no attachment.
            if (attach != null && !attach.equalsIgnoreCase(""))
            {
                attachment = new MimeBodyPart();
                FileDataSource att_source = new FileDataSource(attach);
                // The file is read when the message is sent, so a missing file surfaces from
                // Transport.send.
                attachment.setDataHandler(new DataHandler(att_source));
                // The recipient sees attach exactly as passed, including any directories.
                attachment.setFileName(attach);
            }

            // The message is always multipart, even without an attachment.
            Multipart msg_content = new MimeMultipart();
            msg_content.addBodyPart(text_part);
            if (attachment != null)
                msg_content.addBodyPart(attachment);

            msg.setContent(msg_content);
            msg.setSentDate(new Date());

            Transport.send(msg);
        }
        catch ( MessagingException me )
        {
            throw me;
        }
    }
}
