/*
 * Declares one abstract hook per operation on okhttp3 headers, TLS sockets, responses, calls and
 * the connection pool, so that code can reach these internals through one object. The class holds
 * no state besides the static instance, and each operation takes every object it works on as an
 * argument.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import okhttp3.Address;
import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.RouteDatabase;
import okhttp3.internal.connection.StreamAllocation;

public abstract class InternalAccess {
    /**
     * Every call goes through this shared static field, so a concrete subclass must be assigned to
     * it before the first use; until then it is null and any call through it throws
     * NullPointerException.
     */
    public static InternalAccess instance;

    public abstract void addHeaderLine(Headers.Builder builder, String line);

    public abstract void addHeader(Headers.Builder builder, String name, String value);

    public abstract void applyConnectionSpec(ConnectionSpec tlsConfiguration,
                                             SSLSocket sslSocket, boolean isFallback);

    public abstract int responseCode(Response.Builder
                                             responseBuilder);

    public abstract boolean markConnectionIdle(ConnectionPool pool, RealConnection connection);

    public abstract Socket releaseDuplicateSocket(ConnectionPool pool, Address address,
                                                  StreamAllocation streamAllocation);

    public abstract RealConnection getConnection(
            ConnectionPool pool, Address address, StreamAllocation streamAllocation, Route route);

    public abstract boolean sameAddress(Address a, Address b);

    public abstract IOException callException(Call call, IOException e);

    public abstract RouteDatabase getRouteDatabase(ConnectionPool connectionPool);

    public abstract void putConnection(ConnectionPool connectionPool, RealConnection connection);
}
