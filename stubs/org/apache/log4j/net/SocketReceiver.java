/*
 * Stand-in for the SocketReceiver of log4j 1.3's receiver API, which no package registry serves.
 * Only the members that the plug-in calls; reads the events that log4j 1.2.17's SocketAppender
 * sends.
 */
package org.apache.log4j.net;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.plugins.Receiver;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Listens on a port of every interface and posts the events of every connection that a
 * SocketAppender opens there.
 */
public class SocketReceiver extends Receiver implements Runnable {
  /**
   * The event property that names the sending end as host:port.
   */
  static final String REMOTE_SOURCE_KEY = "log4j.remoteSourceInfo";

  private int port;
  private ServerSocket serverSocket;
  private Thread thread;
  private final List sockets = new ArrayList();

  public SocketReceiver() {
  }

  public void setPort(int port) {
    this.port = port;
  }

  /**
   * Binds the port and starts accepting. A port that can't be bound is logged and the receiver
   * stays inactive.
   */
  public void activateOptions() {
    if (isActive())
      return;
    try {
      serverSocket = new ServerSocket(port);
    }
    catch(IOException e) {
      LogLog.error("Cannot listen on port " + port,e);
      return;
    }
    setActive(true);
    thread = new Thread(this,getName());
    thread.setDaemon(true);
    thread.start();
  }

  public void run() {
    try {
      while(isActive()) {
        final Socket s = serverSocket.accept();
        synchronized(sockets) {
          sockets.add(s);
        }
        Thread t = new Thread(new Runnable() {
          public void run() {
            try {
              readEvents(s,SocketReceiver.this);
            }
            catch(IOException e) {
              if (isActive())
                LogLog.debug("Connection " + s + " lost",e);
            }
            finally {
              synchronized(sockets) {
                sockets.remove(s);
              }
              close(s);
            }
          }
        },getName() + "-" + s.getPort());
        t.setDaemon(true);
        t.start();
      }
    }
    catch(IOException e) {
      if (isActive())
        LogLog.error("Receiver " + getName() + " stopped",e);
    }
  }

  /**
   * Returns once the port is free again.
   */
  public synchronized void shutdown() {
    setActive(false);
    try {
      if (serverSocket != null)
        serverSocket.close();
      // the port is released when the accepting thread has left accept()
      if (thread != null && thread != Thread.currentThread())
        thread.join(1000);
    }
    catch(IOException e) {
    }
    catch(InterruptedException e) {
    }
    synchronized(sockets) {
      for(int i = 0;i < sockets.size();i++)
        close((Socket) sockets.get(i));
      sockets.clear();
    }
  }

  static void close(Socket s) {
    try {
      s.close();
    }
    catch(IOException e) {
    }
  }

  /**
   * Reads serialized events until the stream ends or the receiver stops, tags each with the
   * sending end and posts it.
   */
  static void readEvents(Socket s,
                         Receiver r) throws IOException {
    ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
    String src = s.getInetAddress().getHostName() + ":" + s.getPort();
    try {
      while(r.isActive()) {
        LoggingEvent event = (LoggingEvent) ois.readObject();
        event.setProperty(REMOTE_SOURCE_KEY,src);
        r.doPost(event);
      }
    }
    catch(EOFException e) {
      // the sender closed the connection
    }
    catch(ClassNotFoundException e) {
      throw new IOException(e);
    }
  }
}
