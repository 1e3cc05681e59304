/*
 * Checked exception subtype of MiletixException whose constructors only pass message and cause to
 * the parent.
 */
package com.miletix.uadmin.exception;

public class ExpiredSessionException extends MiletixException {

	
	private static final long serialVersionUID = 1L;

	/**
	 * Message and cause stay null.
	 */
	public ExpiredSessionException() {
	}

	public ExpiredSessionException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ExpiredSessionException(String detailMessage) {
		super(detailMessage);
	}

	public ExpiredSessionException(Throwable throwable) {
		super(throwable);
	}

}
