/*
 * Copies every byte of an input stream to an output stream in 8 KB chunks, closing neither.
 */
package com.inqbarna.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IQUtils {

	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = is.read(buffer)) != -1)
			os.write(buffer, 0, read);
	}
}
