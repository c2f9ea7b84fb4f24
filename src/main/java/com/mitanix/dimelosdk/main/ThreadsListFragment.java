/*
 * Shows the user's conversation threads in a list and opens a chat, or a pre-chat form, into the
 * parent container of the list's view. The shared MitanixInternal instance comes from a retained
 * fragment in onCreate, and its dataManager's threads list is the same list object the adapter
 * displays. loadThreads refills that list in place and rebuilds the unread and open index lists,
 * and its callbacks always reschedule the polling task, so each poll leads to the next one. After
 * the first load, the disableNavigationToChat flag stops further loads from opening a chat on
 * their own. onResume registers the fragment, starts a load and restores the scroll state, while
 * onPause unregisters it, stops polling and saves that state.
 */
package com.mitanix.dimelosdk.main;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.Models.RcThread;
import com.mitanix.dimelosdk.helpers.RetainedFragment;
import com.mitanix.dimelosdk.utilities.DMXUtils;
import com.mitanix.dimelosdk.utilities.MitanixTaskDelayer;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Passes itself to RcThreadsListAdapter as the click listener, so a tapped row reaches
 * recyclerViewListClicked with its position in the threads list.
 */
public class ThreadsListFragment extends RcFragment implements Mitanix.RecyclerViewClickListener {

    /**
     * Null means never set: openChatFromThread, openNewThreadWithoutBackButton and the pre-chat
     * branch of openNewThread then use true, while the chat branch of openNewThread passes the
     * value unchanged.
     */
    private Boolean toolbarVisibility;
    /**
     * Created once in onCreate and cleared in onDestroy; each start/stop call checks it for null,
     * so calls made after onDestroy do nothing.
     */
    private MitanixTaskDelayer polling;

    private RecyclerView threadsRecyclerView;
    RcThreadsListAdapter threadsAdapter;

    View progressSpinner;
    /**
     * Set only when a load returns no threads and a pre-chat form URL exists; once it is non-null,
     * later empty loads add no second form.
     */
    RcPreChatFormFragment rcPreChatFormFragment;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Uuid of the thread being opened, either a fresh random one for a new thread or the tapped
     * row's uuid; refreshListThreads uses it to look up the last agent name.
     */
    private String threadUuid;
    /**
     * Either the id of the view group that holds this fragment's view, or R.id.thread_container
     * when opened from the threads activity; the chat or form fragment is added there.
     */
    int containerResId;
    private View threadsLayout;
    private View root;
    private FloatingActionButton createThreadButton;

    /**
     * Current height given to the adapter for the company message row; the two fields below cache
     * it per orientation, where 0 means not measured yet.
     */
    private int chatViewHeight;
    private int chatViewHeightOnPortraitMode;
    private int chatViewHeightOnLandscapeMode;

    private LinearLayoutManager threadsLayoutManager;
    private Parcelable threadsListState;

    /**
     * Positions in the threads list whose unreadCount is above zero, in list order; loadThreads
     * replaces it with a new empty list before each load.
     */
    List<Integer> indexThreadUnread;
    boolean fromThreadActivity;

    /**
     * Row opened through openChatFromThread, or -1 when none; refreshListThreads updates that row
     * once and then resets it to -1.
     */
    private int selectedRowIndex = -1;

    private static final String STATE_SCROLL_POSITION = "mitanix_threads_scroll_position";

    /**
     * Uuid of the thread whose cache was last kept; opening a different thread invalidates the
     * cache first.
     */
    private String cachedThreadUuid;

    /**
     * Once true, loadThreads neither opens a chat nor adds a pre-chat form by itself; every
     * opening path sets it, and so does the first non-empty load.
     */
    boolean disableNavigationToChat = false;
    /**
     * Positions of threads that are not closed; the button logic compares its size with the server
     * limit on parallel open threads.
     */
    ArrayList<Integer> indexThreadOpen = new ArrayList<>();

    // Instance kept in a retained fragment so that it survives configuration changes.
    Mitanix.MitanixInternal mApiInstance;

    /**
     * Uuid read from the arguments; onResume opens the matching thread when a load succeeds and
     * then clears the field, so it opens once.
     */
    private String threadUuidFromNotif;
    private static final String FRGMNT_TAG = "mitanix_threads_internal_retained_fragment";
    private Chat mitanixChat;
    /**
     * True after a new-thread path runs and false after an existing thread is opened; exposed
     * through isNewThread.
     */
    private boolean newThread;

    /**
     * Reference count of the instances, decremented in onDestroy.
     */
    public static final AtomicInteger refCount = new AtomicInteger(0);

    /**
     * Looks up the RetainedFragment under FRGMNT_TAG and creates it when missing, so after a
     * configuration change the same MitanixInternal is reused instead of being fetched again. The
     * data is set on the fragment object in this same call, so mApiInstance is assigned even if
     * the add transaction has not run yet.
     */
    private void dealWithRetainedFragment() {
        RetainedFragment retainedFragment = null;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        retainedFragment = (RetainedFragment) fm.findFragmentByTag(FRGMNT_TAG);

        if (retainedFragment == null) {
            //keep a reference of the retained fragment thanks to the fragment tag.
            retainedFragment = new RetainedFragment();
            fm.beginTransaction().add(retainedFragment, FRGMNT_TAG).commitAllowingStateLoss();
        }

        // Stores the instance only when the retained fragment holds none, so an earlier stored
        // instance is kept.
        if (retainedFragment.getData() == null) {
            retainedFragment.setData(Mitanix.getInstancePrivate(getActivity()).mMitanixInternal);
        }

        mApiInstance = (Mitanix.MitanixInternal) retainedFragment.getData();
    }

    /**
     * Copies this fragment's customization into the chat fragment's own customization, so the chat
     * picks up the same colors and images.
     */
    private void initChatCustomization(Chat mitanixChat) {
        Customization customization = this.getCustomization();
        Customization customizationChat = mitanixChat.getCustomization();
        customizationChat.setCustomization(customization);
    }

    /**
     * Shows the refresh indicator and loads threads; both success and error turn the indicator
     * off, while the other two callbacks do nothing.
     */
    private void loadPullToRefreshData() {
        swipeRefreshLayout.setRefreshing(true);
        loadThreads(new DataManager.ThreadViewUpdaterCallback() {
            @Override
            public void onSuccess(List<RcThread> threads) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(MitanixConnection.MitanixError error) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onStartWaiting() {
            }
        });
    }

    /**
     * Opens a new conversation in one of two ways. If the source info has a pre-chat form URL, it
     * adds RcPreChatFormFragment to the parent container and returns. Otherwise, when attached
     * with a view, it replaces any chat fragment under the chat tag with a new chat that has a
     * fresh random uuid. globalUnreadCount is the sum over all rows, e.g. unread counts 2, 0 and 3
     * give 5.
     */
    private void openNewThread(boolean isUserVisibleHint, boolean fromCreateThreadButton) {
        if (mApiInstance.dataManager.getSourceInfo().getPreChatFormUrl() != null) {
            // The parent view group's id is the container that the form is added to, next to this
            // list.
            containerResId = ((ViewGroup) getView().getParent()).getId();
            Bundle args = new Bundle();
            args.putBoolean("isNewThread", true);
            args.putInt("localUnreadCount", 0);
            int globalUnreadCount = 0;
            for (RcThread rcThread : mApiInstance.dataManager.getThreadsList()) {
                globalUnreadCount += rcThread.unreadCount;
            }
            args.putInt("globalUnreadCount", globalUnreadCount);
            args.putBoolean("backDisabled", false);
            args.putBoolean("fromThreadActivity", fromThreadActivity);
            args.putBoolean("fromCreateThreadButton",fromCreateThreadButton);
            args.putBoolean("isUserVisibleHint",isUserVisibleHint);
            // Looks up an optional string resource named mitanix_toolbar_title in the host app's
            // package; an id of 0 means it is not defined, so no title is passed.
            int id = getResources().getIdentifier("mitanix_toolbar_title", "string", getActivity().getPackageName());
            if (id != 0) {
                args.putString("title", getString(id));
            }

            RcPreChatFormFragment fragment = new RcPreChatFormFragment();
            if (!fromThreadActivity) {
                // without ThreadsActivity, the pre-chat form reports back to this list
                fragment.setThreadsListFragment(this);
            }
            fragment.setArguments(args);
            if (toolbarVisibility == null) {
                fragment.setToolbarVisibility(true);
            } else {
                fragment.setToolbarVisibility(toolbarVisibility);
            }
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.beginTransaction()
                    .add(containerResId, fragment, "mitanix_activity_prechat_fragment")
                    .commit();
            return;
        }

        // getView() and getActivity() are dereferenced below, so nothing happens when the fragment
        // is detached or has no view.
        if (isAdded() && getView() != null) {
            // Set before the chat opens so that a load finishing later does not open another chat
            // over this one.
            disableNavigationToChat = true;
            containerResId = ((ViewGroup) getView().getParent()).getId();

            // When the parent has no id there is nothing to add the chat to, so this branch leaves
            // the screen unchanged.
            if (containerResId != View.NO_ID) {
                newThread = true;
                // Removes the existing chat first, so at most one fragment holds the chat tag
                // after the add below.
                Chat mitanixChat = (Chat) getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
                if (mitanixChat != null) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .remove(mitanixChat)
                            .commit();
                }

                mitanixChat = Mitanix.getInstance().newChatFragment();
                if (!fromThreadActivity) {
                    // without ThreadsActivity, the chat reports back to this list
                    mitanixChat.setThreadsListFragment(this);
                }
                // The uuid for the new thread is made on the device; the cache is reset for it and
                // the global thread uuid is set to it before the chat is built.
                threadUuid = UUID.randomUUID().toString();
                Bundle args = new Bundle();
                if (threadUuid != null && threadUuid.length() > 0) {
                    args.putString("threadUuid", threadUuid);
                }
                mApiInstance.dataManager.invalidateCacheFileExceptLocalDraftAndWelcomeMessage(threadUuid);
                mitanixChat.setToolbarVisibility(toolbarVisibility);
                Mitanix.getInstance().setThreadUuid(threadUuid);

                args.putBoolean("isNewThread", true);
                args.putInt("localUnreadCount", 0);
                int globalUnreadCount = 0;
                for (RcThread rcThread : mApiInstance.dataManager.getThreadsList()) {
                    globalUnreadCount += rcThread.unreadCount;
                }
                args.putInt("globalUnreadCount", globalUnreadCount);
                args.putBoolean("backDisabled", false);
                args.putBoolean("fromThreadActivity", fromThreadActivity);
                args.putBoolean("fromCreateThreadButton",fromCreateThreadButton);

                int id = getResources().getIdentifier("mitanix_toolbar_title", "string", this.getActivity().getPackageName());
                if (id != 0) {
                    args.putString("title", getString(id));
                }

                mitanixChat.setArguments(args);
                mitanixChat.setUserVisibleHint(isUserVisibleHint);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.beginTransaction()
                        .add(containerResId, mitanixChat, "mitanix_activity_chat_fragment")
                        .commit();
                // commit() only schedules the transaction, so the customization is copied before
                // the chat fragment creates its views.
                initChatCustomization(mitanixChat);
            }
        }
    }

    /**
     * Sets the height of the company message row. In the threads activity (threads enabled) or
     * when a thread fragment is present, it uses the screen height minus the status and navigation
     * bars: half in landscape, a third in portrait. For example, 2400 − 80 − 120 = 2200 gives 733
     * in portrait and 1100 in landscape. Otherwise it uses the root view's measured height, cached
     * per orientation.
     */
    private void refreshCompanyMessageViewHeight(final int orientationMode) {
        final int screenHeight = DMXUtils.getScreenHeight(getActivity());
        final int statusBarHeight = DMXUtils.getStatusBarHeight(getActivity());
        final int navigationBarHeight = DMXUtils.getNavigationBarHeight(getActivity(), false);

        // Integer division truncates, so 2200 / 3 gives 733.
        final int threeCellHeight = (screenHeight - statusBarHeight - navigationBarHeight) / 3;
        final int twoCellHeight = (screenHeight - statusBarHeight - navigationBarHeight) / 2;
        if ((Mitanix.getInstance().isThreadsEnabled()
                && fromThreadActivity) ||
                (!Mitanix.getInstance().isThreadsEnabled()
                        && getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment") != null)) {
            if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                chatViewHeight = twoCellHeight;
            } else {
                chatViewHeight = threeCellHeight;
            }
            threadsAdapter.setCompanyMessageViewHeight(chatViewHeight);
            // Item animation is turned off so the new height is applied without animating the
            // rows.
            threadsRecyclerView.setItemAnimator(null);
        } else {
            if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                // A cached landscape height is reused as is; a value of 0 means the root has not
                // been measured in this orientation yet.
                if (chatViewHeightOnLandscapeMode != 0) {
                    chatViewHeight = chatViewHeightOnLandscapeMode;
                    threadsAdapter.setCompanyMessageViewHeight(chatViewHeight);
                    threadsRecyclerView.setItemAnimator(null);
                } else {
                    // Posting to root delays the read until the runnable runs on the UI thread
                    // after the pending layout, when getMeasuredHeight holds the real size; e.g.
                    // 1500 gives 750.
                    root.post(new Runnable() {
                        @Override
                        public void run() {
                            chatViewHeightOnLandscapeMode = root.getMeasuredHeight() / 2;
                            chatViewHeight = chatViewHeightOnLandscapeMode;
                            threadsAdapter.setCompanyMessageViewHeight(chatViewHeight);
                            threadsRecyclerView.setItemAnimator(null);
                        }
                    });
                }
            } else {
                if (chatViewHeightOnPortraitMode != 0) {
                    chatViewHeight = chatViewHeightOnPortraitMode;
                    threadsAdapter.setCompanyMessageViewHeight(chatViewHeight);
                    threadsRecyclerView.setItemAnimator(null);
                } else {
                    root.post(new Runnable() {
                        @Override
                        public void run() {
                            // Portrait uses a third of the root's height, e.g. 1500 gives 500, and
                            // the result is cached for later calls.
                            chatViewHeightOnPortraitMode = root.getMeasuredHeight() / 3;
                            chatViewHeight = chatViewHeightOnPortraitMode;
                            threadsAdapter.setCompanyMessageViewHeight(chatViewHeight);
                            threadsRecyclerView.setItemAnimator(null);
                        }
                    });
                }
            }
        }
    }

    private void registerToMitanix() {
        refCount.incrementAndGet();
    }

    /**
     * Applies the state saved in onPause once, then clears it so a later resume does not jump back
     * to an old position.
     */
    private void restoreThreadsListState() {
        if (threadsListState != null) {
            threadsLayoutManager.onRestoreInstanceState(threadsListState);
            threadsListState = null; // Clear the value after restoration
        }
    }

    /**
     * Schedules the next poll. Every success and error path of loadThreads ends here, which keeps
     * the cycle load, callback, schedule, task, load going.
     */
    final void startRefreshThreadTask() {
        if (polling != null) {
            polling.startDelayedTask();
        }
    }

    private void stopRefreshThreadTask() {
        if (polling != null) {
            polling.stopDelayedTask();
        }
    }

    private void unRegisterFromMitanix() {
        refCount.decrementAndGet();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first: the next line reads defaultConfigurationLocale from mApiInstance.
        dealWithRetainedFragment();

        DMXUtils.updateLanguageLegacy(getActivity(),mApiInstance.defaultConfigurationLocale);

        if (polling == null) {
            // The polling task unregisters the fragment when it has no activity. When the list is
            // visible it loads threads, whose callbacks reschedule the task; when hidden it only
            // reschedules, so polling keeps ticking until the list is seen again.
            polling = new MitanixTaskDelayer(() -> {
                if (getActivity() == null) {
                    Mitanix.getInstance().unRegisterThread(ThreadsListFragment.this);
                }

                if (isThreadsListVisible()) {
                    loadThreads();
                } else {
                    startRefreshThreadTask();
                }
            });
        }

        // Restores the measured heights; missing keys give 0, which makes
        // refreshCompanyMessageViewHeight measure again.
        if (savedInstanceState != null) {
            chatViewHeight = savedInstanceState.getInt("chatViewHeight", 0);
            chatViewHeightOnPortraitMode = savedInstanceState.getInt("chatViewHeightPortrait",0);
            chatViewHeightOnLandscapeMode = savedInstanceState.getInt("chatViewHeightLandscape",0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Mitanix.MitanixListener mitanixListener = Mitanix.getInstance().getMitanixListener();
        if (mitanixListener != null) {
            mitanixListener.onOpen(Mitanix.getInstance());
        }

        // With a retained instance, onCreate and onDestroy are skipped across configuration
        // changes, so fields such as polling and the cached heights survive rotation.
        setRetainInstance(true);
        root = inflater.inflate(R.layout.rc_threads_list_fragment, container, false);
        return root;
    }

    @Override
    public void onDestroy() {
        // Notifies the app listener that the threads screen closed; the matching onOpen call is
        // made when the view is created.
        Mitanix.MitanixListener mitanixListener = Mitanix.getInstance().getMitanixListener();
        if (mitanixListener != null) {
            mitanixListener.onClose(Mitanix.getInstance());
        }

        unRegisterFromMitanix();

        // Clearing these makes later loadThreads calls return early and start/stop polling calls
        // do nothing.
        threadUuidFromNotif = null;

        mApiInstance = null;
        polling = null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (Mitanix.getInstance() != null) {
            // Registration is removed before the view goes away, so no thread updates are
            // delivered to a fragment without views.
            Mitanix.getInstance().unRegisterThread(this);
        }

        // Detaching the adapter lets the RecyclerView drop its views, while the threadsAdapter
        // field is kept.
        threadsRecyclerView.setAdapter(null);
        threadsRecyclerView = null;

        mitanixChat = null;

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Mitanix.getInstance().unRegisterThread(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            Mitanix.getInstance().unRegisterThread(this);
        } else {
            Mitanix.getInstance().registerThread(this);
        }
    }

    @Override
    public void onPause() {
        // The connection receiver is stopped and polling halted while paused; onResume starts both
        // again.
        if (getActivity() != null) {
            Mitanix.getInstance().stopConnectionStateReceiver(getActivity().getApplicationContext());
        }
        stopRefreshThreadTask();
        Mitanix.getInstance().unRegisterThread(this);

        // Saved here and applied once by restoreThreadsListState in onResume.
        threadsListState = threadsLayoutManager.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onResume() {
        // On each resume: recompute the row height for the current orientation, restart the
        // connection receiver, register again and reload when polling permits. When launched from
        // a notification, the success callback opens the thread whose uuid matches; if no row
        // matches, the uuid stays set and is tried again on the next resume.
        super.onResume();

        refreshCompanyMessageViewHeight(getResources().getConfiguration().orientation);

        if (getActivity() != null) {
            Mitanix.getInstance().startConnectionStateReceiver(getActivity().getApplicationContext());
        }
        Mitanix.getInstance().registerThread(this);
        if (polling.isFutureTaskAllowed()) {
            loadThreads(new DataManager.ThreadViewUpdaterCallback() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onStartWaiting() {
                }

                @Override
                public void onSuccess(List<RcThread> allThreads) {
                    if (threadUuidFromNotif != null) {
                        RcThread rcThread = mApiInstance.dataManager.getThreadByUuid(threadUuidFromNotif, allThreads);
                        if (rcThread != null) {
                            openChatFromThread(rcThread, true);
                            threadUuidFromNotif = null;
                        }
                    }
                }

                @Override
                public void onError(MitanixConnection.MitanixError error) {
                }
            });
        }

        // Runs right away, before the load above completes, restoring the state saved in onPause.
        restoreThreadsListState();
    }

    /**
     * Lets the host pass a new orientation so the company row height is recomputed without a
     * resume.
     */
    public void onRotate(final int orientationMode) {
        refreshCompanyMessageViewHeight(orientationMode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the scroll position when not on last item
        if (threadsLayoutManager != null && threadsAdapter != null && threadsLayoutManager.findLastCompletelyVisibleItemPosition() != threadsAdapter.getItemCount() - 1) {
            outState.putParcelable(STATE_SCROLL_POSITION, threadsLayoutManager.onSaveInstanceState());
        }

        outState.putInt("chatViewHeight", chatViewHeight);
        outState.putInt("chatViewHeightPortrait", chatViewHeightOnPortraitMode);
        outState.putInt("chatViewHeightLandscape", chatViewHeightOnLandscapeMode);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            fromThreadActivity = args.getBoolean("fromThreadActivity");
            threadUuidFromNotif = args.getString("threadUuidFromNotif");
        }

        if (getActivity().findViewById(R.id.rc_custom_toolbar) != null) {
            getActivity().findViewById(R.id.rc_custom_toolbar).setVisibility(View.GONE);
        }

        Mitanix.MitanixListener mitanixListener = Mitanix.getInstance().getMitanixListener();
        if (mitanixListener != null) {
            mitanixListener.onOpen(Mitanix.getInstance());
        }

        createThreadButton = view.findViewById(R.id.create_thread_button);
        progressSpinner = view.findViewById(R.id.progress_spinner);
        threadsLayout = view.findViewById(R.id.threads_layout);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            mApiInstance.connection.refreshIsDeviceConnected();
            if (mApiInstance.connection.isDeviceConnected()) {
                loadPullToRefreshData();
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        threadsRecyclerView = view.findViewById(R.id.threads_list);
        threadsRecyclerView.setHasFixedSize(true);
        threadsLayoutManager = new LinearLayoutManager(getActivity());
        threadsRecyclerView.setLayoutManager(threadsLayoutManager);
        // Builds the index lists from the cached threads; e.g. A (2 unread, open), B (0, closed),
        // C (0, open) gives unread [0] and open [0, 2].
        if(mApiInstance.dataManager.getThreadsList().size() > 0){
            indexThreadUnread = new ArrayList<>();
            for (RcThread rcThread : mApiInstance.dataManager.getThreadsList()) {
                if(rcThread.unreadCount > 0){
                    indexThreadUnread.add(mApiInstance.dataManager.getThreadsList().indexOf(rcThread));
                }
                if(!rcThread.closed){
                    indexThreadOpen.add(mApiInstance.dataManager.getThreadsList().indexOf(rcThread));
                }
            }
        }
        // Restore state if available
        if (savedInstanceState != null) {
            Parcelable scrollState;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                scrollState = savedInstanceState.getParcelable(STATE_SCROLL_POSITION, Parcelable.class);
            } else {
                //noinspection deprecation
                scrollState = savedInstanceState.getParcelable(STATE_SCROLL_POSITION);
            }
            if (scrollState != null) {
                threadsLayoutManager.onRestoreInstanceState(scrollState);
            }
        }
        // updateView is the callback run when customization changes, and it reapplies the list
        // background color.
        Runnable update = this::updateView;
        // An existing customization gets a new sub-customization chained beneath it and is then
        // applied; without one, a fresh customization is created and initialised.
        if (mCustomization != null) {
            Customization subCustomization = new Customization(update);
            subCustomization.init(getContext(), getResources());
            subCustomization.setCustomization(mCustomization);
            // Chain the new customization.
            mCustomization.setCustomization(subCustomization);
            mCustomization.setUpdate(update);
            mCustomization.apply();
        } else {
            mCustomization = new Customization(update);
            mCustomization.init(getContext(), getResources());
        }

        swipeRefreshLayout.setColorSchemeResources(mCustomization.threadsListRefreshControlTintColors);

        createThreadButton.setBackgroundTintList(ColorStateList.valueOf(mCustomization.createNewThreadBackgroundColor));
        // fall back to the default icon if the resource is missing
        try {
            createThreadButton.setImageResource(mCustomization.createNewThreadImage);
        } catch (Resources.NotFoundException error) {
            createThreadButton.setImageResource(R.drawable.rc_start);
        }
        createThreadButton.setColorFilter(mCustomization.createNewThreadImageColor);

        // The adapter receives the dataManager's list itself, so changes to that list show once
        // the adapter is notified.
        threadsAdapter = new RcThreadsListAdapter(mApiInstance.dataManager.getThreadsList(), ThreadsListFragment.this, mCustomization);
        // When launched from a notification, the adapter is attached 400 ms later on the main
        // looper rather than at once.
        if (  threadUuidFromNotif != null && !threadUuidFromNotif.isEmpty() ) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    threadsRecyclerView.setAdapter(threadsAdapter);
                }
            }, 400);
        } else {
            threadsRecyclerView.setAdapter(threadsAdapter);
        }
        threadsRecyclerView.setItemAnimator(null);

        progressSpinner = view.findViewById(R.id.progress_spinner);
        mApiInstance.connection.refreshIsDeviceConnected();
        // Shows the spinner only when connected and nothing is cached yet; the load callbacks hide
        // it.
        if (mApiInstance.connection.isDeviceConnected() && mApiInstance.dataManager.getThreadsList() != null && mApiInstance.dataManager.getThreadsList().size() == 0) {
            progressSpinner.setVisibility(View.VISIBLE);
        }

        // The button opens a new thread, passing the fragment's current visible hint and marking
        // that the button was used.
        createThreadButton.setOnClickListener((View onClickedView) -> openNewThread(getUserVisibleHint(),true));

        // When visible, open a new thread, the first unread thread or the only open thread automatically
        if(isThreadsListVisible()) {
            if (Mitanix.getInstance().mMitanixInternal.dataManager.getThreadsList().size() == 0 ) {
                openNewThreadWithoutBackButton(true);
            } else if (indexThreadUnread.size() > 0) {
                recyclerViewListClicked(indexThreadUnread.get(0),true);
            } else if (indexThreadOpen.size() == 1) {
                recyclerViewListClicked(indexThreadOpen.get(0),true);
            } else if (indexThreadOpen.size() == 0){
                openNewThread(true,false);
            }
        }
    }

    /**
     * Opens an existing thread in a chat fragment, replacing any chat under the chat tag. The
     * container is R.id.thread_container inside the threads activity, and the parent of this list
     * otherwise. The row's unread count becomes localUnreadCount and the sum over all rows becomes
     * globalUnreadCount.
     */
    public void openChatFromThread(RcThread rcThread,boolean isUserVisibleHint) {
        if (isAdded() && getView() != null) {
            disableNavigationToChat = true;
            if (fromThreadActivity) {
                containerResId = R.id.thread_container;
            } else {
                containerResId = ((ViewGroup) getView().getParent()).getId();
            }

            if (containerResId != View.NO_ID) {
                // Stops any pull-to-refresh animation that is still showing before leaving the
                // list.
                swipeRefreshLayout.setRefreshing(false);
                newThread = false;
                // Records the row so refreshListThreads can update its preview later; indexOf
                // returns -1 when the thread is not in the list.
                selectedRowIndex = mApiInstance.dataManager.getThreadsList().indexOf(rcThread);
                //Update thread uuid
                threadUuid = rcThread.uuid;
                // The cache is invalidated only when switching threads, so reopening the same
                // thread keeps its cached data.
                if (cachedThreadUuid == null || !cachedThreadUuid.equals(threadUuid)) {
                    mApiInstance.dataManager.invalidateCacheFileExceptLocalDraftAndSourceInfo();
                    cachedThreadUuid = threadUuid;
                }
                Chat mitanixChat = (Chat) getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
                if (mitanixChat != null) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .remove(mitanixChat)
                            .commit();
                }
                mitanixChat = Mitanix.getInstance().newChatFragment();
                if (!fromThreadActivity) {
                    mitanixChat.setThreadsListFragment(this);
                }
                Mitanix.getInstance().setThreadUuid(threadUuid);
                Bundle args = new Bundle();

                int globalUnreadCount = 0;
                for (RcThread thread : mApiInstance.dataManager.getThreadsList()) {
                    globalUnreadCount += thread.unreadCount;
                }
                args.putInt("globalUnreadCount", globalUnreadCount);
                args.putInt("localUnreadCount", rcThread.unreadCount);
                args.putBoolean("backDisabled", false);
                String title = rcThread.userName;
                // A thread with no user name is titled with the waiting-for-agent string.
                if (title == null || title.length() < 1) {
                    title = getActivity().getString(R.string.rc_waiting_for_agent);
                }
                args.putString("title", title);
                args.putBoolean("threadClosed", rcThread.closed);
                args.putBoolean("disableTextInput", rcThread.disableTextInput);
                args.putBoolean("fromThreadActivity", fromThreadActivity);
                if (threadUuid != null && threadUuid.length() > 0) {
                    args.putString("threadUuid", threadUuid);
                }
                mitanixChat.setArguments(args);
                mitanixChat.setUserVisibleHint(isUserVisibleHint);
                if (toolbarVisibility == null) {
                    mitanixChat.setToolbarVisibility(true);
                } else {
                    mitanixChat.setToolbarVisibility(toolbarVisibility);
                }
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.beginTransaction()
                        .add(containerResId, mitanixChat, "mitanix_activity_chat_fragment")
                        .commit();
                initChatCustomization(mitanixChat);
            }
        }
    }

    /**
     * Opens a new thread automatically with back navigation disabled. Unlike openNewThread, it
     * does nothing when a chat fragment is already present. The chat is marked as an automatic new
     * thread, and because setToolbarVisibility(false) runs last, its toolbar ends up hidden.
     */
    public void openNewThreadWithoutBackButton(boolean isUserVisibleHint) {
        if (isAdded() && getView() != null) {
            disableNavigationToChat = true;
            newThread = true;
            selectedRowIndex = -1;
            // The existing chat is looked up into the field; it is replaced below only when the
            // lookup returns null.
            mitanixChat = (Chat) getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");

            containerResId = ((ViewGroup) getView().getParent()).getId();
            if (mitanixChat == null && containerResId != View.NO_ID) {
                threadUuid = UUID.randomUUID().toString();
                mApiInstance.dataManager.invalidateCacheFileExceptLocalDraftAndWelcomeMessage(threadUuid);

                mitanixChat = Mitanix.getInstance().newChatFragment();
                Mitanix.getInstance().setThreadUuid(threadUuid);
                Bundle args = new Bundle();

                int globalUnreadCount = 0;
                for (RcThread thread : mApiInstance.dataManager.getThreadsList()) {
                    globalUnreadCount += thread.unreadCount;
                }
                args.putInt("localUnreadCount", 0);
                args.putInt("globalUnreadCount", globalUnreadCount);
                args.putBoolean("backDisabled", true);
                args.putString("threadUuid", threadUuid);
                args.putBoolean("isNewThread", true);
                args.putBoolean("fromThreadActivity", fromThreadActivity);
                int id = getResources().getIdentifier("mitanix_toolbar_title", "string", getActivity().getPackageName());
                if (id != 0) {
                    args.putString("title", getString(id));
                }
                mitanixChat.setArguments(args);
                if (toolbarVisibility == null) {
                    mitanixChat.setToolbarVisibility(true);
                } else {
                    mitanixChat.setToolbarVisibility(toolbarVisibility);
                }
                mitanixChat.setAutomaticNewThread(true);
                mitanixChat.setToolbarVisibility(false);
                mitanixChat.setUserVisibleHint(isUserVisibleHint);
                if (!fromThreadActivity) {
                    // without ThreadsActivity, the chat reports back to this list
                    mitanixChat.setThreadsListFragment(this);
                }
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.beginTransaction()
                        .add(containerResId, mitanixChat, "mitanix_activity_chat_fragment")
                        .commit();

                // An optional bool resource mitanix_toolbar_display_title set to false hides the
                // action bar title; a missing resource or true shows it. The cast requires the
                // host activity to be an AppCompatActivity.
                int identifier = getResources().getIdentifier("mitanix_toolbar_display_title", "bool", getActivity().getPackageName());
                if (identifier != 0 && !getResources().getBoolean(identifier)) {
                    if (((AppCompatActivity) this.getActivity()).getSupportActionBar() != null) {
                        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                    }
                } else {
                    if (((AppCompatActivity) this.getActivity()).getSupportActionBar() != null) {
                        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
                    }
                }

                initChatCustomization(mitanixChat);
            }
        }
    }

    @Override
    public void recyclerViewListClicked(int position ,boolean isUserVisibleHint) {
        if (isAdded() && getView() != null) {
            openChatFromThread(mApiInstance.dataManager.getThreadsList().get(position),isUserVisibleHint);
        }
    }

    /**
     * Updates the list after the open chat's messages change, using the last message. Welcome,
     * video call request and bot messages change nothing. A closing message is replaced by the one
     * before it. The parameter newThread, not the field, chooses between inserting a new row and
     * updating the selected one.
     */
    public void refreshListThreads(Boolean newThread) {
        if (mApiInstance.dataManager.getMessagesList().size() != 0) {
            progressSpinner.setVisibility(View.GONE);
            Message lastMessage = mApiInstance.dataManager.getMessagesList().get(mApiInstance.dataManager.getMessagesList().size() - 1);
            String agentName = mApiInstance.dataManager.getLastAgentName(threadUuid);
            boolean isWelcome = lastMessage.equals(mApiInstance.dataManager.getMessages().getWelcomeMessage());
            boolean isVideoCallRequest = lastMessage.isVideoCallRequestMessage();
            boolean isThreadCreatedByBot = lastMessage.isBot;
            if (!isVideoCallRequest && !isThreadCreatedByBot && !isWelcome) {

                if (threadsAdapter != null) {
                    if (lastMessage.threadIsClosed) {
                        lastMessage = mApiInstance.dataManager.getMessagesList().get(mApiInstance.dataManager.getMessagesList().size() - 2);
                    }
                    String text;
                    // Preview text priority: message text, then the pin emoji for a location, then
                    // the first attachment's preview icon, else empty.
                    if (lastMessage.text != null && lastMessage.text.length() > 0) {
                        text = lastMessage.text;
                    } else if (lastMessage.hasLocation()) {
                        text = "\ud83d\udccd"; // Pin emoji
                    } else if (lastMessage.hasAttachments()) {
                        text = lastMessage.attachments.getList().get(0).getAttachmentsPreviewIcon();
                    } else {
                        text = "";
                    }

                    if (newThread) {
                        // New rows start with 0 unread and use the last agent's name for this
                        // thread.
                        RcThread rcThread = new RcThread(lastMessage.threadUuid, lastMessage.sender, text, lastMessage.date, agentName, 0);
                        //set the newThread to the first place if we not have a company message else in the second place
                        int index = !mApiInstance.dataManager.getThreadsList().isEmpty() && mApiInstance.dataManager.getThreadsList().get(0).isValidCompanyMessage() ? 1 : 0;
                        // Inserts after a leading company message, e.g. [company, T1] becomes
                        // [company, new, T1]; without one the row goes first.
                        mApiInstance.dataManager.getThreadsList().add(index, rcThread);
                        threadsAdapter.notifyItemInserted(index);
                        threadsRecyclerView.setItemAnimator(null);
                        threadsLayoutManager.scrollToPosition(mApiInstance.dataManager.getThreadsList().get(0).isValidCompanyMessage() ? 1 : 0);
                    } else if (selectedRowIndex != -1) {
                        RcThread updateRow = mApiInstance.dataManager.getThreadsList().get(selectedRowIndex);
                        updateRow.unreadCount = 0;
                        updateRow.sender = lastMessage.sender;
                        updateRow.date = lastMessage.date;
                        updateRow.userName = agentName;
                        updateRow.text = text;
                        mApiInstance.dataManager.getThreadsList().set(selectedRowIndex, updateRow);
                        threadsAdapter.notifyItemChanged(selectedRowIndex);
                        threadsRecyclerView.setItemAnimator(null);
                        selectedRowIndex = -1;
                    }

                    // With only one row, its thread becomes the cached one, so opening it later
                    // keeps the cache.
                    if (mApiInstance.dataManager.getThreadsList().size() == 1) {
                        cachedThreadUuid = lastMessage.threadUuid;
                    }
                    // Starts a server reload; the index lists below are rebuilt from the list as
                    // it stands now, before that reload returns.
                    loadThreads();

                    if (mApiInstance.dataManager.getThreadsList().isEmpty() == false) {
                        indexThreadOpen.clear();
                        for (RcThread rcThread : mApiInstance.dataManager.getThreadsList()) {
                            if(rcThread.unreadCount > 0){
                                indexThreadUnread.add(mApiInstance.dataManager.getThreadsList().indexOf(rcThread));
                            }
                            if(!rcThread.closed){
                                indexThreadOpen.add(mApiInstance.dataManager.getThreadsList().indexOf(rcThread));
                            }
                        }
                    }
                    updateCreateThreadButtonVisibility(mApiInstance.dataManager.getThreadsList());
                }
            }
        }
    }

    /**
     * Setters are meant for the host before a chat is opened; the uuid is overwritten by each
     * opening path.
     */
    public void setThreadUuid(String threadUuid) {
        this.threadUuid = threadUuid;
    }

    public void setToolbarVisibility(Boolean toolbarVisibility) {
        this.toolbarVisibility = toolbarVisibility;
    }

    /**
     * True after either new-thread path and false after openChatFromThread.
     */
    public boolean isNewThread() {
        return newThread;
    }

    void updateView() {
        // Apply the background color from customization
        int bkgColor = mCustomization.threadsListBackgroundColor;
        // NO_COLOR leaves the layout background unchanged.
        if (bkgColor != Customization.NO_COLOR) {
            threadsLayout.setBackgroundColor(bkgColor);
        }
    }

    /**
     * Runs on the UI thread. The button is hidden when there are no threads and shown only while
     * the open-thread count is below the server's limit, e.g. limit 3 with 2 open shows it, 3 open
     * hides it.
     */
    final void updateCreateThreadButtonVisibility(final List<RcThread> threads){
        if(createThreadButton != null && getActivity() != null){
            getActivity().runOnUiThread(() -> {
                // check if we have threads and if we can open a new one

                if(threads.isEmpty()){
                    createThreadButton.setVisibility(View.GONE);
                    return;
                }

                boolean displayNewOne = false;

                if(indexThreadOpen.size() < mApiInstance.connection.getMaxParallelOpenThreads()){
                    displayNewOne = true;
                }

                createThreadButton.setVisibility(displayNewOne ? View.VISIBLE : View.GONE);
            });
        }
    }

    /**
     * Visible means shown and hinted as visible to the user; when nested, the parent must be both
     * as well.
     */
    boolean isThreadsListVisible() {
        boolean threadUserVisibleHint;
        boolean isVisible;
        if (getParentFragment() == null) {
            threadUserVisibleHint = getUserVisibleHint();
            isVisible = isVisible();
        } else {
            threadUserVisibleHint = getUserVisibleHint() && getParentFragment().getUserVisibleHint();
            isVisible = isVisible() && getParentFragment().isVisible();
        }
        return isVisible && threadUserVisibleHint;
    }

    /**
     * Loads without a caller callback; used by polling and by refreshListThreads.
     */
    void loadThreads() {
        loadThreads(null);
    }

    /**
     * Returns early after onDestroy has cleared mApiInstance. Each result is forwarded to the
     * caller's callback first and then handled here. Both success and error hide the spinner, and
     * each path reschedules polling.
     */
    private void loadThreads(final DataManager.ThreadViewUpdaterCallback requestThreadCallback) {
        if (mApiInstance == null)
        {
            return;
        }

        if ( progressSpinner != null && mApiInstance.dataManager.getThreadsList() != null && mApiInstance.dataManager.getThreadsList().size() == 0) {
            progressSpinner.setVisibility(View.VISIBLE);
        }

        // A new list is made per load, so positions from an earlier load are not kept.
        indexThreadUnread = new ArrayList<>();

        mApiInstance.dataManager.loadThreads(new DataManager.ThreadViewUpdaterCallback() {
            @Override
            public void onError(MitanixConnection.MitanixError error) {
                if (requestThreadCallback != null) {
                    requestThreadCallback.onError(error);
                }
                // When visible, the spinner is hidden via the activity's UI thread; when hidden,
                // it is hidden directly on the current thread.
                if (isThreadsListVisible()) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressSpinner.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    progressSpinner.setVisibility(View.GONE);
                }

                if (mApiInstance != null) {
                    updateCreateThreadButtonVisibility(mApiInstance.dataManager.getThreadsList());
                }

                startRefreshThreadTask();
            }

            @Override
            public void onPreExecute() {
                if (requestThreadCallback != null) {
                    requestThreadCallback.onPreExecute();
                }
            }

            @Override
            public void onStartWaiting() {
                if (requestThreadCallback != null) {
                    requestThreadCallback.onStartWaiting();
                }
            }

            @Override
            public void onSuccess(final List<RcThread> threads) {
                if (requestThreadCallback != null) {
                    requestThreadCallback.onSuccess(threads);
                }
                if (isThreadsListVisible()) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressSpinner.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    progressSpinner.setVisibility(View.GONE);
                }

                if (mApiInstance == null) {
                    startRefreshThreadTask();
                    return;
                }
                // An empty result leads to navigation only while disableNavigationToChat is false:
                // with a pre-chat URL the form is added once, without back navigation; otherwise a
                // new thread opens, but only when the list is visible.
                if(threads.size() == 0){
                    if(!disableNavigationToChat) {
                        if (mApiInstance.dataManager.getSourceInfo().getPreChatFormUrl() != null) {
                            if(rcPreChatFormFragment == null) {
                                // Like openNewThreadWithoutBackButton, so no later load opens a chat over the form's.
                                disableNavigationToChat = true;
                                containerResId = ((ViewGroup) getView().getParent()).getId();
                                Bundle args = new Bundle();
                                args.putBoolean("isNewThread", true);
                                args.putInt("localUnreadCount", 0);
                                int globalUnreadCount = 0;
                                for (RcThread rcThread : mApiInstance.dataManager.getThreadsList()) {
                                    globalUnreadCount += rcThread.unreadCount;
                                }
                                args.putInt("globalUnreadCount", globalUnreadCount);
                                args.putBoolean("backDisabled", true);
                                args.putBoolean("fromThreadActivity", fromThreadActivity);
                                args.putBoolean("fromCreateThreadButton",false);
                                args.putBoolean("isUserVisibleHint",false);

                                int id = getResources().getIdentifier("mitanix_toolbar_title", "string", getActivity().getPackageName());
                                if (id != 0) {
                                    args.putString("title", getString(id));
                                }
                                rcPreChatFormFragment = new RcPreChatFormFragment();
                                rcPreChatFormFragment.setArguments(args);
                                rcPreChatFormFragment.setToolbarVisibility(false);
                                if (rcPreChatFormFragment != null) {
                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    fm.beginTransaction()
                                            .add(containerResId, rcPreChatFormFragment)
                                            .commit();
                                }
                            }
                        } else {
                            // no threads and no pre-chat form: open a new thread directly
                            if(isThreadsListVisible()){
                                openNewThreadWithoutBackButton(true);
                            }
                        }
                    }
                } else {
                    // Clearing and refilling keeps the same list object that the adapter and the
                    // index lookups use.
                    mApiInstance.dataManager.getThreadsList().clear();
                    // A valid company message is put at the front of the server result, so the
                    // shared list and the adapter update get the same rows, e.g. [T1, T2] becomes
                    // [C, T1, T2].
                    if (mApiInstance.dataManager.getSourceInfo().getCompanyMessage().isValidCompanyMessage()) {
                        threads.add(0, mApiInstance.dataManager.getSourceInfo().getCompanyMessage());
                    }
                    mApiInstance.dataManager.getThreadsList().addAll(threads);

                    indexThreadOpen.clear();
                    for (RcThread rcThread : mApiInstance.dataManager.getThreadsList()) {
                        if (rcThread.unreadCount > 0) {
                            indexThreadUnread.add(mApiInstance.dataManager.getThreadsList().indexOf(rcThread));
                        }
                        if (!rcThread.closed) {
                            indexThreadOpen.add(mApiInstance.dataManager.getThreadsList().indexOf(rcThread));
                        }
                    }
                    // After navigation has happened once, a load only refreshes the button and the
                    // rows.
                    if(disableNavigationToChat){
                        updateCreateThreadButtonVisibility(threads);
                        threadsAdapter.update(threads);
                        startRefreshThreadTask();
                        return;
                    }

                    if (isThreadsListVisible()) { //Threads isVisible
                        // A chat opens first, and the rows and button are refreshed 400 ms later
                        // on the main looper.
                        if (indexThreadUnread.size() > 0) {
                            // open the first unread thread
                            recyclerViewListClicked(indexThreadUnread.get(0), true);
                            // update the list again after a short delay
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateCreateThreadButtonVisibility(threads);
                                    threadsAdapter.update(threads);
                                }
                            }, 400);
                        } else if (indexThreadOpen.size() == 1) {
                            // open the only open thread
                            recyclerViewListClicked(indexThreadOpen.get(0), true);
                            // update the list again after a short delay
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateCreateThreadButtonVisibility(threads);
                                    threadsAdapter.update(threads);
                                }
                            }, 400);
                        } else {
                            updateCreateThreadButtonVisibility(threads);
                            threadsAdapter.update(threads);
                        }
                    } else {
                        updateCreateThreadButtonVisibility(threads);
                        threadsAdapter.update(threads);
                    }
                    // navigate to a chat automatically only on the first load
                    disableNavigationToChat = true;
                }
                // Reached by every success path that did not return early; the two early returns
                // above reschedule polling themselves.
                startRefreshThreadTask();
            }
        });
    }
}
