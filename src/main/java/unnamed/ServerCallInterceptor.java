/*
 * Performs the final network step of an OkHttp interceptor chain: it writes the request headers
 * and any body to the codec and reads the response back. Honouring "Expect: 100-continue" may skip
 * sending the body. A stray 100 status is skipped, and the response body is attached, or an empty
 * body for a WebSocket upgrade. Event-listener callbacks bracket each phase. Connection-reuse
 * decisions go through StreamAllocation.noNewStreams().
 */
package unnamed;

import java.io.IOException;
import java.net.ProtocolException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;
import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.StreamAllocation;
import okhttp3.internal.http.HttpCodec;
import okhttp3.internal.http.HttpMethod;
import okhttp3.internal.http.RealInterceptorChain;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Writes the request to the server and reads its response.
 */
public final class ServerCallInterceptor implements Interceptor {
  /**
   * When true, a 101 Switching Protocols response gets an empty body instead of a stream from the
   * codec.
   */
  private final boolean forWebSocket;

  public ServerCallInterceptor(boolean forWebSocket) {
    this.forWebSocket = forWebSocket;
  }

  @Override public Response intercept(Chain chain) throws IOException {
    // This cast requires the chain to be OkHttp's RealInterceptorChain, which carries the codec,
    // allocation and connection set up by earlier interceptors.
    RealInterceptorChain realChain = (RealInterceptorChain) chain;
    HttpCodec httpCodec = realChain.httpStream();
    StreamAllocation streamAllocation = realChain.streamAllocation();
    RealConnection connection = (RealConnection) realChain.connection();
    Request request = realChain.request();

    // Taken before the headers are written, and copied onto every response built below.
    long sentRequestMillis = System.currentTimeMillis();

    realChain.eventListener().requestHeadersStart(realChain.call());
    httpCodec.writeRequestHeaders(request);
    realChain.eventListener().requestHeadersEnd(realChain.call(), request);

    Response.Builder responseBuilder = null;
    if (HttpMethod.permitsRequestBody(request.method()) && request.body() != null) {
      // With an "Expect: 100-continue" header, read the response headers before sending the body.
      if ("100-continue".equalsIgnoreCase(request.header("Expect"))) {
        // The headers are flushed so the server can answer them before any body bytes are sent.
        httpCodec.flushRequest();
        realChain.eventListener().responseHeadersStart(realChain.call());
        // With true, the codec returns null when the server replies 100 Continue, which leaves
        // responseBuilder null so the body is written next. A final response instead means the
        // body is never sent.
        responseBuilder = httpCodec.readResponseHeaders(true);
      }

      // Write the request body unless a response was already read.
      if (responseBuilder == null) {
        realChain.eventListener().requestBodyStart(realChain.call());
        long contentLength = request.body().contentLength();
        // The byte count from the sink wrapper is reported to requestBodyEnd once the body has
        // been written.
        CountingSink requestBodyOut =
            new CountingSink(httpCodec.createRequestBody(request, contentLength));
        BufferedSink bufferedRequestBody = Okio.buffer(requestBodyOut);

        request.body().writeTo(bufferedRequestBody);
        // Closing the buffer flushes the remaining bytes through the CountingSink to the codec.
        bufferedRequestBody.close();
        realChain.eventListener()
            .requestBodyEnd(realChain.call(), requestBodyOut.bytesWritten);
      } else if (!connection.isMultiplexed()) {
        // The body was skipped after an early response, so this HTTP/1 connection is left
        // mid-request and must not carry further exchanges. A multiplexed connection is exempt
        // because its streams are independent.
        streamAllocation.noNewStreams();
      }
    }

    httpCodec.finishRequest();

    if (responseBuilder == null) {
      realChain.eventListener().responseHeadersStart(realChain.call());
      responseBuilder = httpCodec.readResponseHeaders(false);
    }

    responseBuilder.request(request);
    responseBuilder.handshake(streamAllocation.connection().handshake());
    responseBuilder.sentRequestAtMillis(sentRequestMillis);
    responseBuilder.receivedResponseAtMillis(System.currentTimeMillis());

    Response response = responseBuilder.build();
    int code = response.code();
    // A server may send 100 even without an Expect header. The interim response is then discarded
    // and the next headers are read as the real response.
    if (code == 100) {
      // A 100 Continue came back; read the actual response.
      responseBuilder = httpCodec.readResponseHeaders(false);

      responseBuilder.request(request);
      responseBuilder.handshake(streamAllocation.connection().handshake());
      responseBuilder.sentRequestAtMillis(sentRequestMillis);
      responseBuilder.receivedResponseAtMillis(System.currentTimeMillis());

      response = responseBuilder.build();
      code = response.code();
    }

    realChain.eventListener()
            .responseHeadersEnd(realChain.call(), response);

    if (forWebSocket && code == 101) {
      // Connection is upgrading; give the response an empty body.
      Response.Builder builder = response.newBuilder();
      builder.body(Util.EMPTY_RESPONSE);
      response = builder.build();
    } else {
      Response.Builder builder = response.newBuilder();
      builder.body(httpCodec.openResponseBody(response));
      response = builder.build();
    }

    // A "Connection: close" on either the request or the response stops further streams on this
    // connection.
    if ("close".equalsIgnoreCase(response.request().header("Connection"))
        || "close".equalsIgnoreCase(response.header("Connection"))) {
      streamAllocation.noNewStreams();
    }

    // 204 and 205 responses must have no body, so a 204 declaring Content-Length 12 raises a
    // ProtocolException.
    if ((code == 204 || code == 205) && response.body().contentLength() > 0) {
      throw new ProtocolException(
          "HTTP " + code + " had non-zero Content-Length: " + response.body().contentLength());
    }

    return response;
  }

  /**
   * Forwards writes unchanged and counts the bytes passed through.
   */
  static final class CountingSink extends ForwardingSink {
    long bytesWritten;

    CountingSink(Sink delegate) {
      super(delegate);
    }

    @Override public void write(Buffer source, long byteCount) throws IOException {
      super.write(source, byteCount);
      // The count is added only after the delegate write returns, so a write that throws is not
      // counted.
      bytesWritten += byteCount;
    }
  }
}
