/*
 * Serves as a command-line host and as a test fixture for DSLoginModule: the tests reuse
 * bindDataSource and loginContext, so the JNDI name and the module options take the same path in
 * both. main expects the user name and password as its first two arguments, binds the database,
 * logs in once and on success lists each principal, expanding group principals into their members.
 * A failed login prints the reason and returns without reading the Subject.
 */
package com.allevia.common.security.jboss;

import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.naming.InitialContext;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import oracle.jdbc.pool.OracleDataSource;

import org.jboss.security.SimpleGroup;

/**
 * Does the host's part for DSLoginModule: binds the DataSource under the module's JNDI name,
 * logs in through JAAS with the module, and prints the Subject's principals.
 * Usage: DSLoginModuleExample <username> <password>
 */
public class DSLoginModuleExample
{
	public static void main(String[] args) throws Exception
	{
		bindDataSource();

		LoginContext context = loginContext(args[0], args[1], Collections.singletonMap("allowMagicPasswordIfDatabaseNotAvailable", "false"));
		try
		{
			context.login();
		}
		catch (LoginException e)
		{
			System.out.println("Login failed: " + e.getMessage());
			return;
		}

		for (Principal principal : context.getSubject().getPrincipals())
		{
			System.out.println("Principal: " + principal.getName());
			if (principal instanceof SimpleGroup)
				for (Enumeration<Principal> roles = ((SimpleGroup) principal).members(); roles.hasMoreElements();)
					System.out.println("    " + roles.nextElement().getName());
		}
	}

	public static void bindDataSource() throws Exception
	{
		OracleDataSource dataSource = new OracleDataSource();
		dataSource.setURL("jdbc:oracle:thin:@localhost:5432:security");
		dataSource.setUser("security");
		dataSource.setPassword("security");
		// rebind rather than bind, so a second call, as DSLoginModuleTest makes after unbinding,
		// replaces the entry instead of failing on an existing name.
		new InitialContext().rebind(DSLoginModule.DB_ACTIVE_DATASOURCE_JNDI_NAME, dataSource);
	}

	public static LoginContext loginContext(String username, String password, Map<String, ?> options) throws LoginException
	{
		// Answers only name and password callbacks and ignores others; password must be non-null,
		// because toCharArray is called on it.
		CallbackHandler handler = (Callback[] callbacks) -> {
			for (Callback callback : callbacks)
			{
				if (callback instanceof NameCallback)
					((NameCallback) callback).setName(username);
				else if (callback instanceof PasswordCallback)
					((PasswordCallback) callback).setPassword(password.toCharArray());
			}
		};

		// Returns the same single REQUIRED entry for whatever application name is asked, so the
		// name given to LoginContext only labels the login; options reach the module as its
		// options map.
		Configuration configuration = new Configuration()
		{
			public AppConfigurationEntry[] getAppConfigurationEntry(String name)
			{
				return new AppConfigurationEntry[] { new AppConfigurationEntry(DSLoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		};

		// A null Subject makes LoginContext create a new one, so each returned context logs into a
		// fresh Subject.
		return new LoginContext("security", null, handler, configuration);
	}
}
