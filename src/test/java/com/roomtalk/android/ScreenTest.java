/*
 * Checks the lobby screen, panel navigation with the back button, the passphrase toggle, the
 * rename dialog and the update flow. Update checks read the release feed written by Devices.
 * checkUpdate waits for checkingUpdate to clear. Installing first needs permission to install
 * packages. Once DownloadManager reports the download complete, the app hands the file to the
 * installer.
 */
package com.roomtalk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ScreenTest extends Devices {
    @Test
    public void theAppStartsInTheLobby() {
        assertTrue(shown(a.lobby));
        assertFalse(shown(a.room));
        assertEquals("输入口令进入房间", text(a.status));
        assertEquals(a.getString(R.string.btn_see_show), text(a.passToggle));
    }

    @Test
    public void screenControlsOpenAndClose() {
        click(a, R.id.plus);
        assertTrue(shown(a.tools));
        click(a, R.id.options);
        assertTrue(shown(a.optionsPanel));
        // Back closes the innermost open panel first, and finishes the activity only when nothing
        // is open.
        click(a, R.id.back);
        assertFalse(shown(a.optionsPanel));
        assertTrue(shown(a.tools));
        click(a, R.id.back);
        assertFalse(shown(a.tools) || a.isFinishing());
        click(a, R.id.back);
        assertTrue(a.isFinishing());
        click(a, R.id.passToggle);
        // 0x91 is TYPE_CLASS_TEXT (0x01) with TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (0x90), so the
        // passphrase shows in clear.
        assertEquals(0x91, a.pass.getInputType());
        assertEquals(a.getString(R.string.btn_see_hide), text(a.passToggle));
        // Both OK and Cancel close the rename dialog.
        for (int button : new int[]{R.id.ok, R.id.cancel}) {
            click(a, R.id.plan);
            Dialog plan = ShadowDialog.getLatestDialog();
            assertEquals(a.getString(R.string.hint_plan_rename_title), text(plan.findViewById(R.id.title)));
            plan.findViewById(button).performClick();
            assertFalse(plan.isShowing());
        }
    }

    void checkUpdate() {
        click(a, R.id.checkUpdate);
        click(a, R.id.checkUpdate);
        // checkingUpdate stays true while the feed is fetched, so this waits until the check has
        // finished.
        for (int t = 0; a.checkingUpdate; t = pump(t)) { }
    }

    @Test
    public void aNewerReleaseShowsTheUpdateBarAndAnEqualOneOnlyAHint() throws Exception {
        // A feed at versionCode 1 gives only the up-to-date hint; at 2 it shows the bar and sets
        // pendingUpdate.
        feed(1);
        checkUpdate();
        assertEquals("已是最新版本", text(a.hint));
        assertFalse(shown(a.updateBar));
        feed(2);
        checkUpdate();
        assertTrue(shown(a.updateBar));
        assertEquals(2, a.pendingUpdate.versionCode);
    }

    @Test
    public void installAsksForThePermissionThenDownloadsAndHandsTheFileToTheInstaller() throws Exception {
        checkUpdate();
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        click(a, R.id.install);
        // Without install permission, the click opens the unknown-sources settings and starts no
        // download, so updateDownloadId stays -1.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertEquals(-1L, a.updateDownloadId);
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Robolectric numbers downloads from 0, the system from 1.
        a.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/")));
        // The dummy enqueue above took id 0, so the app's download gets an id above 0, as the next
        // assertion needs.
        click(a, R.id.install);
        assertTrue(a.updateDownloadId > 0);
        assertFalse(shown(a.updateBar));
        // Completion is faked by broadcasting the download id; the app answers with an ACTION_VIEW
        // intent of the apk MIME type.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, a.updateDownloadId));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
