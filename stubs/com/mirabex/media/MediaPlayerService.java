/*
 * Replacement for the maker's media library (com.mirabex.media), which cannot be had. It plays one
 * item at a time through android.media.MediaPlayer, holds audio focus while playing, and reports
 * every change as a broadcast: the radio stream (context 0) as ACTION_CLIB, everything else as
 * ACTION_NATIVE, each carrying the event, the play context, the stopping context, the position
 * and BUFFER_PERCENT.
 */
package com.mirabex.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.axhive.logging.LogFactory;

public class MediaPlayerService implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener
{
    public static final String BUFFER_PERCENT = "BUFFER_PERCENT";
    public static final String ACTION_CLIB = "com.mirabex.media.MediaPlayerService.Clib";
    public static final String ACTION_NATIVE = "com.mirabex.media.MediaPlayerService.Native";
    public static final String EXTRA_EVENT = "EVENT";
    public static final String EXTRA_CONTEXT = "CONTEXT";
    public static final String EXTRA_STOPPING_CONTEXT = "STOPPING_CONTEXT";
    public static final String EXTRA_POSITION = "POSITION";

    public static final int EVENT_BUFFERING = 0;
    public static final int EVENT_START = 1;
    public static final int EVENT_STOP = 2;
    public static final int EVENT_PAUSE = 3;
    public static final int EVENT_RESUME = 4;
    public static final int EVENT_BUFFER_PERCENT = 5;

    /** States: 0 stopped, 1 playing, 2 buffering, 3 paused. */
    private int state;
    private int playContext = -1;
    private int startPosition;
    private float volume = 1f;
    private String episodeAudioUrl;
    private MediaPlayer player;
    private final Context context;
    private final AudioManager audioManager;

    public MediaPlayerService(Context context)
    {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Plays a URL, a file or (isAsset) an asset in the given play context. What played before is
     * stopped with stopping context 4.
     */
    public synchronized void play(String source, boolean isAsset, int playContext, int startPosition,
            boolean looping)
    {
        stop(4);
        this.playContext = playContext;
        this.startPosition = startPosition;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setLooping(looping);
        player.setVolume(volume, volume);
        state = 2;
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        send(EVENT_BUFFERING, 0, 0);
        try
        {
            if (isAsset)
            {
                AssetFileDescriptor fd = context.getAssets().openFd(source);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else
            {
                player.setDataSource(source);
            }
            player.prepareAsync();
        }
        catch (Exception e)
        {
            LogFactory.get().e(MediaPlayerService.class, "Can't play " + source, e);
            finish(3);
        }
    }

    public synchronized void pause()
    {
        if (state == 1)
        {
            player.pause();
            state = 3;
            send(EVENT_PAUSE, 0, player.getCurrentPosition());
        }
    }

    public synchronized void resume()
    {
        if (state == 3)
        {
            player.start();
            state = 1;
            send(EVENT_RESUME, 0, player.getCurrentPosition());
        }
    }

    /**
     * Stopping contexts: 0 by user, 1 by end, 2 by interrupt, 3 by error, 4 replaced.
     */
    public synchronized void stop(int stoppingContext)
    {
        if (player != null)
        {
            finish(stoppingContext);
        }
    }

    public synchronized void seek(int position)
    {
        if (state == 1 || state == 3)
        {
            player.seekTo(position);
        }
    }

    public synchronized int getPosition()
    {
        return state == 1 || state == 3 ? player.getCurrentPosition() : 0;
    }

    public synchronized int getDuration()
    {
        return state == 1 || state == 3 ? player.getDuration() : 0;
    }

    public synchronized int getState()
    {
        return state;
    }

    public synchronized int getContext()
    {
        return playContext;
    }

    public synchronized void setVolume(float volume)
    {
        this.volume = volume;
        if (player != null)
        {
            player.setVolume(volume, volume);
        }
    }

    public String getEpisodeAudioUrl()
    {
        return episodeAudioUrl;
    }

    public void setEpisodeAudioUrl(String episodeAudioUrl)
    {
        this.episodeAudioUrl = episodeAudioUrl;
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp)
    {
        if (mp == player)
        {
            if (startPosition > 0)
            {
                mp.seekTo(startPosition);
            }
            mp.start();
            state = 1;
            send(EVENT_BUFFER_PERCENT, 0, 100);
            send(EVENT_START, 0, startPosition);
        }
    }

    @Override
    public synchronized void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        if (mp == player)
        {
            send(EVENT_BUFFER_PERCENT, 0, percent);
        }
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mp)
    {
        if (mp == player && !mp.isLooping())
        {
            finish(1);
        }
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player)
        {
            finish(3);
        }
        return true;
    }

    @Override
    public synchronized void onAudioFocusChange(int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        {
            stop(2);
        }
    }

    /** The position reported at the end of an item is 0, where its display starts again. */
    private void finish(int stoppingContext)
    {
        int position = stoppingContext != 1 ? getPosition() : 0;
        player.release();
        player = null;
        state = 0;
        audioManager.abandonAudioFocus(this);
        send(EVENT_STOP, stoppingContext, position);
    }

    private void send(int event, int stoppingContext, int value)
    {
        Intent intent = new Intent(playContext == 0 ? ACTION_CLIB : ACTION_NATIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_EVENT, event);
        intent.putExtra(EXTRA_CONTEXT, playContext);
        intent.putExtra(EXTRA_STOPPING_CONTEXT, stoppingContext);
        intent.putExtra(EXTRA_POSITION, value);
        intent.putExtra(BUFFER_PERCENT, value);
        context.sendBroadcast(intent);
    }
}
