// Stands in for pdfium-android's PdfiumCore (native renderer): reads the page count and the page
// size from the PDF's own page tree and renders every page blank white.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;
import com.shockwave.pdfium.util.Size;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

public class PdfiumCore {
    private static final Pattern PAGES =
            Pattern.compile("/Type\\s*/Pages\\b[^>]*?/Count\\s+(\\d+)|/Count\\s+(\\d+)[^>]*?/Type\\s*/Pages\\b");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");
    private static final Pattern OBJECT_STREAM = Pattern.compile("/Type\\s*/ObjStm\\b");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*]");

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        try (ParcelFileDescriptor file = fd) {
            return open(new FileInputStream(file.getFileDescriptor()).readAllBytes());
        }
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        return open(data);
    }

    private static PdfDocument open(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("Not a PDF file");
        // Page tree objects may sit in compressed object streams: search their inflated text too.
        StringBuilder all = new StringBuilder(text);
        Matcher streams = OBJECT_STREAM.matcher(text);
        while (streams.find()) {
            int start = text.indexOf("stream", streams.end());
            int end = text.indexOf("endstream", start);
            if (start < 0 || end < 0) break;
            start += text.startsWith("\r\n", start + 6) ? 8 : 7;
            try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data, start, end - start))) {
                all.append(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                // Not a Flate stream (or encrypted): its objects stay unread.
            }
        }
        // The root of the page tree has the largest /Count; without one, count the page objects.
        int count = 0;
        Matcher pages = PAGES.matcher(all);
        while (pages.find()) {
            count = Math.max(count, Integer.parseInt(pages.group(1) != null ? pages.group(1) : pages.group(2)));
        }
        if (count == 0) {
            for (Matcher page = PAGE.matcher(all); page.find(); ) count++;
        }
        if (count == 0) throw new IOException("No pages found in the PDF file");
        Matcher box = MEDIA_BOX.matcher(all);
        // Every page gets the first MediaBox found; without one, US Letter (612 x 792 points).
        Size size = box.find() ? new Size(
                Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))) : new Size(612, 792);
        return new PdfDocument(count, size);
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageCount;
    }

    public Size getPageSize(PdfDocument doc, int index) {
        return doc.pageSize;
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        return pageIndex;
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
            int drawSizeX, int drawSizeY, boolean renderAnnot) {
        bitmap.eraseColor(Color.WHITE);
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        return Collections.emptyList();
    }

    // The file was read and closed by newDocument: nothing is held open.
    public void closeDocument(PdfDocument doc) {
    }
}
