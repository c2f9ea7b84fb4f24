/*
 * Binds a chat row announcing a video call request: it shows a fixed string resource styled from
 * the Customization, then leaves the date and hour header to the inherited toggleDate.
 */
package com.mitanix.dimelosdk.main;

import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.R;

public class RcVideoCallRequestMessageViewHolder extends RcMitanixChatAdapter.MitanixViewHolder{
    RcFragment.Customization mCustomization;
    protected final AppCompatTextView videoCallRequestedStatusMessage;
    protected final AppCompatTextView mDateTextView;
    protected final AppCompatTextView hourTextView;
    protected final LinearLayoutCompat dateContainer;

    public RcVideoCallRequestMessageViewHolder(View itemView, RcFragment.Customization customization) {
        super(itemView);
        mCustomization = customization;
        videoCallRequestedStatusMessage = itemView.findViewById(R.id.video_text_view);
        mDateTextView = itemView.findViewById(R.id.date);
        hourTextView = itemView.findViewById(R.id.hour);
        dateContainer = itemView.findViewById(R.id.date_container);

    }

    @Override
    protected void bindViewHolder(Message message, int position) {
        // The text always comes from the string resource, not from the message content.
        videoCallRequestedStatusMessage.setText(videoCallRequestedStatusMessage.getContext().getResources().getString(R.string.rc_video_call_requested_status_message));
        videoCallRequestedStatusMessage.setTextColor(mCustomization.videoCallRequestedStatusMessageTextColor);
        // The configured size is read as raw pixels.
        videoCallRequestedStatusMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.videoCallRequestedStatusMessageTextSize);
        // The font is only set when one is configured and is not already the same object.
        if (mCustomization.videoCallRequestedStatusMessageTextFont != null && videoCallRequestedStatusMessage.getTypeface() != mCustomization.videoCallRequestedStatusMessageTextFont){
            videoCallRequestedStatusMessage.setTypeface(mCustomization.videoCallRequestedStatusMessageTextFont);
        }
        // toggleDate receives the position and date views to decide whether this row shows its
        // date header.
        toggleDate(message, mDateTextView, hourTextView, dateContainer, position, mCustomization);
    }
}
