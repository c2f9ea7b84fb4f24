/*
 * Hosts the threads list and keeps the live-instance counter in step with the activity's lifetime.
 * onCreate must run in a fixed order. It increments the counter, then dealWithRetainedFragment
 * obtains the Mitanix instance and fills it from intent extras. Next the locale is set from that
 * instance, the list fragment is created once under its tag, the customization is applied, and the
 * toolbar is set up. onBackPressed and the toolbar's navigation click first let an open Chat or
 * pre-chat form fragment handle the back action.
 */
package com.mitanix.dimelosdk.main;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.RetainedFragment;
import com.mitanix.dimelosdk.utilities.DMXJWT;
import com.mitanix.dimelosdk.utilities.DMXUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hosts the threads list fragment in R.id.thread_container. The Mitanix instance is kept in a
 * retained fragment so it survives recreation.
 */
public class ThreadsListActivity extends AppCompatActivity {

    /**
     * Number of live instances of this activity: onCreate increments it and onDestroy decrements
     * it. It is public and static, so it can be read from outside.
     */
    public static final AtomicInteger refCount = new AtomicInteger(0);

    private Mitanix mApiInstance;
    private ThreadsListFragment threadsListFragment;
    private Toolbar toolbar;

    /**
     * getIdentifier returns 0 when the app defines no such resource. The title text is therefore
     * set only when an "rc_threads_title" string exists, and the custom font is applied only
     * together with that title.
     */
    private void customizeToolbar(Toolbar toolbar) {
        DMXUtils.customizeToolbarExceptTitle(this, toolbar);
        int titleDisplay = getResources().getIdentifier("mitanix_toolbar_display_title", "bool", getPackageName());
        // titleDisplay is 0 when the app defines no "mitanix_toolbar_display_title" bool resource,
        // and the title is then shown by default.
        if (titleDisplay == 0 || getResources().getBoolean(titleDisplay)) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            int fallBackTitle = getResources().getIdentifier("rc_threads_title", "string", getPackageName());
            if (fallBackTitle != 0) {
                getSupportActionBar().setTitle(getString(fallBackTitle));

                if (threadsListFragment.getCustomization() != null && threadsListFragment.getCustomization().navigationBarTitleFont != null) {
                    // Takes the title view to be the toolbar's second child.
                    AppCompatTextView tvTitle = (AppCompatTextView) toolbar.getChildAt(1);
                    tvTitle.setTypeface(threadsListFragment.getCustomization().navigationBarTitleFont);
                }
            }
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Obtains the Mitanix instance from the retained fragment, creating it the first time. When a
     * "mitanix_jwt" extra is present, it also copies all connection and user extras into that
     * instance.
     */
    private void dealWithRetainedFragment() {
        boolean isSecretSet = getIntent().getStringExtra("mitanix_api_secret") != null && !getIntent().getStringExtra("mitanix_api_secret").isEmpty();
        boolean isRcTokenSet = getIntent().getStringExtra("rc_token") != null && !getIntent().getStringExtra("rc_token").isEmpty();
        boolean isJwtKeyIdSet = getIntent().getStringExtra("rc_jwtKeyId") != null && !getIntent().getStringExtra("rc_jwtKeyId").isEmpty();
        boolean isJwtSecretSet = getIntent().getStringExtra("rc_jwtSecret") != null && !getIntent().getStringExtra("rc_jwtSecret").isEmpty();

        boolean isSecretNotSet = !isSecretSet;
        // True only when none of the three rc credentials is a non-empty extra.
        boolean isRcCredentialsNotSet = !isRcTokenSet && !isJwtKeyIdSet && !isJwtSecretSet;

        // An expired JWT makes the activity leave only when the API secret or every rc credential
        // is missing. For example, an expired token with a secret and an rc_token stays on this
        // screen.
        if (getIntent().getStringExtra("mitanix_jwt") != null && !DMXJWT.isNotExpired(getIntent().getStringExtra("mitanix_jwt"))) {
            DimeLog.d("Error", "Expired signature");
            if (isSecretNotSet || isRcCredentialsNotSet) {
                if (NavUtils.getParentActivityIntent(this) == null) {
                    onBackPressed();
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                }
            }
        }

        // RetainedFragment to store and re-use the Mitanix instance
        FragmentManager fm = getSupportFragmentManager();
        // find the Retained Fragment on Activity restarts
        RetainedFragment dataFragment = (RetainedFragment) fm.findFragmentByTag("mitanix_chat_activity_retained_fragment");

        // commit() runs later, but the code below uses dataFragment directly rather than looking
        // it up by tag, so the delay does not matter.
        if (dataFragment == null) {
            // create the Fragment the first time
            dataFragment = new RetainedFragment();
            // add the Fragment
            // with a tag to easily retrieve it
            fm.beginTransaction()
                    .add(dataFragment, "mitanix_chat_activity_retained_fragment")
                    .commit();
        }
        // Runs only when the retained fragment is new or empty, so a recreated activity reuses the
        // same Mitanix instance.
        if (dataFragment.getData() == null) {
            dataFragment.setData(Mitanix.getInstancePrivate(this));
        }

        mApiInstance = (Mitanix) dataFragment.getData();

        // rc_threadUuid is passed as null when the extra is absent.
        if (getIntent().hasExtra("mitanix_jwt") && getIntent().getStringExtra("mitanix_jwt") != null) {

            mApiInstance.fillMitanixWithParameters(
                    getIntent().getStringExtra("mitanix_device_token"),
                    getIntent().getStringExtra("mitanix_api_key"),
                    getIntent().getBooleanExtra("mitanix_debug", false),
                    getIntent().getStringExtra("mitanix_api_secret"),
                    getIntent().getStringExtra("mitanix_domain_name"),
                    getIntent().getStringExtra("mitanix_host_name"),
                    getIntent().getStringExtra("mitanix_messageContext_info"),
                    getIntent().getStringExtra("mitanix_authentication_info"),
                    getIntent().getStringExtra("mitanix_user_identifier"),
                    getIntent().getStringExtra("mitanix_user_name"),
                    getIntent().getStringExtra("rc_company"),
                    getIntent().getStringExtra("rc_email"),
                    getIntent().getStringExtra("rc_firstname"),
                    getIntent().getStringExtra("rc_lastname"),
                    getIntent().getStringExtra("rc_home_phone"),
                    getIntent().getStringExtra("rc_mobile_phone"),
                    getIntent().getStringExtra("mitanix_jwt"),
                    getIntent().hasExtra("rc_threadUuid") ? getIntent().getStringExtra("rc_threadUuid") : null,
                    getIntent().getBooleanExtra("rc_threadEnabled", false),
                    getIntent().getStringExtra("rc_token"),
                    getIntent().getStringExtra("rc_jwtKeyId"),
                    getIntent().getStringExtra("rc_jwtSecret")
            );
        }


    }

    /**
     * Needs threadsListFragment already set in onCreate. The customization is initialised before
     * it is handed to setupActivityAppearance, and apply runs last.
     */
    private void initCustomization() {
        RcFragment.Customization customization = threadsListFragment.getCustomization();
        customization.init(getApplicationContext(), getResources());
        Mitanix.getInstance().setupActivityAppearance(customization);

        toolbar.setTitleTextColor(customization.navigationBarTitleColor);

        customization.apply();
    }

    private void registerToMitanix() {
        refCount.incrementAndGet();
    }

    private void unRegisterFromMitanix() {
        refCount.decrementAndGet();
    }

    @Override
    public void onBackPressed() {
        // The Chat fragment is found by type in the container but fetched by tag, so it must have
        // been added under "mitanix_activity_chat_fragment". If it consumes the back press, the
        // activity stays open.
        if (getSupportFragmentManager().findFragmentById(R.id.thread_container) instanceof Chat) {
            Chat chat = (Chat) getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
            if (chat.onBackPressed()) {
                if(chat.footerIsHidden()) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(threadsListFragment != null) {
            // Rotation is forwarded only while the list fragment reference is set; onDestroy
            // clears it.
            threadsListFragment.onRotate(newConfig.orientation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean addActionBar = true;
        super.onCreate(savedInstanceState);

        // Paired with unRegisterFromMitanix in onDestroy.
        registerToMitanix();
        setContentView(R.layout.rc_threads_activity);
        dealWithRetainedFragment();
        // Depends on mApiInstance, so it must follow dealWithRetainedFragment.
        DMXUtils.updateLanguage(this, mApiInstance.mMitanixInternal.defaultConfigurationLocale);

        // Looking up by tag first keeps a recreated activity from adding a second list fragment.
        threadsListFragment = (ThreadsListFragment) getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment");
        if (threadsListFragment == null) {
            threadsListFragment = mApiInstance.newThreadsListFragment();
            threadsListFragment.setToolbarVisibility(false);
            Bundle bundle = new Bundle();
            // A thread uuid coming from a notification goes to the fragment both as an argument
            // and through setThreadUuid.
            if (getIntent().getExtras() != null && getIntent().hasExtra("threadUuidFromNotif")) {
                bundle.putString("threadUuidFromNotif", getIntent().getStringExtra("threadUuidFromNotif"));
                threadsListFragment.setThreadUuid(getIntent().getStringExtra("threadUuidFromNotif"));
            }
            bundle.putBoolean("fromThreadActivity", true);
            threadsListFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.thread_container, threadsListFragment, "mitanix_activity_thread_fragment");
            transaction.commit();
        }

        toolbar = findViewById(R.id.toolbar);
        initCustomization();
        // The action bar is on by default; an "addActionBar" extra of false hides the toolbar
        // instead.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("addActionBar")) {
            addActionBar = getIntent().getExtras().getBoolean("addActionBar");
        }

        if (addActionBar) {
            setSupportActionBar(toolbar);
            customizeToolbar(toolbar);
            DMXUtils.setNavigationBarBackTintColor(this, threadsListFragment.getCustomization().navigationBarBackItemTintColor);
        } else {
            toolbar.setVisibility(View.GONE);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pre-chat form in the container is simply removed, which avoids running the
                // full back handling.
                if(getSupportFragmentManager().findFragmentById(R.id.thread_container) instanceof RcPreChatFormFragment) {
                    RcPreChatFormFragment rcPreChatFormFragment = (RcPreChatFormFragment) getSupportFragmentManager().findFragmentById(R.id.thread_container);
                    getSupportFragmentManager().beginTransaction().remove(rcPreChatFormFragment).commit();
                } else {
                    onBackPressed();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Balances the increment done in onCreate.
        unRegisterFromMitanix();
        threadsListFragment = null;
        super.onDestroy();
    }
}
