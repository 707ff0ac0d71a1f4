/*
 * Tests the login rules and queries of DatabaseInteractions directly on a JDBC connection, without
 * JAAS. Each test gets its own connection from @Before, closed in @After, seeds users through
 * TestDatabase, changes columns with plain updates to reach the case under test, and reads the
 * outcome back with getUser. runMain captures what the command-line entry prints, and the
 * connection test covers both the URL and the part-by-part forms of getDBConnection.
 */
package com.allevia.common.security.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rockwell.base.security.shared.User;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DatabaseInteractionsTest
{
    private Connection con;

    @Before
    public void connect() throws Exception
    {
        con = TestDatabase.connect();
    }

    @After
    public void close() throws Exception
    {
        con.close();
    }

    @Test
    public void goodLoginResetsFailedCount() throws Exception
    {
        TestDatabase.addUser(con, "rules_good", "secret");
        // Starting from two failures shows that a good login resets the count to zero.
        TestDatabase.update(con, "update APP_USER set failed_login_attempt_count = 2 where user_name = ?", "rules_good");

        DatabaseInteractions.login("rules_good", "secret", con);

        assertEquals(0, DatabaseInteractions.getUser("rules_good", con).getFailedLoginAttemptCount());
    }

    @Test
    public void unknownDisabledAndExpiredUsersFail() throws Exception
    {
        // No such row: login must throw LoginException rather than return.
        TestDatabase.assertLoginFails(con, "rules_nobody", "secret");

        TestDatabase.addUser(con, "rules_disabled", "secret");
        TestDatabase.update(con, "update APP_USER set status = 'Disabled' where user_name = ?", "rules_disabled");
        TestDatabase.assertLoginFails(con, "rules_disabled", "secret");

        TestDatabase.addUser(con, "rules_expired", "secret");
        TestDatabase.update(con, "update APP_USER set user_expiration = now() - interval '1 day' where user_name = ?", "rules_expired");
        TestDatabase.assertLoginFails(con, "rules_expired", "secret");
        // An expired account's refused login still counts as one failed attempt.
        assertEquals(1, DatabaseInteractions.getUser("rules_expired", con).getFailedLoginAttemptCount());
    }

    @Test
    public void wrongPasswordsAreCountedUntilTheAccountIsDisabled() throws Exception
    {
        TestDatabase.addUser(con, "rules_wrong", "secret");

        // Differs from the stored password only in case, so the comparison is expected to be
        // case-sensitive.
        TestDatabase.assertLoginFails(con, "rules_wrong", "Secret");
        TestDatabase.assertLoginFails(con, "rules_wrong", "wrong");
        User user = DatabaseInteractions.getUser("rules_wrong", con);
        assertEquals(2, user.getFailedLoginAttemptCount());
        // Two failures stay under the limit, so the status is still Normal.
        assertEquals("Normal", user.getStatus());

        // SITE_CONFIG failedLoginAttemptCount is 3
        TestDatabase.assertLoginFails(con, "rules_wrong", "wrong");
        assertEquals("Disabled", DatabaseInteractions.getUser("rules_wrong", con).getStatus());
        // Once Disabled, even the correct password is refused.
        TestDatabase.assertLoginFails(con, "rules_wrong", "secret");
    }

    @Test
    public void expiredPasswordMovesNormalUserToChangePassword() throws Exception
    {
        TestDatabase.addUser(con, "rules_change", "secret");
        TestDatabase.update(con, "update APP_USER set password_expiration = now() - interval '1 day' where user_name = ?", "rules_change");

        // A past password expiration doesn't refuse the login: it succeeds, sets ChangePassword
        // and moves the expiration to a moment within the next eleven minutes, as the two bounds
        // below check.
        DatabaseInteractions.login("rules_change", "secret", con);

        User user = DatabaseInteractions.getUser("rules_change", con);
        assertEquals(DatabaseInteractions.STATUS_CHANGE_PASSWORD, user.getStatus());
        Calendar inElevenMinutes = Calendar.getInstance();
        inElevenMinutes.add(Calendar.MINUTE, 11);
        assertTrue(user.getPasswordExpiration().after(Calendar.getInstance()));
        assertTrue(user.getPasswordExpiration().before(inElevenMinutes));

        // with no expiration, ChangePassword is reset to Normal
        TestDatabase.update(con, "update APP_USER set password_expiration = null where user_name = ?", "rules_change");
        DatabaseInteractions.login("rules_change", "secret", con);
        assertEquals(DatabaseInteractions.STATUS_NORMAL, DatabaseInteractions.getUser("rules_change", con).getStatus());
    }

    /**
     * Sends both System.out and System.err into one autoflushing buffer while main runs and
     * restores them in finally, even if main throws, so text from either stream can be searched in
     * the result.
     */
    private String runMain(String... args)
    {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try
        {
            DatabaseInteractions.main(args);
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    @Test
    public void mainChecksUserAndPassword() throws Exception
    {
        TestDatabase.addUser(con, "rules_main", "secret");

        // main takes the database URL, database user, database password, user name and password,
        // and reports a wrong password by message rather than by throwing.
        assertTrue(runMain(TestDatabase.SQLSERVER_URL, "security", "security", "rules_main", "secret").contains("user/password supplied is correct"));

        String printed = runMain(TestDatabase.ORACLE_URL, "security", "security", "rules_main", "wrong");
        assertTrue(printed.contains("Incorrect password for user rules_main"));
        assertFalse(printed.contains("user/password supplied is correct"));

        // Too few arguments print the usage text at the start of the output and no exception text.
        printed = runMain("too", "few");
        assertTrue(printed.startsWith("Incorrect usage"));
        assertFalse(printed.contains("Exception"));
    }

    /**
     * Proves the connection reaches the security schema by reading APP_GROUP, then returns the
     * driver's product name; it closes the connection it is given in every case.
     */
    private static String productName(Connection connection) throws Exception
    {
        try
        {
            assertTrue(connection.createStatement().executeQuery("select 1 from APP_GROUP").next());
            return connection.getMetaData().getDatabaseProductName();
        }
        finally
        {
            connection.close();
        }
    }

    /**
     * Passes only if connecting throws with a message starting with Invalid; a connection that
     * opens fails the test.
     */
    private static void assertRefused(Callable<Connection> connect)
    {
        try
        {
            connect.call();
            fail("connected");
        }
        catch (Exception expected)
        {
            assertTrue(expected.getMessage().startsWith("Invalid"));
        }
    }

    @Test
    public void connectionsByUrlAndByParts() throws Exception
    {
        assertEquals("Oracle", productName(DatabaseInteractions.getDBConnection(TestDatabase.ORACLE_URL, "security", "security")));
        assertEquals("Microsoft SQL Server", productName(DatabaseInteractions.getDBConnection(TestDatabase.SQLSERVER_URL, "security", "security")));

        // The part-by-part form takes a database type, host, port, database user and password,
        // then two more values: Oracle is given the last, SQL Server the sixth, and unused ones
        // are null.
        assertEquals("Oracle", productName(DatabaseInteractions.getDBConnection("ORACLE", "localhost", "5432", "security", "security", null, "security")));
        // A host beginning with // and port -1 is also accepted for Oracle with both trailing
        // values null.
        assertEquals("Oracle", productName(DatabaseInteractions.getDBConnection("ORACLE", "//localhost:5432/security", "-1", "security", "security", null, null)));
        assertEquals("Microsoft SQL Server", productName(DatabaseInteractions.getDBConnection("MS-SQL", "localhost", "5432", "security", "security", "security", null)));
        // nothing listens on 127.0.0.2: the failover partner answers
        assertEquals("Microsoft SQL Server", productName(DatabaseInteractions.getDBConnection("MS-SQL", "127.0.0.2,localhost", "5432", "security", "security", "security", null)));

        // URL schemes and database types other than the Oracle and SQL Server ones shown are
        // expected to be refused.
        assertRefused(() -> DatabaseInteractions.getDBConnection("jdbc:postgresql://localhost:5432/security", "security", "security"));
        assertRefused(() -> DatabaseInteractions.getDBConnection("DB2", "localhost", "5432", "security", "security", "security", "security"));
    }

    @Test
    public void userAndGroupQueries() throws Exception
    {
        TestDatabase.addUser(con, "queries_one", "secret", "PlantOpsOperator", "PlantOpsGuest");
        TestDatabase.addUser(con, "queries_two", "secret");

        // getUser fills the name fields from the row and leaves passwordExpiration null when the
        // column is unset; an unknown name gives null, not an exception.
        User user = DatabaseInteractions.getUser("queries_one", con);
        assertEquals("queries_one", user.getName());
        assertEquals("Test", user.getFirstName());
        assertNull(user.getPasswordExpiration());
        assertNull(DatabaseInteractions.getUser("queries_none", con));

        String[] groups = DatabaseInteractions.getGroupNamesForUser("queries_one", con);
        // Sorted first so the check doesn't rely on the order the query returns; a user with no
        // groups gives an empty array, not null.
        Arrays.sort(groups);
        assertArrayEquals(new String[] { "PlantOpsGuest", "PlantOpsOperator" }, groups);
        assertEquals(0, DatabaseInteractions.getGroupNamesForUser("queries_two", con).length);
        assertEquals(2, DatabaseInteractions.getAppUserGroupNames(con, "queries_one").size());

        assertTrue(DatabaseInteractions.isValidGroup(con, "PlantOpsInternal"));
        // Group names match exactly, case included.
        assertFalse(DatabaseInteractions.isValidGroup(con, "plantopsinternal"));

        // A SQL LIKE pattern: the backslash makes the underscore match literally, and the names
        // are expected in this order.
        assertEquals(Arrays.asList("queries_one", "queries_two"), DatabaseInteractions.getAppUserNames(con, "queries\\_%"));
        // Six groups in the test data start with PlantOps.
        assertEquals(6, DatabaseInteractions.getAppGroupNames(con, "PlantOps%").size());
    }
}
