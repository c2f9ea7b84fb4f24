/*
 * Binds an agent's structured template message into a chat row: a bordered card with an optional
 * image, a title, subtitle and link header, and a list of tappable option rows. bindViewHolder
 * fills the agent name, time, date, avatar and rating buttons, then hands the message's first
 * structured item to bindView. The carousel cell holder can reuse bindView, so it reads its target
 * views from whichever holder it is given. Header, image and option taps go to the Chat, and a
 * static flag shared by every instance lets only one open through until the Chat's cancel callback
 * clears it.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.Models.Attachment;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.Models.RCStructuredMessageContentItem;
import com.mitanix.dimelosdk.Models.RCStructuredMessageItem;
import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.utilities.DMXShapesImage;
import com.mitanix.dimelosdk.utilities.DMXUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

/**
 * Row holder for a single agent template message; its view fields are looked up once in the
 * constructor and restyled on every bind, since the holder is recycled.
 */
public class RcTemplateAgentViewHolder extends RcMitanixChatAdapter.MitanixViewHolder {

    /**
     * Receives header, image and option taps, and its threadStatus callback is replaced on each
     * bind so that this holder tracks whether the thread is closed.
     */
    Chat mChat;

    RcFragment.Customization mCustomization;

    Mitanix.MitanixInternal mApiInstance;

    /**
     * True while the thread is closed; option rows of type "reply" then ignore taps, while other
     * types still work.
     */
    private boolean preventClickTemplateReply;
    /**
     * Static, so it is shared by all holders: once any header, image or URL option opens, further
     * taps anywhere are ignored until a cancel callback sets it back to false.
     */
    static boolean isTemplateAgentOrTemplateAgentItemClicked;

    /**
     * Defaults to false; when true, non-"url" options are ignored while the last message in the
     * shared dataset is an agent quick-replies message.
     */
    protected boolean isInputTextQuickRepliesDisabled;

    protected AppCompatTextView mUserName;
    protected AppCompatTextView hourTextView;

    protected AppCompatTextView mDateTextView;
    protected AppCompatTextView hourTimeTextView;
    protected LinearLayoutCompat dateContainer;

    protected LinearLayoutCompat rowPlaceHolder;
    protected AppCompatTextView titleTextView;
    protected AppCompatTextView subTitleTextView;
    protected LinearLayoutCompat containerUrl;
    protected AppCompatTextView urlTextView;
    protected LinearLayoutCompat containerOptionsView;
    protected DMXShapesImage imageView;
    protected AppCompatImageView playGif;
    protected View shadingView;
    protected RelativeLayout imageViewContainer;
    protected LinearLayoutCompat headerContainer;
    protected LinearLayoutCompat itemsContainer;
    protected View firstSeparator;

    protected AppCompatImageView avatarImageView;
    protected CardView avatarImageViewContainer;

    private final AppCompatImageView thumbsUpButton;
    private final AppCompatImageView thumbsDownButton;
    private final AppCompatButton tellUsMoreButton;

    /**
     * Resolves every child view once, so binds only restyle and refill them; the views must exist
     * in the inflated layout or later calls fail on null.
     */
    public RcTemplateAgentViewHolder(View itemView, Chat chat, RcFragment.Customization customization, Mitanix.MitanixInternal mApiInstance) {
        super(itemView);

        this.mChat = chat;
        this.mCustomization = customization;
        this.mApiInstance = mApiInstance;

        mUserName = itemView.findViewById(R.id.agent_name);
        hourTextView = itemView.findViewById(R.id.hour_text_view);

        mDateTextView = itemView.findViewById(R.id.date);
        hourTimeTextView = itemView.findViewById(R.id.hour);
        dateContainer = itemView.findViewById(R.id.date_container);

        // Structured message
        rowPlaceHolder = itemView.findViewById(R.id.row_place_holder);
        titleTextView = itemView.findViewById(R.id.title_text_view);
        subTitleTextView = itemView.findViewById(R.id.sub_title_text_view);
        containerUrl = itemView.findViewById(R.id.container_url);
        urlTextView = itemView.findViewById(R.id.url_text_view);
        containerOptionsView = itemView.findViewById(R.id.container_options_view);
        imageView = itemView.findViewById(R.id.image_view);
        // The image is clipped to a rounded-corner shape, so loaded pictures take the card's
        // corners.
        imageView.setShapeDrawable(itemView.getResources().getDrawable(R.drawable.mitanix_round_corner));
        playGif = itemView.findViewById(R.id.play_gif);
        shadingView = itemView.findViewById(R.id.shading_view);
        imageViewContainer = itemView.findViewById(R.id.image_view_container);
        headerContainer = itemView.findViewById(R.id.header_container);
        itemsContainer = itemView.findViewById(R.id.items_container);
        firstSeparator = itemView.findViewById(R.id.first_separator);

        avatarImageView = itemView.findViewById(R.id.avatar_img);
        avatarImageViewContainer = itemView.findViewById(R.id.avatar_img_container);

        thumbsUpButton = itemView.findViewById(R.id.thumbs_up);
        thumbsDownButton = itemView.findViewById(R.id.thumbs_down);
        tellUsMoreButton = itemView.findViewById(R.id.tell_us_more);
    }

    /**
     * Fills a structured item into the views of holder, which must be either a carousel cell or an
     * instance of this class, or the casts fail. Colors, fonts and the chat callbacks still come
     * from this instance even when holder is a carousel cell. otherItem is only read for carousel
     * cells, where it sets the image height.
     */
    public void bindView(Message message, RCStructuredMessageContentItem item, final RCStructuredMessageContentItem otherItem, RecyclerView.ViewHolder holder) {
        // Each view below is taken from the holder being filled, not from this object's own
        // fields, which the local names shadow.
        boolean isCarouselCell = holder instanceof RcCarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder;

        AppCompatTextView titleTextView = isCarouselCell ? ((RcCarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) holder).titleTextView : ((RcTemplateAgentViewHolder) holder).titleTextView;
        AppCompatTextView subTitleTextView = isCarouselCell ? ((RcCarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) holder).subTitleTextView : ((RcTemplateAgentViewHolder) holder).subTitleTextView;
        AppCompatTextView urlTextView = isCarouselCell ? ((RcCarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) holder).urlTextView : ((RcTemplateAgentViewHolder) holder).urlTextView;
        LinearLayoutCompat containerUrl = isCarouselCell ? ((RcCarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) holder).containerUrl : ((RcTemplateAgentViewHolder) holder).containerUrl;
        LinearLayoutCompat containerOptionsView = isCarouselCell ? ((RcCarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) holder).containerOptionsView : ((RcTemplateAgentViewHolder) holder).containerOptionsView;
        DMXShapesImage imageView = isCarouselCell ? ((RcCarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) holder).imageView : ((RcTemplateAgentViewHolder) holder).imageView;
        AppCompatImageView playGif = isCarouselCell ? ((RcCarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) holder).playGif : ((RcTemplateAgentViewHolder) holder).playGif;
        View shadingView = isCarouselCell ? ((RcCarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) holder).shadingView : ((RcTemplateAgentViewHolder) holder).shadingView;
        View imageViewContainer = isCarouselCell ? ((RcCarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) holder).imageViewContainer : ((RcTemplateAgentViewHolder) holder).imageViewContainer;
        LinearLayoutCompat headerContainer = isCarouselCell ? ((RcCarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) holder).headerContainer : ((RcTemplateAgentViewHolder) holder).headerContainer;
        View rowPlaceHolder = isCarouselCell ? ((RcCarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) holder).rowPlaceHolder : ((RcTemplateAgentViewHolder) holder).rowPlaceHolder;
        View itemsContainer = isCarouselCell ? ((RcCarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) holder).itemsContainer : ((RcTemplateAgentViewHolder) holder).itemsContainer;
        View firstSeparator = isCarouselCell ? ((RcCarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) holder).firstSeparator : ((RcTemplateAgentViewHolder) holder).firstSeparator;
        View itemView = isCarouselCell ? ((RcCarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder) holder).itemView : ((RcTemplateAgentViewHolder) holder).itemView;

        // The starting state comes from the message; the lambda then overwrites the chat's
        // threadStatus callback, so later status changes update the holder bound last.
        preventClickTemplateReply = message.threadIsClosed;
        mChat.threadStatus = closed -> preventClickTemplateReply = closed;

        titleTextView.setTextColor(mCustomization.agentStructuredMessageTitleColor);
        subTitleTextView.setTextColor(mCustomization.agentStructuredMessageSubtitleColor);
        urlTextView.setTextColor(mCustomization.agentStructuredMessageUrlColor);

        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentStructuredMessageTitleTextSize);
        subTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentStructuredMessageSubTitleTextSize);
        urlTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentStructuredMessageUrlTextSize);

        // Fonts are compared by reference, and a null customization font leaves the view's current
        // typeface in place.
        if (mCustomization.agentStructuredMessageTitleFont != null && titleTextView.getTypeface() != mCustomization.agentStructuredMessageTitleFont) {
            titleTextView.setTypeface(mCustomization.agentStructuredMessageTitleFont);
        }
        if (mCustomization.agentStructuredMessageSubTitleFont != null && subTitleTextView.getTypeface() != mCustomization.agentStructuredMessageSubTitleFont) {
            subTitleTextView.setTypeface(mCustomization.agentStructuredMessageSubTitleFont);
        }
        if (mCustomization.agentStructuredMessageUrlFont != null && urlTextView.getTypeface() != mCustomization.agentStructuredMessageUrlFont) {
            urlTextView.setTypeface(mCustomization.agentStructuredMessageUrlFont);
        }

        // The layout background must be a GradientDrawable; only its stroke is changed, giving the
        // card a border in the customized color and dimension width.
        GradientDrawable borderDrawable = (GradientDrawable) rowPlaceHolder.getBackground();

        borderDrawable.setStroke(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_border_width), mCustomization.agentTemplateBorderColor);
        rowPlaceHolder.setBackground(borderDrawable);
        firstSeparator.setBackgroundColor(mCustomization.agentTemplateBorderColor);

        // When the item background color is still the resource default, the items area uses the
        // image-body color instead, so an uncustomized template shows one body color.
        boolean isDefaultTemplateColor = mCustomization.agentStructuredMessageItemBackgroundColor == ContextCompat.getColor(itemView.getContext(), R.color.rc_agent_structured_message_item_background_color);

        GradientDrawable backgroundDrawable = (GradientDrawable) itemsContainer.getBackground();

        backgroundDrawable.setColor(isDefaultTemplateColor ? mCustomization.agentTemplateWithImageBodyBackgroundColor : mCustomization.agentStructuredMessageItemBackgroundColor);
        itemsContainer.setBackground(backgroundDrawable);

        // An empty or null title hides the view rather than leaving an empty gap; the text
        // direction follows the content, so right-to-left text is laid out RTL.
        if (item.title != null && item.title.length() > 0) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(item.title);
            titleTextView.setTextDirection(DMXUtils.isRTLText(titleTextView.getText().toString()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LOCALE);
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        if (item.subtitle != null && item.subtitle.length() > 0) {
            subTitleTextView.setVisibility(View.VISIBLE);
            subTitleTextView.setText(item.subtitle);
            subTitleTextView.setTextDirection(DMXUtils.isRTLText(subTitleTextView.getText().toString()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LOCALE);

            LinearLayoutCompat.LayoutParams subTitleParam = (LinearLayoutCompat.LayoutParams) subTitleTextView.getLayoutParams();
            // The subtitle's top margin is applied only when it is visible, because a gone view
            // takes no space anyway.
            subTitleParam.setMargins(0, mCustomization.agentStructuredMessageSubtitleMarginTop, 0, 0);
            subTitleTextView.setLayoutParams(subTitleParam);
        } else {
            subTitleTextView.setVisibility(View.GONE);
        }
        // Null when no attachment matches the item's UUID; that null both hides the image and
        // picks the header shapes further down.
        Attachment attachment = message.structuredAttachments.getAttachmentByUUID(item.attachmentUuid);
        // A recycled holder's image may still open its previous item.
        imageView.setOnClickListener(null);
        // An item with a URL gets a link line and a tappable header; without one, the link line is
        // hidden and the header listener is removed.
        if (item.url != null && item.url.length() > 0) {
            containerUrl.setVisibility(View.VISIBLE);

            // Explicit link text wins; otherwise only the host part of the URL is shown. A
            // malformed URL is logged and the text is not set.
            if (item.urlText != null && item.urlText.length() > 0) {
                urlTextView.setText(item.urlText);
            } else {
                try {
                    URL url = new URL(item.url);
                    urlTextView.setText(url.getHost());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            // Sound effects follow the shared flag, so a tap blocked by an open page is silent.
            // autoOpenWebView is cleared before the item goes to the chat, and the cancel callback
            // both resets the chat's dialog and reopens taps for all holders.
            headerContainer.setOnClickListener(view -> {
                headerContainer.setSoundEffectsEnabled(!isTemplateAgentOrTemplateAgentItemClicked);

                if (!isTemplateAgentOrTemplateAgentItemClicked) {
                    item.autoOpenWebView = false;

                    mChat.didClickTemplateAgent(item, new RcWebViewDialog.CancelCallback() {
                        @Override
                        public void onCancel() {
                            mChat.resetWebViewDialogInstance();
                            isTemplateAgentOrTemplateAgentItemClicked = false;
                        }
                    });

                    isTemplateAgentOrTemplateAgentItemClicked = true;
                }
            });
            // The image opens the same page as the header, but only for still images; a GIF's
            // image area is left to the play button.
            if (attachment != null && !attachment.isGif()) {
                imageView.setOnClickListener(v -> {
                    if (!isTemplateAgentOrTemplateAgentItemClicked) {
                        item.autoOpenWebView = false;

                        mChat.didClickTemplateAgent(item, new RcWebViewDialog.CancelCallback() {
                            @Override
                            public void onCancel() {
                                mChat.resetWebViewDialogInstance();
                                isTemplateAgentOrTemplateAgentItemClicked = false;
                            }
                        });

                        isTemplateAgentOrTemplateAgentItemClicked = true;
                    }
                });
            }

            LinearLayoutCompat.LayoutParams layoutParams = (LinearLayoutCompat.LayoutParams) containerUrl.getLayoutParams();
            layoutParams.setMargins(0, mCustomization.agentStructuredMessageUrlMarginTop, 0, 0);
            containerUrl.setLayoutParams(layoutParams);
        } else {
            containerUrl.setVisibility(View.GONE);

            headerContainer.setOnClickListener(null);
            if (attachment != null && !attachment.isGif()) {
                imageView.setOnClickListener(null);
            }
        }
        if (item.structuredContentItems != null && item.structuredContentItems.size() > 0) {
            // One of four header shapes is chosen, by whether an image sits above (attachment
            // present) and whether option rows follow below (items present).
            headerContainer.setBackgroundResource(attachment == null ? R.drawable.mitanix_round_corner : R.drawable.mitanix_header_view_without_top_corner);
        } else {
            headerContainer.setBackgroundResource(attachment == null ? R.drawable.mitanix_header_view_round_corner : R.drawable.mitanix_header_view_without_top_round_corner);
        }

        // All three header variables read the same params object the view holds, so margin and
        // width edits made through any of them land on one object.
        LinearLayoutCompat.LayoutParams backgroundParams = (LinearLayoutCompat.LayoutParams) headerContainer.getLayoutParams();
        GradientDrawable drawable = (GradientDrawable) headerContainer.getBackground();
        LayoutParams layoutParams = headerContainer.getLayoutParams();
        LayoutParams rowLayoutParams = rowPlaceHolder.getLayoutParams();

        // An image is shown only when an attachment exists and has a non-empty data URL; otherwise
        // the card has no image and its width depends on the option rows.
        if (attachment != null && attachment.dataURL != null && attachment.dataURL.length() > 0) {
            imageViewContainer.setVisibility(View.VISIBLE);

            LayoutParams imageLayoutParams = imageViewContainer.getLayoutParams();
            // In a carousel, the image height comes from otherItem's attachment orientation (when
            // it has one) rather than this item's, so those cells get the same height.
            if (isCarouselCell && otherItem != null && message.structuredAttachments.getAttachmentByUUID(otherItem.attachmentUuid) != null) {
                imageLayoutParams.height = message.structuredAttachments.getAttachmentByUUID(otherItem.attachmentUuid).isHorizontalImage() ? itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_image_height_horizontal) : itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_image_height_vertical);
            } else {
                imageLayoutParams.height = attachment.isHorizontalImage() ? itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_image_height_horizontal) : itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_image_height_vertical);
            }
            // Kept so that the GIF reload in the play button lambda requests the same size as the
            // still image.
            int minHeight = imageLayoutParams.height;
            imageViewContainer.setLayoutParams(imageLayoutParams);

            // Called again before each Glide request made here, both for the still image and for
            // the GIF reload.
            Mitanix.getInstance().disableGlideModules();

            // The JWT is appended as a query parameter. Loading as a bitmap shows a GIF's first
            // frame as a still image, sized to the template width by the chosen height,
            // center-cropped and with a placeholder while it loads.
            Glide.with(itemView.getContext())
                    .load(attachment.dataURL + "?jwt=" + Mitanix.getInstance().getJwt())
                    .asBitmap()
                    .override(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width), minHeight)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.drawable.placeholder)
                    .centerCrop()
                    .into(imageView);

            drawable.setColor(mCustomization.agentTemplateWithImageBodyBackgroundColor);

            // The header is narrower than the card by one border on each side so that it sits
            // inside the stroke; for example, a 260 px template with a 1 px border gives a 258 px
            // header.
            layoutParams.width = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width) - 2 * itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_border_width);
            headerContainer.setLayoutParams(layoutParams);

            rowLayoutParams.width = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width);
            rowPlaceHolder.setLayoutParams(rowLayoutParams);

            // For a GIF, a shading layer and a play button cover the still frame until the user
            // starts it.
            shadingView.setVisibility(attachment.isGif() ? View.VISIBLE : View.GONE);
            playGif.setVisibility(attachment.isGif() ? View.VISIBLE : View.GONE);

            // Tapping play hides the overlay and loads the same URL as an animated GIF into the
            // same image view, at the same size, with no placeholder.
            playGif.setOnClickListener(v -> {
                playGif.setVisibility(View.GONE);
                shadingView.setVisibility(View.GONE);

                Mitanix.getInstance().disableGlideModules();

                Glide.with(itemView.getContext())
                        .load(attachment.dataURL + "?jwt=" + Mitanix.getInstance().getJwt())
                        .asGif()
                        .override(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width), minHeight)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .centerCrop()
                        .into(imageView);
            });
            // With an image the header's top margin is zero, so it meets the image directly; the
            // no-image branch uses 1 dp instead.
            backgroundParams.setMargins(
                    backgroundParams.leftMargin,
                    0,
                    backgroundParams.rightMargin,
                    backgroundParams.bottomMargin
            );

        } else {
            // Without an image the card keeps the fixed template width only if option rows follow;
            // a bare header card shrinks to wrap its text.
            if (item.structuredContentItems != null && item.structuredContentItems.size() > 0) {
                layoutParams.width = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width) - 2 * itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_border_width);
                rowLayoutParams.width = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width);
            } else {
                layoutParams.width = LayoutParams.WRAP_CONTENT;
                rowLayoutParams.width = LayoutParams.WRAP_CONTENT;
            }
            headerContainer.setLayoutParams(layoutParams);

            rowPlaceHolder.setLayoutParams(rowLayoutParams);

            backgroundParams.setMargins(
                    backgroundParams.leftMargin,
                    DMXUtils.dpToPx(1),
                    backgroundParams.rightMargin,
                    backgroundParams.bottomMargin
            );

            drawable.setColor(mCustomization.agentStructuredMessageBodyBackgroundColor);
            imageViewContainer.setVisibility(View.GONE);
        }
        // The same drawable is set back after its color was changed in whichever branch ran above.
        headerContainer.setBackground(drawable);


        // Option rows are built fresh on every bind, so old rows from a recycled holder must be
        // removed first.
        containerOptionsView.removeAllViews();

        if (item.structuredContentItems != null && item.structuredContentItems.size() > 0) {
            itemsContainer.setVisibility(View.VISIBLE);

            // Each option gets its own text view, and a separator follows every option except the
            // last; for three options the order is text, separator, text, separator, text.
            for (final RCStructuredMessageItem structuredItem : item.structuredContentItems) {
                // Separator
                View separator = new View(containerOptionsView.getContext());
                separator.setBackgroundColor(mCustomization.agentTemplateBorderColor);
                LayoutParams separatorLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_border_width));
                separator.setLayoutParams(separatorLayoutParams);

                // TextView
                AppCompatTextView optionTextView = new AppCompatTextView(containerOptionsView.getContext());
                if (mCustomization.agentStructuredMessageItemFont != null && optionTextView.getTypeface() != mCustomization.agentStructuredMessageItemFont) {
                    optionTextView.setTypeface(mCustomization.agentStructuredMessageItemFont);
                }

                optionTextView.setTextColor(mCustomization.agentStructuredMessageItemColor);
                optionTextView.setText(structuredItem.title);
                optionTextView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                optionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentStructuredMessageItemTextSize);
                optionTextView.setPadding(mCustomization.agentStructuredMessageItemPadding.left, mCustomization.agentStructuredMessageItemPadding.top, mCustomization.agentStructuredMessageItemPadding.right, mCustomization.agentStructuredMessageItemPadding.bottom);

                itemsContainer.setBackground(backgroundDrawable);

                // The last row is found through indexOf and size; only it gets a rounded-corner
                // background, with a separate shape for carousel cells, so the card's bottom
                // corners stay round. The other rows have no background until tapped.
                if (item.structuredContentItems.indexOf(structuredItem) == item.structuredContentItems.size() - 1) {
                    optionTextView.setBackgroundResource(isCarouselCell ? R.drawable.mitanix_item_text_view_round_corner_carousel : R.drawable.mitanix_item_text_view_round_corner);
                    GradientDrawable backgroundTextViewDrawable = (GradientDrawable) optionTextView.getBackground();
                    optionTextView.setBackground(backgroundTextViewDrawable);
                }

                optionTextView.setOnClickListener(view -> {
                    // While the thread is closed, "reply" options do nothing, but "url" and other
                    // types still go on to the checks below.
                    if (preventClickTemplateReply && structuredItem.type.equals("reply"))
                        return;

                    // Reads the static dataset shared by all holders; when quick-reply input is
                    // off and the newest message offers agent quick replies, every option except
                    // "url" is silenced and ignored.
                    if (isInputTextQuickRepliesDisabled && RcMitanixChatAdapter.MitanixViewHolder.mDataset.get(RcMitanixChatAdapter.MitanixViewHolder.mDataset.size() - 1).isAgentQuickRepliesMessage() && !structuredItem.type.equals("url")) {
                        optionTextView.setSoundEffectsEnabled(false);
                        return;
                    }

                    optionTextView.setSoundEffectsEnabled(!isTemplateAgentOrTemplateAgentItemClicked);

                    // While another page is open (shared flag true), the tap only turns off its
                    // sound; otherwise the item is tagged with the message UUID and shown in the
                    // tapped colors.
                    if (!isTemplateAgentOrTemplateAgentItemClicked) {
                        structuredItem.inReplyToUuid = message.uuid;
                        optionTextView.setTextColor(mCustomization.agentStructuredMessageItemTappedColor);
                        if (item.structuredContentItems.indexOf(structuredItem) == item.structuredContentItems.size() - 1) {
                            // The last row has a GradientDrawable background, so it is recolored
                            // to keep its rounded shape; the other rows just get a flat color.
                            GradientDrawable backgroundTextViewDrawable = (GradientDrawable) optionTextView.getBackground();
                            backgroundTextViewDrawable.setColor(mCustomization.agentStructuredMessageItemTappedBackgroundColor);
                            optionTextView.setBackground(backgroundTextViewDrawable);
                        } else {
                            optionTextView.setBackgroundColor(mCustomization.agentStructuredMessageItemTappedBackgroundColor);
                        }
                        // The tapped colors stay for 400 ms on the main thread; the row is then
                        // reset to transparent and only after that is the item passed to the chat,
                        // so the highlight is visible before anything opens.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                optionTextView.setTextColor(mCustomization.agentStructuredMessageItemColor);

                                if (item.structuredContentItems.indexOf(structuredItem) == item.structuredContentItems.size() - 1) {
                                    GradientDrawable backgroundTextViewDrawable = (GradientDrawable) optionTextView.getBackground();
                                    backgroundTextViewDrawable.setColor(ContextCompat.getColor(itemView.getContext(), R.color.transparent));
                                    optionTextView.setBackground(backgroundTextViewDrawable);
                                } else {
                                    optionTextView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.transparent));
                                }
                                mChat.didClickTemplateAgentItem(structuredItem, new RcWebViewDialog.CancelCallback() {
                                    @Override
                                    public void onCancel() {
                                        mChat.resetWebViewDialogInstance();
                                        isTemplateAgentOrTemplateAgentItemClicked = false;
                                    }
                                });
                            }
                        }, 400);

                        try {
                            // For a "url" option, the flag is set only when a listener exists and
                            // returns false from rcShouldDelegateUrlOpening; this is the only
                            // place an option tap sets the flag, and the cancel callback clears it
                            // again. A URL that cannot be parsed into a URI is only logged.
                            if (structuredItem.type.equals("url") && Mitanix.getInstance() != null && Mitanix.getInstance().getMitanixListener() != null && !Mitanix.getInstance().getMitanixListener().rcShouldDelegateUrlOpening(new URI(structuredItem.url))) {
                                isTemplateAgentOrTemplateAgentItemClicked = true;
                                return;
                            }
                        } catch (URISyntaxException e) {
                            DimeLog.d(e.getMessage());
                        }
                    }
                });

                containerOptionsView.addView(optionTextView);

                // The check for the last item skips the trailing separator, so no line is drawn
                // under the final row.
                if (item.structuredContentItems.indexOf(structuredItem) != item.structuredContentItems.size() - 1)
                    containerOptionsView.addView(separator);
            }
            // With option rows the header's bottom margin is zero so it joins the items area; with
            // none, a 1 dp bottom margin is used and the items area is hidden.
            backgroundParams.setMargins(
                    backgroundParams.leftMargin,
                    backgroundParams.topMargin,
                    backgroundParams.rightMargin,
                    0
            );
        } else {
            backgroundParams.setMargins(
                    backgroundParams.leftMargin,
                    backgroundParams.topMargin,
                    backgroundParams.rightMargin,
                    DMXUtils.dpToPx(1)
            );
            itemsContainer.setVisibility(View.GONE);
        }

        // Body padding is applied last, after the header background was replaced, so the
        // customized padding is the one that stays on the header.
        headerContainer.setPadding(mCustomization.agentStructuredMessageBodyPadding.left, mCustomization.agentStructuredMessageBodyPadding.top, mCustomization.agentStructuredMessageBodyPadding.right, mCustomization.agentStructuredMessageBodyPadding.bottom);
    }

    /**
     * Fills the row in order: agent name and time, the date header, the avatar, then the message's
     * first structured item bound into this holder with no other item, and rating buttons only for
     * ratable messages.
     */
    @Override
    protected void bindViewHolder(Message message, int position) {
        // The name and the time are shown only together, when the user name is non-empty; a null
        // or empty name hides both.
        if (message.userName != null && !message.userName.equals("")) {
            mUserName.setVisibility(View.VISIBLE);
            mUserName.setText(message.userName);

            mUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentNameTextSize);
            mUserName.setTextColor(mCustomization.agentNameColor);

            hourTextView.setVisibility(View.VISIBLE);
            // message.date is taken as seconds and multiplied by 1000 for Date's milliseconds; for
            // example, 1000 becomes 1,000,000 ms, formatted as a short time.
            hourTextView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(message.date * 1000)));

            hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentTimeTextSize);
            hourTextView.setTextColor(mCustomization.agentTimeColor);
        } else {
            mUserName.setVisibility(View.GONE);
            hourTextView.setVisibility(View.GONE);
        }

        // Name and time padding are applied only when customized; a null padding keeps the
        // layout's own value.
        if (mCustomization.agentNamePadding != null) {
            mUserName.setPadding(mCustomization.agentNamePadding.left, mCustomization.agentNamePadding.top, mCustomization.agentNamePadding.right, mCustomization.agentNamePadding.bottom);
        }
        if (mCustomization.agentTimePadding != null) {
            hourTextView.setPadding(mCustomization.agentTimePadding.left, mCustomization.agentTimePadding.top, mCustomization.agentTimePadding.right, mCustomization.agentTimePadding.bottom);
        }

        if (mCustomization.agentNameFont != null && mUserName.getTypeface() != mCustomization.agentNameFont) {
            mUserName.setTypeface(mCustomization.agentNameFont);
        }
        if (mCustomization.agentTimeFont != null && hourTextView.getTypeface() != mCustomization.agentTimeFont) {
            hourTextView.setTypeface(mCustomization.agentTimeFont);
        }

        toggleDate(message,mDateTextView,hourTimeTextView,dateContainer,position, mCustomization);

        displayAvatar(message, this);

        // Passing this as the holder takes the non-carousel branch of every cast in bindView, and
        // the null other item means the image height comes from this item's own attachment.
        bindView(message, message.structuredMessage.firstStructuredMessage, null, this);

        // Rating buttons are set up only for ratable messages; nothing here hides them for
        // messages that are not.
        if (message.isRatableMessage) {
            configureThumbsButtons(message, thumbsUpButton, thumbsDownButton, tellUsMoreButton);
        }

    }
}
