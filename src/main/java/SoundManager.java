import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// ─── public final class SoundManager ─────────────────────────────────────────
// Manages all in-game sound effects and music playback.
// Supports two playback channels (channel 0 for WAV/AMR, channel 1 for the other formats).
// Respects sound settings enabled/disabled for music and sound independently.
public final class SoundManager
{
	// ── Players and data ─────────────────────────────────────────────────────
	public static boolean musicEnabled = false;
	public static boolean soundEnabled = false;
	public static boolean[] pendingStart;	// true if a channel has a pending play request
	public static int[]	channelSound;	// sound index playing in each channel
	public static int[]	loopCounts;		// loop counts per channel
	public static ByteArrayInputStream[] dataStreams;	// sound data streams (for on-demand player creation)
	public static Player[] sourcePlayers;	// pre-loaded source players (may be null if created on demand)
	public static Player[] channelPlayers;	// current player per channel
	public static byte[]	priorities;		// per-sound priority; lower value takes precedence when overriding
	public static byte[]	soundTypes;		// flag byte per sound (lower 7 bits index mimeTypes)
	
	// ── Priority table ────────────────────────────────────────────────────────
	// Each entry = priority of the corresponding sound index.
	// Lower number = higher precedence (a sound only overrides a playing one with a larger value).
	static {
		// playSound indexes this table directly, so every playable sound index needs an entry
		// here.
		priorities = new byte[]{4, 4, 5, 5, 5, 0, 3, 2, 1, 1, 1, 1, 0, 1, 100, 0, 0, 0, 3, 3, 3, 3, 3, 3, 0, 3, 3, 0, 100};
	}
	
	// ── MIME types table (indexed by lower 7 bits of soundTypes byte) ─────────
	// Index 0 = tone sequence
	// Index 1 = WAV
	// Index 2 = MIDI
	// Index 3 = MMF
	// Index 4 = AMR audio
	public static String[] mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/mmf", "audio/amr"};
	// Preload flag: callers pass it as loadSound's preload argument. The boot clears it, so players
	// are then created on demand; GameCanvas also plays jingle 21 only while it is set.
	public static boolean preload = true;
	// Sounds with priority 3 (6, 18-23, 25, 26) play only while this is set.
	public static boolean extraSounds = true;
	// Channel of the latest play request, which pause reads to remember the music.
	private static int lastChannel = 0;
	
	// ─── public static void allocate() ───────────────────────────────────────
	// Allocates internal arrays for the given number of sound slots.
	// Two channel players are always allocated.
	public static void allocate(int count)
	{
		soundTypes		= new byte[count];
		sourcePlayers	= new Player[count];
		channelPlayers	= new Player[2];
		pendingStart	= new boolean[2];
		channelSound	= new int[2];
		loopCounts		= new int[2];
		for(int i = 0; i < channelPlayers.length; i++)
		{
			pendingStart[i] = false;
			// -1 marks a channel with no sound, and playSound checks for it before comparing
			// priorities.
			channelSound[i] = -1;
			loopCounts[i] = 0;
		}
		dataStreams = new ByteArrayInputStream[count];
	}
	
	// ─── public static void loadSound() ──────────────────────────────────────
	// Loads sound data from a byte array.
	// data    = byte array containing sound data
	// index   = index to store this sound at
	// type    = sound type/flag byte
	// preload = true to immediately create a source player; false defers creation until needed
	public static void loadSound(byte[] data, int index, int type, boolean preload)
	{
		// Failures are swallowed. The stream and type are stored first, so if createPlayer throws,
		// the slot keeps a null player and update creates one on demand.
		try
		{
			dataStreams[index] = new ByteArrayInputStream(data);
			soundTypes[index]	= (byte)type;
			if(preload)
			{
				// Clearing bit 7 and masking to a byte leaves the lower 7 bits, so a negative flag
				// byte still indexes mimeTypes: (byte)0x84 is -124, and -124 & -129 & 255 = 4,
				// which is AMR.
				sourcePlayers[index] = Manager.createPlayer(dataStreams[index], mimeTypes[type & -129 & 255]);
				sourcePlayers[index].realize();
				sourcePlayers[index].prefetch();
			}
		}
		catch(Exception e)
		{
		}
	}
	
	// ─── public static int channelOf() ───────────────────────────────────────
	// Returns the channel index for a given sound type byte.
	// Type 1 (WAV) and type 4 (AMR) use channel 0.
	// All other types use channel 1.
	public static int channelOf(int type)
	{
		// For example, type 0x81 masks to 1 (WAV) and gives channel 0, while 2 (MIDI) gives
		// channel 1.
		return (type & -129 & 255) != 1 && (type & -129 & 255) != 4 ? 1 : 0;
	}
	
	// ─── public static boolean isPlaying() ───────────────────────────────────
	// Returns true if a start is pending on the sound's channel, or the given sound is playing there.
	public static boolean isPlaying(int soundIndex)
	{
		int channel = channelOf(soundTypes[soundIndex]);
		if(pendingStart[channel])
			return true;
		if(channelPlayers[channel] == null)
			return false;
		try
		{
			// A channel busy with a different sound reports false here.
			return channelPlayers[channel].getState() == Player.STARTED && channelSound[channel] == soundIndex;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	// ─── public static int currentChannel() ──────────────────────────────────
	// Returns the channel of the latest play request.
	public static int currentChannel()
	{
		return lastChannel;
	}
	
	// ─── public static boolean isChannelPlaying() ────────────────────────────
	// Returns true if the given channel is currently playing (or has a pending start).
	public static boolean isChannelPlaying(int channel)
	{
		if(pendingStart[channel])
			return true;
		if(channelPlayers[channel] == null)
			return false;
		try
		{
			return channelPlayers[channel].getState() == Player.STARTED;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	// ─── public static void playSound() ──────────────────────────────────────
	// Schedules a sound for playback on its assigned channel.
	// Validates sound index range, sound/music enable flags, and priority.
	// A busy channel is only taken over by a sound whose priority value is lower than the current one.
	public static void playSound(int soundIndex, int loopCount)
	{
		// allocate creates both arrays together, so both null means allocate has not run.
		if(soundIndex < 0 || dataStreams == null && sourcePlayers == null)
			return;
		// Indices below 15 need sound enabled. Higher indices need music enabled, except 24 and
		// 27, which also play with sound alone.
		if(soundIndex < 15)
		{
			if(!soundEnabled)
				return;
		}
		else if(!musicEnabled && (!soundEnabled || soundIndex != 24 && soundIndex != 27))
			return;
		// Sounds with priority 3 play only when extraSounds is set.
		if(!extraSounds && priorities[soundIndex] == 3)
			return;
		int channel;
		if(isChannelPlaying(lastChannel = channel = channelOf(soundTypes[soundIndex])))
		{
			if(soundIndex == channelSound[channel])
				return;
			// Equal priority never takes over. If the channel records no sound (-1), any sound
			// takes over.
			if(channelSound[channel] >= 0 && priorities[soundIndex] >= priorities[channelSound[channel]])
				return;
		}
		loopCounts[channel]	= loopCount;
		channelSound[channel] = soundIndex;
		pendingStart[channel] = true;
	}
	
	// ─── public static void update() ─────────────────────────────────────────
	// Processes pending sound start requests.
	// Stops the channel's current player, then starts a player for the pending sound.
	// Uses either the pre-created source player or creates one on demand.
	public static void update()
	{
		System.out.println("SND_Update");
		if(channelPlayers != null)
		{
			for(int i = 0; i < channelPlayers.length; i++)
			{
				if(pendingStart[i])
				{
					// Only the first channel whose player starts is handled per call; any other
					// pending channel waits for the next update.
					if(channelSound[i] < 0)
					{
						pendingStart[i] = false;
						continue;
					}
					if(channelSound[i] < 15)
					{
						if(!soundEnabled)
						{
							pendingStart[i] = false;
							continue;
						}
					}
					else if(!musicEnabled && (!soundEnabled || channelSound[i] != 24 && channelSound[i] != 27))
					{
						pendingStart[i] = false;
						continue;
					}
					stopChannel(i);
					pendingStart[i] = false;
					// pendingStart is already cleared, so a failed start drops the request and the
					// loop moves on to the next channel.
					try
					{
						byte type = soundTypes[channelSound[i]];
						Player player;
						if(sourcePlayers[channelSound[i]] != null)
						{
							player = sourcePlayers[channelSound[i]];
						}
						else
						{
							// No mark is ever set, so reset rewinds to the start of the data. The
							// next player then reads the whole sound again.
							dataStreams[channelSound[i]].reset();
							player = Manager.createPlayer(dataStreams[channelSound[i]], mimeTypes[type & -129 & 255]);
							player.realize();
							player.prefetch();
						}
						channelPlayers[i] = player;
						// Under MMAPI, -1 loops indefinitely.
						channelPlayers[i].setLoopCount(loopCounts[i]);
						channelPlayers[i].start();
						return;
					}
					catch(Exception e)
					{
						continue;
					}
				}
			}
			return;
		}
		System.out.println("SND_Update ERROR");
	}
	
	// ─── public static void stopChannel() ────────────────────────────────────
	// Stops and rewinds the player for the given channel, then clears it.
	public static void stopChannel(int channel)
	{
		if(channelPlayers[channel] == null)
			return;
		try
		{
			channelPlayers[channel].stop();
			// Rewinding matters for preloaded source players, which are reused and would otherwise
			// resume mid-sound. Only the channel reference is cleared, never sourcePlayers.
			channelPlayers[channel].setMediaTime(0L);
			Player player = channelPlayers[channel];
			channelPlayers[channel] = null;
			boolean shared = false;
			for(int i = 0; i < sourcePlayers.length; i++)
				if(sourcePlayers[i] == player)
					shared = true;
			if(!shared)
				player.close();
			return;
		}
		catch(Exception e)
		{
			return;
		}
	}
	
	// ─── public static void stopAll() ────────────────────────────────────────
	// Stops all active channels and resets all channel state (pending, sound index, loop count).
	public static void stopAll()
	{
		for(int i = 0; i < channelPlayers.length; i++)
			stopChannel(i);
		for(int i = 0; i < channelPlayers.length; i++)
		{
			pendingStart[i] = false;
			channelSound[i] = -1;
			loopCounts[i] = 0;
		}
	}
}
