/*
 * Gives typed access to the nine views of the form layout, whose root is a LinearLayout. Callers
 * either inflate R.layout.form, which then calls bind, or pass an existing view straight to bind.
 * bind looks up every child by ID, in field order. It builds the holder only when all nine are
 * present. Otherwise it throws NullPointerException naming the first absent ID, so a layout edit
 * that drops or renames one of these IDs fails at bind time rather than later.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class FormBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView account;

  @NonNull
  public final LinearLayout actionLl;

  @NonNull
  public final TextView actionTv;

  @NonNull
  public final TextView expireTimeTv;

  @NonNull
  public final TextView node;

  @NonNull
  public final TextView nodeNameTv;

  /**
   * An ImageSwitcher rather than a plain ImageView, so the layout's view under state_iv must be of
   * that type for the assignment in bind to succeed.
   */
  @NonNull
  public final ImageSwitcher stateIv;

  @NonNull
  public final TextView stateTv;

  @NonNull
  public final TextView versionTv;

  private FormBinding(@NonNull LinearLayout rootView, @NonNull TextView account,
      @NonNull LinearLayout actionLl, @NonNull TextView actionTv, @NonNull TextView expireTimeTv,
      @NonNull TextView node, @NonNull TextView nodeNameTv, @NonNull ImageSwitcher stateIv,
      @NonNull TextView stateTv, @NonNull TextView versionTv) {
    this.rootView = rootView;
    this.account = account;
    this.actionLl = actionLl;
    this.actionTv = actionTv;
    this.expireTimeTv = expireTimeTv;
    this.node = node;
    this.nodeNameTv = nodeNameTv;
    this.stateIv = stateIv;
    this.stateTv = stateTv;
    this.versionTv = versionTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always inflated unattached; the flag below decides whether it is added to the parent. A true
    // flag with a null parent throws at addView.
    View root = inflater.inflate(R.layout.form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Labeled block: a null lookup breaks out with id holding the failing ID. Each later
    // assignment to id overwrites it, so only the first missing view is reported, for example
    // account before version_tv.
    missingId: {
      id = R.id.account;
      TextView account = ViewBindings.findChildViewById(rootView, id);
      if (account == null) {
        break missingId;
      }

      id = R.id.action_ll;
      LinearLayout actionLl = ViewBindings.findChildViewById(rootView, id);
      if (actionLl == null) {
        break missingId;
      }

      id = R.id.action_tv;
      TextView actionTv = ViewBindings.findChildViewById(rootView, id);
      if (actionTv == null) {
        break missingId;
      }

      id = R.id.expire_time_tv;
      TextView expireTimeTv = ViewBindings.findChildViewById(rootView, id);
      if (expireTimeTv == null) {
        break missingId;
      }

      id = R.id.node;
      TextView node = ViewBindings.findChildViewById(rootView, id);
      if (node == null) {
        break missingId;
      }

      id = R.id.node_name_tv;
      TextView nodeNameTv = ViewBindings.findChildViewById(rootView, id);
      if (nodeNameTv == null) {
        break missingId;
      }

      id = R.id.state_iv;
      ImageSwitcher stateIv = ViewBindings.findChildViewById(rootView, id);
      if (stateIv == null) {
        break missingId;
      }

      id = R.id.state_tv;
      TextView stateTv = ViewBindings.findChildViewById(rootView, id);
      if (stateTv == null) {
        break missingId;
      }

      id = R.id.version_tv;
      TextView versionTv = ViewBindings.findChildViewById(rootView, id);
      if (versionTv == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new FormBinding((LinearLayout) rootView, account, actionLl, actionTv, expireTimeTv,
          node, nodeNameTv, stateIv, stateTv, versionTv);
    }
    // Resolves the numeric ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
