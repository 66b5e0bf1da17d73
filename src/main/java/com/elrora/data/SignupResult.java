/*
 * Outcomes a signup attempt can report, including specific validation failures.
 */
package com.elrora.data;

public enum SignupResult {
	DuplicateEmail, InvalidEmail, InvalidUser, Ok, Error, InvalidPassword
}
