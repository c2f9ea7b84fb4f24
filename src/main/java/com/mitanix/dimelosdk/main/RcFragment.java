/*
 * Supplies a Fragment base that carries a chat appearance configuration and passes back presses to
 * a Chat fragment in the same container. The nested Customization holds colors, text sizes,
 * paddings, icon ids, fonts and message bubble drawables. For each value a marker means "never
 * set": NO_COLOR, NO_SIZE, null, a bubble id of 0, or the declared default icon id. init fills an
 * instance from app resources, setCustomization copies onto it only the values another instance
 * has set, and the bubble getters build drawables from the result. apply runs the update runnable
 * so the owner can react after fields change.
 */
package com.mitanix.dimelosdk.main;

import androidx.core.graphics.drawable.DrawableCompat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mitanix.dimelosdk.R;

import java.text.SimpleDateFormat;

/**
 * Subclasses get two things from this base: a Customization built on first use, and a back-press
 * hook that hands the event to a visible Chat fragment.
 */
public class RcFragment extends Fragment {

    /**
     * Stays null until getCustomization first runs. It is package-private, so code in this package
     * can assign an instance directly, and getCustomization then returns that instance instead of
     * creating one.
     */
    Customization mCustomization;


    /**
     * On the first call this creates a Customization with no update runnable and does not call
     * init. Every field therefore holds its declared value: NO_COLOR, NO_SIZE, null, a default
     * icon id, or a bubble id of 0. setCustomization treats those values as unset, so merging this
     * object elsewhere mainly overrides the fields a caller changed. The bubble tint flags and the
     * two show flags are the exception, because they are copied every time. apply on this object
     * does nothing until setUpdate supplies a runnable.
     */
    public Customization getCustomization() {
        if (mCustomization == null) {
            mCustomization = new Customization(null);
        }
        return mCustomization;
    }

    /**
     * Returns true only when a visible Chat fragment in this fragment's container handles the
     * press through its own onBackPressed. In every other case it returns false.
     */
    public boolean onBackPressed() {
        Chat chat = null;
        // The view's parent is treated as the fragment container, and its id is the key passed to
        // findFragmentById. If the view does not exist yet, or its parent is not a ViewGroup, no
        // lookup happens and chat stays null.
        if (getView() != null && getView().getParent() != null && getView().getParent() instanceof ViewGroup) {
            int id = ((ViewGroup) getView().getParent()).getId();
            // findFragmentById runs twice, once for the type test and once for the cast. The
            // fragment found may be this fragment itself, when it is a Chat, or another fragment
            // placed in the same container.
            if (getActivity().getSupportFragmentManager().findFragmentById(id) instanceof Chat) {
                chat = ((Chat) getActivity().getSupportFragmentManager().findFragmentById(id));
            }
        }
        // A Chat that is attached but not visible, for example one that is hidden, does not
        // receive the event.
        if (chat != null && chat.isVisible()) {
            return chat.onBackPressed();
        } else {
            return false;
        }
    }

    /**
     * Holds every appearance setting as a mutable field, where a field at its unset marker counts
     * as not chosen. Instances come from getCustomization, with all markers and no update, or from
     * the package-private constructor with a runnable. init loads resource defaults, and
     * setCustomization overlays another instance's chosen values on top.
     */
    public static class Customization {

        /**
         * Marker for an unset color. setCustomization skips any source color equal to it, and
         * createDrawable skips tinting when given it, so any int equal to this value is always
         * read as unset on both paths.
         */
        static final int NO_COLOR = -2;
        /**
         * Marker for an unset size, margin or spacing. Because it is 0, a size of 0 in a source
         * passed to setCustomization is read as unset, and the receiver keeps its own value.
         */
        static final int NO_SIZE = 0;
        /**
         * Invoked by apply. It is null until the constructor or setUpdate stores one, and apply
         * checks for null before running it.
         */
        Runnable update;
        /**
         * Colors start at NO_COLOR. init replaces most of them with ARGB ints resolved from color
         * resources, and setCustomization copies a source color only when it differs from
         * NO_COLOR.
         */
        public int threadsListBackgroundColor = NO_COLOR;
        public int deletedMessageBackgroundColor = NO_COLOR;
        public int deletedMessageTextColor = NO_COLOR;
        public int selectedMessageCellBackgroundColor = NO_COLOR;
        public int backgroundColor = NO_COLOR;
        public int inputbarBackgroundColor = NO_COLOR;
        public int agentTemplateWithImageBodyBackgroundColor = NO_COLOR;
        public int agentStructuredMessageBodyBackgroundColor = NO_COLOR;
        public int agentStructuredMessageItemBackgroundColor = NO_COLOR;
        public int agentStructuredMessageItemTappedBackgroundColor = NO_COLOR;
        public int agentTemplateBorderColor = NO_COLOR;
        /**
         * The send button and bottom sheet colors are package-private and change through public
         * setters. init sets only the two disabled colors, so sendButtonEnabledColor and
         * bottomSheetIconsEnabledColor stay NO_COLOR unless set through a setter or a merge.
         */
        int sendButtonEnabledColor = NO_COLOR;
        int sendButtonDisabledColor = NO_COLOR;
        int bottomSheetIconsDisabledColor = NO_COLOR;
        int bottomSheetIconsEnabledColor = NO_COLOR;
        /**
         * These three fields are also the tints of the user, agent and system text bubbles. The
         * bubble setters write them, and the bubble getters read them when a bubble is marked for
         * tinting, so assigning one of them directly also changes that bubble's color.
         */
        public int userMessageBackgroundColor = NO_COLOR;
        public int agentMessageBackgroundColor = NO_COLOR;
        public int systemMessageBackgroundColor = NO_COLOR;
        public int openGalleryBackgroundColor = NO_COLOR;
        public int webViewProgressBarColor = NO_COLOR;
        public int createNewThreadBackgroundColor = NO_COLOR;
        public int scrollToBottomBackgroundColor = NO_COLOR;
        public int threadsListSeparatorColor = NO_COLOR;
        public int badgeTextColor = NO_COLOR;
        public int webViewTitleTextColor = NO_COLOR;
        public int webViewCloseButtonIconColor = NO_COLOR;
        public int webViewNextPreviousButtonIconDisabledColor = NO_COLOR;
        public int webViewNextPreviousButtonIconEnabledColor = NO_COLOR;
        public int badgeBackgroundColor = NO_COLOR;
        /**
         * Unlike the other colors, this default holds a color resource id rather than a resolved
         * color, and init leaves it alone. setCustomization replaces it only with a non-null,
         * non-empty array and keeps the source's array reference, so later edits to that array
         * show through here.
         */
        public int[] threadsListRefreshControlTintColors = new int[]{R.color.mitanix_user_bubble_color};
        public int fragmentHeaderColor = NO_COLOR;
        public int threadsListAgentNameTextColor = NO_COLOR;
        public int threadsListMessageTextColor = NO_COLOR;
        public int threadsListDateTextColor = NO_COLOR;
        public int createNewThreadImageColor = NO_COLOR;
        public int scrollToBottomImageColor = NO_COLOR;
        public int lockedThreadImageTintColor = NO_COLOR;
        public int threadsListBackgroundColorSelection = NO_COLOR;
        public int threadsListCompanyMessageTitleTextColor = NO_COLOR;
        public int threadsListCompanyMessageSubtitleTextColor = NO_COLOR;
        public int threadsListCompanyMessageBackgroundColor = NO_COLOR;

        /**
         * There is one MessageBubble per bubble kind, holding a drawable resource id and whether
         * the bubble is tinted. These final references never change; setters, init and
         * setCustomization rewrite only the two fields inside. The system and user attachment
         * bubbles are declared further down, next to their getters.
         */
        private final MessageBubble mUserTextBubble = new MessageBubble();
        private final MessageBubble mAgentTextBubble = new MessageBubble();
        private final MessageBubble mSystemTextBubble = new MessageBubble();
        private final MessageBubble mAgentAttachmentBubble = new MessageBubble();
        /**
         * Tints for the three attachment bubbles. They are private and written only by the
         * attachment bubble setters and setCustomization. The text bubble tints are different:
         * they share the public message background color fields.
         */
        private int userAttachmentBubbleTint = NO_COLOR;
        private int agentAttachmentBubbleTint = NO_COLOR;
        private int systemAttachmentBubbleTint = NO_COLOR;

        /**
         * Icon, text and web view colors follow the same NO_COLOR rule, and init resolves each one
         * from its own color resource.
         */
        public int openGalleryIconColor = NO_COLOR;
        public int errorIconColor = NO_COLOR;
        public int agentMessageTextColor = NO_COLOR;
        public int quickRepliesTextColor = NO_COLOR;
        public int quickRepliesTappedTextColor = NO_COLOR;
        public int quickRepliesBorderColor = NO_COLOR;
        public int quickRepliesTappedBorderColor = NO_COLOR;
        public int quickRepliesBackgroundColor = NO_COLOR;
        public int quickRepliesTappedBackgroundColor = NO_COLOR;
        public int webViewBodyBackgroundColor = NO_COLOR;
        public int webViewHeaderBackgroundColor = NO_COLOR;
        public int userMessageTextColor = NO_COLOR;
        public int systemMessageTextColor = NO_COLOR;
        public int welcomeMessageTextColor = NO_COLOR;
        public int agentNameColor = NO_COLOR;
        public int agentTimeColor = NO_COLOR;
        public int closedThreadMessageTextColor = NO_COLOR;
        public int hourTimeTextColor = NO_COLOR;
        public int dateTextColor = NO_COLOR;
        public int agentStructuredMessageTitleColor = NO_COLOR;
        public int agentStructuredMessageSubtitleColor = NO_COLOR;
        public int agentStructuredMessageUrlColor = NO_COLOR;
        public int agentStructuredMessageItemColor = NO_COLOR;
        public int agentStructuredMessageItemTappedColor = NO_COLOR;
        public int navigationBarTitleColor = NO_COLOR;
        public int navigationBarItemTintColor = NO_COLOR;
        public int navigationBarBackItemTintColor = NO_COLOR;
        public int videoCallRequestButtonTintColor = NO_COLOR;
        public int videoCallRequestedStatusMessageTextColor = NO_COLOR;

        /**
         * Sizes are pixel values. init stores resources.getDimension results cast to int, which
         * drops the fraction, so a dimension of 14.7 px becomes 14. NO_SIZE (0) marks a size as
         * unset.
         */
        public int messageTextSize = NO_SIZE;
        public int deletedMessageTextSize = NO_SIZE;
        public int systemMessageTextSize = NO_SIZE;
        public int agentNameTextSize = NO_SIZE;
        public int agentTimeTextSize = NO_SIZE;
        public int hourTimeTextSize = NO_SIZE;
        public int dateTextSize = NO_SIZE;
        public int messageFieldTextSize = NO_SIZE;
        public int agentStructuredMessageTitleTextSize = NO_SIZE;
        public int agentStructuredMessageSubTitleTextSize = NO_SIZE;
        public int agentStructuredMessageUrlTextSize = NO_SIZE;
        public int agentStructuredMessageItemTextSize = NO_SIZE;
        public int closedThreadMessageTextSize = NO_SIZE;
        public int videoCallRequestedStatusMessageTextSize = NO_SIZE;

        /**
         * Paddings stay null until init builds them from dimension resources, and null is the
         * unset marker for setCustomization. The two margins below use NO_SIZE, like the text
         * sizes.
         */
        public Padding quickRepliesItemPadding = null;
        public Padding agentNamePadding  = null;
        public Padding agentTimePadding = null;
        public Padding userMessageBubblePadding = null;
        public Padding agentMessageBubblePadding = null;
        public Padding systemMessageBubblePadding = null;
        public Padding userAttachmentBubblePadding = null;
        public Padding agentAttachmentBubblePadding = null;
        public Padding systemAttachmentBubblePadding = null;
        public Padding agentStructuredMessageItemPadding = null;
        public Padding agentStructuredMessageBodyPadding = null;
        public int agentStructuredMessageSubtitleMarginTop = NO_SIZE;
        public int agentStructuredMessageUrlMarginTop = NO_SIZE;

        public int badgeTextSize = NO_SIZE;
        public int backToAllChatsTextSize = NO_SIZE;
        public int webViewTitleTextSize = NO_SIZE;
        public int threadsListAgentNameTextSize = NO_SIZE;
        public int threadsListMessageTextSize = NO_SIZE;
        public int threadsListDateTextSize = NO_SIZE;

        public int threadsListCompanyMessageTitleTextSize = NO_SIZE;
        public int threadsListCompanyMessageSubtitleTextSize = NO_SIZE;

        /**
         * Quick reply border width and spacing are pixel ints filled by init. Like the text sizes,
         * a value of 0 counts as unset during a merge.
         */
        public int quickRepliesBorderWidth = NO_SIZE;
        public int quickRepliesHorizontalSpacing= NO_SIZE;
        public int quickRepliesVerticalSpacing= NO_SIZE;
        public int quickRepliesTextSize = NO_SIZE;

        /**
         * Each declared default icon id also works as the unset marker: setCustomization copies a
         * source id only when it differs from the value given here. Passing the default id
         * explicitly therefore has the same effect as leaving the field alone. init does not touch
         * these ids.
         */
        public int attachmentIcon = R.drawable.ic_attachment_black_24dp;
        public int attachmentDocumentIcon = R.drawable.ic_document_icon;
        public int openGalleryIcon = R.drawable.ic_photo_library_black_24dp;
        public int webViewCloseButtonIcon = R.drawable.rc_close_web_view;
        public int webViewNextButtonIcon = R.drawable.rc_forward;
        public int webViewPreviousButtonIcon = R.drawable.rc_back;
        public int createNewThreadImage = R.drawable.rc_start;
        public int scrollToBottomImage = R.drawable.arrowdown;
        public int backToAllChatsImage = R.drawable.rc_abc_ic_ab_back_material;
        public int lockedThreadImage = R.drawable.rc_thread_closed;
        public int videoCallRequestButtonImage = R.drawable.rc_video_call_request_button_image;

        /**
         * Plain booleans with no unset state. setCustomization copies both from the source every
         * time, so merging an untouched instance sets them back to true and false.
         */
        public boolean showAgentAvatarImage = true;
        public boolean showScrollToBottomButton = false;



        /**
         * Fonts, and the date formatter below, use null as the unset marker. init resets every one
         * of them to null except navigationBarTitleFont, which keeps whatever value it had.
         */
        public Typeface navigationBarTitleFont = null;
        public Typeface badgeFont = null;
        public Typeface backToAllChatsFont = null;
        public Typeface webViewTitleFont = null;
        public Typeface threadsListAgentNameFont = null;
        public Typeface threadsListCompanyMessageTitleFont = null;
        public Typeface threadsListCompanyMessageSubtitleFont = null;
        public Typeface threadsListMessageFont = null;
        public Typeface threadsListDateFont = null;
        public Typeface agentStructuredMessageTitleFont = null;
        public Typeface agentStructuredMessageSubTitleFont = null;
        public Typeface agentStructuredMessageUrlFont = null;
        public Typeface agentStructuredMessageItemFont = null;
        public Typeface agentNameFont = null;
        public Typeface agentTimeFont = null;
        public Typeface hourTimeFont = null;
        public Typeface messageFont = null;
        public Typeface systemMessageFont = null;
        public Typeface dateFont = null;
        public Typeface quickRepliesTextFont = null;
        public Typeface closedThreadMessageTextFont = null;
        public Typeface videoCallRequestedStatusMessageTextFont = null;
        public Typeface deletedMessageTextFont = null;
        /**
         * setCustomization stores the source's formatter object itself, so both instances then use
         * the same SimpleDateFormat.
         */
        public SimpleDateFormat dateFormatter = null;

        /**
         * Package-private: code outside this package gets an instance through getCustomization,
         * which passes null. A null update is allowed because apply checks for it.
         */
        Customization(Runnable update) {
            this.setUpdate(update);
        }

        /**
         * Wraps the drawable with DrawableCompat so later tint calls behave the same across API
         * levels. No tint is applied here. id must name a real drawable resource, which a bubble
         * id still at 0 does not.
         */
        private Drawable createDrawable(Context context, int id) {
            return DrawableCompat.wrap(ContextCompat.getDrawable(context, id));
        }

        /**
         * Applies color as a tint only when it is not NO_COLOR, so an untinted bubble and a tinted
         * bubble whose tint is NO_COLOR come out the same. Example: after
         * setUserMessageBubbleDrawable(id, NO_COLOR), getUserMessageBubbleDrawable takes this
         * overload, yet the drawable comes back untinted.
         */
        private Drawable createDrawable(Context context, int id, int color) {
            Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, id));
            if (color != NO_COLOR) {
                DrawableCompat.setTint(drawable, color);
            }
            return drawable;
        }

        /**
         * True only when the agent text bubble id equals the drawable init installs. The tint flag
         * and color are ignored, so the default drawable with a custom tint still counts as
         * default. The method name is used as it stands.
         */
        public boolean isDefaulAgentMessageBubble() {
            return mAgentTextBubble.messageBubbleDrawable == R.drawable.row_agent_message_bubble;
        }

        /**
         * Same comparison for the system text bubble, against the system drawable that init
         * installs.
         */
        public boolean isDefaulSystemMessageBubble() {
            return mSystemTextBubble.messageBubbleDrawable == R.drawable.row_system_message_bubble;
        }

        /**
         * Compares only the agent attachment bubble's drawable id. agentAttachmentBubbleTint plays
         * no part.
         */
        public boolean isDefaultAgentAttachmentBubble() {
            return mAgentAttachmentBubble.messageBubbleDrawable == R.drawable.row_agent_attachment_bubble;
        }

        /**
         * mSystemAttachmentBubble is declared later in the class, but instance field initializers
         * run before the constructor body, so it already exists when this method is called.
         */
        public boolean isDefaultSystemAttachmentBubble() {
            return mSystemAttachmentBubble.messageBubbleDrawable == R.drawable.row_system_attachment_bubble;
        }

        /**
         * Like the system attachment check, this reads a bubble field declared further down, which
         * is already created by the time any method runs.
         */
        public boolean isDefaultUserAttachmentBubble() {
            return mUserAttachmentBubble.messageBubbleDrawable == R.drawable.row_user_attachment_bubble;
        }

        /**
         * Compares against the user bubble drawable that init installs. Any other id, including
         * one set through a merge, gives false.
         */
        public boolean isDefaultUserMessageBubble() {
            return mUserTextBubble.messageBubbleDrawable == R.drawable.row_user_message_bubble;
        }

        /**
         * Switches the agent attachment bubble to an untinted drawable. It clears the tint flag
         * and resets the tint to NO_COLOR, so a later merge from this instance copies the id and
         * the false flag but not the tint.
         */
        public void setAgentAttachmentBubbleDrawable(int id) {
            mAgentAttachmentBubble.messageBubbleDrawable = id;
            mAgentAttachmentBubble.messageBubbleNeedsToBeTinted = false;
            agentAttachmentBubbleTint = NO_COLOR;
        }

        /**
         * Marks the bubble tinted with tint. Passing NO_COLOR keeps the flag true, but
         * createDrawable then returns the drawable untinted.
         */
        public void setAgentAttachmentBubbleDrawable(int id, int tint) {
            mAgentAttachmentBubble.messageBubbleDrawable = id;
            mAgentAttachmentBubble.messageBubbleNeedsToBeTinted = true;
            agentAttachmentBubbleTint = tint;
        }

        /**
         * Also resets the public agentMessageBackgroundColor, because that field is the agent text
         * bubble tint. Example: after init the field holds the agent bubble color. Calling this
         * sets it to NO_COLOR, and getDefaulAgentMessageBubbleBackgroundColor then returns
         * NO_COLOR.
         */
        public void setAgentMessageBubbleDrawable(int id) {
            mAgentTextBubble.messageBubbleDrawable = id;
            mAgentTextBubble.messageBubbleNeedsToBeTinted = false;
            agentMessageBackgroundColor = NO_COLOR;
        }

        /**
         * Writes tint into agentMessageBackgroundColor, replacing any color assigned to that field
         * before. The agent template bubble picks up the same tint.
         */
        public void setAgentMessageBubbleDrawable(int id, int tint) {
            mAgentTextBubble.messageBubbleDrawable = id;
            mAgentTextBubble.messageBubbleNeedsToBeTinted = true;
            agentMessageBackgroundColor = tint;
        }

        /**
         * Like the other icon setters, this stores a drawable id with no check. setCustomization
         * later compares the id with the declared default to decide whether to copy it.
         */
        public void setAttachmentDocumentIcon(int attachmentDocumentIcon) {
            this.attachmentDocumentIcon = attachmentDocumentIcon;
        }

        public void setAttachmentIcon(int attachmentIcon) {
            this.attachmentIcon = attachmentIcon;
        }

        public void setBackToAllChatsImage(int backToAllChatsImage) {
            this.backToAllChatsImage = backToAllChatsImage;
        }

        /**
         * The bottom sheet and send button color fields are package-private, so code outside this
         * package changes them only through these setters.
         */
        public void setBottomSheetIconsDisabledColor(int bottomSheetIconsDisabledColor) {
            this.bottomSheetIconsDisabledColor = bottomSheetIconsDisabledColor;
        }

        public void setBottomSheetIconsEnabledColor(int bottomSheetIconsEnabledColor) {
            this.bottomSheetIconsEnabledColor = bottomSheetIconsEnabledColor;
        }

        public void setCreateNewThreadImage(int createNewThreadImage) {
            this.createNewThreadImage = createNewThreadImage;
        }

        /**
         * Overwrites nearly every setting with values from the app's color and dimension resources
         * and discards earlier edits to those fields. Calling it after setCustomization would
         * therefore lose the merged values. It also installs tinted default bubbles, which the
         * bubble getters need because a bubble id of 0 names no drawable. Fields it does not write
         * keep their values: the icon ids, the two show flags, the refresh tint array,
         * navigationBarTitleFont, sendButtonEnabledColor and bottomSheetIconsEnabledColor.
         */
        void init(Context context, Resources resources) {
            videoCallRequestButtonTintColor = ContextCompat.getColor(context, R.color.rc_video_call_requested_status_message_text_color);
            threadsListBackgroundColor = ContextCompat.getColor(context, R.color.rc_threads_list_background_color);
            deletedMessageBackgroundColor = ContextCompat.getColor(context, R.color.rc_deleted_message_background_color);
            deletedMessageTextColor = ContextCompat.getColor(context, R.color.rc_deleted_message_text_color);
            selectedMessageCellBackgroundColor = ContextCompat.getColor(context, R.color.rc_selected_message_cell_background_color);
            backgroundColor = ContextCompat.getColor(context, R.color.mitanix_background_color);
            inputbarBackgroundColor = ContextCompat.getColor(context, R.color.mitanix_inputbar_background_color);
            agentTemplateWithImageBodyBackgroundColor = ContextCompat.getColor(context, R.color.rc_agent_template_with_image_body_background_color);
            agentStructuredMessageBodyBackgroundColor = ContextCompat.getColor(context, R.color.rc_agent_structured_message_body_background_color);
            agentStructuredMessageItemBackgroundColor = ContextCompat.getColor(context, R.color.rc_agent_structured_message_item_background_color);
            agentStructuredMessageItemTappedBackgroundColor = ContextCompat.getColor(context, R.color.rc_agent_structured_message_item_tapped_background_color);
            agentTemplateBorderColor = ContextCompat.getColor(context, R.color.rc_agent_template_border_color);
            sendButtonDisabledColor = ContextCompat.getColor(context, R.color.mitanix_send_button_disabled_color);
            bottomSheetIconsDisabledColor = ContextCompat.getColor(context, R.color.mitanix_bottom_sheet_icons_disabled_color);

            // Going through the tinted setters marks all six bubbles as tinted and stores each
            // bubble color in its tint field. For text bubbles that field is the public message
            // background color, so userMessageBackgroundColor, agentMessageBackgroundColor and
            // systemMessageBackgroundColor get their values here.
            setUserMessageBubbleDrawable(R.drawable.row_user_message_bubble, ContextCompat.getColor(context, R.color.mitanix_user_bubble_color));
            setAgentMessageBubbleDrawable(R.drawable.row_agent_message_bubble, ContextCompat.getColor(context, R.color.mitanix_agent_bubble_color));
            setSystemMessageBubbleDrawable(R.drawable.row_system_message_bubble, ContextCompat.getColor(context, R.color.mitanix_system_bubble_color));

            setUserAttachmentBubbleDrawable(R.drawable.row_user_attachment_bubble, ContextCompat.getColor(context, R.color.mitanix_user_attachment_bubble_color));
            setAgentAttachmentBubbleDrawable(R.drawable.row_agent_attachment_bubble, ContextCompat.getColor(context, R.color.mitanix_agent_attachment_bubble_color));
            setSystemAttachmentBubbleDrawable(R.drawable.row_system_attachment_bubble, ContextCompat.getColor(context, R.color.mitanix_system_attachment_bubble_color));

            // Clears fonts and the formatter so that later merges start from null.
            // navigationBarTitleFont is not in this list.
            agentNameFont = null;
            agentTimeFont = null;
            hourTimeFont = null;
            badgeFont = null;
            backToAllChatsFont = null;
            webViewTitleFont = null;
            threadsListAgentNameFont = null;
            threadsListCompanyMessageTitleFont = null;
            threadsListCompanyMessageSubtitleFont = null;
            threadsListMessageFont = null;
            threadsListDateFont = null;
            agentStructuredMessageTitleFont = null;
            agentStructuredMessageSubTitleFont = null;
            agentStructuredMessageUrlFont = null;
            agentStructuredMessageItemFont = null;
            messageFont = null;
            systemMessageFont = null;
            dateFont = null;
            quickRepliesTextFont = null;
            closedThreadMessageTextFont = null;
            videoCallRequestedStatusMessageTextFont = null;
            deletedMessageTextFont = null;
            dateFormatter = null;

            webViewCloseButtonIconColor = ContextCompat.getColor(context, R.color.rc_web_view_close_button_icon_color);
            webViewNextPreviousButtonIconDisabledColor = ContextCompat.getColor(context,
                    R.color.rc_web_view_next_previous_button_icon_disabled_color);
            webViewNextPreviousButtonIconEnabledColor = ContextCompat.getColor(context,
                    R.color.rc_web_view_next_previous_button_icon_enabled_color);
            webViewTitleTextColor = ContextCompat.getColor(context, R.color.rc_web_view_title_text_color);
            openGalleryBackgroundColor = ContextCompat.getColor(context, R.color.rc_open_gallery_background_color);
            webViewProgressBarColor = ContextCompat.getColor(context, R.color.rc_web_view_progress_bar_color);
            createNewThreadBackgroundColor = ContextCompat.getColor(context, R.color.rc_create_new_thread_background_color);
            scrollToBottomBackgroundColor = ContextCompat.getColor(context, R.color.rc_down_scroll_background_color);
            threadsListSeparatorColor = ContextCompat.getColor(context, R.color.rc_threads_list_separator_color);
            badgeTextColor = ContextCompat.getColor(context, R.color.rc_badge_text_color);
            badgeBackgroundColor = ContextCompat.getColor(context, R.color.rc_badge_background_color);
            threadsListAgentNameTextColor = ContextCompat.getColor(context, R.color.rc_threads_list_agent_name_text_color);
            threadsListMessageTextColor = ContextCompat.getColor(context, R.color.rc_threads_list_message_text_color);
            threadsListCompanyMessageTitleTextColor = ContextCompat.getColor(context, R.color.rc_threads_list_company_message_title_text_color);
            threadsListCompanyMessageSubtitleTextColor = ContextCompat.getColor(context, R.color.rc_threads_list_company_message_subtitle_text_color);
            threadsListDateTextColor = ContextCompat.getColor(context, R.color.rc_threads_list_date_text_color);
            openGalleryIconColor = ContextCompat.getColor(context, R.color.rc_open_gallery_icon_color);
            createNewThreadImageColor = ContextCompat.getColor(context, R.color.rc_create_new_thread_image_color);
            scrollToBottomImageColor = ContextCompat.getColor(context, R.color.rc_scroll_down_image_color);
            lockedThreadImageTintColor = ContextCompat.getColor(context, R.color.rc_locked_thread_image_tint_color);
            threadsListBackgroundColorSelection = ContextCompat.getColor(context, R.color.rc_threads_list_background_color_selection);
            threadsListCompanyMessageBackgroundColor = ContextCompat.getColor(context, R.color.rc_threads_list_company_message_background_color);
            fragmentHeaderColor =  ContextCompat.getColor(context, R.color.rc_fragment_header_color);

            errorIconColor = ContextCompat.getColor(context, R.color.mitanix_error_icon_color);
            agentMessageTextColor= ContextCompat.getColor(context, R.color.mitanix_agent_message_text_color);
            quickRepliesTextColor= ContextCompat.getColor(context, R.color.rc_quick_replies_text_color);
            quickRepliesTappedTextColor= ContextCompat.getColor(context, R.color.rc_quick_replies_tapped_text_color);
            quickRepliesBorderColor= ContextCompat.getColor(context, R.color.rc_quick_replies_border_color);
            quickRepliesTappedBorderColor= ContextCompat.getColor(context, R.color.rc_quick_replies_tapped_border_color);
            quickRepliesBackgroundColor= ContextCompat.getColor(context, R.color.rc_quick_Replies_background_color);
            quickRepliesTappedBackgroundColor= ContextCompat.getColor(context, R.color.rc_quick_Replies_tapped_background_color);
            webViewBodyBackgroundColor= ContextCompat.getColor(context, R.color.rc_web_view_body_background_color);
            webViewHeaderBackgroundColor= ContextCompat.getColor(context, R.color.rc_web_view_Header_background_color);
            userMessageTextColor = ContextCompat.getColor(context, R.color.mitanix_user_message_text_color);
            systemMessageTextColor= ContextCompat.getColor(context, R.color.mitanix_system_message_text_color);
            welcomeMessageTextColor= ContextCompat.getColor(context, R.color.rc_welcome_message_text_color);
            agentNameColor= ContextCompat.getColor(context, R.color.mitanix_agent_name_color);
            agentTimeColor= ContextCompat.getColor(context, R.color.rc_agent_time_color);
            hourTimeTextColor= ContextCompat.getColor(context, R.color.rc_hour_time_text_color);
            closedThreadMessageTextColor= ContextCompat.getColor(context, R.color.rc_closed_thread_message_text_color);
            agentStructuredMessageTitleColor = ContextCompat.getColor(context, R.color.rc_agent_structured_message_title_color);
            agentStructuredMessageSubtitleColor = ContextCompat.getColor(context, R.color.rc_agent_structured_message_subtitle_color);
            agentStructuredMessageUrlColor = ContextCompat.getColor(context, R.color.rc_agent_structured_message_url_color);
            // The chained assignment gives the tapped item color the same starting value as the
            // normal item color. setCustomization can set them to different values afterwards.
            agentStructuredMessageItemTappedColor = agentStructuredMessageItemColor = ContextCompat.getColor(context, R.color.rc_agent_structured_message_item_color);
            dateTextColor= ContextCompat.getColor(context, R.color.mitanix_date_color);
            navigationBarTitleColor= ContextCompat.getColor(context, R.color.mitanix_navigation_bar_title_color);
            navigationBarItemTintColor= ContextCompat.getColor(context, R.color.mitanix_navigation_bar_item_tint_color);
            navigationBarBackItemTintColor= ContextCompat.getColor(context, R.color.rc_navigation_bar_back_item_tint_color);
            videoCallRequestedStatusMessageTextColor = ContextCompat.getColor(context, R.color.rc_video_call_requested_status_message_text_color);

                    // getDimension already converts dp or sp values to pixels for the current
                    // display. The int cast then drops the fraction, so 10.5 px becomes 10.
                    badgeTextSize = (int) resources.getDimension(R.dimen.rc_badge_text_size);
            backToAllChatsTextSize = (int) resources.getDimension(R.dimen.rc_back_to_all_chats_text_size);
            webViewTitleTextSize = (int) resources.getDimension(R.dimen.rc_web_view_title_text_size);
            threadsListAgentNameTextSize= (int) resources.getDimension(R.dimen.rc_threads_list_agent_name_text_size);
            threadsListMessageTextSize= (int) resources.getDimension(R.dimen.rc_threads_list_message_text_size);
            threadsListCompanyMessageTitleTextSize= (int) resources.getDimension(R.dimen.rc_threads_list_company_message_title_text_size);
            threadsListCompanyMessageSubtitleTextSize= (int) resources.getDimension(R.dimen.rc_threads_list_company_message_subtitle_text_size);
            threadsListDateTextSize= (int) resources.getDimension(R.dimen.rc_threads_list_date_text_size);
            quickRepliesTextSize= (int) resources.getDimension(R.dimen.rc_quick_replies_text_size);
            messageTextSize= (int) resources.getDimension(R.dimen.mitanix_message_text_size);
            deletedMessageTextSize= (int) resources.getDimension(R.dimen.rc_deleted_message_text_size);
            systemMessageTextSize= (int) resources.getDimension(R.dimen.mitanix_system_message_text_size);
            agentNameTextSize = (int) resources.getDimension(R.dimen.mitanix_agent_name_text_size);
            agentTimeTextSize = (int) resources.getDimension(R.dimen.rc_agent_time_text_size);
            closedThreadMessageTextSize = (int) resources.getDimension(R.dimen.rc_closed_thread_message_text_size);
            hourTimeTextSize = (int) resources.getDimension(R.dimen.rc_hour_time_text_size);
            dateTextSize = (int) resources.getDimension(R.dimen.mitanix_date_text_size);
            messageFieldTextSize = (int) resources.getDimension(R.dimen.mitanix_message_field_text_size);
            agentStructuredMessageTitleTextSize = (int) resources.getDimension(R.dimen.rc_agent_structured_message_title_text_size);
            videoCallRequestedStatusMessageTextSize = (int) resources.getDimension(R.dimen.rc_video_call_requested_status_message_text_size);
            agentStructuredMessageSubTitleTextSize = (int) resources.getDimension(R.dimen.rc_agent_structured_message_subtitle_text_size);
            agentStructuredMessageUrlTextSize = (int) resources.getDimension(R.dimen.rc_agent_structured_message_url_text_size);
            agentStructuredMessageItemTextSize = (int) resources.getDimension(R.dimen.rc_agent_structured_message_item_text_size);

            // The two margins use the same conversion. A resource that resolves below 1 px is
            // stored as 0, which a merge treats as unset.
            agentStructuredMessageSubtitleMarginTop = (int) resources.getDimension(R.dimen.rc_agent_structured_message_subtitle_margin_top);
            agentStructuredMessageUrlMarginTop = (int) resources.getDimension(R.dimen.rc_agent_structured_message_url_margin_top);


            quickRepliesBorderWidth = (int) resources.getDimension(R.dimen.rc_quick_replies_border_width);
            quickRepliesHorizontalSpacing = (int) resources.getDimension(R.dimen.rc_quick_replies_horizontal_spacing);
            quickRepliesVerticalSpacing = (int) resources.getDimension(R.dimen.rc_quick_replies_vertical_spacing);

        // Padding arguments go in left, top, right, bottom order, matching the dimension names.
        // Each padding is a new object with final fields, so changing one means assigning a new
        // Padding rather than editing it.
        quickRepliesItemPadding = new Padding((int) resources.getDimension(R.dimen.rc_quick_replies_item_left_padding), (int) resources.getDimension(R.dimen.rc_quick_replies_item_top_padding), (int) resources.getDimension(R.dimen.rc_quick_replies_item_right_padding), (int) resources.getDimension(R.dimen.rc_quick_replies_item_bottom_padding));
        agentNamePadding = new Padding((int) resources.getDimension(R.dimen.mitanix_agent_name_left_padding), (int) resources.getDimension(R.dimen.mitanix_agent_name_top_padding), (int) resources.getDimension(R.dimen.mitanix_agent_name_right_padding), (int) resources.getDimension(R.dimen.mitanix_agent_name_bottom_padding));
        agentTimePadding = new Padding((int) resources.getDimension(R.dimen.rc_agent_time_left_padding), (int) resources.getDimension(R.dimen.rc_agent_time_top_padding), (int) resources.getDimension(R.dimen.rc_agent_time_right_padding), (int) resources.getDimension(R.dimen.rc_agent_time_bottom_padding));
        userMessageBubblePadding = new Padding((int) resources.getDimension(R.dimen.mitanix_user_message_bubble_left_padding), (int) resources.getDimension(R.dimen.mitanix_user_message_bubble_top_padding), (int) resources.getDimension(R.dimen.mitanix_user_message_bubble_right_padding), (int) resources.getDimension(R.dimen.mitanix_user_message_bubble_bottom_padding));
        agentMessageBubblePadding = new Padding((int) resources.getDimension(R.dimen.mitanix_agent_message_bubble_left_padding), (int) resources.getDimension(R.dimen.mitanix_agent_message_bubble_top_padding), (int) resources.getDimension(R.dimen.mitanix_agent_message_bubble_right_padding), (int) resources.getDimension(R.dimen.mitanix_agent_message_bubble_bottom_padding));
        agentStructuredMessageItemPadding = new Padding((int) resources.getDimension(R.dimen.rc_agent_structured_message_item_left_padding), (int) resources.getDimension(R.dimen.rc_agent_structured_message_item_top_padding), (int) resources.getDimension(R.dimen.rc_agent_structured_message_item_right_padding), (int) resources.getDimension(R.dimen.rc_agent_structured_message_item_bottom_padding));
        agentStructuredMessageBodyPadding = new Padding((int) resources.getDimension(R.dimen.rc_agent_structured_message_body_left_padding), (int) resources.getDimension(R.dimen.rc_agent_structured_message_body_top_padding), (int) resources.getDimension(R.dimen.rc_agent_structured_message_body_right_padding), (int) resources.getDimension(R.dimen.rc_agent_structured_message_body_bottom_padding));
        systemMessageBubblePadding = new Padding((int) resources.getDimension(R.dimen.mitanix_system_message_bubble_left_padding), (int) resources.getDimension(R.dimen.mitanix_system_message_bubble_top_padding), (int) resources.getDimension(R.dimen.mitanix_system_message_bubble_right_padding), (int) resources.getDimension(R.dimen.mitanix_system_message_bubble_bottom_padding));
        userAttachmentBubblePadding = new Padding((int) resources.getDimension(R.dimen.mitanix_user_attachment_bubble_left_padding), (int) resources.getDimension(R.dimen.mitanix_user_attachment_bubble_top_padding), (int) resources.getDimension(R.dimen.mitanix_user_attachment_bubble_right_padding), (int) resources.getDimension(R.dimen.mitanix_user_attachment_bubble_bottom_padding));
        agentAttachmentBubblePadding = new Padding((int) resources.getDimension(R.dimen.mitanix_agent_attachment_bubble_left_padding), (int) resources.getDimension(R.dimen.mitanix_agent_attachment_bubble_top_padding), (int) resources.getDimension(R.dimen.mitanix_agent_attachment_bubble_right_padding), (int) resources.getDimension(R.dimen.mitanix_agent_attachment_bubble_bottom_padding));
        systemAttachmentBubblePadding = new Padding((int) resources.getDimension(R.dimen.mitanix_system_attachment_bubble_left_padding), (int) resources.getDimension(R.dimen.mitanix_system_attachment_bubble_top_padding), (int) resources.getDimension(R.dimen.mitanix_system_attachment_bubble_right_padding), (int) resources.getDimension(R.dimen.mitanix_system_attachment_bubble_bottom_padding));
        }

        public void setLockedThreadImage(int lockedThreadImage) {
            this.lockedThreadImage = lockedThreadImage;
        }

        public void setOpenGalleryIcon(int openGalleryIcon) {
            this.openGalleryIcon = openGalleryIcon;
        }

        public void setScrollToBottomImage(int scrollToBottomImage) {
            this.scrollToBottomImage = scrollToBottomImage;
        }

        /**
         * sendButtonDisabledColor starts from a resource in init. This setter and setCustomization
         * are the only other writers shown.
         */
        public void setSendButtonDisabledColor(int sendButtonDisabledColor) {
            this.sendButtonDisabledColor = sendButtonDisabledColor;
        }

        /**
         * init never writes sendButtonEnabledColor, so it stays NO_COLOR unless this setter or a
         * merge supplies a color.
         */
        public void setSendButtonEnabledColor(int sendButtonEnabledColor) {
            this.sendButtonEnabledColor = sendButtonEnabledColor;
        }

        /**
         * A drawable id of 0 means no drawable has been chosen, and setCustomization copies only
         * nonzero ids. The tint flag starts true, so a fresh instance reports tinted bubbles, and
         * setCustomization copies that flag whether or not the source chose an id.
         */
        private static class MessageBubble {
            private int messageBubbleDrawable = 0;
            private boolean messageBubbleNeedsToBeTinted = true;
        }

        /**
         * Builds a new wrapped drawable on each call. It is tinted with agentAttachmentBubbleTint
         * only when the bubble is marked for tinting and the tint is not NO_COLOR. The bubble id
         * must already be nonzero, set by init or a setter.
         */
        public Drawable getAgentAttachmentBubbleDrawable(Context context) {
            if (mAgentAttachmentBubble.messageBubbleNeedsToBeTinted) {
                return createDrawable(context, mAgentAttachmentBubble.messageBubbleDrawable, agentAttachmentBubbleTint);
            } else {
                return createDrawable(context, mAgentAttachmentBubble.messageBubbleDrawable);
            }
        }

        /**
         * The agent text bubble takes its tint from the public agentMessageBackgroundColor, the
         * same field the agent bubble setters write.
         */
        public Drawable getAgentMessageBubbleDrawable(Context context) {
            if (mAgentTextBubble.messageBubbleNeedsToBeTinted) {
                return createDrawable(context, mAgentTextBubble.messageBubbleDrawable, agentMessageBackgroundColor);
            } else {
                return createDrawable(context, mAgentTextBubble.messageBubbleDrawable);
            }
        }

        /**
         * Always uses the fixed structured message drawable rather than the agent text bubble id,
         * but follows the agent text bubble's tint flag and color. Example: after
         * setAgentMessageBubbleDrawable(id) without a tint, this also returns the structured
         * drawable untinted.
         */
        public Drawable getAgentTemplateMessageBubbleDrawable(Context context) {
            if (mAgentTextBubble.messageBubbleNeedsToBeTinted) {
                return createDrawable(context, R.drawable.mitanix_agent_structured_message_bubble, agentMessageBackgroundColor);
            } else {
                return createDrawable(context, R.drawable.mitanix_agent_structured_message_bubble);
            }
        }

        /**
         * Returns the current agent tint rather than a fixed default. After init it is the agent
         * bubble color from resources, after the untinted agent setter it is NO_COLOR, and
         * setCustomization may replace it.
         */
        public int getDefaulAgentMessageBubbleBackgroundColor() {
            return agentMessageBackgroundColor;
        }

        /**
         * Declared among the getters, but like every instance field initializer it runs before the
         * constructor body, so the object exists before any method reads it.
         */
        private final MessageBubble mSystemAttachmentBubble = new MessageBubble();

        /**
         * The tint comes from systemAttachmentBubbleTint, which the untinted system attachment
         * setter resets to NO_COLOR.
         */
        public Drawable getSystemAttachmentBubbleDrawable(Context context) {
            if (mSystemAttachmentBubble.messageBubbleNeedsToBeTinted) {
                return createDrawable(context, mSystemAttachmentBubble.messageBubbleDrawable, systemAttachmentBubbleTint);
            } else {
                return createDrawable(context, mSystemAttachmentBubble.messageBubbleDrawable);
            }
        }

        /**
         * The tint comes from the public systemMessageBackgroundColor, the field the system text
         * bubble setters write.
         */
        public Drawable getSystemMessageBubbleDrawable(Context context) {
            if (mSystemTextBubble.messageBubbleNeedsToBeTinted) {
                return createDrawable(context, mSystemTextBubble.messageBubbleDrawable, systemMessageBackgroundColor);
            } else {
                return createDrawable(context, mSystemTextBubble.messageBubbleDrawable);
            }
        }

        /**
         * Created before the constructor body, like mSystemAttachmentBubble, even though it is
         * declared after earlier methods that use it.
         */
        private final MessageBubble mUserAttachmentBubble = new MessageBubble();

        /**
         * The tint comes from userAttachmentBubbleTint. With the flag off, the stored tint is
         * ignored even if it holds a color.
         */
        public Drawable getUserAttachmentBubbleDrawable(Context context) {
            if (mUserAttachmentBubble.messageBubbleNeedsToBeTinted) {
                return createDrawable(context, mUserAttachmentBubble.messageBubbleDrawable, userAttachmentBubbleTint);
            } else {
                return createDrawable(context, mUserAttachmentBubble.messageBubbleDrawable);
            }
        }

        /**
         * The tint comes from userMessageBackgroundColor, so assigning that public field directly
         * changes this bubble on the next call.
         */
        public Drawable getUserMessageBubbleDrawable(Context context) {
            if (mUserTextBubble.messageBubbleNeedsToBeTinted) {
                return createDrawable(context, mUserTextBubble.messageBubbleDrawable, userMessageBackgroundColor);
            } else {
                return createDrawable(context, mUserTextBubble.messageBubbleDrawable);
            }
        }

        /**
         * Reuses the user text bubble shape but always passes deletedMessageBackgroundColor and
         * ignores the tint flag. If that color is NO_COLOR, the drawable comes out untinted even
         * when the user bubble itself is tinted.
         */
        public Drawable getUserMessageDeleteBubbleDrawable(Context context) {
            return createDrawable(context, mUserTextBubble.messageBubbleDrawable, deletedMessageBackgroundColor);
        }

        /**
         * init calls this with the default system attachment drawable and color, which is how the
         * tint field gets its first real value.
         */
        public void setSystemAttachmentBubbleDrawable(int id, int tint) {
            mSystemAttachmentBubble.messageBubbleDrawable = id;
            mSystemAttachmentBubble.messageBubbleNeedsToBeTinted = true;
            systemAttachmentBubbleTint = tint;
        }

        /**
         * Writes tint into the public systemMessageBackgroundColor, replacing any value assigned
         * there before.
         */
        public void setSystemMessageBubbleDrawable(int id, int tint) {
            mSystemTextBubble.messageBubbleDrawable = id;
            mSystemTextBubble.messageBubbleNeedsToBeTinted = true;
            systemMessageBackgroundColor = tint;
        }

        /**
         * Marks the user attachment bubble tinted. A merge from this instance copies the id, the
         * true flag and, unless tint is NO_COLOR, the tint.
         */
        public void setUserAttachmentBubbleDrawable(int id, int tint) {
            mUserAttachmentBubble.messageBubbleDrawable = id;
            mUserAttachmentBubble.messageBubbleNeedsToBeTinted = true;
            userAttachmentBubbleTint = tint;
        }

        /**
         * Writes tint into the public userMessageBackgroundColor, the field
         * getUserMessageBubbleDrawable reads.
         */
        public void setUserMessageBubbleDrawable(int id, int tint) {
            mUserTextBubble.messageBubbleDrawable = id;
            mUserTextBubble.messageBubbleNeedsToBeTinted = true;
            userMessageBackgroundColor = tint;
        }

        /**
         * Untinted form: the tint goes back to NO_COLOR, so a merge from this instance leaves the
         * receiver's tint as it is while turning tinting off.
         */
        public void setSystemAttachmentBubbleDrawable(int id) {
            mSystemAttachmentBubble.messageBubbleDrawable = id;
            mSystemAttachmentBubble.messageBubbleNeedsToBeTinted = false;
            systemAttachmentBubbleTint = NO_COLOR;
        }

        /**
         * Also resets the public systemMessageBackgroundColor to NO_COLOR, because that field is
         * the system text bubble tint.
         */
        public void setSystemMessageBubbleDrawable(int id) {
            mSystemTextBubble.messageBubbleDrawable = id;
            mSystemTextBubble.messageBubbleNeedsToBeTinted = false;
            systemMessageBackgroundColor = NO_COLOR;
        }

        public void setUserAttachmentBubbleDrawable(int id) {
            mUserAttachmentBubble.messageBubbleDrawable = id;
            mUserAttachmentBubble.messageBubbleNeedsToBeTinted = false;
            userAttachmentBubbleTint = NO_COLOR;
        }

        /**
         * Resets userMessageBackgroundColor to NO_COLOR. When this instance is merged into
         * another, the receiver keeps its own user background color while the copied false flag
         * stops it from being applied to the bubble.
         */
        public void setUserMessageBubbleDrawable(int id) {
            mUserTextBubble.messageBubbleDrawable = id;
            mUserTextBubble.messageBubbleNeedsToBeTinted = false;
            userMessageBackgroundColor = NO_COLOR;
        }

        /**
         * Icon setters store ids unchecked. Setting an id equal to the declared default makes
         * setCustomization skip it.
         */
        public void setVideoCallRequestButtonImage(int videoCallRequestButtonImage) {
            this.videoCallRequestButtonImage = videoCallRequestButtonImage;
        }

        public void setWebViewCloseButtonIcon(int webViewCloseButtonIcon) {
            this.webViewCloseButtonIcon = webViewCloseButtonIcon;
        }

        public void setWebViewNextButtonIcon(int webViewNextButtonIcon) {
            this.webViewNextButtonIcon = webViewNextButtonIcon;
        }

        public void setWebViewPreviousButtonIcon(int webViewPreviousButtonIcon) {
            this.webViewPreviousButtonIcon = webViewPreviousButtonIcon;
        }

        /**
         * Overlays source values onto this instance. A field is copied only when the source holds
         * something other than its unset marker: NO_COLOR for colors, NO_SIZE for sizes and
         * margins, null for fonts, formatter and paddings, 0 for bubble ids, the declared default
         * for icon ids, and a non-empty array for refresh tints. The six bubble tint flags and the
         * two show flags are copied every time. The source must be non-null, and objects such as
         * fonts, paddings, the formatter and the tint array are shared, not copied.
         */
        void setCustomization(Customization customization) {

            // Navigation bar and video call colors are checked first. The order of these checks
            // does not matter, because each field is handled on its own.
            if (customization.navigationBarTitleColor != NO_COLOR) {
                this.navigationBarTitleColor = customization.navigationBarTitleColor;
            }
            if (customization.navigationBarItemTintColor != NO_COLOR) {
                this.navigationBarItemTintColor = customization.navigationBarItemTintColor;
            }
            if (customization.navigationBarBackItemTintColor != NO_COLOR) {
                this.navigationBarBackItemTintColor = customization.navigationBarBackItemTintColor;
            }
            if (customization.videoCallRequestButtonTintColor != NO_COLOR) {
                this.videoCallRequestButtonTintColor = customization.videoCallRequestButtonTintColor;
            }
            if (customization.videoCallRequestedStatusMessageTextColor != NO_COLOR) {
                this.videoCallRequestedStatusMessageTextColor = customization.videoCallRequestedStatusMessageTextColor;
            }
            if (customization.threadsListBackgroundColor != NO_COLOR) {
                this.threadsListBackgroundColor = customization.threadsListBackgroundColor;
            }
            if (customization.deletedMessageBackgroundColor != NO_COLOR) {
                this.deletedMessageBackgroundColor = customization.deletedMessageBackgroundColor;
            }
            if (customization.deletedMessageTextColor != NO_COLOR) {
                this.deletedMessageTextColor = customization.deletedMessageTextColor;
            }
            if (customization.selectedMessageCellBackgroundColor != NO_COLOR) {
                this.selectedMessageCellBackgroundColor = customization.selectedMessageCellBackgroundColor;
            }
            if (customization.backgroundColor != NO_COLOR) {
                this.backgroundColor = customization.backgroundColor;
            }
            if (customization.inputbarBackgroundColor != NO_COLOR) {
                this.inputbarBackgroundColor = customization.inputbarBackgroundColor;
            }
            if (customization.agentTemplateWithImageBodyBackgroundColor != NO_COLOR) {
                this.agentTemplateWithImageBodyBackgroundColor = customization.agentTemplateWithImageBodyBackgroundColor;
            }
            if (customization.agentStructuredMessageBodyBackgroundColor != NO_COLOR) {
                this.agentStructuredMessageBodyBackgroundColor = customization.agentStructuredMessageBodyBackgroundColor;
            }
            if (customization.agentStructuredMessageItemBackgroundColor != NO_COLOR) {
                this.agentStructuredMessageItemBackgroundColor = customization.agentStructuredMessageItemBackgroundColor;
            }
            if (customization.agentStructuredMessageItemTappedBackgroundColor != NO_COLOR) {
                this.agentStructuredMessageItemTappedBackgroundColor = customization.agentStructuredMessageItemTappedBackgroundColor;
            }
            if (customization.agentTemplateBorderColor != NO_COLOR) {
                this.agentTemplateBorderColor = customization.agentTemplateBorderColor;
            }
            if (customization.sendButtonDisabledColor != NO_COLOR) {
                this.sendButtonDisabledColor = customization.sendButtonDisabledColor;
            }
            if (customization.sendButtonEnabledColor != NO_COLOR) {
                this.sendButtonEnabledColor = customization.sendButtonEnabledColor;
            }
            if (customization.bottomSheetIconsDisabledColor != NO_COLOR) {
                this.bottomSheetIconsDisabledColor = customization.bottomSheetIconsDisabledColor;
            }
            if (customization.bottomSheetIconsEnabledColor != NO_COLOR) {
                this.bottomSheetIconsEnabledColor = customization.bottomSheetIconsEnabledColor;
            }
            if (customization.createNewThreadBackgroundColor != NO_COLOR) {
                this.createNewThreadBackgroundColor = customization.createNewThreadBackgroundColor;
            }
            if (customization.scrollToBottomBackgroundColor != NO_COLOR) {
                this.scrollToBottomBackgroundColor = customization.scrollToBottomBackgroundColor;
            }
            if (customization.threadsListSeparatorColor != NO_COLOR) {
                this.threadsListSeparatorColor = customization.threadsListSeparatorColor;
            }
            if (customization.badgeTextColor != NO_COLOR) {
                this.badgeTextColor = customization.badgeTextColor;
            }
            if (customization.badgeBackgroundColor != NO_COLOR) {
                this.badgeBackgroundColor = customization.badgeBackgroundColor;
            }
            // The array needs to be non-null and hold at least one element. An empty source array
            // leaves the current tint list in place.
            if (customization.threadsListRefreshControlTintColors != null && customization.threadsListRefreshControlTintColors.length > 0) {
                this.threadsListRefreshControlTintColors = customization.threadsListRefreshControlTintColors;
            }
            if (customization.threadsListAgentNameTextColor != NO_COLOR) {
                this.threadsListAgentNameTextColor = customization.threadsListAgentNameTextColor;
            }
            if (customization.threadsListMessageTextColor != NO_COLOR) {
                this.threadsListMessageTextColor = customization.threadsListMessageTextColor;
            }
            if (customization.threadsListDateTextColor != NO_COLOR) {
                this.threadsListDateTextColor = customization.threadsListDateTextColor;
            }
            if (customization.threadsListCompanyMessageTitleTextColor != NO_COLOR) {
                this.threadsListCompanyMessageTitleTextColor = customization.threadsListCompanyMessageTitleTextColor;
            }
            if (customization.threadsListCompanyMessageSubtitleTextColor != NO_COLOR) {
                this.threadsListCompanyMessageSubtitleTextColor = customization.threadsListCompanyMessageSubtitleTextColor;
            }
            if (customization.fragmentHeaderColor != NO_COLOR) {
                this.fragmentHeaderColor = customization.fragmentHeaderColor;
            }
            if (customization.openGalleryBackgroundColor != NO_COLOR) {
                this.openGalleryBackgroundColor = customization.openGalleryBackgroundColor;
            }
            if (customization.webViewProgressBarColor != NO_COLOR) {
                this.webViewProgressBarColor = customization.webViewProgressBarColor;
            }
            // Bubble ids are copied only when the source chose one. A source from getCustomization
            // has 0 here and leaves this bubble's id alone.
            if (customization.mUserTextBubble.messageBubbleDrawable != 0) {
                this.mUserTextBubble.messageBubbleDrawable = customization.mUserTextBubble.messageBubbleDrawable;
            }
            if (customization.mAgentTextBubble.messageBubbleDrawable != 0) {
                this.mAgentTextBubble.messageBubbleDrawable = customization.mAgentTextBubble.messageBubbleDrawable;
            }
            if (customization.mSystemTextBubble.messageBubbleDrawable != 0) {
                this.mSystemTextBubble.messageBubbleDrawable = customization.mSystemTextBubble.messageBubbleDrawable;
            }
            // Text bubble tints travel through these three background color fields, so a NO_COLOR
            // source keeps this instance's tint.
            if (customization.userMessageBackgroundColor != NO_COLOR) {
                this.userMessageBackgroundColor = customization.userMessageBackgroundColor;
            }
            if (customization.agentMessageBackgroundColor != NO_COLOR) {
                this.agentMessageBackgroundColor = customization.agentMessageBackgroundColor;
            }
            if (customization.systemMessageBackgroundColor != NO_COLOR) {
                this.systemMessageBackgroundColor = customization.systemMessageBackgroundColor;
            }
            // Tint flags are copied without a check. Example: this instance after init is tinted,
            // and the source called setUserMessageBubbleDrawable(x) with no tint. Id x and the
            // false flag are copied, the source's NO_COLOR is not, and the user bubble comes out
            // untinted even though this instance still holds its init color.
            this.mUserTextBubble.messageBubbleNeedsToBeTinted = customization.mUserTextBubble.messageBubbleNeedsToBeTinted;
            this.mAgentTextBubble.messageBubbleNeedsToBeTinted = customization.mAgentTextBubble.messageBubbleNeedsToBeTinted;
            this.mSystemTextBubble.messageBubbleNeedsToBeTinted = customization.mSystemTextBubble.messageBubbleNeedsToBeTinted;
            // Icon ids count as set only when they differ from the declared defaults, so the
            // default drawables can never overwrite a custom one.
            if (customization.openGalleryIcon != R.drawable.ic_photo_library_black_24dp) {
                this.openGalleryIcon = customization.openGalleryIcon;
            }
            if (customization.attachmentIcon != R.drawable.ic_attachment_black_24dp) {
                this.attachmentIcon = customization.attachmentIcon;
            }
            if (customization.attachmentDocumentIcon != R.drawable.ic_document_icon) {
                this.attachmentDocumentIcon = customization.attachmentDocumentIcon;
            }
            if (customization.backToAllChatsImage != R.drawable.rc_abc_ic_ab_back_material) {
                this.backToAllChatsImage = customization.backToAllChatsImage;
            }
            if (customization.lockedThreadImage != R.drawable.rc_thread_closed) {
                this.lockedThreadImage = customization.lockedThreadImage;
            }
            if (customization.videoCallRequestButtonImage != R.drawable.rc_video_call_request_button_image) {
                this.videoCallRequestButtonImage = customization.videoCallRequestButtonImage;
            }
            if (customization.createNewThreadImage != R.drawable.rc_start) {
                this.createNewThreadImage = customization.createNewThreadImage;
            }
            if (customization.scrollToBottomImage != R.drawable.arrowdown) {
                this.scrollToBottomImage = customization.scrollToBottomImage;
            }
            // Attachment bubble ids follow the same nonzero rule as text bubble ids.
            if (customization.mUserAttachmentBubble.messageBubbleDrawable != 0) {
                this.mUserAttachmentBubble.messageBubbleDrawable = customization.mUserAttachmentBubble.messageBubbleDrawable;
            }
            if (customization.mAgentAttachmentBubble.messageBubbleDrawable != 0) {
                this.mAgentAttachmentBubble.messageBubbleDrawable = customization.mAgentAttachmentBubble.messageBubbleDrawable;
            }
            if (customization.mSystemAttachmentBubble.messageBubbleDrawable != 0) {
                this.mSystemAttachmentBubble.messageBubbleDrawable = customization.mSystemAttachmentBubble.messageBubbleDrawable;
            }
            // Attachment tints use NO_COLOR as unset. A source that used an untinted attachment
            // setter holds NO_COLOR here, so this instance keeps its own tint while the copied
            // false flag below turns tinting off.
            if (customization.userAttachmentBubbleTint != NO_COLOR) {
                this.userAttachmentBubbleTint = customization.userAttachmentBubbleTint;
            }
            if (customization.agentAttachmentBubbleTint != NO_COLOR) {
                this.agentAttachmentBubbleTint = customization.agentAttachmentBubbleTint;
            }
            if (customization.systemAttachmentBubbleTint != NO_COLOR) {
                this.systemAttachmentBubbleTint = customization.systemAttachmentBubbleTint;
            }
            // Copied unconditionally, like the text bubble flags, so a fresh source turns tinting
            // back on for all three attachment bubbles.
            this.mUserAttachmentBubble.messageBubbleNeedsToBeTinted = customization.mUserAttachmentBubble.messageBubbleNeedsToBeTinted;
            this.mAgentAttachmentBubble.messageBubbleNeedsToBeTinted = customization.mAgentAttachmentBubble.messageBubbleNeedsToBeTinted;
            this.mSystemAttachmentBubble.messageBubbleNeedsToBeTinted = customization.mSystemAttachmentBubble.messageBubbleNeedsToBeTinted;
            // Typeface objects are stored by reference. A null source font keeps this instance's
            // font, which after init is also null.
            if (customization.navigationBarTitleFont != null) {
                this.navigationBarTitleFont = customization.navigationBarTitleFont;
            }
            if (customization.badgeFont != null) {
                this.badgeFont = customization.badgeFont;
            }
            if (customization.backToAllChatsFont != null) {
                this.backToAllChatsFont = customization.backToAllChatsFont;
            }
            if (customization.webViewTitleFont != null) {
                this.webViewTitleFont = customization.webViewTitleFont;
            }
            if (customization.threadsListAgentNameFont != null) {
                this.threadsListAgentNameFont = customization.threadsListAgentNameFont;
            }
            if (customization.threadsListCompanyMessageTitleFont != null) {
                this.threadsListCompanyMessageTitleFont = customization.threadsListCompanyMessageTitleFont;
            }
            if (customization.threadsListCompanyMessageSubtitleFont != null) {
                this.threadsListCompanyMessageSubtitleFont = customization.threadsListCompanyMessageSubtitleFont;
            }
            if (customization.threadsListMessageFont != null) {
                this.threadsListMessageFont = customization.threadsListMessageFont;
            }
            if (customization.threadsListDateFont != null) {
                this.threadsListDateFont = customization.threadsListDateFont;
            }
            if (customization.agentStructuredMessageTitleFont != null) {
                this.agentStructuredMessageTitleFont = customization.agentStructuredMessageTitleFont;
            }
            if (customization.agentStructuredMessageSubTitleFont != null) {
                this.agentStructuredMessageSubTitleFont = customization.agentStructuredMessageSubTitleFont;
            }
            if (customization.agentStructuredMessageUrlFont != null) {
                this.agentStructuredMessageUrlFont = customization.agentStructuredMessageUrlFont;
            }
            if (customization.agentStructuredMessageItemFont != null) {
                this.agentStructuredMessageItemFont = customization.agentStructuredMessageItemFont;
            }
            if (customization.agentNameFont != null) {
                this.agentNameFont = customization.agentNameFont;
            }
            if (customization.agentTimeFont != null) {
                this.agentTimeFont = customization.agentTimeFont;
            }
            if (customization.hourTimeFont != null) {
                this.hourTimeFont = customization.hourTimeFont;
            }
            if (customization.messageFont != null) {
                this.messageFont = customization.messageFont;
            }
            if (customization.systemMessageFont != null) {
                this.systemMessageFont = customization.systemMessageFont;
            }
            if (customization.dateFont != null) {
                this.dateFont = customization.dateFont;
            }
            if (customization.quickRepliesTextFont != null) {
                this.quickRepliesTextFont = customization.quickRepliesTextFont;
            }
            if (customization.closedThreadMessageTextFont != null) {
                this.closedThreadMessageTextFont = customization.closedThreadMessageTextFont;
            }
            if (customization.videoCallRequestedStatusMessageTextFont != null) {
                this.videoCallRequestedStatusMessageTextFont = customization.videoCallRequestedStatusMessageTextFont;
            }
            if (customization.deletedMessageTextFont != null) {
                this.deletedMessageTextFont = customization.deletedMessageTextFont;
            }
            // The source's SimpleDateFormat object itself is stored, so both instances then share
            // one formatter.
            if (customization.dateFormatter != null) {
                this.dateFormatter = customization.dateFormatter;
            }
            // Text colors follow the NO_COLOR rule. welcomeMessageTextColor, for example, keeps
            // its init value unless the source set it.
            if (customization.agentMessageTextColor != NO_COLOR) {
                this.agentMessageTextColor = customization.agentMessageTextColor;
            }
            if (customization.quickRepliesTextColor != NO_COLOR) {
                this.quickRepliesTextColor = customization.quickRepliesTextColor;
            }
            if (customization.quickRepliesTappedTextColor != NO_COLOR) {
                this.quickRepliesTappedTextColor = customization.quickRepliesTappedTextColor;
            }
            if (customization.userMessageTextColor != NO_COLOR) {
                this.userMessageTextColor = customization.userMessageTextColor;
            }
            if (customization.systemMessageTextColor != NO_COLOR) {
                this.systemMessageTextColor = customization.systemMessageTextColor;
            }
            if (customization.welcomeMessageTextColor != NO_COLOR) {
                this.welcomeMessageTextColor = customization.welcomeMessageTextColor;
            }
            if (customization.agentNameColor != NO_COLOR) {
                this.agentNameColor = customization.agentNameColor;
            }
            if (customization.agentTimeColor != NO_COLOR) {
                this.agentTimeColor = customization.agentTimeColor;
            }
            if (customization.hourTimeTextColor != NO_COLOR) {
                this.hourTimeTextColor = customization.hourTimeTextColor;
            }
            if (customization.closedThreadMessageTextColor != NO_COLOR) {
                this.closedThreadMessageTextColor = customization.closedThreadMessageTextColor;
            }
            if (customization.agentStructuredMessageTitleColor != NO_COLOR) {
                this.agentStructuredMessageTitleColor = customization.agentStructuredMessageTitleColor;
            }
            if (customization.agentStructuredMessageSubtitleColor != NO_COLOR) {
                this.agentStructuredMessageSubtitleColor = customization.agentStructuredMessageSubtitleColor;
            }
            if (customization.agentStructuredMessageUrlColor != NO_COLOR) {
                this.agentStructuredMessageUrlColor = customization.agentStructuredMessageUrlColor;
            }
            if (customization.agentStructuredMessageItemColor != NO_COLOR) {
                this.agentStructuredMessageItemColor = customization.agentStructuredMessageItemColor;
            }
            if (customization.agentStructuredMessageItemTappedColor != NO_COLOR) {
                this.agentStructuredMessageItemTappedColor = customization.agentStructuredMessageItemTappedColor;
            }
            if (customization.dateTextColor != NO_COLOR) {
                this.dateTextColor = customization.dateTextColor;
            }
            if (customization.quickRepliesBorderColor != NO_COLOR) {
                this.quickRepliesBorderColor = customization.quickRepliesBorderColor;
            }
            if (customization.quickRepliesTappedBorderColor != NO_COLOR) {
                this.quickRepliesTappedBorderColor = customization.quickRepliesTappedBorderColor;
            }
            if (customization.quickRepliesBackgroundColor != NO_COLOR) {
                this.quickRepliesBackgroundColor = customization.quickRepliesBackgroundColor;
            }
            if (customization.quickRepliesTappedBackgroundColor != NO_COLOR) {
                this.quickRepliesTappedBackgroundColor = customization.quickRepliesTappedBackgroundColor;
            }
            if (customization.webViewBodyBackgroundColor != NO_COLOR) {
                this.webViewBodyBackgroundColor = customization.webViewBodyBackgroundColor;
            }
            if (customization.webViewHeaderBackgroundColor != NO_COLOR) {
                this.webViewHeaderBackgroundColor = customization.webViewHeaderBackgroundColor;
            }
            if (customization.webViewTitleTextColor != NO_COLOR) {
                this.webViewTitleTextColor = customization.webViewTitleTextColor;
            }
            if (customization.webViewCloseButtonIconColor != NO_COLOR) {
                this.webViewCloseButtonIconColor = customization.webViewCloseButtonIconColor;
            }
            if (customization.webViewNextPreviousButtonIconDisabledColor != NO_COLOR) {
                this.webViewNextPreviousButtonIconDisabledColor = customization.webViewNextPreviousButtonIconDisabledColor;
            }
            if (customization.webViewNextPreviousButtonIconEnabledColor != NO_COLOR) {
                this.webViewNextPreviousButtonIconEnabledColor = customization.webViewNextPreviousButtonIconEnabledColor;
            }



            // Icon tint colors follow the same NO_COLOR rule as the colors above.
            if (customization.openGalleryIconColor != NO_COLOR) {
                this.openGalleryIconColor = customization.openGalleryIconColor;
            }
            if (customization.createNewThreadImageColor !=NO_COLOR){
                this.createNewThreadImageColor = customization.createNewThreadImageColor;
            }
            if (customization.scrollToBottomImageColor !=NO_COLOR){
                this.scrollToBottomImageColor = customization.scrollToBottomImageColor;
            }
            if (customization.lockedThreadImageTintColor != NO_COLOR) {
                this.lockedThreadImageTintColor = customization.lockedThreadImageTintColor;
            }
            if (customization.threadsListBackgroundColorSelection != NO_COLOR) {
                this.threadsListBackgroundColorSelection = customization.threadsListBackgroundColorSelection;
            }
            if (customization.threadsListCompanyMessageBackgroundColor  != NO_COLOR){
                this.threadsListCompanyMessageBackgroundColor = customization.threadsListCompanyMessageBackgroundColor;
            }
            if (customization.errorIconColor !=NO_COLOR) {
                this.errorIconColor=customization.errorIconColor;
            }
            // For sizes and margins a source value of 0 means unset, so a merge leaves the
            // receiver's size unchanged in that case.
            if (customization.badgeTextSize!=NO_SIZE){
                this. badgeTextSize=customization.badgeTextSize;
            }
            if (customization.backToAllChatsTextSize!=NO_SIZE){
                this.backToAllChatsTextSize=customization.backToAllChatsTextSize;
            }
            if (customization.webViewTitleTextSize!=NO_SIZE){
                this.webViewTitleTextSize = customization.webViewTitleTextSize;
            }
            if (customization.threadsListAgentNameTextSize!=NO_SIZE) {
                this.threadsListAgentNameTextSize = customization.threadsListAgentNameTextSize;
            }
            if (customization.deletedMessageTextSize!=NO_SIZE) {
                this.deletedMessageTextSize = customization.deletedMessageTextSize;
            }
            if (customization.threadsListMessageTextSize!=NO_SIZE) {
                this.threadsListMessageTextSize = customization.threadsListMessageTextSize;
            }
            if (customization.threadsListCompanyMessageTitleTextSize!=NO_SIZE) {
                this.threadsListCompanyMessageTitleTextSize = customization.threadsListCompanyMessageTitleTextSize;
            }
            if (customization.threadsListCompanyMessageSubtitleTextSize!=NO_SIZE) {
                this.threadsListCompanyMessageSubtitleTextSize = customization.threadsListCompanyMessageSubtitleTextSize;
            }
            if (customization.threadsListDateTextSize!=NO_SIZE) {
                this.threadsListDateTextSize = customization.threadsListDateTextSize;
            }
            if (customization.quickRepliesTextSize!=NO_SIZE) {
                this.quickRepliesTextSize = customization.quickRepliesTextSize;
            }
            if (customization.messageTextSize!=NO_SIZE) {
                this.messageTextSize = customization.messageTextSize;
            }
            if (customization.systemMessageTextSize!=NO_SIZE) {
                this.systemMessageTextSize = customization.systemMessageTextSize;
            }
            if (customization.agentNameTextSize!=NO_SIZE) {
                this.agentNameTextSize = customization.agentNameTextSize;
            }
            if (customization.agentTimeTextSize!=NO_SIZE) {
                this.agentTimeTextSize = customization.agentTimeTextSize;
            }
            if (customization.closedThreadMessageTextSize!=NO_SIZE) {
                this.closedThreadMessageTextSize = customization.closedThreadMessageTextSize;
            }
            if (customization.hourTimeTextSize!=NO_SIZE) {
                this.hourTimeTextSize = customization.hourTimeTextSize;
            }
            if (customization.dateTextSize!=NO_SIZE) {
                this.dateTextSize = customization.dateTextSize;
            }
            if (customization.agentStructuredMessageTitleTextSize!=NO_SIZE) {
                this.agentStructuredMessageTitleTextSize = customization.agentStructuredMessageTitleTextSize;
            }
            if (customization.videoCallRequestedStatusMessageTextSize!=NO_SIZE) {
                this.videoCallRequestedStatusMessageTextSize = customization.videoCallRequestedStatusMessageTextSize;
            }
            if (customization.agentStructuredMessageSubTitleTextSize!=NO_SIZE) {
                this.agentStructuredMessageSubTitleTextSize = customization.agentStructuredMessageSubTitleTextSize;
            }
            if (customization.agentStructuredMessageUrlTextSize!=NO_SIZE) {
                this.agentStructuredMessageUrlTextSize = customization.agentStructuredMessageUrlTextSize;
            }
            if (customization.agentStructuredMessageItemTextSize!=NO_SIZE) {
                this.agentStructuredMessageItemTextSize = customization.agentStructuredMessageItemTextSize;
            }
            if (customization.messageFieldTextSize!=NO_SIZE) {
                this.messageFieldTextSize = customization.messageFieldTextSize;
            }
            // The two structured message margins are pixel values like the sizes and follow the
            // same 0-means-unset rule.
            if (customization.agentStructuredMessageSubtitleMarginTop!=NO_SIZE) {
                this.agentStructuredMessageSubtitleMarginTop = customization.agentStructuredMessageSubtitleMarginTop;
            }
            if (customization.agentStructuredMessageUrlMarginTop!=NO_SIZE) {
                this.agentStructuredMessageUrlMarginTop = customization.agentStructuredMessageUrlMarginTop;
            }
            // Quick reply border width and spacing follow the NO_SIZE rule too. The source needs a
            // nonzero value for it to be copied.
            if (customization.quickRepliesBorderWidth!=NO_SIZE) {
                this.quickRepliesBorderWidth = customization.quickRepliesBorderWidth;
            }
            if (customization.quickRepliesHorizontalSpacing!=NO_SIZE) {
                this.quickRepliesHorizontalSpacing = customization.quickRepliesHorizontalSpacing;
            }
            if (customization.quickRepliesVerticalSpacing!=NO_SIZE) {
                this.quickRepliesVerticalSpacing = customization.quickRepliesVerticalSpacing;
            }
            // Padding objects are stored by reference. Their fields are final, so neither instance
            // can change the other's padding through them.
            if (customization.quickRepliesItemPadding!=null) {
                this.quickRepliesItemPadding = customization.quickRepliesItemPadding;
            }
            if (customization.agentNamePadding!=null) {
                this.agentNamePadding = customization.agentNamePadding;
            }
            if (customization.agentTimePadding!=null) {
                this.agentTimePadding = customization.agentTimePadding;
            }
            if (customization.userMessageBubblePadding!=null) {
                this.userMessageBubblePadding = customization.userMessageBubblePadding;
            }
            if (customization.agentMessageBubblePadding!=null) {
                this.agentMessageBubblePadding = customization.agentMessageBubblePadding;
            }
            if (customization.agentStructuredMessageItemPadding!=null) {
                this.agentStructuredMessageItemPadding = customization.agentStructuredMessageItemPadding;
            }
            if (customization.agentStructuredMessageBodyPadding!=null) {
                this.agentStructuredMessageBodyPadding = customization.agentStructuredMessageBodyPadding;
            }
            if (customization.systemMessageBubblePadding!=null) {
                this.systemMessageBubblePadding = customization.systemMessageBubblePadding;
            }
            if (customization.userAttachmentBubblePadding!=null) {
                this.userAttachmentBubblePadding = customization.userAttachmentBubblePadding;
            }
            if (customization.agentAttachmentBubblePadding!=null) {
                this.agentAttachmentBubblePadding = customization.agentAttachmentBubblePadding;
            }
            if (customization.systemAttachmentBubblePadding!=null) {
                this.systemAttachmentBubblePadding = customization.systemAttachmentBubblePadding;
            }
            // The show flags have no unset state and always take the source's values.
            this.showAgentAvatarImage = customization.showAgentAvatarImage;
            this.showScrollToBottomButton = customization.showScrollToBottomButton;
            // Web view icons follow the same default-id rule as the other icons, even though they
            // are checked after the flags.
            if (customization.webViewCloseButtonIcon != R.drawable.rc_close_web_view) {
                this.webViewCloseButtonIcon = customization.webViewCloseButtonIcon;
            }
            if (customization.webViewNextButtonIcon != R.drawable.rc_forward) {
                this.webViewNextButtonIcon = customization.webViewNextButtonIcon;
            }
            if (customization.webViewPreviousButtonIcon != R.drawable.rc_back) {
                this.webViewPreviousButtonIcon = customization.webViewPreviousButtonIcon;
            }

        }

        /**
         * Runs the update runnable on the calling thread, if one is set. Changing fields triggers
         * nothing by itself, so the runnable sees the edits only when apply is called after them.
         */
        public void apply() {
            if (update != null) {
                update.run();
            }
        }
        /**
         * Replaces any earlier runnable, and null turns apply into a no-op. The constructor sets
         * the first value through this method.
         */
        void setUpdate(Runnable update) {
            this.update = update;
        }

        /**
         * Four-sided padding in pixels, as init builds it from dimension resources. All four
         * fields are final, so an instance never changes once constructed.
         */
        public static class Padding {
            public final int left, top, right, bottom;

            public Padding(int left, int top, int right, int bottom) {
                this.left = left;
                this.top = top;
                this.right = right;
                this.bottom = bottom;
            }
        }

    }
}
