/*
 * Covers entering and leaving rooms, chat text and file transfer between a and b. Devices meet
 * only when they enter the same passphrase, and the room name they share does not contain the
 * passphrase. One test hands b a left signal directly to check how it is handled against a link
 * drop. Files go through the document picker with pick, and the bytes that land in b's cache dir
 * recv are compared with the bytes sent.
 */
package com.roomtalk.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;

public class RoomTest extends Devices {
    @Test
    public void enteringTheSamePassphraseMeetsOnlyThatPeer() {
        // An empty passphrase only shows a hint, and no room is entered.
        enter(a, "");
        assertEquals("先输入房间口令", text(a.hint));
        assertFalse(a.session.inRoom);
        enter(a, "north");
        enter(b, "south");
        for (int t = 0; !text(b.status).startsWith("已进入房间"); t = pump(t)) { }
        // Different passphrases give different rooms, so b waits alone with no peer target.
        assertNull(b.session.peerTarget);
        click(b, R.id.leave);
        b.pass.setText("north");
        // 2 is EditorInfo.IME_ACTION_GO, which enters the room just as the button does.
        b.pass.onEditorAction(2);
        for (int t = 0; !connected(a) || !connected(b); t = pump(t)) { }
        assertEquals(b.session.identity.id(), a.session.peerId);
        assertEquals(a.session.identity.id(), b.session.peerId);
        assertEquals(a.session.roomName, b.session.roomName);
        assertFalse(a.session.roomName.contains("north"));
    }

    @Test
    public void leavingReturnsToTheLobbyAndThePeerSeesItGone() {
        meet();
        click(a, R.id.optLeave);
        assertTrue(shown(a.lobby));
        assertFalse(a.session.inRoom);
        for (int t = 0; !"对方已离开".equals(text(b.status)); t = pump(t)) { }
        assertNull(b.session.peerTarget);
    }

    @Test
    public void aLeftThatOvertakesTheLinkDropStillShowsThePeerGone() throws Exception {
        meet();
        RecoveryTest.close(a, "link");
        // Sleeping rather than pumping leaves b's main looper idle, so the left below is handled
        // before b's main-thread reaction to the drop runs.
        while (b.session.media.isP2pAlive()) {
            Thread.sleep(5);
        }
        b.session.handleSignal(new JSONObject().put("t", "left").put("from", b.session.peerTarget));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("对方已离开", text(b.status));
    }

    @Test
    public void textGoesToThePeerAndBlankTextNowhere() {
        meet();
        a.message.setText("你好");
        click(a, R.id.send);
        b.message.setText("在呢");
        // 4 is EditorInfo.IME_ACTION_SEND, which sends just as the button does.
        b.message.onEditorAction(4);
        for (int t = 0; !chat(b).contains("对方：你好") || !chat(a).contains("对方：在呢"); t = pump(t)) { }
        int lines = a.chatList.getChildCount();
        a.message.setText("   ");
        click(a, R.id.send);
        // Blank text adds no chat line and is left in the field.
        assertEquals(lines, a.chatList.getChildCount());
        assertEquals("   ", a.message.getText().toString());
    }

    @Test
    public void filesArriveWholeAlsoWhenPickedBeforeThePeerCame() throws Exception {
        click(a, R.id.file);
        // Before entering a room, the file button only shows a hint.
        assertEquals("先进入房间", text(a.hint));
        enter(a, "files");
        File early = pick(a, "early.bin", 40000);
        // Picked while alone, the file waits in pendingSends and goes out once b connects.
        assertEquals(1, a.session.pendingSends.size());
        enter(b, "files");
        for (int t = 0; !chat(b).contains("early.bin"); t = pump(t)) { }
        File late = pick(a, "late.bin", 100000);
        for (int t = 0; !chat(b).contains("late.bin"); t = pump(t)) { }
        File[] got = new File(b.getCacheDir(), "recv").listFiles();
        assertEquals(2, got.length);
        for (File f : got) {
            // Received names end with the picked name, which tells the two files apart.
            File sent = f.getName().endsWith("early.bin") ? early : late;
            assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(f.toPath()));
        }
    }

    // Picks a new file of random bytes through the system document picker.
    static File pick(MainActivity m, String name, int size) throws Exception {
        click(m, R.id.file);
        Intent picker = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the bytes the same on every run for that size.
        new Random(size).nextBytes(bytes);
        File f = new File(Files.createTempDirectory("pick").toFile(), name);
        Files.write(f.toPath(), bytes);
        // receiveResult answers the picker intent as if the user had chosen f.
        shadowOf(m).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return f;
    }
}
