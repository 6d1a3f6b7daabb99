/*
 * Supplies push content for a Wi-Fi link when the owner can start one. It reuses or creates the
 * owner's server socket and builds a message holding a URI with the socket's host address and
 * port, plus two app records. Otherwise it returns null. When the push completes, a
 * LinkDisconnectTask is posted to the owner's message handler.
 */
package com.zalvevik.gba;

import android.net.Uri;

import com.zalvevik.gba.platform.NdefMessageBuilder;
import com.zalvevik.gba.platform.NfcPushSource;

/**
 * Provides the link connection data for a push.
 */
class LinkSessionProvider implements NfcPushSource {

    final EmulatorActivity owner;

    LinkSessionProvider(EmulatorActivity owner) {
        this.owner = owner;
    }

    @Override
    public NdefMessageBuilder getMessageBuilder() {

        NdefMessageBuilder message = null;

        // create the server socket, if not already
        if (owner.canStartLink()) {

            if (owner.serverSocket == null) {

                // The socket is stored on the owner so repeated calls reuse it; a null result
                // leaves message null.
                owner.serverSocket =
                    owner.createWifiServerSocket(0);
            }

            // if all is well (and if not, no message is returned)
            if (owner.serverSocket != null) {

                message = owner.nfcSharing.newMessageBuilder();

                Uri uri = Uri.parse("gbalink://" +
                    owner.serverSocket.getInetAddress().getHostAddress() + ":" +
                    owner.serverSocket.getLocalPort());

                message.addUriRecord(uri);

                message.addAppRecord("com.zalvevik.gba");
                message.addAppRecord("com.zalvevik.gbafree");
            }
        }

        return message;
    }

    @Override
    public void onPushComplete() {

        owner.messageHandler.post(new LinkDisconnectTask(this));
    }
}
