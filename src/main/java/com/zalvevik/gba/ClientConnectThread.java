/*
 * Connects a TCP socket to the given host and port, then passes its streams to the link session
 * and returns the session's result. cancel closes the socket, which makes a blocked read on it
 * fail with an exception.
 */
package com.zalvevik.gba;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * The client-side connection thread that starts and runs the link session.
 */
class ClientConnectThread extends LinkThread {

    private final Socket socket;
    private InetSocketAddress address;
    
    public ClientConnectThread(LinkSession session, InetAddress host, int port) {

        super(session);
        address = new InetSocketAddress(host, port);
        socket = new Socket();
    }

    @Override
    public void cancel() {

        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected int openSession() throws IOException {

        socket.connect(address);
        // The address is needed only for connect and is released afterwards.
        address = null;

        try {
            // Sets a 500 ms read timeout and disables Nagle batching; if either setting fails, it
            // is ignored and the session runs anyway.
            socket.setSoTimeout(500);
            socket.setTcpNoDelay(true);
        } catch (SocketException ignored) {
        }

        return session.runSession(socket.getInputStream(), socket.getOutputStream());
    }
}
