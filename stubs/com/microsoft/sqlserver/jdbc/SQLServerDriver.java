/*
 * Stand-in for the SQL Server JDBC driver: takes
 * jdbc:sqlserver://host:port;DatabaseName=db[;failoverPartner=host2][;...] and opens that database
 * on PostgreSQL at host:port, trying host2 at the same port when host fails (see
 * standin.StandInDriver). The real driver is supplied in production; this one is left out of the jar.
 */
package com.microsoft.sqlserver.jdbc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInDriver;

public class SQLServerDriver extends StandInDriver
{
    private static final Pattern URL = Pattern.compile("jdbc:sqlserver://([^:;]+):(\\d+)(;.*)?");

    static
    {
        register(new SQLServerDriver());
    }

    public SQLServerDriver()
    {
        super("Microsoft SQL Server");
    }

    public String postgresUrl(String url)
    {
        Matcher m = URL.matcher(url);
        if (!m.matches())
        {
            return null;
        }

        String hosts = m.group(1) + ":" + m.group(2);
        String database = null;
        for (String property : (m.group(3) == null ? "" : m.group(3)).split(";"))
        {
            String[] nameAndValue = property.split("=", 2);
            if (nameAndValue[0].equalsIgnoreCase("DatabaseName"))
            {
                database = nameAndValue[1];
            }
            else if (nameAndValue[0].equalsIgnoreCase("failoverPartner"))
            {
                hosts += "," + nameAndValue[1] + ":" + m.group(2);
            }
        }
        // Without DatabaseName this stub gives null; the real driver opens the login's default
        // database.
        return (database == null) ? null : "jdbc:postgresql://" + hosts + "/" + database;
    }
}
