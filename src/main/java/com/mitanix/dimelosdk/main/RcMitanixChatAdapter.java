/*
 * Maps each message in a shared static list to a row type, creates and binds the matching view
 * holder, and adjusts spacing, bottom margin, keyboard visibility and carousel scroll position as
 * rows are bound. The constructor stores the chat, API instance and list in static fields. The
 * nested base holder's static helpers read those fields, so an adapter must be built before any
 * row is bound or any helper runs. The nested abstract base holder supplies shared behaviour to
 * every row: link handling, avatar loading routed back through the adapter, a retry dialog for
 * failed sends, thumbs-up/down feedback with a bottom sheet for a typed reason, and the date/time
 * header. Carousel scroll offsets are saved when a row is recycled and restored when it is
 * rebound, keyed by layout position.
 */
package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.helpers.DimeLog;
import me.saket.bettermovementmethod.BetterLinkMovementMethod;
import com.mitanix.dimelosdk.utilities.DMXUtils;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Row types come from getItemViewType, which onCreateViewHolder turns into a holder, and
 * onBindViewHolder then fills that holder with the message at the same position.
 */
public class RcMitanixChatAdapter extends RecyclerView.Adapter<RcMitanixChatAdapter.MitanixViewHolder> {

    /**
     * Row type ids 0 to 9 and 20; a message with a location adds MESSAGE_ROW_TO_LOCATION_ROW, so
     * ids 10 to 19 and 30 fall into onCreateViewHolder's default location branch.
     */
    private static final int USER_ROW = 0;
    private static final int AGENT_ROW = 1;
    private static final int SYSTEM_ROW = 2;
    private static final int AGENT_QUICK_REPLIES_ROW = 3;
    private static final int AGENT_TEMPLATE_ROW = 4;
    private static final int AGENT_CAROUSEL_ROW = 5;
    private static final int AGENT_RICH_LINK_ROW = 6;
    private static final int LOCKED_THREAD_ROW = 7;
    private static final int VIDEO_CALL_REQUEST_MESSAGE_ROW = 8;
    private static final int VIDEO_CALL_REQUEST_MESSAGE_SECOND_ROW = 9;
    private static final int TYPING_ROW = 20;

    public static final int DATE_TIME_BETWEEN_MESSAGES = 300;
    /**
     * Offset added to the sender row type for location messages, for example a plain user message
     * with a location gets 0 + 10 = 10.
     */
    private static final int MESSAGE_ROW_TO_LOCATION_ROW = 10;

    /**
     * Static, so a newly constructed adapter overwrites these for every holder; nested static
     * helpers such as configureThumbsButtons read them directly.
     */
    protected static Chat mChat;
    protected static Mitanix.MitanixInternal mApiInstance;

    /**
     * Rebuilt on each displayAvatar call: reset to null, then set only if the message has an
     * avatar URL.
     */
    private BitmapRequestBuilder avatarBitmapRequestBuilder;
    private final Runnable mRefreshLayout;
    /**
     * Saved horizontal scroll state of carousel rows, keyed by the layout position at recycle
     * time.
     */
    private Map<Integer, Parcelable> carouselAgentScrollStates;
    private RcFragment.Customization mCustomization;

    /**
     * Replaced by the constructor with the caller's list itself, not a copy, so the caller's later
     * changes show here.
     */
    static List<Message> mDataset = new ArrayList<Message>();


    /**
     * The bottom margin is rc_chat_view_padding_bottom only for the last index of the data
     * manager's message list, and zero otherwise; with 5 messages, position 4 gets the padding and
     * 0 to 3 get none. Setting zero also clears a margin left by the holder's earlier use.
     */
    private void addMarginBottomToLastMessage(View currentView, int currentPosition) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) currentView.getLayoutParams();
        params.setMargins(0, 0, 0, currentPosition == mApiInstance.dataManager.getMessagesList().size() - 1 ? currentView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_view_padding_bottom) : 0);
        currentView.setLayoutParams(params);
    }

    /**
     * True only when a following message exists and exactly one of the two was sent by the user;
     * agent and system messages both count as non-user. The last position always gives false.
     */
    private boolean isNextMessageFromDifferentSender(Message message, int currentPosition) {
        Message nextMessage = currentPosition >= mDataset.size() - 1 ? null : mDataset.get(currentPosition + 1);
        return nextMessage != null && ((message.isSenderUser() && !nextMessage.isSenderUser()) || (!message.isSenderUser() && nextMessage.isSenderUser()));
    }

    /**
     * Same test against the previous message; position 0 has no previous message and gives false.
     */
    private boolean isPreviousMessageFromDifferentSender(Message message, int position) {
        Message previous = position == 0 ? null : mDataset.get(position - 1);
        return previous != null && ((message.isSenderUser() && !previous.isSenderUser()) || (!message.isSenderUser() && previous.isSenderUser()));
    }

    /**
     * Chooses the avatar views by holder type, checking carousel, template, quick replies, system
     * and typing in that order. Any other holder reaches the final cast to
     * RcAgentMessageViewHolder, so only these holder types should be passed in.
     */
    protected void displayAvatar(Message message, RecyclerView.ViewHolder holder) {
        View avatarAgentNameContainer = null;
        View recyclerViewHorizontal = null;
        AppCompatImageView imageView = null;
        View imageViewContainer = null;

        boolean hasCarousel = holder instanceof RcCarouselAgentViewHolder;
        boolean hasTemplate = holder instanceof RcTemplateAgentViewHolder;
        boolean hasQuickReplies = holder instanceof RcQuickRepliesViewHolder;
        boolean isMessageSystem = false;
        boolean hasTyping = holder instanceof RcChatTypingViewHolder;
        // A typing holder is kept out of the system branch so that it takes its own branch below.
        if (holder instanceof RcSystemMessageViewHolder && !hasTyping) {
            isMessageSystem = true;
        }

        if (hasCarousel) {
            avatarAgentNameContainer = ((RcCarouselAgentViewHolder) holder).avatarAgentNameContainer;
        }

        // Only the carousel holder also has a horizontal list, whose left padding is adjusted
        // below to leave room for the avatar.
        if (hasCarousel) {
            recyclerViewHorizontal = ((RcCarouselAgentViewHolder) holder).recyclerViewHorizontal;
            imageViewContainer = ((RcCarouselAgentViewHolder) holder).avatarImageViewContainer;
            imageView = ((RcCarouselAgentViewHolder) holder).avatarImageView;
        } else if (hasTemplate) {
            imageViewContainer = ((RcTemplateAgentViewHolder) holder).avatarImageViewContainer;
            imageView = ((RcTemplateAgentViewHolder) holder).avatarImageView;
        } else if (hasQuickReplies) {
            imageViewContainer = ((RcQuickRepliesViewHolder) holder).avatarImageViewContainer;
            imageView = ((RcQuickRepliesViewHolder) holder).avatarImageView;
        } else if (isMessageSystem) {
            imageViewContainer = ((RcSystemMessageViewHolder) holder).avatarImageViewContainer;
            imageView = ((RcSystemMessageViewHolder) holder).avatarImageView;
        } else if (hasTyping) {
            imageViewContainer = ((RcChatTypingViewHolder) holder).avatarImageViewContainer;
            imageView = ((RcChatTypingViewHolder) holder).avatarImageView;
        } else {
            imageViewContainer = ((RcAgentMessageViewHolder) holder).avatarImageViewContainer;
            imageView = ((RcAgentMessageViewHolder) holder).avatarImageView;
        }

        // With avatars enabled, creatorAvatar's URL takes priority over avatarAttachment, and the
        // JWT is appended as a query parameter. The creator avatar skips the memory cache and the
        // disk cache. The attachment avatar caches its source on disk. Both are sized to
        // rc_avatar_image_size and center-cropped.
        if (mCustomization.showAgentAvatarImage) {
            avatarBitmapRequestBuilder = null;
            Mitanix.disableGlideModules();

            if (message.creatorAvatar != null && message.creatorAvatar.dataURL != null) {
                avatarBitmapRequestBuilder = Glide
                        .with(imageView.getContext())
                        .load(message.creatorAvatar.dataURL + "?jwt=" + Mitanix.getInstance().getJwt())
                        .asBitmap()
                        .skipMemoryCache(true)
                        .override(imageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_avatar_image_size), imageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_avatar_image_size))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .centerCrop();
            } else if (message.avatarAttachment != null && avatarBitmapRequestBuilder == null) {
                avatarBitmapRequestBuilder = Glide
                        .with(imageView.getContext())
                        .load(message.avatarAttachment.dataURL + "?jwt=" + Mitanix.getInstance().getJwt())
                        .asBitmap()
                        .override(imageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_avatar_image_size), imageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_avatar_image_size))
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .centerCrop();
            }

            // When an image is requested, the carousel's cards are indented by twice the left row
            // padding plus the avatar width so they start past the avatar; with padding 16 px and
            // avatar 40 px that is 72 px. Without an image they are indented by the left padding
            // only.
            if (avatarBitmapRequestBuilder != null) {
                if (avatarAgentNameContainer != null) {
                    avatarAgentNameContainer.setPadding(avatarAgentNameContainer.getPaddingLeft(), avatarAgentNameContainer.getContext().getResources().getDimensionPixelSize(R.dimen.rc_avatar_carousel_vertical_spacing), avatarAgentNameContainer.getPaddingRight(), avatarAgentNameContainer.getPaddingBottom());
                }
                avatarBitmapRequestBuilder.into(imageView);
                if (recyclerViewHorizontal != null) {
                    recyclerViewHorizontal.setPadding(recyclerViewHorizontal.getContext().getResources().getDimensionPixelSize(R.dimen.rc_list_row_horizontal_padding_left) * 2 + recyclerViewHorizontal.getContext().getResources().getDimensionPixelSize(R.dimen.rc_avatar_image_size), 0, 0, 0);
                }
            } else {
                if (avatarAgentNameContainer != null) {
                    avatarAgentNameContainer.setPadding(avatarAgentNameContainer.getPaddingLeft(), 0, avatarAgentNameContainer.getPaddingRight(), avatarAgentNameContainer.getPaddingBottom());
                }
                if (recyclerViewHorizontal != null) {
                    recyclerViewHorizontal.setPadding(recyclerViewHorizontal.getContext().getResources().getDimensionPixelSize(R.dimen.rc_list_row_horizontal_padding_left), 0, 0, 0);
                }
            }

            // The avatar is shown only when hasAvatar is set and the text differs from the
            // source's welcome message; message.text must not be null because equals is called on
            // it.
            imageViewContainer.setVisibility(!message.text.equals(mApiInstance.dataManager.getSourceInfo().getWelcomeMessage()) && message.hasAvatar ? View.VISIBLE : View.GONE);
        } else {
            if (avatarAgentNameContainer != null) {
                avatarAgentNameContainer.setPadding(avatarAgentNameContainer.getPaddingLeft(), 0, avatarAgentNameContainer.getPaddingRight(), avatarAgentNameContainer.getPaddingBottom());
            }
            imageViewContainer.setVisibility(View.GONE);

            if (recyclerViewHorizontal != null) {
                recyclerViewHorizontal.setPadding(recyclerViewHorizontal.getContext().getResources().getDimensionPixelSize(R.dimen.rc_list_row_horizontal_padding_left), 0, 0, 0);
            }
        }
    }

    /**
     * The fields set here are mostly static, so holders created by any adapter see the values of
     * the most recently constructed one.
     */
    public RcMitanixChatAdapter(Chat chat, Mitanix.MitanixInternal api, RcFragment.Customization customization, List<Message> dataset, Runnable refresh) {
        mChat = chat;
        mDataset = dataset;
        mRefreshLayout = refresh;
        mApiInstance = api;
        mCustomization = customization;
        carouselAgentScrollStates = new HashMap<>();
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * For example, an agent message with a location returns AGENT_ROW + 10 = 11, which
     * onCreateViewHolder routes to the location holder.
     */
    @Override
    public int getItemViewType(int position) {
        Message message = mDataset.get(position);
        return message.hasLocation() ? senderToRowType(message) + MESSAGE_ROW_TO_LOCATION_ROW : senderToRowType(message);
    }

    /**
     * Each indexOf call scans mDataset from the start and finds the first equal element, so a
     * duplicated message takes the position of its first copy. A user video-call request gets the
     * second-row layout when the message just before it is also a video-call request. Agent and
     * system messages are tested in this order: quick replies (only when the message is last in
     * the list), template, carousel, rich link, system, then plain agent. Any unknown sender falls
     * back to USER_ROW.
     */
    private int senderToRowType(Message message) {
        switch (message.sender) {
            case Message.USER:
                if (mDataset.indexOf(message) > 0 &&
                        mDataset.indexOf(message) < mDataset.size() &&
                        mDataset.get(mDataset.indexOf(message) - 1).isVideoCallRequestMessage() &&
                        message.isVideoCallRequestMessage()) {

                    return VIDEO_CALL_REQUEST_MESSAGE_SECOND_ROW;
                } else if (message.isVideoCallRequestMessage()) {
                    return VIDEO_CALL_REQUEST_MESSAGE_ROW;
                }

                return USER_ROW;
            case Message.LOCKED_THREAD:
                return LOCKED_THREAD_ROW;
            case Message.TYPING_MESSAGE:
                return TYPING_ROW;
            case Message.SYSTEM:
            case Message.AGENT:
                int index = mDataset.indexOf(message);

                // Quick replies are shown as such only on the newest message; older ones fall
                // through to the checks below and are drawn as other agent rows.
                if (message.isAgentQuickRepliesMessage() && index == mDataset.size() - 1) {
                    return AGENT_QUICK_REPLIES_ROW;
                }

                if (message.isAgentTemplateMessage()) {
                    return AGENT_TEMPLATE_ROW;
                }

                if (message.isAgentCarouselMessage()) {
                    return AGENT_CAROUSEL_ROW;
                }

                if (message.isAgentRichLinkMessage()) {
                    return AGENT_RICH_LINK_ROW;
                }

                if (message.isFromSystem()) {
                    return SYSTEM_ROW;
                }

                return AGENT_ROW;
            default:
                return USER_ROW;
        }
    }

    /**
     * The flag is a static field on RcTemplateAgentViewHolder, so it is shared by every template
     * row; onResume clears it and the setter writes it directly.
     */
    public boolean isTemplateAgentOrTemplateAgentItemClicked() {
        return RcTemplateAgentViewHolder.isTemplateAgentOrTemplateAgentItemClicked;
    }

    public void onResume() {
        RcTemplateAgentViewHolder.isTemplateAgentOrTemplateAgentItemClicked = false;
    }

    public void setTemplateAgentOrTemplateAgentItemClicked(boolean isClicked) {
        RcTemplateAgentViewHolder.isTemplateAgentOrTemplateAgentItemClicked = isClicked;
    }

    /**
     * The holder binds its own content first, then the row's top padding is set from the sender
     * change. The first row triggers the refresh callback when there is more than one message. The
     * last row updates keyboard visibility. The carousel offset is restored last.
     */
    @Override
    public void onBindViewHolder(MitanixViewHolder viewHolder, int position) {
        Message message = mDataset.get(position);
        viewHolder.bindViewHolder(message, position);

        View row = viewHolder.itemView;

        // A change of sender from the previous row gives the large top gap. A video-call request
        // keeps its existing top padding (the call rewrites the same values). Everything else gets
        // the small gap.
        if (isPreviousMessageFromDifferentSender(message, position)) {
            row.setPadding(row.getPaddingLeft(), row.getContext().getResources().getDimensionPixelSize(R.dimen.mitanix_list_row_huge_separation), row.getPaddingRight(), row.getPaddingBottom());
        } else if (message.isVideoCallRequestMessage()) {
            row.setPadding(row.getPaddingLeft(), row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom());
        } else {
            row.setPadding(row.getPaddingLeft(), row.getContext().getResources().getDimensionPixelSize(R.dimen.mitanix_list_row_small_separation), row.getPaddingRight(), row.getPaddingBottom());
        }

        if (position == 0 && mDataset.size() > 1) {
            if (mRefreshLayout != null) {
                mRefreshLayout.run();
            }
        }

        // Binding the last row calls updateKeyboardVisibility(false) unless that row is a
        // quick-replies message. The closed-thread check below runs afterwards, so for a closed
        // thread the call with true comes last.
        if (position == mDataset.size() - 1) {
            if (!message.isAgentQuickRepliesMessage()) {
                    mChat.updateKeyboardVisibility(false);
            }
        }

        if (message.threadIsClosed && position == mDataset.size() - 1) {
            mChat.updateKeyboardVisibility(true);
        }

        addMarginBottomToLastMessage(row, position);

        if (viewHolder instanceof RcCarouselAgentViewHolder) {
            RcCarouselAgentViewHolder carouselAgentViewHolder = (RcCarouselAgentViewHolder) viewHolder;
            Parcelable agentScrollState = carouselAgentScrollStates.get(carouselAgentViewHolder.getLayoutPosition());

            // Without a saved state the list is scrolled to 0, so a reused holder does not keep
            // another carousel's offset.
            if (agentScrollState != null) {
                carouselAgentViewHolder.recyclerViewHorizontal.getLayoutManager().onRestoreInstanceState(agentScrollState);
            } else {
                carouselAgentViewHolder.recyclerViewHorizontal.getLayoutManager().scrollToPosition(0);
            }
        }
    }

    /**
     * Template and rich-link rows share one layout and holder class. A carousel row also builds a
     * template holder from the template layout and passes it to the carousel holder. Every id not
     * listed, which includes every location id, becomes a location row.
     */
    @Override
    public MitanixViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MitanixViewHolder holder;
        RcTemplateAgentViewHolder templateHolder;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View layoutView;
        switch (viewType) {
            case USER_ROW:
                layoutView = layoutInflater.inflate(R.layout.mitanix_row_user_message, parent, false);
                holder = new RcUserMessageViewHolder(layoutView, mChat, mCustomization, mApiInstance);
                break;
            case AGENT_ROW:
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_agent_message, parent, false);
                holder = new RcAgentMessageViewHolder(layoutView, mChat, mCustomization, mApiInstance);
                break;
            case SYSTEM_ROW:
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_system_message, parent, false);
                holder = new RcSystemMessageViewHolder(layoutView, mChat, mCustomization, mApiInstance);
                break;
            case AGENT_QUICK_REPLIES_ROW:
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_quick_replies_message, parent, false);
                holder = new RcQuickRepliesViewHolder(layoutView, mChat, mCustomization, mApiInstance);
                break;
            case AGENT_TEMPLATE_ROW:
            case AGENT_RICH_LINK_ROW:
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_agent_template_message, parent, false);
                holder = new RcTemplateAgentViewHolder(layoutView, mChat, mCustomization, mApiInstance);
                break;
            case AGENT_CAROUSEL_ROW:
                View viewTemplate = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_agent_template_message, parent, false);
                templateHolder = new RcTemplateAgentViewHolder(viewTemplate, mChat, mCustomization, mApiInstance);
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_agent_carousel_message, parent, false);
                holder = new RcCarouselAgentViewHolder(layoutView, mCustomization, mApiInstance, templateHolder);
                break;
            case LOCKED_THREAD_ROW:
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rc_row_closed_thread_message, parent, false);
                holder = new RcClosedThreadViewHolder(layoutView, mCustomization);
                break;
            case VIDEO_CALL_REQUEST_MESSAGE_ROW:
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rc_row_video_message, parent, false);
                holder = new RcVideoCallRequestMessageViewHolder(layoutView, mCustomization);
                break;
            case VIDEO_CALL_REQUEST_MESSAGE_SECOND_ROW:
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rc_row_second_video_message, parent, false);
                holder = new RcVideoCallRequestMessageViewHolder(layoutView, mCustomization);
                break;
            case TYPING_ROW:
                View viewTyping = LayoutInflater.from(parent.getContext()).inflate(R.layout.rc_row_typing_view, parent, false);
                holder = new RcChatTypingViewHolder(viewTyping, mChat, mCustomization, mApiInstance);
                break;
            default:
                layoutView = layoutInflater.inflate(R.layout.mitanix_row_user_location, parent, false);
                holder = new RcLocationViewHolder(layoutView, mCustomization, mApiInstance, mChat);
                break;
        }

        return holder;
    }

    @Override
    public void onViewRecycled(MitanixViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
        // Remember the carousel scroll position so it can be restored on rebind
        if (viewHolder instanceof RcCarouselAgentViewHolder) {
            RcCarouselAgentViewHolder carouselAgentViewHolder = (RcCarouselAgentViewHolder) viewHolder;
            // The key is getLayoutPosition at recycle time, which onBindViewHolder reads back when
            // a carousel is bound at that position.
            carouselAgentScrollStates.put(carouselAgentViewHolder.getLayoutPosition(), carouselAgentViewHolder.recyclerViewHorizontal.getLayoutManager().onSaveInstanceState());
        }
    }

    /**
     * Subclasses implement bindViewHolder, which onBindViewHolder calls for every bind before it
     * adjusts padding.
     */
    public abstract static class MitanixViewHolder extends RecyclerView.ViewHolder {

        /**
         * A single dialog reference shared by all rows; each displayBottomSheet call replaces it,
         * and the close and submit handlers cancel whichever dialog is current.
         */
        private static BottomSheetDialog thumbsSheetDialog;

        /**
         * This copies the list reference held when MitanixViewHolder is initialised. It does not
         * follow later reassignments of RcMitanixChatAdapter.mDataset made by the constructor.
         */
        static List<Message> mDataset = RcMitanixChatAdapter.mDataset;

        public MitanixViewHolder(View itemView) {
            super(itemView);
        }

        protected abstract void bindViewHolder(Message message, int position);

        /**
         * Every method here is empty, so feedback results and errors sent through it cause no
         * change in the rows.
         */
        private static final DataManager.FeedbackMessageViewUpdaterCallback<JSONObject> feedbackUserMessageCallback = new DataManager.FeedbackMessageViewUpdaterCallback<JSONObject>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onTaskStartWaiting() {
            }

            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onError(Message message, MitanixConnection.MitanixError error) {
            }
        };

        protected void applyBackground(View view, Drawable background) {
            view.setBackground(background);
        }

        protected void applyClickTextViewUrl(AppCompatTextView textViewForLinks) {
            BetterLinkMovementMethod betterLinkMovement = BetterLinkMovementMethod.newInstance()
                    .setOnLinkClickListener((textView, url) -> {
                        try {
                            URI uri = new URI(url);
                            if (uri.getScheme() == null) {
                                uri = new URI("https://" + url);
                            }

                            if (Mitanix.getInstance() != null && Mitanix.getInstance().getMitanixListener() != null && Mitanix.getInstance().getMitanixListener().rcShouldDelegateUrlOpening(uri)) {
                                return false;
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(uri.toString()));
                            mChat.getActivity().startActivity(intent);
                        } catch (Exception e) {
                            DimeLog.d("Invalid URL");
                        }

                        return true;
                    });
            textViewForLinks.setMovementMethod(betterLinkMovement);
            Linkify.addLinks(textViewForLinks, Linkify.WEB_URLS);
        }

        /**
         * The holder itself is passed so that the adapter can pick the avatar views by its
         * concrete type.
         */
        protected void displayAvatar(Message message, RecyclerView.ViewHolder holder) {
            // This delegates only while the chat's list is backed by an RcMitanixChatAdapter;
            // otherwise nothing is drawn.
            if (mChat.mMessagesRecyclerView != null &&
                    mChat.mMessagesRecyclerView.getAdapter() != null &&
                    mChat.mMessagesRecyclerView.getAdapter() instanceof RcMitanixChatAdapter) {
                RcMitanixChatAdapter adapter = (RcMitanixChatAdapter) mChat.mMessagesRecyclerView.getAdapter();
                adapter.displayAvatar(message, holder);
            }
        }

        /**
         * Tapping the error view opens a dialog that cannot be dismissed by back or outside touch.
         * Retry shows the optional spinner and hides the error view. It clears isErrored and
         * syncedWithServer and resets retryCount to 0 before calling sendUnsyncedMessage, so the
         * resend starts from a clean state. Cancel only closes the dialog.
         */
        public static void addRetryDialogToMessage(Message message, final View vError, View spinner) {
            vError.setOnClickListener(view -> new AlertDialog.Builder(vError.getContext())
                    .setCancelable(false)
                    .setMessage(vError.getContext().getResources().getString(R.string.rc_failed_send_message))
                    .setPositiveButton(R.string.rc_retry_button_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(spinner != null){
                                spinner.setVisibility(View.VISIBLE);
                            }
                            message.isErrored = false;
                            message.syncedWithServer = false;
                            vError.setVisibility(View.GONE);
                            message.retryCount = 0;
                            mApiInstance.dataManager.sendUnsyncedMessage(message);
                        }
                    })
                    .setNegativeButton(R.string.rc_cancel_button_title, null)
                    .show());
        }

        /**
         * Does nothing unless the message is ratable and all three views exist. Icons reflect the
         * current rating. The additional-feedback label is underlined. The label's touch listener
         * removes the underline while pressed and puts it back on release or cancel, and returns
         * false so the click listener still fires.
         */
        protected static void configureThumbsButtons(Message message, final AppCompatImageView thumbsUp, final AppCompatImageView thumbDown, final AppCompatButton additionalFeedback) {

            if (message.isRatableMessage && thumbsUp != null && thumbDown != null && additionalFeedback != null) {
                thumbsUp.setImageResource(message.isThumbsUpMessage() ? R.drawable.rc_thumbs_up_selected : R.drawable.rc_thumbs_up);
                thumbDown.setImageResource(message.isThumbsDownMessage() ? R.drawable.rc_thumbs_down_selected : R.drawable.rc_thumbs_down);
                SpannableString spanString = new SpannableString(additionalFeedback.getText());
                UnderlineSpan underlineSpan = new UnderlineSpan();
                spanString.setSpan(underlineSpan, 0, spanString.length(), 0);
                additionalFeedback.setText(spanString);
                additionalFeedback.setOnTouchListener((view, motionEvent) -> {

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        additionalFeedback.setText(additionalFeedback.getText().toString());
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                        additionalFeedback.setText(spanString);
                    }

                    return false;
                });

                // Unrated: both thumbs are visible and enabled, the feedback link is hidden, and
                // thumbs-down gets its start margin back. Rated: only the chosen thumb stays,
                // disabled, and the link shows only while no reason has been stored.
                if (!message.isThumbsUpMessage() && !message.isThumbsDownMessage()) {
                    thumbsUp.setVisibility(View.VISIBLE);
                    thumbDown.setVisibility(View.VISIBLE);
                    thumbsUp.setEnabled(true);
                    thumbDown.setEnabled(true);
                    additionalFeedback.setVisibility(View.GONE);
                    int marginStart = (int) thumbDown.getResources().getDimension(R.dimen.rc_list_row_horizontal_padding_left);
                    RelativeLayout.LayoutParams thumbDownParams = (RelativeLayout.LayoutParams) thumbDown.getLayoutParams();
                    thumbDownParams.setMarginStart(marginStart);
                    thumbDown.setLayoutParams(thumbDownParams);
                } else if (message.isThumbsUpMessage()) {
                    thumbsUp.setVisibility(View.VISIBLE);
                    thumbsUp.setEnabled(false);
                    thumbDown.setVisibility(View.GONE);
                    additionalFeedback.setVisibility(message.ratingReason != null ? View.GONE : View.VISIBLE);

                } else if (message.isThumbsDownMessage()) {
                    // With thumbs-up gone, thumbs-down's start margin is cleared so it moves into
                    // the first slot.
                    RelativeLayout.LayoutParams thumbDownParams = (RelativeLayout.LayoutParams) thumbDown.getLayoutParams();
                    thumbDownParams.setMarginStart(0);
                    thumbDown.setLayoutParams(thumbDownParams);
                    thumbDown.setVisibility(View.VISIBLE);
                    thumbDown.setEnabled(false);
                    thumbsUp.setVisibility(View.GONE);
                    additionalFeedback.setVisibility(message.ratingReason != null ? View.GONE : View.VISIBLE);
                }

                // A tap stores the rating on the message and sends it with no reason, then opens
                // the reason sheet. The listener passed in runs on the sheet's close button and
                // puts the row into the rated-up state.
                thumbsUp.setOnClickListener(view -> {
                    MitanixConnection.MessageFeedback feedbackType = MitanixConnection.MessageFeedback.THUMBS_UP;
                    message.rating = feedbackType.toString();
                    mChat.feedbackMessage(feedbackUserMessageCallback, message, feedbackType, null);
                    displayBottomSheet(thumbsUp.getContext(), message, thumbsUp, thumbDown, additionalFeedback, (view1) -> {
                        thumbsSheetDialog.cancel();
                        thumbsUp.setImageResource(R.drawable.rc_thumbs_up_selected);
                        additionalFeedback.setVisibility(View.VISIBLE);
                        thumbsUp.setEnabled(false);
                        thumbDown.setVisibility(View.GONE);
                    });
                });
                // Mirrors thumbs-up: the rating is stored and sent without a reason, and closing
                // the sheet moves thumbs-down into the first slot, selected and disabled.
                thumbDown.setOnClickListener(view -> {
                    MitanixConnection.MessageFeedback feedbackType = MitanixConnection.MessageFeedback.THUMBS_DOWN;
                    message.rating = feedbackType.toString();
                    mChat.feedbackMessage(feedbackUserMessageCallback, message, feedbackType, null);
                    displayBottomSheet(thumbDown.getContext(), message, thumbsUp, thumbDown, additionalFeedback, (view1) -> {
                        thumbsSheetDialog.cancel();
                        RelativeLayout.LayoutParams thumbDownParams = (RelativeLayout.LayoutParams) thumbDown.getLayoutParams();
                        thumbDownParams.setMarginStart(0);
                        thumbDown.setLayoutParams(thumbDownParams);
                        thumbDown.setImageResource(R.drawable.rc_thumbs_down_selected);
                        additionalFeedback.setVisibility(View.VISIBLE);
                        thumbsUp.setVisibility(View.GONE);
                        thumbDown.setEnabled(false);
                    });
                });

                // The label stops taking clicks while its sheet is open; only the close button's
                // listener makes it clickable again.
                additionalFeedback.setOnClickListener(view -> {
                    additionalFeedback.setClickable(false);
                    displayBottomSheet(additionalFeedback.getContext(), message, thumbsUp, thumbDown, additionalFeedback, (view1) -> {
                        thumbsSheetDialog.cancel();
                        additionalFeedback.setClickable(true);
                        additionalFeedback.setVisibility(View.VISIBLE);
                        thumbDown.setEnabled(false);
                    });
                });
            }
        }

        /**
         * Each call builds a new bottom sheet that back and outside touches cannot close, shows
         * it, and then looks up its close button, submit button and text field. The close button
         * runs the listener passed by the caller.
         */
        private static void displayBottomSheet(Context context, Message message, final AppCompatImageView thumbsUp, final AppCompatImageView thumbDown, final AppCompatButton additionalFeedback, final View.OnClickListener onClickListener) {
            thumbsSheetDialog = new BottomSheetDialog(context, R.style.RcFeedbackBottomSheetDialog);
            thumbsSheetDialog.setContentView(R.layout.rc_additional_feedback_layout);
            thumbsSheetDialog.setCancelable(false);
            thumbsSheetDialog.setCanceledOnTouchOutside(false);
            thumbsSheetDialog.show();

            AppCompatImageView closeButton = thumbsSheetDialog.findViewById(R.id.close_image_view);
            AppCompatButton submitButton = thumbsSheetDialog.findViewById(R.id.submit_button);
            AppCompatEditText editText = thumbsSheetDialog.findViewById(R.id.rating_reason_edit_text);

            closeButton.setOnClickListener(onClickListener);

            // The reason is trimmed, so text of only spaces counts as empty. A non-empty reason is
            // sent a second time with the thumb implied by message.rating, then stored on the
            // message, the link is hidden and a toast is shown. An empty reason keeps the link
            // visible. In both cases the chosen thumb is then shown selected and disabled.
            submitButton.setOnClickListener(view -> {
                thumbsSheetDialog.cancel();
                String reason = editText.getText().toString().trim();
                if (!reason.isEmpty()) {
                    mChat.feedbackMessage(feedbackUserMessageCallback, message, message.isThumbsUpMessage() ? MitanixConnection.MessageFeedback.THUMBS_UP : MitanixConnection.MessageFeedback.THUMBS_DOWN, reason);
                    additionalFeedback.setVisibility(View.GONE);
                    message.ratingReason = reason;
                    mChat.showFeedBackToast();
                } else {
                    additionalFeedback.setVisibility(View.VISIBLE);
                }

                if (message.isThumbsUpMessage()) {
                    thumbsUp.setEnabled(false);
                    thumbDown.setVisibility(View.GONE);
                    thumbsUp.setImageResource(R.drawable.rc_thumbs_up_selected);
                } else {
                    RelativeLayout.LayoutParams thumbDownParams = (RelativeLayout.LayoutParams) thumbDown.getLayoutParams();
                    thumbDownParams.setMarginStart(0);
                    thumbDown.setLayoutParams(thumbDownParams);
                    thumbDown.setEnabled(false);
                    thumbsUp.setVisibility(View.GONE);
                    thumbDown.setImageResource(R.drawable.rc_thumbs_down_selected);
                }
            });
        }

        /**
         * message.date is read as seconds and converted to milliseconds, so 90 becomes 90000. A
         * custom dateFormatter supplies the date text and leaves the time text empty. Otherwise
         * the date shows as today, as a date without the year within the current year, or with the
         * year for older messages, and the time uses the locale's short format. Fonts are set only
         * when they differ by reference, and sizes are applied in pixels. When
         * showDateTextViewInChat is false, all three views are hidden.
         */
        public static void toggleDate(Message message, final AppCompatTextView textViewDate, final AppCompatTextView textViewTime, LinearLayoutCompat linearLayoutDate, int position, RcFragment.Customization customization) {
            if (message.showDateTextViewInChat) {
                Date date = new Date((long) message.date * 1000);
                String dateText = "";
                String formattedDate = "";

                if (customization.dateFormatter != null) {
                    dateText = customization.dateFormatter.format(date);
                } else {
                    TextViewCompat.setTextAppearance(textViewDate, R.style.rc_medium_font);

                    if (DateUtils.isToday(date.getTime())) {
                        dateText = textViewDate.getContext().getResources().getString(R.string.rc_today);
                    } else if (DMXUtils.isSameYear(date)) {
                        dateText = DateUtils.formatDateTime(
                                textViewDate.getContext(),
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
                        );
                    } else {
                        dateText = DateUtils.formatDateTime(
                                textViewDate.getContext(),
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                        );
                    }

                    formattedDate = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
                }

                textViewDate.setText(dateText);
                textViewTime.setText(formattedDate);

                if (customization.dateFont != null && textViewDate.getTypeface() != customization.dateFont) {
                    textViewDate.setTypeface(customization.dateFont);
                }
                textViewDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, customization.dateTextSize);
                textViewDate.setTextColor(customization.dateTextColor);

                if (customization.hourTimeFont != null && textViewTime.getTypeface() != customization.hourTimeFont) {
                    textViewTime.setTypeface(customization.hourTimeFont);
                }

                textViewTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, customization.hourTimeTextSize);
                textViewTime.setTextColor(customization.hourTimeTextColor);

                textViewDate.setVisibility(View.VISIBLE);
                textViewTime.setVisibility(View.VISIBLE);
                linearLayoutDate.setVisibility(View.VISIBLE);
            } else {
                textViewDate.setVisibility(View.GONE);
                textViewTime.setVisibility(View.GONE);
                linearLayoutDate.setVisibility(View.GONE);
            }
        }
    }
}
