/*
 * Hook whose onFinished finishAndShare calls at the end of each run, shared or not.
 */
package com.brirerio.paintbynumber;

import androidx.annotation.Keep;

@Keep
public interface VideoEncodingCallback {
    void onFinished();
}
