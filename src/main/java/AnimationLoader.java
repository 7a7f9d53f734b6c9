/*
 * Loads animation actions from .anj resources for a set of ids, keeps their parsed frame data and
 * images, and draws the pieces of a frame through a clipped Graphics. load first moves the live
 * state into the old* fields and builds new arrays. loadActions and loadImages then reuse any
 * action or image whose id or image name matches the old set, and read the rest from resources.
 * clearOldState finally drops the old set. Parsing reads the shared data buffer through readPos
 * with the little-endian helpers, and interned image names give each action a nameIndex into
 * images, which drawAction uses.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationLoader {

	private InputStream stream;
	private int dataLength;
	private byte[] data;
	private int readPos;
	private String currentName;
	private int actionCount;
	private short[] ids;
	private ActionData[] actions;
	private int stringCount;
	private String[] strings;

	public Image[] images;
	private Image[] cachedImages = new Image[10];

	private int oldActionCount;
	private short[] oldIds;
	private ActionData[] oldActions;
	private int oldStringCount;
	private String[] oldStrings;
	private Image[] oldImages;

	private int currentPart;
	private int currentSub;

	public int imageCount;

	/**
	 * newIds must hold at least actionCountToLoad entries. strings is sized actionCount because
	 * each action interns exactly one image name, so stringCount never exceeds actionCount.
	 */
	public void load(int actionCountToLoad, short[] newIds) {
		pushState();
		actionCount = actionCountToLoad;
		ids = new short[actionCount];
		actions = new ActionData[actionCount];
		strings = new String[actionCount];
		for (int i = 0; i < actionCount; i++) {
			ids[i] = newIds[i];
		}
		loadActions();
		loadImages();
		clearOldState();
	}

	public void release() {
		actions = null;
		ids = null;
		strings = null;
		images = null;
		cachedImages = null;
		System.gc();
	}

	private byte readByte() {
		return data[readPos++];
	}

	// little-endian 16-bit value
	private short readShort() {
		// Adding 256 and masking with 0xFF turns each signed byte into 0..255, because + binds
		// before &. For example, bytes 0x34 then 0x12 give 0x1234. Values of 0x8000 and above come
		// out negative after the short cast.
		return (short) ((data[(readPos++)] + 256 & 0xFF) + ((data[(readPos++)] + 256 & 0xFF) << 8));
	}

	// little-endian 32-bit value
	private int readInt() {
		// The fourth byte, shifted by 24, sets the sign of the result.
		return (data[(readPos++)] + 256 & 0xFF) + ((data[(readPos++)] + 256 & 0xFF) << 8)
				+ ((data[(readPos++)] + 256 & 0xFF) << 16) + ((data[(readPos++)] + 256 & 0xFF) << 24);
	}

	// reads a zero-terminated string from a fixed-size field
	private String readString(int maxLength) {
		byte[] bytes = new byte[maxLength];
		int i;
		for (i = 0; i < maxLength; i++) {
			bytes[i] = readByte();
			if (bytes[i] == 0) {
				// Skips the rest of the field so readPos always advances by maxLength. With
				// maxLength 32 and the zero at i 5, six bytes are read and 26 more are skipped.
				readPos += maxLength - 1 - i;
				break;
			}
		}
		// The terminating zero is left out, and the bytes decode with the platform default
		// charset.
		return new String(bytes, 0, i);
	}

	/**
	 * Finds the position of the id in ITEM_INDEXES and returns the resource name at the same
	 * position in MAP_IMAGE_NAMES. An id that is not present runs past the end of the array.
	 */
	private String nameForId(short newId) {
		int i;
		for (i = 0; newId != GameConstants.ITEM_INDEXES[i]; i++)
			;
		return GameConstants.MAP_IMAGE_NAMES[i];
	}

	/**
	 * Returns the index of str in strings and appends it when it is new, so equal names share one
	 * slot and one image. For example, after "a" and "b", interning "b" returns 1 and "c" is
	 * stored at 2.
	 */
	private int internString(String str) {
		int i = 0;
		if (stringCount != 0) {
			while (!str.equals(strings[i])) {
				i++;
				if (i == stringCount) {
					break;
				}
			}
			if (i == stringCount) {
				strings[i] = str;
				stringCount++;
			}
		} else {
			strings[0] = str;
			stringCount++;
		}
		return i;
	}

	/**
	 * On the first load actions is still null, so the old fields stay empty and nothing is reused.
	 * Otherwise the live arrays are handed over and the counters reset, so the new load can copy
	 * matching entries out of them.
	 */
	private void pushState() {
		if (actions == null) {
			return;
		}
		oldActionCount = actionCount;
		oldIds = ids;
		oldActions = actions;
		oldStringCount = stringCount;
		oldStrings = strings;
		oldImages = images;
		actionCount = 0;
		ids = null;
		actions = null;
		stringCount = 0;
		strings = null;
		images = null;
	}

	private void clearOldState() {
		oldActionCount = 0;
		oldIds = null;
		oldActions = null;
		oldStringCount = 0;
		oldStrings = null;
		oldImages = null;
	}

	private void loadActions() {
		for (int i = 0; i < actionCount; i++) {
			for (int j = 0; j < oldActionCount; j++) {
				if (ids[i] == oldIds[j]) {
					actions[i] = oldActions[j];
					// A reused action must be interned again, because its nameIndex pointed into
					// oldStrings, not into the new strings array.
					actions[i].nameIndex = internString(oldStrings[oldActions[j].nameIndex]);
					break;
				}
			}
		}
		oldActions = null;
		for (int i = 0; i < actionCount; i++) {
			if (actions[i] == null) {
				actions[i] = new ActionData();
				currentName = nameForId(ids[i]);
				try {
					// The resource is opened twice. The first pass only counts bytes so data can
					// be allocated at the exact size, and the second pass fills it with readFully.
					stream = getClass().getResourceAsStream(currentName + ".anj");
					dataLength = 0;
					while (stream.read() != -1) {
						dataLength++;
					}
					stream.close();
					stream = getClass().getResourceAsStream(currentName + ".anj");
					data = new byte[dataLength];
					new DataInputStream(stream).readFully(data);
					stream.close();
				} catch (IOException ex) {
				}
				// parse reads from position 0, and data is released after each file, so only one
				// file's bytes are held at a time.
				readPos = 0;
				actions[i].parse();
				data = null;
			}
		}
	}

	private void loadImages() {
		AssetLoader loader = new AssetLoader();
		images = new Image[stringCount];
		for (int i = 0; i < stringCount; i++) {
			for (int j = 0; j < oldStringCount; j++) {
				// Images are matched by name rather than by id, so actions that share an image
				// name keep a single Image.
				if (strings[i].equals(oldStrings[j])) {
					images[i] = oldImages[j];
					break;
				}
			}
		}
		oldImages = null;
		for (int i = 0; i < stringCount; i++) {
			// A name equal to "ditu.png" is never loaded here, and its slot stays null unless it
			// was reused.
			if (images[i] == null && !strings[i].equals("ditu.png")) {
				images[i] = loader.loadImage(strings[i]);
			}
		}
	}

	/**
	 * Returns the position of str in NORMAL_IMAGE_NAMES. parse stores it per frame in nameIds.
	 */
	public static int indexOfString(String str) {
		int i;
		for (i = 0; !str.equals(GameConstants.NORMAL_IMAGE_NAMES[i]); i++)
			;
		return i;
	}

	/**
	 * Maps an id from the last load to its action index. The id must be present.
	 */
	public int indexOfId(short newId) {
		int i;
		for (i = 0; newId != ids[i]; i++)
			;
		return i;
	}

	/**
	 * Returns the first frame index i whose nameIds[i] equals nameId, scanning the per-frame
	 * nameIds array.
	 */
	public int findPartIndex(int actionIndex, int nameId) {
		int i;
		for (i = 0; nameId != actions[actionIndex].nameIds[i]; i++)
			;
		return i;
	}

	/**
	 * Each getter checks only that the frame lists at least one part. If it does not, the getter
	 * prints a message and returns 0.
	 */
	public short getFrameDelay(int actionIndex, int frameIndex) {
		if (actions[actionIndex].frameParts[frameIndex].length == 0) {
			System.out.println("Error:Action has no frame.");
			return 0;
		}
		return (short) actions[actionIndex].delays[frameIndex];
	}

	public int getFrameLength(int actionIndex, int frameIndex) {
		if (actions[actionIndex].frameParts[frameIndex].length == 0) {
			System.out.println("Error:Action has no frame.");
			return 0;
		}
		return actions[actionIndex].frameLengths[frameIndex];
	}

	public short getPartX(int actionIndex, int frameIndex, int partIndex, int index) {
		if (actions[actionIndex].frameParts[frameIndex].length == 0) {
			System.out.println("Error:Action has no frame.");
			return 0;
		}
		// partIndex picks a part number from the frame, and index picks one of that part's two
		// source rectangles.
		return actions[actionIndex].srcX[actions[actionIndex].frameParts[frameIndex][partIndex]][index];
	}

	public short getPartY(int actionIndex, int frameIndex, int partIndex, int index) {
		if (actions[actionIndex].frameParts[frameIndex].length == 0) {
			System.out.println("Error:Action has no frame.");
			return 0;
		}
		return actions[actionIndex].srcY[actions[actionIndex].frameParts[frameIndex][partIndex]][index];
	}

	public short getPartWidth(int actionIndex, int frameIndex, int partIndex, int index) {
		if (actions[actionIndex].frameParts[frameIndex].length == 0) {
			System.out.println("Error:Action has no frame.");
			return 0;
		}
		return actions[actionIndex].srcWidth[actions[actionIndex].frameParts[frameIndex][partIndex]][index];
	}

	public short getPartHeight(int actionIndex, int frameIndex, int partIndex, int index) {
		if (actions[actionIndex].frameParts[frameIndex].length == 0) {
			System.out.println("Error:Action has no frame.");
			return 0;
		}
		return actions[actionIndex].srcHeight[actions[actionIndex].frameParts[frameIndex][partIndex]][index];
	}

	/**
	 * Draws every sub-piece of the chosen part. The clip is set to the piece size at the part
	 * position plus the sub offset, and the image is drawn shifted back by the piece's source
	 * origin, so only that region shows. For example, a piece with source (40,10) and size 16x16
	 * placed at (100,50) clips to (100,50,16,16) and draws the image at (60,40). Anchor 20 is
	 * TOP|LEFT.
	 */
	public void drawAction(Graphics graphics, int x, int y, int actionIndex, int frameIndex, int partIndex) {
		currentPart = actions[actionIndex].frameParts[frameIndex][partIndex];
		for (int i = 0; i < actions[actionIndex].subCounts[currentPart]; i++) {
			currentSub = actions[actionIndex].subIds[currentPart][i];
			graphics.setClip(
					x + actions[actionIndex].frameX[currentPart] + actions[actionIndex].offsetX[currentPart][i],
					y + actions[actionIndex].frameY[currentPart] + actions[actionIndex].offsetY[currentPart][i],
					actions[actionIndex].widths[currentSub],
					actions[actionIndex].heights[currentSub]
			);
			graphics.drawImage(
					images[actions[actionIndex].nameIndex],
					x + actions[actionIndex].frameX[currentPart] + actions[actionIndex].offsetX[currentPart][i]
							- actions[actionIndex].xOffsets[currentSub],
					y + actions[actionIndex].frameY[currentPart] + actions[actionIndex].offsetY[currentPart][i]
							- actions[actionIndex].yOffsets[currentSub],
					20
			);
		}
	}

	/**
	 * Holds the parsed content of one .anj file. All reads go through the outer loader's data and
	 * readPos.
	 */
	private final class ActionData {

		private int nameIndex;
		private int entryCount;

		private int[] xOffsets;
		private int[] yOffsets;
		private int[] widths;
		private int[] heights;

		private int partCount;
		private short[] frameX;
		private short[] frameY;
		private int[] subCounts;
		private short[][] subIds;
		private short[][] offsetX;
		private short[][] offsetY;
		private byte[] pieceCounts;
		private byte[][] subIndices;
		private short[][] srcX;
		private short[][] srcY;
		private short[][] srcWidth;

		private short[][] srcHeight;
		private int frameTotal;
		private int[] nameIds;
		private int[] frameLengths;
		private short[][] frameParts;
		private byte[] delays;

		private void parse() {
			// The header is 32 skipped bytes, a 32-byte image name, 4 skipped bytes, then the
			// entry count.
			readPos += 32;
			nameIndex = internString(readString(32));
			readPos += 4;
			entryCount = readInt();
			xOffsets = new int[entryCount];
			yOffsets = new int[entryCount];
			widths = new int[entryCount];
			heights = new int[entryCount];
			for (int i = 0; i < entryCount; i++) {
				xOffsets[i] = readInt();
				yOffsets[i] = readInt();
				// Entries are stored as corner pairs, and subtracting the first corner turns the
				// second into a size. For example, 10,20,42,52 gives 32 by 32.
				widths[i] = readInt() - xOffsets[i];
				heights[i] = readInt() - yOffsets[i];
			}
			partCount = readInt();
			frameX = new short[partCount];
			frameY = new short[partCount];
			pieceCounts = new byte[partCount];
			subIndices = new byte[partCount][];
			srcX = new short[partCount][];
			srcY = new short[partCount][];
			srcWidth = new short[partCount][];
			srcHeight = new short[partCount][];
			subCounts = new int[partCount];
			subIds = new short[partCount][];
			offsetX = new short[partCount][];
			offsetY = new short[partCount][];
			for (int i = 0; i < partCount; i++) {
				readPos += 32;
				frameX[i] = readShort();
				frameY[i] = readShort();
				// Every part has exactly two source rectangles, read from the file in reverse
				// order into slot 1, then slot 0.
				pieceCounts[i] = 2;
				subIndices[i] = new byte[pieceCounts[i]];
				srcX[i] = new short[pieceCounts[i]];
				srcY[i] = new short[pieceCounts[i]];
				srcWidth[i] = new short[pieceCounts[i]];
				srcHeight[i] = new short[pieceCounts[i]];
				for (int j = pieceCounts[i] - 1; j >= 0; j--) {
					subIndices[i][j] = (byte) j;
					srcX[i][j] = (short) readInt();
					srcY[i][j] = (short) readInt();
					srcWidth[i][j] = (short) (readInt() - srcX[i][j]);
					srcHeight[i][j] = (short) (readInt() - srcY[i][j]);
				}
				subCounts[i] = readInt();
				subIds[i] = new short[subCounts[i]];
				offsetX[i] = new short[subCounts[i]];
				offsetY[i] = new short[subCounts[i]];
				for (int j = 0; j < subCounts[i]; j++) {
					subIds[i][j] = readShort();
					offsetX[i][j] = readShort();
					offsetY[i][j] = readShort();
					// Each sub record is 8 bytes: an id, the x and y offsets, and 2 skipped bytes.
					readPos += 2;
				}
			}
			frameTotal = readInt();
			nameIds = new int[frameTotal];
			frameLengths = new int[frameTotal];
			frameParts = new short[frameTotal][];
			delays = new byte[frameTotal];
			for (int i = 0; i < frameTotal; i++) {
				nameIds[i] = indexOfString(readString(32));
				// The file value is scaled by 50/62 with integer division and clamped to at least
				// 1. For example, 124 gives 100, and 1 gives 1 instead of 0. Results above 127
				// wrap in the byte cast.
				delays[i] = (byte) Math.max(1, readShort() * 50 / 62);
				frameLengths[i] = readInt();
				frameParts[i] = new short[frameLengths[i]];
				for (int j = 0; j < frameLengths[i]; j++) {
					frameParts[i][j] = readShort();
				}
			}
		}
	}
}
