// Stands in for pdfium-android's PdfDocument: what PdfiumCore read from the file.
package com.shockwave.pdfium;

import com.shockwave.pdfium.util.Size;

public class PdfDocument {
    final int pageCount;
    final Size pageSize;

    PdfDocument(int pageCount, Size pageSize) {
        this.pageCount = pageCount;
        this.pageSize = pageSize;
    }

    // Named in the viewer's method signatures; document info and links are not read.
    public static class Meta {
    }

    public static class Link {
    }
}
