/*
 * Carries one chat entry's sender, text and kind. For a voice entry, a tap plays the recording
 * file whose path is in from.
 */
package app.ui;

import android.media.MediaPlayer;
import android.view.View;

import com.roomtalk.android.MainActivity;

/**
 * 屏幕上的一条消息，按 kind：0 聊天记录，1 横幅（text 为空即收起；from 为 "ask" 时带熟悉/拉黑按钮），
 * 2 语音（from 是录音文件，点按播放）。
 */
public final class ChatEvent implements View.OnClickListener {
    public final MainActivity activity;
    public final String from;
    public final String text;
    public final int kind;

    public ChatEvent(MainActivity activity, String from, String text, int kind) {
        this.activity = activity;
        this.from = from;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Only one player exists at a time. The previous player is released before the new one
        // replaces it, so tapping another voice line stops the current playback.
        if (this.activity.player != null) {
            this.activity.player.release();
        }
        MediaPlayer player = new MediaPlayer();
        this.activity.player = player;
        try {
            player.setDataSource(this.from);
            player.prepare();
            player.start();
        } catch (Exception e) {
            this.activity.showError("这条语音放不了");
        }
    }
}
