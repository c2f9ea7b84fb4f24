/*
 * Represents one chat message and builds it in three ways: from push-notification extras, from
 * stored or server JSON plus optional avatar objects, or locally when the customer sends text, an
 * attachment or a location. All three fill the same public fields, which the is* predicates then
 * read, mostly by comparing sender or the structured content type. toJSONForPref writes the
 * message mostly under the keys update reads back, together with local flags for read, date-header
 * and sync state.
 */
package com.mitanix.dimelosdk.Models;

import android.os.Bundle;

import com.mitanix.dimelosdk.helpers.AttachmentData;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.main.MitanixConnection;
import com.mitanix.dimelosdk.utilities.DMXUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message
{
    /**
     * These are the values of sender. The push constructor maps the codes a, u and s to AGENT,
     * USER and SYSTEM, and isTypingMessage, isFromSystem and isUserMessage compare against them.
     */
    public static final String AGENT = "agent";
    public static final String LOCKED_THREAD = "locked_thread";
    public static final String SYSTEM = "system";
    public static final String TYPING_MESSAGE = "typing_message";
    public static final String USER = "user";

    private static class JSONField
    {
        private static final String ATTACHMENTS = "attachments";
        private static final String AVATAR = "avatar";
        private static final String CREATOR_AVATAR = "creatorAvatar";
        private static final String DATE = "date";
        private static final String DISABLE_TEXT_INPUT = "disable_text_input";
        /**
         * The keys prefixed with local_ hold device-side state that toJSONForPref writes along
         * with the message.
         */
        private static final String IS_READ = "local_is_read";
        private static final String LOCAL_SHOW_DATE_TEXT_VIEW_IN_CHAT = "local_show_date_text_view_in_chat";
        private static final String LOCATION = "location";
        private static final String RATABLE = "ratable";
        private static final String RATING = "rating";
        private static final String RATING_REASON = "ratingReason";
        private static final String REMOTELY_DELETED = "remotelyDeleted";
        private static final String SENDER = "sender";
        private static final String STRUCTURED_ATTACHMENTS = "structured_attachments";
        private static final String STRUCTURED_CONTENT = "structured_content";
        private static final String SYNCED_WITH_SERVER = "synced_with_server";
        private static final String TEXT = "text";
        private static final String THREAD_IS_CLOSED = "threadClosed";
        private static final String THREAD_UUID = "threadUuid";
        private static final String USERNAME = "userName";
        private static final String UUID = "uuid";
    }
    /**
     * Structured content text for a video call prompt with start and reject actions. Its type
     * value is the one isVideoCallRequestMessage checks for.
     */
    public static final String embeddedVideoStructuredContent =
    "{\"type\":\"video_call_select\",\"center_items\":false,\"disable_text_input\":false,\"items\":[" +
                    "{\"action\":\"start_video_call\",\"title\":\"embedded_video.customer_content.replies.accept\"}," +
                    "{\"action\":\"reject_video_call\",\"title\":\"embedded_video.customer_content.replies.reject\"}" +
    "]}}";
    
    public String uuid;
    public String sender;
    public String text;
    public String userName;
    public Long date;
    public Attachments attachments;
    public Attachments structuredAttachments;
    public Attachment avatarAttachment;
    public Attachment botAvatar;
    public boolean disableTextInput;
    public boolean isBot;
    public Attachment creatorAvatar;
    public boolean isRead;
    public boolean showDateTextViewInChat;
    public String threadUuid;
    public boolean threadIsClosed;
    public boolean syncedWithServer;
    public boolean isErrored;
    public Location location;
    public int retryCount;
    /**
     * Set only by the push constructor. Messages built from JSON or created locally report false
     * from isStructuredMessage, even when structuredMessage is filled.
     */
    private boolean structured;
    public RCStructuredMessage structuredMessage;
    public boolean isRatableMessage;
    public String rating;
    public String ratingReason;
    public String inReplyToUuid;
    public String directReplyUuid;
    public boolean isTruncated;
    public boolean isRemotelyDeleted;
    public boolean hasAvatar;
    private List<String> edCategorizeWithIds;

    /**
     * Can differ from attachments.size(): a push payload sets it from flag a while its list stays
     * empty.
     */
    private boolean mHasAttachments;

    /*
        Create a message from push notification data
     */
    public Message(Bundle bundle)
    {
        // The mitanix extra selects the payload layout. Version 2 carries fields as bundle
        // entries, which are converted to JSON; otherwise they sit as JSON text under appdata. A
        // missing or non-numeric value throws from Double.valueOf before the try is reached.
        boolean isVersion2 = Double.valueOf(bundle.getString("mitanix")) == 2;
        DimeLog.d((isVersion2 ? "data: " + bundle : "appDataString: " + bundle.getString("appdata")) + (bundle.containsKey("alert") ? " and alert: " + bundle.getString("alert") : ""));
        try
        {
            JSONObject aAppdata = isVersion2 ? DMXUtils.bundleToJsonObject(bundle) : new JSONObject(bundle.getString("appdata"));
            // Only payloads with t equal to m and a uuid become a message. Any other payload
            // leaves every field at its Java default, so sender, uuid and attachments stay null.
            if (aAppdata.optString("t").equals("m") && aAppdata.has("uuid"))
            {
                structured = aAppdata.optBoolean("structured");
                // Messages with an unknown sender code are ignored
                String senderCode;
                // A payload without an s code counts as an agent message.
                if (aAppdata.has("s"))
                {
                    senderCode = aAppdata.optString("s");
                }
                else
                {
                    senderCode = "a";
                }
                switch (senderCode)
                {
                    case "a":
                    {
                        sender = AGENT;
                    }break;
                    case "u":
                    {
                        sender = USER;
                    }break;
                    case "s":
                    {
                        sender = SYSTEM;
                    }break;
                    default:
                    {
                        return;
                    }
                }
                if (aAppdata.has("u"))
                {
                    userName = aAppdata.optString("u");
                }
                uuid = aAppdata.optString("uuid");
                threadUuid = aAppdata.optString("t_uuid");
                threadIsClosed = false;
                // Text comes from the alert extra first, then from the alert field inside the aps
                // JSON text, and is empty when neither exists.
                if (bundle.containsKey("alert"))
                {
                    text = bundle.getString("alert");
                }
                else if(bundle.containsKey("aps"))
                {
                    JSONObject aps = new JSONObject(bundle.getString("aps"));
                    text = aps.optString("alert");
                }
                else
                {
                    text = "";
                }
                isTruncated = aAppdata.optBoolean("tr");
                isRemotelyDeleted = aAppdata.optBoolean("remotely_deleted");
                // optLong gives 0 when d is missing.
                date = aAppdata.optLong("d");
                if (aAppdata.has("a"))
                {
                    mHasAttachments = aAppdata.optBoolean("a");
                }
                // Only records that avatar_url is present and non-empty; no avatar attachment is
                // built here.
                hasAvatar = !aAppdata.optString("avatar_url").isEmpty();
                attachments = new Attachments();

                syncedWithServer = false;
                isErrored = false;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        isRead = false;
        showDateTextViewInChat = false;
    }

    /*
        Create a message from json
     */
    Message(JSONObject jMessageContent, JSONObject jMessageAvatar, JSONObject jMessageBotAvatar)
    {
        // Both lists must exist before update runs, because it appends into them and hands
        // structuredAttachments to the structured content.
        attachments = new Attachments();
        structuredAttachments = new Attachments();
        update(jMessageContent, jMessageAvatar, jMessageBotAvatar);
    }

    /*
        Create a message that we just made, sending text through SDK
     */
    public Message(String threadUuid, boolean threadIsClosed, String text, AttachmentData attachmentData, String attachmentName, Location location)
    {
        this(threadUuid, threadIsClosed, text, attachmentData, attachmentName, location, USER);
    }

    /*
        Create a message that we just made, sending text through SDK
     */
    public Message(String threadUuid, boolean threadIsClosed, String text, AttachmentData attachmentData, String attachmentName, Location location, String customerSender)
    {
        // Each locally created message gets a fresh random uuid.
        uuid = UUID.randomUUID().toString();

        sender = customerSender;

        // Null text becomes empty, so isEquals and the JSON writer always get a string.
        if (text == null)
        {
            this.text = "";
        }
        else
        {
            this.text = text;
        }
        
        this.threadUuid = threadUuid;
        this.threadIsClosed = threadIsClosed;
        // Stored in whole seconds with the remainder truncated, so 5,999 ms gives 5.
        date = new Date().getTime()/1000;

        userName = "";


        attachments = new Attachments();
        // An image is added through its ImageData, and other data only when it has content.
        // mHasAttachments is still true whenever a data object was passed, even if neither branch
        // added an entry.
        if (attachmentData != null)
        {
            if (attachmentData.isImage())
            {
                attachments.addImageAttachment(attachmentData.getImageData(), attachmentName);
            }
            else if (attachmentData.hasData())
            {
                attachments.addAttachment(attachmentData, attachmentName);
            }
            mHasAttachments = true;
        }
        else
        {
            mHasAttachments = false;
        }
        if (location != null)
        {
            this.location = location;
        }
        // Messages the customer creates start out read and not synced.
        isRead = true;

        syncedWithServer = false;
        isErrored = false;
    }

    /**
     * Fields are read in order, and a JSONException stops the rest, leaving every later field at
     * its current or default value. The error is only printed.
     */
    private void update(JSONObject jMessageContent, JSONObject jMessageAvatar, JSONObject jMessageBotAvatar)
    {
        try
        {
            if (jMessageContent.has(JSONField.USERNAME))
            {
                userName = jMessageContent.getString(JSONField.USERNAME);
            }
            if (jMessageAvatar != null)
            {
                // Avatars use their full image as the preview, because previewURL is copied from
                // dataURL.
                avatarAttachment = new Attachment(jMessageAvatar);
                avatarAttachment.previewURL = avatarAttachment.dataURL;
            }
            if (jMessageBotAvatar != null)
            {
                botAvatar = new Attachment(jMessageBotAvatar);
                botAvatar.previewURL = botAvatar.dataURL;
            }

            // Structured attachments are parsed first, so the list passed to RCStructuredMessage
            // is already filled when it is built.
            JSONArray attachmentsArray = jMessageContent.optJSONArray(JSONField.STRUCTURED_ATTACHMENTS);
            if (attachmentsArray != null)
            {
                structuredAttachments.update(attachmentsArray);
            }
            JSONObject structuredContentObject = jMessageContent.optJSONObject(JSONField.STRUCTURED_CONTENT);
            if (structuredContentObject != null)
            {
                structuredMessage = new RCStructuredMessage(structuredContentObject, structuredAttachments);
            }

            if (jMessageContent.has(JSONField.UUID))
            {
                uuid = jMessageContent.getString(JSONField.UUID);
            }
            if (jMessageContent.has(JSONField.SENDER))
            {
                sender = jMessageContent.getString(JSONField.SENDER);
            }
            if (jMessageContent.has(JSONField.DATE))
            {
                date = jMessageContent.getLong(JSONField.DATE);
            }
            // optString and optBoolean give an empty thread uuid and false when these keys are
            // missing.
            threadUuid = jMessageContent.optString(JSONField.THREAD_UUID);
            threadIsClosed = jMessageContent.optBoolean(JSONField.THREAD_IS_CLOSED);
            if (jMessageContent.has(JSONField.TEXT) && !jMessageContent.isNull(JSONField.TEXT))
            {
                // The string is encoded with the platform default charset and decoded as UTF-8. A
                // JSON null or missing key gives empty text.
                text = new String(jMessageContent.getString(JSONField.TEXT).getBytes(), "UTF-8");
            }  else {
                text = "";
            }
            if (jMessageContent.has(JSONField.USERNAME))
            {
                userName = jMessageContent.getString(JSONField.USERNAME);
            }
            if (jMessageContent.has(JSONField.CREATOR_AVATAR))
            {
                creatorAvatar = new Attachment(jMessageContent.getJSONObject(JSONField.CREATOR_AVATAR));
            }
            // A location that is explicitly JSON null is skipped, so location stays null.
            if (jMessageContent.has(JSONField.LOCATION) && !jMessageContent.isNull(JSONField.LOCATION))
            {
                location = new Location(jMessageContent.getJSONObject(JSONField.LOCATION));
            }
            if (jMessageContent.has(JSONField.ATTACHMENTS))
            {
                attachments.update(jMessageContent.getJSONArray(JSONField.ATTACHMENTS));
                // The flag follows the list size after parsing, so an empty array counts as having
                // no attachments.
                mHasAttachments = attachments.size() > 0;
            }
            else
            {
                mHasAttachments = false;
            }

            isRemotelyDeleted = jMessageContent.optBoolean(JSONField.REMOTELY_DELETED);

            // isRead is true only when local_is_read is present and true, while syncedWithServer
            // defaults to true when its key is absent. An empty object gives unread and synced;
            // synced_with_server false gives unsynced.
            isRead = jMessageContent.has(JSONField.IS_READ) && jMessageContent.getBoolean(JSONField.IS_READ);
            syncedWithServer = !jMessageContent.has(JSONField.SYNCED_WITH_SERVER) || jMessageContent.getBoolean(JSONField.SYNCED_WITH_SERVER);

            isRatableMessage = jMessageContent.optBoolean(JSONField.RATABLE);
            if (jMessageContent.has(JSONField.RATING)) {
                rating = jMessageContent.getString(JSONField.RATING);
            }
            if (jMessageContent.has(JSONField.RATING_REASON)) {
                // A JSON null reason is kept as null instead of being passed to getString.
                ratingReason = jMessageContent.isNull(JSONField.RATING_REASON) ? null : jMessageContent.getString(JSONField.RATING_REASON);
            }
            disableTextInput = jMessageContent.optBoolean(JSONField.DISABLE_TEXT_INPUT);
            // The date-header flag is reset on every load, and the stored
            // local_show_date_text_view_in_chat value is not read back.
            showDateTextViewInChat = false;
        }
        catch (JSONException | UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    public List<String> getEdCategorizeWithIds() {
        return edCategorizeWithIds;
    }

    public boolean hasAttachments()
    {
        return mHasAttachments;
    }

    public boolean hasLocation()
    {
        return location != null;
    }

    /**
     * This check and the select, rich_link, template and video checks depend on structured_content
     * from update. Push and locally created messages never have one.
     */
    public boolean isAgentCarouselMessage()
    {
        return structuredMessage != null && structuredMessage.structuredMessageType.equals("carousel");
    }

    public boolean isAgentQuickRepliesMessage()
    {
        return structuredMessage != null && structuredMessage.structuredMessageType.equals("select");
    }

    public boolean isAgentRichLinkMessage()
    {
        return structuredMessage != null && structuredMessage.structuredMessageType.equals("rich_link");
    }

    public boolean isAgentTemplateMessage() { return structuredMessage != null && structuredMessage.structuredMessageType.equals("template"); }

    public boolean isEquals(Message message)
    {
        // All six core fields of the argument must be non-null, since equals is called on them;
        // dates match by Long value. Thread uuid and closed state count only when both messages
        // have a thread uuid.
        boolean res = message.text.equals(this.text) && message.uuid.equals(this.uuid) && message.sender.equals(this.sender) && message.userName.equals(this.userName) && message.syncedWithServer == this.syncedWithServer && message.date.equals(this.date);
        if (message.threadUuid != null && this.threadUuid != null)
        {
            return res && message.threadUuid.equals(this.threadUuid) && message.threadIsClosed == this.threadIsClosed;
        }
        return res;
    }

    public boolean isFromSystem()
    {
        // sender must be non-null here and in the other sender checks, which call equals on it.
        return sender.equals(SYSTEM);
    }

    public boolean isRemotelyDeleted()
    {
        return isRemotelyDeleted;
    }

    public boolean isSenderUser()
    {
        return sender.equals(USER);
    }

    public boolean isStructuredMessage()
    {
        return structured;
    }

    public boolean isThumbsDownMessage() {
        // rating is compared with the string form of the MessageFeedback constants, and a null
        // rating is neither up nor down.
        return rating != null && rating.equals(MitanixConnection.MessageFeedback.THUMBS_DOWN.toString());
    }

    public boolean isThumbsUpMessage() {
        return rating != null && rating.equals(MitanixConnection.MessageFeedback.THUMBS_UP.toString());
    }

    public boolean isTruncated()
    {
        return isTruncated;
    }

    public boolean isTypingMessage()
    {
        return sender.equals(TYPING_MESSAGE);
    }

    public boolean isUserMessage()
    {
        return sender.equals(USER);
    }

    public boolean isVideoCallRequestMessage() {
        return structuredMessage != null && structuredMessage.structuredMessageType.equals("video_call_select");
    }

    public void setBotAvatarAttachment(Attachment avatar) {
        // A null argument leaves the current avatar as it is; otherwise previewURL mirrors
        // dataURL, as in update.
        if (avatar != null)
        {
            avatarAttachment = avatar;
            avatarAttachment.previewURL = avatarAttachment.dataURL;
        }
    }

    public void setEdCategorizeWithIds(List<String> ids) {
        this.edCategorizeWithIds = ids;
    }

    public void setRemotelyDeleted(boolean isRemotelyDeleted)
    {
        this.isRemotelyDeleted = isRemotelyDeleted;
    }

    /**
     * attachments must be non-null, since toJSON is called on it directly. Structured attachments,
     * avatar and location are written only when present.
     */
    public JSONObject toJSONForPref()
    {
        JSONObject jObject = new JSONObject();
        try
        {
            jObject.put(JSONField.UUID, uuid);
            jObject.put(JSONField.SENDER, sender);
            jObject.put(JSONField.DATE, date);
            jObject.put(JSONField.TEXT, text);
            jObject.put(JSONField.USERNAME, userName);
            jObject.put(JSONField.ATTACHMENTS, attachments.toJSON());
            jObject.put(JSONField.THREAD_UUID, threadUuid);
            jObject.put(JSONField.THREAD_IS_CLOSED, threadIsClosed);
            if (structuredAttachments != null)
            {
                jObject.put(JSONField.STRUCTURED_ATTACHMENTS, structuredAttachments.toJSON());
            }
            if (avatarAttachment != null)
            {
                jObject.put(JSONField.AVATAR, avatarAttachment.toJSON());
            }
            if (location != null)
            {
                jObject.put(JSONField.LOCATION, this.location.toJSONForPref());
            }
            jObject.put(JSONField.IS_READ, isRead);
            jObject.put(JSONField.LOCAL_SHOW_DATE_TEXT_VIEW_IN_CHAT, showDateTextViewInChat);
            jObject.put(JSONField.SYNCED_WITH_SERVER, syncedWithServer);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jObject;
    }

    /**
     * Copies thumbnail and data from the argument's first entry onto this message's first entry.
     * Both lists need at least one entry, or get(0) throws IndexOutOfBoundsException.
     */
    public void updateAttachments(Attachments attachments) {
        this.attachments.getList().get(0).thumbnail = attachments.getList().get(0).thumbnail;
        this.attachments.getList().get(0).data = attachments.getList().get(0).data;
    }
}
