/*
 * Checks that locking an account out sends alert mail to the system administrator only when an
 * SMTP host is configured. GreenMailRule runs a local SMTP server for the test, and setAlertConfig
 * writes the SMTP host and admin address into JOB_CONFIG and SITE_CONFIG; the test restores the
 * unset values in finally so other tests sharing the database send no mail.
 */
package com.allevia.common.security.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.sql.Connection;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

public class LoginAlertMailTest
{
    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP);

    private static void setAlertConfig(Connection con, String smtpHost, String adminEmail) throws Exception
    {
        TestDatabase.update(con, "update JOB_CONFIG set item_value = ? where item_name = 'siteSMTPHostId'", smtpHost);
        TestDatabase.update(con, "update SITE_CONFIG set item_value = ? where item_name = 'systemAdminEmail'", adminEmail);
    }

    @Test
    public void lockoutSendsAlertMailsToSystemAdmin() throws Exception
    {
        // Sets the standard JavaMail SMTP port property, JVM-wide, to the rule's port.
        System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        try (Connection con = TestDatabase.connect())
        {
            // with no SMTP host set, the account is still locked out and no mail goes
            setAlertConfig(con, "notset", "notset");
            TestDatabase.addUser(con, "alert_nohost", "secret");
            // Four wrong passwords: the third disables the account and the fourth meets a disabled
            // one, and neither sends mail without a host.
            for (int i = 0; i < 4; i++)
                TestDatabase.assertLoginFails(con, "alert_nohost", "wrong");
            assertEquals("Disabled", DatabaseInteractions.getUser("alert_nohost", con).getStatus());
            assertEquals(0, greenMail.getReceivedMessages().length);

            setAlertConfig(con, "localhost", "admin@example.com");
            try
            {
                TestDatabase.addUser(con, "alert_locked", "secret");
                TestDatabase.assertLoginFails(con, "alert_locked", "wrong");
                TestDatabase.assertLoginFails(con, "alert_locked", "wrong");
                // Two failures are under the limit of three, so nothing is sent yet.
                assertEquals(0, greenMail.getReceivedMessages().length);

                TestDatabase.assertLoginFails(con, "alert_locked", "wrong");
                MimeMessage[] received = greenMail.getReceivedMessages();
                assertEquals(1, received.length);
                assertTrue(received[0].getSubject().endsWith("user account has been disabled: alert_locked"));
                assertEquals("admin@example.com", received[0].getAllRecipients()[0].toString());

                // The right password on the disabled account is still refused and sends a second
                // alert.
                TestDatabase.assertLoginFails(con, "alert_locked", "secret");
                received = greenMail.getReceivedMessages();
                assertEquals(2, received.length);
                assertEquals("Attempt to login to disabled account: alert_locked", received[1].getSubject());
            }
            finally
            {
                setAlertConfig(con, "notset", "notset");
            }
        }
    }
}
