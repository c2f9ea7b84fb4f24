/*
 * Forwards change notifications from a source adapter to the chat's message adapter and keeps the
 * list scrolled to the newest message. Change and move callbacks build a runnable that notifies
 * mMessagesAdapter and adjusts scrolling, hand it to chat.run, then hide the welcome message.
 * Inserts and removals go through the chat's own process methods instead. The observer reads and
 * writes Chat's fields directly, including mKeepMessageListPosition, which suppresses one scroll
 * and is then cleared.
 */
package com.mitanix.dimelosdk.main;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.Models.Message;

class ChatAdapterObserver extends RecyclerView.AdapterDataObserver {

    final Chat chat;

    ChatAdapterObserver(Chat chat) {
        this.chat = chat;
    }

    @Override
    public void onChanged() {
        Runnable runnable = () -> {
            chat.mMessagesAdapter.notifyDataSetChanged();

            // Jumps to the newest row unless the chat asked to keep its position; an empty list
            // skips scrolling.
            if (!chat.mKeepMessageListPosition && chat.mMessagesAdapter.getItemCount() > 0) {
                int position = chat.mMessagesAdapter.getItemCount() - 1;
                chat.mMessagesRecyclerView.scrollToPosition(position);

                Message message = chat.mApiInstance.dataManager.getMessagesList().get(position);
                // For attachment or location rows the list scrolls further: by half the row height
                // if its view is laid out (e.g. 120 for a 240-pixel row), or else by 100 pixels
                // after 50 ms.
                if (message.hasAttachments() || message.hasLocation()) {
                    View v = chat.mMessagesLayoutManager.findViewByPosition(position);

                    if (v == null) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (chat.mMessagesRecyclerView != null) {
                                chat.mMessagesRecyclerView.scrollBy(0, 100);
                            }
                        }, 50);
                    } else {
                        chat.mMessagesRecyclerView.scrollBy(0, v.getHeight() / 2);
                    }
                }
            }

            // Cleared on every change, so a keep-position request applies to one notification
            // only.
            chat.mKeepMessageListPosition = false;
        };

        chat.run(runnable, true);

        chat.toggleWelcomeMessage(false);

        if (chat.mMessagesAdapter.getItemCount() > 0) {
            chat.getActivity().runOnUiThread(() -> {
                View child = chat.mMessagesLayoutManager.getChildAt(0);

                if (child != null) {
                    // Stacking from the end is never switched off here; it is switched on when the
                    // first attached child sits at or above the top padding.
                    if (chat.mMessagesLayoutManager.getStackFromEnd()) {
                        return;
                    }
                    if (child.getY() <= chat.mMessagesRecyclerView.getPaddingTop()) {
                        chat.mMessagesLayoutManager.setStackFromEnd(true);
                    }
                }
            });
        }
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        // Captured before the runnable runs, so scrolling follows only if the item count is
        // unchanged by then.
        final int currentLastPosition = chat.mMessagesAdapter.getItemCount() - 1;
        Runnable runnable;

        if (itemCount == 1) {
             runnable = () -> {
                chat.mMessagesAdapter.notifyItemRangeChanged(positionStart, itemCount);

                if (currentLastPosition == (chat.mMessagesAdapter.getItemCount() - 1)) {
                    chat.mMessagesRecyclerView.scrollToPosition(currentLastPosition);

                    Message message = chat.mApiInstance.dataManager.getMessagesList().get(currentLastPosition);
                    if (message.hasAttachments() || message.hasLocation()) {
                        View v = chat.mMessagesLayoutManager.findViewByPosition(currentLastPosition);
                        // A view that is not yet laid out gives a scroll of 0.
                        chat.mMessagesRecyclerView.scrollBy(0, v == null ? 0 : (v.getHeight() / 2));
                    }
                }
            };
        } else {
             runnable = () -> {
                chat.mMessagesAdapter.notifyItemRangeChanged(positionStart, itemCount);
                if (currentLastPosition == (chat.mMessagesAdapter.getItemCount() - 1)) {
                    View v = chat.mMessagesLayoutManager.findViewByPosition(currentLastPosition);
                    // For multi-item changes the last row is pinned with its own height as the
                    // offset, or 0 when its view is absent.
                    chat.mMessagesLayoutManager.scrollToPositionWithOffset(currentLastPosition, v == null ? 0 : v.getHeight());
                }
            };
        }

        chat.run(runnable, true);
        chat.toggleWelcomeMessage(false);
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {

        if (chat.mApiInstance.dataManager.getMessagesList() != null && chat.mApiInstance.dataManager.getMessagesList().size() > 0) {
            Message lastMessage = chat.mApiInstance.dataManager.getMessagesList().get(chat.mApiInstance.dataManager.getMessagesList().size() - 1);
            // Set from the newest message: true only for an agent rich link whose first structured
            // message asks to auto-open.
            chat.directlyOpenSurveyWebView = lastMessage.isAgentRichLinkMessage() && lastMessage.structuredMessage.firstStructuredMessage.autoOpenWebView;
        }

        // Insertions reach the chat only when threads are enabled or the fragment has no
        // arguments.
        if (Mitanix.getInstance().isThreadsEnabled() || chat.getArguments() == null) {
            chat.processOnItemRangeInserted(positionStart, itemCount);
            chat.toggleWelcomeMessage(false);
        }

        // A typing indicator left at the end is removed from the list after the insert is
        // processed.
        if (!chat.mApiInstance.dataManager.getMessagesList().isEmpty() &&
            chat.mApiInstance.dataManager.getMessagesList().get(chat.mApiInstance.dataManager.getMessagesList().size() - 1).isTypingMessage()) {

            chat.mApiInstance.dataManager.getMessagesList().remove(
                chat.mApiInstance.dataManager.getMessagesList().get(chat.mApiInstance.dataManager.getMessagesList().size() - 1)
            );

            // The removed row was the last one, so its index is the list's new size.
            chat.processOnItemRangeRemoved(chat.mApiInstance.dataManager.getMessagesList().size(), 1);
        }
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        Runnable runnable = () -> {
            chat.mMessagesAdapter.notifyItemMoved(fromPosition, toPosition);
            chat.mMessagesAdapter.notifyItemChanged(toPosition);
        };

        chat.run(runnable, false);

        chat.toggleWelcomeMessage(false);
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        chat.processOnItemRangeRemoved(positionStart, itemCount);
        chat.toggleWelcomeMessage(false);
    }
}
