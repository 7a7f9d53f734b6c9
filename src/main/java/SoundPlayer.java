/*
 * Wraps one MMAPI Player for a numbered sound resource and offers play, stop, volume and mute
 * calls. The file extension and MIME type come from SOUND_TYPES. The constructor realizes the
 * player and fetches its VolumeControl. Any failure is swallowed and leaves a null, which play,
 * stop, release, close and the volume methods check. The shared GameState.soundHalted flag makes
 * play and stop return early, while playerUpdate and release clear it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {

	private Player player;
	private InputStream stream;
	private VolumeControl volumeControl;
	private String fileExtension;
	private String mimeSubtype;
	public int soundId;
	/**
	 * Counted down by playerUpdate while it is positive.
	 */
	public int loopsLeft;
	public boolean ready;

	public SoundPlayer(int id) {
		try {
			loopsLeft = 0;
			ready = true;
			soundId = id;
			setType(GameConstants.SOUND_TYPES[id]);
			stream = getClass()
					.getResourceAsStream("/sound/" + id + "." + fileExtension);
			player = Manager.createPlayer(stream, "audio/" + mimeSubtype);
			player.addPlayerListener(this);
			player.realize();
			volumeControl = (VolumeControl) player
					.getControl("VolumeControl");
			stream = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	public void playerUpdate(Player player, String event, Object data) {
		if (event == PlayerListener.END_OF_MEDIA) {
			if (loopsLeft > 0) {
				loopsLeft--;
			}
			ready = true;
			// Rewinding at end of media makes the next play start from the beginning.
			seek(0L);
			if (GameState.soundHalted) {
				GameState.soundHalted = false;
			}
		}
	}

	public void stopLoop(int loopId) {
	}

	public void play(int loopCount) {
		if (GameState.soundHalted) {
			return;
		}
		// A player that is already started is left alone, so play does not restart a running
		// sound.
		if ((player != null) && (player.getState() != Player.STARTED)) {
			try {
				// A loopCount of 0 keeps whatever loop count the player already had.
				if (loopCount != 0) {
					player.setLoopCount(loopCount);
				}
				seek(0L);
				player.start();
			} catch (Exception e) {
				System.out.println("error!!");
			}
		}
	}

	public void stop() {
		if (GameState.soundHalted) {
			return;
		}
		try {
			if (player == null) {
				return;
			}
			// The checks run in order. Stopping a started player moves it to PREFETCHED, and the
			// next check then deallocates it.
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			if (player.getState() == Player.PREFETCHED) {
				player.deallocate();
			}
			if (player.getState() == Player.REALIZED) {
				player.deallocate();
			}
		} catch (Exception e) {
		}
	}

	public void release() {
		// Unlike stop, release clears soundHalted first, so the stop and deallocate steps always
		// run.
		if (GameState.soundHalted) {
			GameState.soundHalted = false;
		}
		try {
			if (player == null) {
				return;
			}
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			if (player.getState() == Player.PREFETCHED) {
				player.deallocate();
			}
			if (player.getState() == Player.REALIZED) {
				player.deallocate();
			}
		} catch (Exception e) {
		}
	}

	public void setVolume(int volume) {
		try {
			if (volumeControl != null) {
				// The level is volume times ten on VolumeControl's 0 to 100 scale, so 0 to 10
				// covers the full range. For example, 7 gives 70.
				volumeControl.setLevel(volume * 10);
			}
		} catch (Exception e) {
		}
	}

	public void setMute(boolean mute) {
		try {
			if (volumeControl != null)
				volumeControl.setMute(mute);
		} catch (Exception e) {
			System.out.println("setMute error!!");
		}
	}

	public void close() {
		if (player != null) {
			// A closed player cannot be restarted. Clearing the field makes play and stop skip it
			// afterwards.
			player.close();
			player = null;
		}
		try {
			stream.close();
		} catch (Exception e) {
		}
		stream = null;
		volumeControl = null;
		fileExtension = null;
		mimeSubtype = null;
		System.gc();
	}

	public void seek(long position) {
		try {
			player.setMediaTime(position);
		} catch (Exception e) {
		}
	}

	private void setType(int type) {
		if (type == 0) {
			fileExtension = "amr";
			mimeSubtype = "amr";
		} else if (type == 1) {
			fileExtension = "mid";
			mimeSubtype = "midi";
		} else if (type == 2) {
			fileExtension = "wav";
			mimeSubtype = "x-wav";
		}
	}

}
