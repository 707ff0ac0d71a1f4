/*
 * Stand-in for the JBoss host's SimplePrincipal: a principal known by its name. The host supplies
 * the real class in production; this one is left out of the jar.
 */
package org.jboss.security;

import java.security.Principal;

public class SimplePrincipal implements Principal
{
	private final String m_name;

	public SimplePrincipal(String name)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	public boolean equals(Object other)
	{
		// Demands the same class; the real one matches any Principal by name.
		return other != null && other.getClass() == getClass() && m_name.equals(((SimplePrincipal) other).m_name);
	}

	public int hashCode()
	{
		return m_name.hashCode();
	}

	public String toString()
	{
		return m_name;
	}
}
