package com.allevia.common.security.jboss;

import com.allevia.common.security.shared.DatabaseInteractions;
import com.rockwell.base.security.jboss.LoginUserRegistry;
import com.rockwell.base.security.shared.EncryptionUtils;
import com.rockwell.base.security.shared.FileLogger;
import com.rockwell.base.security.shared.StackTrace;
import com.rockwell.base.security.shared.User;

import java.sql.Connection;
import java.util.ArrayList;

import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;

public class DSLoginModule extends LoginUserRegistry implements LoginModule
{
	static
	{
		// Runs once when the class loads and sets this JVM-wide system property to this class
		// name.
		System.setProperty("javax.security.auth.spi.LoginModule", "com.allevia.common.security.jboss.DSLoginModule");
	}

	public static final String DB_ACTIVE_DATASOURCE_JNDI_NAME = "java:/jdbc/PlantOperationsActiveDB";
	
	public DSLoginModule()
	{
		// Principals are collected here during login and attached to the subject later.
		m_principalsForSubject = new ArrayList();
	}

	/**
	 * login
	 */
	public boolean login() throws javax.security.auth.login.LoginException
	{
		logMsg(StackTrace.make(this),"Enter DSLoginModule.login");
    
    	Connection jdbcConnection = null;
    	
    	try
    	{
	    	String[] nameAndPass = getUserNameAndPasswordFromCallbackHandler();
	    	
	    	String username = nameAndPass[0];

	    	String password = EncryptionUtils.validatePassword(nameAndPass[1]);
	    	
	    	String[] groupNamesToAddUserTo = null;
	    	
	    	// attempt to connect to db
	    	boolean databaseMightNotBeAvailable = false;
	    	try
	    	{
	    		// A failure to get a connection does not end login right away. The fallback below
	    		// decides whether to continue without the database.
	    		jdbcConnection = DatabaseInteractions.getDBConnection(DB_ACTIVE_DATASOURCE_JNDI_NAME);
	    	}
	    	catch (Exception e)
	    	{
				logError(StackTrace.make(this), e);
				e.printStackTrace();
	    		
	    		// admin/admin may still log in as administrator if the database can't be reached and this is allowed
	    		if (m_allowMagicPasswordIfDatabaseNotAvailable && username.equals("admin") && password.equals("admin"))
	    			databaseMightNotBeAvailable = true;
	    		else
	    		{
	    			throw new LoginException("Error connecting to database : " + e.getMessage());
	    		}
	    	}
	    	
	    	if (databaseMightNotBeAvailable)	// if database not available, log in as administrator
	    	{
	    		// With no database, the group list cannot be read, so the user gets the single
	    		// admin group and its full role set.
	    		groupNamesToAddUserTo = new String[] { "PlantOpsAdmin" };
	    	}
	    	else	// database available - check authorization (credentials)
	    	{
		    	// this will throw exception if authentication is bad
		    	logMsg(StackTrace.make(this),"Authenticating username: " + username);
		    	try
		    	{
			    	DatabaseInteractions.login(username, password, jdbcConnection);	
		    	}
		    	catch (LoginException e)
		    	{
		    		// A failed login for a user whose status is "Disabled" clears that user's
		    		// cached authentication. The original exception is then rethrown. If getUser
		    		// itself throws, that exception is wrapped by the outer catch instead.
		    		User user = DatabaseInteractions.getUser(username, jdbcConnection);
					if (user != null && user.getStatus().equalsIgnoreCase("Disabled"))
						flushAuthenticationCache(username);
		    		
		    		throw e;
		    	}
			    
			    // get the names of the database groups that this user belongs to
			    groupNamesToAddUserTo = DatabaseInteractions.getGroupNamesForUser(username,jdbcConnection);
	    	}
	    	
	    	// if login got to this point then succeeded (didn't throw exception)
			m_loginSucceeded  = true;
			
			// add the username to the list of principles
			m_principalsForSubject.add(new SimplePrincipal(username));
			
			// Create the group of roles
	    	SimpleGroup setOfRoles = new SimpleGroup("Roles");

			// Roles go into a group named "Roles", which is the group JBoss reads role names from.
			// The username principal is added even when no roles follow.
			m_principalsForSubject.add(setOfRoles);
	    	
			// for each group returned by DatabaseInteractions, add the codeword/role
			if (groupNamesToAddUserTo != null)
				for (int i = 0; i < groupNamesToAddUserTo.length; i++)
				{
					// Each database group grants its own role and every lower role in the order
					// admin, designer, supervisor, operator, guest. PlantOpsInternal grants only
					// PLANTOPS_INTERNAL. Unknown group names add nothing, and a null entry throws
					// and fails the login.
					if (groupNamesToAddUserTo[i].equals("PlantOpsAdmin"))
					{
						setOfRoles.addMember(new SimpleGroup("PLANTOPS_ADMINISTRATOR"));
						setOfRoles.addMember(new SimpleGroup("PLANTOPS_DESIGNER"));
						setOfRoles.addMember(new SimpleGroup("PLANTOPS_SUPERVISOR"));
						setOfRoles.addMember(new SimpleGroup("PLANTOPS_OPERATOR"));
						setOfRoles.addMember(new SimpleGroup("PLANTOPS_GUEST"));
					}
					else if (groupNamesToAddUserTo[i].equals("PlantOpsDesigner"))
					{
						// designer can also do anything a supervisor/operator/guest can do
						setOfRoles.addMember(new SimpleGroup("PLANTOPS_DESIGNER"));
						setOfRoles.addMember(new SimpleGroup("PLANTOPS_SUPERVISOR"));
						setOfRoles.addMember(new SimpleGroup("PLANTOPS_OPERATOR"));
						setOfRoles.addMember(new SimpleGroup("PLANTOPS_GUEST"));
					}
					else if (groupNamesToAddUserTo[i].equals("PlantOpsSupervisor"))
					{
						// supervisor can also do anything an operator/guest can do
						setOfRoles.addMember(new SimpleGroup("PLANTOPS_SUPERVISOR"));
						setOfRoles.addMember(new SimpleGroup("PLANTOPS_OPERATOR"));
						setOfRoles.addMember(new SimpleGroup("PLANTOPS_GUEST"));
					}
					else if (groupNamesToAddUserTo[i].equals("PlantOpsOperator"))
					{
						// operator can also do anything a guest can do
						setOfRoles.addMember(new SimpleGroup("PLANTOPS_OPERATOR"));
						setOfRoles.addMember(new SimpleGroup("PLANTOPS_GUEST"));
					}
					else if (groupNamesToAddUserTo[i].equals("PlantOpsGuest"))
					{
						setOfRoles.addMember(new SimpleGroup("PLANTOPS_GUEST"));
					}
					else if (groupNamesToAddUserTo[i].equals("PlantOpsInternal"))
					{
						setOfRoles.addMember(new SimpleGroup("PLANTOPS_INTERNAL"));
					}
				}
			
    	}
		catch (Exception e)
		{
			logError(StackTrace.make(this), e);
			e.printStackTrace();
			
			// Callers only ever see a LoginException. Other exceptions are wrapped with their
			// message.
			if (e instanceof LoginException)
				throw (LoginException) e;
			else
				throw new LoginException("Login failed: " + e.getMessage());
		}
    	finally
    	{
    		// The connection is closed on every path, and errors from close are ignored so they
    		// cannot hide the login result.
    		if (jdbcConnection != null)
    		{
    			try
    			{
    				jdbcConnection.close();
    			}
    			catch (Exception e){}
    		}
    		
    		logMsg(StackTrace.make(this),"Exit DSLoginModule.login");
    	}
    	
	  // Success is always reported by returning true. Every failure leaves by throwing.
	  return true;
	}
	
	private final void logError(StackTrace stackTrace, Throwable t)
	{
		// When logging is OFF, nothing is written to stdout or the file log.
		if (m_loggingLevel != FileLogger.OFF)
		{
			System.out.println(stackTrace.toString());
			FileLogger.getLogger().logErr(stackTrace, t);
		}
	}
}
