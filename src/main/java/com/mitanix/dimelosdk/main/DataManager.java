package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.graphics.Bitmap;

import com.mitanix.dimelosdk.Models.Attachment;
import com.mitanix.dimelosdk.Models.Location;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.Models.Pages;
import com.mitanix.dimelosdk.Models.RCStructuredMessage;
import com.mitanix.dimelosdk.Models.RcThread;
import com.mitanix.dimelosdk.Models.SourceInfo;
import com.mitanix.dimelosdk.Models.UserDatas;
import com.mitanix.dimelosdk.helpers.AttachmentData;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.main.MitanixConnection.MitanixError;
import com.mitanix.dimelosdk.utilities.DMXUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordinates the connection with the cached pages, user data and source info. Each request
 * forwards the connection's progress events to a view callback and updates the local state on
 * success.
 */
public class DataManager {
    private final DataCacheManager mDataCacheManager;
    private final MitanixConnection mConnection;
    private final Pages mPages;
    private final UserDatas mUserDatas;
    private final SourceInfo mSourceInfo;
    /**
     * Set once any messages refresh succeeds, even with an empty result. Every invalidate method
     * resets it.
     */
    private Boolean mHasFetchedMessages = false;
    private boolean isRequestingStatus = false;

    /**
     * 0 means no refresh point yet. It is used as the since date for newest and unsynced
     * refreshes. Every invalidate method resets it.
     */
    private long lastRefreshMessageDate;

    DataManager(Context context, Mitanix.MitanixInternal mitanixInternal) {
        this.mConnection = mitanixInternal.connection;
        mDataCacheManager = new DataCacheManager(context);
        mPages = new Pages(this, mDataCacheManager);
        mUserDatas = new UserDatas(mDataCacheManager);
        mSourceInfo = new SourceInfo(mDataCacheManager);
    }

    public String addMessage(Location location, final String threadUuid, final AddMessageViewUpdaterCallback<Void> viewUpdaterCallback) {
        // Returns the uuid of the new message, which is already added to the pages and sent.
        return addMessage(null, null, null, null, null, location, threadUuid, viewUpdaterCallback, false, null).uuid;
    }

    public void deleteMessageFromChat(final DeleteMessageViewUpdaterCallback viewUpdater, final Message message) {
        mConnection.deleteMessage(new MitanixConnection.ConnectionCallback<JSONObject>() {
            @Override
            public void onPostExecuteError(MitanixError error) {
                viewUpdater.onError(message, error);
            }

            @Override
            public void onPreExecute() {
                viewUpdater.onPreExecute();
            }

            @Override
            public void onTaskStartWaiting() {
                viewUpdater.onTaskStartWaiting();
            }

            @Override
            public void onPostExecute(JSONObject result) {
                viewUpdater.onSuccess(result);
            }
        }, message.uuid);
    }

    public void feedbackMessageFromChat(final FeedbackMessageViewUpdaterCallback viewUpdater, final Message message, final MitanixConnection.MessageFeedback feedback, final String feedbackMessage) {
        mConnection.sendFeedbackMessage(new MitanixConnection.ConnectionCallback<JSONObject>() {
            @Override
            public void onPostExecuteError(MitanixError error) {
                viewUpdater.onError(message, error);
            }

            @Override
            public void onPreExecute() {
                viewUpdater.onPreExecute();
            }

            @Override
            public void onTaskStartWaiting() {
                viewUpdater.onTaskStartWaiting();
            }

            @Override
            public void onPostExecute(JSONObject result) {
                viewUpdater.onSuccess(result);
            }
        }, message.uuid, feedback, feedbackMessage);
    }

    public void getAttachmentData(String url, final AttachmentViewUpdaterCallback attachmentViewUpdaterCallback) {
        mConnection.getAttachmentData(url, new MitanixConnection.ImageDownloadCallback<ImageData>() {
            @Override
            public void onPostExecuteError(MitanixError error) {
                attachmentViewUpdaterCallback.onError(error);
            }

            @Override
            public void onPreExecute() {
                attachmentViewUpdaterCallback.onPreExecute();
            }

            @Override
            public void onStartWaiting() {
                attachmentViewUpdaterCallback.onTaskStartWaiting();
            }

            @Override
            public void onPostExecute(ImageData imageData, boolean isLocalImage) {
                attachmentViewUpdaterCallback.onSuccess(imageData, isLocalImage);
            }
        });
    }

    public void getAttachmentPreview(final Message message, final Attachment attachment, Context context, final AttachmentViewUpdaterCallback attachmentViewUpdaterCallback) {
        // With no context the local thumbnail cannot be read, so the preview is always downloaded.
        if (context != null) {
            Bitmap thumbnail = attachment.getLocalThumbnailBitmap(context);
            if (thumbnail != null) {
                // The local thumbnail is returned at once. When the message is synced but the
                // attachment is not, a server preview is fetched in the background to replace the
                // local one and mark the attachment synced. The view is not told about this second
                // fetch.
                if (message.syncedWithServer && !attachment.syncedWithServer) {
                    mConnection.getAttachmentPreview(attachment, new MitanixConnection.ImageDownloadCallback<ImageData>() {
                        @Override
                        public void onPostExecuteError(MitanixError error) {

                        }

                        @Override
                        public void onPreExecute() {

                        }

                        @Override
                        public void onStartWaiting() {

                        }

                        @Override
                        public void onPostExecute(ImageData result, boolean isLocalImage) {
                            attachment.setLocalThumbnailBitmap(result.bitmap);
                            attachment.syncedWithServer = true;
                        }
                    });
                }
                attachmentViewUpdaterCallback.onSuccess(new ImageData(thumbnail, null), true);
                return;
            }
        }

        mConnection.getAttachmentPreview(attachment, new MitanixConnection.ImageDownloadCallback<ImageData>() {
            @Override
            public void onPostExecuteError(MitanixError error) {
                attachmentViewUpdaterCallback.onError(error);
            }

            @Override
            public void onPreExecute() {
                attachmentViewUpdaterCallback.onPreExecute();
            }

            @Override
            public void onStartWaiting() {
                attachmentViewUpdaterCallback.onTaskStartWaiting();
            }

            @Override
            public void onPostExecute(ImageData result, boolean isLocalImage) {
                attachment.setLocalThumbnailBitmap(result.bitmap);

                // false tells the view this image came from the network, unlike the true passed
                // for a local thumbnail above.
                attachmentViewUpdaterCallback.onSuccess(result, false);
            }
        });
    }

    public String getDeviceToken() {
        return mDataCacheManager.loadDeviceToken();
    }

    public String getLastAgentName(String threadUuid) {
        return mPages.getLastAgentName(threadUuid);
    }

    public Pages getMessages() {
        return mPages;
    }

    public ArrayList<Message> getMessagesList() {
        return mPages.getMessages();
    }

    public SourceInfo getSourceInfo() {
        return mSourceInfo;
    }

    /**
     * Only the result and error events reach the caller. The start and waiting events are dropped.
     */
    void getStaticMaps(String attachmentStaticMapsUrl, final MitanixConnection.ImageDownloadCallback<ImageData> viewUpdater) {
        mConnection.getStaticMaps(attachmentStaticMapsUrl, new MitanixConnection.ImageDownloadCallback<ImageData>() {
            @Override
            public void onPostExecuteError(MitanixError error) {
                viewUpdater.onPostExecuteError(error);
            }

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onStartWaiting() {

            }

            @Override
            public void onPostExecute(ImageData result, boolean isLocalImage) {
                viewUpdater.onPostExecute(result, isLocalImage);
            }
        });

    }

    /**
     * Linear scan that returns the first thread with a matching uuid, or null when none matches.
     */
    public RcThread getThreadByUuid(String threadUuid, List<RcThread> list) {
        for (RcThread thread : list) {
            if (thread.uuid.equals(threadUuid)) {
                return thread;
            }
        }
        return null;
    }

    public ArrayList<RcThread> getThreadsList() {
        return mPages.getThreads();
    }

    public UserDatas getUserDatas() {
        return mUserDatas;
    }

    public Boolean hasFetchedMessages(){
        return mHasFetchedMessages;
    }

    /**
     * Full reset, including the preferences file and the source info.
     */
    public void invalidateCacheFile() {
        mDataCacheManager.updatePrefFile();
        mConnection.invalidateData();
        mPages.invalidateData();
        mUserDatas.invalidateData();
        mSourceInfo.invalidateData();
        mHasFetchedMessages = false;
        lastRefreshMessageDate = 0;
    }

    /**
     * Keeps the source info and leaves the preferences file alone.
     */
    public void invalidateCacheFileExceptLocalDraftAndSourceInfo() {
        mConnection.invalidateData();
        mPages.invalidateData();
        mUserDatas.invalidateData();
        mHasFetchedMessages = false;
        lastRefreshMessageDate = 0;
    }

    /**
     * Keeps the welcome thread's messages in the pages, as well as the preferences file and the
     * source info.
     */
    public void invalidateCacheFileExceptLocalDraftAndWelcomeMessage(String welcomeThreadUuid) {
        mConnection.invalidateData();
        mPages.invalidateDataExceptWelcomeMessage(welcomeThreadUuid);
        mUserDatas.invalidateData();
        mHasFetchedMessages = false;
        lastRefreshMessageDate = 0;
    }

    public void loadThreads(final ThreadViewUpdaterCallback viewUpdater) {
        mConnection.loadThreads(new MitanixConnection.ConnectionCallback<JSONObject>() {
            @Override
            public void onPostExecuteError(MitanixError error) {
                viewUpdater.onError(error);
            }

            @Override
            public void onPreExecute() {
                viewUpdater.onPreExecute();
            }

            @Override
            public void onTaskStartWaiting() {
                viewUpdater.onStartWaiting();
            }

            @Override
            public void onPostExecute(JSONObject result) {

                try {

                    ArrayList<RcThread> threads = new ArrayList<RcThread>();
                    for (int i = 0; i < result.getJSONArray("threads").length(); i++) {
                        threads.add(new RcThread(result.getJSONArray("threads").getJSONObject(i)));
                    }
                    viewUpdater.onSuccess(threads);

                } catch (JSONException e) {
                }
            }
        });
    }

    public void markMessagesAsRead(final String threadUuid, final ViewUpdaterCallback<Boolean> viewUpdater) {
        final ArrayList<Message> messages = mPages.getUnreadMessages(threadUuid);
        // When nothing is unread, no request is sent and the view gets false. true means the
        // server accepted the read marks.
        if (messages.isEmpty()) {
            viewUpdater.onSuccess(false);
            return;
        }

        mConnection.markReadMessages(messages, new MitanixConnection.ConnectionCallback<JSONObject>() {
            @Override
            public void onPostExecuteError(MitanixError error) {
                viewUpdater.onError(error);
            }

            @Override
            public void onPreExecute() {
                viewUpdater.onPreExecute();
            }

            @Override
            public void onTaskStartWaiting() {
                viewUpdater.onStartWaiting();
            }

            @Override
            public void onPostExecute(JSONObject result) {
                // Messages are marked read locally only after the server accepts the request.
                mPages.markAsRead(messages);
                getUserDatas().updateNumberMessageUnread(result, Mitanix.getInstance().getUnreadCountChangeCallback());
                viewUpdater.onSuccess(true);
            }
        });
    }

    public void refreshMessages(int limit, final long initialSinceDate, final long initialUntilDate, final String threadUuid, final MessageViewUpdaterCallback viewUpdater) {
        mConnection.getMessages(limit, initialSinceDate, initialUntilDate, threadUuid, new MitanixConnection.ConnectionCallback<JSONObject>() {
            @Override
            public void onPostExecuteError(MitanixError error) {
                viewUpdater.onError(error);
            }

            @Override
            public void onPreExecute() {
                viewUpdater.onPreExecute();
            }

            @Override
            public void onTaskStartWaiting() {
                viewUpdater.onStartWaiting();
            }

            @Override
            public void onPostExecute(JSONObject result) {
                // The unread count is updated from the raw response before the pages are updated
                // from it.
                getUserDatas().updateNumberMessageUnread(result, Mitanix.getInstance().getUnreadCountChangeCallback());
                List<Message> messagesList = mPages.update(result);

                boolean disableTextInput = false;
                boolean threadClosed = false;
                boolean isABot = false;
                boolean moreMessages = false;

                try {
                    // A missing moreMessages field means no further pages.
                    if (result.has(JSONField.MORE_MESSAGES) && result.getBoolean(JSONField.MORE_MESSAGES)) {
                        moreMessages = true;
                    }
                    // The thread flags are read only when threads are enabled and a thread is
                    // given. Otherwise they stay false.
                    if (Mitanix.getInstance().isThreadsEnabled() && threadUuid != null) {
                        threadClosed = result.optBoolean(JSONField.THREAD_CLOSED);
                        disableTextInput = result.optBoolean(JSONField.DISABLE_TEXT_INPUT);
                        isABot = result.optBoolean(JSONField.IS_BOT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                if (messagesList != null && messagesList.size() > 0) {
                    // Only the first page or a final page (no more messages after it) moves the
                    // refresh point, and it moves to the date of the last message in the returned
                    // list. When a first fetch returns 20 of 50 messages, the point is taken from
                    // that page. Later pages that say more messages follow leave it unchanged, so
                    // requestNewestMessages keeps asking from the same point. Older pages (asked
                    // with an until date) never move it.
                    if (initialUntilDate == 0 && (!moreMessages || lastRefreshMessageDate == 0)) {
                        lastRefreshMessageDate = messagesList.get(messagesList.size() - 1).date;
                    }
                }

                mHasFetchedMessages = true;

                viewUpdater.onSuccess(messagesList, initialSinceDate, initialUntilDate, moreMessages, threadClosed, disableTextInput, isABot);
            }

            // Response keys read after a messages refresh.
            class JSONField {

                static final String MORE_MESSAGES = "moreMessages";
                static final String THREAD_CLOSED = "threadClosed";
                static final String DISABLE_TEXT_INPUT = "disable_text_input";
                private static final String IS_BOT = "bot";
            }
        });
    }

    public void requestMessages(int limit, String rcThreadUuid, final MessageViewUpdaterCallback viewUpdater) {
        // Since and until of 0 ask for the latest page.
        refreshMessages(limit, 0, 0, rcThreadUuid, viewUpdater);
    }

    public void requestNewestMessages(final int limit, final String rcThreadUuid, final MessageViewUpdaterCallback viewUpdater) {
        if (mPages.isEmpty()) {
            requestMessages(limit, rcThreadUuid, viewUpdater);
            return;
        }

        // Fetches messages after the refresh point. When the pages are empty, a plain request is
        // made instead.
        refreshMessages(limit, lastRefreshMessageDate, 0, rcThreadUuid, viewUpdater);
    }

    public void requestOldestMessages(int limit, final String rcThreadUuid, final MessageViewUpdaterCallback viewUpdater) {
        if (mPages.isEmpty()) {
            requestMessages(limit, rcThreadUuid, viewUpdater);
            return;
        }

        // Fetches messages older than the first cached one.
        refreshMessages(limit, 0, mPages.getFirstMessage().date, rcThreadUuid, viewUpdater);
    }

    public void requestStatus(final ViewUpdaterCallback<Integer> viewUpdater) {
        mConnection.getStatus(new MitanixConnection.ConnectionCallback<JSONObject>() {
            @Override
            public void onPostExecuteError(MitanixError error) {
                viewUpdater.onError(error);
            }

            @Override
            public void onPreExecute() {
                viewUpdater.onPreExecute();
            }

            @Override
            public void onTaskStartWaiting() {
                viewUpdater.onStartWaiting();
            }

            @Override
            public void onPostExecute(JSONObject result) {
                getUserDatas().updateNumberMessageUnread(result, Mitanix.getInstance().getUnreadCountChangeCallback());
                // Reports the count held in user data after it is updated from this response.
                viewUpdater.onSuccess(mUserDatas.getNumberMessageUnread());
            }
        });
    }

    void sendMessage(final Message message, final AddMessageViewUpdaterCallback<Void> viewUpdater) {
        mConnection.sendMessages(message, new MitanixConnection.ConnectionCallback<JSONObject>() {
            @Override
            public void onPreExecute() {
                viewUpdater.onPreExecute();
            }

            @Override
            public void onPostExecuteError(MitanixError error) {
                // The failed message is flagged and added to the pages before the view hears of
                // the error, so the view can read its state from there.
                message.isErrored = true;
                getMessages().add(message);

                viewUpdater.onError(message, error);
            }

            @Override
            public void onTaskStartWaiting() {
                viewUpdater.onTaskStartWaiting();
            }

            @Override
            public void onPostExecute(JSONObject result) {
                // A missing "active" field counts as active. Only an explicit false sets the
                // shared flag that makes takeCareOfMessagesWaitingForSync return at once.
                boolean sourceIsActive = result.optBoolean("active", true);
                if (!sourceIsActive) {
                    // The message is flagged as errored and added back to the pages, yet the view
                    // still gets onSuccess below.
                    MitanixConnection.sourceIsActive = false;
                    message.isErrored = true;
                    getMessages().add(message);

                }
                getUserDatas().updateNumberMessageUnread(result, Mitanix.getInstance().getUnreadCountChangeCallback());
                viewUpdater.onSuccess(null);
            }
        });
    }

    void sendMessageAfterRegistrationIfNeeded(final Message message, final AddMessageViewUpdaterCallback<Void> viewUpdater) {
        // Register state 0 means registration comes first. If registration fails, the message is
        // not sent and viewUpdater is never called.
        if (mConnection.getRegisterState() == 0) {
            mConnection.registerApp(new MitanixConnection.ConnectionCallback<JSONObject>() {
                @Override
                public void onPostExecuteError(MitanixError error) {
                }

                @Override
                public void onPreExecute() {
                }

                @Override
                public void onTaskStartWaiting() {
                }

                @Override
                public void onPostExecute(JSONObject result) {
                    sendMessage(message, viewUpdater);
                }
            });
        } else {
            sendMessage(message, viewUpdater);
        }
    }

    public void sendUnsyncedMessage(final Message message) {
        sendMessageAfterRegistrationIfNeeded(message, new AddMessageViewUpdaterCallback<Void>() {

            @Override
            public void onError(Message failedMessage, MitanixError error) {
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onTaskStartWaiting() {
            }

            @Override
            public void onSuccess(Void result) {
                // threadUuid is null here, so the thread flags in the result are always false.
                refreshMessages(10, lastRefreshMessageDate, 0, null, new MessageViewUpdaterCallback() {
                    @Override
                    public void onError(MitanixError error) {
                    }

                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onStartWaiting() {
                    }

                    @Override
                    public void onSuccess(List<Message> managedList, long initialSinceDate, long initialUntilDate, boolean moreMessages, boolean terminated, boolean disableTextInput, boolean isBot) {
                        // This refresh's result is not used. Only the first date label is shown
                        // again after it.
                        DMXUtils.showFirstDateTextViewInChat(DataManager.this);
                    }
                });
            }
        });
    }

    /**
     * Sends unsynced messages one at a time, always the first in the list, and calls itself again
     * after each attempt. It stops when the list is empty, the source is marked inactive, the
     * device is reported offline, or a send fails other than by a timeout.
     */
    void takeCareOfMessagesWaitingForSync(final String threadUuid) {
        if (!MitanixConnection.sourceIsActive) {
            return;
        }
        final List<Message> messagesList = this.mPages.getUnsyncMessages();

        if (!messagesList.isEmpty()) {
            mConnection.refreshIsDeviceConnected();
            if (mConnection.isDeviceConnected()) {
                sendMessage(messagesList.get(0), new AddMessageViewUpdaterCallback<Void>() {
                    @Override
                    public void onPreExecute() {
                    }


                    @Override
                    public void onTaskStartWaiting() {
                    }

                    @Override
                    public void onError(Message message, MitanixError error) {
                        // Only a timed-out send, which already waited through its retry policy, is
                        // tried again, and the next call picks up the first unsynced message
                        // again. Any other error ends the loop; the message stays errored with its
                        // retry, and the next chat created starts the loop again.
                        if (error.statusCode == MitanixError.TIMEOUT_ERROR) {
                            takeCareOfMessagesWaitingForSync(threadUuid);
                        }
                    }

                    @Override
                    public void onSuccess(Void result) {
                        // The refresh runs before the next send, and the loop goes on whether the
                        // refresh succeeds or fails.
                        refreshMessages(10, lastRefreshMessageDate, 0, threadUuid, new MessageViewUpdaterCallback() {
                            @Override
                            public void onPreExecute() {
                            }

                            @Override
                            public void onStartWaiting() {
                            }

                            @Override
                            public void onError(MitanixError error) {
                                takeCareOfMessagesWaitingForSync(threadUuid);
                            }

                            @Override
                            public void onSuccess(List<Message> managedList, long initialSinceDate, long initialUntilDate, boolean moreMessages, boolean terminated, boolean disableTextInput, boolean isBot) {
                                takeCareOfMessagesWaitingForSync(threadUuid);
                            }
                        });
                    }
                });
            }
        }
    }

    public interface AddMessageViewUpdaterCallback<T> {
        void onError(Message message, MitanixError error);

        void onPreExecute();

        void onSuccess(T result);

        void onTaskStartWaiting();
    }

    public interface MessageViewUpdaterCallback {
        void onError(MitanixError error);

        void onPreExecute();

        void onStartWaiting();

        void onSuccess(List<Message> managedList, long initialSinceDate, long initialUntilDate, boolean moreMessages, boolean terminated, boolean disableTextInput, boolean isBot);
    }

    public interface DeleteMessageViewUpdaterCallback<T> {
        void onError(Message message, MitanixError error);

        void onPreExecute();

        void onSuccess(T result);

        void onTaskStartWaiting();
    }

    public interface FeedbackMessageViewUpdaterCallback<T> {
        void onError(Message message, MitanixError error);

        void onPreExecute();

        void onSuccess(T result);

        void onTaskStartWaiting();
    }

    public interface ThreadViewUpdaterCallback {
        void onError(MitanixError error);

        void onPreExecute();

        void onStartWaiting();

        void onSuccess(List<RcThread> result);
    }


    public interface AttachmentViewUpdaterCallback {
        void onError(MitanixError error);

        void onPreExecute();

        void onSuccess(ImageData result, boolean isLocalImage);

        void onTaskStartWaiting();
    }

    public interface ViewUpdaterCallback<T> {
        void onError(MitanixError error);

        void onPreExecute();

        void onStartWaiting();

        void onSuccess(T result);
    }

    public String addMessage(String text, boolean threadIsClosed, String threadUuid, final AddMessageViewUpdaterCallback<Void> viewUpdaterCallback) {
        // Returns the uuid of the new message, which is already added to the pages and sent.
        return addMessage(text, null, null, null, threadUuid, threadIsClosed, viewUpdaterCallback).uuid;
    }

    private Message addMessage(String text, AttachmentData attachmentData, String attachmentName, Location location, String threadUuid, boolean threadIsClosed, final AddMessageViewUpdaterCallback<Void> viewUpdaterCallback) {
        // The message is added to the pages before it is sent, so it is present while the request
        // runs.
        Message newMessage = new Message(threadUuid, threadIsClosed, text, attachmentData, attachmentName, location, null);
        getMessages().add(newMessage);
        sendMessage(newMessage, viewUpdaterCallback);
        return newMessage;
    }

    /**
     * Same as the overload above, but without a view. On failure the messages stay unread locally.
     */
    public void markMessagesAsRead(final String threadUuid) {
        final ArrayList<Message> messages = mPages.getUnreadMessages(threadUuid);
        if (messages.isEmpty()) {
            return;
        }

        mConnection.markReadMessages(messages, new MitanixConnection.ConnectionCallback<JSONObject>() {
            @Override
            public void onPostExecuteError(MitanixError error) {
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onTaskStartWaiting() {
            }

            @Override
            public void onPostExecute(JSONObject result) {
                mPages.markAsRead(messages);
                getUserDatas().updateNumberMessageUnread(result, Mitanix.getInstance().getUnreadCountChangeCallback());
            }
        });
    }

    public String addMessage(final AttachmentData attachmentData, String attachmentName, String threadUuid, AddMessageViewUpdaterCallback<Void> viewUpdaterCallback) {
        // Returns the uuid of the first attachment, not of the message. get(0) throws if the new
        // message has no attachments.
        return addMessage(null, null, null, attachmentData, attachmentName, null, threadUuid, viewUpdaterCallback, false, null).attachments.getList().get(0).uuid;
    }

    public String addMessage(String text, String directReplyUuid, String inReplyToUuid, String threadUuid, final AddMessageViewUpdaterCallback<Void> viewUpdaterCallback, boolean isVideoCallRequest, List<String> edCategorizeWithIds) {
        return addMessage(text, directReplyUuid, inReplyToUuid, null, null, null, threadUuid, viewUpdaterCallback, isVideoCallRequest, edCategorizeWithIds).uuid;
    }

    private Message addMessage(String text, String directReplyUuid, String inReplyToUuid, AttachmentData attachmentData, String attachmentName, Location location, String threadUuid, final AddMessageViewUpdaterCallback<Void> viewUpdaterCallback, boolean isVideoCallRequest, List<String> edCategorizeWithIds) {
        // User-composed messages are always created with threadIsClosed false here.
        Message newMessage = new Message(threadUuid, false, text, attachmentData, attachmentName, location);
        if(isVideoCallRequest) {
            // Attach a structured prompt to accept or reject a video call
            try {
                JSONObject jsonObject = new JSONObject(Message.embeddedVideoStructuredContent);
                newMessage.structuredMessage = new RCStructuredMessage(jsonObject, null);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        newMessage.directReplyUuid = directReplyUuid;
        newMessage.inReplyToUuid = inReplyToUuid;
        // Null means no form response to attach.
        if (edCategorizeWithIds != null) {
            newMessage.setEdCategorizeWithIds(edCategorizeWithIds);
        }
        getMessages().add(newMessage);
        sendMessage(newMessage, viewUpdaterCallback);
        return newMessage;
    }

}
