/*
 * Writes packets built by allocatePacket, whose buffer holds a four-byte length and then the body.
 * send writes the whole backing array, whatever its position, then flushes.
 */
package com.zalvevik.gba;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

class PacketWriter {
  private final OutputStream output;

  public static ByteBuffer allocatePacket(int length) {
    return ByteBuffer.allocate(length + 4).putInt(length);
  }

  public PacketWriter(OutputStream output) {
    this.output = output;
  }

  public void send(ByteBuffer packet) throws IOException {
    output.write(packet.array());
    output.flush();
  }
}
