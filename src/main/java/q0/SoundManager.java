/*
 * A lazily created singleton keeps the context that init supplies. Both play methods share one
 * helper, which builds a MediaPlayer with the chosen audio usage, sets looping, starts it if asked
 * and returns it to the caller.
 */
package q0;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

/** Plays the app's raw sounds: short sounds on the media stream, alarms on the alarm stream. */
public class SoundManager {

    private static SoundManager instance;
    private Context context;

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeping the application context stops the singleton from holding on to an activity; init
        // must run before any play call.
        this.context = context.getApplicationContext();
    }

    public MediaPlayer playSound(int rawId, boolean looping, boolean start) {
        return play(rawId, AudioAttributes.USAGE_MEDIA, looping, start);
    }

    public MediaPlayer playAlarm(int rawId, boolean looping, boolean start) {
        return play(rawId, AudioAttributes.USAGE_ALARM, looping, start);
    }

    private MediaPlayer play(int rawId, int usage, boolean looping, boolean start) {
        // Session id 0 asks for a new audio session; create returns null on failure, and play
        // passes that null on to the caller.
        MediaPlayer player = MediaPlayer.create(context, rawId,
                new AudioAttributes.Builder().setUsage(usage).build(), 0);
        if (player == null) {
            return null;
        }
        player.setLooping(looping);
        if (start) {
            player.start();
        }
        return player;
    }
}
