/*
 * Stand-in for the Oracle JDBC driver: takes jdbc:oracle:thin:@host:port:sid and
 * jdbc:oracle:thin:@//host:port/db, and opens that database on PostgreSQL at host:port (see
 * standin.StandInDriver). The real driver is supplied in production; this one is left out of the jar.
 */
package oracle.jdbc.driver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInDriver;

public class OracleDriver extends StandInDriver
{
    private static final Pattern URL = Pattern.compile("jdbc:oracle:thin:@(?://)?([^:/]+:\\d+)[:/](.+)");

    static
    {
        register(new OracleDriver());
    }

    public OracleDriver()
    {
        super("Oracle");
    }

    public String postgresUrl(String url)
    {
        Matcher m = URL.matcher(url);
        // Unlike the real driver, @//host/service without a port gives null.
        return m.matches() ? "jdbc:postgresql://" + m.group(1) + "/" + m.group(2) : null;
    }
}
