/*
 * Wraps the activity_plugin_runner layout, whose root is a FrameLayout. It holds a WebView, two
 * LinearLayout containers, a progress bar, two text views and close and retry buttons. The inflate
 * overloads build the tree and pass its root to bind. bind looks up all eight views in a fixed
 * order and returns a binding only when every one exists; otherwise it throws naming the first
 * missing id. All fields are final and set once in the private constructor, so a binding keeps the
 * views it was built with.
 */
package com.cynotro.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.player.R;

/**
 * The root differs from the other bindings here: getRoot returns a FrameLayout, so the layout's
 * top element must be a FrameLayout.
 */
public final class ActivityPluginRunnerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button runnerBtnClose;

  @NonNull
  public final Button runnerBtnRetry;

  @NonNull
  public final LinearLayout runnerError;

  @NonNull
  public final TextView runnerErrorText;

  @NonNull
  public final LinearLayout runnerLoading;

  @NonNull
  public final ProgressBar runnerProgress;

  @NonNull
  public final TextView runnerStatus;

  @NonNull
  public final WebView runnerWebview;

  private ActivityPluginRunnerBinding(@NonNull FrameLayout rootView,
      @NonNull Button runnerBtnClose, @NonNull Button runnerBtnRetry,
      @NonNull LinearLayout runnerError, @NonNull TextView runnerErrorText,
      @NonNull LinearLayout runnerLoading, @NonNull ProgressBar runnerProgress,
      @NonNull TextView runnerStatus, @NonNull WebView runnerWebview) {
    this.rootView = rootView;
    this.runnerBtnClose = runnerBtnClose;
    this.runnerBtnRetry = runnerBtnRetry;
    this.runnerError = runnerError;
    this.runnerErrorText = runnerErrorText;
    this.runnerLoading = runnerLoading;
    this.runnerProgress = runnerProgress;
    this.runnerStatus = runnerStatus;
    this.runnerWebview = runnerWebview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPluginRunnerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent; the caller decides where the returned root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPluginRunnerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout's root, not the parent, which is what bind
    // and the FrameLayout cast expect. Any attaching happens just below.
    View root = inflater.inflate(R.layout.activity_plugin_runner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPluginRunnerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the first missing view.
    int id;
    missingId: {
      id = R.id.runner_btn_close;
      Button runnerBtnClose = ViewBindings.findChildViewById(rootView, id);
      if (runnerBtnClose == null) {
        break missingId;
      }

      id = R.id.runner_btn_retry;
      Button runnerBtnRetry = ViewBindings.findChildViewById(rootView, id);
      if (runnerBtnRetry == null) {
        break missingId;
      }

      id = R.id.runner_error;
      // runnerError and runnerLoading are bound as LinearLayout, so the elements with these ids
      // must be LinearLayouts or a subclass. The same holds for each typed lookup.
      LinearLayout runnerError = ViewBindings.findChildViewById(rootView, id);
      if (runnerError == null) {
        break missingId;
      }

      id = R.id.runner_error_text;
      TextView runnerErrorText = ViewBindings.findChildViewById(rootView, id);
      if (runnerErrorText == null) {
        break missingId;
      }

      id = R.id.runner_loading;
      LinearLayout runnerLoading = ViewBindings.findChildViewById(rootView, id);
      if (runnerLoading == null) {
        break missingId;
      }

      id = R.id.runner_progress;
      ProgressBar runnerProgress = ViewBindings.findChildViewById(rootView, id);
      if (runnerProgress == null) {
        break missingId;
      }

      id = R.id.runner_status;
      TextView runnerStatus = ViewBindings.findChildViewById(rootView, id);
      if (runnerStatus == null) {
        break missingId;
      }

      id = R.id.runner_webview;
      // Last lookup. If only runner_webview were absent, the first seven lookups pass and the
      // exception names runner_webview.
      WebView runnerWebview = ViewBindings.findChildViewById(rootView, id);
      if (runnerWebview == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout; a different root type throws
      // ClassCastException here, after all eight lookups have succeeded.
      return new ActivityPluginRunnerBinding((FrameLayout) rootView, runnerBtnClose, runnerBtnRetry,
          runnerError, runnerErrorText, runnerLoading, runnerProgress, runnerStatus, runnerWebview);
    }
    // Reached only by a break from the block above, with id still set to the lookup that came back
    // null. getResourceName turns that numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
