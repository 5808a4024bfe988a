/*
 * Binds the views of the activity_fullscreen layout into one object: inflate builds the view tree
 * from that layout and hands it to bind, which looks up each required child by its resource ID and
 * stores it in a final field. If any child is missing, binding stops with a NullPointerException
 * naming that resource, so a caller gets either a fully populated binding or none. The root is a
 * ConstraintLayout and is exposed twice, through getRoot and through the container field.
 */
package com.capacitorjs.plugins.pushnotifications.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.capacitorjs.plugins.pushnotifications.R;

/**
 * Holds non-null references to the layout's views; instances come only from bind, since the
 * constructor is private and bind is its only caller.
 */
public final class ActivityFullscreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView callTitle;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageButton cutOffCall;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final ImageButton pickUpCall;

  @NonNull
  public final TextView textViewAppName;

  @NonNull
  public final TextView textViewClose;

  @NonNull
  public final TextView textViewSubmit;

  private ActivityFullscreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView callTitle, @NonNull ConstraintLayout container,
      @NonNull ImageButton cutOffCall, @NonNull ImageView imageView2,
      @NonNull ImageButton pickUpCall, @NonNull TextView textViewAppName,
      @NonNull TextView textViewClose, @NonNull TextView textViewSubmit) {
    this.rootView = rootView;
    this.callTitle = callTitle;
    this.container = container;
    this.cutOffCall = cutOffCall;
    this.imageView2 = imageView2;
    this.pickUpCall = pickUpCall;
    this.textViewAppName = textViewAppName;
    this.textViewClose = textViewClose;
    this.textViewSubmit = textViewSubmit;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFullscreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no parent layout params are applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFullscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching even when attachToParent is true, then adds the root by hand;
    // inflating with attach set would return the parent instead of the layout's own root, and bind
    // needs that root.
    View root = inflater.inflate(R.layout.activity_fullscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFullscreenBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so when a break leaves the labelled block the error
    // message names the view that was not found.
    int id;
    missingId: {
      id = R.id.callTitle;
      TextView callTitle = ViewBindings.findChildViewById(rootView, id);
      if (callTitle == null) {
        break missingId;
      }

      // The container field is the root view itself, cast rather than looked up; a root that is
      // not a ConstraintLayout fails here with ClassCastException, not with the missing-view
      // error.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.cutOffCall;
      ImageButton cutOffCall = ViewBindings.findChildViewById(rootView, id);
      if (cutOffCall == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.pickUpCall;
      ImageButton pickUpCall = ViewBindings.findChildViewById(rootView, id);
      if (pickUpCall == null) {
        break missingId;
      }

      id = R.id.textViewAppName;
      TextView textViewAppName = ViewBindings.findChildViewById(rootView, id);
      if (textViewAppName == null) {
        break missingId;
      }

      id = R.id.textViewClose;
      TextView textViewClose = ViewBindings.findChildViewById(rootView, id);
      if (textViewClose == null) {
        break missingId;
      }

      id = R.id.textViewSubmit;
      TextView textViewSubmit = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubmit == null) {
        break missingId;
      }

      return new ActivityFullscreenBinding((ConstraintLayout) rootView, callTitle, container,
          cutOffCall, imageView2, pickUpCall, textViewAppName, textViewClose, textViewSubmit);
    }
    // For example, if textViewClose is absent, id still holds R.id.textViewClose, and
    // getResourceName turns it into its full package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
