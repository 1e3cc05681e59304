/*
 * Base for the writers of a request body: each subclass gives the Content-Type and streams the
 * body in the charset held here, which setCharset can change before writing.
 */
package com.inqbarna.datasource.bodybuilder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>Writes the body of a request</p>
 */
public abstract class BodyBuilder {

    protected String charset;

    protected BodyBuilder(String charset) {
        this.charset = charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public abstract String getContentType();

    public abstract void writeBody(OutputStream os) throws IOException;
}
