package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class LocationMessageTest extends ChatContentTest {
    private static final String LOCATION = "{'sender':'%s','text':'','location':{'address':'1 Raffles Place','lat':'1.284','lng':103.851,'d':120}}";

    @Test
    public void agentLocationIsShownInALocationRow() {
        openChatWith(json(String.format(LOCATION, "agent")));
        RcLocationViewHolder location = row(RcLocationViewHolder.class);
        assertEquals(1.284, location.mMessage.location.lat, 1e-9);
        // no static-maps key in the app: no map, the row's placeholder bubble instead
        assertEquals(View.GONE, location.mStaticMapContainer.getVisibility());
    }

    @Test
    public void userLocationFromHistoryIsNotATypingBubble() {
        openChatWith(json(String.format(LOCATION, "user")));
        row(RcLocationViewHolder.class);
    }
}
