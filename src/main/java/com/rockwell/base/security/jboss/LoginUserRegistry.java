package com.rockwell.base.security.jboss;

import com.rockwell.base.security.shared.FileLogger;
import com.rockwell.base.security.shared.StackTrace;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * The JAAS side of a login module: the subclass checks the user in login() and collects
 * m_principalsForSubject; commit gives them to the Subject and registers it under the user name,
 * so that flushAuthenticationCache can take them off again.
 */
public abstract class LoginUserRegistry implements LoginModule
{
	// user name -> each Subject committed for it, with the principals given to it
	private static final Map<String, Map<Subject, List<Principal>>> m_registry = new HashMap<>();

	protected Subject m_subject;
	protected CallbackHandler m_callbackHandler;
	protected int m_loggingLevel = FileLogger.OFF;
	protected boolean m_allowMagicPasswordIfDatabaseNotAvailable = false;
	protected boolean m_loginSucceeded = false;
	/**
	 * The subclass fills this during login(). commit copies it onto the Subject, and logout
	 * removes it and then clears it.
	 */
	protected List m_principalsForSubject;
	protected String m_userName;

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
	{
		m_subject = subject;
		m_callbackHandler = callbackHandler;

		// A loggingLevel that is not an int makes initialize throw NumberFormatException.
		Object loggingLevel = options.get("loggingLevel");
		if (loggingLevel != null)
			m_loggingLevel = Integer.parseInt(loggingLevel.toString());

		// A missing option becomes "null" through String.valueOf. Only "true", in any case, turns
		// the fallback on.
		m_allowMagicPasswordIfDatabaseNotAvailable = "true".equalsIgnoreCase(String.valueOf(options.get("allowMagicPasswordIfDatabaseNotAvailable")));
	}

	public boolean commit() throws LoginException
	{
		if (!m_loginSucceeded)
			return false;

		// The registry keeps this copy, so clearing m_principalsForSubject in logout leaves the
		// list that flushAuthenticationCache removes intact.
		List<Principal> principals = new ArrayList<Principal>(m_principalsForSubject);
		m_subject.getPrincipals().addAll(principals);

		// One static map is shared by every module instance and thread, so each access locks it.
		synchronized (m_registry)
		{
			// Keys are compared by reference. Subject equality follows its principal set, which
			// changes as principals are added and removed, so an equals-based map could lose the
			// entry.
			m_registry.computeIfAbsent(m_userName, name -> new IdentityHashMap<>()).put(m_subject, principals);
		}
		return true;
	}

	public boolean abort() throws LoginException
	{
		// A failed login leaves nothing to undo. Returning false tells LoginContext to ignore this
		// module.
		if (!m_loginSucceeded)
			return false;

		return logout();
	}

	public boolean logout() throws LoginException
	{
		m_subject.getPrincipals().removeAll(m_principalsForSubject);

		synchronized (m_registry)
		{
			Map<Subject, List<Principal>> subjects = m_registry.get(m_userName);
			// flushAuthenticationCache may already have removed the user's map.
			if (subjects != null)
				subjects.remove(m_subject);
		}

		m_principalsForSubject.clear();
		m_loginSucceeded = false;
		return true;
	}

	/**
	 * Takes this module's principals off every Subject registered for the user, and forgets them.
	 */
	protected void flushAuthenticationCache(String userName)
	{
		Map<Subject, List<Principal>> subjects;
		synchronized (m_registry)
		{
			// Removal happens under the lock. Once removed, the map is out of other threads'
			// reach, so principals are taken off outside it.
			subjects = m_registry.remove(userName);
		}

		if (subjects != null)
			for (Map.Entry<Subject, List<Principal>> entry : subjects.entrySet())
				entry.getKey().getPrincipals().removeAll(entry.getValue());

		logMsg(StackTrace.make(this), "Flushed authentication cache for " + userName);
	}

	/**
	 * @return the user name and the password from the callback handler
	 */
	protected String[] getUserNameAndPasswordFromCallbackHandler() throws Exception
	{
		if (m_callbackHandler == null)
			throw new LoginException("No callback handler to get the user name and password from");

		NameCallback nameCallback = new NameCallback("User name: ");
		PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);
		m_callbackHandler.handle(new Callback[] { nameCallback, passwordCallback });

		char[] password = passwordCallback.getPassword();
		// getPassword returned a copy, so wiping the callback's array leaves the local password
		// intact.
		passwordCallback.clearPassword();

		// commit and logout register under the name from the latest callback.
		m_userName = nameCallback.getName();
		// A null password stays null here. It does not become "".
		return new String[] { m_userName, (password == null) ? null : new String(password) };
	}

	protected void logMsg(StackTrace stackTrace, String msg)
	{
		// Any level other than OFF logs every message.
		if (m_loggingLevel != FileLogger.OFF)
			FileLogger.getLogger().logMsg(stackTrace, msg);
	}
}
