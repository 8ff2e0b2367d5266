package com.nokia.mid.sound;

/**
 * Stand-in for the phone's sound API, which no registry serves: it plays nothing and only keeps
 * the state that SoundPlayer's calls imply (a sound is playing from play() until stop()).
 */
public class Sound {

  public static final int SOUND_PLAYING = 0;
  private static final int SOUND_STOPPED = 1;

  private byte[] data;
  private int state = SOUND_STOPPED;

  /**
   * Ignores type, which the real class validates.
   */
  public Sound(byte[] data, int type) {
    this.data = data;
  }

  public void play(int loops) {
    if (data == null) throw new IllegalStateException("released");
    state = SOUND_PLAYING;
  }

  public void stop() {
    state = SOUND_STOPPED;
  }

  public void release() {
    stop();
    data = null;
  }

  public int getState() {
    return state;
  }
}
