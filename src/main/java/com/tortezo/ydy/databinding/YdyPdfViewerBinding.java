/*
 * Wraps a media viewer layout whose ConstraintLayout root holds an AppToolbar, an ImageView, a
 * PhotoView, a PDFView, an ExoPlayer StyledPlayerView, two progress bars, a waiting text view and
 * a LinearLayout loading panel. All nine are required by bind, so views for PDFs, images and video
 * always exist together in one tree. inflate builds the tree and delegates to bind, which
 * constructs the binding only after every lookup succeeds.
 */
package com.tortezo.ydy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortezo.ydy.R;
import com.tortezo.ydy.component.AppToolbar;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.exoplayer2.ui.StyledPlayerView;

public final class YdyPdfViewerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppToolbar ydyAppToolbar;

  @NonNull
  public final ImageView ydyImageview;

  /**
   * Bound as a plain LinearLayout; any children inside it get no field of their own.
   */
  @NonNull
  public final LinearLayout ydyLoading;

  @NonNull
  public final PDFView ydyPdfview;

  @NonNull
  public final PhotoView ydyPhotoView;

  @NonNull
  public final StyledPlayerView ydyPlayerView;

  /**
   * Two ProgressBars are bound, told apart only by id: ydy_progressbar and ydy_video_loading.
   */
  @NonNull
  public final ProgressBar ydyProgressbar;

  @NonNull
  public final ProgressBar ydyVideoLoading;

  @NonNull
  public final TextView ydyWaiting;

  private YdyPdfViewerBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppToolbar ydyAppToolbar, @NonNull ImageView ydyImageview,
      @NonNull LinearLayout ydyLoading, @NonNull PDFView ydyPdfview,
      @NonNull PhotoView ydyPhotoView, @NonNull StyledPlayerView ydyPlayerView,
      @NonNull ProgressBar ydyProgressbar, @NonNull ProgressBar ydyVideoLoading,
      @NonNull TextView ydyWaiting) {
    this.rootView = rootView;
    this.ydyAppToolbar = ydyAppToolbar;
    this.ydyImageview = ydyImageview;
    this.ydyLoading = ydyLoading;
    this.ydyPdfview = ydyPdfview;
    this.ydyPhotoView = ydyPhotoView;
    this.ydyPlayerView = ydyPlayerView;
    this.ydyProgressbar = ydyProgressbar;
    this.ydyVideoLoading = ydyVideoLoading;
    this.ydyWaiting = ydyWaiting;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static YdyPdfViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): no parent supplies layout params, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static YdyPdfViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is forced false and attachment handled below, so the inflater returns the
    // layout's own root, which bind then casts; with true it would return the parent instead.
    View root = inflater.inflate(R.layout.ydy_pdf_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static YdyPdfViewerBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    missingId: {
      // Each success overwrites id before the next lookup, so after a break id names the first
      // view not found, such as ydy_pdfview when the toolbar, image view and loading panel exist
      // but the PDF view does not.
      id = R.id.ydy_app_toolbar;
      AppToolbar ydyAppToolbar = ViewBindings.findChildViewById(rootView, id);
      if (ydyAppToolbar == null) {
        break missingId;
      }

      id = R.id.ydy_imageview;
      ImageView ydyImageview = ViewBindings.findChildViewById(rootView, id);
      if (ydyImageview == null) {
        break missingId;
      }

      id = R.id.ydy_loading;
      LinearLayout ydyLoading = ViewBindings.findChildViewById(rootView, id);
      if (ydyLoading == null) {
        break missingId;
      }

      id = R.id.ydy_pdfview;
      PDFView ydyPdfview = ViewBindings.findChildViewById(rootView, id);
      if (ydyPdfview == null) {
        break missingId;
      }

      id = R.id.ydy_photo_view;
      PhotoView ydyPhotoView = ViewBindings.findChildViewById(rootView, id);
      if (ydyPhotoView == null) {
        break missingId;
      }

      id = R.id.ydy_player_view;
      StyledPlayerView ydyPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (ydyPlayerView == null) {
        break missingId;
      }

      id = R.id.ydy_progressbar;
      ProgressBar ydyProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (ydyProgressbar == null) {
        break missingId;
      }

      id = R.id.ydy_video_loading;
      ProgressBar ydyVideoLoading = ViewBindings.findChildViewById(rootView, id);
      if (ydyVideoLoading == null) {
        break missingId;
      }

      id = R.id.ydy_waiting;
      TextView ydyWaiting = ViewBindings.findChildViewById(rootView, id);
      if (ydyWaiting == null) {
        break missingId;
      }

      return new YdyPdfViewerBinding((ConstraintLayout) rootView, ydyAppToolbar, ydyImageview,
          ydyLoading, ydyPdfview, ydyPhotoView, ydyPlayerView, ydyProgressbar, ydyVideoLoading,
          ydyWaiting);
    }
    // Only reached via break; the message carries the full resource name, so a missing ydy_waiting
    // appears by name rather than as a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
