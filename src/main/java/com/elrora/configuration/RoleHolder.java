/*
 * Pairs a role with a limitation number for one feature in FeatureRoleMatrix. The one-argument
 * constructor fills in InfiniteLimitation, which is Integer.MAX_VALUE.
 */
package com.elrora.configuration;

public class RoleHolder
{
	private final SystemRoles systemRole;
	private final int limitation;
	public static final int InfiniteLimitation = Integer.MAX_VALUE;
	
	public RoleHolder(final SystemRoles systemRole)
	{
		this(systemRole, RoleHolder.InfiniteLimitation);
	}
	
	public RoleHolder(final SystemRoles systemRole, final int limitation)
	{
		this.systemRole = systemRole;
		this.limitation = limitation;
	}

	public SystemRoles getRole()
	{
		return systemRole;
	}
	
	public int getLimitation()
	{
		return limitation;
	}
}
