/*
 * Waits on a server socket for one client, then closes the server and runs the link session over
 * the client's streams, returning its result. cancel closes whichever sockets are still held,
 * which unblocks a waiting accept.
 */
package com.zalvevik.gba;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * The server-side connection thread that waits for a client and starts the link session.
 */
class ServerAcceptThread extends LinkThread {

    private ServerSocket server;
    private Socket client;

    public ServerAcceptThread(LinkSession session, ServerSocket server) {

        super(session);
        this.server = server;
    }

    @Override
    public void cancel() {

        try {

            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }

        try {

            if (client != null) {
                client.close();
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    protected int openSession() throws IOException {

        client = server.accept();

        try {
            client.setSoTimeout(500);
            client.setTcpNoDelay(true);
        } catch (SocketException ignored) {
        }

        // Only one client is accepted; the server is closed and nulled, so a later cancel skips
        // it.
        server.close();
        server = null;

        return session.runSession(client.getInputStream(), client.getOutputStream());
    }
}
