package unnamed;

import SelbeMex.MainPRG;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The full-screen canvas of the game: an off-screen frame that every draw goes to, the image
 * slots, resources, game time with pause accounting, key state, integer trigonometry and the
 * record store.
 */
public final class GameCanvas extends Canvas {

  public static boolean limitedDevice = false;

  public int width, height, centerX, centerY, screenMaxX, screenMaxY;
  public int viewLeft, viewTop, viewRight, viewBottom;
  public Graphics graphics;
  public Image[] images;
  public int fontHeight;

  public boolean paused = false;
  /** True in the menus, where the game starts; playGame clears it. */
  public boolean inMenu = true;
  /**
   * timeShift is the wall-clock time spent paused so far. Game time is the clock minus it.
   */
  public long pausedAt, timeShift;

  /** Game actions held down, indexed by Canvas game action. */
  public boolean[] actions = new boolean[9];

  public RecordStore recordStore;

  private MainPRG owner;
  private Image frame;
  private Font font;
  private long lastTime, lastFrame;
  /**
   * Indexed by code & 0xff, so negative soft key codes fit too (-6 uses slot 250). Codes 256 apart
   * share a slot.
   */
  private boolean[] keys = new boolean[256];
  private boolean[] softPresses = new boolean[256];

  public final void init() {
    // Set before the size is read, since full-screen mode can change the canvas size.
    setFullScreenMode(true);
    width = getWidth();
    height = getHeight();
    centerX = width / 2;
    centerY = height / 2;
    screenMaxX = width - 1;
    screenMaxY = height - 1;
    frame = Image.createImage(width, height);
    graphics = frame.getGraphics();
    images = new Image[41];
    // Needs graphics, so it must come after the frame is made.
    setFont(3);
  }

  public final void postInit() {
    fillRect(0, 0, width, height, 0);
  }

  public final void setOwner(MainPRG owner) {
    this.owner = owner;
  }

  /**
   * The resources are read from the application's JAR, so there is no pack to open; the host finds
   * them only once it has started the MIDlet, whose startApp shows this canvas, so this waits for that.
   */
  public final void openResources(String name) {
    // Polls every 20 ms and returns only once the canvas is shown.
    while (!isShown()) {
      try { Thread.sleep(20); } catch (InterruptedException e) { }
    }
  }

  /**
   * Draws one frame through the owner, with the pause menu over it while paused in play, and shows
   * it, at most one frame every 30 ms.
   */
  public final void refresh(int x, int y, int x2, int y2) {
    if (owner != null) {
      owner.drawFrame();
      if (paused && !inMenu) {
        owner.drawScanlines();
        owner.drawMenuItems(centerY - 40, 20, 100);
      }
    }
    repaint(x, y, x2 - x, y2 - y);
    // Blocks until the pending paint is done, so the next frame is not drawn into the image while
    // paint copies it.
    serviceRepaints();
    // Example: last frame at 1000 ms and now 1012 gives an 18 ms sleep. A frame that took 30 ms or
    // more does not sleep.
    long wait = lastFrame + 30 - System.currentTimeMillis();
    if (wait > 0) {
      try { Thread.sleep(wait); } catch (InterruptedException e) { }
    }
    lastFrame = System.currentTimeMillis();
  }

  protected final void paint(Graphics g) {
    // the host may paint before init() made the frame
    if (frame != null) g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  // Drawing. Flags: 1 clips to the view, 2 mirrors.

  public final void setColor(int rgb) {
    graphics.setColor(rgb);
  }

  public final void fillRect(int x, int y, int w, int h, int rgb) {
    graphics.setColor(rgb);
    graphics.fillRect(x, y, w, h);
  }

  public final void resetClip() {
    graphics.setClip(0, 0, width, height);
  }

  public final void clipToView() {
    graphics.setClip(viewLeft, viewTop, viewRight - viewLeft, viewBottom - viewTop);
  }

  /** Draws the whole image; without flag 1 the current clip is kept. */
  public final void drawImage(int n, int x, int y, int flags) {
    drawRegion(images[n], 0, 0, images[n].getWidth(), images[n].getHeight(), x, y, flags);
  }

  /** Draws frame number frame of a strip of frameWidth-wide frames. */
  public final void drawImageFrame(int n, int x, int y, int frame, int frameWidth, int flags) {
    // Unlike drawImage, this resets the clip to the whole screen when flag 1 is absent.
    if ((flags & 1) == 0) resetClip();
    drawRegion(images[n], frame * frameWidth, 0, frameWidth, images[n].getHeight(), x, y, flags);
  }

  /** Draws the rectangle {x, y, w, h} rects[index] of image n. */
  public final void drawSprite(int n, int x, int y, int index, short[][] rects, int flags) {
    if ((flags & 1) == 0) resetClip();
    short[] r = rects[index];
    drawRegion(images[n], r[0], r[1], r[2], r[3], x, y, flags);
  }

  private void drawRegion(Image img, int sx, int sy, int w, int h, int x, int y, int flags) {
    if ((flags & 1) != 0) clipToView();
    graphics.drawRegion(img, sx, sy, w, h, (flags & 2) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
        x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** Font 3 is the small bold font, any other the small plain one. */
  public final void setFont(int f) {
    font = Font.getFont(Font.FACE_SYSTEM, f == 3 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fontHeight = font.getHeight();
    graphics.setFont(font);
  }

  public final int stringWidth(String s) {
    return font.stringWidth(s);
  }

  /** Text is drawn in black over the whole screen. */
  public final void drawString(String s, int x, int y, int anchor) {
    resetClip();
    // Black also stays the current colour for later draws.
    graphics.setColor(0);
    graphics.drawString(s, x, y, anchor);
  }

  // Images and resources

  /** A missing or broken file leaves the slot null. */
  public final void loadImage(int n, String path) {
    try {
      images[n] = Image.createImage(path);
    } catch (Exception e) {
      images[n] = null;
      System.out.println("NoImage " + path + " " + e.toString());
    }
  }

  public final void freeImage(int n) {
    images[n] = null;
  }

  /**
   * Loads a paletted PNG with the first colours of its palette replaced by rgb (RGB triples).
   */
  public final void loadPalettedImage(int n, String path, byte[] rgb) {
    try {
      byte[] png = readResource(path);
      // chunks follow the 8-byte signature: length, type, data, CRC of type and data
      for (int p = 8; p < png.length; ) {
        int len = readInt(png, p);
        if (png[p + 4] == 'P' && png[p + 5] == 'L' && png[p + 6] == 'T' && png[p + 7] == 'E') {
          // At most len bytes are copied, 3 per entry. A 3-byte rgb replaces only entry 0 and
          // keeps the rest of the palette.
          System.arraycopy(rgb, 0, png, p + 8, Math.min(len, rgb.length));
          // The CRC covers the 4 type bytes and the len data bytes and is written big-endian after
          // the data. Decoders reject a chunk whose CRC does not match.
          int crc = crc32(png, p + 4, len + 4);
          for (int i = 0; i < 4; i++) png[p + 8 + len + i] = (byte) (crc >> (24 - 8 * i));
          break;
        }
        // 12 = 4 length + 4 type + 4 CRC. A PNG without PLTE loads unchanged.
        p += len + 12;
      }
      images[n] = Image.createImage(png, 0, png.length);
    } catch (Exception e) {
      images[n] = null;
      System.out.println("NoImage " + path + " " + e.toString());
    }
  }

  private static int readInt(byte[] b, int p) {
    return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
  }

  private static int crc32(byte[] b, int off, int len) {
    int c = 0xffffffff;
    for (int i = off; i < off + len; i++) {
      c ^= b[i] & 0xff;
      // -(c & 1) is all ones when the low bit is set and zero otherwise, so the polynomial is
      // XORed in without a branch. This is CRC-32 as PNG uses it, starting from all ones and
      // inverted at the end.
      for (int k = 0; k < 8; k++) c = (c >>> 1) ^ (0xedb88320 & -(c & 1));
    }
    return ~c;
  }

  public final boolean resourceExists(String path) {
    return getResourceLength(path) != -1;
  }

  /** The length in bytes of a resource, -1 when it is missing. */
  public final int getResourceLength(String path) {
    InputStream in = getClass().getResourceAsStream(path);
    if (in == null) return -1;
    int len = 0;
    try {
      byte[] buf = new byte[1024];
      // The stream is read to its end just to count the bytes; readResource opens it a second time
      // to read them.
      for (int n; (n = in.read(buf)) > 0; ) len += n;
      in.close();
    } catch (Exception e) {
      return -1;
    }
    return len;
  }

  public final byte[] readResource(String path) throws java.io.IOException {
    // A missing resource gives -1 and the allocation throws. loadPalettedImage catches that and
    // leaves its slot null.
    byte[] data = new byte[getResourceLength(path)];
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
    in.readFully(data);
    in.close();
    return data;
  }

  // Time: game time stands still while paused

  public final long time() {
    // Stored as well, for currentTime().
    return lastTime = System.currentTimeMillis() - timeShift;
  }

  /** The game time of the last call to time(). */
  public final long currentTime() {
    return lastTime;
  }

  public final void pause() {
    // Guarded so a second pause keeps the first pausedAt.
    if (!paused) {
      pausedAt = time();
      paused = true;
    }
  }

  public final void resume() {
    // Adds the wall time spent paused. If paused at game time 5000 and resumed 500 ms later,
    // time() reads 5500 here and 5000 again right after.
    timeShift += time() - pausedAt;
    paused = false;
  }

  // Keys

  public final void keyPressed(int code) {
    setKey(code, true);
    // Not cleared on release, so the press stays until softKeyPressed or clearKeys takes it.
    softPresses[code & 0xff] = true;
  }

  public final void keyReleased(int code) {
    setKey(code, false);
  }

  public final void setKey(int code, boolean down) {
    keys[code & 0xff] = down;
    try {
      // getGameAction throws for codes that are no key, and GAME_A to GAME_D (9 to 12) are past
      // the 9 slots; both are dropped here. A key without an action gives 0 and sets slot 0.
      actions[getGameAction(code)] = down;
    } catch (Exception e) {
      // not a game key
    }
  }

  public final boolean isKeyDown(int code) {
    return keys[code & 0xff];
  }

  /** All keys up: the next use needs a new press. */
  public final void clearKeys() {
    for (int i = 0; i < 256; i++) keys[i] = softPresses[i] = false;
    for (int i = 0; i < actions.length; i++) actions[i] = false;
  }

  /** True once for each press of the key. */
  public final boolean softKeyPressed(int code) {
    boolean pressed = softPresses[code & 0xff];
    softPresses[code & 0xff] = false;
    return pressed;
  }

  // Integer maths: degrees, 0 right and 90 up, values scaled by 100

  public final int cos(int deg) {
    // Halves round up: cos(60) gives 50 and cos(180) gives -100.
    return (int) Math.floor(Math.cos(Math.toRadians(deg)) * 100 + 0.5);
  }

  public final int sin(int deg) {
    return (int) Math.floor(Math.sin(Math.toRadians(deg)) * 100 + 0.5);
  }

  /** The direction of the vector (x, y), 0..359. */
  public final int angle(int x, int y) {
    int best = 0;
    double bestDot = -Double.MAX_VALUE;
    // Takes the whole degree whose unit vector has the largest dot product with (x, y). Ties keep
    // the lowest, so (0, 0) gives 0. Each call makes 360 cosine and sine pairs.
    for (int a = 0; a < 360; a++) {
      double r = Math.toRadians(a);
      double dot = x * Math.cos(r) + y * Math.sin(r);
      if (dot > bestDot) {
        bestDot = dot;
        best = a;
      }
    }
    return best;
  }

  public static int normalizeAngle(int a) {
    // % keeps the sign of a, so -90 % 360 is -90, and adding 360 and taking % again gives 270. 450
    // gives 90.
    return ((a % 360) + 360) % 360;
  }

  public static int sign(int v) {
    return v > 0 ? 1 : v < 0 ? -1 : 0;
  }

  // Record store

  /** Opens the store, creating it when missing; false on failure. */
  public final boolean openStore(String name) {
    try {
      // true creates the store when it is missing.
      recordStore = RecordStore.openRecordStore(name, true);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public final int recordCount() {
    try {
      return recordStore.getNumRecords();
    } catch (Exception e) {
      // Also 0 when no store was opened.
      return 0;
    }
  }

  public final void addRecord(byte[] data) {
    try {
      // Errors, including no open store, are dropped, and the data is then not saved.
      recordStore.addRecord(data, 0, data.length);
    } catch (Exception e) {
    }
  }

  public final byte[] readRecord() throws RecordStoreException {
    // Record IDs start at 1, so this reads the first record added to the store.
    return recordStore.getRecord(1);
  }

}
