/*
 * Checked exception with no message or cause, built only through the implicit no-argument
 * constructor.
 */
package com.inqbarna.cache.exception;

public class StoreException extends Exception {

	private static final long serialVersionUID = 1L;
	
}
