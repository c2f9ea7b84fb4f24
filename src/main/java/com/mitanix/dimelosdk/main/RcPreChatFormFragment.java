/*
 * Shows a web pre-chat form in a WebView and then swaps itself for a Chat fragment in the same
 * container. onCreate takes the shared Mitanix.MitanixInternal from a retained fragment and reads
 * the launch arguments. onViewCreated sets up customization and the WebView, which loads the form
 * URL from the source info or restores saved state, and then the toolbar. The page posts a JSON
 * message to submitPreChatForm, which stores the identity on the Mitanix singleton and calls
 * openChat on the UI thread. openChat builds a new thread and its argument bundle, then adds the
 * Chat and removes this fragment in one transaction. A 404 of the form page also leads to
 * openChat. Most setup runs only when threads are enabled.
 */
package com.mitanix.dimelosdk.main;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.Models.RcPreChatFormData;
import com.mitanix.dimelosdk.Models.RcPreChatFormMessage;
import com.mitanix.dimelosdk.Models.RcThread;
import com.mitanix.dimelosdk.helpers.RetainedFragment;
import com.mitanix.dimelosdk.utilities.DrawableGenerator;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pre-chat form screen: it holds the launch flags until openChat forwards them to the Chat
 * fragment that replaces it.
 */
public class RcPreChatFormFragment extends RcFragment {
    /**
     * Read from the "fromCreateThreadButton" argument in onCreate and copied unchanged into the
     * chat bundle.
     */
    private boolean fromCreateThreadButton;
    private Boolean isNewThread = false;
    private Boolean threadIsClosed = false;
    private Boolean fromThreadActivity = false;
    /**
     * Taken from the retained fragment in onCreate and set to null in onDestroy; the retained
     * fragment keeps its own reference.
     */
    private Mitanix.MitanixInternal mApiInstance;
    private Mitanix mitanix;
    private WebView rcWebView;
    private View root;
    private ThreadsListFragment mThreadsListFragment;
    /**
     * Set from arguments in onCreate, read again in onViewCreated when the toolbar is shown, and
     * forwarded to the chat.
     */
    private boolean backDisabled;
    private String threadUuid;
    private boolean isUserVisibleHint;
    private LinearLayout rootView;
    /**
     * Set through setToolbarVisibility or restored from saved state. It decides whether
     * onViewCreated configures the toolbar, and openChat may pass it on to the chat.
     */
    private boolean toolbarVisibility;
    private AppCompatImageView backButton;
    private AppCompatTextView titleView;
    private View backView;

    public RcPreChatFormFragment() {
        super();
    }

    /**
     * Back action for the toolbar's back view and title. If a fragment is registered under
     * "mitanix_activity_prechat_fragment", it runs remove/commit on that fragment; otherwise it
     * calls popBackStack on the fragment manager. Nothing happens once this fragment has no
     * activity.
     */
    private void backToAllChat() {
        if (getActivity() != null) {
            RcPreChatFormFragment rcPreChatFormFragment = (RcPreChatFormFragment) getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_prechat_fragment");
            if (rcPreChatFormFragment != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(rcPreChatFormFragment).commit();
            } else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Exposed to the page's JavaScript under the name "EMWebviewPreChatFormHandler"; the name is
     * set by addJavascriptInterface in onViewCreated. The page calls it on a WebView background
     * thread, so the chat is opened on the UI thread.
     */
    public class EMWebviewPreChatFormHandler {
        @JavascriptInterface
        public void submitPreChatForm(String preChatMessage) {
            try {
                Gson gson = new Gson();
                // Expected shape: {"type": ..., "data": {"identity": {...}, "message": {...}}}. A
                // missing key or malformed text throws JSONException, which is rethrown as a
                // RuntimeException.
                JSONObject jsonObject = new JSONObject(preChatMessage);
                String messageType = jsonObject.getString("type");
                // A "close" message skips identity handling and opens the chat with no message and
                // no categories.
                if (messageType.equals("close")) {
                    getActivity().runOnUiThread(() -> openChat(null, null));
                } else {
                    JSONObject messageData = jsonObject.getJSONObject("data");
                    RcPreChatFormData rcPreChatFormData = gson.fromJson(messageData.getJSONObject("identity").toString(), RcPreChatFormData.class);

                    // Each identity field that is null becomes "", so the singleton never receives
                    // a null for these fields.
                    mitanix.setFirstname(rcPreChatFormData.getFirstname() != null ? rcPreChatFormData.getFirstname() : "");
                    String user = "";
                    user += mitanix.getFirstname();
                    mitanix.setLastname(rcPreChatFormData.getLastname() != null ? rcPreChatFormData.getLastname() : "");
                    user += " ";
                    user += mitanix.getLastname();
                    user = user == null ? "" : user;
                    // userName is firstname + " " + lastname. For example, "Ana" with no lastname
                    // gives "Ana " with a trailing space, and an empty identity gives " ".
                    mitanix.setUserName(user);
                    mitanix.setCompany(rcPreChatFormData.getCompany() != null ? rcPreChatFormData.getCompany() : "");
                    mitanix.setEmail(rcPreChatFormData.getEmail() != null ? rcPreChatFormData.getEmail() : "");
                    mitanix.setHomePhone(rcPreChatFormData.getHomePhone() != null ? rcPreChatFormData.getHomePhone() : "");
                    mitanix.setMobilePhone(rcPreChatFormData.getMobilePhone() != null ? rcPreChatFormData.getMobilePhone() : "");

                    // The message body becomes the chat's first text, and edCategorizeWithIds
                    // becomes its category list.
                    RcPreChatFormMessage rcPreChatFormMessage = gson.fromJson(messageData.getJSONObject("message").toString(), RcPreChatFormMessage.class);

                    getActivity().runOnUiThread(() -> openChat(rcPreChatFormMessage.getBody(), rcPreChatFormMessage.getEdCategorizeWithIds()));
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * message is null when the form was closed or its page returned a 404. Needs a view attached
     * to a parent; if the parent container has no id, nothing is replaced and the form stays.
     */
    private void openChat(String message, List<String> edCategorizeWithIds) {
        int containerId = ((ViewGroup) getView().getParent()).getId();
        if (containerId == View.NO_ID) {
            return;
        }

        // Any Chat already registered under the tag that the new fragment will use goes through
        // remove/commit first.
        Chat rcFragment = (Chat) getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
        if (rcFragment != null)
            getActivity().getSupportFragmentManager().beginTransaction().remove(rcFragment).commit();

        Chat rcFragmentNew = Mitanix.getInstance().newChatFragment();
        // Every call makes a fresh random thread uuid. The cache for it is invalidated, and it is
        // set as the current thread on the Mitanix singleton.
        String generatedThreadUuid = UUID.randomUUID().toString();
        Bundle chatFragmentBundle = new Bundle();
        if (generatedThreadUuid != null && generatedThreadUuid.length() > 0) {
            chatFragmentBundle.putString("threadUuid", generatedThreadUuid);
        }
        mApiInstance.dataManager.invalidateCacheFileExceptLocalDraftAndWelcomeMessage(generatedThreadUuid);
        Mitanix.getInstance().setThreadUuid(generatedThreadUuid);
        chatFragmentBundle.putBoolean("isNewThread", true);

        // localUnreadCount is always sent as 0.
        int initialDisplayableUnreadCount = 0;
        int totalDisplayableUnreadCount = 0;
        // globalUnreadCount sums unreadCount over every cached thread; for example, threads with 2
        // and 3 unread give 5.
        for (RcThread rcThread : mApiInstance.dataManager.getThreadsList()) {
            totalDisplayableUnreadCount += rcThread.unreadCount;
        }
        chatFragmentBundle.putInt("localUnreadCount", initialDisplayableUnreadCount);
        chatFragmentBundle.putInt("globalUnreadCount", totalDisplayableUnreadCount);
        chatFragmentBundle.putBoolean("backDisabled", backDisabled);
        chatFragmentBundle.putBoolean("fromThreadActivity", fromThreadActivity);
        chatFragmentBundle.putBoolean("fromCreateThreadButton", fromCreateThreadButton);
        chatFragmentBundle.putBoolean("fromPreChatForm", true);
        // Put even when null, which happens on close or on a 404.
        chatFragmentBundle.putString("preChatFormMessage", message);
        if (edCategorizeWithIds != null)
            chatFragmentBundle.putStringArrayList("preChatFormCategories", new ArrayList<String>(edCategorizeWithIds));

        // "mitanix_toolbar_title" is an optional string resource. getIdentifier returns 0 when it
        // is absent, and then no "title" argument is set.
        int titleId = getResources().getIdentifier("mitanix_toolbar_title", "string", getActivity().getPackageName());
        if (titleId != 0) {
            chatFragmentBundle.putString("title", getString(titleId));
        }
        rcFragmentNew.setArguments(chatFragmentBundle);
        rcFragmentNew.setUserVisibleHint(isUserVisibleHint);
        // A submitted form opened outside the thread activity always shows the chat toolbar. A
        // close or a 404 (message null) passes on this fragment's own toolbarVisibility.
        if (message != null && !fromThreadActivity) {
            rcFragmentNew.setToolbarVisibility(true);
        } else {
            rcFragmentNew.setToolbarVisibility(toolbarVisibility);
        }
        // The new chat goes in under "mitanix_activity_chat_fragment", the tag looked up above.
        // This fragment goes through remove in the same transaction.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(containerId, rcFragmentNew, "mitanix_activity_chat_fragment");
        transaction.remove(this);
        transaction.commit();
        // "mitanix_toolbar_display_title" is an optional bool resource. When it exists and is
        // false, the action bar gets setDisplayShowTitleEnabled(false). Otherwise it gets
        // setDisplayShowTitleEnabled(true). Both only if there is an action bar.
        int displayTitleId = getResources()
                .getIdentifier("mitanix_toolbar_display_title", "bool", getActivity().getPackageName());
        if (displayTitleId != 0 && !getResources().getBoolean(displayTitleId)) {
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        } else if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // The new chat gets this fragment's customization values, so colors and fonts carry over
        // from the form.
        Customization customization = this.getCustomization();
        rcFragmentNew.getCustomization().setCustomization(customization);
    }

    /**
     * Mitanix.MitanixInternal is kept in a RetainedFragment tagged
     * "mitanix_threads_internal_retained_fragment". The holder is added through
     * commitAllowingStateLoss when missing and filled only when empty, so later instances reuse
     * the stored object. This needs an attached activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        RetainedFragment dataFragment = (RetainedFragment) fragmentManager.findFragmentByTag("mitanix_threads_internal_retained_fragment");
        if (dataFragment == null) {
            dataFragment = new RetainedFragment();
            fragmentManager.beginTransaction().add(dataFragment, "mitanix_threads_internal_retained_fragment").commitAllowingStateLoss();
        }

        if (dataFragment.getData() == null) {
            // Filled only on first use; later fragments read the same instance back from the
            // holder.
            dataFragment.setData(Mitanix.getInstancePrivate(activity).mMitanixInternal);
        }
        mApiInstance = (Mitanix.MitanixInternal) dataFragment.getData();
        mitanix = Mitanix.getInstance();

        // Without threads enabled, the arguments are ignored and every flag keeps its default of
        // false or null.
        if (Mitanix.getInstance().isThreadsEnabled()) {
            if (getArguments() != null) {
                threadUuid = getArguments().getString("threadUuid");
                threadIsClosed = getArguments().getBoolean("threadClosed");
                isNewThread = getArguments().getBoolean("isNewThread");
                fromThreadActivity = getArguments().getBoolean("fromThreadActivity");
                fromCreateThreadButton = getArguments().getBoolean("fromCreateThreadButton");
                isUserVisibleHint = getArguments().getBoolean("isUserVisibleHint");
                backDisabled = getArguments().getBoolean("backDisabled");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.rc_layout_pre_chat_form, container, false);
        return root;
    }

    @Override
    public void onDestroy() {
        // The listener's onClose runs on every destroy of this fragment, including after openChat
        // removes it.
        final Mitanix.MitanixListener mitanixListener = Mitanix.getInstance().getMitanixListener();
        if (mitanixListener != null) {
            mitanixListener.onClose(Mitanix.getInstance());
        }
        // Only this fragment's reference is dropped; the retained fragment still holds the shared
        // instance.
        mApiInstance = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // toolbarVisibility is saved next to the WebView state and read back in onViewCreated.
        // Without threads no WebView was made.
        if (rcWebView != null) {
            rcWebView.saveState(outState);
        }
        outState.putBoolean("toolbarVisibility", toolbarVisibility);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView is looked up in the activity, not in the inflated root, so the color below
        // paints the activity's pre-chat container.
        rootView = getActivity().findViewById(R.id.prechat_fragment_container);
        if (Mitanix.getInstance().isThreadsEnabled()) {
            // The first view gets a new Customization. A later view builds fresh defaults from
            // resources, merges them with the existing values, points the callback at updateView
            // again and applies the result. A backgroundColor of NO_COLOR skips painting.
            if (mCustomization == null) {
                mCustomization = new Customization(this::updateView);
                mCustomization.init(getContext(), getResources());
            } else {
                Customization newCustomization = new Customization(this::updateView);
                newCustomization.init(getContext(), getResources());
                newCustomization.setCustomization(mCustomization);
                mCustomization.setCustomization(newCustomization);
                mCustomization.setUpdate(this::updateView);
                mCustomization.apply();
            }
            if (mCustomization.backgroundColor != Customization.NO_COLOR){
                rootView.setBackgroundColor(mCustomization.backgroundColor);
            }
            if (rcWebView == null) {
                rcWebView = root.findViewById(R.id.preChatForm);
                // A transparent WebView lets the background color set behind it show through the
                // form page.
                rcWebView.setBackgroundColor(getResources().getColor(R.color.transparent));
                // JavaScript must be on so the page can call the handler registered below.
                rcWebView.getSettings().setJavaScriptEnabled(true); // Enable JavaScript
                // A 404 of the form page itself (not of an image or icon on it), whether reported
                // as an error code or as an HTTP status, skips the form and opens the chat with no
                // message.
                rcWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        if (errorCode == 404) {
                            openChat(null, null);
                        }
                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        if (request.isForMainFrame() && errorResponse.getStatusCode() == 404) {
                            openChat(null, null);
                        }
                        super.onReceivedHttpError(view, request, errorResponse);
                    }
                });
                // The same name is used for the JavaScript object and for the handler class; the
                // page calls submitPreChatForm on it.
                rcWebView.addJavascriptInterface(new EMWebviewPreChatFormHandler(), "EMWebviewPreChatFormHandler");
                // After recreation the WebView's saved history is restored instead of reloading
                // the form from the URL.
                if (savedInstanceState != null) {
                    rcWebView.restoreState(savedInstanceState);
                } else {
                    rcWebView.loadUrl(mApiInstance.dataManager.getSourceInfo().getPreChatFormUrl());
                }
            }

            // A saved value replaces whatever setToolbarVisibility set before recreation.
            if (savedInstanceState != null) {
                toolbarVisibility = savedInstanceState.getBoolean("toolbarVisibility");
            }

            // When false, the activity's toolbar views are left untouched.
            if (toolbarVisibility) {
                if (getActivity().findViewById(R.id.toolbar_fragment_prechat) != null) {
                    getActivity().findViewById(R.id.toolbar_fragment_prechat).setVisibility(this.toolbarVisibility ? View.VISIBLE : View.GONE);
                    getActivity().findViewById(R.id.toolbar_fragment_prechat).setBackgroundColor(mCustomization.fragmentHeaderColor);
                }
                View toolbar = null;
                // A custom pre-chat toolbar takes precedence over the default one; with neither
                // present, backButton, backView and titleView stay unset.
                if (getActivity().findViewById(R.id.rc_custom_toolbar_prechat) != null) {
                    toolbar = getActivity().findViewById(R.id.rc_custom_toolbar_prechat);
                } else if (getActivity().findViewById(R.id.toolbar_fragment_prechat) != null) {
                    toolbar = getActivity().findViewById(R.id.toolbar_fragment_prechat);
                }

                if (toolbar != null) {
                    toolbar.setVisibility(View.VISIBLE);
                    backButton = toolbar.findViewById(R.id.back_button);
                    backView = toolbar.findViewById(R.id.back_view);
                    titleView = toolbar.findViewById(R.id.title_text_view);
                }

                Bundle arguments = getArguments();

                // The toolbar title is styled only when the fragment was given arguments; it
                // always reads "back to all chats" rather than a thread name.
                if (arguments != null) {
                    backDisabled = arguments.getBoolean("backDisabled");
                    titleView.setText(getResources().getString(R.string.rc_back_to_all_chats));
                    if (mCustomization.backToAllChatsFont != null) {
                        // setTypeface is called only when the font actually differs from the
                        // current one.
                        if (titleView.getTypeface() != mCustomization.backToAllChatsFont) {
                            titleView.setTypeface(mCustomization.backToAllChatsFont);
                        }
                    }
                    // The customization size is in pixels, hence COMPLEX_UNIT_PX.
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.backToAllChatsTextSize);
                    titleView.setTextColor(mCustomization.navigationBarTitleColor);
                }
                if (backView != null) {
                    // Both the back area and the title run the same back action.
                    backView.setOnClickListener(v -> backToAllChat());
                }
                if (titleView != null) {
                    titleView.setOnClickListener(v -> backToAllChat());
                }
                // The back icon is tinted with the navigation bar's back-item color.
                backButton.setImageDrawable(
                        DrawableGenerator.getTintedDrawableWithColor(backButton.getContext(), mCustomization.backToAllChatsImage, getCustomization().navigationBarBackItemTintColor));

            }
        }
    }



    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The WebView state is restored again here, after onViewCreated, whenever a WebView
        // exists.
        if (rcWebView != null) {
            rcWebView.restoreState(savedInstanceState);
        }
    }

    public void setThreadsListFragment(ThreadsListFragment threadsListFragment) {
        mThreadsListFragment = threadsListFragment;
    }

    /**
     * Only takes effect if called before onViewCreated. The value also reaches the chat through
     * openChat when no message was submitted.
     */
    public void setToolbarVisibility(Boolean toolBarVisibility) {
        this.toolbarVisibility = toolBarVisibility;
    }

    /**
     * Repaint callback handed to Customization; a backgroundColor of NO_COLOR leaves root unpainted.
     */
    void updateView() {
        // Paints the inflated root, whereas onViewCreated paints the activity's rootView.
        if (mCustomization.backgroundColor != Customization.NO_COLOR){
            root.setBackgroundColor(mCustomization.backgroundColor);
        }
    }
}
