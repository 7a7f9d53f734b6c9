/**
 * Translates vendor key codes into the game's internal key codes, where one result depends on the
 * previous key stored in GameState.lastKey, and turns internal codes 1 and 2 into direction
 * values.
 */
public final class KeyMap {

	public static final int WIDTH = 240;
	public static final int HEIGHT = 320;
	public static final int MODE_NORMAL = 0;
	public static final int MODE_ROTATED = 1;

	public static int mapKeyCode(int vendorCode) {
		// This function translates cell phone key codes to the internal game key codes.
		switch (vendorCode) {
			case -5:
			case 53:
				// For example, 53 gives 5 if the last key was -12, and gives 10 otherwise.
				if ((GameState.lastKey == -5) || (GameState.lastKey == -16)
						|| (GameState.lastKey == -12)) {
					return 5;
				}
				return 10;
			case -3:
			case 52:
				return 4;
			case -2:
			case 56:
				return 8;
			case -7:
				return 3;
			case -6:
				return 10;
			case -4:
			case 54:
				return 6;
			case -1:
			case 50:
				return 2;
			case 35:
				return 35;
			case 42:
				return 42;
			// Any code not listed passes through unchanged, as 35 and 42 do.
			default:
				return vendorCode;
		}
	}

	public static int toDirection(int keyCode) {
		if (keyCode == 1) {
			return 0;
		}
		if (keyCode == 2) {
			return 1;
		}
		// Every code other than 1 or 2, including 0, yields 100.
		return 100;
	}

}
