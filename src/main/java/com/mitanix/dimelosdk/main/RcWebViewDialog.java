/*
 * Shows a web page in a full-width dialog fragment pinned to the bottom of the screen, with a
 * toolbar holding back and forward buttons, a title, a close button and progress indicators, all
 * styled from a Customization object. showDialog stores the customization, cancel callback and
 * animation flag, then shows the fragment. onCreateDialog inflates the layout, and
 * configureDialogWebView binds it. The instance is retained across configuration changes, so its
 * single WebView is moved to each new activity and container rather than rebuilt. While the dialog
 * is resumed, a connectivity receiver reloads the URL once the network returns after a failed or
 * skipped load, and page scripts can close the dialog or set its title through a JavaScript
 * bridge.
 */
package com.mitanix.dimelosdk.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.utilities.DMXUtils;

public class RcWebViewDialog extends AppCompatDialogFragment implements ConnectionChangeReceiver.NetworkRestoredListener {

    private WebView webView;
    /**
     * Window height handed to setLayout; read from the "contentViewHeight" argument (0 if absent)
     * and replaced through setContentViewHeight.
     */
    private int contentViewHeight;
    private AppCompatTextView titleTextView;
    private ProgressBar progressSpinner;
    private ProgressBar progressBar;
    private String currentTitle;
    /**
     * Chooses between the animated and non-animated dialog theme; saved and restored through the
     * bundle.
     */
    private boolean isAnimated;
    /**
     * Last page progress, from 0 to 100; a value of 100 hides the progress bar when the view is
     * rebuilt.
     */
    private int progress;
    private AppCompatImageView previousImageView;
    private AppCompatImageView forwardImageView;
    private CancelCallback cancelCallback;
    private RcFragment.Customization mCustomization;
    private ConnectionChangeReceiver connectionChangeReceiver;
    private String url;
    /**
     * Set when the load was skipped for lack of a connection or an error was reported;
     * onNetworkRestored clears it after reloading.
     */
    private boolean webViewErrorLoading;
    private RelativeLayout webViewContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills url and contentViewHeight from the arguments, and title, url, animation flag and
        // progress from saved state when there is one.
        initFromBundle(savedInstanceState);
        // Made anew by the system after the app's process was killed, so showDialog never ran: the
        // look is built as the screens build theirs, and a cancel has no one left to tell.
        if (mCustomization == null) {
            mCustomization = new RcFragment.Customization(null);
            mCustomization.init(getActivity(), getResources());
            Mitanix.getInstancePrivate(getActivity()).setupActivityAppearance(mCustomization);
            cancelCallback = () -> { };
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        initFromBundle(savedInstanceState);
        // isAnimated has already been read back from saved state here, so a recreated dialog keeps
        // the theme it was shown with.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), isAnimated ? R.style.RcWebViewDialogWithAnimationTheme : R.style.RcWebViewDialogWithoutAnimationTheme);
        @SuppressLint("InflateParams") View view = getActivity().getLayoutInflater().inflate(R.layout.rc_web_view_dialog_fragment, null);
        configureDialogWebView(view);
        builder.setView(view);

        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window is sized to full width by contentViewHeight and anchored at the bottom;
        // changeDialogHeight repeats this in onResume so a later height takes effect.
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                contentViewHeight
        );
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Retaining the instance keeps webView and the other fields across rotation, which is why
        // configureDialogWebView reuses an existing WebView.
        setRetainInstance(true);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Shown as a dialog, the content was set in onCreateDialog; embedded as a plain fragment,
        // the layout is inflated and bound here instead.
        if (getShowsDialog()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.rc_web_view_dialog_fragment, null, false);
            configureDialogWebView(view);
            return view;
        }
    }

    @Override
    public void onDestroyView() {
        // Without clearing the dismiss message, destroying the view of a retained dialog during
        // rotation would also dismiss the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        // Close, a page's close() and a cancel tell the callback themselves before the dialog is
        // removed; here it is told only when the screen goes away, not when a configuration
        // change brings the retained dialog back.
        if (cancelCallback != null && !isRemoving() && !getActivity().isChangingConfigurations()) {
            cancelCallback.onCancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A retained instance is destroyed only once it is gone for good, and its page with it.
        webViewContainer.removeView(webView);
        webView.destroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Frees the WebView from its old container, so the next configureDialogWebView can add it
        // to a new one; addView refuses a view that still has a parent.
        if (webView.getParent() instanceof ViewGroup) {
            webViewContainer.removeView(webView);
        }
    }

    @Override
    public void onNetworkRestored() {
        // Reloads only after a failed or skipped load; clearing the flag keeps later network
        // changes from reloading again.
        if (webViewErrorLoading) {
            webView.loadUrl(url);
            webViewErrorLoading = false;
        }
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume; unregisterNetworkChanges swallows the exception
        // for a receiver that is not registered.
        if (getActivity() != null) {
            unregisterNetworkChanges();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies contentViewHeight, which may have changed while the dialog was paused.
        changeDialogHeight();

        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) { //The system handles KeyEvent.ACTION_DOWN before KeyEvent.ACTION_UP, to avoid double back press (KeyEvent.ACTION_DOWN KeyEvent.ACTION_UP)
                    if (webView.canGoBack()) {// handle the back-press BUT NOT dismiss dialog
                        webView.goBack();
                        return true; // disable the dialog being dismiss
                    } else if (isCancelable()) { // Back to app
                        dismiss();
                    }
                }
            }
            return false; // allows the dialog to be dismiss
        });

        // showDialog set cancelCallback, or onCreate when the system made the dialog anew. A
        // retained instance keeps it.
        getDialog().setOnCancelListener(dialog -> cancelCallback.onCancel());
        // A fresh receiver is made on each resume and registered with this dialog as its listener.
        if(getActivity() != null) {
            connectionChangeReceiver = new ConnectionChangeReceiver();
            registerNetworkBroadcast();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in initFromBundle.
        outState.putString("currentTitle", currentTitle);
        outState.putString("url", url);
        outState.putBoolean("isAnimated", isAnimated);
        outState.putInt("progress", progress);
    }

    /**
     * Must be called while the dialog exists, since changeDialogHeight reaches the window through
     * getDialog().
     */
    void setContentViewHeight(int height) {
        contentViewHeight = height;
        changeDialogHeight();
    }

    /**
     * displayed must not be null; "full" makes the dialog non-cancelable, so back with no page
     * history does nothing and there is no cancel on an outside touch, while any other value, such
     * as "half", leaves it cancelable.
     */
    void showDialog(RcFragment.Customization customization, FragmentManager manager, boolean animated, String displayed, String tag, CancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
        this.mCustomization = customization;
        this.isAnimated = animated;
        // The style is set before show so that it applies when the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, isAnimated ? R.style.RcWebViewDialogWithAnimationTheme : R.style.RcWebViewDialogWithoutAnimationTheme);
        setCancelable(!displayed.equals("full"));
        show(manager, "rc_web_view_dialog");
    }

    //region Private
    private void changeDialogHeight() {
        getDialog().getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                contentViewHeight
        );
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Binds toolbar views, applies the customization and attaches the WebView; this runs for each
     * newly inflated layout, including after rotation, while the WebView itself is created only
     * once.
     */
    private void configureDialogWebView(View view) {
        // Held so the close-button listener can reach the callback and dismiss.
        final RcWebViewDialog dialog = this;

        View rootView = view.findViewById(R.id.root);
        Toolbar header = view.findViewById(R.id.header_toolbar);
        AppCompatImageView closeImageView = view.findViewById(R.id.close_image_view);
        View closeView = view.findViewById(R.id.close_view);
        previousImageView = view.findViewById(R.id.back);
        forwardImageView = view.findViewById(R.id.forward);
        titleTextView = view.findViewById(R.id.title_text_view);
        progressSpinner = view.findViewById(R.id.progress_spinner);
        progressBar = view.findViewById(R.id.progress_bar);
        webViewContainer = view.findViewById(R.id.webView_container);

        previousImageView.setOnClickListener(view1 -> {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        });
        forwardImageView.setOnClickListener(view1 -> {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        });

        // Icon resource ids come from the customization; an id that cannot be found falls back to
        // the bundled drawable.
        try {
            forwardImageView.setImageResource(mCustomization.webViewNextButtonIcon);
        } catch (Resources.NotFoundException ex) {
            forwardImageView.setImageResource(R.drawable.rc_forward);
        }
        try {
            previousImageView.setImageResource(mCustomization.webViewPreviousButtonIcon);
        } catch (Resources.NotFoundException ex) {
            previousImageView.setImageResource(R.drawable.rc_back);
        }

        rootView.setBackgroundColor(mCustomization.webViewBodyBackgroundColor);
        header.setBackgroundColor(mCustomization.webViewHeaderBackgroundColor);
        // The typeface is replaced only when one is configured and differs from the current one.
        if (mCustomization.webViewTitleFont != null && titleTextView.getTypeface() != mCustomization.webViewTitleFont) {
            titleTextView.setTypeface(mCustomization.webViewTitleFont);
        }
        // Size is given in pixels, not scaled units.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.webViewTitleTextSize);
        titleTextView.setTextColor(mCustomization.webViewTitleTextColor);
        titleTextView.setText(currentTitle);

        // From Android Q on, the compat blend-mode filter is used, and earlier releases use the
        // PorterDuff overload; in both cases the progress drawable must be a LayerDrawable with at
        // least three layers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            progressSpinner.getIndeterminateDrawable().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(mCustomization.webViewProgressBarColor, BlendModeCompat.SRC_IN));
            ((LayerDrawable) progressBar.getProgressDrawable()).getDrawable(2).setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(mCustomization.webViewProgressBarColor, BlendModeCompat.SRC_IN));
        } else {
            progressSpinner.getIndeterminateDrawable().setColorFilter(mCustomization.webViewProgressBarColor, PorterDuff.Mode.SRC_IN);
            ((LayerDrawable) progressBar.getProgressDrawable()).getDrawable(2).setColorFilter(mCustomization.webViewProgressBarColor, PorterDuff.Mode.SRC_IN);
        }
        // The spinner shows only when there is no connection while binding; the first progress
        // callback hides it.
        progressSpinner.setVisibility(DMXUtils.checkConnection(getActivity()) ? View.GONE : View.VISIBLE);
        // Restored progress drives the bar: for example, 100 hides it, while 40 shows it at 40.
        progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
        progressBar.setProgress(progress);
        try {
            closeImageView.setImageResource(mCustomization.webViewCloseButtonIcon);
        } catch (Resources.NotFoundException ex) {
            closeImageView.setImageResource(R.drawable.rc_close_web_view);
        }
        ImageViewCompat.setImageTintList(closeImageView, ColorStateList.valueOf(mCustomization.webViewCloseButtonIconColor));
        // The callback is told before dismiss, so onDestroyView, which sees isRemoving(), does not
        // report a second cancel.
        closeView.setOnClickListener(view1 -> {
            dialog.cancelCallback.onCancel();
            dialog.dismiss();
        });

        // The WebView is created once per instance. Later calls only move it to the current
        // activity, reattach it and reapply settings.
        if (webView == null) {
            // Acts as a text editor and keeps focus so page inputs can bring up the keyboard
            webView = new WebView(new MutableContextWrapper(getActivity())) {
                @Override
                public boolean onCheckIsTextEditor() {
                    return true;
                }

                @Override
                protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
                    super.onFocusChanged(true, direction, previouslyFocusedRect);
                }
            };
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            webView.requestFocus(View.FOCUS_DOWN);
            // Offline at creation, nothing loads; the flag lets onNetworkRestored load the URL
            // later.
            if (DMXUtils.checkConnection(getActivity())) {
                webView.loadUrl(url);
            } else {
                webViewErrorLoading = true;
            }
        } else {
            // The reused WebView moves to the current activity, so the one before can be let go.
            ((MutableContextWrapper) webView.getContext()).setBaseContext(getActivity());
        }
        // Settings, bridge and clients are reapplied on each bind, so they refer to this
        // instance's current views; JavaScript must be on for the bridge to work.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Page scripts reach close and setTitle under this name.
        webView.addJavascriptInterface(new WebViewJavascriptInterface(), "EMWebviewMessageHandler");
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new WebViewClient() {
            // Logs the failure and marks the load as failed, so the next restored connection
            // reloads the URL.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                DimeLog.d("Error", description + " errorCode: " + errorCode + " failingUrl: " + failingUrl);
                webViewErrorLoading = true;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Newer WebViews report errors here; forwarding to the older callback keeps one
                // path for setting the flag.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Stored so onSaveInstanceState and a rebuilt view show the same progress.
                RcWebViewDialog.this.progress = progress;
                progressSpinner.setVisibility(View.GONE);
                progressBar.setProgress(progress);
                progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
                // History can change as pages load, so the buttons are refreshed on every progress
                // step.
                refreshPreviousAndForwardButtons();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Empty titles are ignored so the previous title stays shown.
                if (TextUtils.isEmpty(title)) {
                    return;
                }
                currentTitle = title;
                titleTextView.setText(title);
            }
        });

        // The WebView must have no parent here; onDetach detaches it from the old container before
        // rotation.
        webViewContainer.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A reused WebView already has history, so the buttons are set right away rather than
        // waiting for progress.
        refreshPreviousAndForwardButtons();
    }

    /**
     * Arguments are read first, and saved state then overrides url; with no saved state only the
     * arguments apply, leaving title, animation flag and progress as they are.
     */
    private void initFromBundle(Bundle savedInstanceState) {
        if (getArguments() != null) {
            url = getArguments().getString("url");
            contentViewHeight = getArguments().getInt("contentViewHeight");
        }
        if (savedInstanceState == null) {
            return;
        }
        currentTitle = savedInstanceState.getString("currentTitle");
        url = savedInstanceState.getString("url");
        isAnimated = savedInstanceState.getBoolean("isAnimated");
        progress = savedInstanceState.getInt("progress");
    }

    private void refreshPreviousAndForwardButtons() {
        // Each button is enabled and tinted with the enabled or disabled color, depending on
        // whether the WebView has history in that direction.
        previousImageView.setEnabled(webView.canGoBack());
        ImageViewCompat.setImageTintList(previousImageView, ColorStateList.valueOf(webView.canGoBack() ? mCustomization.webViewNextPreviousButtonIconEnabledColor : mCustomization.webViewNextPreviousButtonIconDisabledColor));
        forwardImageView.setEnabled(webView.canGoForward());
        ImageViewCompat.setImageTintList(forwardImageView, ColorStateList.valueOf(webView.canGoForward() ? mCustomization.webViewNextPreviousButtonIconEnabledColor : mCustomization.webViewNextPreviousButtonIconDisabledColor));
    }

    private void registerNetworkBroadcast() {
        // Listens for connectivity broadcasts; the receiver calls back onNetworkRestored through
        // the listener set next.
        getActivity().registerReceiver(connectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        connectionChangeReceiver.setNetworkRestoredListener(this);
    }

    private void unregisterNetworkChanges() {
        try {
            getActivity().unregisterReceiver(connectionChangeReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }
    //endregion

    //region Interface
    interface CancelCallback {
        /**
         * Told when the user or the page closes the dialog, or when the screen goes away with it.
         */
        void onCancel();
    }
    //endregion

    //region Inner classes
    private class WebViewJavascriptInterface {
        /**
         * Called from a WebView background thread, not the UI thread, so the dialog is closed on
         * the UI thread.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void close() {
            // The callback runs before dismiss, matching the close button's order.
            getActivity().runOnUiThread(() -> {
                cancelCallback.onCancel();
                dismiss();
            });
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setTitle(final String title) {
            // Checked on the bridge thread, so empty or unchanged titles skip the UI post;
            // currentTitle is written only on the UI thread.
            if (TextUtils.isEmpty(title) || title.equals(currentTitle)) {
                return;
            }

            getActivity().runOnUiThread(() -> {
                currentTitle = title;
                titleTextView.setText(title);
            });
        }
    }
    //endregion
}
