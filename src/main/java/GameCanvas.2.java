import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable
{
	int screenWidth = getWidth();
	int scrollPos;
	static int[] fogColors;
	static long startTime;
	static int frameCount;
	Image backImage;
	static boolean isLoaded = false;
	static short[][] scaleRows;
	boolean paused;
	boolean active;
	int menuSize;
	boolean flashing;
	boolean redrawPending;
	static int[] shiftTable;
	static long elapsedBase;
	static long frameTime;
	long elapsedMillis;
	static short[][] cellInfoTable;
	static short[][] levelData;
	boolean needsRepaint;
	int selectedIndex;
	long animStartTime;
	static short[][] spriteInfo;
	static int ownerThreshold;
	static int[][] cellLayers;
	static int cellFieldCols;
	static int patternCount;
	static int shiftBits;
	Image bottomImage;
	static int brightness;
	static int entryCount;
	static int tileCountCc;
	static int rowHeight;
	int loadedCount;
	int totalCount;
	int barY;
	int barHeight;
	static short[] fogTable;
	static short[] slopeTable;
	static int fogTableLength;
	static byte[][] floorLevels;
	static byte[][] blockMap;
	static byte[][] baseTerrain;
	static byte[][] ceilMap;
	static int[][] cellState;
	static byte[][] colorGrid;
	static int[][] chainTable;
	static byte[][] cellCodeGrid;
	static byte[][] boardMap;
	static short[][] itemDefs;
	static short[][] cellGrid;
	private static Image[] overlayImages;
	static int defaultLightA;
	static int ceilTexture;
	static int viewHeight;
	static int lastCanvasHeight;
	static int rowStride;
	static int[] frameBuffer;
	static int[] angleTable;
	static boolean sinTableReady;
	static boolean duplicateCheck = false;
	static boolean[] visibleTiles;
	boolean layoutDirty;
	static int[][] palettes;
	static int[] depthTable;
	int[][] spriteInfo2;
	static int columnCount;
	static byte[][] spriteMask;
	int barWidth;
	int barFill;
	int lastBarFill;
	static int maxX;
	int barX;
	static int maxY;


	// Copies a region of the image into ARGB pixels; pixels that stay dark on black and
	// bright on white are made transparent. rotation 2 mirrors horizontally, 1 flips vertically.
	static final int[] grabPixels(Image image, int x, int y, int width, int height, int rotation)
	{

		Image onBlack = Image.createImage(width, height);
		Image onWhite = Image.createImage(width, height);
		Graphics g = onBlack.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		// Anchor 20 is TOP | LEFT; the negative offset puts the region's corner at the origin.
		g.drawImage(image, -x, -y, 20);
		Graphics gWhite = onWhite.getGraphics();
		gWhite.setColor(16777215);
		gWhite.fillRect(0, 0, width, height);
		gWhite.drawImage(image, -x, -y, 20);
		int[] pixels = new int[width * height];
		onBlack.getRGB(pixels, 0, width, 0, 0, width, height);
		int[] whitePixels = new int[width * height];
		onWhite.getRGB(whitePixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++)
		{
			// A pixel becomes transparent only if it is at most 0x202020 over black and at least
			// 0xDFDFDF over white, meaning the background shows through; all others are forced
			// opaque.
			if ((pixels[i] & 0xffffff) <= 2105376 && (whitePixels[i] & 0xffffff) >= 14671839) pixels[i] = 0;
			else pixels[i] |= 0xff000000;
		}
		if (rotation == 2)
		{
			int[] result = new int[pixels.length];
			int outRow = 0;
			for (int row = 0; row < height; row++)
			{
				int outCol = width - 1;
				for (int col = 0; col < width; col++)
				{
					result[outRow * width + outCol] = pixels[row * width + col];
					outCol--;
				}
				outRow++;
			}
			return result;
		}
		if (rotation == 1)
		{
			int[] result = new int[pixels.length];
			int outRow = height - 1;
			for (int row = 0; row < height; row++)
			{
				int outCol = 0;
				for (int col = 0; col < width; col++)
				{
					result[outRow * width + outCol] = pixels[row * width + col];
					outCol++;
				}
				outRow--;
			}
			return result;
		}
		return pixels;
	}


	private static final void initViewTables()
	{

		// Both sizes are rounded down to even so halfHeight splits the view exactly.
		rowStride = rowStride >> 1 << 1;
		viewHeight = viewHeight >> 1 << 1;
		// Only viewHeight is compared, so a call with the same even height rebuilds nothing,
		// frameBuffer included.
		if (viewHeight == lastCanvasHeight) return;
		// Subtraction binds before the shift, so this centres the view vertically.
		Main.canvas.viewTop = Main.canvas.height - viewHeight >> 1;
		lastCanvasHeight = viewHeight;
		int halfHeight = viewHeight >> 1;
		columnCount = 3;
		// Stride 176 gives (480 + 88 - 2) / 176 = 3 columns, so rowHeight is 450 / 3 = 150.
		columnCount = (480 + rowStride / 2 - 2) / rowStride;
		if (columnCount < 1) columnCount = 1;
		brightness = columnCount * 3;
		int height = 450 / columnCount;
		rowHeight = height;
		int scale = 64 * height;
		int count = 64 * cellLayers.length;
		fogTable = new short[count];
		slopeTable = new short[count];
		fogTableLength = fogTable.length;
		int maxSide = viewHeight;
		if (maxSide < rowStride) maxSide = rowStride;
		// The cap is twice the larger view side, at least 256, plus 2, and never above 32767.
		int limit = maxSide * 2;
		if (limit < 256) limit = 256;
		limit += 2;
		int cap = 32767;
		if (cap > limit) cap = limit;
		// Starts at 1 because index 0 would divide by zero; fogTable[0] is set after the loop and
		// slopeTable[0] stays 0. With scale 9600 and cap 418, i = 10 gives (9600 + 5) / 10 = 960,
		// clamped to 418.
		for (int i = 1; i < fogTable.length; i++)
		{
			int value = (scale + (i >> 1)) / i;
			if (value > cap) value = cap;
			fogTable[i] = (short) value;
			int shifted = ((scale << shiftBits) + (i >> 1)) / i;
			if (shifted > 32767) shifted = 32767;
			slopeTable[i] = (short) shifted;
		}
		fogTable[0] = 32767;
		scaleRows = new short[limit + 1][];
		for (int i = 0; i < scaleRows.length; i++)
		{
			scaleRows[i] = new short[i + 3];
			for (int j = 0; j < scaleRows[i].length; j++)
			{
				// Division comes before the second multiply, so entries step in multiples of 32:
				// row 4, j = 3 gives 3 * 32 / 4 * 32 = 768. Row 0 stays zero.
				if (i != 0 && j < scaleRows[i].length) scaleRows[i][j] = (short) (j * 32 / i * 32);
			}
		}
		depthTable = new int[maxSide + 32];
		int down = halfHeight;
		int up = halfHeight;
		for (int i = 0; i < viewHeight; i++) depthTable[i] = 1073741823;
		// fill rows outward from the horizon with the nearest matching distance index
		for (int i = fogTable.length - 1; i >= 0; i--)
		{
			int bound = halfHeight + (slopeTable[i] >> shiftBits);
			while (down <= bound)
			{
				if (down < depthTable.length) depthTable[down] = i;
				if (up >= 0) depthTable[up] = i;
				bound = down - (cellFieldCols * fogTable[i] >> shiftBits);
				down++;
				up--;
			}
		}
		shiftTable = new int[64];
		for (int i = 0; i < shiftTable.length; i++) shiftTable[i] = i * 32 >> 6;
		try
		{
			// release the old buffer before allocating the new one
			frameBuffer = null;
			// An interrupted sleep is swallowed and leaves frameBuffer null.
			Thread.sleep(33L);
			frameBuffer = new int[rowStride * viewHeight];
		}
		catch (Exception e)
		{
		}
	}


	private static final void buildSinTable()
	{

		if (sinTableReady)
			return;
		// The flag is set before the read, so a later call returns at once even if this one threw.
		sinTableReady = true;
		byte[] data = Settings.store.read("sin", -1);
		int[] sinData = new int[721];
		int dataPos = 0;
		for (int row = 0; row < 720; row++)
		{
			// Each entry is two unsigned bytes, high byte first.
			sinData[row] = 256 * toUnsigned(data[dataPos]) + toUnsigned(data[dataPos + 1]);
			dataPos += 2;
		}
		sinData[720] = 65536;
		// addv is 1 << (sft - 1) = 1, so every value is halved with rounding; the end value 65536
		// becomes 32768.
		for (int sft = 1, addv = 1 << sft - 1, i = 0; i < sinData.length; i++)
		{
			if (sinData[i] >= 0) sinData[i] += addv;
			else sinData[i] -= addv;
			sinData[i] = sinData[i] >> sft;
		}
		angleTable = new int[2880];
		fogColors = new int[2880];
		int idx = 0;
		// Mirrors the 721-entry quarter into 2880 steps: up through sinData, back down, then both
		// again negated. Each quarter leaves idx at 720 or 0, where the next one starts.
		for (int i = 0; i < 720; i++)
		{
			angleTable[i] = sinData[idx];
			idx++;
		}
		int maxMax = Integer.MAX_VALUE;
		for (int i = 720; i < 1440; i++)
		{
			angleTable[i] = sinData[idx];
			idx--;
		}
		for (int i = 1440; i < 2160; i++)
		{
			angleTable[i] = -sinData[idx];
			idx++;
		}
		for (int i = 2160; i < 2880; i++)
		{
			angleTable[i] = -sinData[idx];
			idx--;
		}
		for (int max = 0; max < angleTable.length; max++)
		{
			// Fixed-point reciprocal: 65536 * 32768 is 2^31, so an entry of 32768 gives (2^31 +
			// 16384) / 32768 = 65536. A zero entry takes 524288, and an entry of 1 would pass int
			// range, hence the clamp.
			long r = angleTable[max] == 0 ? 524288l : ((long) 65536l * 32768l + (Math.abs(angleTable[max]) >> 1)) / angleTable[max];
			if (r > maxMax) r = maxMax;
			if (r < -maxMax) r = -maxMax;
			fogColors[max] = (int) r;
		}
	}


	private static final void collectChains()
	{

		int x, y;
		for (int i = 0; i < chainTable.length; i++) chainTable[i] = null;
		// With no colour grid the table stays empty and updateEffects is not called.
		if (colorGrid == null) return;
		for (y = 0; y <= maxY; y++)
		{
			for (x = 0; x <= maxX; x++)
			{
				if (!isHot(x, y)) continue;
				if (findEntry(x, y)[0] >= 0) continue;
				int insertPos = -1;
				for (int i = 0; i < chainTable.length; i++)
					if (chainTable[i] == null)
					{
						insertPos = i;
						break;
					}
				if (insertPos < 0) continue;
				chainTable[insertPos] = new int[12];
				int lo = 127, hi = -127;
				int ret1 = -1, ret2 = -1;
				for (int checkY = y - 1; checkY <= y + 1; checkY++)
					for (int checkX = x - 1; checkX <= x + 1; checkX++)
					{
						// Only the cell and its four orthogonal neighbours are visited.
						if (checkX != x && checkY != y) continue;
						if (checkX < 0 || checkX > maxX || checkY < 0 || checkY > maxY) continue;
						// No break, so the last match in scan order becomes the link, while
						// collectRegions keeps the first.
						if ((checkX != x || checkY != y) && isHot(checkX, checkY) && colorGrid[checkX][checkY] == colorGrid[x][y] && findEntry(checkX, checkY)[0] < 0)
						{
							ret1 = checkX;
							ret2 = checkY;
						}
						// lo and hi span adjustHeight over the cell and its in-bounds orthogonal
						// neighbours.
						if (adjustHeight(checkX, checkY) < lo) lo = adjustHeight(checkX, checkY);
						if (adjustHeight(checkX, checkY) > hi) hi = adjustHeight(checkX, checkY);
					}
				chainTable[insertPos][1] = x;
				chainTable[insertPos][2] = y;
				chainTable[insertPos][3] = ret1;
				chainTable[insertPos][4] = ret2;
				chainTable[insertPos][8] = lo;
				chainTable[insertPos][9] = hi;
			}
		}
		updateEffects(true);
	}


	private static final void collectRegions()
	{

		int x, y;
		for (int i = 0; i < cellState.length; i++) cellState[i] = null;
		for (y = 0; y <= maxY; y++)
		{
			for (x = 0; x <= maxX; x++)
			{
				int v1 = blockMap[x][y];
				if (v1 < 0) v1 += 256;
				int v2 = baseTerrain[x][y];
				if (v2 < 0) v2 += 256;
				// A cell counts if either unsigned layer reaches ownerThreshold.
				if (v1 < ownerThreshold && v2 < ownerThreshold) continue;
				int[] entry0 = findObjectByCell(x, y);
				if (entry0[0] >= 0) continue;
				int insertPos = -1;
				for (int i = 0; i < cellState.length; i++)
					if (cellState[i] == null)
					{
						insertPos = i;
						break;
					}
				if (insertPos < 0) continue;
				cellState[insertPos] = new int[9];
				int ret1 = -1, ret2 = -1;
				search:
				for (int checkY = y - 1; checkY <= y + 1; checkY++)
					for (int checkX = x - 1; checkX <= x + 1; checkX++)
					{
						if (checkX != x && checkY != y) continue;
						if (checkX < 0 || checkX > maxX || checkY < 0 || checkY > maxY) continue;
						if (checkX == x && checkY == y) continue;
						v1 = blockMap[checkX][checkY];
						if (v1 < 0) v1 += 256;
						v2 = baseTerrain[checkX][checkY];
						if (v2 < 0) v2 += 256;
						if (v1 >= ownerThreshold || v2 >= ownerThreshold)
						{
							entry0 = findObjectByCell(checkX, checkY);
							if (entry0[0] < 0)
							{
								ret1 = checkX;
								ret2 = checkY;
								break search;
							}
						}
					}
				cellState[insertPos][1] = x;
				cellState[insertPos][2] = y;
				cellState[insertPos][3] = ret1;
				cellState[insertPos][4] = ret2;
			}
		}
		updateObjectAnimation(true);
	}


	final private static void loadCcTable()
	{

		if (cellInfoTable != null) return;
		byte[] data = Settings.store.read("cc3", -1);
		int fieldCount = 10;
		tileCountCc = data.length / fieldCount;
		int count = tileCountCc;
		cellInfoTable = new short[fieldCount][count + 2];
		int dIdx = 0;
		for (int y = 0; y < count; y++)
		{
			for (int x = 0; x < fieldCount; x++)
			{
				// Stored field-first with two spare records; bytes past the last full 10-byte
				// record are ignored.
				cellInfoTable[x][y] = (short) data[dIdx++];
			}
			for (int x = 0; x < 4; x++)
			{
				if (cellInfoTable[x][y] < 0) cellInfoTable[x][y] += 256;
				// Fields 0 to 3 become unsigned and scaled by 32/48 with truncation: 200 becomes 4
				// * 32 = 128. Field 8 is unsigned too; the rest keep their sign.
				cellInfoTable[x][y] = (short) (cellInfoTable[x][y] / 48 * 32);
			}
			if (cellInfoTable[8][y] < 0) cellInfoTable[8][y] += 256;
		}
	}


	private static final void loadCuTable()
	{

		if (spriteInfo != null) return;
		int chunk = 10;
		byte[] data = Settings.store.read("cu3", -1);
		int cuCount = data.length / chunk;
		spriteInfo = new short[cuCount][chunk];
		entryCount = spriteInfo.length;
		int dIdx = 0;
		for (int y = 0; y < cuCount; y++)
		{
			for (int x = 0; x < chunk; x++)
			{
				spriteInfo[y][x] = (short) data[dIdx++];
			}
			// Fields 0 to 5 and 8 are unsigned; 6, 7 and 9 keep their sign.
			for (int x = 0; x < 6; x++)
			{
				if (spriteInfo[y][x] < 0) spriteInfo[y][x] += 256;
			}
			if (spriteInfo[y][8] < 0) spriteInfo[y][8] += 256;
		}
	}


	private static final void loadCwTable()
	{

		if (cellGrid != null) return;
		byte[] data = Settings.store.read("cw3", -1);
		int rCount = patternCount + 2;
		int exactRows = data.length / rCount;
		short[][] raw = new short[rCount][exactRows + 2];
		int idx = 0;
		for (int i = 0; i < exactRows; i++)
		{
			for (int j = 0; j < rCount; j++)
				raw[j][i] = (short) data[idx++];
		}
		// Always 256 rows; rows past the data stay zero. Copying up to column rCount - 1 needs
		// patternCount no larger than cellFieldCols.
		cellGrid = new short[256][cellFieldCols + 2];
		for (int i = 0; i < cellGrid.length; i++)
		{
			if (i >= exactRows) break;
			for (int j = cellFieldCols; j < rCount; j++)
				cellGrid[i][j] = raw[j][i];
			// The first cellFieldCols columns are stored in reverse order.
			for (int j = 0; j < cellFieldCols; j++)
				cellGrid[i][cellFieldCols - 1 - j] = raw[j][i];
			if (cellGrid[i][cellFieldCols + 1] < 0) cellGrid[i][cellFieldCols + 1] += 256;
			for (int j = 0; j < cellFieldCols; j++)
				if (cellGrid[i][j] < 0) cellGrid[i][j] += 256;
		}
	}


	private static final void loadOverlayImages()
	{

		// Runs on every call, before the early return.
		loadCityTable();
		if (overlayImages != null) return;
		overlayImages = new Image[16];
		for (int i = 0; i < 8; i++)
		{
			try
			{
				// A sheet that fails to load leaves its slot null.
				Image img = Settings.loadImage("/o" + i + ".png");
				if (i == 2 || i == 6)
				{
					// opaque copy on a black background
					overlayImages[i] = Image.createImage(img.getWidth(), img.getHeight());
					Graphics g = overlayImages[i].getGraphics();
					g.setColor(0);
					g.fillRect(0, 0, img.getWidth(), img.getHeight());
					g.drawImage(img, 0, 0, g.TOP | g.LEFT);
				}
				else
				{
					overlayImages[i] = img;
				}
				if (i == 1 || i == 4)
				{
					// Masks for images 1 and 4 go to slots 9 and 12.
					overlayImages[i + 8] = makeMaskImage(img, 0, 0, img.getWidth(), img.getHeight(), 2);
				}
			}
			catch (Exception e)
			{
			}
		}
	}


	private final void layoutBoard()
	{

		barY = 2;
		barX = screenWidth >> 4;
		barWidth = screenWidth - 2 * barX;
		if (bottomImage != null)
		{
			int halfWidth = bottomImage.getWidth() >> 1;
			barY = bottomImage.getHeight() - barHeight;
			barX = halfWidth - 4;
			barWidth = screenWidth - 2 * barX;
		}
		// Centres the bar whichever branch ran; width 176 with no bottom image gives margin 11,
		// bar 154.
		barX = (screenWidth - barWidth) / 2;
		lastBarFill = -10;
		barFill = 0;
		loadedCount = 0;
		int total = 0;
		// Only tables not yet built count toward the progress total.
		if (palettes == null) total += tileCountCc;
		if (spriteMask == null) total += entryCount;
		totalCount = total;
		layoutDirty = true;
	}


	private static final void markVisibleTiles()
	{

		// null means no filter, so loadTileImages loads every tile.
		visibleTiles = null;
		if (isLoaded) return;
		if (cellGrid == null) return;
		if (blockMap == null) return;
		visibleTiles = new boolean[tileCountCc];
		for (int x, y = 0; y <= maxY; y++)
		{
			for (x = 0; x <= maxX; x++)
			{
				for (int i = 0; i < 2; i++)
				{
					int tgt = 0;
					if (i == 0) tgt = toUnsigned(blockMap[x][y]);
					else tgt = toUnsigned(baseTerrain[x][y]);
					// Codes at or above ownerThreshold are reduced by it; 0 means no tile.
					if (tgt >= ownerThreshold) tgt -= ownerThreshold;
					if (tgt == 0) continue;
					for (int j = 0; j < cellFieldCols; j++)
						visibleTiles[cellGrid[tgt][j]] = true;
				}
				if (floorLevels != null)
				{
					visibleTiles[toUnsigned(floorLevels[x][y])] = true;
					// Each tile also marks its partner from field 8 of the cc table.
					visibleTiles[cellInfoTable[8][toUnsigned(floorLevels[x][y])]] = true;
				}
				if (ceilMap != null)
				{
					visibleTiles[toUnsigned(ceilMap[x][y])] = true;
					visibleTiles[cellInfoTable[8][toUnsigned(ceilMap[x][y])]] = true;
				}
				// Codes of 100 and above name cellGrid row code - 100.
				if (toUnsigned(cellCodeGrid[x][y]) >= 100)
					for (int i = 0; i < cellFieldCols; i++)
					{
						visibleTiles[cellGrid[toUnsigned(cellCodeGrid[x][y]) - 100][i]] = true;
						visibleTiles[cellInfoTable[8][cellGrid[toUnsigned(cellCodeGrid[x][y]) - 100][i]]] = true;
					}
				if (boardMap != null)
					if (toUnsigned(boardMap[x][y]) >= 100)
						for (int i = 0; i < cellFieldCols; i++)
						{
							visibleTiles[cellGrid[toUnsigned(boardMap[x][y]) - 100][i]] = true;
							visibleTiles[cellInfoTable[8][cellGrid[toUnsigned(boardMap[x][y]) - 100][i]]] = true;
						}
			}
		}
		visibleTiles[defaultLightA] = true;
		visibleTiles[cellInfoTable[8][defaultLightA]] = true;
		visibleTiles[ceilTexture] = true;
		visibleTiles[cellInfoTable[8][ceilTexture]] = true;
		// Tiles 20 and 24 are kept or dropped together.
		if (visibleTiles[20] || visibleTiles[24])
		{
			visibleTiles[20] = true;
			visibleTiles[24] = true;
		}
	}


	private final void loadTlkmTable()
	{

		if (spriteInfo2 != null) return;
		String m = "tlkm";
		int num = Settings.store.sizeOf(m) / 3;
		// Fewer than 3 bytes leaves the table null, so a later call retries.
		if (num < 1) return;
		spriteInfo2 = new int[3][num];
		int dIdx = 0, len = spriteInfo2[0].length * spriteInfo2.length;
		byte[] data = Settings.store.read(m, len);
		for (int x = 0; x < spriteInfo2[0].length; x++)
		{
			for (int y = 0; y < spriteInfo2.length; y++)
			{
				spriteInfo2[y][x] = toUnsigned(data[dIdx++]);
			}
		}
	}


	private static final void loadMuTable()
	{

		if (itemDefs != null) return;
		int mu2len = 28;
		byte[] data = Settings.store.read("mua", -1);
		// Missing or empty data leaves itemDefs null, so a later call retries.
		if (data == null || data.length <= 0) return;
		int muCount = data.length / mu2len;
		itemDefs = new short[muCount][mu2len];
		int dIdx = 0;
		for (int y = 0; y < muCount; y++)
		{
			for (int x = 0; x < mu2len; x++)
				itemDefs[y][x] = (short) data[dIdx++];
			if (itemDefs[y][0] < 0) itemDefs[y][0] += 256;
			if (itemDefs[y][26] < 0) itemDefs[y][26] += 256;
		}
		// itemDefs is already set, so if spriteInfo is null here the substitution never runs
		// later.
		if (spriteInfo == null) return;
		// first entry (other than 8) whose sprite data is present
		int found = -1;
		for (int i = 0; i < muCount; i++)
		{
			if (itemDefs[i][0] <= 0) continue;
			if (spriteInfo[itemDefs[i][0]] == null) continue;
			if (Settings.store.sizeOf("u" + spriteInfo[itemDefs[i][0]][9]) <= 0) continue;
			if (i == 8) continue;
			found = i;
			break;
		}
		if (found < 0) return;
		// entries with missing sprite data borrow the found entry
		for (int i = 0; i < muCount; i++)
		{
			if (itemDefs[i][0] <= 0) continue;
			if (spriteInfo[itemDefs[i][0]] == null) continue;
			if (Settings.store.sizeOf("u" + spriteInfo[itemDefs[i][0]][9]) > 0) continue;
			if (i == 8) continue;
			itemDefs[i][0] = itemDefs[found][0];
			// Fields 0 and 7 to 24 are copied; entry 8 is never a donor or changed.
			for (int j = 7; j < 25; j++)
				itemDefs[i][j] = itemDefs[found][j];
		}
	}


	private static final void loadTileImages()
	{

		loadCcTable();
		if (palettes != null) return;
		palettes = new int[tileCountCc][];
		Image texture = null;
		for (int r = 0; r < 10; r++)
		{
			try
			{
				texture = null;
				Thread.sleep(1000 / 30);
				// An interrupted sleep skips the PNG and falls through to the JPG.
				texture = Settings.loadImage("/l" + r + ".png");
			}
			catch (Exception ex)
			{
			}
			if (texture == null)
				try
				{
					texture = Settings.loadImage("/l" + r + ".jpg");
				}
				catch (Exception ex)
				{
				}
			for (int i = 0; i < tileCountCc; i++)
			{
				// Tiles with a zero size field, or filtered out, get no pixels.
				if (cellInfoTable[2][i] != 0 && cellInfoTable[3][i] != 0 && (visibleTiles == null || visibleTiles[i]))
				{
					if (texture != null && cellInfoTable[9][i] == r)
					{
						int same = -1;
						if (duplicateCheck)
						{
							for (int j = 0; j < i; j++)
								if (cellInfoTable[0][j] == cellInfoTable[0][i] && cellInfoTable[1][j] == cellInfoTable[1][i] && cellInfoTable[9][j] == cellInfoTable[9][i])
									if (palettes[j] != null)
									{
										same = j;
										break;
									}
						}
						// A match shares one array, so its existing tint is kept and later changes
						// show in both.
						if (same >= 0) palettes[i] = palettes[same];
						else
						{
							int rBack = 0;
							if (cellInfoTable[2][i] > 0 && cellInfoTable[3][i] > 0) rBack = 32;
							palettes[i] = grabPixels(texture, cellInfoTable[0][i], cellInfoTable[1][i], rBack, rBack, 0);
							tintPalette(i, cellInfoTable[5][i], cellInfoTable[6][i], cellInfoTable[7][i]);
						}
					}
				}
				else palettes[i] = null;
				// Progress advances once per tile of sheet r, null ones included, so each tile
				// with sheet 0 to 9 counts once over the ten passes.
				if (cellInfoTable[9][i] != r) continue;
				Main.canvas.updateProgress();
			}
		}
	}
}
