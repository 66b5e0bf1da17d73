/*
 * Six authentication outcome constants, carrying no fields or behaviour.
 */
package com.elrora.data;

public enum AuthenticationResult
{
	InvalidCredentials,
	InvalidDeviceId,
	UnapprovedDeviceId,
	TooManyDevices,
	Ok,
	Error;
}
