// Stand-in for the phone's Nokia UI API (no registry serves it): the phone's tone player is the
// device, so play only prints what it was asked, and stop tells the listener.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    /**
     * Only prints, where the Nokia class plays the sound.
     */
    public void play(int loop) {
        System.out.println("sound " + data.length + " bytes, loop " + loop);
    }

    public void stop() {
        if (listener != null) {
            listener.soundStateChanged(this, SOUND_STOPPED);
        }
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }
}
