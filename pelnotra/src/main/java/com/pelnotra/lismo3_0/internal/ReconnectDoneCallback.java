/*
 * JNA callback with the same signature, passed to registerReconnectDoneCallback.
 */
package com.pelnotra.lismo3_0.internal;

import com.sun.jna.Callback;

public interface ReconnectDoneCallback extends Callback {
	int callback(long hjob, String feature, int queueCount, int retry_num, int max_retries);
}
