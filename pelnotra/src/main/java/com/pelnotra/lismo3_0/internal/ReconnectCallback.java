/*
 * JNA callback type passed to registerReconnectCallback; its int result returns to native code.
 */
package com.pelnotra.lismo3_0.internal;

import com.sun.jna.Callback;

public interface ReconnectCallback extends Callback {
	int callback(long hjob, String feature, int queueCount, int retry_num, int max_retries);
}
