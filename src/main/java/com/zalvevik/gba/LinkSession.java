/*
 * Runs a two-console link over Bluetooth or a network socket. A LinkThread opens the connection
 * and calls runSession, which performs a fixed handshake and then keeps feeding received packets
 * into a one-slot queue. The emulator thread drains that queue through processIncoming, while
 * outgoing packets are written directly. Progress goes to the UI as Handler messages. At the
 * peer-authentication step, the link thread blocks in sendAndWait until attachConsole
 * acknowledges. Packet types are 1 hello, 2 handshake, 3 start, 4 keys, 5 reset and 6 state.
 */
package com.zalvevik.gba;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.UUID;

public final class LinkSession {
  static final UUID SERVICE_UUID = UUID.fromString("8b4e594c-f39c-457f-a4a4-a11c69f755c9");
  final Handler handler;
  /**
   * LinkThread checks this after openSession returns, so a deliberate stop suppresses the
   * connection-lost message.
   */
  boolean stopRequested;
  private PacketReader reader;
  private PacketWriter writer;
  /**
   * The single slot between the link thread's enqueue and the emulator thread's dequeue; at most
   * one packet is buffered.
   */
  private ByteBuffer pendingBuffer;
  private LinkThread thread;
  private boolean serverMode;
  private Console console;
  /**
   * The message code sendAndWait is blocked on, or 0 when nothing is awaited.
   */
  private int waitingFor;

  public LinkSession(Handler handler) {
    this.handler = handler;
  }

  public boolean isServerMode() {
    return serverMode;
  }

  public void startListening() throws IOException {
    serverMode = true;
    startThread(new BluetoothServerThread(this));
  }

  public void startClient(String remoteAddress) throws IOException {
    serverMode = false;
    startThread(new BluetoothClientThread(this, remoteAddress));
  }

  public void startServerSocket(ServerSocket serverSocket) {
    serverMode = true;
    startThread(new ServerAcceptThread(this, serverSocket));
  }

  public void startDirectClient(InetAddress address, int port) {
    serverMode = false;
    startThread(new ClientConnectThread(this, address, port));
  }

  public void stop(Link link) {
    if (thread == null) {
      throw new IllegalStateException();
    }
    // Set before waking the thread so its final report is skipped. The interrupt breaks queue
    // waits, and cancel closes sockets to unblock reads.
    stopRequested = true;
    thread.interrupt();
    thread.cancel();
    try {
      thread.join();
      thread = null;
    } catch (InterruptedException ex) {
    }
    if (console != null) {
      // Hands the console attached by attachConsole back to the link.
      link.closeConsole(console);
      console = null;
    }
  }

  public void processIncoming() throws InterruptedException {
    // Blocks until a keys packet arrives and applies the peer's mask. State and reset packets that
    // come first are applied, and other types are ignored.
    for (;;) {
      ByteBuffer packet = dequeue();
      switch (packet.getShort()) {
      case 4: // keys
        console.setKeys(packet.getInt());
        return;
      case 6: // state
        loadStateFromBuffer(packet);
        break;
      case 5: // reset
        console.reset();
        break;
      }
    }
  }

  private void sendHello() throws IOException {
    // The hello body is the value 5, and a server rejects any other value in runSession.
    ByteBuffer packet = newPacket((short) 1, 4).putInt(5);
    writer.send(packet);
  }

  public void sendHandshake(String header, String romHash) throws IOException {
    // Body is the header bytes, a two-byte length, then the hash bytes. runSession reads the name
    // as exactly 32 bytes, so the header must encode to 32 bytes.
    byte[] headerBuf = header.getBytes();
    byte[] romHashBuf = romHash.getBytes();
    ByteBuffer packet = newPacket((short) 2,
        headerBuf.length + 2 + romHashBuf.length)
        .put(headerBuf)
        .putShort((short) romHashBuf.length)
        .put(romHashBuf);
    writer.send(packet);
  }

  public void attachConsole(Console console) throws IOException {
    this.console = console;
    ByteBuffer packet = newPacket((short) 3);
    writer.send(packet);
    // Sends the start packet, then releases the link thread blocked in sendAndWait on
    // MSG_AUTHENTICATE_PEER.
    onAck(MSG_AUTHENTICATE_PEER);
  }

  public void sendKeys(int keyMask) throws IOException {
    ByteBuffer packet = newPacket((short) 4, 4).putInt(keyMask);
    writer.send(packet);
  }

  public void sendReset() throws IOException {
    ByteBuffer packet = newPacket((short) 5);
    writer.send(packet);
  }

  public void sendState(byte[] state) throws IOException {
    ByteBuffer packet = newPacket((short) 6, 4 + state.length)
        .putInt(state.length)
        .put(state);
    writer.send(packet);
  }

  /**
   * Loads the state held in the specified packet.
   */
  private int loadStateFromBuffer(ByteBuffer packet) {
    int code;
    // Returns 1 for a size that is negative or beyond the bytes left, 0 on success, 3 when the
    // console returns -5, and 1 for any other result.
    int size = packet.getInt();
    if ((size < 0) || (size > packet.remaining())) {
      return 1;
    }
    byte[] buf = new byte[size];
    packet.get(buf);
    switch (console.loadStateFromMemory(buf)) {
    case 0:
      code = 0; break;
    case -5:
      code = 3; break;
    default:
      code = 1; break;
    }
    return code;
  }

  private void startThread(LinkThread linkThread) {
    if (thread != null) {
      throw new IllegalStateException();
    }
    stopRequested = false;
    thread = linkThread;
    thread.start();
  }

  private ByteBuffer newPacket(short type, int size) {
    // The length from allocatePacket counts type plus body. For example, a keys packet has length
    // 6 and is 10 bytes in all.
    return PacketWriter.allocatePacket(size + 2).putShort(type);
  }

  private ByteBuffer newPacket(short type) {
    return newPacket(type, 0);
  }

  private synchronized void sendAndWait(Message msg) throws IOException {
    // The message is sent before waitingFor is set, but onAck needs this monitor, which is held
    // until wait, so the ack cannot be missed. An interrupt from stop becomes an IOException.
    msg.sendToTarget();
    waitingFor = msg.what;
    try {
      do {
        wait();
      } while (waitingFor != 0);
    } catch (InterruptedException ex) {
      waitingFor = 0;
      throw new IOException();
    }
  }

  private synchronized void onAck(int which) {
    if (waitingFor == which) {
      waitingFor = 0;
      notify();
    }
  }

  private synchronized void enqueue(ByteBuffer packet) throws InterruptedException {
    // Holds the link thread back until the emulator consumes the previous packet.
    while (pendingBuffer != null) {
      wait();
    }
    pendingBuffer = packet;
    notify();
  }

  private synchronized ByteBuffer dequeue() throws InterruptedException {
    while (pendingBuffer == null) {
      wait();
    }
    ByteBuffer buffer = pendingBuffer;
    pendingBuffer = null;
    notify();
    return buffer;
  }

  int runSession(InputStream is, OutputStream os) throws IOException {
    reader = new PacketReader(is);
    writer = new PacketWriter(os);
    int result = 2;
    // The client sends hello first. The server checks the client's version and answers, then each
    // side reads handshake, start and state in order. Any unexpected type returns 2.
    if (!serverMode) {
      sendHello();
    }
    // Version exchange
    ByteBuffer helloPacket = reader.readPacket();
    if (helloPacket.getShort() != 1) {
      return result;
    }
    if (serverMode) {
      if (helloPacket.getInt() != 5) {
        return result;
      }
      sendHello();
    }
    handler.obtainMessage(MSG_PEER_FOUND).sendToTarget();
    // Receive the peer's handshake
    ByteBuffer handshakePacket = reader.readPacket();
    if (handshakePacket.getShort() != 2) {
      return result;
    }
    // Report the peer and wait until a console is attached
    byte[] nameBuf = new byte[32];
    // The peer's name is the first 32 bytes of the handshake body.
    handshakePacket.get(nameBuf);
    int md5Size = handshakePacket.getShort();
    if ((md5Size < 0) || (md5Size > handshakePacket.remaining())) {
      return result;
    }
    byte[] md5Buf = new byte[md5Size];
    handshakePacket.get(md5Buf);
    // Blocks until attachConsole acknowledges, so the local start packet is sent only after a
    // console is attached.
    sendAndWait(handler.obtainMessage(MSG_AUTHENTICATE_PEER,
        new String[] {new String(nameBuf), new String(md5Buf)}));
    // Receive the peer's start packet
    ByteBuffer startPacket = reader.readPacket();
    if (startPacket.getShort() != 3) {
      return result;
    }
    if (!serverMode) {
      handler.obtainMessage(MSG_WAITING_FOR_HOST).sendToTarget();
    }
    // Receive initial state packet
    ByteBuffer statePacket = reader.readPacket();
    if (statePacket.getShort() != 6) {
      return result;
    }
    // A rejected state ends the session with loadStateFromBuffer's code.
    result = loadStateFromBuffer(statePacket);
    if (result != 0) {
      return result;
    }
    if (serverMode) {
      handler.obtainMessage(MSG_WAITING_FOR_HOST).sendToTarget();
    }
    handler.obtainMessage(MSG_CONNECTED).sendToTarget();
    result = 0;
    try {
      // Ends only when an interrupt stops enqueue or readPacket throws.
      for (;;) {
        enqueue(reader.readPacket());
      }
    } catch (InterruptedException ex) {
      // Exit silently
    }
    return result;
  }

  static final int MSG_CONNECTED = 1;
  static final int MSG_CONNECTION_LOST = 2;
  static final int MSG_PEER_FOUND = 3;
  static final int MSG_AUTHENTICATE_PEER = 4;
  static final int MSG_WAITING_FOR_HOST = 5;
}
