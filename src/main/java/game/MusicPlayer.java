package game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays background music using MMAPI.
 * Note, only one player is ever expected to exist concurrently.
 */
public final class MusicPlayer {

	private static Player player;
	private static String path;
	private static VolumeControl gainControl;
    private static int volume=6;
	public static void playTrack(String path) {
		try {
			// The path is stored before the volume check, so a track requested while muted can
			// start later through replay.
			MusicPlayer.path = path;
			if (volume<=0||MusicPlayer.path==null) {
				return;				
			}
            MusicPlayer.stop();
            System.out.println("load sound:" + path);
			InputStream is = path.getClass().getResourceAsStream("/" + path);
			player = Manager.createPlayer(is, "audio/midi");
			// A loop count of -1 repeats the track indefinitely.
			player.setLoopCount(-1);
			player.realize();
			player.prefetch();
			gainControl = (VolumeControl) player.getControl("VolumeControl");
			// Volume 0..10 maps onto VolumeControl's 0..100 scale.
			gainControl.setLevel(volume*10);
			player.start();
			MusicPlayer.path = path;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void setVolume(int v){
		if(v<0){
			v=0;
		}else if(v>10){
			v=10;
		}
		// Stop released the player, so going from muted to audible restarts the remembered track.
		// While audible, only the level changes.
		if(volume<=0){
			volume=v;
			if(volume>0){
				replay();
			}
		}else{
			volume=v;
			if(volume>0){
			   if(gainControl!=null)
			   gainControl.setLevel(volume*10);
			}else{
				stop();
			}
		}
	}

	/**
	 * Cancel current track (if there is one) and replay it
	 */
	public static void replay() {
		stop();
		playTrack(path);
	}

	/**
	 * Stop playing the music (if there is any)
	 */
	public static void stop() {
		if (player != null) {
			try {
				player.stop();
				player.close();
				player = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
