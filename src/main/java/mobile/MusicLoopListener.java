/*
 * Restarts or ends MIDI playback each time a song finishes, using the loop counter shared with
 * MusicPlayer.
 */
package mobile;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class MusicLoopListener
    implements PlayerListener
{

    public final void playerUpdate(Player player, String event, Object obj)
    {
        try
        {
            if(!event.equals(PlayerListener.END_OF_MEDIA))
            {
                return;
            }
            // -1 loops forever. Otherwise, with 2 loops, the first end drops the count to 1 and
            // restarts, and the second drops it to 0 and calls GameScreen.stopSound.
            if(MusicPlayer.getRemainingLoops() == -1)
            {
                player.start();
            } else
            {
                MusicPlayer.decrementLoops();
                if(MusicPlayer.getRemainingLoops() <= 0)
                {
                    GameScreen.stopSound();
                    return;
                }
                player.start();
            }
        }
        catch(Exception ex) { }
    }

    MusicLoopListener()
    {
    }
}
