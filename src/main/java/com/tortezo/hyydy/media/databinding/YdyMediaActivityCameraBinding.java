/*
 * Binds the views of the camera activity's layout to typed fields. Callers usually go through
 * inflate, which inflates the layout and hands its root to bind. bind can also wrap a root that
 * was inflated elsewhere. bind looks up each child by id in a fixed order and calls the private
 * constructor only once every one is found, so every public field holds a view. If any child is
 * missing, bind throws instead of returning a partly filled binding.
 */
package com.tortezo.hyydy.media.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortezo.hyydy.media.R;
import com.otaliastudios.cameraview.CameraView;

/**
 * Holds the views of ydy_media_activity_camera: the CameraView, the control bar with its flash,
 * HDR and white balance selection bars, the take and cancel buttons, and the preview with undo and
 * ok.
 */
public final class YdyMediaActivityCameraBinding implements ViewBinding {
  /**
   * Typed as FrameLayout because bind casts the given root to it, and getRoot returns it as is.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * A CameraView from the otaliastudios cameraview library; this binding only holds it and sets
   * none of its options.
   */
  @NonNull
  public final CameraView ydyCamera;

  @NonNull
  public final LinearLayout ydyCameraControl;

  @NonNull
  public final ImageView ydyCancel;

  @NonNull
  public final ImageView ydyFlash;

  @NonNull
  public final ImageView ydyFlashAuto;

  @NonNull
  public final LinearLayout ydyFlashBar;

  @NonNull
  public final ImageView ydyFlashOff;

  @NonNull
  public final ImageView ydyFlashOn;

  @NonNull
  public final ImageView ydyFlashTorch;

  @NonNull
  public final ImageView ydyFlipCamera;

  @NonNull
  public final ImageView ydyHdr;

  @NonNull
  public final LinearLayout ydyHdrBar;

  @NonNull
  public final ImageView ydyHdrOff;

  @NonNull
  public final ImageView ydyHdrOn;

  @NonNull
  public final ImageView ydyOk;

  @NonNull
  public final ImageView ydyPlayVideo;

  @NonNull
  public final FrameLayout ydyPreview;

  @NonNull
  public final ImageView ydyPreviewPicture;

  @NonNull
  public final VideoView ydyPreviewVideo;

  @NonNull
  public final ImageView ydyTake;

  @NonNull
  public final ImageView ydyUndo;

  @NonNull
  public final ImageView ydyWb;

  @NonNull
  public final ImageView ydyWbAuto;

  @NonNull
  public final LinearLayout ydyWbBar;

  @NonNull
  public final ImageView ydyWbCloudy;

  @NonNull
  public final ImageView ydyWbIncandescent;

  @NonNull
  public final ImageView ydyWbIridescent;

  @NonNull
  public final ImageView ydyWbSunny;

  private YdyMediaActivityCameraBinding(@NonNull FrameLayout rootView,
      @NonNull CameraView ydyCamera, @NonNull LinearLayout ydyCameraControl,
      @NonNull ImageView ydyCancel, @NonNull ImageView ydyFlash, @NonNull ImageView ydyFlashAuto,
      @NonNull LinearLayout ydyFlashBar, @NonNull ImageView ydyFlashOff,
      @NonNull ImageView ydyFlashOn, @NonNull ImageView ydyFlashTorch,
      @NonNull ImageView ydyFlipCamera, @NonNull ImageView ydyHdr, @NonNull LinearLayout ydyHdrBar,
      @NonNull ImageView ydyHdrOff, @NonNull ImageView ydyHdrOn, @NonNull ImageView ydyOk,
      @NonNull ImageView ydyPlayVideo, @NonNull FrameLayout ydyPreview,
      @NonNull ImageView ydyPreviewPicture, @NonNull VideoView ydyPreviewVideo,
      @NonNull ImageView ydyTake, @NonNull ImageView ydyUndo, @NonNull ImageView ydyWb,
      @NonNull ImageView ydyWbAuto, @NonNull LinearLayout ydyWbBar, @NonNull ImageView ydyWbCloudy,
      @NonNull ImageView ydyWbIncandescent, @NonNull ImageView ydyWbIridescent,
      @NonNull ImageView ydyWbSunny) {
    this.rootView = rootView;
    this.ydyCamera = ydyCamera;
    this.ydyCameraControl = ydyCameraControl;
    this.ydyCancel = ydyCancel;
    this.ydyFlash = ydyFlash;
    this.ydyFlashAuto = ydyFlashAuto;
    this.ydyFlashBar = ydyFlashBar;
    this.ydyFlashOff = ydyFlashOff;
    this.ydyFlashOn = ydyFlashOn;
    this.ydyFlashTorch = ydyFlashTorch;
    this.ydyFlipCamera = ydyFlipCamera;
    this.ydyHdr = ydyHdr;
    this.ydyHdrBar = ydyHdrBar;
    this.ydyHdrOff = ydyHdrOff;
    this.ydyHdrOn = ydyHdrOn;
    this.ydyOk = ydyOk;
    this.ydyPlayVideo = ydyPlayVideo;
    this.ydyPreview = ydyPreview;
    this.ydyPreviewPicture = ydyPreviewPicture;
    this.ydyPreviewVideo = ydyPreviewVideo;
    this.ydyTake = ydyTake;
    this.ydyUndo = ydyUndo;
    this.ydyWb = ydyWb;
    this.ydyWbAuto = ydyWbAuto;
    this.ydyWbBar = ydyWbBar;
    this.ydyWbCloudy = ydyWbCloudy;
    this.ydyWbIncandescent = ydyWbIncandescent;
    this.ydyWbIridescent = ydyWbIridescent;
    this.ydyWbSunny = ydyWbSunny;
  }

  /**
   * The root here is the layout's own FrameLayout, never the parent passed to inflate.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the layout's root gets no LayoutParams from a parent, and the result is
   * attached nowhere.
   */
  @NonNull
  public static YdyMediaActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static YdyMediaActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false even when it is true. The parent still lets the inflater
    // build LayoutParams for the root. The root is then added by hand below, so bind receives the
    // layout's root rather than the parent that an attaching inflate would return.
    View root = inflater.inflate(R.layout.ydy_media_activity_camera, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static YdyMediaActivityCameraBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    // A labeled block: each failed lookup breaks out of it, skipping the return and landing on the
    // throw below, with id still holding the id that was looked up last.
    missingId: {
      // The lookups run in this fixed order and stop at the first miss. For example, if ydy_camera
      // is found but ydy_camera_control is not, id is left as ydy_camera_control, that name goes
      // into the exception, and the later ids are never checked.
      id = R.id.ydy_camera;
      // findChildViewById is generic, so assigning its result to a CameraView makes Java check the
      // type at this line. A view with this id but another class throws ClassCastException instead
      // of taking the missing-view path.
      CameraView ydyCamera = ViewBindings.findChildViewById(rootView, id);
      if (ydyCamera == null) {
        break missingId;
      }

      id = R.id.ydy_camera_control;
      LinearLayout ydyCameraControl = ViewBindings.findChildViewById(rootView, id);
      if (ydyCameraControl == null) {
        break missingId;
      }

      id = R.id.ydy_cancel;
      ImageView ydyCancel = ViewBindings.findChildViewById(rootView, id);
      if (ydyCancel == null) {
        break missingId;
      }

      id = R.id.ydy_flash;
      ImageView ydyFlash = ViewBindings.findChildViewById(rootView, id);
      if (ydyFlash == null) {
        break missingId;
      }

      id = R.id.ydy_flash_auto;
      ImageView ydyFlashAuto = ViewBindings.findChildViewById(rootView, id);
      if (ydyFlashAuto == null) {
        break missingId;
      }

      id = R.id.ydy_flash_bar;
      LinearLayout ydyFlashBar = ViewBindings.findChildViewById(rootView, id);
      if (ydyFlashBar == null) {
        break missingId;
      }

      id = R.id.ydy_flash_off;
      ImageView ydyFlashOff = ViewBindings.findChildViewById(rootView, id);
      if (ydyFlashOff == null) {
        break missingId;
      }

      id = R.id.ydy_flash_on;
      ImageView ydyFlashOn = ViewBindings.findChildViewById(rootView, id);
      if (ydyFlashOn == null) {
        break missingId;
      }

      id = R.id.ydy_flash_torch;
      ImageView ydyFlashTorch = ViewBindings.findChildViewById(rootView, id);
      if (ydyFlashTorch == null) {
        break missingId;
      }

      id = R.id.ydy_flip_camera;
      ImageView ydyFlipCamera = ViewBindings.findChildViewById(rootView, id);
      if (ydyFlipCamera == null) {
        break missingId;
      }

      id = R.id.ydy_hdr;
      ImageView ydyHdr = ViewBindings.findChildViewById(rootView, id);
      if (ydyHdr == null) {
        break missingId;
      }

      id = R.id.ydy_hdr_bar;
      LinearLayout ydyHdrBar = ViewBindings.findChildViewById(rootView, id);
      if (ydyHdrBar == null) {
        break missingId;
      }

      id = R.id.ydy_hdr_off;
      ImageView ydyHdrOff = ViewBindings.findChildViewById(rootView, id);
      if (ydyHdrOff == null) {
        break missingId;
      }

      id = R.id.ydy_hdr_on;
      ImageView ydyHdrOn = ViewBindings.findChildViewById(rootView, id);
      if (ydyHdrOn == null) {
        break missingId;
      }

      id = R.id.ydy_ok;
      ImageView ydyOk = ViewBindings.findChildViewById(rootView, id);
      if (ydyOk == null) {
        break missingId;
      }

      id = R.id.ydy_play_video;
      ImageView ydyPlayVideo = ViewBindings.findChildViewById(rootView, id);
      if (ydyPlayVideo == null) {
        break missingId;
      }

      id = R.id.ydy_preview;
      FrameLayout ydyPreview = ViewBindings.findChildViewById(rootView, id);
      if (ydyPreview == null) {
        break missingId;
      }

      id = R.id.ydy_preview_picture;
      ImageView ydyPreviewPicture = ViewBindings.findChildViewById(rootView, id);
      if (ydyPreviewPicture == null) {
        break missingId;
      }

      id = R.id.ydy_preview_video;
      VideoView ydyPreviewVideo = ViewBindings.findChildViewById(rootView, id);
      if (ydyPreviewVideo == null) {
        break missingId;
      }

      id = R.id.ydy_take;
      ImageView ydyTake = ViewBindings.findChildViewById(rootView, id);
      if (ydyTake == null) {
        break missingId;
      }

      id = R.id.ydy_undo;
      ImageView ydyUndo = ViewBindings.findChildViewById(rootView, id);
      if (ydyUndo == null) {
        break missingId;
      }

      id = R.id.ydy_wb;
      ImageView ydyWb = ViewBindings.findChildViewById(rootView, id);
      if (ydyWb == null) {
        break missingId;
      }

      id = R.id.ydy_wb_auto;
      ImageView ydyWbAuto = ViewBindings.findChildViewById(rootView, id);
      if (ydyWbAuto == null) {
        break missingId;
      }

      id = R.id.ydy_wb_bar;
      LinearLayout ydyWbBar = ViewBindings.findChildViewById(rootView, id);
      if (ydyWbBar == null) {
        break missingId;
      }

      id = R.id.ydy_wb_cloudy;
      ImageView ydyWbCloudy = ViewBindings.findChildViewById(rootView, id);
      if (ydyWbCloudy == null) {
        break missingId;
      }

      id = R.id.ydy_wb_incandescent;
      ImageView ydyWbIncandescent = ViewBindings.findChildViewById(rootView, id);
      if (ydyWbIncandescent == null) {
        break missingId;
      }

      id = R.id.ydy_wb_iridescent;
      ImageView ydyWbIridescent = ViewBindings.findChildViewById(rootView, id);
      if (ydyWbIridescent == null) {
        break missingId;
      }

      id = R.id.ydy_wb_sunny;
      ImageView ydyWbSunny = ViewBindings.findChildViewById(rootView, id);
      if (ydyWbSunny == null) {
        break missingId;
      }

      // Reached only when all twenty-eight lookups succeeded. The cast requires the root itself to
      // be a FrameLayout, so any other root throws ClassCastException even when every child was
      // found.
      return new YdyMediaActivityCameraBinding((FrameLayout) rootView, ydyCamera, ydyCameraControl,
          ydyCancel, ydyFlash, ydyFlashAuto, ydyFlashBar, ydyFlashOff, ydyFlashOn, ydyFlashTorch,
          ydyFlipCamera, ydyHdr, ydyHdrBar, ydyHdrOff, ydyHdrOn, ydyOk, ydyPlayVideo, ydyPreview,
          ydyPreviewPicture, ydyPreviewVideo, ydyTake, ydyUndo, ydyWb, ydyWbAuto, ydyWbBar,
          ydyWbCloudy, ydyWbIncandescent, ydyWbIridescent, ydyWbSunny);
    }
    // getResourceName gives the full name in package:type/entry form, such as the app's package
    // followed by :id/ydy_take when the take button is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is a NullPointerException carrying that name, and inflate passes it straight on
    // to its own caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
