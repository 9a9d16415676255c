// Not built (pom.xml excludes it): another version's sound class; SoundManager.java is the one built.
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

public final class SoundPlayer implements Runnable
{
    /**
     * musicOn gates types 1 and up and soundOn gates types below 1, checked once in play and again
     * in playPending.
     */
    public static boolean musicOn;
    public static boolean soundOn;
    /**
     * Per-slot request state; init makes a single slot, and currentSlot returns its index, 0.
     */
    public static boolean pending[];
    public static int pendingType[];
    public static int loopCounts[];
    public static ByteArrayInputStream streams[];
    /**
     * players holds the preloaded players by sound index; activePlayers holds the player in use
     * for each slot.
     */
    public static javax.microedition.media.Player players[];
    public static javax.microedition.media.Player activePlayers[];
    /**
     * Looked up by type in play, which returns early on a value of 3 when GameState.skipSounds is
     * false.
     */
    public static byte typeTable[] = {
            100, 0, 0, 0, 1, 1, 1, 1, 1, 1,
            0, 0, 100, 100
    };
    /**
     * Mime index for each sound; bit 0x80 is masked off before indexing mimeTypes.
     */
    public static byte typeIndex[];
    public static String mimeTypes[] = {
            "audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/mmf", "audio/amr"
    };
    public static boolean paused;
    /**
     * Written by callers and read by the playback thread, hence volatile.
     */
    public static volatile boolean updateRequested;

    /**
     * Allocates the per-sound arrays and sets the single slot to no request (type -1); every other
     * method here reads these arrays, so this must run first.
     */
    public static void init(int soundCount)
    {
        typeIndex = new byte[soundCount - 1];
        players = new javax.microedition.media.Player[soundCount - 1];
        activePlayers = new javax.microedition.media.Player[1];
        pending = new boolean[1];
        pendingType = new int[1];
        loopCounts = new int[1];

        for (int i = 0; i < activePlayers.length; i++)
        {
            pending[i] = false;
            pendingType[i] = -1;
            loopCounts[i] = 0;
        }
        streams = new ByteArrayInputStream[soundCount];
    }

    /**
     * Keeps the bytes as a stream for later playback; with preload it also creates and realizes a
     * player now. Example: type 130 has bit 0x80 cleared to give 2, which picks audio/midi. A
     * sound that is already preloaded is not loaded again, and any exception is swallowed.
     */
    public static void loadSound(byte data[], int index, int type, boolean preload)
    {
        if (players[index] != null)
            return;
        try
        {
            streams[index] = new ByteArrayInputStream(data);
            typeIndex[index] = (byte) type;
            if (preload)
            {
                players[index] = Manager.createPlayer(
                        streams[index], mimeTypes[type & -129 & 0xff]);
                players[index].realize();
            }
        }
        catch (Exception e)
        {
        }
    }

    public static int currentSlot()
    {
        return 0;
    }

    /**
     * A request still pending counts as playing no matter which type it is for. Otherwise the
     * slot's player must be started and its last requested type must match.
     */
    public static boolean isPlayingType(int type)
    {
        int slot = currentSlot();
        if (pending[slot])
            return true;
        if (activePlayers[slot] != null)
        {
            try
            {
                if (activePlayers[slot].getState() == javax.microedition.media.Player.STARTED
                    && pendingType[slot] == type)
                {
                    return true;
                }
            }
            catch (Exception e)
            {
            }
        }
        return false;
    }

    /**
     * True while a request is waiting or the slot's player is started, whatever its type.
     */
    public static boolean isReady(int slot)
    {
        if (pending[slot])
            return true;
        if (activePlayers[slot] != null)
        {
            try
            {
                if (activePlayers[slot].getState() == javax.microedition.media.Player.STARTED)
                    return true;
            }
            catch (Exception e)
            {
            }
        }
        return false;
    }

    /**
     * Maps types 6 and 8 to 4 and 5, then only records the request; nothing starts until
     * requestUpdate lets the thread run playPending. A request for the type already waiting or
     * playing is ignored, so that sound is not restarted.
     */
    public static void play(int type, int loopCount)
    {
        if (type == 6)
            type = 4;
        if (type == 8)
            type = 5;
        if (type <= 0 || streams == null && players == null)
            return;
        if (type < 1)
        {
            if (!soundOn)
                return;
        }
        else if (!musicOn)
            return;
        if (!GameState.skipSounds && typeTable[type] == 3)
            return;
        int slot = currentSlot();
        if (isReady(slot) && type == pendingType[slot])
            return;
        loopCounts[slot] = loopCount;
        pendingType[slot] = type;
        pending[slot] = true;
        return;
    }

    /**
     * For each waiting slot, drops requests with type -1 or a muted category, stops the current
     * player, then starts the preloaded player or a new one built from the rewound stream, with
     * the stored loop count. Returns after the first start; if starting fails it waits 100 ms and
     * the request is lost, since pending was already cleared.
     */
    private static void playPending()
    {
        if (activePlayers == null)
            return;
        for (int i = 0; i < activePlayers.length; i++)
        {
            if (!pending[i])
                continue;
            if (pendingType[i] < 0)
            {
                pending[i] = false;
                continue;
            }
            if (pendingType[i] < 1)
            {
                if (!soundOn)
                {
                    pending[i] = false;
                    continue;
                }
            }
            else if (!musicOn)
            {
                pending[i] = false;
                continue;
            }
            stopPlayer(i);
            pending[i] = false;
            try
            {
                byte type = typeIndex[pendingType[i]];
                javax.microedition.media.Player player = null;
                if (players[pendingType[i]] != null)
                {
                    player = players[pendingType[i]];
                }
                else
                {
                    streams[pendingType[i]].reset();
                    player = Manager.createPlayer(
                            streams[pendingType[i]],
                            mimeTypes[type & -129 & 0xff]);
                    activePlayers[i] = player;
                    player.realize();
                }
                activePlayers[i] = player;
                player.setLoopCount(loopCounts[i]);
                player.realize();
                player.prefetch();
                player.start();
                return;
            }
            catch (Exception e)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch (Exception e2)
                {
                }
                continue;
            }
        }
    }

    /**
     * The player is closed as well as stopped unless it comes from the preloaded array, so a
     * preloaded player can be started again. Any exception leaves the entry non-null.
     */
    private static void stopPlayer(int index)
    {
        if (activePlayers[index] == null)
            return;
        try
        {
            activePlayers[index].stop();
            // Rewinding lets a kept preloaded player start from the beginning next time.
            activePlayers[index].setMediaTime(0L);
            if (!isPreloaded(activePlayers[index]))
                activePlayers[index].close();
            activePlayers[index] = null;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Compares by identity, not by equality.
     */
    private static boolean isPreloaded(javax.microedition.media.Player p)
    {
        for (int j = 0; j < players.length; j++)
        {
            if (players[j] == p)
                return true;
        }
        return false;
    }

    /**
     * Stops every slot and forgets all requests, so afterwards isPlayingType and isReady report
     * nothing playing.
     */
    public static void stopAll()
    {
        for (int i = 0; i < activePlayers.length; i++)
            stopPlayer(i);

        for (int i = 0; i < activePlayers.length; i++)
        {
            pending[i] = false;
            pendingType[i] = -1;
            loopCounts[i] = 0;
        }
    }

    /**
     * Each instance starts its own polling thread; the static initializer creates one instance.
     */
    public SoundPlayer()
    {
        new Thread(this).start();
    }

    /**
     * Polls every 50 ms in an endless loop that has no exit.
     */
    public void run()
    {
        while (true)
        {
            // The flag is cleared before playPending runs, so a request made while it runs
            // is handled on the next pass.
            if (updateRequested)
            {
                updateRequested = false;
                playPending();
            }
            try
            {
                Thread.sleep(50L);
            }
            catch (Exception e)
            {
            }
        }
    }

    static
    {
        paused = false;
        updateRequested = false;
        // starts the background playback thread
        new SoundPlayer();
    }

    /**
     * Must follow play for the queued request to be acted on, which the thread does within about
     * 50 ms.
     */
    public static void requestUpdate()
    {
        updateRequested = true;
    }
}
