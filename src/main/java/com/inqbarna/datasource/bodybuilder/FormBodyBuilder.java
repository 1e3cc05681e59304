/*
 * Encodes name and value pairs as a request body, choosing once in the constructor between
 * url-encoded text and multipart. getContentType and writeBody both branch on that one flag, so
 * the header and the bytes agree. Values that are not files go through String.valueOf, so a null
 * value is written as the text null.
 */
package com.inqbarna.datasource.bodybuilder;

import android.util.Pair;

import com.inqbarna.datasource.IQUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

/**
 * <p>Writes the parameters as an url encoded form, or as multipart/form-data when
 * one of the values is a {@link File}</p>
 */
public class FormBodyBuilder extends BodyBuilder {

    private static final String BOUNDARY = "----IQFormBoundary7MA4YWxkTrZu0gW";

    private final List<Pair<String, Object>> parameters;
    private final boolean multipart;

    public FormBodyBuilder(List<Pair<String, Object>> parameters, String charset) {
        super(charset);
        this.parameters = parameters;
        // A single File anywhere makes the whole body multipart. For example,
        // [("name","x"),("photo",someFile)] goes multipart, while [("name","x"),("n",3)] stays
        // url-encoded.
        boolean hasFile = false;
        for (Pair<String, Object> param : parameters)
            hasFile |= param.second instanceof File;
        this.multipart = hasFile;
    }

    @Override
    public String getContentType() {
        // The multipart type names the boundary but no charset; the part headers are still encoded
        // with charset.
        if (multipart)
            return "multipart/form-data; boundary=" + BOUNDARY;
        return "application/x-www-form-urlencoded; charset=" + charset;
    }

    @Override
    public void writeBody(OutputStream os) throws IOException {
        if (!multipart) {
            StringBuilder sBuilder = new StringBuilder();
            // Pairs are joined with & in list order, with the name and the value each url-encoded.
            // With UTF-8, [("a",1),("b","x y")] gives a=1&b=x+y.
            for (Pair<String, Object> param : parameters) {
                if (sBuilder.length() > 0)
                    sBuilder.append("&");
                sBuilder.append(URLEncoder.encode(param.first, charset));
                sBuilder.append("=");
                sBuilder.append(URLEncoder.encode(String.valueOf(param.second), charset));
            }
            os.write(sBuilder.toString().getBytes(charset));
            return;
        }

        for (Pair<String, Object> param : parameters) {
            // Each part opens with -- and the boundary; the name goes into the header as it is,
            // without encoding.
            StringBuilder part = new StringBuilder("--").append(BOUNDARY).append("\r\n");
            part.append("Content-Disposition: form-data; name=\"").append(param.first).append("\"");
            if (param.second instanceof File) {
                File file = (File) param.second;
                // The type is guessed from the file name alone, and application/octet-stream is
                // used when no type is known.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                part.append("; filename=\"").append(file.getName()).append("\"\r\n");
                part.append("Content-Type: ").append(type != null ? type : "application/octet-stream").append("\r\n\r\n");
                os.write(part.toString().getBytes(charset));
                InputStream is = new FileInputStream(file);
                // The finally closes the file even when copying it to os throws.
                try {
                    IQUtils.copyStream(is, os);
                } finally {
                    is.close();
                }
            } else {
                part.append("\r\n\r\n").append(String.valueOf(param.second));
                os.write(part.toString().getBytes(charset));
            }
            // CRLF ends each part, and after the loop the boundary with a trailing -- closes the
            // body.
            os.write("\r\n".getBytes(charset));
        }
        os.write(("--" + BOUNDARY + "--\r\n").getBytes(charset));
    }
}
