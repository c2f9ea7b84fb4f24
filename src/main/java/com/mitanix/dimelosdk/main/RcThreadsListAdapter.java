/*
 * Fills a list of conversation threads, where each row inflates one layout that holds both a
 * company message header and a thread summary, one of which is shown. Row 0 shows the header when
 * its thread has a company title or subtitle. Every other row shows the agent name, last message,
 * date, unread badge and a lock icon for closed threads, all styled from the customization. Italic
 * and normal fonts, their spans and a bold title font are created lazily on first use and then
 * shared by every row. A click on a thread row reports its bound position to the listener, and
 * update refills the list held by the adapter.
 */
package com.mitanix.dimelosdk.main;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.Models.RcThread;
import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.utilities.DMXCustomTypefaceSpan;
import com.mitanix.dimelosdk.utilities.DMXEllipsizeTextView;
import com.mitanix.dimelosdk.utilities.DMXMaxHeightLinearLayout;
import com.mitanix.dimelosdk.utilities.DMXUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * The adapter is declared without a holder type, so the framework bind call is cast and forwarded
 * to the typed overload below.
 */
public class RcThreadsListAdapter extends RecyclerView.Adapter {

    /**
     * Derived from the message view's typeface the first time a user-sent message is bound, and
     * reused for every later row.
     */
    private Typeface normalFont;
    private Typeface italicFont;
    /**
     * One span instance each is shared by every styled message string this adapter builds.
     */
    private DMXCustomTypefaceSpan customItalicFontSpan;
    private DMXCustomTypefaceSpan customNormalFontSpan;
    /**
     * The list passed in is held, not copied, so update changes the caller's list too. If update
     * is given this same list, clear empties it before addAll, and the result is an empty list.
     */
    private List<RcThread> threads;
    private Mitanix.RecyclerViewClickListener itemListener;
    private RcFragment.Customization customization;
    /**
     * The maximum height in pixels for the company header. It stays 0 until
     * setCompanyMessageViewHeight is called.
     */
    private int companyMessageViewHeight;
    private Typeface companyMessageTitleDefaultFont;

    public RcThreadsListAdapter(List<RcThread> threads, Mitanix.RecyclerViewClickListener eventListener, RcFragment.Customization customization) {
        this.threads = threads;
        this.itemListener = eventListener;
        this.customization = customization;
    }

    @Override
    public int getItemCount() {
        return threads.size();
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it does not follow a thread when the list changes order.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, and RecyclerView reuses a holder only for the same
        // type, so a holder is only ever rebound at the position it was created for.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        onBindViewHolder(holder, position);
    }

    /**
     * Only row 0 can show the company header, so only that item is redrawn to pick up the new
     * height.
     */
    void setCompanyMessageViewHeight(int height) {
        this.companyMessageViewHeight = height;
        notifyItemRangeChanged(0, 1);
    }

    /**
     * Clears and refills the held list, then redraws all rows, because position-based ids and
     * types give no finer change tracking.
     */
    public void update(List<RcThread> threads) {
        this.threads.clear();
        this.threads.addAll(threads);
        this.notifyDataSetChanged();
    }

    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Cap the company message view height
        holder.companyMessageView.setMaxHeightPx(companyMessageViewHeight);

        RcThread thread = threads.get(position);
        // The header is shown only at position 0. A title or subtitle on any other thread is
        // ignored, and that row shows as a normal thread.
        if ((thread.companyMessageSubtitle != null || thread.companyMessageTitle != null) && position == 0) {
            holder.threadView.setVisibility(View.GONE);
            holder.companyMessageView.setVisibility(View.VISIBLE);
            holder.rowRoot.setBackgroundColor(customization.threadsListCompanyMessageBackgroundColor);


            if (holder.companyMessageTitleTextView != null) {
                holder.companyMessageTitleTextView.setTextColor(customization.threadsListCompanyMessageTitleTextColor);
                // A custom title font is used if set. Without one, a bold variant of the message
                // view's typeface is created once and reused. If the custom font is already on the
                // view, neither branch changes it.
                if (customization.threadsListCompanyMessageTitleFont != null && holder.companyMessageTitleTextView.getTypeface() != customization.threadsListCompanyMessageTitleFont) {
                    holder.companyMessageTitleTextView.setTypeface(customization.threadsListCompanyMessageTitleFont);
                } else if (customization.threadsListCompanyMessageTitleFont == null) {
                    // Bold font style
                    if (this.companyMessageTitleDefaultFont == null) {
                        this.companyMessageTitleDefaultFont = Typeface.create(holder.messageTextView.getTypeface(), Typeface.BOLD);
                    }

                    holder.companyMessageTitleTextView.setTypeface(this.companyMessageTitleDefaultFont);
                }
                holder.companyMessageTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, customization.threadsListCompanyMessageTitleTextSize);
                holder.companyMessageTitleTextView.setText(thread.companyMessageTitle);
            }

            if (holder.companyMessageDescriptionTextView != null) {

                // A missing subtitle hides its view, but setText below still runs with null.
                if (thread.companyMessageSubtitle == null) {
                    holder.companyMessageDescriptionTextView.setVisibility(View.GONE);
                }

                if (customization.threadsListCompanyMessageSubtitleFont != null && holder.companyMessageDescriptionTextView.getTypeface() != customization.threadsListCompanyMessageSubtitleFont) {
                    holder.companyMessageDescriptionTextView.setTypeface(customization.threadsListCompanyMessageSubtitleFont);
                } else if (customization.threadsListCompanyMessageSubtitleFont == null) {
                    // Medium font style
                    TextViewCompat.setTextAppearance(holder.companyMessageDescriptionTextView, R.style.rc_medium_font);
                }
                // Set after the text appearance, which brings a colour of its own.
                holder.companyMessageDescriptionTextView.setTextColor(customization.threadsListCompanyMessageSubtitleTextColor);
                holder.companyMessageDescriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, customization.threadsListCompanyMessageSubtitleTextSize);
                holder.companyMessageDescriptionTextView.setText(thread.companyMessageSubtitle);
            }
        } else {
            // Shows the thread summary and hides the header, since both live in the same inflated
            // layout.
            holder.threadView.setVisibility(View.VISIBLE);
            holder.companyMessageView.setVisibility(View.GONE);

            holder.separatorView.setBackgroundColor(customization.threadsListSeparatorColor);
            holder.userNameTextView.setTextColor(customization.threadsListAgentNameTextColor);
            holder.messageTextView.setTextColor(customization.threadsListMessageTextColor);
            holder.dateTextView.setTextColor(customization.threadsListDateTextColor);

            // Update badge theme customization
            holder.badgeTextView.setTextColor(customization.badgeTextColor);
            // The cast requires the badge background to be a GradientDrawable so that its fill can
            // take the badge colour.
            GradientDrawable backgroundBadge = (GradientDrawable) holder.badgeTextView.getBackground();
            backgroundBadge.setColor(customization.badgeBackgroundColor);
            holder.badgeTextView.setBackground(backgroundBadge);

            if(customization.badgeFont != null && holder.badgeTextView.getTypeface() != customization.badgeFont){
                holder.badgeTextView.setTypeface(customization.badgeFont);
            }

            // A custom font is applied only when it differs from the current one. The name's
            // typeface is set again further down with a bold or normal style.
            if(customization.threadsListAgentNameFont != null && holder.userNameTextView.getTypeface() != customization.threadsListAgentNameFont){
                holder.userNameTextView.setTypeface(customization.threadsListAgentNameFont);
            }

            if(customization.threadsListMessageFont != null && holder.messageTextView.getTypeface() != customization.threadsListMessageFont){
                holder.messageTextView.setTypeface(customization.threadsListMessageFont);
            }

            if(customization.threadsListDateFont != null && holder.dateTextView.getTypeface() != customization.threadsListDateFont){
                holder.dateTextView.setTypeface(customization.threadsListDateFont);
            }


            holder.badgeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, customization.badgeTextSize);

            holder.userNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, customization.threadsListAgentNameTextSize);
            holder.messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, customization.threadsListMessageTextSize);
            holder.dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, customization.threadsListDateTextSize);

            // Message
            if(thread.text != null && !thread.text.isEmpty()) {
                // Only threads whose last sender is "user" get the prefixed, two-font rendering.
                // Any other non-null sender takes the plain branch.
                if (thread.sender != null && thread.sender.equals("user")) {

                    // Init fonts & custom spans
                    if (this.italicFont == null) {
                        this.italicFont = Typeface.create(holder.messageTextView.getTypeface(), Typeface.ITALIC);
                    }

                    if (this.normalFont == null) {
                        this.normalFont = Typeface.create(holder.messageTextView.getTypeface(), Typeface.NORMAL);
                    }

                    // Init spans
                    if (this.customItalicFontSpan == null) {
                        this.customItalicFontSpan = new DMXCustomTypefaceSpan(this.italicFont);
                    }

                    if (this.customNormalFontSpan == null) {
                        this.customNormalFontSpan = new DMXCustomTypefaceSpan(this.normalFont);
                    }

                    // Build "You" + " " + message string split
                    String senderKeywordPrefix = holder.messageTextView.getContext().getResources().getString(R.string.rc_you);
                    // The localized prefix and the message are joined by one space. With a
                    // 3-character prefix and the text "Hi", the string is 6 characters long:
                    // italic covers 0 to 3, and normal covers 3 to 6, including the space.
                    String fullMessage = senderKeywordPrefix + " " + thread.text;
                    Spannable styledMessage = new SpannableString(fullMessage);

                    // Apply font for "You" keyword
                    final int start = 0, end = senderKeywordPrefix.length();
                    styledMessage.setSpan(this.customItalicFontSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Apply font for message
                    styledMessage.setSpan(this.customNormalFontSpan, end, fullMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.messageTextView.setText(styledMessage);
                } else {
                    // Other senders get plain text. The typeface (the custom message font, if any)
                    // is reset on every bind so a recycled row doesn't keep bold.
                    holder.messageTextView.setText(thread.text);
                    // Bold when there are unread messages
                    holder.messageTextView.setTypeface(customization.threadsListMessageFont, thread.unreadCount > 0 ? Typeface.BOLD : Typeface.NORMAL);
                }
            } else {
                // A null or empty message clears the text, so a recycled row doesn't show another
                // thread's message.
                holder.messageTextView.setText("");
            }

            // A null, empty or literal "null" name falls back to the waiting-for-agent string.
            if(thread.userName != null && !thread.userName.isEmpty() && !thread.userName.equals("null")) {
                holder.userNameTextView.setText(thread.userName);
            } else {
                holder.userNameTextView.setText(holder.itemView.getContext().getString(R.string.rc_waiting_for_agent));
            }
            // The name, in the custom agent name font if any, is bold whenever there are unread
            // messages, and normal otherwise.
            holder.userNameTextView.setTypeface(customization.threadsListAgentNameFont, thread.unreadCount > 0 ? Typeface.BOLD : Typeface.NORMAL);

            // Date
            if(thread.date != null) {
                // The seconds value is widened to long before multiplying. At int width,
                // 2,000,000,000 × 1000 would overflow past 2,147,483,647.
                long milliseconds = ((long) thread.date) * 1000;
                String dateString;
                // Override the default display for date
                if(DateUtils.isToday(milliseconds)){
                    dateString = DateFormat.getTimeInstance(DateFormat.SHORT).format(milliseconds);
                } else {
                    String dateDayInCurrentYear = DateUtils.formatDateTime(holder.dateTextView.getContext(), milliseconds, DateUtils.FORMAT_NO_YEAR);
                    String dateFullYear = DateUtils.formatDateTime(holder.dateTextView.getContext(), milliseconds, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
                    dateString = DMXUtils.isSameYear(new Date(milliseconds)) ? dateDayInCurrentYear: dateFullYear;
                }
                holder.dateTextView.setText(dateString);
            }

            // Counts above 99 are capped. For example, 150 shows "99+", 7 shows "7", and 0 hides
            // the badge.
            holder.badgeTextView.setText(thread.unreadCount > 99 ? "99+" : "" + thread.unreadCount);
            holder.badgeTextView.setVisibility(thread.unreadCount == 0 ? View.GONE : View.VISIBLE);
            DMXUtils.resizeBadgeViewSize(holder.badgeTextView, thread.unreadCount);

            try {
                // The configured lock image is tried first. A missing resource falls back to the
                // built-in closed-thread icon.
                holder.closeImageView.setImageResource(customization.lockedThreadImage);
            } catch (Resources.NotFoundException e) {
                holder.closeImageView.setImageResource(R.drawable.rc_thread_closed);
            }
            Drawable drawable = holder.closeImageView.getDrawable();
            // mutate gives this drawable its own state, so the tint below doesn't change other
            // views that use the same image.
            drawable.mutate();

            // From Android Q the blend-mode colour filter is used. Older versions use the
            // PorterDuff SRC_IN filter, which gives the same tint.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(customization.lockedThreadImageTintColor, BlendModeCompat.SRC_IN));
            } else {
                drawable.setColorFilter(customization.lockedThreadImageTintColor, PorterDuff.Mode.SRC_IN);
            }
            // The row is transparent normally and shows the selection colour in its pressed or
            // selected states.
            holder.rowRoot.setBackground(DMXUtils.getStateListDrawable(Color.TRANSPARENT, customization.threadsListBackgroundColorSelection));
            // The lock shows only for a closed thread with no unread messages, so unread threads
            // keep the badge instead.
            holder.closeImageView.setVisibility(thread.unreadCount > 0 || !thread.closed ? View.GONE : View.VISIBLE);

            // The position is captured at bind time. Since each position has its own view type,
            // the holder is not rebound to another position.
            holder.itemView.setOnClickListener(view -> itemListener.recyclerViewListClicked(position, true));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same layout whatever its view type, and bind decides which half
        // is visible.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rc_row_thread_message, parent, false));
    }

    /*package*/ class ViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView messageTextView;
        private AppCompatTextView userNameTextView;
        private AppCompatTextView dateTextView;
        private AppCompatTextView badgeTextView;
        private AppCompatImageView closeImageView;
        private View separatorView;
        private View rowRoot;
        private DMXEllipsizeTextView companyMessageTitleTextView;
        private DMXEllipsizeTextView companyMessageDescriptionTextView;
        private DMXMaxHeightLinearLayout companyMessageView;
        private View threadView;

        /*package*/ ViewHolder(View itemView) {
            super(itemView);
            this.messageTextView = itemView.findViewById(R.id.text);
            this.userNameTextView = itemView.findViewById(R.id.user_name);
            this.dateTextView = itemView.findViewById(R.id.date);
            this.badgeTextView = itemView.findViewById(R.id.badge);
            this.closeImageView = itemView.findViewById(R.id.close);
            this.separatorView = itemView.findViewById(R.id.separator);
            this.rowRoot = itemView.findViewById(R.id.row_root);

            this.companyMessageTitleTextView = itemView.findViewById(R.id.company_message_title);
            this.companyMessageDescriptionTextView = itemView.findViewById(R.id.company_message_subtitle);
            this.companyMessageView = itemView.findViewById(R.id.company_message_view);
            this.threadView = itemView.findViewById(R.id.thread_view);
        }
    }


}
