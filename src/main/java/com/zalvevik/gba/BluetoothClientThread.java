/*
 * Connects as a Bluetooth RFCOMM client to the device at the given address and runs the link
 * session over the connected socket's streams. The socket is created in the constructor, but the
 * connect happens on this thread in openSession. Closing the socket in cancel is how a blocking
 * connect or read is aborted.
 */
package com.zalvevik.gba;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.ECLAIR) // API level 5
class BluetoothClientThread extends LinkThread {
  private final BluetoothSocket socket;

  public BluetoothClientThread(LinkSession session, String remoteAddress) throws IOException {
    super(session);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice server = adapter.getRemoteDevice(remoteAddress);
    socket = server.createRfcommSocketToServiceRecord(LinkSession.SERVICE_UUID);
    adapter.cancelDiscovery();
  }

  @Override
  public void cancel() {
    try {
      socket.close();
    } catch (IOException ex) {}
  }

  @Override
  protected int openSession() throws IOException {
    socket.connect();
    return session.runSession(socket.getInputStream(), socket.getOutputStream());
  }
}
