/*
 * Lifecycle a task implements; WiFiServerInfoRequestWork needs create before start.
 */
package com.samsung.android.watch.watchface.companionhelper.work;

public interface Work {
    void create();
    void destroy();
    void start();
}
