// Stands in for the HMS Scan Kit camera screen: there is no camera scanner here, so it returns
// RESULT_CANCELED (no "SCAN_RESULT").
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.os.Bundle;

public class ScanActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
