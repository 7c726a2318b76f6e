/*
 * Receives one file over a socket into the app's download folder and reports the outcome to a
 * listener. The constructor marks Wi-Fi P2P as in use, and destroy clears that mark after each
 * reported outcome. run binds to the given address, waits for a single client, reads a header of
 * helper version, file name and size, then copies the remaining stream into the file. It is meant
 * to run on its own thread and accepts only one connection per instance.
 */
package com.samsung.android.watch.watchface.companionhelper.wifip2p;

import android.content.Context;

import com.samsung.android.watch.watchface.companionhelper.WFLog;
import com.samsung.android.watch.watchface.companionhelper.WatchfacePackageUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class FileTransferServer implements Runnable {
  private static final String TAG = "FileTransferServer";

  private Context context;
  private String host;
  private Integer port;
  private IFileTransferCompleteListener listener;

  public FileTransferServer(Context context, String host, Integer port) {
    WFLog.e(TAG, "create");
    this.context = context;
    this.host = host;
    this.port = port;
    WiFiP2pUtils.wifiP2pUsage(context, true);
  }

  public void destroy() {
    WiFiP2pUtils.wifiP2pUsage(context, false);
  }

  public void setFileTransferCompleteListener(IFileTransferCompleteListener l) {
    listener = l;
  }

  @Override
  public void run() {
    ServerSocket serverSocket = null;
    try {
      serverSocket = new ServerSocket();
      serverSocket.setReuseAddress(true);

      serverSocket.bind(new InetSocketAddress(host, port));
      // This timeout limits how long accept waits. A timeout throws SocketTimeoutException, which
      // is not a SocketException, so it reaches the IOException branch and is reported as
      // IO_ERROR.
      serverSocket.setSoTimeout(10000); // 10seconds

      Socket client = serverSocket.accept();
      WFLog.e(TAG, "serverSocket.accept() " + client.getInetAddress().toString());

      DataInputStream dis = new DataInputStream(client.getInputStream());
      String companionHelperVersion = dis.readUTF();
      // keep only the last path segment so the sender cannot leave the download directory
      String filename = new File(dis.readUTF()).getName();
      long filesize = dis.readLong();
      // The download folder must already exist; otherwise createNewFile throws and the transfer is
      // reported as IO_ERROR.
      String path = context.getFilesDir() + "/download" + File.separator + filename;

      File f = new File(path);
      f.createNewFile();
      FileOutputStream fos = new FileOutputStream(f);

      WatchfacePackageUtil.copy(dis, fos);

      fos.flush();
      fos.close();
      dis.close();
      // The size from the header is only logged and does not limit how many bytes are copied.
      WFLog.d(TAG, "filename[" + filename + "] size [" + filesize + "]");

      client.close();
      serverSocket.close();

      // On success the listener values are the saved path first and the sender's helper version
      // second.
      if (listener != null) {
        listener.onFileTransferComplete(IFileTransferCompleteListener.Result.ERROR_NONE,
                path, companionHelperVersion);
      }
      destroy();

    } catch (SocketException e) {
      e.printStackTrace();
      if (listener != null) {
        listener.onFileTransferComplete(IFileTransferCompleteListener.Result.SOCKET_ERROR);
      }
      destroy();
    } catch (IOException ioe) {
      ioe.printStackTrace();
      if (listener != null) {
        listener.onFileTransferComplete(IFileTransferCompleteListener.Result.IO_ERROR);
      }
      destroy();
    } finally {
      // The server socket may already be closed on the success path, so closing it again here is
      // harmless.
      if (serverSocket != null) {
        try {
          serverSocket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      WFLog.d(TAG, "socket.close()");
    }
  }
}
