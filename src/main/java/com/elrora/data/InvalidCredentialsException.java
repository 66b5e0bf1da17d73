/*
 * An unchecked exception with only the implicit no-argument constructor, so it carries no message.
 */
package com.elrora.data;

public class InvalidCredentialsException extends RuntimeException {
    private static final long serialVersionUID = -2775559142617947573L;
}
