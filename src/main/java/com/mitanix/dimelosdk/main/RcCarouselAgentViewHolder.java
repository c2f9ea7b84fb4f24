/*
 * Binds an agent message whose structured content is a list of items into a horizontally scrolling
 * carousel that snaps cards to the start edge. The constructor looks up the row's views once and
 * configures the inner RecyclerView. bindViewHolder then installs a fresh CarouselAdapter over the
 * message's items and fills the agent name and short time, styled from the shared Customization.
 * It passes date, avatar and rating display to inherited helpers. Each card's content is filled by
 * the RcTemplateAgentViewHolder given to the constructor, which the adapter calls for every
 * position.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.Models.RCStructuredMessageContentItem;
import com.mitanix.dimelosdk.utilities.DMXCustomLinearLayoutManager;
import com.mitanix.dimelosdk.utilities.DMXShapesImage;
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RcCarouselAgentViewHolder extends RcMitanixChatAdapter.MitanixViewHolder {

    protected final AppCompatTextView mUserName;
    protected final AppCompatTextView hourTextView;
    protected final LinearLayoutCompat dateContainer;
    protected final AppCompatImageView avatarImageView;
    protected final CardView avatarImageViewContainer;
    protected final LinearLayoutCompat avatarAgentNameContainer;
    protected final RecyclerView recyclerViewHorizontal;
    /**
     * One pool is created per row holder and reattached on every bind, so card views from a
     * carousel previously bound in this row can be reused by the next adapter.
     */
    protected final RecyclerView.RecycledViewPool recycledViewPool;
    protected final AppCompatTextView mDateTextView;
    protected final AppCompatTextView hourTimeTextView;
    /**
     * Replaced on every bind with the current message's item list; the adapter holds this same
     * list reference.
     */
    protected ArrayList<RCStructuredMessageContentItem> items;
    private final RelativeLayout thumbsLayout;
    private final AppCompatImageView thumbsUpButton;
    private final AppCompatImageView thumbsDownButton;
    private final AppCompatButton tellUsMoreButton;
    /**
     * Shared binder that fills each carousel card; the adapter passes all per-card binding to it.
     */
    RcTemplateAgentViewHolder rcTemplateViewHolder;
    Mitanix.MitanixInternal mApiInstance;
    private final RcFragment.Customization mCustomization;

    public RcCarouselAgentViewHolder(View v, RcFragment.Customization mCustomization, Mitanix.MitanixInternal api, RcTemplateAgentViewHolder holder) {
        super(v);

        mApiInstance = api;
        this.mCustomization = mCustomization;

        recycledViewPool = new RecyclerView.RecycledViewPool();

        mUserName = v.findViewById(R.id.agent_name);
        hourTextView = v.findViewById(R.id.hour_text_view);
        dateContainer = v.findViewById(R.id.date_container);
        avatarImageView = v.findViewById(R.id.avatar_img);
        avatarImageViewContainer = v.findViewById(R.id.avatar_img_container);
        avatarAgentNameContainer = v.findViewById(R.id.avatar_agent_name_container);

        mDateTextView = v.findViewById(R.id.date);
        hourTimeTextView = v.findViewById(R.id.hour);

        thumbsLayout = v.findViewById(R.id.thumbs_layout);
        thumbsUpButton = v.findViewById(R.id.thumbs_up);
        thumbsDownButton = v.findViewById(R.id.thumbs_down);
        tellUsMoreButton = v.findViewById(R.id.tell_us_more);

        rcTemplateViewHolder = holder;

        recyclerViewHorizontal = v.findViewById(R.id.horizontal_recycler_view);
        // Not fixed size, so changes in adapter content may resize the carousel.
        recyclerViewHorizontal.setHasFixedSize(false);

        DMXCustomLinearLayoutManager customLinearLayoutManager = new DMXCustomLinearLayoutManager(v.getContext(), recyclerViewHorizontal, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewHorizontal.setLayoutManager(customLinearLayoutManager);
        // With no item animator, card changes redraw without change or move animations.
        recyclerViewHorizontal.setItemAnimator(null);

        // Snaps the nearest card's start edge to the start of the list after a scroll; with
        // snapToPadding, the start padding is treated as that edge. The fling distance is capped
        // at 50 and the size fraction at 1, which limits how far one fling moves.
        GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.START);
        snapHelper.setMaxFlingDistance(50);
        snapHelper.setMaxFlingSizeFraction(1);
        snapHelper.setSnapToPadding(true);
        snapHelper.attachToRecyclerView(recyclerViewHorizontal);
    }

    @Override
    protected void bindViewHolder(final Message msg, int position) {
        items = msg.structuredMessage.items;

        // A new adapter is created on each bind rather than updating the old one, so a recycled
        // row never shows the previous message's cards.
        recyclerViewHorizontal.setAdapter(new CarouselAdapter(items, msg));
        recyclerViewHorizontal.setRecycledViewPool(recycledViewPool);

        // Name and time are shown or hidden together: a null or empty name hides both, so no time
        // appears without an agent name.
        if (msg.userName == null || msg.userName.equals("")) {
            mUserName.setVisibility(View.GONE);
            hourTextView.setVisibility(View.GONE);
        } else {
            mUserName.setVisibility(View.VISIBLE);
            mUserName.setText(msg.userName);
            mUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentNameTextSize);
            mUserName.setTextColor(mCustomization.agentNameColor);

            hourTextView.setVisibility(View.VISIBLE);

            // msg.date is treated as seconds. The long cast makes the multiply run in long
            // arithmetic, so a value such as 1,700,000,000 becomes 1,700,000,000,000 ms instead of
            // overflowing int.
            String time =  DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date((msg.date* (long) 1000)));
            hourTextView.setText(time);
            hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentTimeTextSize);
            hourTextView.setTextColor(mCustomization.agentTimeColor);
        }
        if (mCustomization.agentNamePadding != null) {
            mUserName.setPadding(mCustomization.agentNamePadding.left, mCustomization.agentNamePadding.top, mCustomization.agentNamePadding.right, mCustomization.agentNamePadding.bottom);
        }
        if (mCustomization.agentTimePadding != null) {
            hourTextView.setPadding(mCustomization.agentTimePadding.left, mCustomization.agentTimePadding.top, mCustomization.agentTimePadding.right, mCustomization.agentTimePadding.bottom);
        }
        // Typefaces are compared by reference, so setTypeface runs only when a different font
        // object is configured.
        if (mCustomization.agentNameFont != null && mUserName.getTypeface() != mCustomization.agentNameFont) {
            mUserName.setTypeface(mCustomization.agentNameFont);
        }
        if (mCustomization.agentTimeFont != null && hourTextView.getTypeface() != mCustomization.agentTimeFont) {
            hourTextView.setTypeface(mCustomization.agentTimeFont);
        }
        // The date header comes from the static helper on MitanixViewHolder, and the avatar from
        // the inherited displayAvatar.
        RcMitanixChatAdapter.MitanixViewHolder.toggleDate(msg, mDateTextView, hourTimeTextView, dateContainer, position, mCustomization);

        displayAvatar(msg, this);


        if (msg.isRatableMessage) {
            // The thumbs row is indented to line up past the avatar: start padding = avatar size +
            // twice the row's left padding. For example, a 40px avatar with 8px padding gives 40 +
            // 16 = 56px. getDimension returns pixels, and the sum is truncated to int.
            float doubleRowPadding = thumbsLayout.getResources().getDimension(R.dimen.rc_list_row_horizontal_padding_left) * 2;
            float avatarWidth = thumbsLayout.getResources().getDimension(R.dimen.rc_avatar_image_size);
            int startPadding = (int) (avatarWidth + doubleRowPadding);
            thumbsLayout.setPadding(startPadding, 0, 0, 0);
            RcMitanixChatAdapter.MitanixViewHolder.configureThumbsButtons(msg, thumbsUpButton, thumbsDownButton, tellUsMoreButton);
        }
    }

    /**
     * Adapter for one message's cards; it keeps both the item list and the message so the template
     * binder receives both.
     */
    protected class CarouselAdapter extends
            RecyclerView.Adapter<RcCarouselAgentViewHolder.CarouselAdapter.CarouselViewHolder> {

        private List<RCStructuredMessageContentItem> itemList;
        private Message message;

        public CarouselAdapter(List<RCStructuredMessageContentItem> contList, Message msg) {
            this.itemList = contList;
            this.message = msg;
        }

        @Override
        public CarouselViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_agent_carousel_item, parent, false);
            return new CarouselViewHolder(v);

        }

        @Override
        public void onBindViewHolder(final CarouselViewHolder holder, int position) {

            // Item 0 serves as the header for every card, so each card receives its own item plus
            // the first one. get(0) is reached only when the list is non-empty, because with zero
            // items getItemCount returns 0 and no bind happens.
            final RCStructuredMessageContentItem item = itemList.get(position);
            final RCStructuredMessageContentItem headerItem = itemList.get(0);
            rcTemplateViewHolder.bindView(message, item, headerItem, holder);

        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        /**
         * Card view references are looked up once at creation and handed to the template binder on
         * every bind.
         */
        protected class CarouselViewHolder extends RecyclerView.ViewHolder {

            protected final LinearLayoutCompat rowPlaceHolder;
            protected final AppCompatTextView titleTextView;
            protected final AppCompatTextView subTitleTextView;
            protected final LinearLayoutCompat containerUrl;
            protected final AppCompatTextView urlTextView;
            protected final LinearLayoutCompat containerOptionsView;
            protected final DMXShapesImage imageView;
            protected final AppCompatImageView playGif;
            protected final View shadingView;
            protected final RelativeLayout imageViewContainer;
            protected final LinearLayoutCompat headerContainer;
            protected final LinearLayoutCompat itemsContainer;
            protected final View firstSeparator;

            public CarouselViewHolder(View itemView) {
                super(itemView);

                rowPlaceHolder = itemView.findViewById(R.id.row_place_holder);
                titleTextView = itemView.findViewById(R.id.title_text_view);
                subTitleTextView = itemView.findViewById(R.id.sub_title_text_view);
                containerUrl = itemView.findViewById(R.id.container_url);
                urlTextView = itemView.findViewById(R.id.url_text_view);
                containerOptionsView = itemView.findViewById(R.id.container_options_view);
                imageView = itemView.findViewById(R.id.image_view);
                // The round-corner drawable is set as the image's shape once, at creation, so
                // every card image bound into this holder uses it.
                imageView.setShapeDrawable(itemView.getResources().getDrawable(R.drawable.mitanix_round_corner));
                playGif = itemView.findViewById(R.id.play_gif);
                shadingView = itemView.findViewById(R.id.shading_view);
                imageViewContainer = itemView.findViewById(R.id.image_view_container);
                headerContainer = itemView.findViewById(R.id.header_container);
                itemsContainer = itemView.findViewById(R.id.items_container);
                firstSeparator = itemView.findViewById(R.id.first_separator);
            }
        }
    }

}
