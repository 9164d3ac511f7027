/*
 * Wraps another SSLSocketFactory, held in a, and passes every call through to it. Each
 * createSocket overload lets the delegate build the socket. When the result is an SSLSocket, its
 * enabled protocols are limited to the list in b before it is returned. Cipher suite queries are
 * answered by the delegate unchanged. a must be assigned before first use, since every method
 * dereferences it.
 */
package ms.bz.bd.c.Pgl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// Delegating factory that restricts every created SSL socket to the protocols in b.
final class y1 extends SSLSocketFactory {
    /**
     * Holds a single protocol name, resolved once through pgla.a when the class is initialised.
     */
    public static final String[] b = {
        (String) com.volcengine.mobsecBiz.matrix.pgla.a(16777217, 0, 0L, "", new byte[]{}),
    };
    public SSLSocketFactory a;

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        Socket socket = this.a.createSocket(host, port);
        // A socket that is not an SSLSocket is returned unchanged.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(b);
        }
        return socket;
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return this.a.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return this.a.getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = this.a.createSocket(host, port, localAddress, localPort);
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(b);
        }
        return socket;
    }

    @Override
    public final Socket createSocket(InetAddress address, int port) throws IOException {
        Socket socket = this.a.createSocket(address, port);
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(b);
        }
        return socket;
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = this.a.createSocket(address, port, localAddress, localPort);
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(b);
        }
        return socket;
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the SSL
     * socket also closes plainSocket.
     */
    @Override
    public final Socket createSocket(Socket plainSocket, String host, int port, boolean autoClose) throws IOException {
        Socket socket = this.a.createSocket(plainSocket, host, port, autoClose);
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(b);
        }
        return socket;
    }
}
