/*
 * Wraps the activity_main layout in typed fields. Either inflate overload builds the view tree and
 * passes its root to bind, which finds the pairing button and the three status text views by id
 * and returns a binding holding them, so callers need no further lookups. getRoot returns the
 * LinearLayout root for the caller to show.
 */
package com.cynotro.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.player.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPairIde;

  @NonNull
  public final TextView txtPairingStatus;

  @NonNull
  public final TextView txtRecent;

  @NonNull
  public final TextView txtStatus;

  /**
   * Private so that instances come only from bind, which has already checked that every view
   * exists.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnPairIde,
      @NonNull TextView txtPairingStatus, @NonNull TextView txtRecent,
      @NonNull TextView txtStatus) {
    this.rootView = rootView;
    this.btnPairIde = btnPairIde;
    this.txtPairingStatus = txtPairingStatus;
    this.txtRecent = txtRecent;
    this.txtStatus = txtStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root gets no layout params from a container and stays detached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can build layout params for the root. Attaching is
    // left false and done by hand below, so bind always gets the layout's own root rather than the
    // parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the first missing view.
    int id;
    missingId: {
      id = R.id.btn_pair_ide;
      Button btnPairIde = ViewBindings.findChildViewById(rootView, id);
      if (btnPairIde == null) {
        break missingId;
      }

      id = R.id.txt_pairing_status;
      TextView txtPairingStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtPairingStatus == null) {
        break missingId;
      }

      id = R.id.txt_recent;
      TextView txtRecent = ViewBindings.findChildViewById(rootView, id);
      if (txtRecent == null) {
        break missingId;
      }

      id = R.id.txt_status;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a LinearLayout; any other root type makes
      // this line throw ClassCastException.
      return new ActivityMainBinding((LinearLayout) rootView, btnPairIde, txtPairingStatus,
          txtRecent, txtStatus);
    }
    // Reached only through a break, so id still holds the lookup that returned null.
    // getResourceName turns it into a readable name in package:id/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
