// Stands in for the HMS Scan Kit launcher: starts the scanner screen (ScanActivity) for a result.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

public class ScanUtil {
    public static void startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        activity.startActivityForResult(new Intent(activity, ScanActivity.class)
                .putExtra("SCAN_TYPES", options.scanTypes), requestCode);
    }
}
