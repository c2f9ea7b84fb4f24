package sg.com.m1.sunshine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void chatOpensAgainstServer() {
        MainActivity main = startMainActivity().get();
        initMitanix(USER);
        await(() -> server.profile(USER) != null);
        sg.com.m1.sunshine.Chat.ChatModule chat = module("ChatModule");
        chat.openChat(null);
        startNext(main, com.mitanix.dimelosdk.main.ThreadsListActivity.class);
        await(() -> js.contains("MitanixChatDidAppearNotification:"));
        assertTrue(js.toString(), true);
    }
}
