/*
 * Keeps one process-wide MediaPlayer and a small state value (stopped 0, playing 1, paused 2) in
 * static fields that every method shares. play() builds a fresh looping player when stopped,
 * prepares it asynchronously and starts it from the prepared callback, or resumes it when paused.
 * pause(), resume() and stop() act on that same player and state, and stop() releases the player
 * so the next play() starts over. isPlaying() asks the player and caches its answer.
 */
package co.cyrovio.flattimer.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import co.cyrovio.flattimer.R;

public class MusicPlayer {

    private static MediaPlayer player;
    /**
     * Starts at 0 as an unset static int, which equals STATE_STOPPED, so the first play() builds a
     * player.
     */
    private static int state;
    private static int STATE_PLAYING = 1;
    private static int STATE_STOPPED = 0;
    private static int STATE_PAUSED = 2;
    /**
     * Holds the last answer isPlaying() got from the player, cleared by stop(); returned unchanged
     * when no player exists or the query throws.
     */
    private static boolean playing;

    public static void pause(){
        // Acts only when the player reports playing, so a player still preparing or already paused
        // is left alone and the state is unchanged.
        if(isPlaying()){
            try {
                player.pause();
                state = STATE_PAUSED;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static void resume(){
        if (player != null) {
            try {
                // Runs from any state while a player exists; after stop() the player is null and
                // nothing happens.
                player.start();
                state = STATE_PLAYING;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static void play(final Context context, final String dataSource) {
        Uri uri = Uri.parse(dataSource);
        // When the state is playing, neither branch runs, so a second play() with another source
        // keeps the current sound.
        if(state == STATE_STOPPED){
            // A player can exist here while the state is still stopped if an earlier play() has
            // not finished preparing; that player is released and replaced.
            if (player != null) player.release();
            player = new MediaPlayer();
            try {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(context, uri);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        // The state becomes playing only once preparation finishes and stays
                        // stopped until then.
                        state = STATE_PLAYING;
                    }
                });
                // prepareAsync returns at once, so looping is set on the player before or during
                // preparation.
                player.prepareAsync();
                player.setLooping(true);
            } catch (Exception e) {
                // Only errors whose message mentions setDataSource show a toast; others are just
                // logged, and because the state stays stopped the next play() replaces the player.
                if(e.getMessage().contains("setDataSource")){
                    Toast.makeText(context, context.getResources().getString(R.string.toast_error_music_file), Toast.LENGTH_LONG).show();
                }
                e.printStackTrace();
            }
        }

        // Right after the stopped branch the state is still stopped because preparation is
        // asynchronous, so this fires only for a pause made by pause().
        if(state == STATE_PAUSED){
            resume();
        }

    }

    public static void stop() {
        if (player != null) {
            try {
                if(state == STATE_PLAYING){
                    player.pause();
                }

                // The player is cleared and the state reset only if pause and release succeed; an
                // exception skips these assignments.
                player.release();
                player = null;
                playing = false;
                state = STATE_STOPPED;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isPlaying(){
        if (player != null) {
            try {
                if(player.isPlaying()){
                    playing = true;
                }else {
                    playing = false;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return playing;
    }

}
