/*
 * Stand-in for the SocketHubReceiver of log4j 1.3's receiver API, which no package registry
 * serves. Only the members that the plug-in calls; reads the events that log4j 1.2.17's
 * SocketHubAppender sends.
 */
package org.apache.log4j.net;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.plugins.Receiver;

/**
 * Connects to a SocketHubAppender at host:port and posts the events it sends. A refused or lost
 * connection is tried again after the reconnection delay, until shutdown.
 */
public class SocketHubReceiver extends Receiver implements Runnable {
  private String host;
  private int port;
  private int reconnectionDelay = 30000;
  private Socket socket;
  private Thread thread;

  public SocketHubReceiver() {
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setReconnectionDelay(int delay) {
    reconnectionDelay = delay;
  }

  public synchronized void activateOptions() {
    if (isActive())
      return;
    setActive(true);
    thread = new Thread(this,getName());
    thread.setDaemon(true);
    thread.start();
  }

  public void run() {
    while(isActive()) {
      Socket s = null;
      try {
        s = new Socket(host,port);
        synchronized(this) {
          if (! isActive())
            break;
          socket = s;
        }
        SocketReceiver.readEvents(s,this);
      }
      catch(IOException e) {
        LogLog.debug("No connection to " + host + ":" + port,e);
      }
      finally {
        if (s != null)
          SocketReceiver.close(s);
      }
      try {
        if (isActive())
          Thread.sleep(reconnectionDelay);
      }
      catch(InterruptedException e) {
      }
    }
  }

  public synchronized void shutdown() {
    setActive(false);
    if (socket != null)
      SocketReceiver.close(socket);
    if (thread != null)
      thread.interrupt();
  }
}
