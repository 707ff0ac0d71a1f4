/*
 * Logs in through JAAS with DSLoginModule against the test database and checks the Subject it
 * fills. setUp binds the module's DataSource and opens a direct connection used to seed users;
 * each test seeds its own user name and addUser drops any earlier row, so tests don't depend on
 * order. login builds a new LoginContext on every call, so each call yields a separate Subject,
 * which the flushing test relies on.
 */
package com.allevia.common.security.jboss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allevia.common.security.shared.DatabaseInteractions;
import com.allevia.common.security.shared.TestDatabase;

import java.security.Principal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.sql.XAConnection;

import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DSLoginModuleTest
{
	private static final Map<String, String> NO_MAGIC = Collections.singletonMap("allowMagicPasswordIfDatabaseNotAvailable", "false");
	private static Connection con;

	@BeforeClass
	public static void setUp() throws Exception
	{
		DSLoginModuleExample.bindDataSource();
		con = TestDatabase.connect();
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		con.close();
	}

	private static Subject login(String name, String password, Map<String, String> options) throws LoginException
	{
		LoginContext context = DSLoginModuleExample.loginContext(name, password, options);
		context.login();
		return context.getSubject();
	}

	/**
	 * Finds the group principal named Roles and returns its member names in enumeration order, or
	 * null when no such group is on the Subject.
	 */
	private static List<String> roles(Subject subject)
	{
		for (SimpleGroup group : subject.getPrincipals(SimpleGroup.class))
			if (group.getName().equals("Roles"))
			{
				List<String> names = new ArrayList<String>();
				for (Principal role : Collections.list(group.members()))
					names.add(role.getName());
				return names;
			}
		return null;
	}

	@Test
	public void supervisorGetsPrincipalAndMappedRoles() throws Exception
	{
		TestDatabase.addUser(con, "module_supervisor", "secret", "PlantOpsSupervisor");

		Subject subject = login("module_supervisor", "secret", NO_MAGIC);

		assertTrue(subject.getPrincipals().contains(new SimplePrincipal("module_supervisor")));
		// List equality is ordered: the one database group is expected to map to these three roles
		// in this order.
		assertEquals(List.of("PLANTOPS_SUPERVISOR", "PLANTOPS_OPERATOR", "PLANTOPS_GUEST"), roles(subject));
	}

	@Test(expected = LoginException.class)
	public void wrongPasswordFails() throws Exception
	{
		TestDatabase.addUser(con, "module_wrong", "secret", "PlantOpsGuest");
		login("module_wrong", "wrong", NO_MAGIC);
	}

	@Test
	public void failedLoginOfDisabledUserFlushesEarlierSubject() throws Exception
	{
		TestDatabase.addUser(con, "module_flushed", "secret", "PlantOpsDesigner");
		Subject subject = login("module_flushed", "secret", NO_MAGIC);
		assertEquals(2, subject.getPrincipals().size());

		// the third wrong password disables the account
		for (int i = 0; i < 3; i++)
		{
			try
			{
				login("module_flushed", "wrong", NO_MAGIC);
				fail("wrong password accepted");
			}
			catch (LoginException expected)
			{
				// Each failed login uses a new Subject, so only the third, which disables the
				// account, is expected to strip both principals from this earlier one: i = 0 and 1
				// expect 2, i = 2 expects 0.
				assertEquals(i < 2 ? 2 : 0, subject.getPrincipals().size());
			}
		}
	}

	@Test
	public void adminLogsInWithoutDatabaseOnlyWhenAllowed() throws Exception
	{
		// Without the binding the module finds no database to check against.
		new InitialContext().unbind(DSLoginModule.DB_ACTIVE_DATASOURCE_JNDI_NAME);
		try
		{
			try
			{
				login("admin", "admin", NO_MAGIC);
				fail("logged in without a database");
			}
			catch (LoginException expected)
			{
			}

			// With the option true the module accepts these fixed credentials without a database
			// and grants the administrator role; a wrong password is still refused.
			Subject subject = login("admin", "admin", Collections.singletonMap("allowMagicPasswordIfDatabaseNotAvailable", "true"));
			assertTrue(roles(subject).contains("PLANTOPS_ADMINISTRATOR"));

			try
			{
				login("admin", "wrong", Collections.singletonMap("allowMagicPasswordIfDatabaseNotAvailable", "true"));
				fail("logged in without a database and with a wrong password");
			}
			catch (LoginException expected)
			{
			}
		}
		finally
		{
			// Rebinds in finally so tests that run afterwards, in any order, find the DataSource
			// again.
			DSLoginModuleExample.bindDataSource();
		}
	}

	@Test
	public void loginAndGroupsOverXAConnection() throws Exception
	{
		TestDatabase.addUser(con, "module_xa", "secret", "PlantOpsOperator");
		// Goes around JAAS: DatabaseInteractions works on an XAConnection from the same
		// DataSource, and the count read back over the direct connection is expected to be 1 after
		// one wrong password on the freshly added user.
		XAConnection xa = DatabaseInteractions.getDBXAConnection(DSLoginModule.DB_ACTIVE_DATASOURCE_JNDI_NAME);
		try
		{
			DatabaseInteractions.login("module_xa", "secret", xa);
			assertArrayEquals(new String[] { "PlantOpsOperator" }, DatabaseInteractions.getGroupNamesForUser("module_xa", xa));

			try
			{
				DatabaseInteractions.login("module_xa", "wrong", xa);
				fail("wrong password accepted");
			}
			catch (LoginException expected)
			{
			}
			assertEquals(1, DatabaseInteractions.getUser("module_xa", con).getFailedLoginAttemptCount());
		}
		finally
		{
			xa.close();
		}
	}
}
