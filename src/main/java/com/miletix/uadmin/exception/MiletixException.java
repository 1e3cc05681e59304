/*
 * Checked base exception extending Exception, so callers must catch or declare it;
 * ExpiredSessionException extends it and forwards its constructors here.
 */
package com.miletix.uadmin.exception;

public class MiletixException extends Exception {

	
	private static final long serialVersionUID = 1L;

	public MiletixException() {
	}

	public MiletixException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public MiletixException(String detailMessage) {
		super(detailMessage);
	}

	public MiletixException(Throwable throwable) {
		super(throwable);
	}

}
