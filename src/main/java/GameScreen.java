import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base of the game screen: frame loop, keys, resource packs, animations, bitmap text, records,
 * sound and HTTP. Draws into GameCanvas's off-screen buffer, so what is not redrawn stays.
 */
public abstract class GameScreen extends GameCanvas implements Runnable
{
	public static boolean shiftedLayout = false;
	public static int layoutShiftY = 0;

	public static AudioPlayer soundPlayer;
	public static boolean soundEnabled = true;
	private static boolean settingsRead;

	public static int currentPlayer;
	public static int layerFlags;
	public static int redrawFlags;
	public static int dirtyFlags;
	public static int downloadPercent;
	public static String downloadText = "";
	public static boolean noPercentImage;

	public int gameState;
	public int menuState = -1;

	public MIDlet midlet;
	public boolean cheatMode;
	public String errorMessage;
	public boolean extendedLevels;
	public boolean finalLevelSelected;
	public int deltaTime;
	public boolean forceRedraw = true;
	public int minTimer;
	public int maxTimer;

	public byte[] resourceTypes = new byte[1024];

	/** tick/renderFrame, the show/hide events and network results run one at a time. */
	private final Object lock = new Object();
	private volatile Thread loop;
	private boolean wholeDrawn;

	private final Object keyLock = new Object();
	private int keysHeld;
	private int keysLatched;
	private int keysPressed;

	private Hashtable animSets = new Hashtable();
	private final Vector cachedSets = new Vector();
	private final int[] slotSet = new int[60];
	private final int[] slotAnim = new int[60];
	private final int[] slotFrame = new int[60];
	private final int[] slotTime = new int[60];
	private final int[] slotLoops = new int[60];

	private String[] texts;
	private Sprite[] font;

	private static int[] crcTable;
	private static final byte[] PLTE = {80, 76, 84, 69};

	public GameScreen(MIDlet midlet)
	{
		super(false);
		this.midlet = midlet;
		setFullScreenMode(true);
		// A device whose -6 is a soft key already sends the standard codes.
		try
		{
			String name = getKeyName(-6);
			KeyMapper.rawKeys = name != null && name.toUpperCase().indexOf("SOFT") >= 0;
		}
		catch (Exception e)
		{
		}
		InputStream in = getClass().getResourceAsStream("/Percent.png");
		noPercentImage = in == null;
		try
		{
			if (in != null) in.close();
		}
		catch (IOException e)
		{
		}
		onEvent(0);
	}

	public abstract void tick();

	public abstract void renderFrame(Graphics g);

	public abstract void onDataReceived(int status, byte[] data);

	/** 0 built, 1 hidden, 5 shown again, 3 exit. */
	public void onEvent(int event)
	{
		if (event == 3)
		{
			quit(event);
			midlet.notifyDestroyed();
		}
	}

	public void showNotify()
	{
		synchronized (lock)
		{
			forceRedraw = true;
			onEvent(5);
		}
		if (loop == null)
		{
			loop = new Thread(this);
			loop.start();
		}
	}

	public void hideNotify()
	{
		loop = null;
		synchronized (lock)
		{
			onEvent(1);
		}
	}

	public void quit(int reason)
	{
		loop = null;
		if (soundPlayer != null) soundPlayer.shutdown();
	}

	public final void leaveState()
	{
		forceRedraw = true;
	}

	public final void run()
	{
		long last = System.currentTimeMillis();
		while (loop == Thread.currentThread())
		{
			long now = System.currentTimeMillis();
			step((int) (now - last));
			last = now;
			try
			{
				Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - now)));
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/** One frame of ms milliseconds: tick, draw, show, then one run of the sound player. */
	public final void step(int ms)
	{
		deltaTime = Math.max(minTimer, Math.min(maxTimer, ms));
		synchronized (lock)
		{
			tick();
			// Mark 1 (an overlay on the whole scene): all of it is drawn while it is set, and once more when it ends.
			boolean whole = needsRedraw(1);
			forceRedraw |= whole || wholeDrawn;
			wholeDrawn = whole;
			renderFrame(getGraphics());
			// What was marked for this frame has been drawn; redrawFlags lasts until the next setState.
			forceRedraw = false;
			dirtyFlags = 0;
		}
		flushGraphics();
		if (soundPlayer != null) soundPlayer.run();
	}

	// Input. Key numbers: 1 up, 2 left, 5 right, 6 down, 8 fire (the game action values),
	// 27 left soft, 29 right soft, 4 clear, 15 back; bit n of the masks is key n.

	private int keyNumber(int code)
	{
		code = KeyMapper.mapKey(code);
		switch (code)
		{
			case -6:
				return 27;
			case -7:
				return 29;
			case -8:
				return 4;
			case -11:
				return 15;
		}
		int action = 0;
		try
		{
			// The standard codes -1..-5 are up, down, left, right and fire whatever the device's own game actions say.
			action = code <= -1 && code >= -5 ? new int[] {UP, DOWN, LEFT, RIGHT, FIRE}[-1 - code] : getGameAction(code);
		}
		catch (Exception e)
		{
		}
		return action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE ? action : -1;
	}

	protected void keyPressed(int code)
	{
		int n = keyNumber(code);
		if (n >= 0)
		{
			synchronized (keyLock)
			{
				keysHeld |= 1 << n;
				keysLatched |= 1 << n;
			}
		}
	}

	protected void keyReleased(int code)
	{
		int n = keyNumber(code);
		if (n >= 0)
		{
			synchronized (keyLock)
			{
				keysHeld &= ~(1 << n);
			}
		}
	}

	public final void pollKeys()
	{
		synchronized (keyLock)
		{
			keysPressed = keysLatched;
			keysLatched = 0;
		}
	}

	public final boolean wasPressed(byte key)
	{
		return (keysPressed & 1 << key) != 0;
	}

	public final boolean isHeld(byte key)
	{
		return (keysHeld & 1 << key) != 0;
	}

	public final void resetInput()
	{
		synchronized (keyLock)
		{
			keysPressed = 0;
			keysLatched = 0;
		}
	}

	// Resources: id = pack * 1024 + index, pack file /p<pack> (see the data generator).

	public final byte[] loadBytes(int id)
	{
		int index = id & 1023;
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/p" + (id >> 10)));
			int count = in.readShort();
			int skip = 0;
			byte[] data = new byte[0];
			for (int i = 0; i < count; i++)
			{
				byte type = in.readByte();
				int length = in.readInt();
				if (i < index)
				{
					skip += length;
				}
				else if (i == index)
				{
					resourceTypes[index] = type;
					data = new byte[length];
				}
			}
			int n;
			while (skip > 0 && (n = in.skipBytes(skip)) > 0)
			{
				skip -= n;
			}
			in.readFully(data);
			in.close();
			return data;
		}
		catch (Exception e)
		{
			System.out.println("resource " + id + ": " + e);
			return null;
		}
	}

	public final Image loadImage(int id)
	{
		byte[] png = loadBytes(id);
		return Image.createImage(png, 0, png.length);
	}

	public final Sprite[] loadSprites(int id)
	{
		return loadRecoloredSprites(id, null);
	}

	public final byte[] loadPaletteData(int id)
	{
		return loadBytes(id);
	}

	/** palette: PLTE data followed by its CRC, which this writes. */
	public static void preparePalette(byte[] palette)
	{
		int n = palette.length - 4;
		int c = ~crc(palette, 0, n, crc(PLTE, 0, 4, -1));
		for (int i = 0; i < 4; i++)
		{
			palette[n + i] = (byte) (c >> 24 - 8 * i);
		}
	}

	private static int crc(byte[] b, int offset, int length, int c)
	{
		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int i = 0; i < 256; i++)
			{
				int k = i;
				for (int j = 0; j < 8; j++)
				{
					k = (k & 1) != 0 ? 0xEDB88320 ^ k >>> 1 : k >>> 1;
				}
				crcTable[i] = k;
			}
		}
		for (int i = offset; i < offset + length; i++)
		{
			c = crcTable[(c ^ b[i]) & 0xFF] ^ c >>> 8;
		}
		return c;
	}

	/** A sprite set whose PNG gets palette (PLTE data + CRC) in place of its own; null keeps it. */
	public final Sprite[] loadRecoloredSprites(int id, byte[] palette)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadBytes(id)));
			byte[] png = new byte[in.readInt()];
			in.readFully(png);
			if (palette != null)
			{
				// Walk the chunks (length, type, data, CRC) from after the signature to PLTE.
				int p = 8;
				while (png[p + 4] != 'P' || png[p + 5] != 'L')
				{
					p += 12 + ((png[p] & 0xFF) << 24 | (png[p + 1] & 0xFF) << 16 | (png[p + 2] & 0xFF) << 8 | png[p + 3] & 0xFF);
				}
				System.arraycopy(palette, 0, png, p + 8, palette.length);
			}
			Image image = Image.createImage(png, 0, png.length);
			Sprite[] sprites = new Sprite[in.readShort()];
			short[] region = new short[10];
			for (int i = 0; i < sprites.length; i++)
			{
				for (int j = 0; j < 10; j++)
				{
					region[j] = in.readShort();
				}
				sprites[i] = new Sprite(image);
				sprites[i].setRegion(region);
			}
			return sprites;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	// Animations. A set is short[anim][frame][]: {duration, then sprite, dx, dy, transform per part}.

	public final void loadAnimSet(int id)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadBytes(id)));
			short[][][] set = new short[in.readUnsignedByte()][][];
			for (int a = 0; a < set.length; a++)
			{
				set[a] = new short[in.readUnsignedByte()][];
				for (int f = 0; f < set[a].length; f++)
				{
					short duration = in.readShort();
					short[] frame = set[a][f] = new short[1 + 4 * in.readUnsignedByte()];
					frame[0] = duration;
					for (int i = 1; i < frame.length; i += 4)
					{
						frame[i] = in.readShort();
						frame[i + 1] = in.readShort();
						frame[i + 2] = in.readShort();
						frame[i + 3] = in.readByte();
					}
				}
			}
			animSets.put(new Integer(id), set);
		}
		catch (IOException e)
		{
		}
	}

	public final void setAnimSetCached(int id, boolean cached)
	{
		Integer key = new Integer(id);
		cachedSets.removeElement(key);
		if (cached) cachedSets.addElement(key);
	}

	/** Drops every animation set not marked cached. */
	public final void releaseSharedResources()
	{
		Hashtable keep = new Hashtable();
		for (int i = 0; i < cachedSets.size(); i++)
		{
			Object key = cachedSets.elementAt(i);
			Object set = animSets.get(key);
			if (set != null) keep.put(key, set);
		}
		animSets = keep;
	}

	/** The frames of the slot's animation, or null when it was never started or is gone. */
	private short[][] frames(int slot)
	{
		short[][][] set = (short[][][]) animSets.get(new Integer(slotSet[slot]));
		int anim = slotAnim[slot];
		return set == null || anim >= set.length || set[anim].length == 0 ? null : set[anim];
	}

	public final void startAnim(int slot, int set, int anim)
	{
		slotSet[slot] = set;
		slotAnim[slot] = anim;
		slotFrame[slot] = 0;
		slotTime[slot] = 0;
		slotLoops[slot] = 1;
	}

	public final void setAnimLoops(int slot, int loops)
	{
		slotLoops[slot] = loops;
	}

	/** Advances the slot by ms; false once it has played its loops (it then rests on its last frame). */
	public final boolean updateAnim(int slot, int ms)
	{
		short[][] frames = frames(slot);
		if (frames == null || slotLoops[slot] <= 0)
		{
			return false;
		}
		int f = slotFrame[slot];
		int t = slotTime[slot] + ms;
		while (t >= frames[f][0])
		{
			t -= frames[f][0];
			if (++f == frames.length)
			{
				if (--slotLoops[slot] <= 0)
				{
					slotFrame[slot] = f - 1;
					return false;
				}
				f = 0;
			}
		}
		slotFrame[slot] = f;
		slotTime[slot] = t;
		return true;
	}

	public final int animFrame(int slot)
	{
		return slotFrame[slot];
	}

	public final void drawSprite(Graphics g, Sprite[] sprites, int slot, int x, int y, int transform)
	{
		short[][] frames = frames(slot);
		if (frames == null || sprites == null || slotFrame[slot] >= frames.length)
		{
			return;
		}
		short[] frame = frames[slotFrame[slot]];
		for (int i = 1; i < frame.length; i += 4)
		{
			int s = frame[i];
			if (s < sprites.length && sprites[s] != null)
			{
				// Transform bit 2 mirrors horizontally and bit 1 vertically, offsets included.
				sprites[s].draw(g, (transform & 2) != 0 ? x - frame[i + 1] : x + frame[i + 1],
						(transform & 1) != 0 ? y - frame[i + 2] : y + frame[i + 2], frame[i + 3] ^ transform);
			}
		}
	}

	// Text: the table loaded by loadTexts, and bitmap fonts (frame c - 32 for chars 32..127, else '?').

	public final void loadTexts(int id)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadBytes(id)));
			texts = new String[in.readShort()];
			for (int i = 0; i < texts.length; i++)
			{
				texts[i] = in.readUTF();
			}
		}
		catch (IOException e)
		{
		}
	}

	public final String getText(int id)
	{
		return texts != null && id >= 0 && id < texts.length ? texts[id] : "";
	}

	public final void setFont(Sprite[] sprites)
	{
		font = sprites;
	}

	private Sprite glyph(char c)
	{
		return font[c >= 32 && c < 128 ? c - 32 : '?' - 32];
	}

	public final int charWidth(char c)
	{
		return glyph(c).width + 1;
	}

	public final int substringWidth(String s, int offset, int length)
	{
		int width = 0;
		for (int i = offset; i < offset + length; i++)
		{
			width += charWidth(s.charAt(i));
		}
		return width;
	}

	public final int textWidth(String s)
	{
		return substringWidth(s, 0, s.length());
	}

	public final int getFontHeight()
	{
		return font[0].height + 2;
	}

	/** Anchors: 17 centre, 20 left, 24 right (always top). */
	public final void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		if (s == null)
		{
			return;
		}
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= textWidth(s) >> 1;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= textWidth(s);
		}
		for (int i = 0; i < s.length(); i++)
		{
			Sprite glyph = glyph(s.charAt(i));
			glyph.draw(g, x, y, 0);
			x += glyph.width + 1;
		}
	}

	public final void drawChar(Graphics g, char c, int x, int y, int anchor)
	{
		drawText(g, String.valueOf(c), x, y, anchor);
	}

	// Records: one record store per record number; record 4 holds the sound setting.

	public final byte[] loadRecord(int n)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("r" + n, false);
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public final boolean saveRecord(int n, byte[] data)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("r" + n, true);
			int length = data == null ? 0 : data.length;
			if (rs.getNumRecords() > 0)
			{
				rs.setRecord(1, data, 0, length);
			}
			else
			{
				rs.addRecord(data, 0, length);
			}
			rs.closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** store: keep soundEnabled; otherwise read it back (from the store only the first time). */
	public final void syncSettings(boolean store)
	{
		if (store)
		{
			saveRecord(4, new byte[] {(byte) (soundEnabled ? 1 : 0)});
		}
		else if (!settingsRead)
		{
			byte[] data = loadRecord(4);
			if (data != null && data.length > 0)
			{
				soundEnabled = data[0] != 0;
			}
		}
		settingsRead = true;
	}

	public static void playSound(int slot)
	{
		if (soundPlayer != null) soundPlayer.queuePlayer(slot);
	}

	// Network

	/** Fetches url (GET; the callers pass no body) on a thread of its own, then calls onDataReceived. */
	public final void sendRequest(final String url, byte[] body)
	{
		errorMessage = null;
		downloadPercent = 0;
		downloadText = "Connecting...";
		new Thread()
		{
			public void run()
			{
				byte[] data = null;
				HttpConnection c = null;
				InputStream in = null;
				try
				{
					c = (HttpConnection) Connector.open(url);
					if (c.getResponseCode() != HttpConnection.HTTP_OK)
					{
						throw new IOException("HTTP " + c.getResponseCode());
					}
					long length = c.getLength();
					downloadText = "Downloading...";
					in = c.openInputStream();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] b = new byte[1024];
					int n;
					while ((n = in.read(b)) != -1)
					{
						buf.write(b, 0, n);
						if (length > 0) downloadPercent = (int) Math.min(100, buf.size() * 100L / length);
					}
					data = buf.toByteArray();
				}
				catch (Exception e)
				{
					errorMessage = e.toString();
				}
				try
				{
					if (in != null) in.close();
					if (c != null) c.close();
				}
				catch (IOException e)
				{
				}
				synchronized (lock)
				{
					onDataReceived(data == null ? -1 : 0, data);
				}
			}
		}.start();
	}

	public static int parseNumber(String s, int fallback)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return fallback;
		}
	}

	// Drawing helpers

	public static boolean hasLayer(int mask)
	{
		return (layerFlags & mask) != 0;
	}

	/** Marked for redraw: redrawFlags for the whole game state, dirtyFlags for this frame (cleared after drawing). */
	public static boolean needsRedraw(int mask)
	{
		return ((redrawFlags | dirtyFlags) & mask) != 0;
	}

	public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public static void drawFrame(Graphics g, int x, int y, int w, int h, int fillColour, int edgeColour)
	{
		g.setColor(fillColour);
		g.fillRect(x, y, w, h);
		g.setColor(edgeColour);
		g.drawRect(x, y, w - 1, h - 1);
	}
}
