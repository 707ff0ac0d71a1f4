/*
 * Base of the Oracle and SQL Server driver stand-ins in stubs/: opens their database on
 * PostgreSQL through PgJDBC and makes the connections (and their metadata) answer the product
 * name of the database they stand in for, so that the code's own per-database branches run.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.XAConnection;

public abstract class StandInDriver implements Driver
{
    private final String productName;

    protected StandInDriver(String productName)
    {
        this.productName = productName;
    }

    protected static void register(Driver driver)
    {
        try
        {
            DriverManager.registerDriver(driver);
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * @return the PostgreSQL URL of the database that url names, or null when url is not for this driver.
     */
    public abstract String postgresUrl(String url);

    public Connection connect(String url, Properties info) throws SQLException
    {
        String postgresUrl = postgresUrl(url);
        if (postgresUrl == null)
        {
            return null;
        }
        return (Connection) wrap(DriverManager.getConnection(postgresUrl, info), Connection.class);
    }

    /**
     * Makes target, and the connections and metadata it hands out, answer this driver's product name.
     */
    public Object wrap(Object target, Class<?> type)
    {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getName().equals("getDatabaseProductName"))
            {
                return productName;
            }
            Object result;
            try
            {
                result = method.invoke(target, args);
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause();
            }
            Class<?> resultType = method.getReturnType();
            // Statements and result sets are not wrapped, so a connection reached through them
            // answers PostgreSQL's product name.
            if (result != null && (resultType == Connection.class || resultType == DatabaseMetaData.class || resultType == XAConnection.class))
            {
                return wrap(result, resultType);
            }
            return result;
        };
        return Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    public boolean acceptsURL(String url)
    {
        return postgresUrl(url) != null;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        // Fixed at 1.0, not the real driver's version.
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
