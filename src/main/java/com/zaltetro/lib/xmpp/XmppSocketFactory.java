/*
 * Every socket comes from the no-argument createSocket, so keep-alive is on before any connect,
 * and the four address overloads all go through connect, which binds a local address when one is
 * given and then connects with a time limit.
 */
package com.zaltetro.lib.xmpp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Plain sockets for the XMPP connection, with keep-alive on and a connect timeout.
 */
public class XmppSocketFactory extends SocketFactory {

    /**
     * In milliseconds, as Socket.connect expects, so 20000 means 20 seconds.
     */
    private static final int CONNECT_TIMEOUT = 20000;

    @Override
    public Socket createSocket() throws IOException {
        Socket socket = new Socket();
        socket.setKeepAlive(true);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return connect(new InetSocketAddress(host, port), null);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return connect(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return connect(new InetSocketAddress(host, port), null);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return connect(new InetSocketAddress(address, port), new InetSocketAddress(localAddress, localPort));
    }

    /**
     * local is null for the two-argument overloads, letting the system pick the local end, and
     * bind must come before connect; a connect exceeding the timeout throws
     * SocketTimeoutException.
     */
    private Socket connect(InetSocketAddress remote, InetSocketAddress local) throws IOException {
        Socket socket = createSocket();
        if (local != null) {
            socket.bind(local);
        }
        socket.connect(remote, CONNECT_TIMEOUT);
        return socket;
    }
}
