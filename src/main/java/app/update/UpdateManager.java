/*
 * check fetches the feed through a lazily created, shared UpdateSource and keeps a release only if
 * its versionCode is higher than the installed app's. startDownload queues that APK with
 * DownloadManager and returns the id that MainActivity stores in updateDownloadId. As a receiver
 * of download-complete broadcasts, it opens only that download with the package installer.
 */
package app.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import app.remote.UpdateSource;

import com.roomtalk.android.MainActivity;
import com.roomtalk.android.R;

/**
 * Checks the update feed, downloads a newer release and, when its download completes, hands it
 * to the package installer.
 */
public final class UpdateManager extends BroadcastReceiver {
    static final String APK = "application/vnd.android.package-archive";
    public static UpdateSource source;
    public final MainActivity activity;

    public UpdateManager(MainActivity activity) {
        this.activity = activity;
    }

    // The release when it is newer than this app, else null. Runs off the main thread.
    public static UpdateInfo check(Context context) throws Exception {
        if (source == null) {
            source = new UpdateSource(context.getString(R.string.update_url));
        }
        UpdateInfo info = source.fetch();
        long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        // The comparison is strict, so an equal version counts as up to date: a feed at 12 with 12
        // installed gives null.
        return info.versionCode > installed ? info : null;
    }

    public static long startDownload(Context context, UpdateInfo info) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.url)).setMimeType(APK)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "update-" + info.versionName + ".apk");
        return ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        // The extra falls back to -1 and updateDownloadId also starts at -1, so the <= 0 test
        // keeps a missing extra from matching an unset id.
        if (id <= 0L || id != this.activity.updateDownloadId) {
            return;
        }
        Uri file = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getUriForDownloadedFile(id);
        // The read-URI grant lets the installer open the downloaded file's content URI.
        this.activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(file, APK)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
