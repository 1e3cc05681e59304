/*
 * Writes a JSONObject or JSONArray as the request body. The two constructors limit what json can
 * hold, and writeBody sends its toString() encoded in charset, the same charset named in the
 * Content-Type.
 */
package com.inqbarna.datasource.bodybuilder;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonBodyBuilder extends BodyBuilder {

    private final Object json;

    public JsonBodyBuilder(JSONObject json, String charset) {
        super(charset);
        this.json = json;
    }

    public JsonBodyBuilder(JSONArray json, String charset) {
        super(charset);
        this.json = json;
    }

    @Override
    public String getContentType() {
        return "application/json; charset=" + charset;
    }

    @Override
    public void writeBody(OutputStream os) throws IOException {
        os.write(json.toString().getBytes(charset));
    }
}
