/*
 * Stand-in for the Nokia UI API's Sound, which no Maven registry serves. The real class drives the
 * phone's speaker, a device: this one keeps its play/stop state only.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        if (data == null || data.length == 0 || type != FORMAT_TONE) {
            throw new IllegalArgumentException();
        }
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
