/*
 * Keeps a chat's messages in date-ordered pages of at most PAGE_MAX_SIZE entries and mirrors them
 * into one flat list for RecyclerView observers. The pages are loaded through the cache manager.
 * Each Page reports its own changes to pagesObserver, which converts page-local positions to
 * global ones, edits mMessages to match and forwards the event to every registered
 * AdapterDataObserver. Server or notification JSON enters through update, which builds messages,
 * sets date headers, filters by the current thread and routes each message to its existing page or
 * through insertMessage by date. The page list must stay sorted by page index.
 */
package com.mitanix.dimelosdk.Models;

import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.OneParamCallable;
import com.mitanix.dimelosdk.main.DataCacheManager;
import com.mitanix.dimelosdk.main.DataManager;
import com.mitanix.dimelosdk.main.Mitanix;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pages {
    private static class JSONField {
        private final static String ROOT = "messages";
        private final static String AVATAR = "avatar";
        private final static String BOT_AVATAR = "creatorAvatar";
        private final static String THREAD_IS_CLOSED = "threadClosed";
        private final static String IS_BOT = "bot";
    }

    /**
     * Capacity checked by both page-creation helpers: a page already holding 20 messages gets a
     * new neighbour before one more is added.
     */
    public static final int PAGE_MAX_SIZE = 20;

    final private DataCacheManager mDataCacheManager;
    final private DataManager mDataManager;
    final private ArrayList<Message> mMessages;
    final private ArrayList<RcThread> mThreads;
    private final List<Page> pages = new ArrayList<>();
    private final ArrayList<RecyclerView.AdapterDataObserver> mObserver = new ArrayList<>();
    /**
     * Page count read from the cache; it is also the index given to a page appended at the end,
     * and each page-creation helper increments it.
     */
    private int mPageCount;
    /**
     * Set through setWelcomeMessage; invalidateDataExceptWelcomeMessage puts this message back at
     * the head of mMessages.
     */
    private Message mWelcomeMessage;
    private int mWelcomeMessageIdx;
    /**
     * Date-header state carried across update calls. lastInsertedDate is only tested for null, and
     * lastMessageDate holds the previous message's date for the gap check; invalidateData resets
     * both.
     */
    private Long lastInsertedDate;
    private Long lastMessageDate;

    public Pages(DataManager dataManager, DataCacheManager cacheManager) {
        mDataCacheManager = cacheManager;
        mDataManager = dataManager;
        mMessages = new ArrayList<>();
        mThreads = new ArrayList<>();
        loadPrefs();
    }

    /**
     * Keeps pages sorted by index: an index lower than the first page's goes in front, any other
     * is appended, so loadPrefs' descending walk yields ascending order. Registering with
     * pagesObserver is what lets the page's changes reach mMessages.
     */
    private void addPage(int index) {
        Page page = new Page(mDataManager, mDataCacheManager, index);
        if (!pages.isEmpty() && pages.get(0).getPageIndex() > index) pages.add(0, page);
        else pages.add(page);
        page.registerForDataChanges(pagesObserver);
    }

    /**
     * Adds a page only when the last page plus newMessageCount exceeds PAGE_MAX_SIZE. For example,
     * a last page of 20 plus 1 gives 21 > 20, so an empty page indexed mPageCount is appended and
     * true is returned.
     */
    private boolean createNewPageAtTheEndIfNeeded(int newMessageCount) {
        if (pages.get(pages.size() - 1).size() + newMessageCount > PAGE_MAX_SIZE) {
            Page newPage = new Page(mDataManager, mDataCacheManager, mPageCount);
            pages.add(newPage);
            newPage.registerForDataChanges(pagesObserver);
            mPageCount++;
            return true;
        }
        return false;
    }

    /**
     * Room is made before the first page by shifting every loaded page's index up by one, so the
     * new page can take index 0.
     */
    private boolean createNewPageAtTheStartIfNeeded(int newMessageCount) {
        Page firstPage = pages.get(0);
        DimeLog.d("createNewPageAtTheStartIfNeeded: lastPage.size() + numberOfNewMessages: " + (firstPage.size() + newMessageCount) + " vs " + PAGE_MAX_SIZE);
        if (firstPage.size() + newMessageCount > PAGE_MAX_SIZE) {
            DimeLog.d("createNewPageAtTheStartIfNeeded: vs is true");
            for (Page page : pages) {
                page.setPageIndex(page.getPageIndex() + 1);
            }
            Page newPage = new Page(mDataManager, mDataCacheManager, 0);
            pages.add(0, newPage);
            newPage.registerForDataChanges(pagesObserver);
            mPageCount++;
            return true;
        } else {
            DimeLog.d("createNewPageAtTheStartIfNeeded: vs is false");
        }
        return false;
    }

    private Page getByIndex(int index) {
        for (Page p : pages) {
            if (p.getPageIndex() == index) {
                return p;
            }
        }
        return null;
    }

    /**
     * Searches from the last page back and returns null when no loaded page holds the uuid.
     */
    private Message getMessageByUuid(String uuid) {
        for (int i = pages.size() - 1; i > -1; i--) {
            Message message = pages.get(i).getByUuid(uuid);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /**
     * Picks a page from each non-empty page's first and last dates. With page A spanning 100–200
     * and page B spanning 300–400, the date 250 is below B's first date, so A is returned. The
     * date 350 falls inside B. The date 500 is claimed by no page and falls back to the last page.
     * A date equal to a page's first or last date is not matched inside that page; later pages or
     * the fallback decide it.
     */
    private Page getPageByDate(long date) {
        Page page;
        for (int i = 0; i < pages.size(); i++) {
            page = pages.get(i);
            if (page.getList().isEmpty()) continue;
            long firstDate = page.getList().get(0).date;
            long lastDate = page.getList().get(page.getList().size() - 1).date;
            if (date < firstDate) {
                if (i == 0) return page;
                return pages.get(i - 1);
            }
            if (date > firstDate && date < lastDate) return page;
        }
        return pages.get(pages.size() - 1);
    }

    private Page getPageByUuid(String uuid) {
        Page page;
        for (int i = pages.size() - 1; i > -1; i--) {
            page = pages.get(i);
            if (page.getByUuid(uuid) != null) {
                return page;
            }
        }
        return null;
    }

    /**
     * Loads the newest three pages, walking down from the highest index. Each loaded page with
     * unsynced messages widens the loop bound by one. For example, with a count of 5 and page 4
     * unsynced, pages 4, 3, 2 and 1 are loaded. The walk stops after index 0.
     */
    private void loadPrefs() {
        mPageCount = mDataCacheManager.loadMessagesPageCount();
        int unsavedPagesCount = 0;
        final int DEFAULT_PAGE_LOAD = 3;
        for (int i = mPageCount - 1; i > mPageCount - 1 - (DEFAULT_PAGE_LOAD + unsavedPagesCount); i--) {
            if (i > -1) {
                addPage(i);
                Page page = getByIndex(i);
                if (page != null && page.hasUnsyncMessage()) unsavedPagesCount++;
            } else break;
        }
    }

    /**
     * Adds the sizes of the loaded pages indexed below pageIndex; pages that are not loaded count
     * as 0. With page 3 holding 20 messages, local position 2 of page 4 maps to 22.
     */
    private int localToGlobalPosition(int localPosition, int pageIndex) {
        int globalPosition = 0;
        for (int i = 0; i < pageIndex; i++) {
            Page page = getByIndex(i);
            if (page != null) globalPosition += page.size();
        }
        return globalPosition + localPosition;
    }

    /**
     * Invokes the callback once per registered observer, in registration order.
     */
    private void notifyObservers(OneParamCallable<Void, RecyclerView.AdapterDataObserver> call) {
        if (!mObserver.isEmpty()) {
            for (RecyclerView.AdapterDataObserver observer : mObserver) {
                call.call(observer);
            }
        }
    }

    private void notifyObserversOnChanged() {
        notifyObservers(new OneParamCallable<Void, RecyclerView.AdapterDataObserver>() {
            @Override
            public Void call(RecyclerView.AdapterDataObserver observer) {
                observer.onChanged();
                return null;
            }
        });
    }

    private void notifyObserversOnItemRangeChanged(final int positionStart, final int itemCount) {
        notifyObservers(new OneParamCallable<Void, RecyclerView.AdapterDataObserver>() {
            @Override
            public Void call(RecyclerView.AdapterDataObserver observer) {
                observer.onItemRangeChanged(positionStart, itemCount);
                return null;
            }
        });
    }

    private void notifyObserversOnItemRangeInserted(final int positionStart, final int itemCount) {
        notifyObservers(new OneParamCallable<Void, RecyclerView.AdapterDataObserver>() {
            @Override
            public Void call(RecyclerView.AdapterDataObserver observer) {
                observer.onItemRangeInserted(positionStart, itemCount);
                return null;
            }
        });
    }

    private void notifyObserversOnItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount) {
        notifyObservers(new OneParamCallable<Void, RecyclerView.AdapterDataObserver>() {
            @Override
            public Void call(RecyclerView.AdapterDataObserver observer) {
                observer.onItemRangeMoved(fromPosition, toPosition, itemCount);
                return null;
            }
        });
    }

    private void notifyObserversOnItemRangeRemoved(final int positionStart, final int itemCount) {
        notifyObservers(new OneParamCallable<Void, RecyclerView.AdapterDataObserver>() {
            @Override
            public Void call(RecyclerView.AdapterDataObserver observer) {
                observer.onItemRangeRemoved(positionStart, itemCount);
                return null;
            }
        });
    }

    @SuppressWarnings("UnusedReturnValue")
    private boolean takeCareOfOverflowIfAny() {
        ArrayList<Message> overflow = null;
        boolean overflowed = false;
        for (Page p : pages) {
            if (overflow != null) p.getList().addAll(0, overflow);
            if (p.size() > PAGE_MAX_SIZE) {
                overflow = p.getOverflowingMessages();
                overflowed = true;
            }
        }
        return overflowed;
    }

    /**
     * Detaches pagesObserver from every page, so that pages about to be discarded no longer edit
     * mMessages or notify observers.
     */
    private void unRegisterForPagesChanges() {
        for (Page page : pages) {
            page.unRegisterForDataChanges(pagesObserver);
        }
    }

    /**
     * Returns null for an empty array. Otherwise it returns the kept messages in reverse array
     * order, since the array is read from its last element.
     */
    private List<Message> update(JSONArray ar, JSONObject jAvatar, JSONObject jBotAvatar, boolean hasAvatar, boolean threadIsClosed, boolean isBot, boolean isFromService) throws JSONException {
        int n = ar.length();
        if (n == 0) return null;
        final List<Page> changedPages = new LinkedList<>();
        final List<Message> newMessages = new ArrayList<>(n);
        JSONObject object;
        Message message;
        for (int i = n - 1; i > -1; --i) {
            object = ar.getJSONObject(i);
            message = new Message(object, jAvatar, jBotAvatar);
            message.hasAvatar = hasAvatar;
            message.threadIsClosed = threadIsClosed;
            message.isBot = isBot;
            // messages less than 5 minutes apart share the same date header
            if (lastInsertedDate != null) {
                // The gap is measured from the previous message, not from the header's date. After
                // a message at 1000, one at 1250 hides its header; one at 1400 shows it and
                // becomes lastInsertedDate.
                if (message.date - lastMessageDate <= 300L) {
                    message.showDateTextViewInChat = false;
                } else {
                    message.showDateTextViewInChat = true;
                    lastInsertedDate = message.date;
                }
            } else {
                message.showDateTextViewInChat = true;
                lastInsertedDate = message.date;
            }
            lastMessageDate = message.date;
            // When threads are enabled, only messages of the current thread are kept; with threads
            // disabled, every message is kept.
            if (!Mitanix.getInstance().isThreadsEnabled() || Mitanix.getInstance().isThreadsEnabled() && message.threadUuid.equals(Mitanix.getInstance().getThreadUuid())) {
                newMessages.add(message);
            }
        }
        Page page;
        Message prevMessage = null;
        // A uuid already held is updated in place. If its page rejects the update, the message is
        // removed and re-inserted by date, possibly into another page. New uuids go straight to
        // insertMessage. prevMessage is the message handled just before and is passed on to the
        // page.
        for (Message newMessage : newMessages) {
            if (getMessageByUuid(newMessage.uuid) != null) {
                page = getPageByUuid(newMessage.uuid);
                if (page != null) {
                    if (!page.updateMessage(newMessage, prevMessage, false)) {
                        page.remove(newMessage);
                        changedPages.add(page); //make sure in case the messages get reinserted into another page than the original one, the original one get changed.
                        page = insertMessage(newMessage, prevMessage);
                    }
                    if (!changedPages.contains(page)) changedPages.add(page);
                }
            } else {
                page = insertMessage(newMessage, prevMessage);
                changedPages.add(page);
            }
            prevMessage = newMessage;
        }
        return newMessages;
    }

    /**
     * Appends to the last page, first adding a new page if the last one is full; the message's
     * date is not checked.
     */
    public void add(Message m) {
        createNewPageAtTheEndIfNeeded(1);
        pages.get(pages.size() - 1).add(m);
    }

    /**
     * Returns false without changes when the uuid is already loaded. Otherwise the message goes
     * through its pref JSON into update with no avatar objects, so it gets the same date-header
     * and thread handling as server messages. True is returned even if that JSON step throws.
     */
    public boolean addFromNotification(Message m) {
        if (getMessageByUuid(m.uuid) != null) return false;

        try {
            JSONArray msgs = new JSONArray();
            msgs.put(m.toJSONForPref());
            update(msgs, null, null, m.hasAvatar, m.threadIsClosed, m.isBot, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Requires a non-empty first page; otherwise get(0) throws IndexOutOfBoundsException.
     */
    public Message getFirstMessage() {
        return pages.get(0).getList().get(0);
    }

    public String getLastAgentName(String threadUuid) {
        // Scans mMessages from its end for the first non-user message of that thread whose thread
        // is not closed; returns "" when none matches.
        for (int i = mMessages.size() - 1; i >= 0; i--) {
            Message msg = this.mMessages.get(i);
            if (msg.threadUuid.equals(threadUuid)) {
                if (!msg.isSenderUser() && !msg.threadIsClosed) {
                    return msg.userName;
                }
            }
        }
        return "";
    }

    /**
     * @return Reference to array of messages
     */
    public ArrayList<Message> getMessages() {
        return mMessages;
    }

    public ArrayList<RcThread> getThreads() {
        return mThreads;
    }

    public int getUnreadMessageCount() {
        int count = 0;
        // Counts only loaded pages.
        for (Page page : pages) {
            count += page.getUnreadMessageCount();
        }
        return count;
    }

    public ArrayList<Message> getUnreadMessages(String threadUuid) {
        final ArrayList<Message> messages = new ArrayList<>();
        for (Page page : pages) {
            page.getUnreadMessages(threadUuid, messages);
        }
        return messages;
    }

    /**
     * Collects unsynced messages from the loaded pages only, in page order.
     */
    public List<Message> getUnsyncMessages() {
        LinkedList<Message> unsync = new LinkedList<>();
        for (Page page : pages) {
            page.getUnsyncMessages(unsync);
        }
        return unsync;
    }

    public Message getWelcomeMessage() {
        return mWelcomeMessage;
    }

    public int getWelcomeMessageIdx() {
        return mWelcomeMessageIdx;
    }

    /**
     * For a message of another thread while threads are enabled, nothing is inserted, but the page
     * chosen by date is still returned.
     */
    Page insertMessage(Message m, Message prevM) {
        Page page = getPageByDate(m.date);

        if (Mitanix.getInstance().isThreadsEnabled() && !m.threadUuid.equals(Mitanix.getInstance().getThreadUuid())) {
            return page;
        }

        // A message older than everything on page 0 belongs before it. If page 0 is full, a new
        // page 0 is created and used instead.
        if (page.getPageIndex() == 0 && !page.getList().isEmpty() && m.date < page.getList().get(0).date) {
            if (createNewPageAtTheStartIfNeeded(1)) {
                page = pages.get(0);
            }
        }

        // Once the last page is full, an empty page is appended after it, and a message dated
        // after the full page's last one goes there.
        if (page == pages.get(pages.size() - 1) && createNewPageAtTheEndIfNeeded(1) && m.date >= page.getList().getLast().date)
            page = pages.get(pages.size() - 1);

        page.updateMessage(m, prevM, false);
        return page;
    }

    public void invalidateData() {
        // Observers are detached first so the discarded pages cannot alter mMessages. Pages are
        // then reloaded from the cache, and observers are told the whole data set changed.
        unRegisterForPagesChanges();
        pages.clear();
        mMessages.clear();
        loadPrefs();
        notifyObserversOnChanged();
        lastInsertedDate = null;
        lastMessageDate = null;
    }

    public void invalidateDataExceptWelcomeMessage(String threadUuid) {
        unRegisterForPagesChanges();
        pages.clear();
        mMessages.clear();
        // keep the welcome message, creating it from the source info if needed
        if (mWelcomeMessage == null && mDataManager.getSourceInfo().getWelcomeMessage() != null && !getThreads().isEmpty()) {
            mWelcomeMessage = new Message(threadUuid, false, mDataManager.getSourceInfo().getWelcomeMessage(), null, null, null, Message.SYSTEM);

        }
        if (mWelcomeMessage != null) mMessages.add(mWelcomeMessage);
        loadPrefs();
        notifyObserversOnChanged();
    }

    public boolean isEmpty() {
        return mMessages.isEmpty();
    }

    public boolean loadPreviousMessagePage() {
        // Loads the page just below the first loaded one and puts it in front; returns false once
        // page 0 is loaded.
        int pageIndex = pages.get(0).getPageIndex() - 1;
        if (pageIndex < 0) return false;
        addPage(pageIndex);
        return true;
    }

    /**
     * Only sets isRead on each message; no observer notification is sent here.
     */
    public void markAsRead(ArrayList<Message> messages) {
        ListIterator<Message> iterator = messages.listIterator();
        Message m;

        while (iterator.hasNext()) {
            m = iterator.next();
            m.isRead = true;
        }
    }

    public void registerForDataChanges(RecyclerView.AdapterDataObserver observer) {
        mObserver.add(observer);
        // An observer registered after messages exist gets an immediate onChanged, so it can draw
        // the current list.
        if (!mMessages.isEmpty()) observer.onChanged();
    }

    public void remove(Message m) {
        for (Page page : pages) {
            if (page.remove(m)) break;
        }
    }

    public void setWelcomeMessage(Message m, int position) {
        mWelcomeMessage = m;
        mWelcomeMessageIdx = position;
    }

    public void unRegisterForDataChanges(RecyclerView.AdapterDataObserver observer) {
        // Removes only the first entry identical to observer. The break also ends the for-each
        // loop right after the removal, which its iterator needs in order not to throw
        // ConcurrentModificationException.
        for (RecyclerView.AdapterDataObserver o : mObserver) {
            if (o == observer) {
                mObserver.remove(o);
                break;
            }
        }
    }

    /**
     * Each handler maps the page index and local position to a global position, edits mMessages to
     * match, then forwards the event to the observers.
     */
    private final Page.PageDataObserver pagesObserver = new Page.PageDataObserver() {
        @Override
        public void onItemRangeChanged(List<Message> messages, int index, int positionStart) {
            int pos = localToGlobalPosition(positionStart, index);
            Message newMessage;

            // Replaces an entry only when that slot holds the same uuid and differs in content.
            // Slots past the end of mMessages are skipped, but observers still receive the whole
            // range.
            for (int i = 0; i < messages.size(); i++) {
                newMessage = messages.get(i);
                int size = mMessages.size();
                int loc = pos + i;
                if (size > loc) {

                    if (mMessages.get(loc).uuid.equals(newMessage.uuid)) {
                        if (!mMessages.get(loc).isEquals(newMessage)) mMessages.set(loc, newMessage);
                    }
                }
            }
            notifyObserversOnItemRangeChanged(pos, messages.size());
        }

        @Override
        public void onItemRangeInserted(List<Message> messages, int index, int positionStart) {
            int pos = localToGlobalPosition(positionStart, index);
            mMessages.addAll(pos, messages);
            notifyObserversOnItemRangeInserted(pos, messages.size());
        }

        @Override
        public void onItemRangeMoved(List<Message> messages, int index, int fromPosition, int toPosition) {
            // Both positions are mapped within the same page, and only messages.get(0) is moved.
            int globalIndex = localToGlobalPosition(fromPosition, index);
            int globalTargetIndex = localToGlobalPosition(toPosition, index);
            mMessages.remove(globalIndex);
            mMessages.add(globalTargetIndex, messages.get(0));
            notifyObserversOnItemRangeMoved(globalIndex, globalTargetIndex, messages.size());
        }

        @Override
        public void onItemRangeRemoved(List<Message> messages, int index, int positionStart) {
            int pos = localToGlobalPosition(positionStart, index);
            // Removes the single entry at pos.
            mMessages.remove(pos);
            notifyObserversOnItemRangeRemoved(pos, messages.size());
        }
    };


    /**
     * Collects unread messages from all loaded pages, regardless of thread.
     */
    public ArrayList<Message> getUnreadMessages() {
        ArrayList<Message> messages = new ArrayList<>();
        for (Page page : pages) {
            page.getUnreadMessages(messages);
        }
        return messages;
    }

    /**
     * The "messages" array is required: a missing one throws JSONException, which is caught, and
     * null is returned. An empty array also yields null. The avatar, creatorAvatar, bot and
     * threadClosed fields are optional, and hasAvatar is true only when an avatar object is
     * present.
     */
    public List<Message> update(JSONObject jObject) {
        JSONArray messages;
        try {
            messages = jObject.getJSONArray(JSONField.ROOT);
            JSONObject jAvatar = jObject.optJSONObject(JSONField.AVATAR);
            JSONObject jBotAvatar = jObject.optJSONObject(JSONField.BOT_AVATAR);
            boolean isBot = jObject.optBoolean(JSONField.IS_BOT);
            boolean hasAvatar = jAvatar != null;
            boolean threadIsClosed = false;
            if (jObject.has(JSONField.THREAD_IS_CLOSED))
                threadIsClosed = jObject.optBoolean(JSONField.THREAD_IS_CLOSED);
            return update(messages, jAvatar, jBotAvatar, hasAvatar, threadIsClosed, isBot, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
