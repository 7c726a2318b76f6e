/*
 * Callback for a transfer's result, with optional string values such as file paths.
 */
package com.samsung.android.watch.watchface.companionhelper.wifip2p;

public interface IFileTransferCompleteListener {
  enum Result {
    ERROR_NONE,
    SOCKET_ERROR,
    IO_ERROR,
    UNKNOWN_ERROR
  }

  void onFileTransferComplete(Result result, String... values);
}
