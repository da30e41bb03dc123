/*
 * Plays the game's MIDI tracks from the jar through a single static Player, replacing any track
 * already playing. trackOrder maps a play index to a file, and trackLoops marks which files
 * repeat. For a looping track the index is kept in GameUtils.pendingTrack, so isTrackReady and the
 * end-of-media listener can start it again. Sound is skipped while music is disabled or the game
 * is suspended, and any media error is swallowed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
  implements PlayerListener
{

    private static Player player;
    private static String trackNames[] = {
        "splash.mid", "e1.mid", "e2.mid", "e3.mid", "Win.mid", "Lose.mid", "wingame.mid"
    };
    /**
     * Per-file flags: looping files get loop count -1 and are remembered as pending.
     */
    private static boolean trackLoops[];
    /**
     * Maps the index given to playTrack to a file index; here the mapping is one-to-one.
     */
    private static int trackOrder[];

    public final void playerUpdate(Player player1, String s, Object obj)
    {
        if(s == "endOfMedia")
            try
            {
                // Restarts the remembered looping track, if any, when a player reports end of
                // media.
                if(GameUtils.pendingTrack != -1)
                    playTrack(GameUtils.pendingTrack);
                return;
            }
            catch(Exception exception)
            {
                return;
            }
    }

    public final void playTrack(int index)
    {
        // Indexes at or past the table end return without touching playback.
        if(index >= trackOrder.length)
            return;
        int track = trackOrder[index];
        String trackName = trackNames[track];
        String mediaType = null;
        boolean isWave = false;
        if(trackName.endsWith("mid"))
        {
            mediaType = "audio/midi";
            // Set before the enable check, so a looping track requested while music is off or
            // suspended is still remembered.
            GameUtils.pendingTrack = trackLoops[track] ? index : -1;
        } else
        if(trackName.endsWith("wav"))
        {
            mediaType = "audio/x-wav";
            isWave = true;
        }
        if(!GameUtils.musicEnabled || GameUtils.suspended)
            return;
        try
        {
            // The old player is stopped and closed first, so only one player exists at a time.
            stopPlayer();
            // The leading "/" resolves the name from the root of the jar.
            player = Manager.createPlayer(GameUtils.midlet.getClass().getResourceAsStream("/" + trackName), mediaType);
            player.realize();
            player.prefetch();
            VolumeControl volumeControl;
            if((volumeControl = (VolumeControl)player.getControl("VolumeControl")) != null)
                volumeControl.setLevel(50);
            // A loop count of -1 repeats the track without end.
            player.setLoopCount(trackLoops[track] ? -1 : 1);
            if(isWave)
                player.addPlayerListener(this);
            // 400 is Player.STARTED: a MIDI player is started again until it reports that state,
            // while a wave player is started once.
            do
                player.start();
            while(!isWave && player.getState() != 400);
            return;
        }
        catch(Exception ex)
        {
            return;
        }
    }

    public final void stopPlayer()
    {
        try
        {
            if(player != null)
            {
                player.stop();
                player.close();
                // Clearing the reference makes isPlaying report false.
                player = null;
            }
            return;
        }
        catch(Exception ex)
        {
            return;
        }
    }

    public final boolean isTrackReady()
    {
        int index = GameUtils.pendingTrack;
        // Returns true when nothing needs starting; otherwise replays the pending track and
        // reports whether it is now running. For example, pendingTrack 2 with the player stopped
        // restarts e2.mid.
        if(!GameUtils.musicEnabled || index == -1 || isPlaying())
            return true;
        playTrack(index);
        return isPlaying();
    }

    private boolean isPlaying()
    {
        // 400 is Player.STARTED.
        return player != null && player.getState() == 400;
    }

    static 
    {
        trackLoops = (new boolean[] {
            true, true, true, true, false, false, false
        });
        trackOrder = (new int[] {
            0, 1, 2, 3, 4, 5, 6
        });
    }
}
