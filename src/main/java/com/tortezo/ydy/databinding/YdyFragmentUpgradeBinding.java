/*
 * Wraps the upgrade screen layout, whose ConstraintLayout root holds a banner image, the upgrade,
 * download-again and install-directly buttons, a progress bar, a nested ConstraintLayout named
 * ydyReinstall and three text views. Each child is resolved once in bind and stored in a final
 * field, so later code reaches the views without further lookups. inflate creates the tree from
 * R.layout.ydy_fragment_upgrade and passes it to bind; the binding keeps no other state, and
 * getRoot returns the same root that bind received.
 */
package com.tortezo.ydy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortezo.ydy.R;

public final class YdyFragmentUpgradeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageBanner;

  @NonNull
  public final Button ydyButtonUpgrade;

  @NonNull
  public final Button ydyDownloadAgain;

  @NonNull
  public final Button ydyInstallDirectly;

  @NonNull
  public final ProgressBar ydyProgressbar;

  /**
   * A layout container rather than a single widget; it is looked up by id like the others, and its
   * own children get no fields here.
   */
  @NonNull
  public final ConstraintLayout ydyReinstall;

  @NonNull
  public final TextView ydyTextDesc;

  @NonNull
  public final TextView ydyTextExisting;

  @NonNull
  public final TextView ydyTextVersion;

  private YdyFragmentUpgradeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imageBanner, @NonNull Button ydyButtonUpgrade,
      @NonNull Button ydyDownloadAgain, @NonNull Button ydyInstallDirectly,
      @NonNull ProgressBar ydyProgressbar, @NonNull ConstraintLayout ydyReinstall,
      @NonNull TextView ydyTextDesc, @NonNull TextView ydyTextExisting,
      @NonNull TextView ydyTextVersion) {
    this.rootView = rootView;
    this.imageBanner = imageBanner;
    this.ydyButtonUpgrade = ydyButtonUpgrade;
    this.ydyDownloadAgain = ydyDownloadAgain;
    this.ydyInstallDirectly = ydyInstallDirectly;
    this.ydyProgressbar = ydyProgressbar;
    this.ydyReinstall = ydyReinstall;
    this.ydyTextDesc = ydyTextDesc;
    this.ydyTextExisting = ydyTextExisting;
    this.ydyTextVersion = ydyTextVersion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static YdyFragmentUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static YdyFragmentUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can derive layout params for the root; attachToRoot
    // stays false so the root is added at most once, by the check below.
    View root = inflater.inflate(R.layout.ydy_fragment_upgrade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static YdyFragmentUpgradeBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    // Nine lookups run in field order from image_banner to ydy_text_version; the first null stops
    // the chain, so a tree missing both ydy_progressbar and ydy_text_desc reports only
    // ydy_progressbar.
    missingId: {
      id = R.id.image_banner;
      ImageView imageBanner = ViewBindings.findChildViewById(rootView, id);
      if (imageBanner == null) {
        break missingId;
      }

      id = R.id.ydy_button_upgrade;
      Button ydyButtonUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (ydyButtonUpgrade == null) {
        break missingId;
      }

      id = R.id.ydy_download_again;
      Button ydyDownloadAgain = ViewBindings.findChildViewById(rootView, id);
      if (ydyDownloadAgain == null) {
        break missingId;
      }

      id = R.id.ydy_install_directly;
      Button ydyInstallDirectly = ViewBindings.findChildViewById(rootView, id);
      if (ydyInstallDirectly == null) {
        break missingId;
      }

      id = R.id.ydy_progressbar;
      ProgressBar ydyProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (ydyProgressbar == null) {
        break missingId;
      }

      id = R.id.ydy_reinstall;
      ConstraintLayout ydyReinstall = ViewBindings.findChildViewById(rootView, id);
      if (ydyReinstall == null) {
        break missingId;
      }

      id = R.id.ydy_text_desc;
      TextView ydyTextDesc = ViewBindings.findChildViewById(rootView, id);
      if (ydyTextDesc == null) {
        break missingId;
      }

      id = R.id.ydy_text_existing;
      TextView ydyTextExisting = ViewBindings.findChildViewById(rootView, id);
      if (ydyTextExisting == null) {
        break missingId;
      }

      id = R.id.ydy_text_version;
      TextView ydyTextVersion = ViewBindings.findChildViewById(rootView, id);
      if (ydyTextVersion == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned a view; the root is cast, so a root that is
      // not a ConstraintLayout fails here with ClassCastException.
      return new YdyFragmentUpgradeBinding((ConstraintLayout) rootView, imageBanner,
          ydyButtonUpgrade, ydyDownloadAgain, ydyInstallDirectly, ydyProgressbar, ydyReinstall,
          ydyTextDesc, ydyTextExisting, ydyTextVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means callers of bind and inflate never receive a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
