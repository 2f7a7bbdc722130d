/*
 * Holds up to three MIDI songs as byte arrays and plays one at a time through a single shared
 * Player. play always stops the current player first, then builds a new one from the stored bytes
 * and attaches MusicLoopListener, which lowers remainingLoops at each end of media. musicEnabled
 * gates both play and stop.
 */
package mobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
    public static void play(int index, int loops)
        throws IOException, MediaException
    {
        // stop runs before the enabled check, but stop itself returns at once while music is
        // disabled.
        stop();
        if(!musicEnabled)
        {
            return;
        }
        // A loop count of -1 records the song index as loopingSong. The listener treats -1
        // remaining loops as endless.
        if(loops == -1)
        {
            loopingSong = index;
        }
        remainingLoops = loops;

        // songs[index] must be set by setSong: a null entry or an index outside 0 to 2 throws
        // here.
        player = Manager.createPlayer(new ByteArrayInputStream(songs[index]), "audio/midi");
        player.addPlayerListener(listener);
        player.realize();
        player.prefetch();
        VolumeControl volume;
        if((volume = (VolumeControl)player.getControl("VolumeControl")) != null)
        {
            // volume is scaled by ten onto the 0 to 100 level; the default 8 gives 80.
            volume.setLevel(MusicPlayer.volume * 100 / 10);
        }
        player.setMediaTime(0L);
        player.start();
    }

    public static void stop()
    {
        if(!musicEnabled)
        {
            return;
        }
        if(player != null)
        {
            try
            {
                // A started player is stopped first; any player, also one whose song has ended or
                // whose prefetch failed, is closed and released.
                if(player.getState() == Player.STARTED)
                {
                    player.stop();
                }
                player.close();
                player = null;
            }
            catch(Exception ex) { }
        }
        loopingSong = -1;
    }

    public static boolean isEmpty(int index)
    {
        if(songs[index] == null)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static void setSong(int index, byte data[])
    {
        songs[index] = data;
    }

    public static void clearSong(int index)
    {
        songs[index] = null;
    }

    public static int getLoopingSong()
    {
        return loopingSong;
    }

    public static void setMusicEnabled(boolean enabled)
    {
        if(!enabled)
        {
            // Stops while the flag is still true, because stop does nothing once music is
            // disabled.
            stop();
        }
        musicEnabled = enabled;
    }

    public static boolean isMusicEnabled()
    {
        return musicEnabled;
    }

    static int getRemainingLoops()
    {
        return remainingLoops;
    }

    static int decrementLoops()
    {
        // Returns the value before the decrement; MusicLoopListener ignores it and rereads
        // getRemainingLoops.
        return remainingLoops--;
    }

    private static boolean musicEnabled = false;
    private static Player player = null;
    private static int volume = 8;
    private static int loopingSong = -1;
    private static int remainingLoops = 0;
    private static byte songs[][] = new byte[3][];
    private static PlayerListener listener = new MusicLoopListener();

}
