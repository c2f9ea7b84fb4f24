/*
 * Runs a chat screen as a fragment: it shows the dataManager messages in a RecyclerView, sends
 * typed text, quick replies, images, documents and video-call requests, and opens links in a web
 * view dialog. onCreate must first obtain mApiInstance from a retained fragment. onResume then
 * registers observers and fetches the newest or the missed messages. The fetch callbacks add or
 * drop the welcome, typing and closed-thread entries, set the input bar's visibility and restart
 * the polling delayer. Inserts and removals reach the adapter through
 * processOnItemRangeInserted/Removed and run(), which also marks messages read after a delay;
 * onPause stops polling and saves the draft and list position.
 */
package com.mitanix.dimelosdk.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mitanix.dimelosdk.Models.Attachment;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.Models.RCStructuredMessageContentItem;
import com.mitanix.dimelosdk.Models.RCStructuredMessageItem;
import com.mitanix.dimelosdk.Models.RcPreChatFormMessage;
import com.mitanix.dimelosdk.Models.SourceInfo;
import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.AnimationHelpers.MitanixChatAnimatorHelper;
import com.mitanix.dimelosdk.helpers.AttachmentData;
import com.mitanix.dimelosdk.helpers.BitmapHelper;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.FileCallable;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.helpers.RetainedFragment;
import com.mitanix.dimelosdk.helpers.attachments.AttachmentsState;
import com.mitanix.dimelosdk.utilities.CameraIntentHelper;
import com.mitanix.dimelosdk.utilities.DMXUtils;
import com.mitanix.dimelosdk.utilities.MitanixBinder;
import com.mitanix.dimelosdk.utilities.MitanixTaskDelayer;
import com.mitanix.dimelosdk.utilities.DrawableGenerator;
import com.mitanix.dimelosdk.utilities.RcResizeWithAnimation;
import com.mitanix.dimelosdk.utilities.ShareDocTask;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat View Fragment
 */
public class Chat extends RcFragment implements FileCallable {

    /**
     * Extra keys under which displayAttachementFullScreen passes the file name and the navigation
     * bar styling to AttachmentActivity, so any reader of those extras must use these same
     * strings.
     */
    public static final String FILE_NAME_ARG = "fileName";
    public static final String NAVIGATION_BAR_TITLE_FONT = "navigationBarTitleFont";
    public static final String NAVIGATION_BAR_TITLE_COLOR = "navigationBarTitleColor";
    public static final String NAVIGATION_BAR_ITEM_TINT_COLOR = "navigationBarItemTintColor";
    public static final String NAVIGATION_BAR_BACK_ITEM_TINT_COLOR = "navigationBackItemTintColor";
    /**
     * Page size for every fetch this fragment starts: newest, missed, older and between-timestamps
     * requests all ask for at most 20 messages.
     */
    private static final int MESSAGE_LIMIT = 20;
    /**
     * Key written into the shared message context JSON by setIdentityInitiatedThread; it is set to
     * true for the first message of a thread created from the create-thread button and removed
     * again afterwards.
     */
    private static final String IDENTITY_INITIATED_THREAD = "identity_initiated_thread";

    /**
     * Static, so it is shared by every Chat instance: it is built lazily when an attachment must
     * be downloaded, cancelled in onCompleted, and dismissed and nulled in onDestroyView.
     */
    private static ProgressDialog progressDialog;
    /**
     * Static reference used by refreshThreadsFragment when the chat was not opened from the thread
     * activity; it is set through setThreadsListFragment.
     */
    private static ThreadsListFragment mThreadsListFragment;
    /**
     * Static guard that lets displayAttachementFullScreen open only one viewer at a time; onResume
     * resets it to false when the user comes back.
     */
    private static Boolean attachmentViewOpened = false;
    /**
     * Obtained in onCreate from the retained fragment and set to null in onDestroy;
     * isChatDestroyed treats null as destroyed so late callbacks stop early.
     */
    Mitanix.MitanixInternal mApiInstance;
    /**
     * Package-visible flag set to true in onViewCreated when a saved scroll position was restored
     * into the layout manager.
     */
    boolean mKeepMessageListPosition;
    /**
     * Optional listener; when non-null it receives the thread's closed state after each successful
     * missed-message fetch in threads mode.
     */
    ThreadStatus threadStatus;
    protected RecyclerView mMessagesRecyclerView;
    RecyclerView.Adapter mMessagesAdapter;
    LinearLayoutManager mMessagesLayoutManager;
    /**
     * Set to true when onResume starts a fetch and to false when the polling task starts one;
     * processOnItemRangeInserted auto-opens a survey link only when it is false.
     */
    boolean appDidBecomeActive;
    /**
     * Main-looper handler and the one pending task that run() uses to mark messages as read 500 ms
     * after the latest list update; only the newest pending task is kept.
     */
    Handler markMessagesHandler;
    Runnable markMessagesRunnable;
    private View root;
    private View rootView;
    private AppCompatImageView sendVideoCallRequestButton;
    private FloatingActionButton scrollToTheEndButton;
    private RelativeLayout feedbackToast;
    private RelativeLayout closeFeedbackButton;
    /**
     * Built in onViewCreated; it hides the feedback toast and removes itself from the toast's
     * queue, and the close button removes it too.
     */
    private Runnable hideFeedbackToastRunnable;
    /**
     * Height the web view dialog is sized from; onResume measures it after layout into the
     * portrait or landscape field, and all three survive recreation through onSaveInstanceState.
     */
    private int chatViewHeight;
    private int chatViewHeightOnPortraitMode;
    private int chatViewHeightOnLandscapeMode;
    private RcWebViewDialog webViewDialog;
    private View mChatInputBar;
    private View mChatInputBarSeparator;
    /**
     * Total unread count shown in the back badge; onViewCreated reads it from saved state or
     * arguments, and updateUnreadCountLabel overwrites it only with positive values.
     */
    private int globalUnreadCount;
    /**
     * Unread count of this thread from the arguments; onViewCreated subtracts it once from the
     * global count for the badge and then sets it to 0.
     */
    private int currentThreadUnreadCount;
    /**
     * Last clicked link; target "webview" or "current" opens it in the dialog and any other target
     * opens it outside the chat, while webViewHeight "tall" or "compact" scales the dialog.
     */
    private String url;
    private String target;
    private String webViewHeight;
    private AppCompatImageView backButton;
    private View backView;
    private AppCompatTextView titleView;
    private AppCompatTextView badgeView;
    /**
     * From the arguments in threads mode; while true, back navigation on an empty chat (or one
     * holding only the welcome message) is not consumed. The first send clears it.
     */
    private boolean backDisabled;
    /**
     * Delayed polling task built once in onCreate; sends call preventFutureTasks while in flight,
     * and every fetch callback reschedules it through startRefreshMessageTask.
     */
    private MitanixTaskDelayer polling;
    private RcResizeWithAnimation messageFieldAnimation;
    /**
     * List scroll state saved in onPause and applied once by restoreChatState, which then clears
     * it.
     */
    private Parcelable messageListState;
    /**
     * Selected images as String paths or Uris; sendMessageListener only sends the entry at index
     * 0, and unselectGalleryImages empties it.
     */
    private ArrayList<Object> mSelectedGalleryImages;
    private String threadUuid;
    private Boolean threadIsClosed = false;
    private Boolean disableTextInput = true;
    private boolean mEmbeddedVideoEnabled;
    private AppCompatEditText mMessageField;
    private Boolean fromThreadActivity = false;
    private boolean fromCreateThreadButton;
    /**
     * True while the thread has not been created on the server; drafts are then stored under the
     * key "create_new_thread" instead of threadUuid, and the first successful send clears it.
     */
    private Boolean isNewThread = false;
    /**
     * Null until onViewCreated sets it to true in threads mode, unless setToolbarVisibility
     * supplied a value first; showFragmentNavigationBarAndEnableClick flips it to true when it
     * shows the toolbar.
     */
    private Boolean toolbarVisibility;
    private Boolean isAutomaticNewThread = false;
    private Boolean isInputBarHidden;
    /**
     * Single locked-thread entry added while the server reports the thread as closed; it is
     * dropped and nulled when the thread reopens and on onDestroy.
     */
    private Message closedThreadMessage;
    /**
     * Text seen at the last empty-to-non-empty change; the watcher uses it so the field slide runs
     * once per change between empty and non-empty, not on every keystroke.
     */
    private String previousText = "";
    /**
     * Set by uploadFile; once non-null, each later successful send deletes the app cache
     * directory.
     */
    private String selectedFilePath = null;
    /**
     * Pre-chat form text and categories from the arguments; a non-null body makes onCreate send
     * it, and the categories go with every typed message sent by sendMessage.
     */
    private RcPreChatFormMessage rcChatFormMessage = new RcPreChatFormMessage();
    /**
     * Handles permission results for camera, location and notifications. Camera is checked first,
     * so a granted camera launches the capture screen; a granted location calls the host listener;
     * anything else, including a denial or the notification request from onStart, only refreshes
     * which attachment options are shown.
     */
    private ActivityResultLauncher<String[]> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), results -> {

        // results.get returns a Boolean that is unboxed here, which is why containsKey is tested
        // first.
        if (results.containsKey(Manifest.permission.CAMERA) && results.get(Manifest.permission.CAMERA)) {

            Bundle b = new Bundle();
            b.putInt(StartAndValidateAttachmentProvider.PARAM_KEY, StartAndValidateAttachmentProvider.CAMERA);
            Intent intent = new Intent(getActivity(), StartAndValidateAttachmentProvider.class);
            intent.putExtras(b);
            intent.putExtra(StartAndValidateAttachmentProvider.PARAM_KEY, StartAndValidateAttachmentProvider.CAMERA);
            startActivityForResultTakingCareOfParent(intent);
            restoreChatState();

        } else if (results.containsKey(Manifest.permission.ACCESS_FINE_LOCATION) && results.get(Manifest.permission.ACCESS_FINE_LOCATION)) {

            if (Mitanix.getInstance().getMitanixListener() != null) Mitanix.getInstance().getMitanixListener().onLocationButtonClick(this);
            restoreChatState();

        } else {

            // Passing false refreshes the option buttons without opening the footer.
            setupAttachmentSelectionToolbarButtons(getView(), false);
        }
    });
    /**
     * Whether the send button currently shows the enabled color; toggleSendButtonImageViewColor
     * animates only when this changes and uses it to enable or disable the button.
     */
    private boolean isColored = false;
    /**
     * Package-visible switch; when true, each insert reported while the polling task (not
     * onResume) drives the fetch may auto-open a survey link carried by the last message.
     */
    boolean directlyOpenSurveyWebView;
    /**
     * Update UI when sending a message succeeds or fails.
     */
    private final DataManager.AddMessageViewUpdaterCallback<Void> sendMessageCallback = new DataManager.AddMessageViewUpdaterCallback<Void>() {

        @Override
        public void onTaskStartWaiting() {
        }

        // Runs before a send: polling is paused until onSuccess or onError allows it again, back
        // navigation stops being blocked, and the threads toolbar is shown if it was hidden.
        @Override
        public void onPreExecute() {

            if (polling != null) {
                polling.preventFutureTasks();
            }

            backDisabled = false;
            showFragmentNavigationBarAndEnableClick();
        }

        // After a successful send the newest messages are fetched again; in threads mode the
        // thread now exists, so isNewThread goes false, which changes the draft key and the flag
        // given to refreshThreadsFragment.
        @Override
        public void onSuccess(Void result) {

            if (getActivity() != null) {

                if (Mitanix.getInstance().isThreadsEnabled()) {
                    isNewThread = false;
                    requestMissedMessages(threadUuid);
                } else {

                    requestMissedMessages(null);
                }
            }

            if (polling != null)
                polling.allowFutureTasks();

            // selectedFilePath is only set by uploadFile, so this cleanup runs once a file has
            // been sent; any failure while deleting is only printed.
            if (selectedFilePath != null) {
                try {
                    DMXUtils.deleteDir(getContext().getCacheDir());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Every error except a missing connection triggers a new fetch of the newest messages; in
        // all cases polling is allowed again and the host listener hears of the failure.
        @Override
        public void onError(Message message, MitanixConnection.MitanixError error) {

            if (error.statusCode != MitanixConnection.MitanixError.NO_CONNECTION_ERROR) {

                // Retry asking for the messages
                if (Mitanix.getInstance().isThreadsEnabled()) {
                    requestMissedMessages(threadUuid);
                } else {

                    requestMissedMessages(null);
                }
            }

            if (polling != null)
                polling.allowFutureTasks();

            Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
            if (listener != null) {
                listener.mitanixChatMessageSendFail(error);
            }
        }
    };
    /**
     * Unlike the camera and location options, the gallery is launched without a permission check;
     * the provider's result arrives in activityResultLauncher.
     */
    private final AppCompatImageView.OnClickListener openGalleryListener = v -> {

        Bundle b = new Bundle();
        final Intent galleryIntent = new Intent(getContext(), StartAndValidateAttachmentProvider.class);
        b.putInt(StartAndValidateAttachmentProvider.PARAM_KEY, StartAndValidateAttachmentProvider.GALLERY_WITH_VIDEO);
        galleryIntent.putExtras(b);
        startActivityForResultTakingCareOfParent(galleryIntent);
        restoreChatState();
    };
    /**
     * Receives results from the attachment provider, which echoes PARAM_KEY back. Gallery and
     * document results upload either the provider's stored attachment data with FILE_URL or the
     * selected image with the intent's data Uri; camera results upload the captured bitmap with
     * its file path. A cancel closes the footer, and any other code dismisses the download dialog.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), results -> {

        Integer galleryParam = StartAndValidateAttachmentProvider.GALLERY_WITH_VIDEO;
        Integer documentParam = StartAndValidateAttachmentProvider.DOCUMENT_EXPLORER;
        if (results.getResultCode() == Activity.RESULT_OK) {
            Intent intent = results.getData();
            Bundle extras = intent != null ? intent.getExtras() : null;
            if (extras != null && extras.get(StartAndValidateAttachmentProvider.PARAM_KEY) != null) {
                if (extras.get(StartAndValidateAttachmentProvider.PARAM_KEY).equals(StartAndValidateAttachmentProvider.CAMERA) ||
                        extras.get(StartAndValidateAttachmentProvider.PARAM_KEY).equals(galleryParam) ||
                        extras.get(StartAndValidateAttachmentProvider.PARAM_KEY).equals(documentParam)) {
                    if (extras.get(StartAndValidateAttachmentProvider.PARAM_KEY).equals(galleryParam) || extras.get(StartAndValidateAttachmentProvider.PARAM_KEY).equals(documentParam)) {
                        if (extras.get(StartAndValidateAttachmentProvider.FILE_URL) != null) {
                            String url = (String) extras.get(StartAndValidateAttachmentProvider.FILE_URL);
                            uploadFile(StartAndValidateAttachmentProvider.getAttachmentData(), url);
                        } else {
                            ImageData imageData = StartAndValidateAttachmentProvider.getSelectedImage();
                            // This branch needs the result intent to carry a data Uri, since its
                            // string form becomes the upload path.
                            uploadFile(new AttachmentData(imageData), intent.getData().toString());
                        }
                    } else {
                        Bitmap bitmap = CameraIntentHelper.getCurrentImageBitmap();
                        String path = CameraIntentHelper.getCurrentImagePath();
                        CameraIntentHelper.galleryAddPic(getActivity()); // Sauvegarde l'image.
                        ImageData data = new ImageData(bitmap, null);
                        uploadFile(new AttachmentData(data), path);
                    }
                }
            }
        } else if ((results.getResultCode() == Activity.RESULT_CANCELED) && (getView() != null)) {

            // Cancel needs a view because the footer is looked up through it; without a view
            // nothing happens.
            hideFooter(getView().findViewById(R.id.footer));
        } else {

            // Reached for result codes other than OK and CANCELED, or for a cancel arriving with
            // no view.
            progressDialog.dismiss();
        }
    });
    /**
     * When askPermission returns true the host listener is called at once; otherwise the same call
     * happens from requestPermissionLauncher once location is granted.
     */
    private final View.OnClickListener openMyLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (MitanixPermission.askPermission(Chat.this, MitanixPermission.Permission.LOCATION, requestPermissionLauncher)) {
                if (Mitanix.getInstance().getMitanixListener() != null) {
                    Mitanix.getInstance().getMitanixListener().onLocationButtonClick(Chat.this);
                    restoreChatState();
                }
            }
        }
    };
    /**
     * Same pattern as location: with the camera permission already granted the capture screen
     * starts here, otherwise requestPermissionLauncher starts it after the grant.
     */
    private final AppCompatImageView.OnClickListener openPhotoCameraListener = v -> {
        if (MitanixPermission.askPermission(Chat.this, MitanixPermission.Permission.CAMERA, requestPermissionLauncher)) {

            Bundle b = new Bundle();
            final Intent takePictureIntent = new Intent(getActivity(), StartAndValidateAttachmentProvider.class);
            b.putInt(StartAndValidateAttachmentProvider.PARAM_KEY, StartAndValidateAttachmentProvider.CAMERA);
            takePictureIntent.putExtras(b);
            startActivityForResultTakingCareOfParent(takePictureIntent);
            restoreChatState();
        }
    };
    private final AppCompatImageView.OnClickListener openExternalStorageWithDocumentListener = v -> {

        Bundle b = new Bundle();
        final Intent documentIntent = new Intent(getActivity(), StartAndValidateAttachmentProvider.class);
        b.putInt(StartAndValidateAttachmentProvider.PARAM_KEY, StartAndValidateAttachmentProvider.DOCUMENT_EXPLORER);
        documentIntent.putExtras(b);
        startActivityForResultTakingCareOfParent(documentIntent);
        restoreChatState();
    };
    /**
     * The footer counts as open only at translationY 0; any other offset means hidden, so a tap
     * either opens it through setupAttachmentSelectionToolbarButtons (after closing the keyboard)
     * or hides it.
     */
    private final AppCompatImageView.OnClickListener toggleAttachmentListener = v -> {

        if (getView() != null) {

            View footer = getView().findViewById(R.id.footer);
            if (footer.getTranslationY() != 0) {

                // Open Attachment Fragment
                closeKeyboard();
                setupAttachmentSelectionToolbarButtons(getView(), true);
            } else {
                hideFooter(footer);
            }
        }
    };

    public Chat() {
    }

    /**
     * Leaves the chat for the thread list. An empty chat with back disabled is handed to
     * onBackPressed; otherwise the fragment tagged "mitanix_activity_chat_fragment" is removed, or
     * the back stack is popped when no such fragment exists, and the visible thread list is
     * refreshed.
     */
    private void backToAllChat() {

        if (backDisabled &&
                (mApiInstance.dataManager.getMessagesList().isEmpty()
                        || ((mApiInstance.dataManager.getMessagesList().size() == 1) && isWelcomeMessageDisplayed()))) {

            onBackPressed();
        } else {

            if (getActivity() != null) {

                closeKeyboard();

                Chat chat = (Chat) getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");

                if (chat != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(chat).commit();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }


                refreshThreadsFragment();
            }
        }
    }

    /**
     * Needs both the view and the message field, because the window token comes from the field.
     */
    private void closeKeyboard() {

        if (getView() != null && mMessageField != null) {
            InputMethodManager imm = (InputMethodManager) mMessageField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mMessageField.getWindowToken(), 0);
        }
    }

    /**
     * MitanixInternal is held in a retained fragment so it is reused across configuration changes.
     * It is created and filled only once; later calls reuse the stored instance. Must run before
     * anything reads mApiInstance.
     */
    private void dealWithRetainedFragment() {

        // The retained fragment is looked up by tag, so every Chat in the same activity shares one
        // MitanixInternal.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        RetainedFragment dataFragment = (RetainedFragment) fm.findFragmentByTag("mitanix_internal_retained_fragment");
        if (dataFragment == null) {
            dataFragment = new RetainedFragment();
            // commitAllowingStateLoss lets the add go through even if the activity state was
            // already saved.
            fm.beginTransaction().add(dataFragment, "mitanix_internal_retained_fragment").commitAllowingStateLoss();
        }
        if (dataFragment.getData() == null) {
            dataFragment.setData(Mitanix.getInstancePrivate(getActivity()).mMitanixInternal);
        }

        mApiInstance = (Mitanix.MitanixInternal) dataFragment.getData();
    }

    /**
     * True for an empty list, or for a single entry while a welcome message is registered; the
     * size-1 case checks only that a welcome message exists, not which entry it is.
     */
    private boolean hasEmptyMessagesListOrOnlyWelcomeMessage() {
        return mApiInstance.dataManager.getMessagesList().isEmpty() ||
                ((mApiInstance.dataManager.getMessagesList().size() == 1)
                        && isWelcomeMessageDisplayed());
    }

    /**
     * Returns true only when it actually hid the footer, which onBackPressed uses to report that
     * back was consumed.
     */
    private boolean hideFooterIfNeeded() {

        if (getView() != null) {

            View footer = getView().findViewById(R.id.footer);
            if (footer.getTranslationY() == 0) {
                hideFooter(footer);
                return true;
            }
        }

        return false;
    }

    /**
     * Used at the top of every async callback so that results arriving after onDestroy or while
     * the activity finishes change nothing.
     */
    private boolean isChatDestroyed() {

        return (mApiInstance == null) || (getActivity() == null) || getActivity().isFinishing();
    }

    /**
     * Opposite of footerIsHidden except without a view, where both return false.
     */
    private boolean isFooterDisplayed() {

        if (getView() == null) {
            return false;
        }

        View footer = getView().findViewById(R.id.footer);
        return footer.getTranslationY() == 0;
    }

    private boolean isWelcomeMessageDisplayed() {
        return mApiInstance.dataManager.getMessages().getWelcomeMessage() != null;
    }

    /**
     * Targets "webview" and "current" open in the dialog unless one tagged "rc_web_view_dialog" is
     * already shown. Other targets may be claimed by the host through rcShouldDelegateUrlOpening;
     * an unparsable URL only logs and still falls through to ACTION_VIEW.
     */
    private void openWebViewDialogIfNeeded(RcWebViewDialog.CancelCallback callback) {

        if (target.equals("webview") || target.equals("current")) {

            closeKeyboard();

            RcWebViewDialog dialog = (RcWebViewDialog) getActivity().getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog");
            // A new dialog is shown when none exists yet, or when the fragment has no root view.
            if (root == null || dialog == null) {

                showWebViewDialog(null, true, callback);
            }
        } else {

            // Other targets open outside of the chat

            try {
                if (Mitanix.getInstance() != null) {
                    if (Mitanix.getInstance().getMitanixListener() != null) {
                        if (Mitanix.getInstance().getMitanixListener().rcShouldDelegateUrlOpening(new URI(this.url))) {

                            return;
                        }
                    }
                }
            } catch (Exception e) {
                DimeLog.d("Invalid URL");
            }

            // ActivityNotFoundException is thrown when no installed app handles the URL's scheme.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                DimeLog.d("Please configure your deeplink (AndroidManifest)");
            }
        }
    }

    /**
     * Reports inserted list rows to the adapter and keeps the list at the end. The last position
     * is clamped to the adapter range: inserting 1 row at 9 into 10 items gives 10, clamped to 9.
     * Callers adding pseudo entries pass a count of 0 and take the range branch.
     */
    final void processOnItemRangeInserted(final int positionStart, final int itemCount) {

        if (directlyOpenSurveyWebView && !appDidBecomeActive) {
            openSurveyRichLink();
        }

        // A row inserted at the list's last index means the user is being taken to the end, so the
        // scroll-to-bottom button is hidden.
        if (mCustomization.showScrollToBottomButton) {
            if ((mApiInstance.dataManager.getMessagesList().size() - 1) == positionStart) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> scrollToTheEndButton.hide());
                }
            }
        }

        /*
         * Ensure lastPosition stays within the adapter's range.
         */
        int tmpLastPosition = positionStart + itemCount;
        // Clamp for the case where positionStart plus itemCount points one past the end, as in the
        // example above.
        if (tmpLastPosition > mMessagesAdapter.getItemCount() - 1) {
            tmpLastPosition = mMessagesAdapter.getItemCount() - 1;
        }

        final int lastPosition = tmpLastPosition;

        Runnable runnable;

        // A single insert gets extra scrolling for attachments; larger batches only scroll to the
        // end.
        if (itemCount == 1) {

            runnable = () -> {

                mMessagesAdapter.notifyItemInserted(positionStart);

                // When the chat is not visible the list always jumps to its end, whether or not
                // the thread is closed.
                if (!isChatVisible()) {

                    mMessagesRecyclerView.scrollToPosition(mMessagesAdapter.getItemCount() - 1);
                } else {

                    // In a closed thread a visible chat does not auto-scroll.
                    if (!threadIsClosed) {

                        // Scrolls only when the inserted row is the final one, so older pages
                        // loaded at the top leave the position alone.
                        if (lastPosition == mMessagesAdapter.getItemCount() - 1) {

                            mMessagesRecyclerView.scrollToPosition(lastPosition);
                            Message message = mApiInstance.dataManager.getMessagesList().get(lastPosition);
                            if (message.hasAttachments() || message.hasLocation()) {

                                // Attachment and location rows are taller; the extra scroll is
                                // half the row's height, or nothing if the row has no view yet,
                                // e.g. a 600 px row scrolls 300 px further.
                                int amount = 0;
                                View item = mMessagesLayoutManager.findViewByPosition(lastPosition);

                                if (item != null) {
                                    amount = item.getHeight() / 2;
                                }

                                mMessagesRecyclerView.scrollBy(0, amount);
                            }
                        }
                    }
                }
            };
        } else {

            runnable = () -> {

                mMessagesAdapter.notifyItemRangeInserted(positionStart, itemCount);

                // Range inserts use the same closed-thread and last-position rules without the
                // extra scroll for attachments.
                if (!threadIsClosed) {

                    if (lastPosition == mMessagesAdapter.getItemCount() - 1) {
                        mMessagesRecyclerView.scrollToPosition(lastPosition);
                    }
                }
            };
        }

        // true makes run() report the insert to mitanixChatDidReceiveNewMessages. Removals pass
        // false.
        run(runnable, true);
    }

    /**
     * Removals go through run() with false, so the host listener is not told of new messages.
     */
    final void processOnItemRangeRemoved(final int position, final int itemCount) {

        Runnable runnable = () -> mMessagesAdapter.notifyItemRangeRemoved(position, itemCount);
        run(runnable, false);
    }

    /**
     * When opened from the thread activity the list fragment is found by tag in this activity;
     * otherwise the static reference is used. Only a visible list is refreshed, with isNewThread
     * as the flag.
     */
    private void refreshThreadsFragment() {

        if (fromThreadActivity) {

            ThreadsListFragment fragment = (ThreadsListFragment) getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment");
            if (fragment != null && fragment.isVisible()) {
                fragment.refreshListThreads(isNewThread);
            }

        } else {

            if (mThreadsListFragment != null && mThreadsListFragment.isVisible()) {
                mThreadsListFragment.refreshListThreads(isNewThread);
            }
        }
    }

    /**
     * The parameter shadows the field. The welcome entry is removed only when the list is empty or
     * holds only it and the flag is true, and it is taken out of both getMessages() and
     * getMessagesList().
     */
    private void removeWelcomeMessageIfNeeded(boolean isNewThread) {

        if (hasEmptyMessagesListOrOnlyWelcomeMessage() && isNewThread) {

            Message welcomeMessage = mApiInstance.dataManager.getMessages().getWelcomeMessage();
            if (welcomeMessage != null) {
                if (mApiInstance.dataManager.getMessagesList().contains(welcomeMessage)) {
                    mApiInstance.dataManager.getMessages().remove(welcomeMessage);
                    mApiInstance.dataManager.getMessagesList().remove(welcomeMessage);
                }
            }
        }
    }

    /**
     * Request missed messages.
     */
    private void requestMissedMessages(String threadUuid) {
        // Uses requestMissedMessageCallback, unlike requestNewMessages which uses
        // requestMessageCallback for the same newest-messages request.
        mApiInstance.dataManager.requestNewestMessages(MESSAGE_LIMIT, threadUuid, requestMissedMessageCallback);
    }

    /**
     * One-shot: the saved state is applied once and cleared, so later calls do nothing until
     * onPause saves again.
     */
    private void restoreChatState() {

        if (messageListState != null) {
            mMessagesLayoutManager.onRestoreInstanceState(messageListState);
            messageListState = null;
        }
    }

    /**
     * Runs the given update on the UI thread, then marks the messages as read after a short delay.
     */
    final void run(Runnable runnable, boolean notifyNewMessages) {

        // Everything below runs on the main thread; the destroyed check comes first because the
        // task may run after onDestroy.
        Runnable uiRunnable = () -> {

            if (isChatDestroyed()) {
                return;
            }

            // The host listener hears of new messages before the adapter update itself runs.
            Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
            if (notifyNewMessages && listener != null) {
                listener.mitanixChatDidReceiveNewMessages();
            }

            runnable.run();

            if (markMessagesHandler == null) {
                markMessagesHandler = new Handler(Looper.getMainLooper());
            }

            // Debounce: each update cancels the pending mark and schedules a new one, so three
            // updates 100 ms apart lead to one mark 500 ms after the last.
            if (markMessagesRunnable != null) {
                markMessagesHandler.removeCallbacks(markMessagesRunnable);
            }

            Runnable markRunnable = () -> {

                if (getView() == null) {
                    return;
                }

                // Messages are marked read only when the chat is visible and the user has unread
                // messages.
                if (isChatVisible() && mApiInstance.dataManager.getUserDatas().getNumberMessageUnread() > 0) {
                    mApiInstance.dataManager.markMessagesAsRead(threadUuid);
                }

                markMessagesRunnable = null;
            };
            markMessagesRunnable = markRunnable;
            markMessagesHandler.postDelayed(markRunnable, 500L);
        };

        // RecyclerView rejects adapter notifications while it computes a layout, so in that case
        // the update is posted to the main looper instead of running at once.
        if (mMessagesRecyclerView.isComputingLayout()) {
            new Handler(Looper.getMainLooper()).post(uiRunnable);
        } else {
            getActivity().runOnUiThread(uiRunnable);
        }
    }

    /**
     * Update UI when requesting missed messages ends with an error or success.
     */
    private final DataManager.MessageViewUpdaterCallback requestMissedMessageCallback = new DataManager.MessageViewUpdaterCallback() {

        @Override
        public void onStartWaiting() {
        }

        // Notification consumption stays blocked until this fetch ends; onSuccess and onError both
        // allow it again, except when onSuccess chains a between-timestamps fetch first.
        @Override
        public void onPreExecute() {
            Mitanix.getInstance().preventNotificationConsumption();
        }

        // Applies a missed-message result: welcome and typing entries, input bar, then in threads
        // mode the title, unread badge, closed state and closed-thread entry. While unread
        // messages remain it chains a between-timestamps fetch and returns early; otherwise it may
        // mark messages read, allows notifications and restarts polling.
        @Override
        public void onSuccess(List<Message> networkMessages, long startLoadHere, long maxAllowedTimestamp, boolean isThreadExist, boolean isThreadClosed, boolean isTextInputDisbaled, boolean isAgentTyping) {

            if (isChatDestroyed()) {
                return;
            }

            toggleWelcomeMessage(false);

            // No typing indicator is shown in a closed thread; the closed state tested here is the
            // one from the previous fetch.
            if (!threadIsClosed) {

                toggleTypingMessage(isAgentTyping);
            }

            // Outside threads mode the input bar follows the last message's disable flag when it
            // is an agent quick-replies message; otherwise a hidden bar is shown again.
            if (!Mitanix.getInstance().isThreadsEnabled()) {

                if (!mApiInstance.dataManager.getMessagesList().isEmpty()
                        && mApiInstance.dataManager.getMessagesList().get(mApiInstance.dataManager.getMessagesList().size() - 1).isAgentQuickRepliesMessage()) {
                    updateKeyboardVisibility(mApiInstance.dataManager.getMessagesList().get(mApiInstance.dataManager.getMessagesList().size() - 1).structuredMessage.firstStructuredMessage.isTextInputDisabled);
                } else if (mChatInputBar != null) {
                    if (mChatInputBar.getVisibility() == View.GONE) {
                        updateKeyboardVisibility(false);
                    }
                }

            } else {

                if ((mApiInstance.dataManager.getMessagesList() != null) && (mApiInstance.dataManager.getMessagesList().size() > 0)) {

                    String subTitle = "";

                    // The loop keeps the last agent's name, so the title shows the most recent
                    // agent in the list.
                    for (Message m : mApiInstance.dataManager.getMessagesList()) {

                        if (m.sender.equals(Message.AGENT)) {
                            subTitle = m.userName;
                        }
                    }

                    // The title is only replaced when the chat came from the thread activity and
                    // some agent name was found.
                    if (fromThreadActivity && titleView != null && !subTitle.isEmpty()) {

                        titleView.setText(subTitle);
                    }

                    // Update unread count label
                    if (Mitanix.getInstance().getThreadUuidFromNotif() == null) {

                        // Badge value example: 10 unread in total, 3 unread here, 5 fetched gives
                        // 10 - 3 = 7; with 3 fetched the else branch gives 10 - 3 = 7; with 2 in
                        // total, 3 here and 4 fetched it gives -2 and the badge hides.
                        int myTotalMessagesUnread = mApiInstance.dataManager.getUserDatas().getNumberMessageUnread();
                        int messagesUnread = mApiInstance.dataManager.getMessages().getUnreadMessages(threadUuid).size();
                        int amount = myTotalMessagesUnread;

                        if (networkMessages != null) {

                            if ((myTotalMessagesUnread >= messagesUnread) && (networkMessages.size() != messagesUnread)) {

                                amount = myTotalMessagesUnread - messagesUnread;
                            } else {

                                if (networkMessages.size() > 0) {
                                    amount = myTotalMessagesUnread - networkMessages.size();
                                }
                            }
                        }

                        updateUnreadCountLabel(amount);
                    }

                    int lastMessagePosition = mApiInstance.dataManager.getMessagesList().size() - 1;

                    // Only this threads branch updates the stored closed state; outside threads
                    // mode it keeps its earlier value.
                    threadIsClosed = isThreadClosed;

                    // The server's disable flag wins; otherwise, unless the last message is an
                    // agent quick-replies message that disables input, the bar hides exactly when
                    // the thread is closed.
                    if (isTextInputDisbaled) {
                        updateKeyboardVisibility(true);
                    } else if (mApiInstance.dataManager.getMessagesList().isEmpty()
                            || !mApiInstance.dataManager.getMessagesList().get(lastMessagePosition).isAgentQuickRepliesMessage()
                            || !mApiInstance.dataManager.getMessagesList().get(lastMessagePosition).structuredMessage.firstStructuredMessage.isTextInputDisabled) {
                        // Leave the input as it is while a quick-replies message disables it
                        updateKeyboardVisibility(threadIsClosed);
                    }

                    toggleClosedThreadMessage(isThreadClosed);


                    // threadStatus is only told in threads mode and only when the list is
                    // non-empty.
                    if (threadStatus != null) {
                        threadStatus.onThreadStatus(threadIsClosed);
                    }
                }
            }

            DMXUtils.showFirstDateTextViewInChat(mApiInstance.dataManager);

            // While unread messages remain and this page brought messages from an existing thread,
            // the gap from startLoadHere to the oldest fetched message is requested next; the
            // early return leaves notification consumption blocked and polling stopped until that
            // fetch ends.
            if ((mApiInstance.dataManager.getUserDatas().getNumberMessageUnread() > 0) && isThreadExist && networkMessages != null && !networkMessages.isEmpty()) {

                if (Mitanix.getInstance().isThreadsEnabled()) {

                    requestMessagesBetween(startLoadHere, networkMessages.get(0).date, MESSAGE_LIMIT, threadUuid);
                } else {

                    requestMessagesBetween(startLoadHere, networkMessages.get(0).date, MESSAGE_LIMIT, null);
                }

                return;
            }

            if (!mApiInstance.dataManager.getMessages().isEmpty()) {

                // The explicit mark-as-read here only runs for a chat nested in a parent fragment;
                // its callback ignores the outcome.
                if (getParentFragment() != null) {

                    if (mApiInstance.dataManager.getUserDatas().getNumberMessageUnread() > 0) {

                        if (isChatVisible()) {

                            mApiInstance.dataManager.markMessagesAsRead(threadUuid, new DataManager.ViewUpdaterCallback<Boolean>() {

                                @Override
                                public void onStartWaiting() {
                                }

                                @Override
                                public void onPreExecute() {
                                }

                                @Override
                                public void onSuccess(Boolean success) {
                                }

                                @Override
                                public void onError(MitanixConnection.MitanixError error) {
                                }
                            });
                        }
                    }
                }
            }

            // Re-enables notification consumption and restarts polling, ending a fetch cycle.
            Mitanix.getInstance().allowNotificationConsumption();

            startRefreshMessageTask();
        }

        // On failure polling simply restarts, so the next fetch comes from the delayer.
        @Override
        public void onError(MitanixConnection.MitanixError error) {

            if (isChatDestroyed()) {
                return;
            }

            Mitanix.getInstance().allowNotificationConsumption();

            DMXUtils.showFirstDateTextViewInChat(mApiInstance.dataManager);

            startRefreshMessageTask();
        }
    };

    /**
     * Reuses requestMissedMessageCallback, so a between-timestamps page may chain another one
     * while unread messages remain.
     */
    void requestMessagesBetween(long minAllowedTimestamp, long maxAllowedTimestamp, int limit, String threadUuid) {

        mApiInstance.dataManager.refreshMessages(limit, minAllowedTimestamp, maxAllowedTimestamp, threadUuid, requestMissedMessageCallback);
    }

    /**
     * A structured reply sends the item's title as text, with the item uuid as the reflected
     * interactive message and inReplyToUuid as the replied-to message.
     */
    private void sendStructuredMessageResponseText(RCStructuredMessageItem item) {

        sendMessageText(item.title, item.uuid, item.inReplyToUuid);
    }

    /**
     * Non-null text is sent at once with the pre-chat categories. Null means the pre-chat form
     * body: the app is registered first and the body is sent only in registerApp's success
     * callback, so a failed registration sends nothing.
     */
    private void sendMessage(String messageText) {

        Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
        if (listener != null) {

            listener.mitanixChatDidSendMessage();
        }

        if (messageText != null) {

            // The field is cleared before sending; the watcher then slides it back and grays the
            // send button.
            mMessageField.setText("");

            setIdentityInitiatedThread();

            mApiInstance.dataManager.addMessage(messageText,
                    null,
                    null,
                    threadUuid,
                    sendMessageCallback,
                    false,
                    rcChatFormMessage.getEdCategorizeWithIds());
        } else if ((rcChatFormMessage.getBody() != null) && (!rcChatFormMessage.getBody().isEmpty())) {

            final String finalMessageText;
            // On Android the default charset is UTF-8, so encoding and re-decoding as UTF-8
            // returns the same text.
            try {
                finalMessageText = new String(rcChatFormMessage.getBody().getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 support is required on every Java platform, so this branch does not run in
                // practice; it is rethrown unchecked.
                throw new RuntimeException(e);
            }

            mApiInstance.connection.registerApp(new MitanixConnection.ConnectionCallback<JSONObject>() {

                @Override
                public void onTaskStartWaiting() {

                }

                @Override
                public void onPreExecute() {

                }

                @Override
                public void onPostExecute(JSONObject object) {

                    setIdentityInitiatedThread();

                    mApiInstance.dataManager.addMessage(finalMessageText,
                            null,
                            null,
                            threadUuid,
                            sendMessageCallback,
                            false,
                            rcChatFormMessage.getEdCategorizeWithIds());
                }

                @Override
                public void onPostExecuteError(MitanixConnection.MitanixError mitanixError) {

                }
            });
        }
    }

    /**
     * Used for structured replies. Text made only of newlines and spaces is dropped: "\n  \r"
     * becomes "" and the method returns before the listener is told.
     */
    private void sendMessageText(String messageText, String reflectedInteractiveMessageUuid, String inReplyToMessageUuid) {

        if (messageText.replaceAll("\\r|\\n", "").trim().equals("")) {
            return;
        }

        Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
        if (listener != null) {

            listener.mitanixChatDidSendMessage();
        }

        String finalMessageText;
        try {
            finalMessageText = new String(messageText.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            finalMessageText = null;
        }

        // Must run before addMessage so the context info carries the first-message flag.
        setIdentityInitiatedThread();

        mApiInstance.dataManager.addMessage(finalMessageText,
                reflectedInteractiveMessageUuid,
                inReplyToMessageUuid,
                threadUuid,
                sendMessageCallback,
                false,
                null);
    }

    private void setBottomSheetEnabledIconColorTo(AppCompatImageView imageView, int drawableId) {

        // -2 in the customization defers to a host color resource named
        // "mitanix_bottom_sheet_icons_enabled_color". getIdentifier returns 0 when no such resource
        // exists, and the default tint is used then.
        if (getCustomization().bottomSheetIconsEnabledColor == RcFragment.Customization.NO_COLOR) {

            int identifier = getResources().getIdentifier("mitanix_bottom_sheet_icons_enabled_color", "color", getContext().getPackageName());
            if (identifier != 0) {

                imageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColorId(imageView.getContext(),
                        drawableId, identifier));
            } else {

                imageView.setImageDrawable(DrawableGenerator.getTintedDrawable(imageView.getContext(), drawableId));
            }
        } else {

            imageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(imageView.getContext(),
                    drawableId, getCustomization().bottomSheetIconsEnabledColor));
        }
    }

    private void setEnabledColorButton(AppCompatImageView imageView, int drawableId) {
        // Same -2 rule as the bottom-sheet icons, with the resource
        // "mitanix_send_button_enabled_color".
        if (getCustomization().sendButtonEnabledColor == RcFragment.Customization.NO_COLOR) {

            int identifier = getResources().getIdentifier("mitanix_send_button_enabled_color", "color", getContext().getPackageName());
            if (identifier != 0) {

                imageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColorId(imageView.getContext(),
                        drawableId, identifier));
            } else {

                imageView.setImageDrawable(DrawableGenerator.getTintedDrawable(imageView.getContext(), drawableId));
            }
        } else {

            imageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(imageView.getContext(),
                    drawableId, getCustomization().sendButtonEnabledColor));
        }
    }

    /**
     * Only the footer toggle is wired here; the option buttons get their listeners later, when the
     * footer is first opened or a permission result arrives.
     */
    private void setupAttachmentSelectionToolbar(View view) {

        View footerToggle = view.findViewById(R.id.mitanix_attachment_image_view);
        if (AttachmentsState.isAttachmentsEnabled(getActivity())) {

            footerToggle.setOnClickListener(toggleAttachmentListener);
        } else {

            footerToggle.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the enabled attachment options and, when asked, opens the footer
     * if the camera, location or document option is enabled.
     */
    private void setupAttachmentSelectionToolbarButtons(View view, boolean mustOpenFooter) {

        // Boolean values are unboxed in the checks below, so AttachmentsState must not return null
        // for them.
        final Boolean cameraEnabled = AttachmentsState.isCameraAttachmentEnabled(view.getContext());
        final Boolean locationEnabled = AttachmentsState.isLocationAttachmentEnabled(view.getContext());
        final Boolean documentEnabled = AttachmentsState.isDocumentAttachmentEnabled();

        // The gallery option is always shown.
        toggleAttachmentOptionIfEnabled(view, R.id.gallery_image_view, true, openGalleryListener);

        toggleAttachmentOptionIfEnabled(view, R.id.photo_camera_image_view,
                cameraEnabled, openPhotoCameraListener);

        toggleAttachmentOptionIfEnabled(view, R.id.my_location_image_view,
                locationEnabled, openMyLocationListener);

        toggleAttachmentOptionIfEnabled(view, R.id.my_document_image_view,
                documentEnabled, openExternalStorageWithDocumentListener);

        // The footer opens only when camera, location or document is enabled; with only the
        // gallery enabled a toggle tap leaves the footer closed.
        if (mustOpenFooter && (cameraEnabled || locationEnabled || documentEnabled)) {

            View footer = view.findViewById(R.id.footer);
            showFooter(footer);
        }
    }

    /**
     * Only in threads mode, outside the thread activity, while the toolbar is hidden and no
     * pre-chat body exists; it shows the toolbar and routes back and title taps to backToAllChat.
     */
    private void showFragmentNavigationBarAndEnableClick() {

        if (Mitanix.getInstance().isThreadsEnabled() && !fromThreadActivity && !toolbarVisibility && rcChatFormMessage.getBody() == null) {
            toolbarVisibility = true;
            getActivity().findViewById(R.id.toolbar_fragment).setVisibility(View.VISIBLE);
            if (backView != null) {
                backView.setOnClickListener(view -> backToAllChat());
            }

            if (titleView != null) {

                titleView.setOnClickListener(view -> backToAllChat());
            }
        }
    }

    /**
     * Gives the host a chance to claim the URL first; a claimed URL opens no dialog, and an
     * unparsable one only logs.
     */
    private void showWebViewDialog(RcWebViewDialog dialog, boolean firstDisplay, RcWebViewDialog.CancelCallback callback) {

        try {
            if (Mitanix.getInstance() != null) {
                if (Mitanix.getInstance().getMitanixListener() != null) {
                    if (Mitanix.getInstance().getMitanixListener().rcShouldDelegateUrlOpening(new URI(this.url))) {

                        return;
                    }
                }
            }
        } catch (Exception e) {
            DimeLog.d("Invalid URL");
        }

        showWebViewDialogExternally(dialog, firstDisplay, callback);
    }

    /**
     * Sizes and shows the dialog for the "webview" and "current" targets. With chatViewHeight
     * 1600, "tall" gives 1200, "compact" 800 and any other value 1600. An existing dialog is only
     * resized; otherwise a new one is created with url and height arguments.
     */
    private void showWebViewDialogExternally(RcWebViewDialog dialog, boolean firstDisplay, RcWebViewDialog.CancelCallback callback) {

        if (!target.equals("webview") && !target.equals("current")) {
            return;
        }

        int contentViewHeight = chatViewHeight;

        if (webViewHeight.equals("tall")) {
            contentViewHeight = (int) (contentViewHeight * 0.75);
        } else if (webViewHeight.equals("compact")) {
            contentViewHeight = (int) (contentViewHeight * 0.5);
        }

        if (dialog != null) {
            dialog.setContentViewHeight(contentViewHeight);
        } else {

            webViewDialog = new RcWebViewDialog();
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putInt("contentViewHeight", contentViewHeight);
            webViewDialog.setArguments(bundle);
            webViewDialog.showDialog(mCustomization, getActivity().getSupportFragmentManager(), firstDisplay, webViewHeight, url, callback);
        }
    }

    /**
     * Every launch goes through activityResultLauncher, so results, including the share intent
     * from onCompleted, arrive in its callback.
     */
    private void startActivityForResultTakingCareOfParent(Intent intent) {
        activityResultLauncher.launch(intent);
    }

    /**
     * Slides the message field left over the video-call button while text is present, and back
     * when it is empty; nothing happens unless embedded video is enabled.
     */
    private void startAnimation(boolean hide, boolean animated, int durationMs) {

        if (!mEmbeddedVideoEnabled) {
            return;
        }

        LinearLayoutCompat.LayoutParams layoutParams = (LinearLayoutCompat.LayoutParams) mMessageField.getLayoutParams();
        int newMargin = 0;
        sendVideoCallRequestButton.setEnabled(true);

        if (hide) {
            ViewGroup.MarginLayoutParams sendVideoCallRequestButtonParams = (ViewGroup.MarginLayoutParams) sendVideoCallRequestButton.getLayoutParams();
            // Margin example: if dpToPx(36) gives 108 and the button's right margin is 12, the new
            // left margin is -120; Math.abs keeps it negative, and the button is disabled while
            // covered.
            newMargin = -Math.abs((DMXUtils.dpToPx(36) + sendVideoCallRequestButtonParams.rightMargin));
            sendVideoCallRequestButton.setEnabled(false);
        }

        // An animated change runs over durationMs. The direct path sets the margin at once, as
        // onResume does for restored text.
        if (animated) {

            if (messageFieldAnimation != null) {
                messageFieldAnimation = null;
            }

            // The field's own animation carries the margin change over durationMs.
            messageFieldAnimation = new RcResizeWithAnimation(layoutParams, newMargin, mMessageField);
            messageFieldAnimation.setDuration(durationMs);
            mMessageField.startAnimation(messageFieldAnimation);
        } else {

            // The direct path is used by onResume and the source-info observer, where no animation
            // is wanted.
            layoutParams.leftMargin = newMargin;
            mMessageField.requestLayout();
        }
    }

    /**
     * polling is null after onDestroy, so late callbacks skip rescheduling.
     */
    private void startRefreshMessageTask() {

        if (polling != null) {

            polling.startDelayedTask();
        }
    }

    private void stopRefreshMessageTask() {

        polling.stopDelayedTask();
    }

    /**
     * A hidden option keeps any listener set on it earlier; the listener is only set when the
     * option is enabled.
     */
    private void toggleAttachmentOptionIfEnabled(View view, int resId,
                                                 Boolean isEnabled, View.OnClickListener listener) {

        View option = view.findViewById(resId);
        if (isEnabled) {
            option.setOnClickListener(listener);
            option.setVisibility(View.VISIBLE);
        } else {
            option.setVisibility(View.GONE);
        }
    }

    /**
     * The closed-thread entry is created lazily with the localized closed text and the
     * LOCKED_THREAD type, then added; on reopen it is removed and nulled, so the next close builds
     * a new one.
     */
    private void toggleClosedThreadMessage(boolean isThreadClosed) {

        if (isThreadClosed) {

            if (closedThreadMessage == null) {

                closedThreadMessage = new Message(threadUuid, true, getResources().getString(R.string.rc_close_text), null, null, null, Message.LOCKED_THREAD);
            }

            mApiInstance.dataManager.getMessages().add(closedThreadMessage);
            processOnItemRangeInserted(mApiInstance.dataManager.getMessagesList().size() - 1, 0);
        } else {

            if (closedThreadMessage != null) {

                mApiInstance.dataManager.getMessages().remove(closedThreadMessage);
                closedThreadMessage = null;
                processOnItemRangeRemoved(mApiInstance.dataManager.getMessagesList().size() - 1, 0);
            }
        }

    }

    /**
     * Adds a blank typing entry after a user message while an agent types, borrowing the first
     * message's bot avatar, straight into the displayed list; when typing stops the trailing entry
     * is removed.
     */
    private void toggleTypingMessage(boolean isAgentTyping) {

        if (!mApiInstance.dataManager.getMessagesList().isEmpty()) {

            Message lastMessage = mApiInstance.dataManager.getMessagesList().get(mApiInstance.dataManager.getMessagesList().size() - 1);
            if (lastMessage.isUserMessage() && isAgentTyping) {

                Attachment firstMessageBotAvatar = mApiInstance.dataManager.getMessagesList().get(0).botAvatar;
                Message typingMessage = new Message(threadUuid, false, " ", null, null, null, Message.TYPING_MESSAGE);
                typingMessage.hasAvatar = true;
                if (firstMessageBotAvatar != null) {
                    typingMessage.setBotAvatarAttachment(firstMessageBotAvatar);
                }

                mApiInstance.dataManager.getMessagesList().add(typingMessage);
                processOnItemRangeInserted(mApiInstance.dataManager.getMessagesList().size() - 1, 0);
            } else {

                if (lastMessage.isTypingMessage() && !isAgentTyping) {

                    // After removal the old last index equals the new size: with 6 entries the
                    // typing entry at 5 goes and notifyItemRemoved gets 5.
                    mApiInstance.dataManager.getMessagesList().remove(lastMessage);
                    mMessagesAdapter.notifyItemRemoved(mApiInstance.dataManager.getMessagesList().size());
                }
            }
        }
    }

    final void toggleWelcomeMessage(boolean forceUpdate) {

        // True when the list is empty or only holds the welcome message
        boolean isListEmpty = hasEmptyMessagesListOrOnlyWelcomeMessage();

        // Nothing to do when the welcome message already matches the list state, unless forced
        if (((isListEmpty == isWelcomeMessageDisplayed()) && !forceUpdate) || !mApiInstance.dataManager.hasFetchedMessages()) {

            return;
        }

        // The welcome entry is always rebuilt rather than updated: any existing one is removed
        // first, then re-added only while the list counts as empty.
        Message welcomeMessage = mApiInstance.dataManager.getMessages().getWelcomeMessage();
        int position = mApiInstance.dataManager.getMessages().getWelcomeMessageIdx();

        if (welcomeMessage != null) {

            mApiInstance.dataManager.getMessages().remove(welcomeMessage);
            processOnItemRangeRemoved(position, 0);
            welcomeMessage = null;
        }

        // isListEmpty was computed before the removal, so a list holding only the welcome message
        // gets it back, now with the current text from source info.
        if (isListEmpty) {

            String msg = mApiInstance.dataManager.getSourceInfo().getWelcomeMessage();
            if (msg != null) {

                welcomeMessage = new Message(threadUuid, threadIsClosed, msg, null, null, null, Message.SYSTEM);
                mApiInstance.dataManager.getMessages().add(welcomeMessage);
                position = mApiInstance.dataManager.getMessagesList().size() - 1;
                processOnItemRangeInserted(position, 0);
            }
        }

        // Records the new entry and its index, or null with the old index after a removal, which
        // later isWelcomeMessageDisplayed checks read.
        mApiInstance.dataManager.getMessages().setWelcomeMessage(welcomeMessage, position);
    }

    /**
     * Only resizes a dialog that is already shown; it never opens one.
     */
    private void updateWebViewDialogHeight() {

        if (getActivity() != null) {
            if (getActivity().getSupportFragmentManager() != null) {
                RcWebViewDialog dialog = (RcWebViewDialog) getActivity().getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog");
                if (root != null && target != null && dialog != null) {
                    showWebViewDialog(dialog, false, null);
                }
            }
        }
    }

    /**
     * Shows or hides the input bar; showing resets the attachment icon and selection, hiding first
     * closes an open footer. The separator always mirrors the bar.
     */
    public void changeFooterVisibility(boolean show) {

        closeKeyboard();

        if (show) {

            ((AppCompatImageView) getView().findViewById(R.id.mitanix_attachment_image_view))
                    .setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(getActivity(), mCustomization.attachmentIcon,
                            getCustomization().bottomSheetIconsDisabledColor));
            unselectGalleryImages();
        } else {

            View footer = getView().findViewById(R.id.footer);
            if (footer != null && footer.getTranslationY() == 0) {

                hideFooter(footer);
            }
        }

        mChatInputBar.setVisibility(show ? View.VISIBLE : View.GONE);
        mChatInputBarSeparator.setVisibility(mChatInputBar.getVisibility());
    }

    void didClickQuickRepliesAgentItem(RCStructuredMessageItem item) {

        sendStructuredMessageResponseText(item);
    }

    void didClickTemplateAgent(RCStructuredMessageContentItem item, RcWebViewDialog.CancelCallback callback) {

        target = item.target;
        webViewHeight = item.webViewHeight;
        url = item.url;
        openWebViewDialogIfNeeded(callback);
    }

    /**
     * Only items of type "url" open the link; every other type sends the item's title as a reply.
     */
    void didClickTemplateAgentItem(RCStructuredMessageItem item, RcWebViewDialog.CancelCallback callback) {

        target = item.target;
        webViewHeight = item.webViewHeight;
        url = item.url;

        if (item.type.equals("url")) {

            openWebViewDialogIfNeeded(callback);
        } else {

            sendStructuredMessageResponseText(item);
        }
    }

    /**
     * Non-image files open in an external viewer with the JWT as a query parameter; if none can,
     * the file is downloaded by ShareDocTask and shared in onCompleted. Images open
     * AttachmentActivity with the navigation bar styling. The static flag blocks repeats until
     * onResume.
     */
    void displayAttachementFullScreen(View view, Attachment attachment) {

        if (attachmentViewOpened == false) {

            attachmentViewOpened = true;

            if (getActivity() != null) {

                if (!attachment.isImage()) {

                    String dataURL = attachment.dataURL + "?jwt=" + Mitanix.getInstance().getJwt();

                    // Generate a Uri from data
                    Uri fileUri = Uri.parse(dataURL);

                    // Use the URI To get to some other app
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(fileUri, attachment.contentType);

                    // Any exception from startActivity, not only a missing viewer, leads to the
                    // download path.
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        // The progress dialog is static and built once per chat view, then
                        // reused by later downloads.
                        String[] params = {dataURL, attachment.fileName};
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage(Mitanix.getInstance().getString(getActivity(), "loading", R.string.rc_loading));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                        }

                        // The dialog is only shown while the activity is not finishing; the
                        // download starts either way.
                        if (!getActivity().isFinishing()) {
                            progressDialog.show();
                        }
                        // This fragment is passed as the FileCallable, so onCompleted receives the
                        // downloaded file's link.
                        new ShareDocTask(getActivity(), this).execute(params);
                    }
                } else {

                    Intent intent = new Intent(getActivity(), AttachmentActivity.class);
                    Bundle b = new Bundle();
                    // The title font goes in a MitanixBinder because a Typeface cannot be put in a
                    // Bundle.
                    b.putBinder(NAVIGATION_BAR_TITLE_FONT, new MitanixBinder(mCustomization.navigationBarTitleFont));
                    b.putString(AttachmentActivity.DATA_URL_ARG, attachment.dataURL);
                    b.putString(FILE_NAME_ARG, attachment.fileName);
                    b.putInt(NAVIGATION_BAR_TITLE_COLOR, mCustomization.navigationBarTitleColor);
                    b.putInt(NAVIGATION_BAR_ITEM_TINT_COLOR, mCustomization.navigationBarItemTintColor);
                    b.putInt(NAVIGATION_BAR_BACK_ITEM_TINT_COLOR, mCustomization.navigationBarBackItemTintColor);
                    intent.putExtras(b);
                    startActivity(intent);
                }
            }
        }
    }

    protected void feedbackMessage(DataManager.FeedbackMessageViewUpdaterCallback callback, Message message, MitanixConnection.MessageFeedback feedback, String value) {
        mApiInstance.dataManager.feedbackMessageFromChat(callback, message, feedback, value);
    }

    /**
     * Without a view this returns false, as isFooterDisplayed also does.
     */
    boolean footerIsHidden() {

        if (getView() == null) {
            return false;
        }

        View footer = getView().findViewById(R.id.footer);
        return footer.getTranslationY() != 0;
    }

    /**
     * Null until updateKeyboardVisibility first runs.
     */
    public Boolean isInputBarHidden() {
        return isInputBarHidden;
    }

    public Boolean getAutomaticNewThread() {
        return isAutomaticNewThread;
    }

    /**
     * Hiding also resets the attachment icon to the disabled color and clears the selected images.
     */
    void hideFooter(View footer) {

        if (getView() == null) {
            return;
        }

        MitanixChatAnimatorHelper.hide(footer);
        ((AppCompatImageView) getView().findViewById(R.id.mitanix_attachment_image_view))
                .setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(getActivity(), mCustomization.attachmentIcon,
                        getCustomization().bottomSheetIconsDisabledColor));
        unselectGalleryImages();
    }

    /**
     * A chat nested in another fragment counts as visible only when both it and its parent are
     * visible with a true user-visible hint.
     */
    boolean isChatVisible() {

        boolean userVisibleHint;
        boolean isVisible;

        if (getParentFragment() == null) {

            userVisibleHint = getUserVisibleHint();
            isVisible = isVisible();
        } else {

            userVisibleHint = getUserVisibleHint() && getParentFragment().getUserVisibleHint();
            isVisible = isVisible() && getParentFragment().isVisible();
        }

        return isVisible && userVisibleHint;
    }

    /**
     * When the keyboard opens the footer closes and the list scrolls to its end if the last row
     * has a view and the list can scroll either way, or if the last row is already visible;
     * otherwise stack-from-end is turned off.
     */
    public void keyboardToggle(boolean open) {
        if (open) {
            hideFooterIfNeeded();
            if (mMessagesAdapter.getItemCount() > 0) {
                View lastItem = mMessagesLayoutManager.findViewByPosition(mMessagesLayoutManager.getItemCount() - 1);
                if (lastItem != null && (mMessagesRecyclerView.canScrollVertically(1) ||
                        mMessagesRecyclerView.canScrollVertically(-1)) ||
                        mMessagesLayoutManager.findLastVisibleItemPosition() == mMessagesAdapter.getItemCount() - 1) {
                    // Posting on the row's view delays the smooth scroll until after the pending
                    // layout.
                    lastItem.post(() -> mMessagesRecyclerView.smoothScrollToPosition(mMessagesAdapter.getItemCount() - 1));
                } else {
                    mMessagesLayoutManager.setStackFromEnd(false);
                }
            }
        }
    }

    /**
     * Returns whether back was consumed. In threads mode an open footer is closed first; an empty
     * chat with back disabled returns false; otherwise the toolbar hides, this fragment is removed
     * and the thread list refreshed. Outside threads mode only closing the footer counts.
     */
    @Override
    public boolean onBackPressed() {

        if (Mitanix.getInstance().isThreadsEnabled()) {

            if (isFooterDisplayed()) {

                return hideFooterIfNeeded();
            } else {

                closeKeyboard();

                hideFooterIfNeeded();

                if (backDisabled &&
                        (mApiInstance.dataManager.getMessagesList().isEmpty()
                                || ((mApiInstance.dataManager.getMessagesList().size() == 1) && isWelcomeMessageDisplayed()))) {
                    return false;
                } else {

                    if (getActivity() != null) {

                        getActivity().findViewById(R.id.rc_custom_toolbar).setVisibility(View.GONE);

                        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();

                        refreshThreadsFragment();
                    }

                    return true;
                }
            }
        } else {

            return hideFooterIfNeeded();
        }
    }

    /**
     * Shares the downloaded file through ACTION_SEND, then closes the download dialog if it is
     * showing.
     */
    @Override
    public void onCompleted(Uri fileResponseLink) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setData(fileResponseLink);
        intent.putExtra(Intent.EXTRA_STREAM, fileResponseLink);
        startActivityForResultTakingCareOfParent(intent);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Reuses the stored chatViewHeight; onResume measures the new height and resizes again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateWebViewDialogHeight();
    }

    /**
     * Order matters: mApiInstance must exist before anything reads it, and the saved link and
     * height fields and the arguments are read before the pre-chat body is sent, polling is built
     * and waiting messages are synced.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        dealWithRetainedFragment();

        // Applies the configured locale to the activity before any strings are loaded.
        DMXUtils.updateLanguageLegacy(getActivity(), mApiInstance.defaultConfigurationLocale);

        Bundle bundle = getArguments();

        if (savedInstanceState != null) {

            url = savedInstanceState.getString("url");
            target = savedInstanceState.getString("target");
            webViewHeight = savedInstanceState.getString("webViewHeight");
            chatViewHeight = savedInstanceState.getInt("chatViewHeight", 0);
            chatViewHeightOnPortraitMode = savedInstanceState.getInt("chatViewHeightPortrait", 0);
            chatViewHeightOnLandscapeMode = savedInstanceState.getInt("chatViewHeightLandscape", 0);
            globalUnreadCount = savedInstanceState.getInt("globalUnreadCount", 0);
        }

        // Thread arguments are read only in threads mode, so outside it threadUuid stays null and
        // fetches target no thread.
        if (Mitanix.getInstance().isThreadsEnabled() && bundle != null) {
            threadUuid = bundle.getString("threadUuid");
            threadIsClosed = bundle.getBoolean("threadClosed");
            disableTextInput = bundle.getBoolean("disableTextInput");
            isNewThread = bundle.getBoolean("isNewThread");
            fromThreadActivity = bundle.getBoolean("fromThreadActivity");
            fromCreateThreadButton = bundle.getBoolean("fromCreateThreadButton");
            if (fromThreadActivity) {

                if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            }

            rcChatFormMessage.setBody(bundle.getString("preChatFormMessage"));
            rcChatFormMessage.setEdCategorizeWithIds(bundle.getStringArrayList("preChatFormCategories"));
        }

        // The null-text path of sendMessage never touches the message field, which is not bound
        // yet at this point.
        if (rcChatFormMessage.getBody() != null) {
            sendMessage(null);
        }

        // Built once, so a retained instance keeps its delayer across recreation.
        if (polling == null) {

            // Each tick fetches missed messages when the chat is visible; otherwise it only
            // reschedules, so a hidden chat keeps ticking without network requests.
            polling = new MitanixTaskDelayer(() -> {

                if (Chat.this.getActivity() == null) {

                    Mitanix.getInstance().unRegisterChat(Chat.this, "onCreate");
                }

                if (Mitanix.getInstance().isThreadsEnabled()) {

                    if (isChatVisible()) {
                        appDidBecomeActive = false;
                        requestMissedMessages(threadUuid);
                    } else {
                        // starting polling without refresh
                        startRefreshMessageTask();
                    }
                } else {
                    if (isChatVisible()) {
                        appDidBecomeActive = false;
                        requestMissedMessages(null);
                    } else {
                        startRefreshMessageTask();
                    }
                }

            });
        }

        // Messages waiting for sync are handed to the data manager for this thread, or for no
        // thread when threadUuid is empty or threads are off.
        if (mApiInstance != null) {

            if (mApiInstance.dataManager != null) {

                if (Mitanix.getInstance().isThreadsEnabled()) {
                    if (threadUuid != null && threadUuid.length() > 0) {
                        mApiInstance.dataManager.takeCareOfMessagesWaitingForSync(threadUuid);
                    } else {
                        mApiInstance.dataManager.takeCareOfMessagesWaitingForSync(null);
                    }
                } else {

                    mApiInstance.dataManager.takeCareOfMessagesWaitingForSync(null);
                }
            }
        }

        if (Mitanix.getInstance().isThreadsEnabled() && !fromThreadActivity) {

            // A retained instance keeps its fields and polling across activity recreation; chats
            // inside the thread activity are not retained.
            setRetainInstance(true);
        }
    }

    /**
     * onOpen fires on every view creation, so a recreated view reports the chat as opened again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
        if (listener != null) {
            listener.onOpen(Mitanix.getInstance());
        }

        root = inflater.inflate(R.layout.mitanix_chat_view, container, false);
        return root;
    }

    /**
     * Opens the last message's survey link automatically when no web view dialog is shown and the
     * link asks for it; cancelling clears the auto-open flag so it does not reopen, forgets the
     * dialog and releases the adapter's click guard.
     */
    public void openSurveyRichLink() {

        if (((getActivity() == null) || (getActivity().getSupportFragmentManager() == null)) ||
                ((getActivity() != null) && getActivity().getSupportFragmentManager() != null
                        && getActivity().getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog") == null)) {

            if ((mApiInstance.dataManager.getMessagesList() != null) && (mApiInstance.dataManager.getMessagesList().size() > 0)) {

                Message lastMessage = mApiInstance.dataManager.getMessagesList().get(mApiInstance.dataManager.getMessagesList().size() - 1);
                if (lastMessage.isAgentRichLinkMessage()) {

                    RCStructuredMessageContentItem item = lastMessage.structuredMessage.firstStructuredMessage;
                    if (item.autoOpenWebView) {
                        didClickTemplateAgent(item, () -> {

                            // RcWebViewDialog.CancelCallback Action
                            lastMessage.structuredMessage.firstStructuredMessage.autoOpenWebView = false;
                            resetWebViewDialogInstance();

                            if (mMessagesAdapter != null) {
                                ((RcMitanixChatAdapter) mMessagesAdapter).setTemplateAgentOrTemplateAgentItemClicked(false);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * mApiInstance outlives this fragment in the retained fragment, so the closed-thread entry is
     * taken out of its shared messages before the references are dropped.
     */
    @Override
    public void onDestroy() {

        Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
        if (listener != null) {
            listener.onClose(Mitanix.getInstance());
        }

        if (closedThreadMessage != null) {

            if (mApiInstance.dataManager != null) {

                mApiInstance.dataManager.getMessages().remove(closedThreadMessage);
                closedThreadMessage = null;
            }
        }

        // Nulling mApiInstance makes isChatDestroyed true for any callback that arrives later.
        mApiInstance = null;
        polling = null;
        mMessageField = null;
        messageFieldAnimation = null;

        super.onDestroy();
    }

    /**
     * Detaching the adapter and dropping the list references lets the old views go; the static
     * dialog is tied to this view's activity, so it is dismissed here.
     */
    @Override
    public void onDestroyView() {

        if (Mitanix.getInstance() != null) {
            Mitanix.getInstance().unRegisterChat(Chat.this, "onDestroyView");
        }

        mMessagesRecyclerView.setAdapter(null);
        mMessagesRecyclerView = null;
        mMessagesAdapter = null;
        mMessagesLayoutManager = null;
        mSelectedGalleryImages = null;
        // The progress dialog is bound to this view's activity, so the next view builds its own.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Mitanix.getInstance().unRegisterChat(Chat.this, "onDetach");
    }

    /**
     * Registration follows visibility: a hidden chat unregisters and a shown one registers again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            Mitanix.getInstance().unRegisterChat(Chat.this, "onHiddenChanged");
        } else {
            Mitanix.getInstance().registerChat(Chat.this, "onHiddenChanged");
        }
    }

    /**
     * Stops the connection receiver and polling, unregisters, saves the list position for
     * restoreChatState, detaches the observers, then stores or removes the draft under the thread
     * key ("create_new_thread" for a new thread).
     */
    @Override
    public void onPause() {

        if (getActivity() != null) {
            // Unregisters BroadcastReceiver when app is paused
            Mitanix.getInstance().stopConnectionStateReceiver(getActivity().getApplicationContext());
        }

        stopRefreshMessageTask();

        Mitanix.getInstance().unRegisterChat(Chat.this, "onPause");

        messageListState = mMessagesLayoutManager.onSaveInstanceState();

        mApiInstance.dataManager.getMessages().unRegisterForDataChanges(adapterObserver);
        mApiInstance.dataManager.getSourceInfo().unregisterForDataChanges(sourceInfoObserver);

        super.onPause();

        if (!mMessageField.getText().toString().isEmpty()) {
            if (Mitanix.getInstance().isThreadsEnabled()) {
                mApiInstance.dataManager.getUserDatas().saveLocalDraft(mMessageField.getText().toString(), isNewThread ? "create_new_thread" : threadUuid);
            } else {
                mApiInstance.dataManager.getUserDatas().saveLocalDraft(mMessageField.getText().toString());
            }
        } else {
            if (Mitanix.getInstance().isThreadsEnabled()) {
                mApiInstance.dataManager.getUserDatas().removeLocalDraft(isNewThread ? "create_new_thread" : threadUuid);
            } else {
                mApiInstance.dataManager.getUserDatas().removeLocalDraft();
            }
        }
    }

    /**
     * Re-registers what onPause released, fetches the newest page for an empty list or the missed
     * messages otherwise, restores the list position and draft, then measures the chat height
     * after layout to size any open web view dialog.
     */
    @Override
    public void onResume() {

        super.onResume();

        mEmbeddedVideoEnabled = mApiInstance.dataManager.getSourceInfo().isEmbeddedVideoEnabled();
        attachmentViewOpened = false;
        // Text still in the field means the video button must stay covered, so the field is moved
        // without animation.
        boolean isMessageFieldEmpty = mMessageField.getText().toString().isEmpty();
        if (!isMessageFieldEmpty) {
            startAnimation(true, false, 0);
        }

        if (getActivity() != null) {
            // Registers BroadcastReceiver
            Mitanix.getInstance().startConnectionStateReceiver(getActivity().getApplicationContext());
        }

        Mitanix.getInstance().registerChat(Chat.this, "onResume");

        mApiInstance.dataManager.getMessages().registerForDataChanges(adapterObserver);
        mApiInstance.dataManager.getSourceInfo().registerForDataChanges(sourceInfoObserver);

        if (mMessagesAdapter != null) {
            ((RcMitanixChatAdapter) mMessagesAdapter).onResume();
        }

        // Skipped while a send has paused polling; that send's callback starts the fetch instead.
        if (polling.isFutureTaskAllowed()) {
            appDidBecomeActive = true;
            // No message get the 20 last
            if (mApiInstance.dataManager.getMessagesList().size() == 0) {

                if (Mitanix.getInstance().isThreadsEnabled()) {
                    requestNewMessages(MESSAGE_LIMIT, threadUuid);
                } else {

                    requestNewMessages(MESSAGE_LIMIT, null);
                }
            } else {

                if (Mitanix.getInstance().isThreadsEnabled()) {
                    requestMissedMessages(threadUuid);
                } else {

                    requestMissedMessages(null);
                }
            }
        }

        restoreChatState();

        if (Mitanix.getInstance().isThreadsEnabled()) {
            String thread = isNewThread ? "create_new_thread" : threadUuid;
            if (mApiInstance.dataManager.getUserDatas().loadLocalDraft(thread) != null) {
                mMessageField.setText(mApiInstance.dataManager.getUserDatas().loadLocalDraft(thread));
                mMessageField.setSelection(mMessageField.getText().length());
            }
        } else {
            if (mApiInstance.dataManager.getUserDatas().loadLocalDraft() != null) {
                mMessageField.setText(mApiInstance.dataManager.getUserDatas().loadLocalDraft());
                mMessageField.setSelection(mMessageField.getText().length());
            }
        }

        // When the first row sits exactly at the top padding, stack-from-end is turned off so the
        // list starts at the top.
        if (mMessagesAdapter.getItemCount() > 0) {
            View item = mMessagesLayoutManager.getChildAt(0);
            if (item != null && item.getY() == mMessagesRecyclerView.getPaddingTop() && mMessagesLayoutManager.getStackFromEnd()) {

                mMessagesLayoutManager.setStackFromEnd(false);
            }
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Posted so the heights are read after layout. In ChatActivity the container height is
            // used; elsewhere the root height plus the keyboard height.
            root.post(() -> {

                if (getActivity() != null && getActivity() instanceof ChatActivity) {

                    if (Mitanix.getInstance().isThreadsEnabled() && fromThreadActivity) {

                        if (getActivity().findViewById(R.id.threads_activity_container) != null) {
                            chatViewHeightOnLandscapeMode = getActivity().findViewById(R.id.threads_activity_container).getHeight();
                        }
                    } else {

                        if (!Mitanix.getInstance().isThreadsEnabled()) {

                            if (getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment") != null) {

                                if (getActivity().findViewById(R.id.chat_activity_container) != null) {
                                    chatViewHeightOnLandscapeMode = getActivity().findViewById(R.id.chat_activity_container).getHeight();
                                }
                            }
                        }
                    }
                } else {

                    chatViewHeightOnLandscapeMode = root.getMeasuredHeight() + DMXUtils.getKeyboardHeight(root);
                }

                // Whichever orientation is current becomes the height the dialog is sized from.
                chatViewHeight = chatViewHeightOnLandscapeMode;

                updateWebViewDialogHeight();
            });
        } else {

            root.post(() -> {

                if (getActivity() != null && getActivity() instanceof ChatActivity) {

                    if (Mitanix.getInstance().isThreadsEnabled() && fromThreadActivity) {

                        if (getActivity().findViewById(R.id.threads_activity_container) != null) {

                            chatViewHeightOnPortraitMode = getActivity().findViewById(R.id.threads_activity_container).getHeight();
                        }
                    } else {

                        if (!Mitanix.getInstance().isThreadsEnabled()) {

                            if (getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment") != null) {

                                if (getActivity().findViewById(R.id.chat_activity_container) != null) {
                                    chatViewHeightOnPortraitMode = getActivity().findViewById(R.id.chat_activity_container).getHeight();
                                }
                            }
                        }
                    }
                } else {

                    chatViewHeightOnPortraitMode = root.getMeasuredHeight() + DMXUtils.getKeyboardHeight(root);
                }

                chatViewHeight = chatViewHeightOnPortraitMode;

                updateWebViewDialogHeight();
            });
        }

        // The video button follows the source info flag read at the top of this method.
        sendVideoCallRequestButton.setVisibility(mEmbeddedVideoEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Besides the link and height fields, the scroll position is saved only when the last row is
     * not fully visible; a chat scrolled to the end restores without it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putString("url", url);
        outState.putString("target", target);
        outState.putString("webViewHeight", webViewHeight);
        outState.putInt("chatViewHeight", chatViewHeight);
        outState.putInt("chatViewHeightPortrait", chatViewHeightOnPortraitMode);
        outState.putInt("chatViewHeightLandscape", chatViewHeightOnLandscapeMode);
        outState.putInt("globalUnreadCount", globalUnreadCount);

        if ((mMessagesLayoutManager != null) && (mMessagesAdapter != null) && (mMessagesLayoutManager.findLastCompletelyVisibleItemPosition() != mMessagesAdapter.getItemCount() - 1)) {

            outState.putParcelable("mitanix_chat_scroll_position", mMessagesLayoutManager.onSaveInstanceState());
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // The notification permission exists only from Android 13 (TIRAMISU) on and is requested
        // only when declared in the manifest; its result reaches requestPermissionLauncher's
        // fallback branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (getActivity() != null && DMXUtils.isPermissionInManifest(getActivity(), Manifest.permission.POST_NOTIFICATIONS)) {

                MitanixPermission.askPermissionWithoutRetry(this, MitanixPermission.Permission.POST_NOTIFICATIONS, requestPermissionLauncher);
            }
        }
    }

    /**
     * Binds the views, wires buttons and the text watcher, builds the list and customization, sets
     * up the threads toolbar, badge and draft, then creates the adapter, restores the scroll
     * position and adds the scroll listener.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mChatInputBar = view.findViewById(R.id.mitanix_chat_inputbar);
        rootView = view.findViewById(R.id.chat_layout);
        mChatInputBarSeparator = view.findViewById(R.id.mitanix_chat_inputbar_separator);
        scrollToTheEndButton = view.findViewById(R.id.scroll_to_the_end_button);
        feedbackToast = view.findViewById(R.id.feedback_toast);
        closeFeedbackButton = view.findViewById(R.id.close_feedback_button);
        view.findViewById(R.id.mitanix_send_button).setOnClickListener(sendMessageListener);

        setupAttachmentSelectionToolbar(view);

        mSelectedGalleryImages = new ArrayList<>();
        sendVideoCallRequestButton = root.findViewById(R.id.send_video_call_request_button);
        // A video call request is sent as a localized status message with the add flag set to
        // true.
        sendVideoCallRequestButton.setOnClickListener(v -> {

            setIdentityInitiatedThread();
            mApiInstance.dataManager.addMessage(getResources().getString(R.string.rc_video_call_requested_status_message),
                    null,
                    null,
                    threadUuid,
                    sendMessageCallback,
                    true,
                    null);
        });

        hideFeedbackToastRunnable = new Runnable() {

            @Override
            public void run() {

                feedbackToast.setVisibility(View.GONE);
                feedbackToast.removeCallbacks(this);
            }
        };

        // Closing hides a visible toast at once and cancels its pending automatic hide.
        closeFeedbackButton.setOnClickListener(v -> {

            if (feedbackToast.getVisibility() == View.GONE) {
                return;
            } else {
                feedbackToast.setVisibility(View.GONE);
            }
            feedbackToast.removeCallbacks(hideFeedbackToastRunnable);
        });

        mMessageField = view.findViewById(R.id.mitanix_message_field);

        // The field may grow to a fifth of the display height minus the bar's extra height: a 2000
        // px display gives 400, and a 120 px bar around an 80 px field makes the cap 360.
        int chatBarHeight = mChatInputBar.getHeight();
        int messageFieldHeight = mMessageField.getHeight();
        int offsetHeight = chatBarHeight - messageFieldHeight;

        int displayHeightFifth = getActivity().getWindowManager().getDefaultDisplay().getHeight() / 5;
        int messageFieldMaxHeight = displayHeightFifth - offsetHeight;
        mMessageField.setMaxHeight(messageFieldMaxHeight);

        previousText = mMessageField.getText().toString();

        // Every change recolors the send button; only a visible chat slides the field, over 200
        // ms, when it goes from empty to non-empty or back.
        mMessageField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {

                Chat.this.toggleSendButtonImageViewColor();
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (isChatVisible()) {

                    // previousText is updated only on these changes, so typing more text into a
                    // non-empty field starts no new animation.
                    if (s.length() > 0 && previousText.isEmpty()) {
                        previousText = s.toString();

                        startAnimation(true, true, 200);
                    } else if (s.length() == 0) {
                        previousText = "";

                        Chat.this.startAnimation(false, true, 200);
                    }
                }
            }
        });

        mMessagesRecyclerView = view.findViewById(R.id.message_list);
        mMessagesRecyclerView.setHasFixedSize(false);
        mMessagesLayoutManager = new LinearLayoutManager(getActivity());
        mMessagesRecyclerView.setLayoutManager(mMessagesLayoutManager);

        // Outside the thread activity, threads mode pads the list top by the action bar height and
        // turns off clip-to-padding so rows can scroll into that strip.
        if (Mitanix.getInstance().isThreadsEnabled() && !fromThreadActivity) {
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                mMessagesRecyclerView.setPadding(0, actionBarHeight, 0, mMessagesRecyclerView.getPaddingBottom());
                mMessagesRecyclerView.setClipToPadding(false);
            }
        }

        // Customization changes call updateView, which repaints the chat.
        Runnable update = this::updateView;

        // An existing customization is copied into a freshly initialized one, which is then copied
        // back with the update callback before being applied.
        if (mCustomization != null) {
            RcFragment.Customization customization = new RcFragment.Customization(update);
            customization.init(getContext(), getResources());
            customization.setCustomization(mCustomization);
            mCustomization.setCustomization(customization);
            mCustomization.setUpdate(update);
            mCustomization.apply();
        } else {
            mCustomization = new RcFragment.Customization(update);
            mCustomization.init(getContext(), getResources());
        }

        // Threads mode sets up the toolbar, preferring rc_custom_toolbar over toolbar_fragment,
        // and styles the unread badge.
        if (Mitanix.getInstance().isThreadsEnabled()) {

            if (toolbarVisibility == null) {
                toolbarVisibility = true;
            }

            if (getActivity().findViewById(R.id.toolbar_fragment) != null) {

                getActivity().findViewById(R.id.toolbar_fragment).setVisibility(toolbarVisibility ? View.VISIBLE : View.GONE);
                getActivity().findViewById(R.id.toolbar_fragment).setBackgroundColor(mCustomization.fragmentHeaderColor);
            }

            View toolbar = null;
            if (getActivity().findViewById(R.id.rc_custom_toolbar) != null) {

                toolbar = getActivity().findViewById(R.id.rc_custom_toolbar);
            } else if (getActivity().findViewById(R.id.toolbar_fragment) != null) {

                toolbar = getActivity().findViewById(R.id.toolbar_fragment);
            }

            if (toolbar != null) {
                toolbar.setVisibility(View.VISIBLE);

                backButton = toolbar.findViewById(R.id.back_button);
                backView = toolbar.findViewById(R.id.back_view);
                titleView = toolbar.findViewById(R.id.title_text_view);
                badgeView = toolbar.findViewById(R.id.backBadge);
                badgeView.setTextColor(mCustomization.badgeTextColor);
                GradientDrawable backgroundGD = (GradientDrawable) badgeView.getBackground();
                backgroundGD.setColor(mCustomization.badgeBackgroundColor);
                badgeView.setBackground(backgroundGD);

                if (mCustomization.badgeFont != null) {
                    if (badgeView.getTypeface() != mCustomization.badgeFont) {
                        badgeView.setTypeface(mCustomization.badgeFont);
                    }
                }

                badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.badgeTextSize);
            }

            // The badge shows the global count minus this thread's unread: 12 in total and 4 here
            // show 8, after which the local count is zeroed.
            Bundle bundle = getArguments();
            if (bundle != null) {

                if (savedInstanceState != null) {
                    globalUnreadCount = savedInstanceState.getInt("globalUnreadCount");
                } else {
                    globalUnreadCount = bundle.getInt("globalUnreadCount");
                }

                currentThreadUnreadCount = bundle.getInt("localUnreadCount");
                backDisabled = bundle.getBoolean("backDisabled");

                // Inside the thread activity the title is the thread title; otherwise it is the
                // localized "back to all chats" text.
                String title = fromThreadActivity ? bundle.getString("title") : getResources().getString(R.string.rc_back_to_all_chats);
                titleView.setText(title);

                if (mCustomization.backToAllChatsFont != null) {
                    if (titleView.getTypeface() != mCustomization.backToAllChatsFont) {
                        titleView.setTypeface(mCustomization.backToAllChatsFont);
                    }
                }

                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.backToAllChatsTextSize);
                titleView.setTextColor(mCustomization.navigationBarTitleColor);
                // Same precedence as in the fetch callbacks: disabled input hides the bar,
                // otherwise a quick-replies message that disables input leaves it alone, and else
                // it follows the closed state.
                if (disableTextInput) {

                    updateKeyboardVisibility(true);
                } else if ((mApiInstance.dataManager.getMessagesList().isEmpty())
                        || !mApiInstance.dataManager.getMessagesList().get(mApiInstance.dataManager.getMessagesList().size() - 1).isAgentQuickRepliesMessage()
                        || !mApiInstance.dataManager.getMessagesList().get(mApiInstance.dataManager.getMessagesList().size() - 1).structuredMessage.firstStructuredMessage.isTextInputDisabled) {

                    updateKeyboardVisibility(threadIsClosed);
                }
                updateUnreadCountLabel(globalUnreadCount - currentThreadUnreadCount);
                currentThreadUnreadCount = 0;
            }

            if (getActivity() != null) {
                if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            }

            // A visible toolbar routes back taps to backToAllChat and pushes the feedback toast
            // down by the action bar height.
            if (toolbarVisibility) {
                if (backView != null) {
                    backView.setOnClickListener(v -> backToAllChat());
                }

                if (titleView != null) {
                    titleView.setOnClickListener(v -> backToAllChat());
                }

                TypedValue tv = new TypedValue();
                if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                    DMXUtils.setMargins(feedbackToast, 0, actionBarHeight, 0, 0);
                }
            } else {
                DMXUtils.setMargins(feedbackToast, 0, 0, 0, 0);
            }

            backButton.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(backButton.getContext(), mCustomization.backToAllChatsImage,
                    getCustomization().navigationBarBackItemTintColor));
            // The draft is loaded without moving the cursor; onResume loads it again and moves the
            // cursor to the end.
            String thread = isNewThread ? "create_new_thread" : threadUuid;
            if (mApiInstance.dataManager.getUserDatas().loadLocalDraft(thread) != null) {
                mMessageField.setText(mApiInstance.dataManager.getUserDatas().loadLocalDraft(thread));
            }

            // The flag is inverted here, so an existing thread drops a lone welcome message while
            // a new thread keeps it until its first send.
            removeWelcomeMessageIfNeeded(!isNewThread);
        } else {

            if (mApiInstance.dataManager.getUserDatas().loadLocalDraft() != null) {
                mMessageField.setText(mApiInstance.dataManager.getUserDatas().loadLocalDraft());
            }
        }

        // The adapter shows the data manager's list directly; its last argument loads older
        // messages through refreshListener.
        mMessagesAdapter = new RcMitanixChatAdapter(Chat.this, mApiInstance, mCustomization,
                mApiInstance.dataManager.getMessagesList(), () -> refreshListener.onRefresh());

        mMessagesRecyclerView.setAdapter(mMessagesAdapter);
        // With no item animator, inserts and removals show at once.
        mMessagesRecyclerView.setItemAnimator(null);

        if (savedInstanceState != null) {

            Parcelable scrollPosition = savedInstanceState.getParcelable("mitanix_chat_scroll_position");
            if (scrollPosition != null) {

                mMessagesLayoutManager.onRestoreInstanceState(scrollPosition);
                mKeepMessageListPosition = true;
            }
        }

        // A first row lower than the top padding means content does not reach the top, so the list
        // stacks from the end; otherwise it stacks from the top.
        if (mMessagesAdapter.getItemCount() > 0) {
            View item = mMessagesLayoutManager.getChildAt(0);
            if (item != null && !mMessagesLayoutManager.getStackFromEnd() &&
                    item.getY() != mMessagesRecyclerView.getPaddingTop()) {

                mMessagesLayoutManager.setStackFromEnd(true);
            } else {

                mMessagesLayoutManager.setStackFromEnd(false);
            }
        }

        // The window resizes for the keyboard; on recreation the current keyboard state is kept.
        if (savedInstanceState != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        toggleWelcomeMessage(false);

        // Any scroll state change resets the attachment icon and clears selected images. The
        // scroll-to-bottom button shows when scrolling stops away from the end, hides on reaching
        // the end while scrolling down, and shows when scrolling up reaches the third row from the
        // end.
        mMessagesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);

                if (Chat.this.getView() != null) {

                    if (Chat.this.getView().findViewById(R.id.footer) != null) {
                        ((AppCompatImageView) Chat.this.getView().findViewById(R.id.mitanix_attachment_image_view))
                                .setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(Chat.this.getActivity(),
                                        mCustomization.attachmentIcon, mCustomization.bottomSheetIconsDisabledColor));
                    }

                    Chat.this.unselectGalleryImages();
                }

                if (mCustomization.showScrollToBottomButton) {

                    int lastVisibleItemPosition = mMessagesLayoutManager.findLastVisibleItemPosition();
                    if ((newState == RecyclerView.SCROLL_STATE_IDLE) &&
                            (scrollToTheEndButton.getVisibility() == View.GONE)) {

                        if (lastVisibleItemPosition != recyclerView.getAdapter().getItemCount() - 1) {

                            scrollToTheEndButton.show();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                if (mMessagesAdapter.getItemCount() > 0) {
                    View item = mMessagesLayoutManager.getChildAt(0);
                    // Once the first row moves below the top padding, stack-from-end is turned
                    // off.
                    if (item != null && item.getY() > mMessagesRecyclerView.getPaddingTop() && mMessagesLayoutManager.getStackFromEnd()) {

                        mMessagesLayoutManager.setStackFromEnd(false);
                    }

                    if (mCustomization.showScrollToBottomButton) {

                        int lastVisibleItemPosition = mMessagesLayoutManager.findLastVisibleItemPosition();
                        if ((dy > 0) && (scrollToTheEndButton.getVisibility() == View.VISIBLE)) {

                            if (lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1) {

                                scrollToTheEndButton.hide();
                            }
                        } else if (dy < 0 && scrollToTheEndButton.getVisibility() == View.GONE) {
                            // Example: with 30 rows the button appears when the last visible row
                            // is index 27 while scrolling up.
                            if (lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 3) {

                                scrollToTheEndButton.show();
                            }
                        }
                    }
                }
            }
        });

        // An invalid custom image id falls back to the bundled image; the same holds for the
        // scroll button below.
        try {
            sendVideoCallRequestButton.setImageResource(mCustomization.videoCallRequestButtonImage);
        } catch (Resources.NotFoundException notFoundException) {
            sendVideoCallRequestButton.setImageResource(R.drawable.rc_video_call_request_button_image);
        }
        sendVideoCallRequestButton.setColorFilter(mCustomization.videoCallRequestButtonTintColor);

        scrollToTheEndButton.setBackgroundTintList(ColorStateList.valueOf(mCustomization.scrollToBottomBackgroundColor));
        try {
            scrollToTheEndButton.setImageResource(mCustomization.scrollToBottomImage);
        } catch (Resources.NotFoundException notFoundException) {
            scrollToTheEndButton.setImageResource(R.drawable.arrowdown);
        }
        scrollToTheEndButton.setColorFilter(mCustomization.scrollToBottomImageColor);

        scrollToTheEndButton.setOnClickListener(v -> {

            int position = mMessagesAdapter.getItemCount() - 1;
            mMessagesRecyclerView.scrollToPosition(position);
            scrollToTheEndButton.hide();
        });
    }

    /**
     * Newest and older pages use requestMessageCallback, which skips the unread and mark-as-read
     * handling of the missed-message callback.
     */
    void requestNewMessages(int limit, String threadUuid) {

        mApiInstance.dataManager.requestNewestMessages(limit, threadUuid, requestMessageCallback);
    }

    void requestOldMessages(int limit, String threadUuid) {

        mApiInstance.dataManager.requestOldestMessages(limit, threadUuid, requestMessageCallback);
    }

    void resetWebViewDialogInstance() {

        webViewDialog = null;
    }

    /**
     * After 5 ms, stack-from-end is turned on if the first visible row is not the first one.
     */
    public void scrollToTheBottomIfNeeded() {

        mMessagesRecyclerView.postDelayed(() -> {
            LinearLayoutManager layoutManager = ((LinearLayoutManager) mMessagesRecyclerView.getLayoutManager());
            if (layoutManager.findFirstVisibleItemPosition() > 0) {
                layoutManager.setStackFromEnd(true);
            }
        }, 5);
    }

    public void setAutomaticNewThread(Boolean automaticNewThread) {
        isAutomaticNewThread = automaticNewThread;
    }

    protected void setIdentityInitiatedThread() {

        if (Mitanix.getInstance().isThreadsEnabled()) {
            /*
              Called just before the user sends a new message. A thread started from the create-thread button
              flags IDENTITY_INITIATED_THREAD to true; otherwise a flag left set to true is removed.
             */
            removeWelcomeMessageIfNeeded(isNewThread);

            // The flag is written only for the first message after the create-thread button, since
            // the button flag is cleared here; a flag still true from before is removed for later
            // messages.
            if (fromCreateThreadButton) {

                try {
                    if (Mitanix.getInstance().getMessageContextInfo() != null) {

                        Mitanix.getInstance().getMessageContextInfo().put(IDENTITY_INITIATED_THREAD, true);
                    } else {

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put(IDENTITY_INITIATED_THREAD, true);
                        Mitanix.getInstance().setMessageContextInfo(jsonObject);
                    }

                    // If the JSON put throws, the button flag stays set and the next send tries
                    // again.
                    fromCreateThreadButton = false;
                } catch (JSONException e) {
                }
            } else if (Mitanix.getInstance().getMessageContextInfo() != null) {

                if (Mitanix.getInstance().getMessageContextInfo().has(IDENTITY_INITIATED_THREAD)) {
                    if (Mitanix.getInstance().getMessageContextInfo().optBoolean(IDENTITY_INITIATED_THREAD)) {

                        Mitanix.getInstance().getMessageContextInfo().remove(IDENTITY_INITIATED_THREAD);
                    }
                }
            }
        }
    }

    public void setThreadsListFragment(ThreadsListFragment threadsListFragment) {
        mThreadsListFragment = threadsListFragment;
    }

    public void setToolbarVisibility(Boolean visibility) {
        toolbarVisibility = visibility;
    }

    /**
     * Deletion runs only on the positive button; the negative button just closes the dialog.
     */
    public void showDialog(DataManager.DeleteMessageViewUpdaterCallback deleteMessageViewUpdaterCallback, Message message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RcAlertDialogDeleteTheme);

        String title = getContext().getResources().getString(R.string.rc_delete_message_confirmation_dialog_title);
        builder.setTitle(DMXUtils.setCustomizationTitle(title, ContextCompat.getColor(getContext(), R.color.rc_delete_message_confirmation_dialog_title_color),
                (int) getContext().getResources().getDimension(R.dimen.rc_web_view_title_text_size)));

        String description = getContext().getResources().getString(R.string.rc_delete_message_confirmation_dialog_description);
        builder.setMessage(DMXUtils.setCustomizationTitle(description, ContextCompat.getColor(getContext(), R.color.rc_delete_message_confirmation_dialog_title_color),
                (int) getContext().getResources().getDimension(R.dimen.mitanix_agent_name_text_size)));

        String deleteButton = getContext().getResources().getString(R.string.rc_delete_message_confirmation_dialog_delete_button_title);
        builder.setPositiveButton(DMXUtils.setCustomizationTitle(deleteButton, ContextCompat.getColor(getContext(), R.color.red_500),
                        (int) getContext().getResources().getDimension(R.dimen.mitanix_agent_name_text_size)),
                (dialog, which) -> mApiInstance.dataManager.deleteMessageFromChat(deleteMessageViewUpdaterCallback, message));

        String cancelButton = getContext().getResources().getString(R.string.rc_delete_message_confirmation_dialog_cancel_button_title);
        builder.setNegativeButton(DMXUtils.setCustomizationTitle(cancelButton, ContextCompat.getColor(getContext(), R.color.grey_900),
                (int) getContext().getResources().getDimension(R.dimen.mitanix_agent_name_text_size)), null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The toast hides itself after 2 seconds unless the close button hides it first.
     */
    public void showFeedBackToast() {

        feedbackToast.setVisibility(View.VISIBLE);
        feedbackToast.postDelayed(hideFeedbackToastRunnable, 2000L);
    }

    /**
     * Showing the footer also tints the attachment icon with the enabled color.
     */
    void showFooter(View footer) {

        if (getView() == null) {
            return;
        }

        MitanixChatAnimatorHelper.show(footer);
        setBottomSheetEnabledIconColorTo(getView().findViewById(R.id.mitanix_attachment_image_view),
                mCustomization.attachmentIcon);
    }

    /**
     * Opens or resizes the web view dialog for a link shown inside a message. Requests are ignored
     * while the adapter flags a template click, and the flag is set only when a new dialog opens
     * and cleared when it is cancelled. This path skips the host's URL delegation check.
     */
    void showWebView(URL url, String webViewHeight) {

        if (((RcMitanixChatAdapter) mMessagesAdapter).isTemplateAgentOrTemplateAgentItemClicked()) {
            return;
        }

        RcWebViewDialog dialog =
                (RcWebViewDialog) getActivity().getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog");

        this.webViewHeight = webViewHeight;
        this.url = url.toString();
        this.target = "webview";

        boolean isFirstDisplay = dialog == null;

        showWebViewDialogExternally(dialog, isFirstDisplay, () -> {

            if (mMessagesAdapter != null) {

                resetWebViewDialogInstance();
                ((RcMitanixChatAdapter) mMessagesAdapter).setTemplateAgentOrTemplateAgentItemClicked(false);
            }
        });

        ((RcMitanixChatAdapter) mMessagesAdapter).setTemplateAgentOrTemplateAgentItemClicked(isFirstDisplay);
    }

    /**
     * The send button is enabled when an image is selected or the field has text. The scale
     * animation runs only when the state changes, and the button's enabled state always follows
     * isColored.
     */
    void toggleSendButtonImageViewColor() {

        if (getView() == null) {
            return;
        }

        int textCounter = mMessageField.getText().length();
        final View parentView = getView().findViewById(R.id.mitanix_send_button);
        final AppCompatImageView imageView = getView().findViewById(R.id.mitanix_send_button_image_view);

        if (mSelectedGalleryImages.size() > 0) {

            if (!isColored) {

                MitanixChatAnimatorHelper.scaleHideAndShow(parentView, () -> setEnabledColorButton(imageView, R.drawable.mitanix_send_button));
                isColored = true;
            }
        } else if (mSelectedGalleryImages.size() == 0) {

            if (textCounter > 0) {

                if (!isColored) {

                    MitanixChatAnimatorHelper.scaleHideAndShow(parentView, () -> setEnabledColorButton(imageView, R.drawable.mitanix_send_button));
                    isColored = true;
                }
            } else {

                if (isColored) {

                    MitanixChatAnimatorHelper.scaleHideAndShow(parentView, () ->
                            imageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(imageView.getContext(),
                                    R.drawable.mitanix_send_button, getCustomization().sendButtonDisabledColor)));
                    isColored = false;
                }
            }
        }

        parentView.setEnabled(isColored);
    }

    void unselectGalleryImages() {

        mSelectedGalleryImages.clear();
        toggleSendButtonImageViewColor();
    }

    /**
     * Records the requested state; hiding also closes the keyboard and footer. While the delete
     * menu is shown the bar stays hidden whatever is requested, and the separator mirrors the bar.
     */
    void updateKeyboardVisibility(boolean hideInputBar) {

        isInputBarHidden = hideInputBar;

        if (hideInputBar) {

            closeKeyboard();
            hideFooterIfNeeded();
        }

        if (RcDeleteMessage.getShowMenuVisibility()) {

            mChatInputBar.setVisibility(View.GONE);
            mChatInputBarSeparator.setVisibility(mChatInputBar.getVisibility());
        } else {

            mChatInputBar.setVisibility(hideInputBar ? View.GONE : View.VISIBLE);
            mChatInputBarSeparator.setVisibility(mChatInputBar.getVisibility());
        }
    }

    /**
     * Update Unread Messages Badge Label in ToolBar.
     */
    void updateUnreadCountLabel(int unreadCount) {

        // badgeView is only bound in threads mode, so elsewhere this returns at once.
        if (badgeView == null) {

            return;
        }

        getActivity().runOnUiThread(() -> {

            // Zero or negative counts hide the badge and leave globalUnreadCount unchanged.
            if (unreadCount <= 0) {

                badgeView.setVisibility(View.GONE);
            } else {

                globalUnreadCount = unreadCount;
                badgeView.setVisibility(View.VISIBLE);
                DMXUtils.resizeBadgeViewSize(badgeView, unreadCount);
                // Counts above 99 show "99+": 150 shows "99+" and 7 shows "7".
                String countString = (unreadCount > 99) ? "99+" : "" + unreadCount;
                badgeView.setText(countString);
            }
        });
    }

    /**
     * Repaints from mCustomization: the backgrounds, input bar, send button (reset to the disabled
     * tint), field and attachment icons (all disabled tint), and localized content descriptions.
     */
    void updateView() {

        int color = mCustomization.backgroundColor;
        if (color != RcFragment.Customization.NO_COLOR) {
            mMessagesRecyclerView.setBackgroundColor(color);
        }

        color = mCustomization.backgroundColor;
        if (color != RcFragment.Customization.NO_COLOR) {
            rootView.setBackgroundColor(color);
        }

        // The background colors are set before this check because they use fields; the rest needs
        // the fragment's view.
        View view = getView();
        if (view == null) {
            return;
        }

        // Container
        mChatInputBar.setBackgroundColor(mCustomization.inputbarBackgroundColor);

        // Send button
        AppCompatImageView sendButtonImageView = view.findViewById(R.id.mitanix_send_button_image_view);
        sendButtonImageView.setContentDescription(Mitanix.getInstance().getString(getActivity(),
                "send_message_image", R.string.rc_send_message_image));
        sendButtonImageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(sendButtonImageView.getContext(),
                R.drawable.mitanix_send_button, getCustomization().sendButtonDisabledColor));

        // Input field
        AppCompatEditText inputField = view.findViewById(R.id.mitanix_message_field);
        GradientDrawable drawable = (GradientDrawable) inputField.getBackground();
        drawable.setColor(mCustomization.inputbarBackgroundColor);
        inputField.setBackground(drawable);
        inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.messageFieldTextSize);

        // Attachment bar
        view.findViewById(R.id.attachment_selector).setBackgroundColor(mCustomization.inputbarBackgroundColor);
        AppCompatImageView footerToggle = getView().findViewById(R.id.mitanix_attachment_image_view);
        footerToggle.setContentDescription(Mitanix.getInstance().getString(getActivity(),
                "select_attachment_img", R.string.rc_select_attachment_img));

        // Attachment options
        final AppCompatImageView galleryImageView = getView().findViewById(R.id.gallery_image_view);
        final AppCompatImageView photoCameraImageView = getView().findViewById(R.id.photo_camera_image_view);
        final AppCompatImageView myLocationImageView = getView().findViewById(R.id.my_location_image_view);
        final AppCompatImageView myDocumentImageView = getView().findViewById(R.id.my_document_image_view);

        galleryImageView.setContentDescription(Mitanix.getInstance().getString(getActivity(),
                "select_from_album_img", R.string.rc_select_from_album_img));
        photoCameraImageView.setContentDescription(Mitanix.getInstance().getString(getActivity(),
                "select_from_camera_img", R.string.rc_select_from_camera_img));
        myLocationImageView.setContentDescription(Mitanix.getInstance().getString(getActivity(),
                "select_from_map_img", R.string.rc_select_from_map_img));
        myDocumentImageView.setContentDescription(Mitanix.getInstance().getString(getActivity(),
                "select_document_file", R.string.rc_select_document_file));

        footerToggle.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(getActivity(),
                mCustomization.attachmentIcon, mCustomization.bottomSheetIconsDisabledColor));
        photoCameraImageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(view.getContext(),
                R.drawable.ic_photo_camera_white, mCustomization.bottomSheetIconsDisabledColor));
        myLocationImageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(view.getContext(),
                R.drawable.ic_my_location_white, mCustomization.bottomSheetIconsDisabledColor));
        myDocumentImageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(getActivity(),
                mCustomization.attachmentDocumentIcon, mCustomization.bottomSheetIconsDisabledColor));
        galleryImageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(getActivity(),
                R.drawable.ic_photo_white, mCustomization.bottomSheetIconsDisabledColor));
    }

    /**
     * The path is kept so that a successful send clears the cache directory.
     */
    void uploadFile(AttachmentData attachmentData, String path) {

        selectedFilePath = path;
        setIdentityInitiatedThread();
        mApiInstance.dataManager.addMessage(attachmentData, path, threadUuid, sendMessageCallback);
    }

    /**
     * Callback type for threadStatus, given the closed state after each successful missed-message
     * fetch in threads mode.
     */
    interface ThreadStatus {
        void onThreadStatus(boolean isThreadClosed);
    }

    /**
     * Update UI when the source info changes.
     */
    private final SourceInfo.SourceInfoObserver sourceInfoObserver = new SourceInfo.SourceInfoObserver() {

        // Shows or hides the video button and, when the field has text, moves the field at once to
        // cover it.
        @Override
        public void onEmbeddedVideoChange(boolean newValue) {

            mEmbeddedVideoEnabled = newValue;
            sendVideoCallRequestButton.setVisibility(mEmbeddedVideoEnabled ? View.VISIBLE : View.GONE);
            if (!mMessageField.getText().toString().isEmpty()) {
                startAnimation(true, false, 0);
            }
        }

        // A changed welcome text forces toggleWelcomeMessage to rebuild the entry.
        @Override
        public void onWelcomeMessageChanged(String newValue) {

            toggleWelcomeMessage(true);
        }
    };

    /**
     * Update the UI when messages are inserted or removed asynchronously.
     */
    private final ChatAdapterObserver adapterObserver = new ChatAdapterObserver(this);

    /**
     * Forwards adapter range events to the same handling used for data changes.
     */
    private final RecyclerView.AdapterDataObserver messageObservable = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onItemRangeInserted(final int position, final int itemCount) {

            processOnItemRangeInserted(position, itemCount);
        }

        @Override
        public void onItemRangeRemoved(final int position, final int itemCount) {

            processOnItemRangeRemoved(position, itemCount);
        }
    };

    /**
     * Update UI When messages received.
     */
    private final DataManager.MessageViewUpdaterCallback requestMessageCallback = new DataManager.MessageViewUpdaterCallback() {

        @Override
        public void onStartWaiting() {
        }

        @Override
        public void onPreExecute() {
        }

        // Like the missed-message callback, but without the title, unread badge,
        // between-timestamps chaining or mark-as-read; it also leaves the stored closed state
        // unchanged.
        @Override
        public void onSuccess(List<Message> networkMessages, long startLoadHere, long maxAllowedTimestamp, boolean isThreadExist, boolean isThreadClosed, boolean isTextInputDisbaled, boolean isAgentTyping) {

            if (isChatDestroyed()) {

                return;
            }

            toggleWelcomeMessage(false);

            if (!threadIsClosed) {

                toggleTypingMessage(isAgentTyping);
            }

            // Outside threads mode no closed-thread entry is shown.
            if (Mitanix.getInstance().isThreadsEnabled()) {

                toggleClosedThreadMessage(isThreadClosed);
            }

            if (isTextInputDisbaled) {
                updateKeyboardVisibility(true);
            } else if (mApiInstance.dataManager.getMessagesList().isEmpty()
                    || !mApiInstance.dataManager.getMessagesList().get(mApiInstance.dataManager.getMessagesList().size() - 1).isAgentQuickRepliesMessage()
                    || !mApiInstance.dataManager.getMessagesList().get(mApiInstance.dataManager.getMessagesList().size() - 1).structuredMessage.firstStructuredMessage.isTextInputDisabled) {
                // Leave the input as it is while a quick-replies message disables it
                updateKeyboardVisibility(threadIsClosed);
            }

            DMXUtils.showFirstDateTextViewInChat(mApiInstance.dataManager);

            startRefreshMessageTask();
        }

        @Override
        public void onError(MitanixConnection.MitanixError error) {

            if (isChatDestroyed()) {

                return;
            }

            DMXUtils.showFirstDateTextViewInChat(mApiInstance.dataManager);

            startRefreshMessageTask();
        }
    };

    /**
     * Pulling to refresh loads the next older page of up to 20 messages.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> {

        if (Mitanix.getInstance().isThreadsEnabled()) {

            requestOldMessages(MESSAGE_LIMIT, threadUuid);
        } else {

            requestOldMessages(MESSAGE_LIMIT, null);
        }
    };

    /**
     * Sends non-blank text and removes its draft. Independently it sends the first selected image:
     * a single-thread executor decodes the bitmap and raw bytes from the path or Uri away from the
     * main thread, resolves a Uri to a file path, then closes the footer on the UI thread.
     */
    private final View.OnClickListener sendMessageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (!mMessageField.getText().toString().replaceAll("\\r|\\n", "").trim().equals("")) {

                sendMessage(mMessageField.getText().toString());
                if (Mitanix.getInstance().isThreadsEnabled()) {
                    mApiInstance.dataManager.getUserDatas().removeLocalDraft(isNewThread ? "create_new_thread" : threadUuid);
                } else {
                    mApiInstance.dataManager.getUserDatas().removeLocalDraft();
                }
            }

            if (!mSelectedGalleryImages.isEmpty()) {
                final Object pathOrUri = mSelectedGalleryImages.get(0);

                setIdentityInitiatedThread();

                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(new Runnable() {

                    @Override
                    public void run() {

                        Bitmap bitmap = null;
                        byte[] rawBitmap = null;

                        if (pathOrUri instanceof String) {

                            bitmap = BitmapHelper.getBitmap((String) pathOrUri);
                            rawBitmap = BitmapHelper.getBytes((String) pathOrUri);
                        } else {

                            // A failure while reading from a Uri leaves bitmap null, so the send
                            // is skipped with a log entry.
                            try {

                                bitmap = BitmapHelper.getBitmap(getActivity(), (Uri) pathOrUri);
                                rawBitmap = BitmapHelper.getBytes(getActivity(), (Uri) pathOrUri);
                            } catch (Exception e) {

                            }
                        }

                        if (bitmap != null) {

                            ImageData data = new ImageData(bitmap, rawBitmap);
                            mApiInstance.dataManager.addMessage(new AttachmentData(data),
                                    ((pathOrUri instanceof String) ? (String) pathOrUri : DMXUtils.getPathFromUri(getActivity(), (Uri) pathOrUri)),
                                    threadUuid,
                                    sendMessageCallback);
                        } else {

                            DimeLog.d("Cannot sendMessage: No image found for path or uri: " + pathOrUri);
                        }

                        if (getActivity() != null) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideFooterIfNeeded();
                                }
                            });
                        }
                    }
                });
                // shutdown lets the queued task finish and then releases the executor's thread.
                executorService.shutdown();
            }
        }
    };
}
