/*
 * Keeps up to ten Nokia Sound slots, each with a priority, and lets only one of them play at a
 * time. load fills a slot from a resource. play starts a slot, records it in playingIndex, and
 * stops or yields to the current sound by comparing their priorities. stop and release clear that
 * record. Because playingIndex 0 also means "nothing playing", a sound in slot 0 is never
 * preempted or reported as current.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public final class SoundPlayer {
	
  public SoundPlayer(GameCanvas vRes) {
	 enabled = true;
	 volume = 50;
	 priorities = new byte[10];	   
     sounds = new Sound[10];
	 resources = vRes;
	 playingIndex = 0;
  }  
  
  private GameCanvas resources;
  private int playingIndex;
  public boolean enabled;
  private byte[] priorities;
  private Sound[] sounds;
  public int volume;
  
  /**
   * i must be in 0..9, and any sound already in that slot is released first. The first six bytes
   * pick the format, and then the whole resource is read again through resources. If an exception
   * occurs, the slot's priority keeps its previous value.
   */
  public final void load(int i, String filename, int priority){
	if(sounds[i] != null) release(i);
	int format=1;
	enabled=false;
	int chunk[] = new int[6];
	try {
	  InputStream in = getClass().getResourceAsStream(filename.toLowerCase());
	  for (int c=0;c<6;c++) {
	    chunk[c] = in.read();
	  }
	  in.close();
	  // A "RIFF" header selects format 5 instead of 1
	  if(chunk[0]==82 && chunk[1]==73 && chunk[2]==70 && chunk[3]==70){
	    format=5;
	  }
	  byte[] midi = resources.readResource(filename);
	  sounds[i] = new Sound(midi, format);
	  System.out.println("Load Successful - "+i);
	} catch(Exception ex) {
	  System.out.println("NoSound "+filename+" "+ex.toString()+" >> "+sounds[i]);
	  return;
    }
	priorities[i] = (byte)priority;
  }

  private boolean isPlaying(int i) {
	if(sounds[i] == null) return false;
	return i == playingIndex && sounds[i].getState() == Sound.SOUND_PLAYING;
  }
  
  private boolean isCurrentPlaying() {
	return playingIndex != 0 && isPlaying(playingIndex);
  }
  
  public final void release(int i) {
	Sound s = sounds[i];
	if(s != null) {
	  stop(i);
	  s.release();
	  sounds[i] = null;
	}
  }

  public final boolean play(int i, int loops) {
	Sound s = sounds[i];
	if(s == null) return false;
	if(volume == 0) {
	  if(isCurrentPlaying()) stop(playingIndex);
	  playingIndex = 0;
	  return false;
	}
	if(playingIndex > 0 && playingIndex != i && isPlaying(playingIndex)) {
	  // A request with lower priority is refused while a higher one is playing; a request with
	  // equal priority takes over.
	  if(priorities[playingIndex] > priorities[i]) return false;
	  stop(playingIndex);
	  playingIndex = 0;
	}
	if (i == playingIndex) stop(i);
	try {
	  if(loops < 0)
	    loops = 0;
	  s.play(loops);
	  playingIndex = i;
	}
	catch(Exception e) {
	  playingIndex = 0;
      return false;
	}
	return true;
  }

  public final void stop(int i) {
	Sound s = sounds[i];
	if(s != null) {
	  if(playingIndex == i) playingIndex = 0;
	  s.stop();
	}
  }
  
}
