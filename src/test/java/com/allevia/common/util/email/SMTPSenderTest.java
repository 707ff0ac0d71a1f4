/*
 * Sends one mail with a file attachment through SMTPSender to an in-memory GreenMail SMTP server
 * and checks what arrived: one copy per recipient, the subject, the Cc list, and a two-part body
 * of text and file.
 */
package com.allevia.common.util.email;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.nio.file.Files;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SMTPSenderTest
{
    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP);

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sendWithAttachmentReachesToAndCc() throws Exception
    {
        // The test port is set as the mail.smtp.port system property, since the call below passes
        // only the host name.
        System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        File attachment = folder.newFile("report.txt");
        Files.writeString(attachment.toPath(), "shift report");

        SMTPSender.sendWithAttachment("localhost", "to@example.com", "from@example.com", "cc1@example.com, cc2@example.com",
                "Report", "See the attachment", attachment.getPath());

        MimeMessage[] received = greenMail.getReceivedMessages();
        // GreenMail keeps one received message per recipient, so one To and two Cc addresses give
        // 3.
        assertEquals(3, received.length);
        assertEquals("Report", received[0].getSubject());
        assertEquals(2, received[0].getRecipients(Message.RecipientType.CC).length);

        MimeMultipart parts = (MimeMultipart) received[0].getContent();
        assertEquals(2, parts.getCount());
        assertEquals("See the attachment", parts.getBodyPart(0).getContent());
        assertEquals("shift report", parts.getBodyPart(1).getContent());
    }
}
