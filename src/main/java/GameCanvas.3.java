import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
	int screenHeight;
	int centerY;
	int screenWidth = getWidth();
	int centerX;
	static long now;
	static String[][] textTable;
	static boolean cached = false;
	static int difficulty;
	static short[][] shortData;
	boolean busy;
	int counter;
	boolean ready;
	int phase;
	boolean running;
	boolean dirty;
	static boolean leftFlag;
	static short[][] spriteInfo;
	static byte levelMode;
	static byte levelFlag;
	static int mapRange;
	Image img;
	Image imgEL0;
	Image imgEL1;
	boolean isFinished;
	boolean repaintFlag;
	int loadSize;
	int xPos;
	int loadY;
	static int bgLoadingColor;
	boolean alternate;
	static boolean showDamage;
	static int levelEntries;
	static int mapColumns;
	static boolean characterTile3;
	static int entryValues;
	static int frameCount;
	static int healAmount;
	static int characterIndex;
	static boolean enemy3;
	static byte[][] blockMap;
	static byte[][] baseTerrain;
	static int[][] bulkCounters;
	static byte[][] map2;
	static int[][] minEntries;
	static byte[][] levelSprites;
	static byte[][] mapImages;
	static byte[][] mapColors;
	static short[][] map;
	static int hasPowerUp;
	boolean direction;
	static byte skillLevel;
	long loadLimit;
	static boolean[] visibleEntries;
	static int[][] paletteCache;
	static byte[][] spriteMask;
	static boolean cacheVisible;
	static boolean rareEnemyFlag;
	static boolean attempts;
	boolean isPaused;
	boolean showLoadingText;
	static int maxX;
	int visibleSize;
	static int maxY;

	private static final void loadSprites()
	{
		prepareSprites();
		frameCount = spriteInfo.length;
		// Runs only once; later calls keep the existing caches.
		if (paletteCache != null && spriteMask != null) return;
		
		paletteCache = new int[frameCount][];
		spriteMask = new byte[frameCount][];
		for (int i = 0; i < entryValues; ++i)
		{
			Image image = null;
			byte[] spriteData = null;
			// With visibleEntries null every entry is loaded. A failed load leaves both image and
			// spriteData null and still reaches cacheSprites.
			if (visibleEntries == null || visibleEntries[i])
			{
				try
				{
					Thread.sleep(33L);
					byte[] data = Settings.resources.load(new StringBuffer().append("/u").append(i).append(".png").toString(), -1);
					// Data starting with three 38 bytes is rebuilt directly instead of being
					// decoded as an image.
					if (data[0] == 38 && data[1] == 38 && data[2] == 38)
						spriteData = data;
					else
						image = Settings.createImage(data);
				}
				catch (Exception _ex) {}
			}
			if (spriteData != null) rebuildSprites(spriteData, i);
			else cacheSprites(image, i);

			for (int j = 0; j < frameCount; ++j)
			{
				if (spriteInfo[j][9] != i || paletteCache[j] == null) continue;
				// trim trailing unused palette entries
				int destFrame = paletteCache[j].length;
				for (int k = paletteCache[j].length - 1; k > 0; --k)
				{
					if (paletteCache[j][k] != 0)
					{
						destFrame = k + 1;
						break;
					}
				}
				// Frames are only trimmed if the trimmed palette stays under 128 entries and saves
				// more than two. Example: 256 entries with the last non-zero one at 40 gives a
				// 42-entry copy, keeping one zero slot.
				if (destFrame >= 128) continue;
				if (destFrame + 2 >= paletteCache[j].length) continue;
				
				// Collected before the swap because sharing is tested by identity; every frame
				// that shared the old array gets the new one, so sharing is kept.
				boolean[] relatedMasks = new boolean[frameCount];
				for (int k = 0; k < frameCount; ++k)
					relatedMasks[k] = spriteInfo[k][9] == i && paletteCache[k] != null && paletteCache[k] == paletteCache[j];
				int[] expanded = new int[destFrame + 1];
				System.arraycopy(paletteCache[j], 0, expanded, 0, expanded.length);
				paletteCache[j] = expanded;
				for (int k = 0; k < frameCount; ++k)
					if (relatedMasks[k]) paletteCache[k] = expanded;
				expanded = null;
			}
		}
	}

	private static final void computeVisibleEntries()
	{
		visibleEntries = null;
		if (cached || spriteInfo == null || minEntries == null) return;
		
		// Entries 8 and up are always loaded; 0..7 only when used by one of the first 30 active
		// objects other than the character. Bad indices throw and are skipped.
		visibleEntries = new boolean[entryValues];
		for (int i = 8; i < visibleEntries.length; visibleEntries[i++] = true);
		for (int i = 0; i < 30; ++i)
		{
			try
			{
				if (minEntries[0][i] != 0 && i != characterIndex)
				{
					short raw = spriteInfo[minEntries[6][i]][9];
					visibleEntries[raw] = true;
				}
			}
			catch (Exception _ex) {}
		}
	}

	private static final void copyTileToNearbyCell(int x, int y, boolean isX)
	{
		if (isX) return;
		short[][] arr = map;
		// Searches distance 1 then 2, only cells in the same row or column. Cells in the same
		// column read blockMap and the rest read baseTerrain. Only one cell is changed per call.
		for (int i = 1; i <= 2; i++) {
		for (int j = y - i; j <= y + i; j++) {
		for (int k = x - i; k <= x + i; k++) {
			if (k == x && j == y) continue;
			if (k != x && j != y) continue;
			if (k < 0 || k > maxX || j < 0 || j > maxY) continue;
			byte[][] check = (k == x) ? blockMap : baseTerrain;
			if (check[k][j] == 0) continue;
			
			int tile = check[k][j];
			if (tile < 0) tile += 256;
			if (tile >= mapRange || ((arr[tile][levelEntries] != 0) && !isX)) continue;
			
			int empty;
			// Walks down past empty rows, so empty ends on the first free row after the last used
			// one; none is free when the last row is used.
			for (empty = mapRange-1; arr[empty][0] == 0 && arr[empty][1] == 0 && arr[empty][levelEntries - 1] == 0;)
				empty--;
			
			empty++;
			if (empty >= mapRange) return;
			if (empty < mapRange) {
				for (int h = 0; h < levelEntries; h++)
					arr[empty][h] = arr[tile][h];
				
				int variant = 35;
				if (isX) variant = 37;
				else if (Display2.instance.randomPercent() < 50) variant++;

				arr[empty][levelEntries] = (short)variant;
				arr[empty][levelEntries + 1] = (short)(48 + spriteInfo[variant][3]);

				// Indices above 127 are stored negative and read back by adding 256.
				check[k][j] = (byte)empty;
				return;
			}
		}}}
	}

	private static final void applyDamage(int obj, int damage)
	{
		// Runs on the unscaled damage.
		if (obj == characterIndex && damage > 2) Display2.instance.flushSave();
		if (obj == characterIndex)
		{
			// Player: halved at skill 0, times 1.25 at skill 2. Others: times 1.5 unless skill 2.
			// Example: 7 becomes 3, 8 and 10.
			if (skillLevel == 0) damage >>= 1;
			if (skillLevel == 2) damage = 5 * damage >> 2;
		}
		else if (skillLevel != 2) damage = 3 * damage >> 1;
		
		if (damage < 1) damage = 1;
		if (obj == characterIndex && showDamage)
		{
			healAmount++;
			return;
		}

		// The difficulty pool absorbs about three quarters of the hit. Example: damage 8 with pool
		// 10 takes 6 from the pool, leaving damage 8 - 13/3 = 4.
		if (obj == characterIndex && difficulty > 0)
		{
			int amount = 3 * damage + 2 >> 2;
			if (amount > difficulty) amount = difficulty;
			if (amount < 1) amount = 1;
			
			difficulty -= amount;
			damage -= (2 * amount + 1) / 3;
			if (damage < 1) damage = 1;
		}
		// May go below zero.
		minEntries[12][obj] -= damage;
	}

	private static final void updateFlags()
	{
		// levelMode wraps around in both directions, 0..levelFlag.
		if (levelMode < 0) levelMode = levelFlag;
		if (levelMode > levelFlag) levelMode = 0;
		attempts = hasPowerUp == 0;
		cacheVisible = levelMode >= 1;
		rareEnemyFlag = levelMode >= 1 && !attempts;
		// enemy3 implies map2 and levelSprites are non-null, so code checking enemy3 can read
		// map2.
		enemy3 = levelMode >= 2 && map2 != null && levelSprites != null;
		characterTile3 = levelMode >= 1;
	}

	/**
	 * Cells are 64 units wide, so column is the 0..63 offset inside the cell, mirrored when the
	 * ray runs in the negative direction. Returns {tile, column, colorIndex, shade, shadeLevel,
	 * brightness}; the shade and shadeLevel arguments are only overwritten.
	 */
	private static final int[] computeTileDisplay(boolean isY, int posX, int offsetX, int stepX, int posY, int cellX, int cellY, int sign, int lastMouseY, long dim, int[] vertical,
												  int shade, int shadeLevel, int varA, int varB, int mapOffsetY, int mapOffsetX)
	{
		int tile = 0;
		int column = 0;
		int brightness = 0;
		byte colorIndex = 0;
		if (!isY) {
			tile = blockMap[cellX][cellY];
			column = posX - (cellX << 6);
			if (lastMouseY > 0) {
				column = (0x40 - column) - 1;
			}
		}
		else {
			tile = baseTerrain[cellX][cellY];
			column = posY - (cellY << 6);
			if (sign < 0) {
				column = (0x40 - column) - 1;
			}
		}

		if (tile < 0) {
			tile += 0x100;
		}

		boolean invertY = isY;
		// At a cell edge, switch to the other map and mirror the column when the axis differs from
		// the one leftFlag kept from the previous call.
		if ((column == 0 || column == 0x3f) && isY != leftFlag && tile < mapRange) {
			column = (0x40 - column) - 1;
			invertY = !isY;
			if (isY) {
				tile = blockMap[cellX][cellY];
			}
			else {
				tile = baseTerrain[cellX][cellY];
			}
			if (tile < 0) {
				tile += 256;
			}
		}

		if (tile < mapRange) {
			leftFlag = invertY;
		}

		int initialPosY = column;
		boolean hasOffset = false;
		// Tiles at or above mapRange are moving tiles whose offset comes from the matching
		// bulkCounters row (slot 5, via findCounterAt).
		if (tile >= mapRange) {
			tile -= mapRange;
			hasOffset = true;
		}

		long result = 0L;
		if (hasOffset)
		{
			int dx = 0;
			int dy = 0;
			if (!isY) {
				dx++;
			}
			else {
				dy++;
			}

			// Reads the neighbour cell, so cellX + 1 or cellY + 1 must be inside blockMap.
			boolean isEmpty = isY ^ blockMap[cellX + dx][cellY + dy] == 0;
			int delta = findCounterAt(cellX, cellY)[1];
			if (!isY) {
				if (lastMouseY < 0) {
					delta = -delta;
				}
				if (cellX > 0 && unsign(blockMap[cellX - 1][cellY]) >= mapRange) {
					delta = -delta;
				}
			}
			else {
				if (sign < 0) {
					delta = -delta;
				}
				if (cellY < maxY && unsign(blockMap[cellX][cellY + 1]) >= mapRange) {
					delta = -delta;
				}
			}

			int initialDelta = delta;
			if (isY == isEmpty)
			{
				column -= delta;
				// A shift past either cell edge empties the tile and clamps the column; the axis
				// flips unless the map offset's magnitude is exactly 0x8000.
				if (column < 0) {
					column = 0;
					tile = 0;
					boolean flip = false;
					if (!isY) {
						int absStepY = mapOffsetY;
						if (absStepY < 0) {
							absStepY = -absStepY;
						}
						if (absStepY != 0x8000) {
							flip = true;
						}
					}
					else {
						int absMapOffsetX = mapOffsetX;
						if (absMapOffsetX < 0) {
							absMapOffsetX = -absMapOffsetX;
						}
						if (absMapOffsetX != 0x8000) {
							flip = true;
						}
					}
					if (flip) {
						isY = !isY;
					}
					initialDelta = delta - initialPosY;
					initialPosY = 0x3f;
				}
				if (column >= 0x40) {
					initialDelta = column - 0x40 + 1;
					column = 0x3f;
					boolean flip = false;
					if (!isY) {
						int absStepY = mapOffsetY;
						if (absStepY < 0) {
							absStepY = -absStepY;
						}
						if (absStepY != 0x8000) {
							flip = true;
						}
					}
					else {
						int absMapOffsetX = mapOffsetX;
						if (absMapOffsetX < 0) {
							absMapOffsetX = -absMapOffsetX;
						}
						if (absMapOffsetX != 0x8000) {
							flip = true;
						}
					}
					if (flip) {
						isY = !isY;
					}
					initialPosY = 0;
					tile = 0;
				}
			}

			if (isY != isEmpty)
			{
				if (!isY) {
					tile = blockMap[cellX][cellY];
				}
				else {
					tile = baseTerrain[cellX][cellY];
				}
				if (tile < 0) {
					tile += 256;
				}
				if (tile >= mapRange) {
					tile -= mapRange;
				}

				int offset = initialPosY;
				int slide = 0;
				int shift = 31;
				if (!isY) {
					result = (long)initialDelta * varA;
					long offsetcomputation = result * mapOffsetX;
					int moved;
					// Negating before the shift makes the 31-bit fixed-point product round toward
					// zero for both signs.
					if (offsetcomputation > 0L) {
						moved = (int)(slide + (offsetcomputation >> shift));
					}
					else {
						moved = (int)(slide - (-offsetcomputation >> shift));
					}
					if (result < 0L) {
						result = -result;
					}
					if (initialDelta < 0) {
						moved = -moved;
					}
					column = offset + moved;
				}
				else {
					result = (long)initialDelta * varB;
					long offsetcomputation = result * mapOffsetY;
					int moved;
					if (offsetcomputation > 0L) {
						moved = (int)(slide + (offsetcomputation >> shift));
					}
					else {
						moved = (int)(slide - (-offsetcomputation >> shift));
					}
					if (result < 0L) {
						result = -result;
					}
					if (initialDelta < 0) {
						moved = -moved;
					}
					column = offset - moved;
				}
				if (column < 0) {
					column = 0;
					tile = 0;
				}
				if (column > 0x3f) {
					column = 0x3f;
					tile = 0;
				}
			}
		}

		brightness = 0;
		if (tile != 0)
		{
			if (enemy3) {
				colorIndex = map2[cellX][cellY];
			}

			vertical[0] = 0x7fffffff;
			shade = (int)(dim + result + now >> 13);
			// Adding 4 before the shift rounds to the nearest eighth, e.g. shade 13 gives 2.
			shadeLevel = shade + 4 >> 3;
			brightness = (int)(dim + result >> 12);
		}
		return new int[] { tile, column, colorIndex, shade, shadeLevel, brightness };
	}

	/**
	 * Returns {row, slot 5, slot 6} for the first row with either endpoint at (i, j). The scan
	 * stops at the first null row. Gives {-1, 0, 0} when nothing matches.
	 */
	private static final int[] findCounterAt(int i, int j)
	{
		int k = -1;
		int[][] subArr = bulkCounters;
		for (int l = -1; ++l < subArr.length && subArr[l] != null;)
		{
			if (subArr[l][1] == i && subArr[l][2] == j)
			{
				k = l;
				break;
			}
			if (subArr[l][3] == i && subArr[l][4] == j)
			{
				k = l;
				break;
			}
		}
		int arrI = 0;
		int arrJ = 0;
		if (k >= 0)
		{
			arrI = subArr[k][5];
			arrJ = subArr[k][6];
		}
		return new int[] { k, arrI, arrJ };
	}

	private static final void updateObjectAnimation(boolean useZero)
	{
		int[][] subArray = bulkCounters;
		int playerTileX = minEntries[1][characterIndex] >> 6;
		int playerTileY = minEntries[2][characterIndex] >> 6;
		int index = minEntries[8][characterIndex];
		boolean tileHot = isHot(playerTileX, playerTileY);
		int nearDist = 2;
		int amount = 8;
		if (amount < 1) amount = 1;
		byte tileVariant = 0;

		for (int i = -1; ++i < subArray.length && subArray[i] != null;)
		{
			int row1 = subArray[i][1];
			int row2 = row1;
			int col1 = subArray[i][2];
			int col2 = col1;
			
			byte firstMark = 0;
			if (row1 >= 0)
			{
				firstMark = mapImages[row1][col1];
				if (firstMark == 0 && mapColors != null) firstMark = mapColors[row1][col1];
				if (map2 != null) tileVariant = map2[row1][col1];
			}

			byte secondMark = 0;
			row2 = subArray[i][3];
			col2 = subArray[i][4];
			if (row2 >= 0)
			{
				secondMark = mapImages[row2][col2];
				if (secondMark == 0 && mapColors != null) secondMark = mapColors[row2][col2];
				if (map2 != null) tileVariant = map2[row2][col2];
			}

			int changeX = row1 - playerTileX;
			if (changeX < 0) changeX = -changeX;
			int changeY = col1 - playerTileY;
			if (changeY < 0) changeY = -changeY;
			if (changeX < changeY) changeX = changeY;

			int minValue = 0;
			int maxValue = 0x3f;
			// Rows with slot 8 set move only within 16..36 and, when stopped, have a 30% chance to
			// start in a random direction.
			if (subArray[i][8] != 0)
			{
				minValue = 16;
				maxValue = 36;
				if (subArray[i][6] == 0 && Display2.instance.randomPercent() < 30)
				{
					if (Display2.instance.randomPercent() < 50) subArray[i][6] = amount;
					else subArray[i][6] = -amount;
				}
			}

			if (subArray[i][6] == 0)
			{
				// A stopped row opens (+8) when the player is within 2 cells of its first endpoint
				// (larger of dx, dy); otherwise it closes.
				if (changeX <= nearDist && (!enemy3 || map2 == null || !tileHot || Math.abs(tileVariant - index) <= mapColumns))
					subArray[i][6] = amount;
				else
					subArray[i][6] = -amount;
			}

			if (firstMark > 0 || secondMark > 0) subArray[i][6] = amount;
			int lastFrame = subArray[i][5];
			if (useZero) lastFrame = -1;
			subArray[i][5] += subArray[i][6];
			
			// Reaching either limit clamps and stops the row.
			if (subArray[i][5] < minValue)
			{
				subArray[i][5] = minValue;
				subArray[i][6] = 0;
			}
			if (subArray[i][5] > maxValue)
			{
				subArray[i][5] = maxValue;
				subArray[i][6] = 0;
			}
			if (subArray[i][5] != lastFrame && (subArray[i][5] != 0 && subArray[i][5] == 63)) ;
		}
	}
	
	/**
	 * Builds a copy of the object's frame in the second-to-last spriteInfo slot and points the
	 * object at it. Any exception leaves this work partly done.
	 */
	private static final void spawnUnit(int obj, boolean isPlayer)
	{
		try {
			minEntries[12][obj] = 0;
			int ret = minEntries[6][obj];
			int getInfo = spriteInfo.length - 2;
			short spriteWidth = spriteInfo[ret][2];
			short spriteHeight = spriteInfo[ret][3];
			short positionWidth = spriteInfo[ret][4];
			short positionHeight = spriteInfo[ret][5];
			boolean validData = spriteWidth > 0 && spriteHeight > 0 && positionWidth > 0 && positionHeight > 0 && spriteMask[ret] != null && paletteCache[ret] != null;

			int finalW = 64;
			int finalH = 64;
			int desiredW = 64;
			int desiredH = 64;
			if (validData) {
				// Scales the canvas so the position box maps to 64. Example: sprite 32x48 in a
				// 64x96 box gives a 32x32 canvas.
				finalW = (short)(desiredW * spriteWidth / positionWidth);
				finalH = (short)(desiredH * spriteHeight / positionHeight);
			}
			spriteInfo[getInfo][2] = (short)finalW;
			spriteInfo[getInfo][3] = (short)finalH;
			spriteInfo[getInfo][4] = (short)desiredW;
			spriteInfo[getInfo][5] = (short)desiredH;
			spriteMask[getInfo] = null;
			spriteMask[getInfo] = new byte[finalW * finalH];
			paletteCache[getInfo] = new int[128];

			byte[] maskOut = spriteMask[getInfo];
			byte[] maskIn = spriteMask[ret];
			if (validData) {
				System.arraycopy(paletteCache[ret], 0, paletteCache[getInfo], 0, paletteCache[ret].length);
				int offsetX = finalW - spriteWidth >> 1;
				int offsetY = finalH - spriteHeight >> 1;
				int n = 0;
				for (int k = 0; k < spriteWidth; k++) {
					for (int p = 0; p < spriteHeight; p++) {
						maskOut[(k + offsetY) * finalW + p + offsetX] = maskIn[n];
						n++;
					}
				}
			}

			int colorValue = 11316396;
			if (isPlayer) colorValue = 0xff0000;
			// The last palette entry (127) gets this opaque colour, red for the player; the spots
			// below are painted with it.
			int colorArgb = colorValue | 0xff000000;
			int l = paletteCache[getInfo].length - 1;
			paletteCache[getInfo][l] = colorArgb;

			// scatter random square spots of the last palette colour
			int numShapes = 8 + Math.abs(Display2.instance.random.nextInt() % 7);
			int minSize = 1;
			int maxSize = finalW >> 4;
			if (maxSize < minSize) maxSize = minSize;
			for (int s = 0; s < numShapes; s++) {
				int x = Math.abs(Display2.instance.random.nextInt() % finalW);
				if (x >= finalW) x = finalW - 1;
				int y = Math.abs(Display2.instance.random.nextInt() % finalH);
				if (y >= finalH) y = finalH - 1;
				int size = minSize + Math.abs(Display2.instance.random.nextInt() % maxSize);
				for (int yd=y; yd < y+size && yd<finalH; yd++) {
					for (int xd=x; xd < x+size && xd<finalW; xd++) {
						maskOut[yd*finalW + xd] = (byte)l;
					}
				}
			}
			minEntries[6][obj] = getInfo;
			// Shifts the object by half the height difference so it stays level.
			minEntries[8][obj] -= desiredH - positionHeight >> 1;
		}
		catch (Exception e) { }
	}

	private final void clearRepaintFlag(Graphics g)
	{
		if (repaintFlag) repaintFlag = false;
	}

	private final void paintLoadingBar(Graphics g)
	{
		int withY = screenHeight;
		g.setClip(0, visibleSize, screenWidth, withY);
		try
		{
			if (img == null) {
				if (isPaused) {
					// While paused, black bands close from top and bottom; loading waits until
					// they pass the middle plus a sixteenth. Example: height 208 gives steps of 8
					// and a limit of 117.
					loadY += screenHeight / 24;
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, loadY);
					g.fillRect(0, screenHeight - loadY, screenWidth, loadY);
					if (loadY <= (screenHeight >> 1) + (screenHeight >> 4)) return;
				}
				try
				{
					try
					{
						String path = "/ill.png";
						if (isPaused) path = "/ilw.png";
						img = Image.createImage(path);
					}
					catch (Exception _ex) {}
				}
				catch (OutOfMemoryError _ex) {}
				// A 1x1 image stops this block from repeating; the width check below then skips
				// drawing it.
				if (img == null) img = Image.createImage(1, 1);
				try
				{
					if (imgEL0 == null) imgEL0 = Image.createImage("/el0.png");
					if (imgEL1 == null) imgEL1 = Image.createImage("/el1.png");
				}
				catch (Exception _ex)
				{
					// Both are cleared together, so later code only checks imgEL0.
					imgEL0 = null;
					imgEL1 = null;
				}
				catch (OutOfMemoryError _ex)
				{
					imgEL0 = null;
					imgEL1 = null;
				}
				loadY = visibleSize + 3;
				loadSize = 0;
				xPos = screenWidth;
			}
			boolean drawPixelStrip = true;
			int left = screenWidth >> 1;
			if (!isFinished) {
				g.setColor(0);
				int halfStringLen = Fonts.bitmap.getHeight() + 5 >> 1;
				loadSize += 2;
				loadSize = halfStringLen + 1;
				if (loadSize > halfStringLen) {
					loadLimit = System.currentTimeMillis();
					isFinished = true;
					direction = true;
				}
			}
			if (!drawPixelStrip) return;
			int textIndex = 0;
			if (isPaused) {
				textIndex = 1;
				if (alternate) textIndex++;
			}
			String load = textTable[3][textIndex];
			int fontHeight = Fonts.bitmap.getHeight() - Fonts.bitmap.lineSpacing;
			int expectedTextHeight = Fonts.bitmap.getHeight() + 2;
			int stringPadding = 4;
			int stringPixelLen = Fonts.bitmap.stringWidth(load);
			int startStringX = left - (stringPadding + stringPixelLen >> 1);
			int percentHeight = loadSize;
			int barHeight = loadSize << 1;
			loadY = (screenHeight >> 1) - percentHeight;
			if (img != null && img.getWidth() > 4)
				g.drawImage(img, centerX, centerY, 3);
			else if (isFinished) {
				if (!isPaused)
					g.setColor(bgLoadingColor);
				else
					g.setColor(65280);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			if (imgEL0 == null) {
				g.setColor(0);
				if (isFinished) fillColorRect(g, 0, loadY, screenWidth, barHeight);
				g.fillRect(0, loadY, screenWidth, barHeight);
				if (isPaused) g.setColor(65280);
				else g.setColor(0xff0000);
				g.drawLine(0, loadY, screenWidth, loadY);
				g.drawLine(0, loadY + barHeight - 1, screenWidth, loadY + barHeight - 1);
				g.setColor(0);
				g.setFont(Fonts.system);
				if (barHeight >= expectedTextHeight && showLoadingText)
					Fonts.bitmap.drawString(g, load, startStringX + 2, loadY + (barHeight - fontHeight >> 1), 20);
				return;
			}
			loadY = screenHeight - (imgEL0.getHeight() >> 1);

			int bald = xPos;
			if (bald < screenWidth - imgEL0.getWidth())
				bald = screenWidth - imgEL0.getWidth();
			// 4 | 2 is LEFT | VCENTER; below, 8 | 2 is RIGHT | VCENTER.
			g.drawImage(imgEL0, bald, loadY,
				4 | 2);
			int ahead = fontHeight + 6;
			if (xPos < bald) {
				int barLen = bald - xPos;
				g.setColor(0);
				g.fillRect(xPos, loadY - (ahead >> 1), barLen, ahead);
				g.setColor(156, 254, 8);
				g.drawLine(xPos, loadY - (ahead >> 1), xPos + barLen - 1, loadY - (ahead >> 1));
				g.drawLine(xPos, loadY + (ahead >> 1), xPos + barLen - 1, loadY + (ahead >> 1));
				if (xPos <= imgEL1.getWidth())
					Fonts.bitmap.drawString(g, load, xPos + (barLen - Fonts.bitmap.stringWidth(load) >> 1), loadY - (fontHeight >> 1),
								 20);
			}
			g.drawImage(imgEL1, xPos, loadY,
						0x8 | 0x2);
			int w2 = imgEL0.getWidth() >> 1;
			if (w2 < 1) w2 = 1;
			// imgEL1 slides left by half of imgEL0's width each frame and stops at its own width.
			xPos -= w2;
			if (xPos < imgEL1.getWidth()) xPos = imgEL1.getWidth();
		}
		catch (Exception exc)
		{
		}
	}
}
