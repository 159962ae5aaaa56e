/*
 * Calls classes of this package the way OkHttp 3.12 would. ServerCallInterceptor runs against a
 * MockWebServer or a raw socket server, BasicCertificateChainCleaner works on generated
 * certificates, and NamedRunnable runs on a worker thread. The call helper builds by hand what
 * OkHttp does before its last interceptor, so each request reaches ServerCallInterceptor with a
 * real stream and connection. Each test gets a fresh client and server, and the server is shut
 * down after each test.
 */
package unnamed;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Address;
import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.connection.StreamAllocation;
import okhttp3.internal.http.HttpCodec;
import okhttp3.internal.http.RealInterceptorChain;
import okhttp3.internal.tls.BasicTrustRootIndex;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HeldCertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * Jobs 15 to 17: the bundled HTTP-client classes, called the way OkHttp 3.12 calls them.
 */
public class HttpClientJobsTest {
    private final OkHttpClient client = new OkHttpClient();
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws IOException {
        // Shuts the mock server down after every test, including tests that never enqueued a
        // response.
        server.shutdown();
    }

    /**
     * Runs the request through a chain whose last interceptor is ServerCallInterceptor, with the
     * stream and connection that OkHttp's connect step opens for it.
     */
    private Response call(Request request, boolean forWebSocket) throws IOException {
        HttpUrl url = request.url();
        // The Address copies the client's settings but passes no SSL socket factory, hostname
        // verifier or certificate pinner, so only plain http URLs can be connected.
        Address address = new Address(url.host(), url.port(), client.dns(), client.socketFactory(),
                null, null, null, client.proxyAuthenticator(), Proxy.NO_PROXY, client.protocols(),
                client.connectionSpecs(), client.proxySelector());
        Call call = client.newCall(request);
        StreamAllocation streams =
                new StreamAllocation(client.connectionPool(), address, call, EventListener.NONE, null);
        // ServerCallInterceptor is the only interceptor, so no bridge step adds headers such as
        // Content-Length.
        List<Interceptor> interceptors = Collections.singletonList(new ServerCallInterceptor(forWebSocket));
        // This first chain has no codec or connection; it only supplies the connect, read and
        // write timeouts that newStream reads.
        RealInterceptorChain connect = new RealInterceptorChain(interceptors, streams, null, null, 0,
                request, call, EventListener.NONE, 5000, 5000, 5000);
        // Opens or reuses a connection and creates its codec; false skips the extensive health
        // check of pooled connections.
        HttpCodec codec = streams.newStream(client, connect, false);
        // The second chain starts again at index 0, now carrying the codec and connection, so
        // proceed runs ServerCallInterceptor with everything it needs to write the request and
        // read the answer.
        return new RealInterceptorChain(interceptors, streams, codec, streams.connection(), 0,
                request, call, EventListener.NONE, 5000, 5000, 5000).proceed(request);
    }

    /**
     * Builds a text/plain POST; the extra strings must come in name, value pairs, read two at a
     * time.
     */
    private static Request post(HttpUrl url, String body, String... headers) {
        Request.Builder builder = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.get("text/plain"), body))
                .header("Content-Length", String.valueOf(body.length()));
        for (int i = 0; i < headers.length; i += 2) {
            builder.header(headers[i], headers[i + 1]);
        }
        return builder.build();
    }

    @Test
    public void postWithABodyReachesTheServerAndTheResponseComesBack() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201).setBody("created"));
        Response response = call(post(server.url("/items"), "hello"), false);
        assertEquals(201, response.code());
        assertEquals("created", response.body().string());
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST /items HTTP/1.1", recorded.getRequestLine());
        assertEquals("5", recorded.getHeader("Content-Length"));
        assertEquals("hello", recorded.getBody().readUtf8());
    }

    @Test
    public void expectContinueSendsTheBodyAfterA100AndNotAfterAnEarlyFinalAnswer() throws Exception {
        // EXPECT_CONTINUE makes the mock server answer 100 Continue before reading the body, so
        // the body has to arrive after that interim answer.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.EXPECT_CONTINUE).setBody("ok"));
        Response response = call(post(server.url("/"), "hello", "Expect", "100-continue"), false);
        assertEquals("ok", response.body().string());
        assertEquals("hello", server.takeRequest().getBody().readUtf8());

        // A server that answers as soon as it has the headers, then reports the next byte it gets.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Runs on its own thread and returns the first byte the client sends after the early
            // answer, or -1.
            FutureTask<Integer> early = new FutureTask<>(() -> {
                try (Socket socket = listener.accept()) {
                    InputStream in = socket.getInputStream();
                    String end = "\r\n\r\n";
                    // Matches the blank line that ends the headers. A mismatch restarts at 1 if
                    // the byte is a carriage return, else at 0. For example, after "\r\n\r"
                    // another '\r' sets matched back to 1 rather than 0.
                    for (int matched = 0; matched < end.length(); ) {
                        int b = in.read();
                        // in.read returns -1 at end of stream, which never matches and resets
                        // matched to 0, so the loop relies on the client sending its full headers.
                        matched = b == end.charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
                    }
                    socket.getOutputStream().write("HTTP/1.1 417 Expectation Failed\r\nContent-Length: 0\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                    // Waits half a second for more input; a timeout is mapped to -1, the same
                    // value as a closed stream, and means no body byte came.
                    socket.setSoTimeout(500);
                    try {
                        return in.read();
                    } catch (SocketTimeoutException e) {
                        return -1;
                    }
                }
            });
            new Thread(early).start();
            HttpUrl url = new HttpUrl.Builder().scheme("http").host("127.0.0.1")
                    .port(listener.getLocalPort()).build();
            // The final 417 must come back as the response while the body is held back.
            assertEquals(417, call(post(url, "hello", "Expect", "100-continue"), false).code());
            // -1 shows the client never sent "hello" after receiving a final answer to its Expect
            // header.
            assertEquals(-1, (int) early.get());
        }
    }

    @Test
    public void anInterim100IsSkippedAndA204WithABodyIsRefused() throws Exception {
        // CONTINUE_ALWAYS sends an unrequested 100 before the real answer; the client must skip it
        // and read the 200 that follows.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.CONTINUE_ALWAYS).setBody("final"));
        Response response = call(post(server.url("/"), "hello"), false);
        assertEquals(200, response.code());
        assertEquals("final", response.body().string());

        // A 204 must not carry a body, so a response with body "abc" has to raise
        // ProtocolException.
        server.enqueue(new MockResponse().setResponseCode(204).setBody("abc"));
        Request get = new Request.Builder().url(server.url("/")).build();
        assertThrows(ProtocolException.class, () -> call(get, false));
    }

    @Test
    public void aWebSocketUpgradeGetsAnEmptyBody() throws Exception {
        // For a web-socket call, a 101 gets an empty body, because the bytes after it belong to
        // the upgraded stream.
        server.enqueue(new MockResponse().setResponseCode(101).setBody("upgraded stream"));
        Response response = call(new Request.Builder().url(server.url("/socket")).build(), true);
        assertEquals(101, response.code());
        assertEquals("", response.body().string());
    }

    @Test
    public void certificateChainIsCleanedUpToTheTrustedRootAndAnUntrustedOneIsRefused() {
        // certificateAuthority(1) lets the root sign one CA below it, and certificateAuthority(0)
        // lets the intermediate sign only end certificates, giving the chain leaf, intermediate,
        // root.
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(1).build();
        HeldCertificate intermediate =
                new HeldCertificate.Builder().certificateAuthority(0).signedBy(root).build();
        HeldCertificate leaf = new HeldCertificate.Builder().signedBy(intermediate).build();
        HeldCertificate unrelated = new HeldCertificate.Builder().build();

        BasicCertificateChainCleaner cleaner =
                new BasicCertificateChainCleaner(new BasicTrustRootIndex(root.certificate()));
        try {
            // The cleaner drops the unrelated certificate from the offered chain, follows the
            // signatures from the leaf and appends the trusted root from the index.
            assertEquals(Arrays.asList(leaf.certificate(), intermediate.certificate(), root.certificate()),
                    cleaner.clean(Arrays.asList(leaf.certificate(), unrelated.certificate(),
                            intermediate.certificate()), "example.com"));
        } catch (SSLPeerUnverifiedException e) {
            throw new AssertionError(e);
        }

        // Only the unrelated certificate is trusted here, so no chain from the leaf reaches a
        // trusted certificate and clean must throw.
        BasicCertificateChainCleaner untrusting =
                new BasicCertificateChainCleaner(new BasicTrustRootIndex(unrelated.certificate()));
        assertThrows(SSLPeerUnverifiedException.class, () -> untrusting.clean(
                Arrays.asList(leaf.certificate(), intermediate.certificate()), "example.com"));
    }

    @Test
    public void namedRunnableRunsUnderItsNameAndRestoresTheOldNameEvenWhenItThrows() throws Exception {
        // Array slots let the lambdas record names from the worker thread; join makes them visible
        // here afterwards.
        String[] names = new String[2];
        // The format and its argument give the thread name used while execute runs, "OkHttp
        // example.com".
        NamedRunnable task = new NamedRunnable("OkHttp %s", "example.com") {
            @Override
            protected void execute() {
                names[0] = Thread.currentThread().getName();
                throw new IllegalStateException("failed");
            }
        };
        // A separately named thread lets the test see that its own name, "worker", comes back
        // after execute has thrown.
        Thread worker = new Thread(() -> {
            assertThrows(IllegalStateException.class, task::run);
            names[1] = Thread.currentThread().getName();
        }, "worker");
        worker.start();
        worker.join();
        assertEquals("OkHttp example.com", names[0]);
        assertEquals("worker", names[1]);
    }
}
