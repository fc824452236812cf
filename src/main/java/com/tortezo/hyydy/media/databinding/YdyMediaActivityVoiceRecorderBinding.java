/*
 * Binds the voice recorder layout's five child views to typed fields. inflate builds the layout
 * and passes its root to bind, which finds the children in a fixed order and only then calls the
 * private constructor. A missing child makes bind throw rather than return a partial binding.
 */
package com.tortezo.hyydy.media.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortezo.hyydy.media.R;

/**
 * Holds the views of ydy_media_activity_voice_recorder: the record time, the mic icon and the ok,
 * undo and cancel buttons.
 */
public final class YdyMediaActivityVoiceRecorderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ydyCancel;

  @NonNull
  public final ImageView ydyIconMic;

  @NonNull
  public final ImageView ydyOk;

  @NonNull
  public final TextView ydyRecordTime;

  @NonNull
  public final ImageView ydyUndo;

  /**
   * Only bind calls this, and only after each lookup returned a non-null view.
   */
  private YdyMediaActivityVoiceRecorderBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView ydyCancel, @NonNull ImageView ydyIconMic, @NonNull ImageView ydyOk,
      @NonNull TextView ydyRecordTime, @NonNull ImageView ydyUndo) {
    this.rootView = rootView;
    this.ydyCancel = ydyCancel;
    this.ydyIconMic = ydyIconMic;
    this.ydyOk = ydyOk;
    this.ydyRecordTime = ydyRecordTime;
    this.ydyUndo = ydyUndo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static YdyMediaActivityVoiceRecorderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static YdyMediaActivityVoiceRecorderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached even when attachToParent is true, so bind gets the layout's root. The
    // parent only supplies LayoutParams, and attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.ydy_media_activity_voice_recorder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static YdyMediaActivityVoiceRecorderBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    // The lookup order fixes which id is reported: with both ydy_ok and ydy_undo missing, the
    // break happens at ydy_ok and the message names it.
    missingId: {
      id = R.id.ydy_cancel;
      ImageView ydyCancel = ViewBindings.findChildViewById(rootView, id);
      if (ydyCancel == null) {
        break missingId;
      }

      id = R.id.ydy_icon_mic;
      ImageView ydyIconMic = ViewBindings.findChildViewById(rootView, id);
      if (ydyIconMic == null) {
        break missingId;
      }

      id = R.id.ydy_ok;
      ImageView ydyOk = ViewBindings.findChildViewById(rootView, id);
      if (ydyOk == null) {
        break missingId;
      }

      id = R.id.ydy_record_time;
      TextView ydyRecordTime = ViewBindings.findChildViewById(rootView, id);
      if (ydyRecordTime == null) {
        break missingId;
      }

      id = R.id.ydy_undo;
      ImageView ydyUndo = ViewBindings.findChildViewById(rootView, id);
      if (ydyUndo == null) {
        break missingId;
      }

      // The root must itself be a FrameLayout, or this cast throws ClassCastException after every
      // child was found.
      return new YdyMediaActivityVoiceRecorderBinding((FrameLayout) rootView, ydyCancel, ydyIconMic,
          ydyOk, ydyRecordTime, ydyUndo);
    }
    // id is the id of the failed lookup, and getResourceName turns it into its package:id/name
    // form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
