/*
 * Raw role string and expiry text from the server lookup, before Configuration matches the string
 * to a SystemRoles value.
 */
package com.elrora.configuration;

public class RoleDataHolder
{
	public final String roleStringRepresentation;
	public final String expirationDate;

	public RoleDataHolder(String roleStringRepresentation, String expirationDate)
	{
		this.roleStringRepresentation = roleStringRepresentation;
		this.expirationDate = expirationDate;
	}
}
