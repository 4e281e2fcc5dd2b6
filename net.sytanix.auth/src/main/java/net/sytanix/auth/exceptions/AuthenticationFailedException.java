/*
 * Unchecked exception that ends an authentication attempt, built either from a server message or
 * from the underlying cause.
 */
package net.sytanix.auth.exceptions;

public class AuthenticationFailedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AuthenticationFailedException(String message) {

		super(message);
	}

	public AuthenticationFailedException(Throwable cause) {

		super(cause);
	}
}
