/*
 * Supplies an upload's server URL, TLS socket factory and key-value payload, and receives the
 * outcome as success or as an error code with content.
 */
package com.zennotec.analytics.common.listener;

import java.util.HashMap;

import javax.net.ssl.SSLSocketFactory;

/**
 * One upload: where it goes, what it carries, and its result.
 */
public interface OnSendDataListener {
    SSLSocketFactory getSslSocketFactory();

    String getServerUrl();

    HashMap<String, String> getMap();

    void onSuccess();

    void onError(int errorCode, String content);
}
