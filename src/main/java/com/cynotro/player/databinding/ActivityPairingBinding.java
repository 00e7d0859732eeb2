/*
 * Wraps the activity_pairing layout, a LinearLayout holding a pair and an unpair button, two text
 * inputs, a progress bar and a status text. Callers get a binding either from an inflate overload,
 * which builds the tree and passes its root on, or by handing an existing root straight to bind.
 * bind checks for all six views in a fixed order and builds the binding only when each is present.
 * The returned fields are final, so the binding holds the same view objects for its whole life.
 */
package com.cynotro.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.player.R;

public final class ActivityPairingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPair;

  @NonNull
  public final Button btnUnpair;

  @NonNull
  public final EditText edtPairingCode;

  @NonNull
  public final EditText edtServerUrl;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView txtStatus;

  /**
   * Private so that a binding can only be built by bind, after every required view has been found.
   */
  private ActivityPairingBinding(@NonNull LinearLayout rootView, @NonNull Button btnPair,
      @NonNull Button btnUnpair, @NonNull EditText edtPairingCode, @NonNull EditText edtServerUrl,
      @NonNull ProgressBar progressBar, @NonNull TextView txtStatus) {
    this.rootView = rootView;
    this.btnPair = btnPair;
    this.btnUnpair = btnUnpair;
    this.edtPairingCode = edtPairingCode;
    this.edtServerUrl = edtServerUrl;
    this.progressBar = progressBar;
    this.txtStatus = txtStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPairingBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment, so the caller must add getRoot()
    // to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPairingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attach is false lets the root take layout params sized for that
    // container. This holds even when it is not added to it here.
    View root = inflater.inflate(R.layout.activity_pairing, parent, false);
    // Attaching after inflation rather than through the inflater keeps root pointing at the
    // layout's own top view, which bind requires.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPairingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the first missing view.
    int id;
    missingId: {
      id = R.id.btn_pair;
      Button btnPair = ViewBindings.findChildViewById(rootView, id);
      if (btnPair == null) {
        break missingId;
      }

      id = R.id.btn_unpair;
      Button btnUnpair = ViewBindings.findChildViewById(rootView, id);
      if (btnUnpair == null) {
        break missingId;
      }

      id = R.id.edt_pairing_code;
      EditText edtPairingCode = ViewBindings.findChildViewById(rootView, id);
      if (edtPairingCode == null) {
        break missingId;
      }

      id = R.id.edt_server_url;
      EditText edtServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (edtServerUrl == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.txt_status;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a LinearLayout, matching the type getRoot
      // declares.
      return new ActivityPairingBinding((LinearLayout) rootView, btnPair, btnUnpair,
          edtPairingCode, edtServerUrl, progressBar, txtStatus);
    }
    // id holds the first view in the lookup order that was missing. If both edt_pairing_code and
    // progress_bar were absent, only edt_pairing_code would be named.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException so a layout missing a required view fails at bind time rather
    // than later, when a field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
