/*
 * Seeds and changes the shared test database for the DatabaseInteractions, mail and module tests.
 * connect returns a SQL Server connection; addUser and update change rows over it, and
 * assertLoginFails checks a refused login.
 */
package com.allevia.common.security.shared;

import com.rockwell.base.security.shared.EncryptionUtils;

import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.security.auth.login.LoginException;

/**
 * The database that scripts/start-db.sh starts, and users in it.
 */
public class TestDatabase
{
    public static final String ORACLE_URL = "jdbc:oracle:thin:@localhost:5432:security";
    public static final String SQLSERVER_URL = "jdbc:sqlserver://localhost:5432;DatabaseName=security";

    public static Connection connect() throws Exception
    {
        return DatabaseInteractions.getDBConnection(SQLSERVER_URL, "security", "security");
    }

    /**
     * Adds a Normal user in the given groups, dropping any earlier user of that name.
     */
    public static void addUser(Connection con, String name, String password, String... groups) throws Exception
    {
        // Deleting first gives a fresh row each time, so counts and statuses left by earlier runs
        // don't carry over.
        update(con, "delete from APP_USER where user_name = ?", name);
        update(con, "insert into APP_USER (user_name, password, first_name, last_name) values (?, ?, 'Test', 'User')",
                name, EncryptionUtils.getEncryptedPassword(password, false));
        for (String group : groups)
        {
            // An unknown group name makes the select return no rows, so nothing is inserted and no
            // error is raised.
            update(con, "insert into APP_USER_GROUP_LIST select user_key, group_key from APP_USER, APP_GROUP " +
                    "where user_name = ? and group_name = ?", name, group);
        }
    }

    public static void update(Connection con, String sql, Object... values) throws Exception
    {
        PreparedStatement stmt = con.prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
        {
            // JDBC parameters count from 1, so value i binds to placeholder i + 1.
            stmt.setObject(i + 1, values[i]);
        }
        stmt.executeUpdate();
        stmt.close();
    }

    /**
     * Only LoginException counts as refusal; any other exception, or the AssertionError from fail,
     * reaches the calling test.
     */
    public static void assertLoginFails(Connection con, String name, String password)
    {
        try
        {
            DatabaseInteractions.login(name, password, con);
            fail("login of " + name + " succeeded");
        }
        catch (LoginException expected)
        {
        }
    }
}
