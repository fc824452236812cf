package com.tortezo.ydy;

import android.app.DownloadManager;
import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowImageDecoder;

import static org.robolectric.Shadows.shadowOf;

/** What the system does and Robolectric's shadows leave out, for SplashUpgradeTest. */
public class SplashUpgradeShadows {
    /** Robolectric decodes no image from a file descriptor on API 35: read the descriptor as a stream. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FdImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], src);
        }
    }

    /** The system gives a finished download the type it was served with; Robolectric's cursor has no such column. */
    @Implements(DownloadManager.class)
    public static class TypedDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            DownloadManager.Request request = getRequest(id);
            CharSequence type = request == null ? null : shadowOf(request).getMimeType();
            return type == null ? null : type.toString();
        }
    }
}
