/*
 * Manages ten sound slots as static state, where each slot is created, played, stopped and
 * released by its id. Slots 0 and 1 are kept apart: stopAllEffects and releaseAllChannels only
 * touch ids 2 to 9. Playing any id of 2 or higher first stops those effects, so at most one of
 * them sounds at a time. playMusic only records a request, and playPending must run later to start
 * it.
 */
package main;

import common.GameUtils;
import common.SoundPlayer;

public final class SoundManager
{
    /**
     * Indexed by sound id; a null slot means no player has been created for that id.
     */
    private static SoundPlayer[] channels = new SoundPlayer[10];
    /**
     * Id waiting for playPending; -1 means nothing is pending.
     */
    private static int currentId;
    private static boolean looping;
    
    static
    {
        currentId = -1;
    }

    public static final void playMusic(int id, boolean loop)
    {
        // Effects stop now, but the requested sound starts only when playPending runs.
        stopAllEffects();
        currentId = id;
        looping = loop;
    }

    public static final boolean playChannel(int id, boolean loop)
    {
        if ((id >= 0) && (id < 10)&& channels[id] != null && GameUtils.soundEnabled)
        {
            if (id >= 2)
            	{
            	stopAllEffects();
            	}
           	channels[id].play(-1, -1, loop);
        }
        // Returns true whether or not anything played, so playPending clears its request after one
        // attempt even when sound is disabled or the slot is empty.
        return true;
    }

    public static final void stopChannel(int id)
    {
        if ((id >= 0) && (id < 10) && channels[id] != null)
        {
                    channels[id].stop();
        }
    }

    public static final void stopAllEffects()
    {
        for (int i = 2; i < 10; ++i)
        {
            stopChannel(i);
        }
    }

   
    public static final void playPending()
    {
        if (currentId >= 0)
        {
            if (playChannel(currentId, looping))
            {
                currentId = -1;
            }
        }
    }
    
    public static final int startChannel(int id, int freq, int duration)
    {
    // Returns 1 when sound is disabled, the id is unknown or the slot already exists, and returns
    // 0 only when a new player is created.
    if(!GameUtils.soundEnabled)
        return 1;
        String file;
        switch(id)
        {
            default:
                return 1;

            case 0:
                    file = "CompanyLogo";
                break;
            case 1:
                file = "opening_1";
                break;

            case 2:
                file = "win_game";
                break;

            case 3:
                file = "lose_game";
                break;

            case 4:
                file = "drop";
                break;

            case 5:
                file = "explode";
                break;

            case 6:
                file = "accel";
                break;

            case 7:
                file = "failure";
                break;

            case 8:
                file = "sliding";
                break;

            case 9:
                file = "select";
                break;
        }
        // Example: startChannel(5, f, d) on an empty slot 5 creates an "explode" player and
        // returns 0; a second call returns 1 and keeps the first freq and duration.
        if(channels[id] == null)
        {
            channels[id] = new SoundPlayer();
            channels[id].setTone(freq, duration, file);
        } else
        {
            return 1;
        }
        return 0;
    }

    public static final int releaseChannel(int id)
    {
        if(channels[id] != null)
        {
            // Stopping comes before release, and the slot is nulled so startChannel can create it
            // again.
            stopChannel(id);
            channels[id].release();
            channels[id] = null;
        }
        return 0;
    }

    public static final int releaseAllChannels()
    {
        // Starting at 2 leaves slots 0 and 1 allocated.
        for(int i = 2; i < 10; i++)
            releaseChannel(i);

        return 0;
    }
}
