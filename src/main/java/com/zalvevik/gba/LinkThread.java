/*
 * Base for connection threads. run calls openSession and, unless stop was requested, posts
 * MSG_CONNECTION_LOST with its result, or 1 on IOException.
 */
package com.zalvevik.gba;

import java.io.IOException;

abstract class LinkThread extends Thread {
  final LinkSession session;

  LinkThread(LinkSession session) {
    this.session = session;
  }

  @Override
  public void run() {
    int result = 1;
    try {
      result = openSession();
    } catch (IOException ex) {
    }
    if (!session.stopRequested) {
      session.handler.obtainMessage(LinkSession.MSG_CONNECTION_LOST, result, 0).sendToTarget();
    }
  }

  protected abstract int openSession() throws IOException;

  public abstract void cancel();
}
