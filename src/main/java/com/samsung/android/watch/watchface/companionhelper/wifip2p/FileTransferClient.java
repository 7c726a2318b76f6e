/*
 * Sends one file from the app's files directory to a remote socket, retrying the connection before
 * reporting a result. The constructor marks Wi-Fi P2P as in use through a shared global setting,
 * and destroy clears that mark after a short wait. run is meant to execute on its own thread: each
 * attempt connects, writes a name-and-length header followed by the file bytes, and then tells the
 * listener. Every path out of run calls destroy, so the usage mark set by the constructor is
 * cleared once the transfer ends.
 */
package com.samsung.android.watch.watchface.companionhelper.wifip2p;

import android.content.Context;

import com.samsung.android.watch.watchface.companionhelper.WFLog;
import com.samsung.android.watch.watchface.companionhelper.WatchfacePackageUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class FileTransferClient implements Runnable {
  private static String TAG = FileTransferClient.class.getSimpleName();

  private Context context;
  private String host = "";
  private Integer port;
  private String filepath = "";
  /**
   * Optional callback; when null, outcomes are only logged.
   */
  private IFileTransferCompleteListener listener;

  public FileTransferClient(final Context context, String ip, Integer port, String file) {
    WFLog.e(TAG, "create");
    this.context = context;
    this.host = ip;
    this.port = port;
    this.filepath = file;
    WiFiP2pUtils.wifiP2pUsage(this.context, true);
  }

  /**
   * Blocks the calling thread for two seconds before clearing the usage flag; an interrupt cuts
   * the wait short but the flag is still cleared.
   */
  public void destroy() {
    try {
      WFLog.i(TAG, "wait for 2 secs before unset wifip2pUsage");
      Thread.sleep(2000);
    } catch (InterruptedException e) {
    }
    WiFiP2pUtils.wifiP2pUsage(this.context, false);
  }

  public void setFileTransferCompleteListener(IFileTransferCompleteListener l) {
    listener = l;
  }

  /*
   * Deletes the given file from the app's files directory if it exists
   * @ Param file : name of the file relative to the files directory
   * */
  public void delete(String file) {
    File targetFile = new File(context.getFilesDir() + File.separator +file);
    if(targetFile.exists()){
      targetFile.delete();
    }
  }

  @Override
  public void run() {
    // Starting at 3 and stopping once below zero allows four connection attempts in total, each
    // preceded by a three-second sleep.
    int retryCnt = 3;
    while (true) {
      try {
        Thread.sleep(3000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      Socket server = null;
      try {
        server = new Socket();
        server.setReuseAddress(true);
        // The timeout applies to blocking reads on this socket, not to connect.
        server.setSoTimeout(10000); // 10 seconds

        server.connect(new InetSocketAddress(host, port));
        WFLog.d(TAG, "socket.connect()");

        File f = new File(context.getFilesDir() + File.separator + filepath);
        // A missing file is reported as IO_ERROR and ends run without retrying, since another
        // attempt would find the same file.
        if(!f.exists()){
          WFLog.e(TAG, "file doesn't exist " + f.getPath());
          if (listener != null) {
            listener.onFileTransferComplete(IFileTransferCompleteListener.Result.IO_ERROR,
                    filepath);
          }
          destroy();
          return;
        }
        DataOutputStream dos = new DataOutputStream(server.getOutputStream());
        FileInputStream fis = new FileInputStream(f);

        // Header is the file's last name segment in modified UTF-8, then its length as an
        // eight-byte long, then the raw bytes.
        dos.writeUTF(f.getName());
        dos.writeLong(f.length());
        WFLog.d(TAG, "filename[" + f.getName() + "] size [" + f.length() + "]");

        WatchfacePackageUtil.copy(fis, dos);

        dos.flush();
        dos.close();
        fis.close();

        WFLog.d(TAG, "socket.close()");
        server.close();
        // already closed, nothing left for the finally block
        server = null;

        if (listener != null) {
          listener.onFileTransferComplete(IFileTransferCompleteListener.Result.ERROR_NONE,
                  filepath);
        }
        destroy();
        break;

      } catch (Exception e) {
        e.printStackTrace();
        WFLog.e(TAG, "attempt to reconnect. reamining[" + retryCnt + "]");
        retryCnt--;
      } finally {
        if (server != null) {
          try {
            WFLog.d(TAG, "socket.close()");
            server.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      // After the fourth failure the counter reaches -1, and the listener gets SOCKET_ERROR with
      // no values.
      if (retryCnt < 0) {
        if (listener != null) {
          listener.onFileTransferComplete(IFileTransferCompleteListener.Result.SOCKET_ERROR);
        }
        destroy();
        break;
      }
    }
  }

}
