/*
 * Gives typed access to the views of the explorer layout, whose root is a FrameLayout. inflate
 * expands R.layout.explorer and passes the root to bind. bind looks up five required children by
 * ID and builds the holder. The root itself is exposed twice, through getRoot and through
 * contentView. A missing child makes bind throw NullPointerException naming the first ID that was
 * not found, in the lookup order below.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ExplorerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  /**
   * Not a separate child: bind fills this with the same root view that getRoot returns.
   */
  @NonNull
  public final FrameLayout contentView;

  @NonNull
  public final ImageView ivTopBg;

  @NonNull
  public final RelativeLayout rlContainer;

  @NonNull
  public final LinearLayout topbarContainer;

  @NonNull
  public final TextView tvUrl;

  private ExplorerBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container,
      @NonNull FrameLayout contentView, @NonNull ImageView ivTopBg,
      @NonNull RelativeLayout rlContainer, @NonNull LinearLayout topbarContainer,
      @NonNull TextView tvUrl) {
    this.rootView = rootView;
    this.container = container;
    this.contentView = contentView;
    this.ivTopBg = ivTopBg;
    this.rlContainer = rlContainer;
    this.topbarContainer = topbarContainer;
    this.tvUrl = tvUrl;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExplorerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExplorerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false so the parent only supplies layout params; attaching
    // happens explicitly below. A true flag with a null parent throws at addView.
    View root = inflater.inflate(R.layout.explorer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExplorerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Labeled block: a null lookup breaks out with id set to the failing ID, so there is a single
    // throw path below. Lookups run in order, so with both container and tv_url absent, container
    // is the one reported.
    missingId: {
      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // No lookup here: the content view is the root itself, so this step cannot fail. It does
      // rely on the root being a FrameLayout.
      FrameLayout contentView = (FrameLayout) rootView;

      id = R.id.iv_top_bg;
      ImageView ivTopBg = ViewBindings.findChildViewById(rootView, id);
      if (ivTopBg == null) {
        break missingId;
      }

      id = R.id.rl_container;
      RelativeLayout rlContainer = ViewBindings.findChildViewById(rootView, id);
      if (rlContainer == null) {
        break missingId;
      }

      id = R.id.topbar_container;
      LinearLayout topbarContainer = ViewBindings.findChildViewById(rootView, id);
      if (topbarContainer == null) {
        break missingId;
      }

      id = R.id.tv_url;
      TextView tvUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvUrl == null) {
        break missingId;
      }

      // rootView is cast again for the root field, so both root and contentView hold the same
      // object.
      return new ExplorerBinding((FrameLayout) rootView, container, contentView, ivTopBg,
          rlContainer, topbarContainer, tvUrl);
    }
    // Converts the numeric ID into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
