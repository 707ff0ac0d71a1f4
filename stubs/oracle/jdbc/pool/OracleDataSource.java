/*
 * Stand-in for Oracle's pooled DataSource: the setters that the code calls, connections through
 * the OracleDriver stand-in, and XA connections through PgJDBC's XA DataSource (it also unwraps
 * to an XADataSource). The connection cache settings are taken and not used: each call opens a
 * new connection. The real class is supplied in production; this one is left out of the jar.
 */
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.jdbc.driver.OracleDriver;

import org.postgresql.xa.PGXADataSource;

public class OracleDataSource implements DataSource, XADataSource
{
    private final OracleDriver driver = new OracleDriver();
    private String url;
    private String user;
    private String password;
    private int loginTimeout = 0;

    public void setURL(String url)
    {
        this.url = url;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * The driver type is ignored here, while Oracle's class uses it to choose the driver, such as
     * thin or oci.
     */
    public void setDriverType(String driverType)
    {
    }

    public void setConnectionCachingEnabled(boolean enabled)
    {
    }

    public void setConnectionCacheName(String name)
    {
    }

    public void setConnectionCacheProperties(Properties properties)
    {
    }

    public Connection getConnection() throws SQLException
    {
        return getConnection(user, password);
    }

    public Connection getConnection(String user, String password) throws SQLException
    {
        Properties info = new Properties();
        info.setProperty("user", user);
        info.setProperty("password", password);
        Connection connection = driver.connect(url, info);
        if (connection == null)
        {
            throw new SQLException("Invalid Oracle URL: " + url);
        }
        return connection;
    }

    public XAConnection getXAConnection() throws SQLException
    {
        return getXAConnection(user, password);
    }

    public XAConnection getXAConnection(String user, String password) throws SQLException
    {
        PGXADataSource xaDataSource = new PGXADataSource();
        xaDataSource.setUrl(driver.postgresUrl(url));
        return (XAConnection) driver.wrap(xaDataSource.getXAConnection(user, password), XAConnection.class);
    }

    public <T> T unwrap(Class<T> type) throws SQLException
    {
        if (type.isInstance(this))
        {
            return type.cast(this);
        }
        throw new SQLException("Not a wrapper for " + type.getName());
    }

    public boolean isWrapperFor(Class<?> type)
    {
        return type.isInstance(this);
    }

    /**
     * This stub returns null and drops any writer given to setLogWriter, while Oracle's class
     * keeps the writer that was set and returns it.
     */
    public PrintWriter getLogWriter()
    {
        return null;
    }

    public void setLogWriter(PrintWriter out)
    {
    }

    public void setLoginTimeout(int seconds)
    {
        loginTimeout = seconds;
    }

    public int getLoginTimeout()
    {
        return loginTimeout;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
