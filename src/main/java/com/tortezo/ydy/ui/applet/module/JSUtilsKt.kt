@file:JvmName("JSUtilsKt")

package com.tortezo.ydy.ui.applet.module

import com.huawei.hms.ml.scan.HmsScan

private const val REQUEST_CODE_SCAN = 10001

/**
 * Turns HmsScan format constants into upper-case names. Every value not listed, including zero,
 * returns "UNKNOWN" rather than throwing.
 */
fun getScanTypeName(type: Int): String {
    return when (type) {
        HmsScan.QRCODE_SCAN_TYPE -> "QR_CODE"
        HmsScan.AZTEC_SCAN_TYPE -> "AZTEC"
        HmsScan.DATAMATRIX_SCAN_TYPE -> "DATA_MATRIX"
        HmsScan.PDF417_SCAN_TYPE -> "PDF_417"
        HmsScan.CODE39_SCAN_TYPE -> "CODE_39"
        HmsScan.CODE93_SCAN_TYPE -> "CODE_93"
        HmsScan.CODE128_SCAN_TYPE -> "CODE_128"
        HmsScan.EAN13_SCAN_TYPE -> "EAN_13"
        HmsScan.EAN8_SCAN_TYPE -> "EAN_8"
        HmsScan.ITF14_SCAN_TYPE -> "ITF"
        HmsScan.UPCCODE_A_SCAN_TYPE -> "UPC_A"
        HmsScan.UPCCODE_E_SCAN_TYPE -> "UPC_E"
        HmsScan.CODABAR_SCAN_TYPE -> "CODABAR"
        else -> "UNKNOWN"
    }
}
