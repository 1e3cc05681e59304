/*
 * Runs DataSource against a real HTTP server on a free loopback port, started fresh before each
 * test. The server reflects every request back as JSON, so each test can check what the request
 * classes actually sent. A few paths change the reply: /slow waits on the release latch, /cut
 * breaks off mid-body, /xml returns a fixed XML document, and any path starting with /error
 * answers 500. Tests read results through FutureData.get, either via echo or via a processor of
 * their own. The chain tests combine FakeFuture values with real requests. tearDown opens the
 * latch before stopping the server, so no handler stays blocked.
 */
package com.inqbarna.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Pair;

import com.inqbarna.datasource.RequestInterface.RequestMethod;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {

    private HttpServer server;
    private String base;
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One-shot latch that holds every /slow request until tearDown counts it down, so a /slow
     * request stays in flight for the whole test and can be cancelled while running.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Context ctx;
    private DataSource dataSource;

    /** Answers each request with what it received: method, uri, header X-Test, content type and body */
    @Before
    public void setUp() throws IOException {
        ctx = RuntimeEnvironment.getApplication();
        dataSource = DataSource.builder().disableCookies().build();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange ex) -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The request body is drained before any path check, so /slow and /cut requests are
            // fully received before they stall or fail.
            IQUtils.copyStream(ex.getRequestBody(), body);
            String path = ex.getRequestURI().getPath();
            if (path.equals("/slow")) {
                // An interrupt is swallowed and the request then carries on to the normal reply.
                try { release.await(); } catch (InterruptedException ignored) { }
            }
            if (path.equals("/cut")) {
                // the connection drops in the middle of the body
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write("{\"a\":".getBytes("UTF-8"));
                ex.getResponseBody().flush();
                throw new IOException("dropped");
            }
            seen.add(body.toString("UTF-8"));
            String answer;
            try {
                answer = path.equals("/xml") ? "<a><b>x</b>\n</a>" : new JSONObject().put("method", ex.getRequestMethod()).put("uri", ex.getRequestURI().toString())
                    .put("header", String.valueOf(ex.getRequestHeaders().getFirst("X-Test")))
                    .put("type", String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")))
                    .put("body", body.toString("ISO-8859-1")).toString();
            } catch (org.json.JSONException e) {
                // JSONException is checked and is not an IOException, so it is wrapped to leave
                // the handler through the only checked exception HttpHandler.handle declares.
                throw new IOException(e);
            }
            byte[] bytes = answer.getBytes("ISO-8859-1");
            ex.getResponseHeaders().add("Content-Type", path.equals("/xml") ? "application/xml" : "application/json; charset=ISO-8859-1");
            // Error paths get the same reflected body, only with status 500. The exact length is
            // given, so this reply is not chunked.
            ex.sendResponseHeaders(path.startsWith("/error") ? 500 : 200, bytes.length);
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
            os.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Opening the latch first lets any handler blocked on /slow return; stop(0) does not wait
        // for open exchanges.
        release.countDown();
        server.stop(0);
    }

    /**
     * Runs the request and blocks on get. The processor parses the body as JSON and adds a "code"
     * key holding the HTTP status, so status and reflected request come back in one object.
     */
    private JSONObject echo(Request request) throws Exception {
        return dataSource.makeRequest(ctx, request, new FutureData.DataProcessor<JSONObject>() {
            @Override
            public JSONObject ProcessResult(Response r) throws Exception {
                return r.getJSON().put("code", r.getResponseCode());
            }
        }, null).get();
    }

    /** A URL of this machine on which nothing listens */
    public static String refusedUrl() throws IOException {
        // Binds a free port and closes it on leaving the try block, so nothing listens there
        // afterwards; a connect is refused unless another socket takes the port in between.
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/";
        }
    }

    /** Checks that the future ends in the IOException of its request */
    private static void assertIOError(FutureData<?> future) throws Exception {
        // If get succeeds, fail() throws an AssertionError, which this catch does not take, so the
        // test fails.
        try {
            future.get();
            fail();
        } catch (FutureData.FutureExecutionException e) {
            assertTrue(e.getCauseException() instanceof IOException);
        }
    }

    /**
     * Pairs alternating arguments, e.g. ("id","7","q","a b") gives [(id,7),(q,a b)]. An odd count
     * throws ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static List<Pair<String, Object>> params(Object... keysAndValues) {
        List<Pair<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            list.add(new Pair<>((String) keysAndValues[i], keysAndValues[i + 1]));
        return list;
    }

    @Test
    public void formGetFillsPatternAndQueryAndSendsHeaders() throws Exception {
        JSONObject got = echo(new RequestForm(base + "/items/:id", params("id", "7", "q", "a b"), RequestMethod.GET,
                Arrays.asList(new Pair<>("X-Test", "hello"))));
        assertEquals("GET", got.getString("method"));
        // The id parameter fills the :id segment and is left out of the query; q stays in the
        // query with its space encoded as '+'.
        assertEquals("/items/7?q=a+b", got.getString("uri"));
        assertEquals("hello", got.getString("header"));
        assertEquals(200, got.getInt("code"));
        // a value is one path segment, taken as it is
        assertEquals("/items/a%20b%2F%241?q=c", echo(new RequestForm(base + "/items/:id", params("id", "a b/$1", "q", "c"),
                RequestMethod.GET)).getString("uri"));
    }

    @Test
    public void formPostPutDeleteSendUrlEncodedBody() throws Exception {
        // DELETE is expected to carry a form body exactly as POST and PUT do.
        for (RequestMethod method : new RequestMethod[]{RequestMethod.POST, RequestMethod.PUT, RequestMethod.DELETE}) {
            JSONObject got = echo(new RequestForm(base + "/form", params("a", "1", "b", "x&y"), method));
            assertEquals(method.toString(), got.getString("method"));
            // The '&' inside a value is escaped as %26, so it cannot split the pair.
            assertEquals("a=1&b=x%26y", got.getString("body"));
            assertTrue(got.getString("type").startsWith("application/x-www-form-urlencoded"));
        }
    }

    @Test
    public void formWithFileSendsMultipart() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(file.toPath(), bytes);
        // A File value among the parameters turns the form into multipart, with the file part
        // named by its key and its file name.
        JSONObject got = echo(new RequestForm(base + "/upload", params("incidenceId", "3", "fileToUpload", file), RequestMethod.POST));
        assertTrue(got.getString("type").startsWith("multipart/form-data; boundary="));
        String body = got.getString("body");
        assertTrue(body.contains("name=\"incidenceId\"\r\n\r\n3\r\n"));
        assertTrue(body.contains("name=\"fileToUpload\"; filename=\"" + file.getName() + "\""));
        assertTrue(body.contains(new String(bytes, "ISO-8859-1")));
    }

    @Test
    public void jsonRequestSendsJson() throws Exception {
        JSONObject got = echo(new RequestJson(base + "/json", new JSONObject().put("pomId", "P1"), RequestMethod.PUT));
        assertEquals("PUT", got.getString("method"));
        // The server returns the body as a string, so it is parsed again to read the field.
        assertEquals("P1", new JSONObject(got.getString("body")).getString("pomId"));
        assertTrue(got.getString("type").startsWith("application/json"));
    }

    @Test
    public void errorStatusStillReachesProcessor() throws Exception {
        // A 500 status does not fail the future: the processor still runs and reads the error body
        // as JSON.
        assertEquals(500, echo(new RequestForm(base + "/error", null, RequestMethod.GET)).getInt("code"));
    }

    @Test
    public void refusedConnectionEndsInFutureExecutionException() throws Exception {
        // Without a processor the future yields the raw Response.
        FutureData<Response> future = dataSource.makeRequest(ctx, new RequestForm(refusedUrl(), null, RequestMethod.GET));
        assertIOError(future);
        // The test expects a request that failed on I/O to report itself as cancelled as well.
        assertTrue(future.isCancelled());
    }

    @Test
    public void cancelEndsFutureAsCancelled() throws Exception {
        FutureData<Response> future = dataSource.makeRequest(ctx, new RequestForm(base + "/slow", null, RequestMethod.GET));
        // /slow is still blocked on the latch, so the future is not done yet and cancel returns
        // true.
        assertTrue(future.cancel(true));
        assertTrue(future.isCancelled() && future.isDone());
        // A cancelled future throws CancellationException from get, not FutureExecutionException.
        try {
            future.get();
            fail();
        } catch (CancellationException expected) {
        }
    }

    @Test
    public void responseGivesStringXmlAndFile() throws Exception {
        String xmlName = dataSource.makeRequest(ctx, new RequestForm(base + "/xml", null, RequestMethod.GET),
                r -> r.getXML().getFirstChild().getTextContent(), null).get();
        assertEquals("x", xmlName);
        // getString returns the body unchanged, including the newline inside the document.
        assertEquals("<a><b>x</b>\n</a>", dataSource.makeRequest(ctx, new RequestForm(base + "/xml", null, RequestMethod.GET),
                Response::getString, null).get());
        File folder = Files.createTempDirectory("resp").toFile();
        // getFile writes the body to a.xml inside the folder and returns that file; the next lines
        // compare its bytes exactly.
        File file = dataSource.makeRequest(ctx, new RequestForm(base + "/xml", null, RequestMethod.GET),
                r -> r.getFile(folder, "a.xml"), null).get();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        IQUtils.copyStream(new FileInputStream(file), read);
        assertArrayEquals("<a><b>x</b>\n</a>".getBytes("UTF-8"), read.toByteArray());

        // a body cut short, a file that can't be written: errors, not results
        assertIOError(dataSource.makeRequest(ctx, new RequestForm(base + "/cut", null, RequestMethod.GET), Response::getString, null));
        // The "missing" subfolder was never created, so writing the file fails and the future must
        // end in an IOException.
        assertIOError(dataSource.makeRequest(ctx, new RequestForm(base + "/xml", null, RequestMethod.GET),
                r -> r.getFile(new File(folder, "missing"), "a.xml"), null));
    }

    @Test
    public void chainRunsStepsOnResultsSoFar() throws Exception {
        // Trace: the chain starts at 2; step one gives 2*10 = 20; step two adds result 0 to the
        // last result, 2+20 = 22.
        Chain<Integer> chain = new Chain<>(ctx, new FakeFuture<>(2));
        chain.addStep((Chain.ChainStepGenerator<Integer>) (c, so) -> new FakeFuture<>((Integer) so.getLastResult() * 10));
        chain.addStep((Chain.ChainStepGenerator<Integer>) (c, so) -> new FakeFuture<>((Integer) so.getResult(0) + (Integer) so.getLastResult()));
        chain.runChain();
        assertEquals(Integer.valueOf(22), chain.get());
    }

    @Test
    public void chainEndsWithFailingStepError() throws Exception {
        Chain<Response> chain = new Chain<>(ctx, new FakeFuture<>(1));
        final String refused = refusedUrl();
        chain.addStep((Chain.ChainStepGenerator<Response>) (c, so) -> dataSource.makeRequest(c, new RequestForm(refused, null, RequestMethod.GET)));
        // This step throws if it is ever generated, so the assertion proves the chain stops at the
        // first failing step.
        chain.addStep((Chain.ChainStepGenerator<Integer>) (c, so) -> { throw new AssertionError("step after the failure ran"); });
        chain.runChain();
        // The Chain itself is a FutureData, and it ends with the failing request's IOException as
        // its cause.
        assertIOError(chain);
    }

    @Test
    public void cancelledChainCancelsTheStepThatRuns() throws Exception {
        Chain<Response> chain = new Chain<>(ctx, new FakeFuture<>(1));
        final List<FutureData<Response>> steps = new ArrayList<>();
        chain.addStep((Chain.ChainStepGenerator<Response>) (c, so) -> {
            steps.add(dataSource.makeRequest(c, new RequestForm(base + "/slow", null, RequestMethod.GET)));
            return steps.get(0);
        });
        chain.runChain();
        assertTrue(chain.cancel(true));
        assertTrue(steps.get(0).isCancelled() && steps.get(0).isDone());
        try {
            chain.get();
            fail();
        } catch (CancellationException expected) {
        }
    }

    @Test
    public void fakeFutureGivesValueAtOnce() throws Exception {
        // The value is available at construction, so the future is already done before get.
        FakeFuture<String> future = new FakeFuture<>("v");
        assertTrue(future.isDone());
        assertEquals("v", future.get());
    }
}
