/*
 * Opens JDBC connections through JNDI lookups or from a URL and credentials, and checks
 * application users against the APP_USER table. Oracle connections come from DataSources with
 * connection caching, kept in a shared map and reused. login reads the user row with getUser and
 * checks status and expiry dates. A user whose password has expired is moved to a change-password
 * state through a stored procedure, and then the encrypted password is compared; any
 * LoginException runs handleFailedLogin and sendLoginAlertEmail before it is rethrown. Site
 * settings are read once into static fields, and main runs one connection and login from the
 * command line.
 */
package com.allevia.common.security.shared;

import com.allevia.common.util.email.SMTPSender;
import com.rockwell.base.security.shared.EncryptionUtils;
import com.rockwell.base.security.shared.FileLogger;
import com.rockwell.base.security.shared.StackTrace;
import com.rockwell.base.security.shared.User;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.jdbc.pool.OracleDataSource;

public class DatabaseInteractions
{
    /**
     * Failed-login limit read from SITE_CONFIG; 0 doubles as the not-yet-read marker, so
     * getMaxFailedLoginAttempts queries again while the stored limit is 0 or the row is missing.
     */
    private static int maxFailedLoginAttempts = 0;
    /**
     * SMTP host id from JOB_CONFIG; while it is null or "notset" (any case), getSiteSmtpHostId
     * queries again on each call.
     */
    private static String siteSmtpHostId = null;
    /**
     * Alert recipient from SITE_CONFIG; while it is null or "notset", getSystemAdminEmail queries
     * again on each call.
     */
    private static String systemAdminEmail = null;
    /**
     * Alert sender from SITE_CONFIG; while it is null or "notset", getSystemAdminFromEmail queries
     * again on each call.
     */
    private static String systemAdminFromEmail = null;

    /**
     * Oracle DataSources shared by all threads and both URL-based getDBConnection overloads. The
     * three-argument overload keys them by the lowercased URL, the seven-argument one by the
     * lowercased address. The synchronized wrapper makes each single get or put atomic.
     */
    private static Map dataSourceCache = Collections.synchronizedMap(new HashMap());

    /**
     * Shared generator created by whichever of handleFailedLogin, setUserStatusChangePassword or
     * resetPasswordExpiration runs first; later calls rebind it to their own connection with
     * setConnection before reserving keys.
     */
    private static SequenceGenerator sequenceGenerator = null;

    /**
     * Sequence id, boxed as a Short, passed to getNextNKeysInSequence whenever two transaction
     * keys are reserved.
     */
    public static final Short SEQUENCE_TRANSACTION = new Short(SequenceGenerator.SEQUENCE_TRANSACTION);

    public static final String DB_ACTIVE_DATASOURCE_JNDI_NAME = "jdbc/PlantOperationsActiveDB";

    /**
     * Status that login compares with equals, so case matters, unlike the "Disabled" check, which
     * ignores case.
     */
    public static final String STATUS_CHANGE_PASSWORD = "ChangePassword";

    /**
     * Only users in this exact status get their failed-login count reset on success, and only they
     * are moved to ChangePassword when their password expires.
     */
    public static final String STATUS_NORMAL = "Normal";

    /**
     * Builds a new InitialContext on every call and casts the bound object to DataSource, so a
     * name bound to some other type fails with ClassCastException rather than NamingException.
     */
    public static DataSource lookupDataSource(String jndiName) throws NamingException
    {
        Properties properties = new Properties();

        //disable autodiscovery
        properties.put("jnp.disableDiscovery", "true");

        //setup the IC
        Context context = new InitialContext(properties);

        DataSource dataSource = (DataSource) context.lookup(jndiName);
        return dataSource;
    }

    /**
     * Repeats the JNDI lookup on every call; the caller owns the returned Connection and must
     * close it.
     */
    public static Connection getDBConnection(String jndiName) throws Exception
    {
        return lookupDataSource(jndiName).getConnection();
    }

    /**
     * Uses a default InitialContext without the discovery property that lookupDataSource sets. The
     * SQLException from unwrap is printed and then rethrown as a NamingException that keeps it as
     * its cause.
     */
    public static XADataSource lookupXADataSource(String jndiName) throws NamingException
    {
        InitialContext context = new InitialContext();
        try
        {
            // A DataSource that cannot be unwrapped to an XADataSource raises a NamingException
            // carrying the cause.
            return ((DataSource) context.lookup(jndiName)).unwrap(XADataSource.class);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            throw (NamingException) new NamingException(e.getMessage()).initCause(e);
        }
    }

    /**
     * The caller owns the returned XAConnection and must close it.
     */
    public static XAConnection getDBXAConnection(String jndiName) throws Exception
    {
        return lookupXADataSource(jndiName).getXAConnection();
    }

    public static Connection getDBConnection(String dbURL, String user, String password) throws Exception
    {
        if (dbURL.toLowerCase().indexOf("oracle") >= 0)
        {
            Connection connection = null;
            OracleDataSource ods = null;

            //Cache the oracle DataSource
            String cacheKey = dbURL.toLowerCase();
            // On a cache hit, the DataSource built on the first call is reused with the user and
            // password it was given then; credentials passed for the same URL later are not
            // applied. URLs that differ only in case share one entry.
            if(null != dataSourceCache.get(cacheKey))
            {
                ods = (OracleDataSource)dataSourceCache.get(cacheKey);
            }
            else
            {
                ods = new OracleDataSource();
                ods.setDriverType("thin");
                ods.setUser(user);
                ods.setPassword(password);

                ods.setURL(dbURL);

                // settings for connection pool
                Properties cp = new Properties();
                // Pool sizing: the pool starts with 3 connections and is bounded by 5 and 10. The
                // timeout and interval values are in seconds.
                cp.setProperty("MinLimit", "5");
                cp.setProperty("MaxLimit", "10");
                cp.setProperty("InitialLimit", "3");
                cp.setProperty("InactivityTimeout", "1800");
                cp.setProperty("AbandonedConnectionTimeout", "60");
                cp.setProperty("MaxStatementsLimit", "10");
                cp.setProperty("PropertyCheckInterval", "60");
                cp.setProperty("ConnectionWaitTimeout", "30");

                ods.setConnectionCachingEnabled(true);
                // The current millisecond count is appended so that each newly built DataSource
                // gets its own connection cache name.
                ods.setConnectionCacheName("RAPO"+System.currentTimeMillis());
                ods.setConnectionCacheProperties(cp);

                dataSourceCache.put(cacheKey, ods);
            }

            // i runs from 0 to 10, so there are up to 11 attempts with no pause between them.
            // Exceptions from the first 10 are swallowed and the eleventh is rethrown; if every
            // attempt returns null without throwing, null is returned.
            int maxTries = 10;
            for (int i = 0; i <= maxTries; ++i)
            {
                try
                {
                    connection = ods.getConnection();
                }
                catch (Exception e)
                {
                    if (i == maxTries) throw e;
                }
                if (connection != null) break;
            }
            return connection;
        }
        if (dbURL.toLowerCase().indexOf("sqlserver") >= 0)
        {
            // Loads the driver class by name so that DriverManager can find it before the URL is
            // used.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            Connection dbConnection = null;

            // At most two attempts; an exception from the second attempt propagates to the caller.
            try
            {
                dbConnection = DriverManager.getConnection(dbURL, user, password);
            }
            catch (Exception ex)
            {
                // one retry
                dbConnection = DriverManager.getConnection(dbURL, user, password);
            }

            return (dbConnection);
        }

        throw new Exception("Invalid database URL: " + dbURL);
    }

    /**
     * dbType must be exactly "ORACLE" or "MS-SQL", and case matters. address2 is the port, dbAlias
     * is used only for SQL Server, and global_db_name is used only on the Oracle path with a port.
     */
    public static Connection getDBConnection(String dbType, String address, String address2, String user, String password, String dbAlias, String global_db_name) throws Exception
    {
        if (dbType.equals("ORACLE"))
        {
            Class.forName("oracle.jdbc.driver.OracleDriver");

            // With a port other than "-1" (after trimming), a host:port:SID URL is built and
            // connected through DriverManager with no caching. For example, "dbhost", "1521" and
            // "ORCL" give "jdbc:oracle:thin:@dbhost:1521:ORCL".
            if (address2 != null && !address2.trim().equalsIgnoreCase("-1"))
            {

                //host=address
                //port =address2
                String dbURL = "jdbc:oracle:thin:@" + address + ":" + address2 + ":" + global_db_name;

                return (DriverManager.getConnection(dbURL, user, password));
            }
            else
            {
                Connection connection = null;
                OracleDataSource ods = null;

                // With a null or "-1" port, address is taken as everything after "@", so it can
                // hold a full connect descriptor. This path uses the cached, pooled DataSource.
                String dbURL = "jdbc:oracle:thin:@" + address;

                String cacheKey = address.toLowerCase();
                if(null != dataSourceCache.get(cacheKey))
                {
                    ods = (OracleDataSource)dataSourceCache.get(cacheKey);
                }
                else
                {
                    ods  = new OracleDataSource();

                    ods.setDriverType("thin");
                    ods.setUser(user);
                    ods.setPassword(password);

                    ods.setURL(dbURL);

                    // settings for connection pool
                    Properties cp = new Properties();
                    // This pool starts with 1 connection, not 3, and no cache name is set, unlike
                    // the three-argument overload.
                    cp.setProperty("MinLimit", "1");
                    cp.setProperty("MaxLimit", "10");
                    cp.setProperty("InitialLimit", "1");
                    cp.setProperty("InactivityTimeout", "1800");
                    cp.setProperty("AbandonedConnectionTimeout", "60");
                    cp.setProperty("MaxStatementsLimit", "10");
                    cp.setProperty("PropertyCheckInterval", "60");
                    cp.setProperty("ConnectionWaitTimeout", "30");

                    ods.setConnectionCachingEnabled(true);
                    ods.setConnectionCacheProperties(cp);

                    //Cache the oracle DataSource
                    dataSourceCache.put(cacheKey, ods);
                }



                // MaxRetry loop for GET connection
                int maxTries = 10;

                // The same retry loop of up to 11 attempts as the three-argument overload, except
                // that each failure is printed before the next attempt.
                for (int i = 0; i <= maxTries; ++i)
                {
                    try
                    {
                        connection = ods.getConnection();
                    }
                    catch (Exception e)
                    {
                        System.out.println("ABC DEBUG.. "+e.toString());
                        if (i == maxTries) throw e;
                    }
                    if (connection != null) break;
                }


                return connection;
            }


        }
        else if (dbType.equals("MS-SQL"))
        {

            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");


            //host=address
            //port =address2

            String url = "jdbc:sqlserver://" + address + ":" + address2 + ";DatabaseName=" + dbAlias;
            String[] hosts = address.split(",");

            if (hosts.length == 2)
            {
                url = "jdbc:sqlserver://" + hosts[0] + ":" + address2 + ";DatabaseName=" + dbAlias + ";" + "failoverPartner=" + hosts[1];
            }

            Connection dbConnection = null;

            // At most two attempts, as in the three-argument overload.
            try
            {
                dbConnection = DriverManager.getConnection(url, user, password);
            }
            catch (Exception ex)
            {
                // one retry
                dbConnection = DriverManager.getConnection(url, user, password);
            }

            return (dbConnection);
        }
        else
        {
            throw new Exception("Invalid Database type : " + dbType);
        }
    }


    /**
     * The checks run in this order: fetch the user, then status, user expiry, password-expiry
     * handling and the password match. An error from getUser is turned into a LoginException
     * before the guarded block, so it skips the failed-login handling and the alert mail.
     */
    public static void login(String userName, String password, Connection con) throws LoginException
    {
        User user = null;

        // Get the user record
        try {user = getUser(userName, con);}
        catch (Exception ex) {throw new LoginException("Error fetching user " + userName + " from database: " + ex.getMessage());}

        try
        {
            // Invalid user
            if (user == null) {throw new LoginException("No such user: " + userName);}
            // A disabled user still goes through the catch block below, so each attempt on a
            // disabled account records a failure and can trigger an alert mail.
            if (user.getStatus() != null && user.getStatus().equalsIgnoreCase("Disabled")) {throw new LoginException("User " + userName + " is disabled");}

            // Current time
            Calendar now = Calendar.getInstance();

            // Has the user expired?
            Calendar userExp = user.getUserExpiration();
            // A null expiration Calendar, which comes from a NULL column, means the user never
            // expires.
            if (userExp != null && userExp.before(now)) {throw new LoginException("User " + userName + " has expired");}

            // Has the password expired?
            Calendar passExp = user.getPasswordExpiration();
            // An expired password does not fail the login; execution continues to the password
            // check. The User object keeps its old status, so after a change to ChangePassword the
            // success path still sees Normal and resets the failed-login count.
            if (passExp != null && passExp.before(now))
            {
                System.out.println("Password for user " + userName + " has expired");

                if(STATUS_NORMAL.equals(user.getStatus())) //Only change the status while it is still Normal
                {
                    setUserStatusChangePassword(userName, user, con);
                }
            }
            else //The user is already in change password mode.
            {
                // This branch runs whenever passExp is null or not yet past, whatever the status;
                // the inner check limits the reset to users in ChangePassword status.
                if(STATUS_CHANGE_PASSWORD.equals(user.getStatus()))
                {
                    Calendar tenMinutesFromNow = Calendar.getInstance();
                    tenMinutesFromNow.add(Calendar.MINUTE, 10);
                    // With passExp 30 minutes from now, tenMinutesFromNow is before passExp and the reset
                    // runs. With passExp 5 minutes away, it does not.
                    if(passExp == null || tenMinutesFromNow.before(passExp))
                    {
                        resetPasswordExpiration(userName, user, con); //Reset this to 10 mins.
                    }
                }
            }

            // Check password matches the one in the user record
            String encPasswordIn = DatabaseInteractions.encryptPassword(password, false);

            if (user.getPassword().compareTo(encPasswordIn) != 0) {throw new LoginException("Incorrect password for user " + userName);}
        }
        catch (LoginException e)
        {
            // The failure recording and the alert mail are separate: a failure in recording is
            // only printed, and the finally block still tries to send the mail. The original
            // LoginException is rethrown in every case.
            try
            {
                // We get here because of a login failure due to the user may be invalid or incorrect password or disabled or the password has expired

                // Handle failed login - Check to see if the maximum number (from site config) of failed login attempts have
                // been exceeded.  If so, set the application user status to 'Disabled'
                handleFailedLogin(userName, user, con);
            }
            catch (Exception ex)
            {
                System.out.println("DSAuthenticationProvider: Error while trying to log failed login attempt : " + ex.getMessage());
            }
            finally
            {
                try
                {
                    // Send login alert e-mail to site SMTP host and e-mail address listed in site configuration.
                    sendLoginAlertEmail(userName, con, user, e.getMessage());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // Rethrow so that the successful login handling below is skipped.
            throw e;
        }

        // Reached only when no LoginException was thrown; errors while resetting the count are
        // printed and do not fail the login.
        try
        {
            // Only reset the failed login count while the status is Normal.
            if (STATUS_NORMAL.equals(user.getStatus()))
            {
                // Handle successful login - Reset the application user's failed login attempt count in the DB back to ZERO.
                handleSuccessfulLogin(userName, user, con);
            }
        }
        catch (Exception ex)
        {
            // Don't throw an exception if there is a problem with resetting the failed login attempt count.
            System.out.println("DSAuthenticationProvider: Error while trying to log successful login : " + ex.getMessage());
        }
    }

    /**
     * Writes msg through the FileLogger returned by getLogger, tagged with a StackTrace made for
     * this class.
     */
    public static void logMsg(String msg)
    {
        StackTrace st = StackTrace.make(DatabaseInteractions.class);
        FileLogger fl = FileLogger.getLogger();
        fl.logMsg(st, msg);
    }

    /**
     * Synchronized on the class, so concurrent logins call EncryptionUtils one at a time; the flag
     * is passed through unchanged.
     */
    private static synchronized String encryptPassword(String password, boolean fromPasswordEncryptor)
    {
        return EncryptionUtils.getEncryptedPassword(password, fromPasswordEncryptor);
    }

    /**
     * Uses nested subqueries in which the innermost one must match at most one APP_USER row per
     * name. An unknown user gives an empty array.
     */
    public static String[] getGroupNamesForUser(String userName, Connection con) throws Exception
    {
        String groupsForUserSQL = "select group_name from APP_GROUP where group_key in " +
                "(select group_key from APP_USER_GROUP_LIST where user_key=" +
                "(select user_key from APP_USER where user_name=?))";

        PreparedStatement q = con.prepareStatement(groupsForUserSQL);
        q.setString(1, userName);
        ResultSet rs = q.executeQuery();

        ArrayList al = new ArrayList();

        while (rs.next())
        {
            al.add(rs.getString(1));
        }

        rs.close();
        q.close();

        // toArray fills the presized array and returns it, so the cast is to the array's own type.
        String[] arr = new String[al.size()];
        return (String[]) al.toArray(arr);
    }

    /**
     * Logs in over the logical Connection taken from the XAConnection; a SQLException while
     * getting that Connection is printed and turned into a LoginException.
     */
    public static void login(String userName, String password, XAConnection con) throws LoginException
    {
        try
        {
            DatabaseInteractions.login(userName, password, con.getConnection());
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            throw new LoginException("Error obtaining database connection for user " + userName + ": " + e.getMessage());
        }
    }

    /**
     * Runs the subquery-based group lookup over the XAConnection's logical Connection.
     */
    public static String[] getGroupNamesForUser(String userName, XAConnection con) throws Exception
    {
        return DatabaseInteractions.getGroupNamesForUser(userName, con.getConnection());
    }

    /**
     * Returns null when no row matches, and only the first row is read. Under JDBC rules, getInt
     * and getLong return 0 for SQL NULL, so a NULL count reads as 0 failed attempts.
     */
    public static User getUser(String userName, Connection con) throws Exception
    {
        User user = null;

        // Get user name, password, expiration
        String userSQL = "select status, password, user_expiration, password_expiration, " +
                "failed_login_attempt_count, user_key, first_name, last_name from APP_USER where user_name=?";

        PreparedStatement q = con.prepareStatement(userSQL);
        ResultSet rs = null;
        try
        {
            q.setString(1, userName);
            rs = q.executeQuery();

            if (rs.next())
            {
                user = new User();
                user.setStatus(rs.getString(1));
                user.setPassword(rs.getString(2));
                // NULL expiry columns become null Calendars through timestampToCalendar, which
                // login treats as no expiry.
                user.setUserExpiration(DatabaseInteractions.timestampToCalendar(rs.getTimestamp(3)));
                user.setPasswordExpiration(DatabaseInteractions.timestampToCalendar(rs.getTimestamp(4)));
                user.setFailedLoginAttemptCount(rs.getInt(5));
                user.setKey(rs.getLong(6));
                user.setName(userName);
                user.setFirstName(rs.getString(7));
                user.setLastName(rs.getString(8));
            }
        }
        finally
        {
            if (null != rs)
            {
                rs.close();
            }
            q.close();
        }

        return user;
    }

    /**
     * Join form of the group lookup, returning group names as an ArrayList; it is empty for an
     * unknown user or a user with no groups.
     */
    public static ArrayList getAppUserGroupNames(Connection connection, String user) throws Exception
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            String appUserNames = "select APP_GROUP.group_name from APP_USER, APP_USER_GROUP_LIST, APP_GROUP " +
                    "where APP_USER_GROUP_LIST.group_key = APP_GROUP.group_key AND APP_USER.user_key = APP_USER_GROUP_LIST.user_key " +
                    "AND APP_USER.user_name = ?";

            stmt = connection.prepareStatement(appUserNames);
            stmt.setString(1, user);

            rs = stmt.executeQuery();

            ArrayList appUserNameList = new ArrayList();

            while (rs.next())
            {
                appUserNameList.add(rs.getString("group_name"));
            }

            return appUserNameList;
        }
        finally
        {
            if (null != rs)
            {
                rs.close();
            }

            if (null != stmt)
            {
                stmt.close();
            }
        }
    }

    /**
     * True when at least one APP_GROUP row has exactly this name.
     */
    public static boolean isValidGroup(Connection connection, String group) throws Exception
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            String sqlValidGroup = "select 1 from APP_GROUP where APP_GROUP.group_name = ?";

            stmt = connection.prepareStatement(sqlValidGroup);
            stmt.setString(1, group);

            rs = stmt.executeQuery();

            return rs.next();
        }
        finally
        {
            if (null != rs)
            {
                rs.close();
            }

            if (null != stmt)
            {
                stmt.close();
            }
        }
    }

    /**
     * The pattern goes straight into LIKE, so the caller supplies any wildcards; for example,
     * "adm%" matches "admin" and "administrator". Errors while closing are swallowed so that they
     * cannot replace the returned list or the original exception.
     */
    public static List getAppUserNames(Connection connection, String pattern) throws Exception
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sql = "select user_name from APP_USER where user_name like ?";

        stmt = connection.prepareStatement(sql);

        try
        {
            List l = new ArrayList();

            stmt.setString(1, pattern);
            rs = stmt.executeQuery();
            while (rs.next() == true)
            {
                l.add(rs.getString(1));
            }
            return (l);
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch (Exception ex)
            {
            }
            try
            {
                stmt.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Same pattern rules and closing behaviour as getAppUserNames, applied to APP_GROUP names.
     */
    public static List getAppGroupNames(Connection connection, String pattern) throws Exception
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sql = "select group_name from APP_GROUP where group_name like ?";

        stmt = connection.prepareStatement(sql);

        try
        {
            List l = new ArrayList();

            stmt.setString(1, pattern);
            rs = stmt.executeQuery();
            while (rs.next() == true)
            {
                l.add(rs.getString(1));
            }
            return (l);
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch (Exception ex)
            {
            }
            try
            {
                stmt.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Returns null for null; otherwise returns a Calendar in the default time zone for the same
     * instant.
     */
    private static Calendar timestampToCalendar(Timestamp ts)
    {
        if (ts == null)
        {
            return null;
        }

        long time = ts.getTime();

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(new Date(time));
        return cal;
    }

    /**
     * With a null user, -1 is passed as the key. Two transaction keys are reserved first and the
     * server times read next; then dsHandleFailedLogin receives, in order, the name, the key, both
     * reserved keys and the three time strings.
     */
    private static void handleFailedLogin(String userName, User user, Connection con) throws Exception
    {
        long userKey = -1;
        if (user != null)
        {
            userKey = user.getKey();
        }

        long[] seqKeys = {-1L, -1L};
        // The shared generator is created here on first use; later calls rebind it to this call's
        // connection so that the keys come from the same database.
        if (sequenceGenerator == null)
        {
            System.out.println("Initial sequences for Security Provider");
            sequenceGenerator = new SequenceGenerator(con);
        }
        else
        {
            sequenceGenerator.setConnection(con);
        }

        seqKeys = sequenceGenerator.getNextNKeysInSequence(2, SEQUENCE_TRANSACTION);
        System.out.println("Reserve 2 keys for " + "dsHandleFailedLogin" + " : " + String.valueOf(seqKeys[0]) + "," + String.valueOf(seqKeys[1]));

        final String[] serverTimes = getServerTimes(con);

        CallableStatement stmt = con.prepareCall("{call " + "dsHandleFailedLogin" + "(?, ?, ?, ?, ?, ?, ?)}");
        try
        {
            stmt.setString(1, userName);
            stmt.setLong(2, userKey);
            stmt.setLong(3, seqKeys[0]);
            stmt.setLong(4, seqKeys[1]);
            stmt.setString(5, serverTimes[0]); //EXECUTE_TIME
            stmt.setString(6, serverTimes[1]); //EXECUTE_TIME_GMT_FORMAT
            stmt.setString(7, serverTimes[2]); //TIME_ZONE
            stmt.execute();
        }
        finally
        {
            stmt.close();
        }
    }

    /**
     * A non-numeric item_value makes parseInt throw NumberFormatException to the caller.
     */
    private static int getMaxFailedLoginAttempts(Connection con) throws Exception
    {
        if (maxFailedLoginAttempts == 0) //Cached after the first successful read.
        {
            String siteSQL = "select item_value from SITE_CONFIG where item_name='failedLoginAttemptCount'";
            PreparedStatement q = con.prepareStatement(siteSQL);
            ResultSet rs = q.executeQuery();
            if (rs.next()) {maxFailedLoginAttempts = Integer.parseInt(rs.getString(1));}
            rs.close();
            q.close();
        }

        return maxFailedLoginAttempts;
    }

    /**
     * Skips the update when the count read at login is already 0; the update matches on user_name,
     * not user_key.
     */
    private static void handleSuccessfulLogin(String userName, User user, Connection con) throws Exception
    {
        boolean resetFailedLoginAttemptCount = true;
        if (user != null && user.getFailedLoginAttemptCount() == 0)
        {
            resetFailedLoginAttemptCount = false;
        }

        if (resetFailedLoginAttemptCount) //To avoid un-necessary updates to the App_User - table.
        {
            logMsg("handleSuccessfulLogin: reset failed_login_attempt_count to 0");

            String updateSQL = "update APP_USER set failed_login_attempt_count=? where user_name=?";
            PreparedStatement q = con.prepareStatement(updateSQL);
            q.setInt(1, 0);
            q.setString(2, userName);
            q.execute();
            q.close();
        }
    }

    /**
     * Reports errors only to the console and never throws, so login goes on to the password check.
     * Apart from the eighth argument, ChangePassword, the call has the same shape as
     * handleFailedLogin's.
     */
    private static void setUserStatusChangePassword(String userName, User user, Connection con)
    {
        try
        {
            long userKey = -1;
            if (user != null)
            {
                userKey = user.getKey();
            }

            long[] seqKeys = {-1L, -1L};
            if (sequenceGenerator == null)
            {
                System.out.println("Initial sequences for Security Provider");
                sequenceGenerator = new SequenceGenerator(con);
            }
            else
            {
                sequenceGenerator.setConnection(con);
            }

            seqKeys = sequenceGenerator.getNextNKeysInSequence(2, SEQUENCE_TRANSACTION);
            final String[] serverTimes = getServerTimes(con);

            CallableStatement stmt = con.prepareCall("{call " + "dsHandlePasswordChangeOrExpire" + "(?, ?, ?, ?, ?, ?, ?, ?)}");
            try
            {
                stmt.setString(1, userName);
                stmt.setLong(2, userKey);
                stmt.setLong(3, seqKeys[0]);
                stmt.setLong(4, seqKeys[1]);
                stmt.setString(5, serverTimes[0]); //EXECUTE_TIME
                stmt.setString(6, serverTimes[1]); //EXECUTE_TIME_GMT_FORMAT
                stmt.setString(7, serverTimes[2]); //TIME_ZONE
                stmt.setString(8, STATUS_CHANGE_PASSWORD);
                stmt.execute();
            }
            finally
            {
                stmt.close();
            }
            System.out.println("Changed User's status to ChangePassword");
        }
        catch (Exception ex)
        {
            System.out.println("Error while trying to change User's status." + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Same procedure and arguments as setUserStatusChangePassword except that the eighth argument
     * is Normal; errors are likewise only printed.
     */
    private static void resetPasswordExpiration(String userName, User user, Connection con)
    {
        try
        {
            long userKey = -1;
            if (user != null)
            {
                userKey = user.getKey();
            }

            long[] seqKeys = {-1L, -1L};
            if (sequenceGenerator == null)
            {
                System.out.println("Initial sequences for Security Provider");
                sequenceGenerator = new SequenceGenerator(con);
            }
            else
            {
                sequenceGenerator.setConnection(con);
            }

            seqKeys = sequenceGenerator.getNextNKeysInSequence(2, SEQUENCE_TRANSACTION);
            final String[] serverTimes = getServerTimes(con);

            CallableStatement stmt = con.prepareCall("{call " + "dsHandlePasswordChangeOrExpire" + "(?, ?, ?, ?, ?, ?, ?, ?)}");
            try
            {
                stmt.setString(1, userName);
                stmt.setLong(2, userKey);
                stmt.setLong(3, seqKeys[0]);
                stmt.setLong(4, seqKeys[1]);
                stmt.setString(5, serverTimes[0]); //EXECUTE_TIME
                stmt.setString(6, serverTimes[1]); //EXECUTE_TIME_GMT_FORMAT
                stmt.setString(7, serverTimes[2]); //TIME_ZONE
                stmt.setString(8, STATUS_NORMAL);
                stmt.execute();
            }
            finally
            {
                stmt.close();
            }
            System.out.println("Changed User's expiration time to 10 minutes.");
        }
        catch (Exception ex)
        {
            System.out.println("Error while trying to change User's status." + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Reads JOB_CONFIG, unlike the two address lookups, which read SITE_CONFIG. A missing row
     * leaves the cached value as it was, so the next call queries again.
     */
    private static String getSiteSmtpHostId(Connection con) throws Exception
    {
        if (siteSmtpHostId == null || siteSmtpHostId.equalsIgnoreCase("notset"))
        {
            final String siteSQL = "select item_name, item_value from JOB_CONFIG where item_name='siteSMTPHostId'";
            final PreparedStatement q = con.prepareStatement(siteSQL);
            final ResultSet rs = q.executeQuery();

            if (rs.next()) siteSmtpHostId = rs.getString("item_value");

            rs.close();
            q.close();
        }
        return siteSmtpHostId;
    }

    /**
     * A missing row resets the cache to null, so the next call queries again.
     */
    private static String getSystemAdminEmail(Connection con) throws Exception
    {
        if (systemAdminEmail == null || systemAdminEmail.equalsIgnoreCase("notset"))
        {
            final String siteSQL = "select item_name, item_value from SITE_CONFIG where item_name='systemAdminEmail'";
            final PreparedStatement q = con.prepareStatement(siteSQL);
            final ResultSet rs = q.executeQuery();

            if (rs.next()) systemAdminEmail = rs.getString("item_value");
            else systemAdminEmail = null;

            rs.close();
            q.close();
        }
        return systemAdminEmail;
    }

    private static String getSystemAdminFromEmail(Connection con) throws Exception
    {
        if (systemAdminFromEmail == null || systemAdminFromEmail.equalsIgnoreCase("notset"))
        {
            final String siteSQL = "select item_name, item_value from SITE_CONFIG where item_name='systemAdminFromEmail'";
            final PreparedStatement q = con.prepareStatement(siteSQL);
            final ResultSet rs = q.executeQuery();

            if (rs.next()) systemAdminFromEmail = rs.getString("item_value");
            else systemAdminFromEmail = null;

            rs.close();
            q.close();
        }
        return systemAdminFromEmail;
    }

    /**
     * Re-reads the user after handleFailedLogin, so the status is the one now stored in the
     * database. Mail goes out only when that stored status is Disabled in any case.
     */
    private static void sendLoginAlertEmail(String userName, Connection con, User user, String msg) throws Exception
    {
        Date thisDate = new Date(System.currentTimeMillis());
        User thisUser = null;

        try
        {
            thisUser = getUser(userName, con);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new Exception("Error fetching user " + userName + " from database: " + ex.getMessage());
        }

        // Only send the alert e-mail if the user, as now stored, is disabled
        if (thisUser != null && thisUser.getStatus() != null && thisUser.getStatus().equalsIgnoreCase("Disabled"))
        {
            String subject = "";
            String body = "";
            String names = "";

            if (thisUser.getFirstName() != null || thisUser.getLastName() != null)
            {
                names = "    First Name: " + thisUser.getFirstName() + "        Last Name: " + thisUser.getLastName();
            }
            // Compares the status from before this attempt with the one stored now. If it was not
            // Disabled, the account has just been disabled; a null earlier status falls to the
            // second branch.
            if (user.getStatus() != null && !user.getStatus().equalsIgnoreCase("Disabled"))
            {
                subject = "ProductionCentre user account has been disabled: " + thisUser.getName();
                // Formats the current time in the FULL date and time style of the default locale.
                String dateTimeString = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.getDefault()).format(Calendar.getInstance().getTime());
                body = "  Account disabled on:  " + dateTimeString + "\r\n  Account Name:  " + thisUser.getName() + "    " + names + "\r\n  Consecutive Failed Login Attempts:  " + thisUser.getFailedLoginAttemptCount() +
                        "\r\n  Maximum Allowed Login Attempts:  " + getMaxFailedLoginAttempts(con) + "\r\n  Reason:  " + msg;
            }
            else
            {
                // The account was already disabled before this login attempt.
                subject = "Attempt to login to disabled account: " + thisUser.getName();
                body = "  Account Name:  " + thisUser.getName() + "    " + names + "\r\n  Consecutive Failed Login Attempts:  " + thisUser.getFailedLoginAttemptCount() + "\r\n  Maximum Allowed Login Attempts:  " + getMaxFailedLoginAttempts(con) + "\r\n  Reason:  " + msg;
            }

            // A missing host or recipient throws with the mail body in the message, so its text
            // still reaches the printed stack trace in login; a missing sender falls back to a
            // fixed name instead.
            String siteSmtpHost = getSiteSmtpHostId(con);
            if (siteSmtpHost == null || siteSmtpHost.equalsIgnoreCase("notset"))
            {
                throw new Exception("Error fetching siteSMTPHostId from site configuration in database. Please use Enterprise Administrator to set the SMTP Host ID.  Email body: " + body);
            }

            String adminEmailTo = getSystemAdminEmail(con);
            if (adminEmailTo == null || adminEmailTo.equalsIgnoreCase("notset"))
            {
                throw new Exception("Error fetching systemAdminEmail from site configuration in database. Please use Enterprise Administrator to set the System Administrator E-mail.  Email body: " + body);
            }

            String adminEmailFrom = getSystemAdminFromEmail(con);
            if (adminEmailFrom == null || adminEmailFrom.equalsIgnoreCase("notset"))
            {
                adminEmailFrom = "ProductionCentreSysAdmin";
            }

            try
            {
                SMTPSender.send(siteSmtpHost, adminEmailTo, adminEmailFrom, null, subject, body);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw new Exception("Failed to send email. Email body: " + body);
            }
        }
    }

    /**
     * Returns the local execute time, the same instant as UTC text, and the default zone id, in
     * that order. The product name is matched ignoring case, and if the query returns no row all
     * three elements stay null.
     */
    private static String[] getServerTimes(Connection con) throws Exception
    {
        String[] timesAndZone = new String[3]; //EXECUTE_TIME, EXECUTE_TIME_GMT_FORMAT, TIME_ZONE

        String sql = null;
        final String dbProdName = con.getMetaData().getDatabaseProductName();

        if ("Oracle".equalsIgnoreCase(dbProdName)) sql = "select sys_extract_utc(systimestamp) from dual";
        else if ("Microsoft SQL Server".equalsIgnoreCase(dbProdName)) sql = "select getutcdate()";
        final PreparedStatement pstmt = con.prepareStatement(sql);
        final ResultSet rs = pstmt.executeQuery();

        if (rs.next())
        {
            // The DB timestamp is already UTC; read it as UTC, then move it to the default time zone
            Calendar execTime = convertTimeZone(DatabaseInteractions.toCalendar(rs.getTimestamp(1), "UTC"), TimeZone.getDefault().getID());

            String executeTime = DatabaseInteractions.toTimestampString(execTime);
            // Converts the same instant to UTC, so toTimestampString prints the UTC wall-clock
            // time.
            String executeTimeGmtFormat = DatabaseInteractions.toTimestampString(DatabaseInteractions.toUtcCalendar(execTime));
            String timeZone = execTime.getTimeZone().getID();

            timesAndZone[0] = executeTime;
            timesAndZone[1] = executeTimeGmtFormat;
            timesAndZone[2] = timeZone;
        }

        if (rs != null) rs.close();
        if (pstmt != null) pstmt.close();

        return timesAndZone;
    }

    /**
     * Timestamp.toString prints in the default zone, so the millisecond value is shifted by the
     * difference between c's zone offset and the default offset. For example, with c in UTC and a
     * default of UTC+2, two hours are subtracted and the printed text shows c's UTC wall-clock
     * time. With c in the default zone, the offsets cancel.
     */
    private static String toTimestampString(Calendar c)
    {
        Calendar localTime = Calendar.getInstance();
        localTime.setTimeInMillis(c.getTimeInMillis());

        long localMillis = c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        localMillis -= (localTime.get(Calendar.ZONE_OFFSET) + localTime.get(Calendar.DST_OFFSET));

        return new Timestamp(localMillis).toString();
    }

    /**
     * Converts the source Calendar to the time zone with the given ID.
     *
     * @param c  Calendar object that you want to convert.
     * @param tzID  Time Zone ID to convert to; null means the default time zone.
     * @return  Calendar for the same instant in the given time zone, or null if c is null.
     */
    private static Calendar convertTimeZone(Calendar c, String tzID)
    {
        // An unknown ID makes TimeZone.getTimeZone return GMT rather than fail.
        return convertTimeZone(c, (tzID != null ? TimeZone.getTimeZone(tzID) : null));
    }

    /**
     * Converts the source Calendar to a Calendar for the same instant in the given time zone.
     *
     * @param c  Calendar object that you want to convert.
     * @param tz  TimeZone to convert to; null means the default time zone.
     * @return  Calendar object in the given time zone, or null if c is null.
     */
    private static Calendar convertTimeZone(Calendar c, TimeZone tz)
    {
        // Only the time zone in which the fields are read changes; the millisecond instant is
        // copied unchanged.
        if (c == null) return null;

        Calendar newCal = Calendar.getInstance((tz != null ? tz : TimeZone.getDefault()));
        newCal.setTimeInMillis(c.getTimeInMillis());

        return newCal;
    }

    /**
     * Reads the wall-clock fields of a Timestamp as a time in the time zone with the given ID.
     *
     * @param ts  Timestamp object that you want to convert.
     * @param tzID  Time Zone ID; null means the default time zone.
     * @return  Calendar in that time zone, or null if ts is null.
     */
    private static Calendar toCalendar(Timestamp ts, String tzID)
    {
        // Resolves a null ID to the default zone here, whereas the String form of convertTimeZone
        // passes null on to be resolved later; both give the same result.
        return toCalendar(ts, (tzID != null ? TimeZone.getTimeZone(tzID) : TimeZone.getDefault()));
    }

    /**
     * Reads the wall-clock fields (to the second) of a Timestamp as a time in the given time zone.
     *
     * @param ts  Timestamp object that you want to convert.
     * @param tz  TimeZone the fields are taken to be in.
     * @return  Calendar in that time zone, or null if ts is null.
     */
    private static Calendar toCalendar(Timestamp ts, TimeZone tz)
    {
        if (ts == null) return null;

        // The fields are read in the default zone and written unchanged into tz, so the instant
        // moves. For example, with a default of UTC+2, a Timestamp showing 12:00:05.250 becomes
        // 12:00:05.250 UTC, which is two hours later.
        Calendar source = Calendar.getInstance();
        source.setTime(ts);

        Calendar result = Calendar.getInstance(tz);
        // Setting the millisecond value first carries the milliseconds over, because set
        // overwrites only the fields from year to second.
        result.setTimeInMillis(source.getTimeInMillis());

        result.set(source.get(Calendar.YEAR),
                source.get(Calendar.MONTH),
                source.get(Calendar.DAY_OF_MONTH),
                source.get(Calendar.HOUR_OF_DAY),
                source.get(Calendar.MINUTE),
                source.get(Calendar.SECOND));

        return result;
    }

    private static Calendar toUtcCalendar(Calendar source)
    {
        return convertTimeZone(source, "UTC");
    }

    /**
     * Takes five arguments: the database URL, the database user and password, then the application
     * user and password. It connects through the URL overload and calls login. A failed login here
     * also records the failure and may send an alert mail against that database; every exception
     * is printed, and the connection is closed in finally.
     */
    public static void main(String[] args)
    {
        if (args.length != 5)
        {
            System.out.println("Incorrect usage: DatabaseInteractions <db-url> <dbuser> <dbpass> <username> <password>");
            System.out.println("e.g. DatabaseInteractions jdbc:sqlserver://dbserver.example:1433;DatabaseName=Active60;responseBuffering=adaptive dbuser dbpass admin admin");
            return;
        }

        Connection con = null;
        try
        {
            String dbURL = args[0];
            String dbUser = args[1];
            String dbPassword = args[2];

            String user = args[3];
            String password = args[4];

            con = DatabaseInteractions.getDBConnection(dbURL, dbUser, dbPassword);
            if (con != null)
            {
                System.out.println("Established connection: " + dbURL);
            }

            DatabaseInteractions.login(user, password, con);
            System.out.println("ProductionCentre user/password supplied is correct. Established connection.");

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (con != null)
                {
                    con.close();
                }
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();

            }

        }
    }

}
