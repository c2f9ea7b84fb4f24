/*
 * Keeps one page of chat messages in date order in a linked list and tells registered observers,
 * along with the page's index, about inserts, changes, moves and removals. Messages arrive through
 * add, update (a JSON array) or updateMessages, and each single message is applied by
 * updateMessage, which replaces an existing copy in place, moves it, skips it or inserts a new one
 * at the slot getPushPosition works out. Unsynced messages sent by the user are kept at the end.
 * When threads are enabled, only messages of the current thread are accepted.
 * getOverflowingMessages cuts the page down to twenty entries without notifying anyone.
 */
package com.mitanix.dimelosdk.Models;

import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.OneParamCallable;
import com.mitanix.dimelosdk.main.DataCacheManager;
import com.mitanix.dimelosdk.main.DataManager;
import com.mitanix.dimelosdk.main.Mitanix;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Page {

    /**
     * Callbacks each receive a list of the affected messages, the page index at the time of the
     * call, and list positions in this page's own numbering.
     */
    interface PageDataObserver {
        void onItemRangeInserted(List<Message> messages, int pageIndex, int positionStart);
        void onItemRangeChanged(List<Message> messages, int pageIndex, int positionStart);
        void onItemRangeMoved(List<Message> messages, int pageIndex, int fromPosition, int toPosition);
        void onItemRangeRemoved(List<Message> messages, int pageIndex, int positionStart);
    }

    private final DataManager mDataManager;
    /**
     * Observers are called in registration order; the same observer can be registered twice and
     * will then be called twice.
     */
    private final ArrayList<PageDataObserver> mObserver;
    /**
     * Held in date order by getPushPosition; getList hands out this same list, not a copy.
     */
    private final LinkedList<Message> mMessages;
    private final DataCacheManager mDataCacheManager;

    private static final int OPERATION_MOVE = 0;
    private static final int OPERATION_INSERT = 1;
    private static final int OPERATION_UPDATE = 2;
    /**
     * Read when each notification fires, not when it is queued, so after setPageIndex observers
     * see the new index.
     */
    private int mPageIndex;


    public Page(final DataManager dm, final DataCacheManager dataCacheManager, final int pageIndex) {
        mDataManager = dm;
        mDataCacheManager = dataCacheManager;
        mMessages = new LinkedList<>();
        mObserver = new ArrayList<>();
        mPageIndex = pageIndex;
    }

    void setPageIndex(int pageIndex) {
        mPageIndex = pageIndex;
    }

    /**
     * A newly registered observer is caught up at once with the whole current list as one insert
     * at position 0, unless the page is empty.
     */
    public void registerForDataChanges(PageDataObserver obs) {
        mObserver.add(obs);
        if (!mMessages.isEmpty())
            obs.onItemRangeInserted(mMessages, mPageIndex, 0);
    }

    /**
     * Matches by identity and removes only the first match; breaking right after the removal keeps
     * the loop from going on over the changed list.
     */
    public void unRegisterForDataChanges(PageDataObserver obs) {
        for (PageDataObserver pageDataObserver : mObserver) {
            if (pageDataObserver == obs){
                mObserver.remove(pageDataObserver);
                break;
            }
        }
    }

    /**
     * Runs the callback once per observer, in order, on the calling thread.
     */
    private void notifyObservers(OneParamCallable<Void, PageDataObserver> callable) {
        if (!mObserver.isEmpty()) {
            for (PageDataObserver pageDataObserver : mObserver)
                callable.call(pageDataObserver);
        }
    }

    private void notifyObserversOnItemRangeInserted(final List<Message> messages, final int positionStart) {
        notifyObservers(new OneParamCallable<Void, PageDataObserver>() {

            @Override
            public Void call(final PageDataObserver pageDataObserver) {
                pageDataObserver.onItemRangeInserted(messages, mPageIndex, positionStart);
                return null;
            }

        });
    }

    private void notifyObserversOnItemRangeChanged(final List<Message> messages, final int positionStart) {
        notifyObservers(new OneParamCallable<Void, PageDataObserver>() {

            @Override
            public Void call(final PageDataObserver pageDataObserver) {
                pageDataObserver.onItemRangeChanged(messages, mPageIndex, positionStart);
                return null;
            }

        });
    }

    private void notifyObserversOnItemRangeMoved(final List<Message> messages, final int fromPosition, final int toPosition) {
        notifyObservers(new OneParamCallable<Void, PageDataObserver>() {

            @Override
            public Void call(final PageDataObserver pageDataObserver) {
                pageDataObserver.onItemRangeMoved(messages, mPageIndex, fromPosition, toPosition);
                return null;
            }

        });
    }

    private void notifyObserversOnItemRangeRemoved(final List<Message> messages, final int positionStart) {
        notifyObservers(new OneParamCallable<Void, PageDataObserver>() {

            @Override
            public Void call(final PageDataObserver pageDataObserver) {
                pageDataObserver.onItemRangeRemoved(messages, mPageIndex, positionStart);
                return null;
            }

        });
    }

    /**
     * Goes through updateMessage with no previous message, so it becomes an insert or an update of
     * the copy with the same uuid.
     */
    public void add(final Message message) {
        if (!Mitanix.getInstance().isThreadsEnabled() || message.threadUuid.equals(Mitanix.getInstance().getThreadUuid())) {
            updateMessage(message, null, false);
        }
    }

    /**
     * Scans from the end, so with duplicate uuids the last copy is returned, whereas
     * getPositionByUuid finds the first.
     */
    public Message getByUuid(String uuid) {
        for (int i = mMessages.size()-1; i > -1; i--) {
            Message message = mMessages.get(i);
            if (message.uuid.equals(uuid)) {
                return message;
            }
        }
        return null;
    }

    public LinkedList<Message> getList() {
        return mMessages;
    }

    /**
     * Everything past index 19 is cut from the page and returned in list order; for 23 messages,
     * indices 20 to 22 go out and 20 stay. No observer is told about the removal.
     */
    public ArrayList<Message> getOverflowingMessages() {
        ArrayList<Message> messages = new ArrayList<>();
        for (int i= 0; i < mMessages.size(); i++){
            Message message = mMessages.get(i);
            if(i > 19){
                messages.add(message);
            }
        }
        mMessages.removeAll(messages);
        return messages;
    }

    int getPageIndex() {
        return mPageIndex;
    }

    public int getPositionByUuid(String uuid) {
        int size = mMessages.size();
        for (int i = 0; i < size; i++) {
            final Message m = mMessages.get(i);
            if (m.uuid.equals(uuid))
                return i;
        }
        return -1;
    }

    int getUnreadMessageCount() {
        int ret = 0;
        for (Message m : mMessages) {
            if (!m.isRead) {
                ret++;
            }
        }
        return ret;
    }

    //Fill ArrayList with unread Message inside page
    void getUnreadMessages(ArrayList<Message> messages) {
        for (Message m : mMessages) {
            if (!m.isRead)
                messages.add(m);
        }
    }

    /**
     * With threads enabled only unread messages of the given thread are appended; otherwise every
     * unread message is, and the thread argument is ignored.
     */
    void getUnreadMessages(String threadUUID, ArrayList<Message> messages) {
        for (Message m : mMessages) {
            if (Mitanix.getInstance().isThreadsEnabled()) {
                if (m.threadUuid.equals(threadUUID) && !m.isRead) {
                    messages.add(m);
                }
            } else {
                if (!m.isRead)
                    messages.add(m);
            }
        }
    }

    /**
     * Appends to the caller's list rather than making a new one; only messages sent by the user
     * and not yet synced qualify.
     */
    public void getUnsyncMessages(List<Message> unSyncMessages) {
        for (Message message : getList()) {
            if (!message.syncedWithServer && message.isSenderUser()) {
                unSyncMessages.add(message);
            }
        }
    }

    public boolean hasUnsyncMessage() {
        for (Message message : getList()) {
            if (!message.syncedWithServer && message.isSenderUser()) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return mMessages.isEmpty();
    }

    /**
     * toPosition is used only for a move; any operation other than insert or move is reported as a
     * change.
     */
    private void callObserver(final List<Message> message, final int positionInList, final int toPosition, final int operation) {
        if (operation == OPERATION_INSERT) {
            notifyObserversOnItemRangeInserted(message, positionInList);
        } else if (operation == OPERATION_MOVE) {
            notifyObserversOnItemRangeMoved(message, positionInList, toPosition);
        } else {
            notifyObserversOnItemRangeChanged(message, positionInList);
        }
    }

    private void callObserverRemove(List<Message> message, int positionInList) {
        notifyObserversOnItemRangeRemoved(message, positionInList);
    }

    /**
     * Returns the index of the first entry in the given list that has the same uuid, or -1.
     */
    private int getMessagePositionFromList(final ArrayList<Message> messages, final Message message) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).uuid.equals(message.uuid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unsynced user messages always go to the end. Otherwise positions are counted as if any
     * existing copy of the message were already removed; push() recomputes after that copy is
     * removed. Dates are objects, so equality uses equals rather than ==.
     */
    private int getPushPosition(final Message updatedMessage, final Message previousMessage) {
        if (!updatedMessage.syncedWithServer && updatedMessage.isSenderUser()) {
            return mMessages.size();
        }
        // Worked example: dates [10, 20, 30], the copy at index 0 updated to date 25 with no
        // previous message; it is found with a different date, the count reaches 2 at date 30, and
        // 2 - 1 = 1 is returned, giving [20, 25, 30] once the copy is removed.
        int insertPosition = 0;
        boolean isMessageFound = false;
        Message lastMessage = null;
        for (Message message : mMessages) {
            if (isMessageFound) {
                // After the copy, a later date, or an equal date when there is no previous
                // message, stops the scan in front of that message.
                if (updatedMessage.date < message.date || (updatedMessage.date.equals(message.date) && previousMessage == null)) {
                    // The found copy was counted but will be removed.
                    return insertPosition - 1;
                }
            } else if (message.uuid.equals(updatedMessage.uuid)) {
                isMessageFound = true;
                // The copy keeps its place when its date is unchanged or when the given previous
                // message sits right before it; the returned index is then its current index, so
                // updateMessage can replace it in place.
                if (message.date.equals(updatedMessage.date) || previousMessage != null && lastMessage != null && lastMessage.uuid.equals(previousMessage.uuid)) {
                    return insertPosition;
                }
            } else if (updatedMessage.date.equals(message.date) && previousMessage != null && message.uuid.equals(previousMessage.uuid)) {
                //first check if we should place the element after the date is equal in case of sequence
                return insertPosition + 1;
            } else if (updatedMessage.date < message.date) {
                //only check the date when position insert not found yet to avoid equal date issue case
                return insertPosition;
            }
            insertPosition++;
            lastMessage = message;
        }
        // When the scan reaches the end after passing the copy, one is taken off for it, so the
        // slot is the end of the list once the copy has been removed.
        if (isMessageFound) {
            insertPosition--;
        }

        return insertPosition;
    }

    private boolean isLastPage() {
        // True only for the page whose index is the cached page count minus one.
        return mDataCacheManager.loadMessagesPageCount() - 1 == mPageIndex;
    }

    /**
     * Removes the first entry with the uuid and reports the removal with the given message object,
     * not the stored one; nothing is reported when the uuid is absent.
     */
    private boolean removeMessage(final Message messageUpdate) {
        int position = getPositionByUuid(messageUpdate.uuid);
        if (position != -1) {
            mMessages.remove(position);

            ArrayList<Message> message = new ArrayList<>(1);
            message.add(0, messageUpdate);

            callObserverRemove(message, position);
            DimeLog.d("Size: " + mMessages.size() + " remove to position: " + position);
            return true;
        }
        return false;
    }

    public boolean remove(final Message message) {
        return removeMessage(message);
    }

    /**
     * Returns null for an empty array. The JSON entries are read from last to first, so the
     * returned list, and the order they are applied in, is the reverse of the array.
     */
    ArrayList<Message> update(final JSONArray data, final boolean isNew) throws JSONException {
        ArrayList<Message> returnMessages = null;
        int size = data.length();

        if (size != 0) {
            returnMessages = new ArrayList<>(size);
            for (int i = size-1; i > -1; i--) {
                Message received = new Message(data.getJSONObject(i), null, null);
                if(!Mitanix.getInstance().isThreadsEnabled() || received.threadUuid.equals(Mitanix.getInstance().getThreadUuid())){
                    returnMessages.add(received);
                }
            }

            updateMessages(returnMessages, isNew);
        }

        return returnMessages;
    }

    /**
     * Each message is placed with the one applied just before it as its previous message, so runs
     * with equal dates keep their order. Every message is applied with isNew false.
     */
    private void updateMessages(final ArrayList<Message> messages, final boolean isNew) {
        Message previousMessage = null;
        for (final Message message : messages) {
            if(!Mitanix.getInstance().isThreadsEnabled() || message.threadUuid.equals(Mitanix.getInstance().getThreadUuid())) {
                updateMessage(message, previousMessage,false);
                previousMessage = message;
            }
        }
    }

    /**
     * Returns false only when an existing copy would have to move to the end of a page that is not
     * the last; the list and the observers are then left untouched. Every other path returns true.
     */
    boolean updateMessage(final Message message, final Message previousMessage, boolean isNew) {
        boolean wasChanged = true;
        int operation = OPERATION_UPDATE;
        int position = getPositionByUuid(message.uuid);

        if (position != -1) {
            Message oldMessage = mMessages.get(position);

            // Local image paths are copied by index, so downloaded files stay linked to the new
            // copy, for the attachments both copies have.
            if (message.hasAttachments()) {
                int count = Math.min(oldMessage.attachments.getList().size(), message.attachments.getList().size());
                for (int i = 0; i< count ; i++) {
                    message.attachments.getList().get(i).localImagePath = oldMessage.attachments.getList().get(i).localImagePath;
                }
            }

            // A copy that is already synced and has no error is kept; position -1 stops any
            // notification, and the incoming message is dropped.
            if (oldMessage.syncedWithServer && !oldMessage.isErrored) {
                //message already sync in page so do nothing
                position = -1;
                operation = OPERATION_INSERT;
            } else {
                // The incoming version takes over the read state and the attachments of the old
                // copy and is marked synced.
                message.isRead = oldMessage.isRead;
                message.syncedWithServer = true;

                if (oldMessage.hasAttachments()) {
                    message.updateAttachments(oldMessage.attachments);
                }

                // Computed while the old copy is still in the list; because positions count as if
                // it were gone, a match with its current index means it stays put.
                int positionToPush = getPushPosition(message, previousMessage);
                if (positionToPush == position) {
                    // The message should not be moved.
                    // we can Update it in place in order to avoid CPU intensive remove/push
                    mMessages.set(position, message);
                } else {
                    // Positions count as if the copy were removed, so size() - 1 is the end of the
                    // page after removal.
                    if(positionToPush == mMessages.size() - 1 && !isLastPage()) {
                        return false;
                    } else {
                        mMessages.remove(position);
                        positionToPush = push(message, previousMessage);

                        ArrayList<Message> messages = new ArrayList<>();
                        messages.add(message);

                        // A move is reported here from the old index to the new one, and the final
                        // notification below is skipped for moves.
                        callObserver(messages, position, positionToPush, OPERATION_MOVE);

                        position = positionToPush;
                        operation = OPERATION_MOVE;
                    }
                }
            }
        } else {
            position = push(message, previousMessage);
            operation = OPERATION_INSERT;
        }

        DimeLog.d("Page Size: " + mMessages.size() + "message: " + message.text + " operation: " + operation + " to position: " + position);
        // Reports an insert or an in-place change; a skipped synced copy carries position -1 and
        // is not reported.
        if((position != -1) && (operation != OPERATION_MOVE)) {
            ArrayList<Message> messages = new ArrayList<>();
            messages.add(message);

            callObserver(messages, position, 0, operation);
        }

        return wasChanged;
    }

    /**
     * Callers must remove any existing copy first, because this always adds and never replaces.
     */
    private int push(final Message message, final Message previous) {
        int pos = getPushPosition(message, previous);
        mMessages.add(pos, message);

        DimeLog.d("mMessages: add: pos: " + pos + " and " + message.toJSONForPref());
        return pos;
    }

    public int size() {
        return mMessages.size();
    }
}
