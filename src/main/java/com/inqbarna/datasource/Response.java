/*
 * Holds an HTTP response's status code, charset, mime type and body stream, and turns that body
 * into a string, JSON, an XML element, a drawable or a saved file. Every conversion reads the one
 * shared input stream, so after one conversion has consumed it, another finds it already read. The
 * string and file conversions also close the stream. get(Class) picks a conversion from a
 * requested type, testing types in the same order as isConversionSupported.
 */
package com.inqbarna.datasource;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Response {

    private final String url;
    private final int responseCode;
    private final String charset;
    private final String mimeType;
    private final InputStream inputStream;

    /**
     * Package-private, so responses are built inside this package. Missing charset and mime type
     * are replaced with defaults here, which lets every later method use them without null checks.
     */
    Response(String url, int responseCode, InputStream inputStream, String charset, String mimeType) {
        this.url = url;
        // A code other than 200 is only logged. The body is still kept, so callers must check
        // getResponseCode themselves.
        if (responseCode != HttpURLConnection.HTTP_OK)
            Log.i("Response", "The server returned the response code: "+responseCode+". Response code "+HttpURLConnection.HTTP_OK+" expected.");
        this.responseCode = responseCode;
        this.inputStream = inputStream;

        if (charset == null) {
            Log.w("Response", "The charset is not defined. Assumed \"utf8\".");
            charset = "utf8";
        }
        this.charset = charset;

        if (mimeType == null) {
            Log.w("Response", "The mime type is not defined. Assumed \"text/html\".");
            mimeType = "text/html";
        }
        this.mimeType = mimeType;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getCharset() {
        return charset;
    }

    public String getMimeType() {
        return mimeType;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Decodes with the stored charset but never closes the reader; the caller owns it and, through
     * it, the body stream.
     */
    public BufferedReader getBufferedReader() throws UnsupportedEncodingException {
        return new BufferedReader(new InputStreamReader(inputStream, charset));
    }

    public String getString() throws IOException {
        String string = "";

        BufferedReader bufferedReader = null;
        try {
            // Closing this reader in the finally block also closes the wrapped body stream, so the
            // body cannot be read again afterwards. An empty body yields "".
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset));
            StringBuilder stringBuilder = new StringBuilder();

            char[] buffer = new char[4096];
            int read;
            // Reads in 4096-char chunks until read returns -1. For example, a 10000-char body
            // arrives as 4096, 4096 and 1808.
            while ((read = bufferedReader.read(buffer)) != -1) {
                stringBuilder.append(buffer, 0, read);
            }

            string = stringBuilder.toString();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }

        return string;
    }

    public JSONObject getJSON() throws JSONException, IOException {
        // A mismatched mime type only warns. Parsing is still attempted, and bad content surfaces
        // as a JSONException.
        if (!mimeType.equalsIgnoreCase( "application/json")) {
            Log.w("Response", "The mime type is "+mimeType+". Mime type application/json expected.");
        }

        return new JSONObject(getString());
    }

    public JSONArray getJSONArray() throws JSONException, IOException {
        if (!mimeType.equalsIgnoreCase( "application/json")) {
            Log.w("Response", "The mime type is "+mimeType+". Mime type application/json expected.");
        }

        return new JSONArray(getString());
    }

    public Element getXML() throws SAXException, IOException, ParserConfigurationException {
        if (!mimeType.equalsIgnoreCase( "application/xml")) {
            Log.w("Response", "The mime type is "+mimeType+". Mime type application/xml expected.");
        }

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
        // Keep external entities out of the parsed document where the parser supports it.
        try {
            // setFeature throws ParserConfigurationException when the parser lacks a feature.
            // Swallowing it lets parsing go ahead without that setting.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // The document is parsed straight from the body stream, which is left open here.
        Document document = documentBuilder.parse(inputStream);
        return document.getDocumentElement();
    }

    public File getFile(File folder) throws IOException {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // The file is named from the URL's hash, so the same URL always maps to the same file and
        // overwrites it. The hash may be negative, for example -12345.png.
        File file = new File(folder, url.hashCode()+"."+extension);
        return getFileFromStream(file);
    }

    public File getFile(File folder, String name) throws IOException {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // A name that doesn't match the mime type's extension is only logged. The file is still
        // written under the given name.
        if (!name.endsWith("."+extension))
            Log.w("Response", "The extension and mime type mismatch. Extension ."+extension+" expected.");
        File file = new File(folder, name);
        return getFileFromStream(file);
    }

    @Deprecated
    public Drawable getDrawable() {
        // Takes the text before the first slash, so image/png gives image. A mime type with no
        // slash yields the whole string.
        String mimeTypeGroup = mimeType.split("/")[0];
        if (!mimeTypeGroup.equalsIgnoreCase("image")) {
            Log.w("Response", "The mime type is "+mimeType+". Mime type image/* expected.");
        }

        return Drawable.createFromStream(inputStream, "src");
    }

    public Drawable getDrawable(Resources res) {
        String mimeTypeGroup = mimeType.split("/")[0];
        if (!mimeTypeGroup.equalsIgnoreCase("image")) {
            Log.w("Response", "The mime type is "+mimeType+". Mime type image/* expected.");
        }

        Drawable result = null;
        try {
            // An OutOfMemoryError while decoding is swallowed, so an image too large to decode
            // returns null instead of throwing.
            result = Drawable.createFromResourceStream( res, null, inputStream, "src" );
        } catch ( OutOfMemoryError ignored ) {}
        return result;
    }

    public Drawable getDrawable(Resources res, int sourceDensity) {
        String mimeTypeGroup = mimeType.split("/")[0];
        if (!mimeTypeGroup.equalsIgnoreCase("image")) {
            Log.w("Response", "The mime type is "+mimeType+". Mime type image/* expected.");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Tells the decoder which density the image was made for, so the bitmap is scaled from
        // that density to the density of res.
        options.inDensity = sourceDensity;
        return Drawable.createFromResourceStream(res, null, inputStream, "src", options);
    }

    public static boolean isConversionSupported(Class<?> type) {
        // Tests whether type is a supertype of each class. Object.class therefore matches, but a
        // subclass such as BitmapDrawable does not.
        return  type.isAssignableFrom(Drawable.class) ||
                type.isAssignableFrom(Element.class) ||
                type.isAssignableFrom(JSONObject.class) ||
                type.isAssignableFrom(JSONArray.class) ||
                type.isAssignableFrom(String.class) ||
                type.isAssignableFrom(InputStream.class) ||
                type.isAssignableFrom(com.inqbarna.datasource.Response.class);
    }

    /**
     * The first matching branch wins. Object.class resolves to the deprecated getDrawable, and
     * Response.class falls through to return this response itself.
     */
    public Object get(Class<?> type) throws Exception {
        Object result = this;
        if (type.isAssignableFrom(Drawable.class)) {
            result = getDrawable();
        } else if (type.isAssignableFrom(Element.class)) {
            result = getXML();
        } else if (type.isAssignableFrom(JSONObject.class)) {
            result = getJSON();
        } else if (type.isAssignableFrom(JSONArray.class)) {
            result = getJSONArray();
        } else if (type.isAssignableFrom(String.class)) {
            result = getString();
        } else if (type.isAssignableFrom(InputStream.class)) {
            result = getInputStream();
        }
        return result;
    }

    /**
     * Copies the whole body into the file, replacing any existing contents, then closes both
     * streams. Failures while closing are ignored, but a failed copy still propagates its
     * IOException.
     */
    private File getFileFromStream(File file) throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            IQUtils.copyStream(inputStream, outputStream);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return file;
    }

    public String getUrl() {
        return url;
    }
}
