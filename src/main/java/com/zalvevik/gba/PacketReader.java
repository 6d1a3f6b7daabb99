/*
 * Reads length-prefixed packets: a four-byte big-endian length, then that many bytes, returned as
 * a wrapped ByteBuffer. Socket timeouts count as zero-byte reads and are retried, while end of
 * stream or a negative length throws IOException.
 */
package com.zalvevik.gba;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

class PacketReader {
  private final byte[] header = new byte[4];
  private final InputStream input;

  public PacketReader(InputStream input) {
    this.input = input;
  }

  public ByteBuffer readPacket() throws IOException {
    readFully(header);
    int length = ((header[0] << 24) & 0xff000000) | ((header[1] << 16) & 0xff0000) |
        ((header[2] << 8) & 0xff00) | ((header[3] << 0) & 0xff);
    if (length < 0) {
      throw new IOException();
    }
    // The buffer grows with the data received; reads that time out are retried
    byte[] buf = new byte[Math.min(length, 8192)];
    int off = 0;
    while (off < length) {
      // The buffer starts at most 8192 bytes and doubles when full, capped at length, so memory
      // grows only as data arrives. For example, length 20000 grows 8192, 16384, 20000.
      if (off == buf.length) {
        buf = Arrays.copyOf(buf, (int) Math.min(length, 2L * buf.length));
      }
      int n;
      try {
        n = input.read(buf, off, buf.length - off);
      } catch (SocketTimeoutException ex) {
        n = 0;
      }
      if (n < 0) {
        throw new IOException();
      }
      off += n;
    }
    return ByteBuffer.wrap(buf);
  }

  public byte[] readFully(byte[] buf) throws IOException {
    // Reads that time out are retried
    int off = 0;
    int len = buf.length;
    while (off < len) {
      int n;
      try {
        n = input.read(buf, off, len - off);
      } catch (SocketTimeoutException ex) {
        n = 0;
      }
      if (n < 0) {
        throw new IOException();
      }
      off += n;
    }
    return buf;
  }
}
