/*
 * TCP client connection built on java.net.Socket, set up with a host and port that can also be
 * read and written as one "host::port" string. open connects and caches the socket's streams,
 * which getInputStream and getOutputStream return; they are null before a successful open and
 * after close. reconnect makes the same call as open.
 */
package com.meldara.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

class SocketConnection extends Communication {
   protected Socket socket;
   protected String host;
   protected int port;
   private InputStream inputStream;
   private OutputStream outputStream;

   public SocketConnection(String host, int port) {
      this.port = port;
      this.host = host;
   }

   @Override
   public InputStream getInputStream() {
      return this.inputStream;
   }

   @Override
   public OutputStream getOutputStream() {
      return this.outputStream;
   }

   @Override
   public boolean open() {
      // When already open, returns true without touching the socket, so reconnect does not drop a
      // live link.
      if (!this.mIsOpen) {
         // Every failure is swallowed, and the caller learns of it only through the false return.
         try {
            InetSocketAddress socketAddress = new InetSocketAddress(this.host, this.port);
            // The connect timeout is in milliseconds. Nagle's algorithm is then disabled so small
            // writes go out at once.
            int timeout = 10000;
            this.socket = new Socket();
            this.socket.connect(socketAddress, timeout);
            this.socket.setTcpNoDelay(true);
            this.inputStream = this.socket.getInputStream();
            this.outputStream = this.socket.getOutputStream();
            this.mIsOpen = this.socket.isConnected();
         } catch (ConnectException ignored) {
         } catch (UnknownHostException ignored) {
         } catch (IOException ignored) {
         } catch (Exception ignored) {}
         // A socket left unconnected by a failed open is released here.
         if (!this.mIsOpen && this.socket != null) {
            try {
               this.socket.close();
            } catch (IOException ignored) {}
         }
      }

      return this.mIsOpen;
   }

   @Override
   public boolean reconnect() { return this.open(); }

   @Override
   public void close() {
      // Does nothing unless open. If close throws, the fields keep their old values and the
      // connection still counts as open.
      if (this.socket != null && this.mIsOpen) {
         try {
            this.socket.close();
            this.inputStream = null;
            this.outputStream = null;
            this.socket = null;
            this.mIsOpen = false;
         } catch (IOException e) {
            CommLogger.logError(e, "NetWorkComm -> close");
         }
      }
   }

   @Override
   public String getDeviceSetting() {
      StringBuffer sb = (new StringBuffer());
      // For host h and port 9000 this gives "h::9000", the format setDeviceSetting reads.
      sb.append(this.host).append("::").append(this.port);
      return sb.toString();
   }

   @Override
   public boolean setDeviceSetting(String setting) {
      boolean ret = false;

      try {
         if (setting != null) {
            // Exactly two parts are required, so "h::9000::x" or a string without "::" is rejected
            // and false is returned. New values take effect at the next open.
            String[] items = setting.split("::");
            if (items != null && items.length == 2) {
               this.host = items[0];
               this.port = ByteUtil.parseInt(items[1]);
               ret = true;
            }
         }
      } catch (Exception e) {  // NOSONAR
         CommLogger.logError(e, "NetWorkComm -> setDeviceSetting");
      }

      return ret;
   }

   public static enum ConnectionType {
      TCP,
      UDP,
      QIANXUN;
   }
}
