/*
 * MiletixException that DomainController throws for failed server reads; the cause may be null.
 */
package com.miletix.uadmin.exception;

public class NetworkException extends MiletixException {

	private static final long serialVersionUID = 1L;

	public NetworkException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
