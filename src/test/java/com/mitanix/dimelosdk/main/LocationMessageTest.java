/*
 * Tests how a chat row for a location message is drawn and how it reacts. Each test opens a chat
 * whose history holds messages built from the LOCATION template and finds the RcLocationViewHolder
 * row. showsMap then points a message's map at the test server or hands it already-fetched image
 * bytes, and rebind moves the same holder from one message to another the way a recycled row
 * would. Clicks and long clicks on the holder's views are checked against started activities and
 * popup windows. One test builds a static-maps URL under a French default locale and puts the
 * previous locale back in a finally block.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.mitanix.dimelosdk.Models.Location;
import com.mitanix.dimelosdk.Models.Message;

import java.util.Locale;

import org.junit.Test;

public class LocationMessageTest extends ChatContentTest {
    /**
     * The single %s takes the sender. lat is given as a string and lng as a number, and the first
     * test reads lat back as 1.284. The text is empty.
     */
    private static final String LOCATION = "{'sender':'%s','text':'','location':{'address':'1 Raffles Place','lat':'1.284','lng':103.851,'d':120}}";

    @Test
    public void agentLocationIsShownInALocationRow() {
        openChatWith(json(String.format(LOCATION, "agent")));
        RcLocationViewHolder location = row(RcLocationViewHolder.class);
        assertEquals(1.284, location.mMessage.location.lat, 1e-9);
        // no static-maps key in the app: no map, the address as a link instead
        assertEquals(View.GONE, location.mStaticMapContainer.getVisibility());
        assertEquals("1 Raffles Place", location.mMessageTextView.getText().toString());
    }

    @Test
    public void aMapTapSearchesTheWholeAddress() {
        // The address becomes "1 Raffles Place #01-02". Because getSchemeSpecificPart stops at an
        // unescaped '#', the expected value shows that the part after '#' stayed in the query.
        openChatWith(json(String.format(LOCATION, "agent").replace("Place", "Place #01-02")));
        RcLocationViewHolder location = row(RcLocationViewHolder.class);
        showsMap(location.mMessage, AttachmentsTest.png(10, 10));
        rebind(location, location.mMessage);
        // Registers an activity that answers VIEW intents on the geo scheme, so the geo intent
        // from the map tap has an activity to resolve to.
        ComponentName maps = new ComponentName("maps.example", "maps.example.Map");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        location.mMessageMapImageView.performClick();
        // The expected form is "lat,lng?q=address", with lng 103.851 taken from the numeric field.
        assertEquals("1.284,103.851?q=1 Raffles Place #01-02", shadowOf(threads).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    @Test
    public void aLateMapAnswerStaysWithItsMessage() {
        openChatWith(json(String.format(LOCATION, "agent")), json(String.format(LOCATION, "agent").replace("1 Raffles", "2 Raffles")));
        RcLocationViewHolder location = row(RcLocationViewHolder.class);
        Message first = location(1), second = location(2);
        // Without bytes, the first message's map has to be downloaded from the server path, which
        // answers with an error. The second message already has its bytes.
        showsMap(first, null);
        showsMap(second, AttachmentsTest.png(10, 10));
        // After these two binds the holder shows the second message while the first message's
        // download is still under way.
        rebind(location, first);
        rebind(location, second);
        // the first map's download fails meanwhile
        long until = System.currentTimeMillis() + 2000;
        await(() -> System.currentTimeMillis() > until);
        // The late failure belongs to the first message, so it must not hide the map of the second
        // message now bound to the holder.
        assertEquals(View.VISIBLE, location.mStaticMapContainer.getVisibility());
    }

    @Test
    public void aRecycledRowOffersNoDeleteOnADeletedLocation() {
        // The second copy is flagged remotelyDeleted by inserting that key in front of 'text'.
        openChatWith(json(String.format(LOCATION, "user")), json(String.format(LOCATION, "user").replace("'text'", "'remotelyDeleted':true,'text'")));
        RcLocationViewHolder location = row(RcLocationViewHolder.class);
        // The holder is bound first to an ordinary message and then recycled onto the deleted one,
        // so any delete option left over from the first bind would show up.
        rebind(location, location(1));
        rebind(location, location(2));
        location.mMessageTextView.performLongClick();
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void aFailedMapOffersNoDeleteWithoutRemoteDeletion() throws Exception {
        server.sourceInfo.put("enableRemoteDeletion", false);
        openChatWith(json(String.format(LOCATION, "user")));
        RcLocationViewHolder location = row(RcLocationViewHolder.class);
        showsMap(location.mMessage, null);
        rebind(location, location.mMessage);
        // With no bytes the map is fetched from the server and fails. The test waits until the
        // container is hidden before the long click.
        await(() -> location.mStaticMapContainer.getVisibility() == View.GONE);
        location.mMessageTextView.performLongClick();
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void staticMapUrlKeepsDotDecimalsUnderACommaLocale() throws Exception {
        initMitanix(USER);
        // A fresh metadata Bundle is put in place first, then a 39-character geo API key is added,
        // so that Location builds a static-maps URL.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = new Bundle();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("com.google.android.geo.API_KEY", "k".repeat(39));
        Locale before = Locale.getDefault();
        // The French locale writes decimals with a comma, which is what the URL must not pick up.
        Locale.setDefault(Locale.FRANCE);
        try {
            String url = new Location(json("{'lat':1.284,'lng':103.851,'d':0}")).staticMapsUrl;
            // The coordinates must keep dot decimals padded to six places, while the language
            // parameter follows the locale and ends the URL as "fr".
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

    /** The n-th location message of the chat. */
    private static Message location(int n) {
        // n counts from 1, so location(2) skips one location message and returns the next. get()
        // throws NoSuchElementException when the chat has fewer than n location messages.
        return RcMitanixChatAdapter.mDataset.stream().filter(Message::hasLocation).skip(n - 1).findFirst().get();
    }

    /** As with a static-maps key: the map comes from the server (which answers this path with an error), or was fetched already. */
    private void showsMap(Message m, byte[] fetched) {
        // A null fetched value leaves no bitmap data, so the row has to download the map from this
        // server URL.
        m.location.staticMapsUrl = "http://" + server.host() + "/staticmap.png";
        m.location.staticMapsBitmapData = fetched;
    }
}
