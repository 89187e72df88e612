/*
 * Plays one music asset through an Android MediaPlayer that prepares asynchronously. Only one
 * player exists at a time: creating another stops and releases the previous one held in
 * activePlayer. Requests made before preparation finishes are kept in the playing flag, and the
 * prepared listener starts the player looping if play() was already called.
 */
package com.evvitro.games.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.NSError;
import com.evvitro.games.lib.interop.NSURL;
import com.evvitro.games.lib.interop.ObjectRef;

public class AVAudioPlayer {

    /**
     * Shared across instances so a new player always replaces the one before it.
     */
    public static MediaPlayer activePlayer = null;

    private int loops = 0;
    private float volume = 1.0f;
    private double currentTime;
    private int numberOfLoops;

    public MediaPlayer mediaPlayer = null;

    boolean playing = false;
    private boolean prepared = false;

    public AVAudioPlayer initWithContentsOfURL(NSURL contentsOfURL, ObjectRef<NSError> outError)
    {
        if (activePlayer != null)
        {
            activePlayer.stop();
            activePlayer.release();
            activePlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        prepared = false;
        activePlayer = mediaPlayer;

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try
        {
            AssetManager assetsManager = STMainActivity.instance.getAssets();
            // The URL becomes an asset path by removing its file:/ prefix, so the file must sit in
            // the app's assets.
            AssetFileDescriptor afd = assetsManager.openFd(contentsOfURL.toString().replace("file:/", ""));
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                public void onCompletion(MediaPlayer mp)
                {
                    // Fires only when the player is not looping; it replays from the start until
                    // loops reaches numberOfLoops, so 3 gives three passes.
                    loops++;
                    if (loops < numberOfLoops)
                    {
                        mp.seekTo(0);
                        mp.start();
                    }
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                public void onPrepared(final MediaPlayer mp)
                {
                    prepared = true;
                    if (playing)
                    {
                        mp.setLooping(true);
                        mp.setVolume(volume, volume);
                        mp.start();
                    }
                }
            });
        }
        catch (Exception e)
        {
            D.error(e);
        }
        // Any exception above is only logged; the error reference is cleared regardless, so
        // callers never see the failure.
        outError.value = null;
        return this;
    }

    public void play()
    {
        if (!playing)
        {
            playing = true;
            // Before preparation only the flag is set, and onPrepared starts playback.
            if (prepared)
            {
                mediaPlayer.start();
            }
        }
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public void pause()
    {
        if (playing)
        {
            if (prepared)
            {
                mediaPlayer.pause();
            }
            playing = false;
        }
    }

    public void stop()
    {
        if (playing && prepared)
        {
            mediaPlayer.stop();
        }
        playing = false;
    }

    public float getVolume()
    {
        return volume;
    }
    public void setVolume(float value)
    {
        if (volume != value)
        {
            mediaPlayer.setVolume(value, value);
            volume = value;
        }
    }
    public double getCurrentTime()
    {
        // Converts the position from milliseconds to seconds.
        return mediaPlayer.getCurrentPosition()/1000.0f;
    }
    public void setCurrentTime(double value)
    {
        // A seek before preparation is not sent to the player; only the field keeps the value.
        if (prepared)
        {
            mediaPlayer.seekTo((int)(value * 1000));
        }
        currentTime = value;
    }
    public int getNumberOfLoops()
    {
        return numberOfLoops;
    }

    public void setNumberOfLoops(int value)
    {
        numberOfLoops = value;
        // -1 means loop forever; any other value leaves repeating to the completion listener.
        if (numberOfLoops == -1) {
            mediaPlayer.setLooping(true);
        } else {
            mediaPlayer.setLooping(false);
        }
    }
}
