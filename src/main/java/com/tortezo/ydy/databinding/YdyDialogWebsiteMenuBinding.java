/*
 * Wraps the website menu dialog layout, a LinearLayout root with three required Buttons for
 * opening in a browser, reloading and sharing, each exposed as a public field. Construction always
 * goes through bind, which looks the buttons up in a fixed order and hands them to the private
 * constructor; inflate only supplies the view tree.
 */
package com.tortezo.ydy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortezo.ydy.R;

public final class YdyDialogWebsiteMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button ydyButtonOpenBrowser;

  @NonNull
  public final Button ydyButtonReload;

  @NonNull
  public final Button ydyButtonShare;

  private YdyDialogWebsiteMenuBinding(@NonNull LinearLayout rootView,
      @NonNull Button ydyButtonOpenBrowser, @NonNull Button ydyButtonReload,
      @NonNull Button ydyButtonShare) {
    this.rootView = rootView;
    this.ydyButtonOpenBrowser = ydyButtonOpenBrowser;
    this.ydyButtonReload = ydyButtonReload;
    this.ydyButtonShare = ydyButtonShare;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static YdyDialogWebsiteMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, which skips the addView call and
    // leaves the root detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static YdyDialogWebsiteMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.ydy_dialog_website_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static YdyDialogWebsiteMenuBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    // The labelled block replaces a chain of nested null checks: any break skips the return and
    // lands on the throw, with id still set to the button that was not found.
    missingId: {
      id = R.id.ydy_button_open_browser;
      Button ydyButtonOpenBrowser = ViewBindings.findChildViewById(rootView, id);
      if (ydyButtonOpenBrowser == null) {
        break missingId;
      }

      id = R.id.ydy_button_reload;
      Button ydyButtonReload = ViewBindings.findChildViewById(rootView, id);
      if (ydyButtonReload == null) {
        break missingId;
      }

      // Checked last, so if both the reload and share buttons were absent the message would name
      // reload, not share.
      id = R.id.ydy_button_share;
      Button ydyButtonShare = ViewBindings.findChildViewById(rootView, id);
      if (ydyButtonShare == null) {
        break missingId;
      }

      return new YdyDialogWebsiteMenuBinding((LinearLayout) rootView, ydyButtonOpenBrowser,
          ydyButtonReload, ydyButtonShare);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
