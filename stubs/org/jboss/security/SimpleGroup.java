/*
 * Stand-in for the JBoss host's SimpleGroup: a named principal that holds other principals (the
 * served one implements java.security.acl.Group, which Java 17 no longer has). The host supplies
 * the real class in production; this one is left out of the jar.
 */
package org.jboss.security;

import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

public class SimpleGroup extends SimplePrincipal
{
	private final Set<Principal> m_members = new LinkedHashSet<Principal>();

	public SimpleGroup(String name)
	{
		super(name);
	}

	public boolean addMember(Principal member)
	{
		return m_members.add(member);
	}

	public Enumeration<Principal> members()
	{
		return Collections.enumeration(m_members);
	}
}
