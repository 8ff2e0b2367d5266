/*
 * Holds a layered grid of byte tile indices and draws it as 16-pixel tiles cut from one tileset
 * image. loadMap fills map, loadImage sets the tileset and tilesPerRow, and init allocates an
 * off-screen buffer of up to 16x16 tiles for one layer. draw blits that buffer for the inner
 * region and draws every other tile straight to the screen. When the view drifts too far from the
 * buffer, draw refills it through drawTiles. reset and unload drop the buffer, and ready controls
 * whether it is used.
 */
package unnamed;

import SelbeMex.MainPRG;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    private int layer;    
    private Image buffer;

    public boolean dirty;
    public boolean ready;
    private long lastTime;
    public int viewTilesW, viewTilesH, cameraX, cameraY, bufferWidth, bufferHeight;
    public int mapWidth, mapHeight, imageIndex, tilesPerRow;
    private int layerCount, originX, originY, viewWidth, viewHeight;
    public byte map[][][];
    public int background;
    public Graphics graphics;
    private GameCanvas gamecanvas;

    public TileMap(GameCanvas resources, int x1, int y1, int x2, int y2) {
        gamecanvas = resources;
        tilesPerRow = 0;
        mapWidth = 0;
        mapHeight = 0;
        layerCount = 0;
        map = null;
    	setViewport(x1, y1, x2, y2);
        background = 0;
    }
    
	/**
	 * The corners are inclusive screen pixels clamped to the screen, so x1=0, x2=175 gives
	 * viewWidth 176.
	 */
	private void setViewport(int x1, int y1, int x2, int y2) {
		if (x1 < 0) x1 = 0;
		if (y1 < 0) y1 = 0;
		if (x2 > gamecanvas.screenMaxX) x2 = gamecanvas.screenMaxX;
		if (y2 > gamecanvas.screenMaxY) y2 = gamecanvas.screenMaxY;
	    originX = x1;
	    originY = y1;
	    viewWidth = x2 - x1 + 1;
	    viewHeight = y2 - y1 + 1;
    }	

    /**
     * Returns the layer count, -1 if mapFile has no length, or -2 on a read error. When "/map"
     * exists and numLayers is nonzero, maps are stored back to back as two shorts followed by
     * numLayers*w*h bytes, and mapIndex 1 selects the first map. Otherwise the layer count is
     * derived from the file length.
     */
    public final int loadMap(String mapFile, int mapIndex, int numLayers) {
    	int currentIndex, fileLen;
    	currentIndex = fileLen = 0; 	
    	byte[] byteBuffer = null;
    	Class tileClass = getClass();
    	reset();
    	if(gamecanvas.resourceExists("/map") && numLayers != 0) {
    		layerCount = numLayers;
	    	DataInputStream mapStream = new DataInputStream(tileClass.getResourceAsStream("/map"));
	      	try {
	      		// Skip to the correct map...
		      	mapWidth = mapStream.readShort();
		    	mapHeight = mapStream.readShort();
	    		for(int c = 1; c != mapIndex; c++) {
	      			long sSize = layerCount * mapWidth * mapHeight;
	    			// skip may return fewer bytes than asked, so it loops until the earlier map's
	    			// whole size has been passed.
	    			for(; sSize > 0L; sSize -= mapStream.skip(sSize)) { }
	    			mapWidth = mapStream.readShort();
	    			mapHeight = mapStream.readShort();
	    		}
	    		System.gc();
	    		byteBuffer = new byte[layerCount * mapWidth * mapHeight];
	    		mapStream.readFully(byteBuffer, 0, layerCount * mapWidth * mapHeight);
	    		mapStream.close();
	    	}
	    	catch (IOException e) {
	    		try { mapStream.close(); } catch(Exception ex) { }
	    		return -2;
	    	}
    	}
    	else {
    		if((fileLen = gamecanvas.getResourceLength(mapFile)) == -1)
        		return -1;
	    	DataInputStream mapStream = new DataInputStream(tileClass.getResourceAsStream(mapFile));
	    	try  {
	    		mapWidth = mapStream.readShort();
	    		mapHeight = mapStream.readShort();
	    		// For example, a 20x10 map in a 404-byte file gives (404-4)/200 = 2 layers.
	    		layerCount = (fileLen - 4) / (mapWidth * mapHeight);
	    		byteBuffer = new byte[layerCount * mapWidth * mapHeight];
	    		mapStream.readFully(byteBuffer);
	    		mapStream.close();
	    	}
	      	catch(Exception e) {
	    		try { mapStream.close(); } catch(Exception ex) { }
	    		return -2;
	     	}
      	}
    	map = new byte[layerCount][mapWidth][mapHeight];
      	
    	// The bytes run layer by layer and row by row, while map is indexed [layer][x][y].
    	for(int ln = 0; ln < layerCount; ln++)
    		for(int my = 0; my < mapHeight; my++)
    			for(int mx = 0; mx < mapWidth; mx++) {
    				map[ln][mx][my] = byteBuffer[currentIndex];
    				currentIndex++;
    			}
    	
    	System.gc();
    	return layerCount;
    }

    public final boolean loadImage(String imageFile, int imgIndex)  {
    	imageIndex = imgIndex;
    	gamecanvas.loadImage(imageIndex, imageFile);
    	if(gamecanvas.images[imageIndex] != null) {
    		// A 128-pixel-wide tileset gives 8 tiles per row, so tile 10 is cut from column 2, row
    		// 1.
    		tilesPerRow = gamecanvas.images[imageIndex].getWidth() / 16;
    		return true;
    	}
    	return false;
    }

    /**
     * Fills the buffer with one layer's tiles and clamps the camera so the window ends one tile
     * before the map's far edge. Only positive tile bytes are drawn.
     */
    private void drawTiles(int startX, int startY, int layer) {
    	lastTime = gamecanvas.currentTime();
    	cameraX = startX;
    	cameraY = startY;
    	if (startX < 0) startX = 0;
		if (startY < 0) startY = 0;
		// With mapWidth 30, viewTilesW 16 and startX 20, startX becomes 13.
		if (startX + viewTilesW >= mapWidth) startX = mapWidth  - viewTilesW - 1;
		if (startY + viewTilesH >= mapHeight) startY = mapHeight - viewTilesH - 1;
    	cameraX = startX;
    	cameraY = startY;
    	int endX = cameraX + viewTilesW;
    	int endY = cameraY + viewTilesH;
		short b;
		if (background != 0) {
			graphics.setColor(background);
			graphics.setClip(0, 0, bufferWidth, bufferHeight);
			graphics.fillRect(0, 0, bufferWidth, bufferHeight);
		}
    	for(int y = startY; y < endY; y++)
    		for(int x = startX; x < endX; x++) {
    			if ( (b = map[layer][x][y]) > 0) {
					graphics.setClip(0, 0, bufferWidth, bufferHeight);
					int sx = (x - startX) * 16;
					int sy = (y - startY) * 16;
					graphics.setClip(sx, sy, 16, 16);
					// The whole tileset is drawn at an offset so that the 16x16 clip shows only
					// tile b.
					graphics.drawImage(gamecanvas.images[imageIndex], sx - (b % tilesPerRow) * 16, sy - (b / tilesPerRow) * 16, 20);
    			}
    		}
		graphics.setClip(0, 0, bufferWidth, bufferHeight);
		dirty = false;	
	}

	/**
	 * distX and distY are the scroll position in pixels. The tile range starts one tile early and
	 * extends three tiles beyond the view, clamped to the map. For example, distX 40 and viewWidth
	 * 176 give startX 1 and endX 1+11+3 = 15.
	 */
	public final void draw(int distX, int distY, int layer, long moveTime) {
		short b;
		boolean valid = layer == this.layer && this.ready;
		int startX = distX / 16 - 1;
		if (startX < 0) startX = 0;
		int startY = distY / 16 - 1;
		if (startY < 0) startY = 0;
		int endX = startX + viewWidth / 16 + 3;
		if (endX > mapWidth) endX = mapWidth;
		int endY = startY + viewHeight / 16 + 3;
		if (endY > mapHeight) endY = mapHeight;
		if (valid) {
			// The buffer is refilled, centred on the visible range, only when the view comes
			// within four tiles of its edge, at least two seconds have passed and
			// MainPRG.gameState is below -2, or whenever dirty is set.
			if ((cameraX + viewTilesW < startX + 4 ||
				 cameraX > endX - 4 ||
				 cameraY + viewTilesH < startY + 4 ||
				 cameraY > endY - 4) &&
				 moveTime - lastTime > 2000L && MainPRG.gameState < -2 || dirty) {
				drawTiles( (endX + startX - viewTilesW) / 2, (endY + startY - viewTilesH) / 2, layer);
			}
		}
		gamecanvas.graphics.setClip(originX, originY, viewWidth, viewHeight);
		int minX = cameraX;
		int maxX = cameraX + viewTilesW;
    	int minY = cameraY;
    	int maxY = cameraY + viewTilesH;
    	boolean bufferNotDrawn = true;
		for(int y = startY; y < endY; y++)
    		for(int x = startX; x < endX; x++) {
    			if ( (b = map[layer][x][y]) > 0) {
					// One buffer blit covers only tiles strictly inside the camera range; tiles on
					// its border and outside it are drawn one by one. The blit happens at the
					// first such tile, so it is skipped if none of those tiles is positive.
					if (valid && x > minX && x < maxX && y > minY && y < maxY) {
						if (bufferNotDrawn) {
							bufferNotDrawn = false;
							gamecanvas.graphics.setClip(originX, originY, viewWidth, viewHeight);
							// Places the buffer's top-left at the camera tile in pixels, shifted
							// by the viewport origin and the scroll.
							int sx = minX * 16 + originX - distX;
							int sy = minY * 16 + originY - distY;
							gamecanvas.graphics.drawImage(buffer, sx, sy, 20);
						}
					}
					else {
						int sx = x * 16 + originX - distX;
						int sy = y * 16 + originY - distY;
						gamecanvas.graphics.setClip(originX, originY, viewWidth, viewHeight);
						gamecanvas.graphics.clipRect(sx, sy, 16, 16);
						gamecanvas.graphics.drawImage(gamecanvas.images[imageIndex], sx - (b % tilesPerRow) * 16, sy - (b / tilesPerRow) * 16, 20);
					}
    			}
    		}
		// Restores a full-screen clip for whatever draws next.
		gamecanvas.graphics.setClip(0, 0, gamecanvas.screenMaxX + 1, gamecanvas.screenMaxY + 1);
	}

    public static int toPixelX(int x) {
    	return 16 * x;
    }

    public static int toPixelY(int y) {
    	return 16 * y;
    }

    public final int getPixelWidth() {
    	return mapWidth * 16;
    }

    public final int getPixelHeight() {
    	return mapHeight * 16;
    }

    public final int getTile(int x, int y, int layer) {
    	// Coordinates are pixels; anything off the map gives -1. The shift rounds down, so -15..-1
    	// fall off the map too.
    	try { return map[layer][x >> 4][y >> 4]; }
    	catch(ArrayIndexOutOfBoundsException ex) { return -1; }
    }

    /**
     * After this, draw needs loadMap and init again, because map is null.
     */
    public final void unload() {
    	map = null;
		reset();
    	System.gc();
    }

	/**
	 * Call after loadMap. If less than 15000 bytes are free, the method returns with ready false.
	 * Each buffer side is 16 tiles, or one less than the map's size when the map is at most 16
	 * tiles. Setting dirty makes the first draw fill the buffer.
	 */
	public final void init(int layer) {
		Runtime runtime = Runtime.getRuntime();
		reset();
		long memAvail = runtime.freeMemory();
		if (memAvail < 15000L) return;
		int maxTilesW, maxTilesH, tilesW, tilesH;
		maxTilesW = maxTilesH = 0;
		tilesW = tilesH = 16;
		if (16 >= mapWidth) tilesW = mapWidth  - 1;
		if (16 >= mapHeight) tilesH = mapHeight - 1;
		dirty = true;
		viewTilesW = tilesW;
		viewTilesH = tilesH;
		this.layer = layer;
		bufferWidth = viewTilesW * 16;
		bufferHeight = viewTilesH * 16;
		buffer = Image.createImage(bufferWidth, bufferHeight);
		if (buffer == null) {
			return;
		}
		graphics = buffer.getGraphics();
		cameraX = cameraY = -1;
		lastTime = -1L;
		ready = true;
	}

	/**
	 * Setting layer to -1 and ready to false makes draw skip the buffer until init runs again.
	 */
	public final void reset() {
		graphics = null;
		System.gc();
		buffer = null;
		System.gc();
		layer = -1;
		ready = false;
	}

}
