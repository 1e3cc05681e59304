package com.inqbarna.datasource;

/**
 * <p>Told of the end of a request executed by {@link DataSource}</p>
 */
public interface HttpListener {
	public void onDataReceived(Object ticket, Response response);
	public void onErrorOccurred(Object ticket, Exception e);
}
