/*
 * Checks how a treats b's device according to the trust state in a's trustStore. A familiar device
 * passes without being asked about. A blocked device is kicked while autokick is on, and is held
 * as pending while autokick is off. comeBack makes b leave, waits until a has no peer, and enters
 * the same room again.
 */
package com.roomtalk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;

public class TrustTest extends Devices {
    void comeBack() {
        click(b, R.id.leave);
        for (int t = 0; a.session.peerId != null; t = pump(t)) { }
        enter(b, "open sesame");
    }

    @Test
    public void aFamiliarDeviceIsNotAskedAboutAgain() {
        click(a, R.id.familiar);
        meet();
        assertTrue(shown(a.banner) && shown(a.bannerButtons));
        click(a, R.id.familiar);
        assertEquals("已确认为熟悉的设备", text(a.bannerText));
        comeBack();
        for (int t = 0; a.session.peerId == null; t = pump(t)) { }
        assertEquals("熟悉的设备，已放行", text(a.bannerText));
        assertFalse(shown(a.bannerButtons));
        assertNull(a.session.pending);
    }

    @Test
    public void aBlockedDeviceIsKickedWhileAutokickIsOnAndWaitsWhenItIsOff() {
        meet();
        click(a, R.id.block);
        for (int t = 0; b.session.inRoom; t = pump(t)) { }
        assertEquals("你被对方移出了房间", text(b.hint));
        assertTrue(shown(b.lobby));
        enter(b, "open sesame");
        for (int t = 0; !text(b.hint).equals("你被对方移出了房间：你在对方的黑名单里"); t = pump(t)) { }
        click(a, R.id.autokickBox);
        // Autokick reads as true when unset, so false here shows the click stored it.
        assertFalse(((SharedPreferences) a.session.trustStore.prefs).getBoolean("autokick", true));
        assertFalse(a.autokickBox.isChecked());
        for (int t = 0; a.session.peerId != null; t = pump(t)) { }
        enter(b, "open sesame");
        for (int t = 0; !connected(a) || !connected(b); t = pump(t)) { }
        // With autokick off, the blocked device connects but stays pending until a decides.
        assertEquals(b.session.identity.id(), a.session.pending);
        assertEquals("被拉黑的设备又来了", text(a.bannerText));
        click(a, R.id.unblock);
        assertNull(a.session.pending);
        assertFalse(shown(a.banner));
        // Unblocking removes the room's block key from the preferences.
        assertNull(((SharedPreferences) a.session.trustStore.prefs).getString("block." + a.session.roomName, null));
        comeBack();
        for (int t = 0; !connected(a) || !connected(b); t = pump(t)) { }
        // After unblocking, b counts as a stranger again, not as familiar.
        assertEquals("陌生设备，认识吗？", text(a.bannerText));
    }
}
