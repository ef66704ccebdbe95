// Stand-in for the code scanner library, which is not served: told when the camera can't be used.
package com.budiyev.android.codescanner;

public interface ErrorCallback {

    void onError(Exception error);
}
