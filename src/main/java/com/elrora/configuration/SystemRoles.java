/*
 * User roles with the exact text that is stored in the file and matched against server answers.
 * EMRPatient's text is EmrPatient, so matching goes by that text, not by the constant name.
 */
package com.elrora.configuration;

public enum SystemRoles
{
	Unknown(""), 
	LimitedPatient("LimitedPatient"), 
	Patient("Patient"),
	EMRPatient("EmrPatient");

	private String stringRepresentation;
	
	private SystemRoles(String stringRepresentation)
	{
		this.stringRepresentation = stringRepresentation;
	}
	
	public String getRoleStringRepresentation()
	{
		return stringRepresentation;
	}
}
