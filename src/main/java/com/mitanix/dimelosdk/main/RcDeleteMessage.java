/*
 * Static helpers for a message's popup menu and for deleted-message display. createMenu builds and
 * shows a styled popup anchored to a message cell, with delete, copy and optional thumbs up and
 * down entries; callers supply the click and dismiss listeners. copyText puts a text view's text
 * on the clipboard. showDeletedMessage restyles a text view as a deleted-message placeholder. A
 * static flag, shared across the process and read and set through its accessors, is not read by
 * createMenu, which takes its visibility values as parameters.
 */
package com.mitanix.dimelosdk.main;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.utilities.DMXUtils;

public class RcDeleteMessage {

    /**
     * Defaults to false until the setter is called.
     */
    private static Boolean showMenuVisibility = false;
    public static void setShowMenuVisibility(boolean showMenuVisibility) {
        RcDeleteMessage.showMenuVisibility = showMenuVisibility;
    }

    public static void copyText(Chat mChat, AppCompatTextView textView) {
        ClipboardManager clipboard = (ClipboardManager) mChat.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is copied as plain text under the label "text", replacing the previous primary
        // clip.
        ClipData clip = ClipData.newPlainText("text", textView.getText());
        clipboard.setPrimaryClip(clip);
    }

    /**
     * showMenuVisibility here is a parameter that shadows the static flag. Both Booleans are
     * unboxed by setVisible, so passing null for either throws NullPointerException.
     */
    public static void createMenu(View messageCellule, PopupMenu.OnDismissListener onDismissListener, PopupMenu.OnMenuItemClickListener onMenuItemClickListener, Boolean showMenuVisibility, Boolean copyMenuVisibility, int gravity, boolean showThumbsMenu) {
        // The theme wrapper applies the popup style to the menu's views, and gravity positions the
        // popup relative to the cell.
        Context wrapper = new ContextThemeWrapper(messageCellule.getContext(), R.style.RcStyle_PopupMenu);
        PopupMenu popupMenu = new PopupMenu(wrapper, messageCellule, gravity);
        popupMenu.setOnMenuItemClickListener(onMenuItemClickListener);
        popupMenu.setOnDismissListener(onDismissListener);

        // The cast exposes setOptionalIconsVisible, so item icons appear in the popup list.
        MenuBuilder menuBuilder = (MenuBuilder) popupMenu.getMenu();
        menuBuilder.setOptionalIconsVisible(true);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_delete, popupMenu.getMenu());
        Menu menu = popupMenu.getMenu();

        MenuItem deleteItem = menu.findItem(R.id.delete);
        // Each title is styled text from DMXUtils with a color and a pixel size. The size
        // dimension is truncated to int and is shared by all four items.
        deleteItem.setTitle(DMXUtils.setCustomizationTitle(messageCellule.getContext().getResources().getString(R.string.rc_delete_message_button_title),
                ContextCompat.getColor(messageCellule.getContext(), R.color.rc_delete_message_button_title_color),
                (int) messageCellule.getContext().getResources().getDimension(R.dimen.rc_deleted_message_text_size)));
        deleteItem.setVisible(showMenuVisibility);

        MenuItem copyItem = menu.findItem(R.id.copy);
        copyItem.setTitle(DMXUtils.setCustomizationTitle(messageCellule.getContext().getResources().getString(R.string.rc_copy_message_button_title),
                Color.BLACK,
                (int) messageCellule.getContext().getResources().getDimension(R.dimen.rc_deleted_message_text_size)));
        copyItem.setVisible(copyMenuVisibility);

        // When showThumbsMenu is false, like and dislike keep the visibility declared in the menu
        // resource.
        if (showThumbsMenu) {
            MenuItem likeItem = menu.findItem(R.id.likeItem);
            likeItem.setTitle(DMXUtils.setCustomizationTitle(messageCellule.getContext().getResources().getString(R.string.rc_thumbs_up_button_title),
                    Color.BLACK,
                    (int) messageCellule.getContext().getResources().getDimension(R.dimen.rc_deleted_message_text_size)));
            likeItem.setVisible(true);

            MenuItem dislikeItem = menu.findItem(R.id.dislikeItem);
            dislikeItem.setTitle(DMXUtils.setCustomizationTitle(messageCellule.getContext().getResources().getString(R.string.rc_thumbs_down_button_title),
                    Color.BLACK,
                    (int) messageCellule.getContext().getResources().getDimension(R.dimen.rc_deleted_message_text_size)));
            dislikeItem.setVisible(true);
        }

        popupMenu.show();
    }

    public static boolean getShowMenuVisibility() {
        return showMenuVisibility;
    }

    public static void showDeletedMessage(AppCompatTextView messageTextView, Chat mChat, RcFragment.Customization mCustomization) {
        messageTextView.setText(mChat.getContext().getResources().getString(R.string.rc_deleted_message_replacement_text));
        // Removing the touch listener stops touch handling set on the text from acting on a
        // deleted message.
        messageTextView.setOnTouchListener(null);
        messageTextView.setTextColor(mCustomization.deletedMessageTextColor);
        // With no font configured, an italic of the view's current typeface is created and stored
        // in the shared Customization, so every later call reuses that first derived font.
        if (mCustomization.deletedMessageTextFont == null) {
            mCustomization.deletedMessageTextFont = Typeface.create(messageTextView.getTypeface(), Typeface.ITALIC);
        }
        messageTextView.setTypeface(mCustomization.deletedMessageTextFont);
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.deletedMessageTextSize);
    }

}
