/*
 * Binds the views of the activity_main layout to typed fields. The `inflate` methods build the
 * view tree and hand its root to `bind`. `bind` looks up each required child by resource id and
 * builds the binding only when every lookup succeeds. If any lookup fails, it throws and names the
 * missing id. The private `rootView` and the public `root` field hold the same FrameLayout.
 */
package com.velnelio.screenstore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnelio.screenstore.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView brandTitle;

  @NonNull
  public final TextView deviceCode;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView mediaHint;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final FrameLayout root;

  @NonNull
  public final LinearLayout setupPanel;

  @NonNull
  public final TextView sleepOverlay;

  @NonNull
  public final TextView waitingText;

  /**
   * Private, so `bind` is the only caller. That means every field has already been checked as
   * non-null by the time this runs.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull TextView brandTitle,
      @NonNull TextView deviceCode, @NonNull ImageView imageView, @NonNull TextView mediaHint,
      @NonNull PlayerView playerView, @NonNull FrameLayout root, @NonNull LinearLayout setupPanel,
      @NonNull TextView sleepOverlay, @NonNull TextView waitingText) {
    this.rootView = rootView;
    this.brandTitle = brandTitle;
    this.deviceCode = deviceCode;
    this.imageView = imageView;
    this.mediaHint = mediaHint;
    this.playerView = playerView;
    this.root = root;
    this.setupPanel = setupPanel;
    this.sleepOverlay = sleepOverlay;
    this.waitingText = waitingText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the inflated tree is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes `inflate` return the layout's own root rather than the parent. Attaching
    // is then done explicitly, so `bind` always receives the layout root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    // Any break jumps past the return to the throw below, with `id` still holding the lookup that
    // failed. For example, if `brandTitle` and `deviceCode` are found but `imageView` is not, `id`
    // equals `R.id.imageView` and the message names that resource.
    missingId: {
      id = R.id.brandTitle;
      TextView brandTitle = ViewBindings.findChildViewById(rootView, id);
      if (brandTitle == null) {
        break missingId;
      }

      id = R.id.deviceCode;
      TextView deviceCode = ViewBindings.findChildViewById(rootView, id);
      if (deviceCode == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.mediaHint;
      TextView mediaHint = ViewBindings.findChildViewById(rootView, id);
      if (mediaHint == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      // The root is not searched for by id; the given view is cast. A layout whose root is not a
      // FrameLayout fails here with a ClassCastException.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.setupPanel;
      LinearLayout setupPanel = ViewBindings.findChildViewById(rootView, id);
      if (setupPanel == null) {
        break missingId;
      }

      id = R.id.sleepOverlay;
      TextView sleepOverlay = ViewBindings.findChildViewById(rootView, id);
      if (sleepOverlay == null) {
        break missingId;
      }

      id = R.id.waitingText;
      TextView waitingText = ViewBindings.findChildViewById(rootView, id);
      if (waitingText == null) {
        break missingId;
      }

      // The same root object is passed twice, filling both `rootView` and the public `root` field.
      return new ActivityMainBinding(root, brandTitle, deviceCode, imageView,
          mediaHint, playerView, root, setupPanel, sleepOverlay, waitingText);
    }
    // The missing id is turned into its full resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
