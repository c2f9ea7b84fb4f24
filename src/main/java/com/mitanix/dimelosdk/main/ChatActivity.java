/*
 * Hosts the chat fragment full screen. onCreate counts the activity as live and reuses or creates
 * the Mitanix instance through a retained fragment, refilling it from intent extras when a JWT is
 * passed. It then applies the configured locale, attaches or recovers the chat fragment by tag,
 * and styles the toolbar or hides it. onDestroy undoes the count and drops the fragment reference.
 */
package com.mitanix.dimelosdk.main;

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

public class ChatActivity extends AppCompatActivity {

	/**
	 * Being static, this counts open ChatActivity instances across the process: onCreate adds one
	 * and onDestroy removes one.
	 */
	public static final AtomicInteger refCount = new AtomicInteger(0);
	private Chat mitanixChat;
	Mitanix mApiInstance;
	private Toolbar toolbar;


	private void customizeToolbar(Toolbar toolbar) {
		DMXUtils.customizeToolbarExceptTitle(this, toolbar);

		// A missing resource gives identifier 0, which leaves the title shown; only a boolean set
		// to false hides it.
		int titleDisplayID = getResources().getIdentifier("mitanix_toolbar_display_title", "bool", getPackageName());
		if (titleDisplayID != 0 && !getResources().getBoolean(titleDisplayID)) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			return;
		}
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		int titleID = getResources().getIdentifier("mitanix_toolbar_title", "string", getPackageName());
		if (titleID != 0) {
			getSupportActionBar().setTitle(getString(titleID));
			// This runs after initCustomization in onCreate, so the chat fragment and its
			// customization are already available here.
			if (mitanixChat.getCustomization() != null && mitanixChat.getCustomization().navigationBarTitleFont != null) {
				((AppCompatTextView) toolbar.getChildAt(1)).setTypeface(mitanixChat.getCustomization().navigationBarTitleFont);
			}
		}
	}

	private void dealWithRetainedFragment() {
		// A secret counts as absent when the extra is null or empty.
		boolean isNullSecret = getIntent().getStringExtra("mitanix_api_secret") == null ||
				getIntent().getStringExtra("mitanix_api_secret").isEmpty();

		// True only when all three rc extras are null or empty.
		boolean isNullRcParams = (getIntent().getStringExtra("rc_token") == null || getIntent().getStringExtra("rc_token").isEmpty()) &&
				(getIntent().getStringExtra("rc_jwtKeyId") == null || getIntent().getStringExtra("rc_jwtKeyId").isEmpty()) &&
				(getIntent().getStringExtra("rc_jwtSecret") == null || getIntent().getStringExtra("rc_jwtSecret").isEmpty());

		// An expired JWT with no secret or no rc credentials sends the user back, up to the parent
		// activity when one is declared.
		if (getIntent().getStringExtra("mitanix_jwt") != null && !DMXJWT.isNotExpired(getIntent().getStringExtra("mitanix_jwt"))) {
			DimeLog.d("Error", "Expired signature");
			if (isNullSecret || isNullRcParams) {
				if (NavUtils.getParentActivityIntent(this) == null) {
					onBackPressed();
				} else {
					NavUtils.navigateUpFromSameTask(this);
				}
			}
		}

		FragmentManager fm = getSupportFragmentManager();
		// The fragment found by this tag after recreation still holds the Mitanix instance set
		// earlier, so the same instance is reused across configuration changes.
		RetainedFragment retainedFragment = (RetainedFragment) fm.findFragmentByTag("mitanix_chat_activity_retained_fragment");

		// On first launch, the retained fragment is added without a container under a fixed tag,
		// so later recreations find it.
		if (retainedFragment == null) {
			retainedFragment = new RetainedFragment();
			fm.beginTransaction().add(retainedFragment, "mitanix_chat_activity_retained_fragment").commit();
		}

		// The Mitanix instance is stored only once and read back from the fragment, so
		// mApiInstance is set on every create.
		if (retainedFragment.getData() == null) {
			retainedFragment.setData(Mitanix.getInstancePrivate(this));
		}
		mApiInstance = (Mitanix) retainedFragment.getData();

		// When a JWT extra is present, the instance is refilled from the extras; the null and
		// false arguments are passed as fixed values.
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
					null,
					false,
					getIntent().getStringExtra("rc_token"),
					getIntent().getStringExtra("rc_jwtKeyId"),
					getIntent().getStringExtra("rc_jwtSecret")
			);
		}
	}

	/**
	 * Needs mitanixChat to be set. It loads the customization from the app context and resources,
	 * applies status bar and title colours, then calls apply.
	 */
	private void initCustomization() {
		RcFragment.Customization customization = mitanixChat.getCustomization();
		customization.init(getApplicationContext(), getResources());

		// Status bar work
		Mitanix.getInstance().setupActivityAppearance(customization);

		// Toolbar work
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
		// The chat fragment may consume the back press first. It is not there yet when an expired
		// JWT closes the screen from onCreate.
		if (mitanixChat != null && mitanixChat.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerToMitanix();

		setContentView(R.layout.mitanix_full_screen_chat);

		dealWithRetainedFragment();

		DMXUtils.updateLanguage(this, Mitanix.getInstance().mMitanixInternal.defaultConfigurationLocale);

		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the fragment manager restores the chat fragment, so it is
		// found by tag and not added twice.
		mitanixChat = (Chat) fm.findFragmentByTag("mitanix_activity_chat_fragment");

		if (mitanixChat == null) {
			mitanixChat = mApiInstance.newChatFragment();

			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.chat_container, mitanixChat, "mitanix_activity_chat_fragment");
			ft.commit();
		}

		toolbar = findViewById(R.id.toolbar);
		// Needs both mitanixChat and toolbar set, so it must stay after both assignments.
		initCustomization();
		// The toolbar is hidden only when addActionBar is present and false; a missing key keeps
		// it.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("addActionBar") &&
			!getIntent().getExtras().getBoolean("addActionBar")) {
			toolbar.setVisibility(View.GONE);
		} else {
			setSupportActionBar(toolbar);
			customizeToolbar(toolbar);
			DMXUtils.setNavigationBarBackTintColor(this, mitanixChat.getCustomization().navigationBarBackItemTintColor);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the increment in onCreate, so refCount returns to its earlier value.
		unRegisterFromMitanix();

		mitanixChat = null;
		super.onDestroy();
	}

}
