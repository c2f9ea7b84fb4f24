package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;

import com.mitanix.dimelosdk.Models.Location;

import java.util.Locale;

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
    public void staticMapUrlKeepsDotDecimalsUnderACommaLocale() throws Exception {
        initMitanix(USER);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = new Bundle();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("com.google.android.geo.API_KEY", "k".repeat(39));
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            String url = new Location(json("{'lat':1.284,'lng':103.851,'d':0}")).staticMapsUrl;
            assertTrue(url, url.contains("markers=color:red|1.284000,103.851000&") && url.endsWith("&language=fr"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void userLocationFromHistoryIsNotATypingBubble() {
        openChatWith(json(String.format(LOCATION, "user")));
        row(RcLocationViewHolder.class);
    }
}
