// Stand-in for the code scanner library, which is not served: told the first code that was read.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {

    void onDecoded(Result result);
}
