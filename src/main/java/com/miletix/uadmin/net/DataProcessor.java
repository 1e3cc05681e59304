/*
 * Checks each response's HTTP status before parsing: 401 and 403 raise an ExpiredSessionException,
 * and every other code is handed to the subclass through ProcessResult2.
 */
package com.miletix.uadmin.net;

import javax.net.ssl.HttpsURLConnection;

import com.inqbarna.datasource.FutureData;
import com.inqbarna.datasource.Response;
import com.miletix.uadmin.exception.ExpiredSessionException;

public abstract class DataProcessor<T> implements FutureData.DataProcessor<T> {

	@Override
	public final T ProcessResult(Response r) throws Exception {
		switch (r.getResponseCode()) {
		case HttpsURLConnection.HTTP_FORBIDDEN:
		case HttpsURLConnection.HTTP_UNAUTHORIZED:
			throw new ExpiredSessionException("401 / 403");

		default:
			return ProcessResult2(r);
		}
	}

	public abstract T ProcessResult2(Response r) throws Exception;
}
