/*
 * Static helpers for date checks on epoch values, URL extension and MIME lookup, screen, bar and
 * keyboard measurements, network checks, reading content URIs, and toolbar theming. The methods
 * keep no state of their own. Their only effects are on what is passed in: views, resources, the
 * default Locale, and the first message held by a DataManager. getContentType builds on
 * getExtension, checkConnection on isNetworkAvailable, and resizeBadgeViewSize on dpToPx. Theming
 * looks up optional resources by name in the host package, and a missing one yields id 0, which
 * skips that step.
 */
package com.mitanix.dimelosdk.utilities;

import androidx.core.graphics.drawable.DrawableCompat;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.main.ChatActivity;
import com.mitanix.dimelosdk.main.DataManager;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DMXUtils {

    /**
     * Returns whole days from dateOne to dateTwo. Integer division truncates toward zero, so 36
     * hours gives 1, and a dateTwo 36 hours earlier than dateOne gives -1. Both dates are
     * dereferenced, so neither may be null.
     */
    public static long differenceBetweenDates(Date dateOne, Date dateTwo) {
        long dateDiff = dateTwo.getTime() - dateOne.getTime();

        long diffDays = dateDiff / (24 * 60 * 60 * 1000);

        return diffDays;

    }

    /**
     * Compares only the calendar year in the default time zone, so 31 December and the next 1
     * January are different years even though they are one day apart.
     */
    public static boolean isSameYear(Date date) {
        Calendar cActual = Calendar.getInstance();
        cActual.setTime(date);

        Calendar cNow = Calendar.getInstance();

        return cActual.get(Calendar.YEAR) == cNow.get(Calendar.YEAR);
    }

    /**
     * Copies each top-level Bundle entry. JSONObject.wrap turns arrays, collections and maps into
     * JSON types and yields null for values it cannot convert. A key whose put throws is logged
     * and skipped, so the remaining keys are still copied.
     */
    public static JSONObject bundleToJsonObject(Bundle bundle) {
        JSONObject object = new JSONObject();

        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            try {

                object.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    /**
     * dateCreatedAt must be in epoch seconds, because the current time is divided by 1000 before
     * subtracting. A message stays deletable for 72 hours, which is 259200 seconds. Created 259200
     * seconds ago returns true; created 259201 seconds ago returns false.
     */
    public static boolean isValidMessageToDelete(long dateCreatedAt) {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        Date date = new Date(timestamp.getTime());
        if ((date.getTime() / 1000) - dateCreatedAt > 72 * 60 * 60) {
            return false;
        }
        return true;
    }

    /**
     * Returns the literal unknown name when no extension is found. Otherwise it returns the MIME
     * type for the extension, which MimeTypeMap gives as null for an extension it does not know.
     */
    public static String getContentType(String url) {
        String type = getExtension(url);
        // getExtension returns this exact constant when no extension is found
        if (type == ImageData.ImageType.unknown.name()) {
            return ImageData.ImageType.unknown.name();
        } else {

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mimeType = mime.getMimeTypeFromExtension(type);
            return mimeType;
        }
    }

    public static String getExtension(String url) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // All whitespace is removed before the lookup, so an input containing spaces is matched as
        // if it had none.
        String extension = mime.getFileExtensionFromUrl(url.replaceAll("\\s+", ""));
        if (extension == null || extension.isEmpty()) {
            return ImageData.ImageType.unknown.name();
        }
        return extension;
    }

    /**
     * With isLand set and the device actually in landscape, 0 is returned. Before Android R, the
     * platform dimen navigation_bar_height is read by name. From R on, the navigation-bar insets
     * are read whether or not the bar is showing, and only top plus bottom is summed, so a bar
     * placed on the side counts as 0.
     */
    public static int getNavigationBarHeight(Activity activity, boolean isLand) {
        Resources resources = activity.getResources();
        int orientation = resources.getConfiguration().orientation;

        if (isLand && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 0;
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

            // getIdentifier returns 0 when the dimen does not exist, and that case falls through
            // to return 0.
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }

        } else {

            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars());
            return insets.top + insets.bottom;

        }
        return 0;
    }

    /**
     * Recurses depth first, so each directory is emptied before its own delete. The first child
     * that cannot be deleted stops the walk with false and leaves the remaining entries in place.
     * A plain file is deleted directly, and null returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else {
            return dir != null && dir.delete();
        }
    }

    /**
     * Uses the system display density, not an activity's, and truncates the result. At density
     * 2.75, 16 dp gives 44 px, and 22 dp gives 60.5, returned as 60.
     */
    static public int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Checks only the first character against U+0590 to U+06FF, the Hebrew and Arabic Unicode
     * blocks. Text that starts with a digit, a space or a Latin letter returns false whatever
     * follows.
     */
    public static boolean isRTLText(String text) {
        if (text != null && !text.isEmpty()) {
            char firstChar = text.charAt(0);
            return firstChar >= 0x0590 && firstChar <= 0x06FF;
        } else {
            return false;
        }

    }

    /**
     * Both spans cover the whole title. textSize is read as pixels, because the one-argument
     * AbsoluteSizeSpan uses px.
     */
    public static SpannableString setCustomizationTitle(String title, int color, int textSize) {

        SpannableString ss = new SpannableString(title);

        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        ss.setSpan(foregroundColorSpan, 0, ss.length(), 0);

        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(textSize);
        ss.setSpan(absoluteSizeSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }

    /**
     * Makes the first locale of the new configuration the JVM default. createConfigurationContext
     * returns a new context and leaves mContext as it was.
     */
    public static void updateLanguage(Context mContext, Configuration newConfiguration) {
        if (mContext != null && newConfiguration != null) {
            Locale.setDefault(newConfiguration.getLocales().get(0));
            mContext.createConfigurationContext(newConfiguration);
        }
    }

    /**
     * updateConfiguration changes mContext's resources in place, so later lookups through them use
     * the new locale.
     */
    public static void updateLanguageLegacy(Context mContext, Configuration newConfiguration) {
        if (mContext != null && mContext.getResources() != null && newConfiguration != null) {
            Locale.setDefault(newConfiguration.getLocales().get(0));
            Resources resources = mContext.getResources();
            resources.updateConfiguration(newConfiguration, mContext.getResources().getDisplayMetrics());
        }
    }

    public static String getNotificationTitle(Context mContext) {
        ApplicationInfo applicationInfo = mContext.getApplicationInfo();
        return applicationInfo.loadLabel(mContext.getPackageManager()).toString();
    }

    /**
     * Delegates entirely to isNetworkAvailable.
     */
    public static boolean checkConnection(Context mContext) {
        return isNetworkAvailable(mContext);
    }

    /**
     * From Android Q, the active network must carry a cellular, Wi-Fi or Ethernet transport. No
     * active network gives null capabilities and so false. Older versions use
     * NetworkInfo.isConnected, and any exception there also yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            return capabilities != null &&
                    (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        }

        try {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                return true;
            }
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * The top of the decor view's visible display frame lies just below the status bar, so that
     * value is taken as the bar height in pixels.
     */
    public static int getStatusBarHeight(Activity activity) {
        Rect rectangle = new Rect();
        Window window = activity.getWindow();

        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;

        return statusBarHeight;
    }

    /**
     * From R on, the current window bounds are used. Before R, Display.getRealSize is called by
     * reflection to get the full display height, and any failure returns 0.
     */
    public static int getScreenHeight(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return activity.getWindowManager().getCurrentWindowMetrics().getBounds().height();
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        try {
            Point size = new Point();
            Display.class.getMethod("getRealSize", Point.class).invoke(display, size);
            return size.y;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The visible frame ends where the keyboard begins, so root height minus frame bottom is the
     * covered height. The 150 threshold is compared as pixels. With root 2000 and bottom 1900 the
     * result is 0; with bottom 1200 it is 800.
     */
    public static int getKeyboardHeight(View view) {
        int EstimatedKeyboardDP = 150;
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);

        int heightDiff = view.getRootView().getHeight() - rect.bottom;

        return heightDiff > EstimatedKeyboardDP ? heightDiff : 0;
    }

    /**
     * Checks the permissions requested in this app's own manifest. A package that is not found, or
     * a manifest with no permissions, returns false.
     */
    public static Boolean isPermissionInManifest(Context context, String permission) {
        PackageManager packageManager = context.getPackageManager();
        String[] permissions = null;
        List<String> requestedPermissionsList = null;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            permissions = packageInfo != null ? packageInfo.requestedPermissions : null;
            if (permissions != null && permissions.length > 0)
                requestedPermissionsList = Arrays.asList(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return requestedPermissionsList != null && requestedPermissionsList.contains(permission);
    }

    /**
     * Does nothing when the layout params carry no margins. requestLayout makes the new margins
     * take effect.
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * Reads the whole content into memory in 1024-byte chunks. On any failure, including a Uri
     * that cannot be opened, the exception is logged and the bytes read so far are returned,
     * possibly an empty array.
     */
    public static byte[] getBytesFromUri(Context context, Uri photo) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try (ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(photo, "r")) {
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            FileInputStream fileInputStream = new FileInputStream(fileDescriptor);

            final int BUF_LEN = 1024;
            byte[] buffer = new byte[BUF_LEN];
            int n;
            while (-1 != (n = fileInputStream.read(buffer)))
                byteArrayOutputStream.write(buffer, 0, n);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Counts above 9 need two digits, so the badge widens from 16 dp to 22 dp and switches to the
     * two-digit background. setLayoutParams is what applies the changed width.
     */
    public static void resizeBadgeViewSize(AppCompatTextView view, int count) {
        ViewGroup.LayoutParams params = view.getLayoutParams();

        if (count > 9)
        {
                params.width = DMXUtils.dpToPx(22);
            view.setBackground(view.getContext().getResources().getDrawable(R.drawable.badge_two_digits));
        }
        else
                {
                    params.width = DMXUtils.dpToPx(16);
            view.setBackground(view.getContext().getResources().getDrawable(R.drawable.rc_badge_circle));
        }

        view.setLayoutParams(params);

    }

    /**
     * Builds a path in the cache directory named after the content's display name, without
     * creating the file. getName drops any directory part of that name. The canonical-parent check
     * returns null unless the file resolves directly inside the cache directory, so a name like ..
     * gives null. Any exception, such as an empty result, also returns null.
     */
    public static String getFilePath(Uri uri, Context context) {
        try {
            String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME};

            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            cursor.moveToFirst();
            String name = new File(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))).getName();
            File file = new File(context.getCacheDir(), name);

            cursor.close();
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(context.getCacheDir().getCanonicalFile())) {
                return null;
            }
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the DATA column, a file system path, from the first row. No row gives null, and a
     * missing column throws.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        String path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;

        cursor.close();
        return path;
    }

    /**
     * States are matched first to last, and WILD_CARD matches every state. Added first, it would
     * always win and hide the pressed color.
     */
    public static StateListDrawable getStateListDrawable(int normalColor, int pressedColor) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        states.addState(StateSet.WILD_CARD, new ColorDrawable(normalColor));
        return states;
    }


    /**
     * Every customization is an optional host resource found by name, and each id is 0 when that
     * resource is absent.
     */
    public static void customizeToolbarExceptTitle(AppCompatActivity mActivity, Toolbar toolbar) {
        int toolbarBackgroundColorId = mActivity.getResources().getIdentifier("mitanix_toolbar_background_color", "color", mActivity.getPackageName());
        int drawableTint = mActivity.getResources().getIdentifier("mitanix_toolbar_background_drawable_tint", "color", mActivity.getPackageName());
        int toolbarBackgroundDrawableId = mActivity.getResources().getIdentifier("mitanix_toolbar_background_drawable", "drawable", mActivity.getPackageName());

        // The background drawable goes into the toolbar's own image view, tinted only when the
        // tint color exists. Without a support action bar this step is skipped.
        if (toolbarBackgroundDrawableId != 0) {

            if (mActivity.getSupportActionBar() != null) {
                Drawable backgroundDrawable = mActivity.getResources().getDrawable(toolbarBackgroundDrawableId, mActivity.getTheme());
                if (drawableTint != 0) {
                    backgroundDrawable = DrawableCompat.wrap(backgroundDrawable);
                    DrawableCompat.setTint(backgroundDrawable, mActivity.getResources().getColor(drawableTint, mActivity.getTheme()));
                }
                AppCompatImageView appCompatImageView = toolbar.findViewById(R.id.myToolbarBackground);

                appCompatImageView.setImageDrawable(backgroundDrawable);
            }
        }

        // The color is applied even when a drawable was set, so it fills the toolbar behind its
        // image view.
        if (toolbarBackgroundColorId != 0) {
            int statusBarColor = mActivity.getResources().getColor(toolbarBackgroundColorId, mActivity.getTheme());
            toolbar.setBackgroundColor(statusBarColor);
        }

        // Only when neither resource exists does the theme's colorPrimary apply, with blue_500 as
        // the fallback when the theme has none.
        if (toolbarBackgroundColorId == 0 && toolbarBackgroundDrawableId == 0) {
            TypedValue typedValue = new TypedValue();
            if (mActivity.getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true)) {
                toolbar.setBackgroundColor(typedValue.data);
            } else {
                toolbar.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.blue_500));
            }
        }

        if (mActivity.getSupportActionBar() != null) {

            mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (mActivity.findViewById(R.id.back_view) != null) {
                mActivity.findViewById(R.id.back_view).setOnClickListener((View v) -> {
                    // A ChatActivity goes up to its parent when the manifest declares one. Every
                    // other activity, and a ChatActivity without a parent, goes back.
                    if (!(mActivity instanceof ChatActivity)) {
                        mActivity.onBackPressed();
                    } else {
                        if (NavUtils.getParentActivityIntent(mActivity) != null) {

                            NavUtils.navigateUpFromSameTask(mActivity);
                        } else {
                            mActivity.onBackPressed();
                        }

                    }

                });
            }

            // An optional host icon replaces the toolbar's navigation icon.
            int navigationIconId = mActivity.getResources().getIdentifier("mitanix_navigation_icon", "drawable", mActivity.getPackageName());

            if (navigationIconId != 0) {
                toolbar.setNavigationIcon(navigationIconId);
            }

        }

    }

    public static void setNavigationBarBackTintColor(AppCompatActivity mActivity, int color) {
        Drawable backArrow = ContextCompat.getDrawable(mActivity, R.drawable.abc_ic_ab_back_material);
        if (backArrow != null) {
            // color is used directly as an ARGB color, not resolved as a resource. SRC_ATOP
            // keeps the arrow's alpha shape.
            backArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            mActivity.getSupportActionBar().setHomeAsUpIndicator(backArrow);
        }


    }

    /**
     * Marks only the first message in the list to show its date label; an empty list is left
     * unchanged.
     */
    public static void showFirstDateTextViewInChat(DataManager mDataManager){
        if (!mDataManager.getMessagesList().isEmpty()) {
            if (!mDataManager.getMessagesList().get(0).showDateTextViewInChat) {
                mDataManager.getMessagesList().get(0).showDateTextViewInChat = true;
            }
        }
    }

}
