// Stands in for the HMS Scan Kit scan options: the formats to look for.
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    public final int scanTypes;

    private HmsScanAnalyzerOptions(int scanTypes) {
        this.scanTypes = scanTypes;
    }

    public static class Creator {
        private int scanTypes;

        public Creator setHmsScanTypes(int type) {
            scanTypes = type;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(scanTypes);
        }
    }
}
