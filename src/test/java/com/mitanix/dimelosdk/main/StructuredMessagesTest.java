/*
 * Tests the structured agent messages: quick replies, templates, carousels, rich links, the
 * web-view dialog and the video call request. Each test opens a chat from JSON history with
 * openChatWith and finds the row holder for the message. It then taps an option and either checks
 * what the user sent back to the test server through sentByUser, or checks which dialog fragment
 * or outside activity opened. Images are first uploaded with server.attach, and the returned id
 * goes into both attachment_uuid and structured_attachments. Several tests rebind a holder onto
 * another message to check that a recycled row does not keep the earlier message's state.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mitanix.dimelosdk.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StructuredMessagesTest extends ChatContentTest {
    /**
     * The %s sets disable_text_input to true or false. The two items carry the uuids q1 ("Yes")
     * and q2 ("No").
     */
    private static final String QUICK = "{'text':'Pick','structured_content':{'type':'select','disable_text_input':%s,'items':[{'uuid':'q1','title':'Yes'},{'uuid':'q2','title':'No'}]}}";

    @Test
    public void quickReplyChosenIsSentBack() throws Exception {
        openChatWith(json(String.format(QUICK, false)));
        RcQuickRepliesViewHolder quick = row(RcQuickRepliesViewHolder.class);
        // The agent message's uuid is read from the server before the tap, so the reply can be
        // matched against it through in_reply_to_uuid.
        String agentMessage = server.messages(USER, null).get(0).getString("uuid");
        tap(text(quick.quickRepliesCollectionPicker, "Yes"));
        JSONObject reply = sentByUser("Yes");
        // The tapped item's uuid travels with the reply text: tapping "Yes" sends
        // structured_reply_uuid q1.
        assertEquals("q1", reply.getString("structured_reply_uuid"));
        assertEquals(agentMessage, reply.getString("in_reply_to_uuid"));
        // once answered, no longer the last message: drawn as a plain agent bubble
        await(() -> text(row(RcAgentMessageViewHolder.class).itemView, "Pick") != null);
    }

    @Test
    public void quickRepliesMayDisableTheInputBar() {
        openChatWith(json(String.format(QUICK, true)));
        row(RcQuickRepliesViewHolder.class);
        View input = chat.getView().findViewById(R.id.mitanix_chat_inputbar);
        // With disable_text_input true the input bar is hidden. The test waits because the bar
        // changes after the row is shown.
        await(() -> input.getVisibility() == View.GONE);
    }

    @Test
    public void aRecycledQuickRepliesRowIsEnabledAgain() {
        openChatWith(json(String.format(QUICK, false)));
        RcQuickRepliesViewHolder quick = row(RcQuickRepliesViewHolder.class);
        tap(text(quick.quickRepliesCollectionPicker, "Yes"));
        sentByUser("Yes");
        // A second quick-replies message arrives from the server once the first has been answered.
        server.post(USER, null, json(String.format(QUICK, false).replace("Pick", "Again")));
        await(() -> RcMitanixChatAdapter.mDataset.get(RcMitanixChatAdapter.mDataset.size() - 1).text.equals("Again"));
        // The holder whose picker was used for the first answer is rebound to the new message, and
        // its picker must accept taps again.
        rebind(quick, RcMitanixChatAdapter.mDataset.get(RcMitanixChatAdapter.mDataset.size() - 1));
        assertTrue(quick.quickRepliesCollectionPicker.isEnabled());
    }

    @Test
    public void quickRepliesLeaveTheInputDisabledByTheAgent() throws Exception {
        openChatWith(json(String.format(QUICK, false)));
        RcQuickRepliesViewHolder quick = row(RcQuickRepliesViewHolder.class);
        // The agent disables input for the whole thread through the server, apart from any
        // structured content.
        server.disableInput(server.messages(USER, null).get(0).getString("threadUuid"), true);
        View input = chat.getView().findViewById(R.id.mitanix_chat_inputbar);
        await(() -> input.getVisibility() == View.GONE);
        // Rebinding the quick-replies row, whose own disable_text_input is false, must not show
        // the input bar that the agent hid.
        rebind(quick, RcMitanixChatAdapter.mDataset.get(RcMitanixChatAdapter.mDataset.size() - 1));
        assertEquals(View.GONE, input.getVisibility());
    }

    @Test
    public void templateRenders() {
        // attach returns the id of the uploaded 40x20 image, which both the template and its
        // attachment list refer to.
        String image = server.attach("shoe.png", "image/png", AttachmentsTest.png(40, 20));
        openChatWith(json("{'structured_content':{'type':'template','title':'Shoe','subtitle':'Size 42','url':'http://shop.example/shoe','attachment_uuid':'"
                + image + "','items':[{'type':'reply','uuid':'b1','title':'Buy'}]},'structured_attachments':['" + image + "']}"));
        RcTemplateAgentViewHolder template = row(RcTemplateAgentViewHolder.class);
        assertEquals("Shoe", template.titleTextView.getText().toString());
        assertEquals("Size 42", template.subTitleTextView.getText().toString());
        // The url row shows only the host, "shop.example", and not the full link.
        assertEquals("shop.example", template.urlTextView.getText().toString());
        assertEquals(View.VISIBLE, template.imageViewContainer.getVisibility());
        assertNotNull(text(template.containerOptionsView, "Buy"));
    }

    @Test
    public void templateButtonsReplyOrOpenTheirLink() throws Exception {
        openChatWith(json("{'structured_content':{'type':'template','title':'Plan','items':[{'type':'reply','uuid':'b1','title':'Buy'},"
                + "{'type':'url','title':'Details','url':'http://" + server.host() + "/plan','target':'webview'}]}}"));
        RcTemplateAgentViewHolder template = row(RcTemplateAgentViewHolder.class);
        tap(text(template.containerOptionsView, "Buy"));
        assertEquals("b1", sentByUser("Buy").getString("structured_reply_uuid"));
        tap(text(row(RcTemplateAgentViewHolder.class).containerOptionsView, "Details"));
        // A button whose target is webview opens an RcWebViewDialog under the tag
        // "rc_web_view_dialog" instead of leaving the app.
        await(() -> threads.getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog") instanceof RcWebViewDialog);
    }

    @Test
    public void templateReplyIsRefusedOnceTheThreadIsClosed() throws Exception {
        openChatWith(json("{'structured_content':{'type':'template','title':'Plan','items':[{'type':'reply','uuid':'b1','title':'Buy'}]}}"));
        // The server closes the thread, and the test waits for the closed-thread row before
        // tapping.
        server.close(server.messages(USER, null).get(0).getString("threadUuid"), true);
        row(RcClosedThreadViewHolder.class);
        tap(text(row(RcTemplateAgentViewHolder.class).containerOptionsView, "Buy"));
        // Gives the refused reply one second of looper time before checking that no "Buy" message
        // was added to the data manager's list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(chat.mApiInstance.dataManager.getMessagesList().stream().noneMatch(m -> m.text.equals("Buy")));
    }

    @Test
    public void aRecycledTemplateImageDoesNotOpenTheLastItem() {
        String image = server.attach("shoe.png", "image/png", AttachmentsTest.png(40, 20));
        String gif = server.attach("dance.gif", "image/gif", AttachmentsTest.png(40, 20));
        openChatWith(json("{'structured_content':{'type':'template','title':'Shoe','url':'http://shop.example/shoe','target':'blank','attachment_uuid':'" + image + "'},'structured_attachments':['" + image + "']}"),
                json("{'structured_content':{'type':'template','title':'Dance','url':'http://shop.example/dance','target':'blank','attachment_uuid':'" + gif + "'},'structured_attachments':['" + gif + "']}"));
        RcTemplateAgentViewHolder template = row(RcTemplateAgentViewHolder.class);
        // The holder is bound to the second-last message and then to the last one, as a recycled
        // row would be.
        rebind(template, RcMitanixChatAdapter.mDataset.get(RcMitanixChatAdapter.mDataset.size() - 2));
        rebind(template, RcMitanixChatAdapter.mDataset.get(RcMitanixChatAdapter.mDataset.size() - 1));
        // Earlier started activities are cleared, so the assertion sees only what the image tap
        // starts.
        shadowOf(threads).clearNextStartedActivities();
        template.imageView.performClick();
        assertNull(shadowOf(threads).getNextStartedActivity());
    }

    @Test
    public void carouselRendersItsCards() {
        String image = server.attach("b.png", "image/png", AttachmentsTest.png(20, 40));
        openChatWith(json("{'structured_content':{'type':'carousel','items':[{'title':'Card A','items':[{'type':'reply','title':'Take A'}]},"
                + "{'title':'Card B','attachment_uuid':'" + image + "'}]},'structured_attachments':['" + image + "']}"));
        RcCarouselAgentViewHolder carousel = row(RcCarouselAgentViewHolder.class);
        // Waits until the horizontal list has laid out both cards before looking for their texts.
        await(() -> carousel.recyclerViewHorizontal.getChildCount() == 2);
        assertNotNull(text(carousel.recyclerViewHorizontal, "Card A"));
        assertNotNull(text(carousel.recyclerViewHorizontal, "Take A"));
    }

    @Test
    public void richLinkOpensTheWebView() {
        openChatWith(json("{'structured_content':{'type':'rich_link','title':'Offer','url':'http://" + server.host() + "/offer','target':'webview'}}"));
        tap(row(RcTemplateAgentViewHolder.class).headerContainer);
        await(() -> threads.getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog") instanceof RcWebViewDialog);
    }

    @Test
    public void richLinkArrivingWithAutoOpenOpensTheWebViewByItself() {
        openChatWith(json("{'text':'Hello'}"));
        // The rich link arrives after the chat is open and carries auto_open_webview, so the
        // dialog must open without any tap.
        server.post(USER, null, json("{'structured_content':{'type':'rich_link','title':'Survey','url':'http://" + server.host() + "/survey','target':'webview','auto_open_webview':true}}"));
        await(() -> threads.getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog") instanceof RcWebViewDialog);
    }

    @Test
    public void webViewDialogStaysOnBackAndRotationAndTellsItsCallbackOnceWhenClosed() {
        openChatWith(json("{'text':'Hello'}"));
        // A one-element array lets the lambda count how many times the dialog reports that it was
        // closed.
        int[] cancels = {0};
        RcWebViewDialog dialog = new RcWebViewDialog();
        Bundle args = new Bundle();
        args.putString("url", "http://" + server.host() + "/offer");
        dialog.setArguments(args);
        dialog.showDialog(chat.getCustomization(), threads.getSupportFragmentManager(), false, "full", "http://" + server.host() + "/offer", () -> cancels[0]++);
        shadowOf(Looper.getMainLooper()).idle();
        // A full back-key press, down then up, must leave the dialog shown.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isAdded() && dialog.getDialog().isShowing());
        // Recreating the activity, as a rotation does, must keep the same dialog fragment added
        // and showing.
        threads.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isAdded() && dialog.getDialog().isShowing());
        WebView web = (WebView) ((ViewGroup) dialog.getDialog().findViewById(R.id.webView_container)).getChildAt(0);
        // After recreation the WebView's base context must be the dialog's current activity.
        assertSame(dialog.getActivity(), ((ContextWrapper) web.getContext()).getBaseContext());
        assertEquals(0, cancels[0]);
        // Only the close view ends the dialog. The callback then runs exactly once and the WebView
        // is destroyed.
        dialog.getDialog().findViewById(R.id.close_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancels[0]);
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void webViewDialogIsShownAgainAfterTheProcessWasKilled() {
        openChatWith(json("{'structured_content':{'type':'rich_link','title':'Offer','url':'http://" + server.host() + "/offer','target':'webview'}}"));
        tap(row(RcTemplateAgentViewHolder.class).headerContainer);
        await(() -> threads.getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog") instanceof RcWebViewDialog);
        Bundle state = new Bundle();
        // Saves the activity state and builds a new ThreadsListActivity from the same intent and
        // that state, the way Android restores a screen after its process was killed.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(threads, state);
        ThreadsListActivity again = Robolectric.buildActivity(ThreadsListActivity.class, threads.getIntent()).setup(state).get();
        // The pattern variable d is bound only when the tagged fragment is an RcWebViewDialog, and
        // its dialog must end up showing again.
        await(() -> again.getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog") instanceof RcWebViewDialog d && d.getDialog() != null && d.getDialog().isShowing());
    }

    @Test
    public void linkWithAnotherTargetOpensOutsideTheApp() {
        openChatWith(json("{'structured_content':{'type':'rich_link','title':'Site','url':'http://site.example/','target':'blank'}}"));
        // Clears earlier started activities, so the next one is the link's.
        shadowOf(threads).clearNextStartedActivities();
        tap(row(RcTemplateAgentViewHolder.class).headerContainer);
        // A target other than webview leaves the app through an ACTION_VIEW intent that carries
        // the exact URL.
        Intent external = shadowOf(threads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("http://site.example/", external.getDataString());
    }

    @Test
    public void videoCallRequestIsSentAndShown() throws Exception {
        // Turns on embedded video in the source info. The button appears only after that
        // information has loaded, hence the wait.
        server.sourceInfo.put("enableEmbeddedVideo", true);
        openChatWith(json("{'text':'Hello'}"));
        View button = chat.getView().findViewById(R.id.send_video_call_request_button);
        await(() -> button.getVisibility() == View.VISIBLE);
        tap(button);
        // sent as a translation key, shown with the app's own text
        assertEquals("video_call_select", sentByUser("embedded_video.customer_content.body").getJSONObject("structured_content").getString("type"));
        // The row shows the app's own status string rather than the key that was sent.
        assertEquals(threads.getString(R.string.rc_video_call_requested_status_message), row(RcVideoCallRequestMessageViewHolder.class).videoCallRequestedStatusMessage.getText().toString());
    }
}
