/*
 * Listens for one incoming Bluetooth RFCOMM connection under the session's service UUID, then runs
 * the link session over the accepted socket. The listening socket opens in the constructor and is
 * closed as soon as one client is accepted, so only a single peer is served. cancel closes
 * whichever socket is open, to unblock accept or the session's reads.
 */
package com.zalvevik.gba;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.ECLAIR) // API level 5
class BluetoothServerThread extends LinkThread {
  private BluetoothServerSocket serverSocket;
  private BluetoothSocket clientSocket;

  public BluetoothServerThread(LinkSession session) throws IOException {
    super(session);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    serverSocket = adapter.listenUsingRfcommWithServiceRecord("MyBoy", LinkSession.SERVICE_UUID);
  }

  @Override
  public void cancel() {
    try {
      if (serverSocket != null) {
        serverSocket.close();
      }
    } catch (IOException ex) {}
    try {
      if (clientSocket != null) {
        clientSocket.close();
      }
    } catch (IOException ex) {}
  }

  @Override
  protected int openSession() throws IOException {
    clientSocket = serverSocket.accept();
    serverSocket.close();
    serverSocket = null;
    return session.runSession(clientSocket.getInputStream(), clientSocket.getOutputStream());
  }
}
