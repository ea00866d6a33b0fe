/*
 * Remembers a color for each tile in the loaded scene and keeps them on disk as compressed
 * 16×16-tile chunk files. On each game tick it scans the scene under the object's monitor. Each
 * new tile's color is averaged, reduced to RGB565 and added to its chunk, and the chunk key is
 * marked dirty. start() schedules a flush every five seconds, which copies dirty chunks under the
 * monitor and writes the copies while holding only saveLock; stop() cancels that task and flushes
 * once more. load() reads the existing chunk files, publishes a read-only map for the overlay, and
 * then migrates any older JSON-lines file.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.gson.Gson;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Scene;
import net.runelite.api.SceneTileModel;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.client.RuneLite;
import net.runelite.client.chat.ChatMessageBuilder;
import net.runelite.client.chat.ChatMessageManager;
import net.runelite.client.chat.QueuedMessage;
import net.runelite.client.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tile memory in compact per-plane 16×16 chunks instead of one JSON object per tile.
 */
@Singleton
public class KnownTileMemory
{
	private static final Logger log = LoggerFactory.getLogger(KnownTileMemory.class);

	private static final Path TILE_DIR = RuneLite.RUNELITE_DIR.toPath()
		.resolve("plugin-data")
		.resolve("essentialsplus")
		.resolve("known-tiles");

	private static final Path LEGACY_FILE = RuneLite.RUNELITE_DIR.toPath()
		.resolve("plugin-data")
		.resolve("essentialsplus")
		.resolve("known-tiles.jsonl");

	/**
	 * Written first in every chunk file; readChunk rejects any file whose first int differs.
	 */
	private static final int MAGIC = 0x4B544331; // KTC1
	private static final int CHUNK_SIZE = 16;
	/**
	 * One chunk holds 16×16 = 256 tiles, so its presence bitset fits in 256 / 8 = 32 bytes.
	 */
	static final int CHUNK_TILE_COUNT = CHUNK_SIZE * CHUNK_SIZE;
	private static final int BITSET_BYTES = CHUNK_TILE_COUNT / Byte.SIZE;
	/**
	 * Returned by tileColor, legacyColor and averageHsl when there is no color to average.
	 */
	private static final int FALLBACK_COLOR = 0x71845A;

	private final Client client;
	private final EssentialsPlusConfig config;
	private final ChatMessageManager chatMessageManager;
	private final ScheduledExecutorService executor;
	private final Gson gson;

	/** 256 colors in row-major order plus a presence bitset. */
	static final class ChunkData
	{
		/**
		 * Index layout puts x & 0xF in the low four bits and y & 0xF in the next four, so index 37
		 * is local x 5, y 2. A slot's color counts only while its bit in known is set.
		 */
		private final short[] colors = new short[CHUNK_TILE_COUNT];
		private final BitSet known = new BitSet(CHUNK_TILE_COUNT);

		/**
		 * Returns true only for a tile seen for the first time; callers count exactly those toward
		 * knownTileCount.
		 */
		private boolean add(int index, short color)
		{
			if (known.get(index))
			{
				// Never overwrite an existing color: repeated observations are redundant.
				return false;
			}
			known.set(index);
			colors[index] = color;
			return true;
		}

		int colorAt(int index)
		{
			// Yields the stored RGB565 value as 0..65535, or -1 for an unknown tile, so callers
			// test for a negative result.
			return known.get(index) ? Short.toUnsignedInt(colors[index]) : -1;
		}

		/**
		 * Gives the save path its own arrays, so a write reads a stable copy while game ticks keep
		 * adding to the original.
		 */
		private ChunkData copy()
		{
			ChunkData copy = new ChunkData();
			System.arraycopy(colors, 0, copy.colors, 0, colors.length);
			copy.known.or(known);
			return copy;
		}
	}

	/** Field names retained only to parse files written by the previous JSONL implementation. */
	private static final class LegacyTile
	{
		private int x;
		private int y;
		private int plane;
		private LegacyPaint paint;
		private LegacyModel model;
	}

	/** Only the four color fields are required by the migration. */
	private static final class LegacyPaint
	{
		private int southWestColor;
		private int southEastColor;
		private int northWestColor;
		private int northEastColor;
	}

	private static final class LegacyModel
	{
		private int[] triangleColorA;
		private int[] triangleColorB;
		private int[] triangleColorC;
	}

	/**
	 * Keyed by chunkKey(chunkX, chunkY, plane). chunks, dirtyChunks and knownTileCount are read
	 * and changed under this object's monitor.
	 */
	private final Map<Integer, ChunkData> chunks = new HashMap<>();
	private final Set<Integer> dirtyChunks = new HashSet<>();
	/**
	 * Held for a whole flush, so the scheduled save, stop() and migration cannot write chunk files
	 * at the same time.
	 */
	private final Object saveLock = new Object();
	/**
	 * Replaced rather than mutated whenever a chunk is added, so readers outside the monitor see a
	 * fixed key set. The ChunkData values in it are the live objects.
	 */
	private volatile Map<Integer, ChunkData> chunkSnapshot = Collections.emptyMap();
	private ScheduledFuture<?> saveTask;

	/** Running total of remembered tiles. */
	private long knownTileCount;

	@Inject
	public KnownTileMemory(
		Client client,
		EssentialsPlusConfig config,
		ChatMessageManager chatMessageManager,
		ScheduledExecutorService executor,
		Gson gson)
	{
		this.client = client;
		this.config = config;
		this.chatMessageManager = chatMessageManager;
		this.executor = executor;
		this.gson = gson;
	}

	public synchronized void load()
	{
		// Rebuilt from each chunk's bitset cardinality as the files are read.
		knownTileCount = 0;

		if (Files.isDirectory(TILE_DIR))
		{
			try (Stream<Path> files = Files.list(TILE_DIR))
			{
				// Only names ending in .ktc are read, which also skips .ktc.tmp files left by a
				// write that stopped before its move.
				for (Path file : (Iterable<Path>) files.filter(p -> p.getFileName().toString().endsWith(".ktc"))::iterator)
				{
					try
					{
						int key = readChunk(file);
						if (key >= 0)
						{
							knownTileCount += chunks.get(key).known.cardinality();
						}
					}
					catch (IOException | RuntimeException e)
					{
						// One corrupt chunk must not discard the rest of the tile memory.
						log.warn("Ignoring unreadable known-tile chunk {}", file, e);
					}
				}
			}
			catch (IOException e)
			{
				log.warn("Failed to list known-tile chunks in {}", TILE_DIR, e);
			}
		}

		// Published before migration so the overlay already sees chunks from disk; remember()
		// republishes whenever migration creates a new chunk.
		refreshSnapshot();

		if (Files.isRegularFile(LEGACY_FILE))
		{
			migrateLegacyFile();
		}

		log.info("Loaded {} known map tiles from {}", knownTileCount, TILE_DIR);
	}

	public void start()
	{
		// Restarting replaces the periodic save instead of adding a second one.
		if (saveTask != null)
		{
			saveTask.cancel(false);
		}
		// First run comes after five seconds, then each run starts five seconds after the previous
		// one finishes.
		saveTask = executor.scheduleWithFixedDelay(this::savePending, 5, 5, TimeUnit.SECONDS);
	}

	public void stop()
	{
		ScheduledFuture<?> task = saveTask;
		saveTask = null;
		if (task != null)
		{
			task.cancel(false);
		}
		// Runs on the calling thread after the cancel, so tiles added since the last scheduled
		// save still reach disk.
		savePending();
	}

	/**
	 * Returns the currently published map without locking; the overlay calls this every frame.
	 */
	Map<Integer, ChunkData> snapshotChunks()
	{
		return chunkSnapshot;
	}

	@Subscribe
	public void onGameTick(GameTick event)
	{
		if (!config.knownTileMemory() || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}

		Scene scene = client.getScene();
		Tile[][][] tiles = scene == null ? null : scene.getTiles();
		if (tiles == null)
		{
			return;
		}

		int added = 0;
		long total;
		// The whole scan runs under the monitor so it cannot interleave with flushDirty's copy of
		// dirty chunks.
		synchronized (this)
		{
			for (Tile[][] planeTiles : tiles)
			{
				if (planeTiles == null)
				{
					continue;
				}

				for (Tile[] row : planeTiles)
				{
					if (row == null)
					{
						continue;
					}

					for (Tile tile : row)
					{
						if (tile == null)
						{
							continue;
						}

						WorldPoint point = tile.getWorldLocation();
						// isRemembered also answers true for coordinates outside the storable
						// range, so those tiles are skipped before any color work.
						if (point == null || isRemembered(point.getX(), point.getY(), point.getPlane()))
						{
							continue;
						}

						short color = rgb565(tileColor(tile));
						if (remember(point.getX(), point.getY(), point.getPlane(), color))
						{
							++added;
						}
					}
				}
			}
			// Read inside the lock, so the chat line reports a total that includes this tick's
			// additions.
			total = knownTileCount;
		}

		if (added > 0)
		{
			String message = new ChatMessageBuilder()
				.append(new Color(0x66CCFF), "Tile Memory: +" + added + " tiles (" + total + " total)")
				.build();
			chatMessageManager.queue(QueuedMessage.builder()
				.type(ChatMessageType.CONSOLE)
				.runeLiteFormattedMessage(message)
				.build());
		}
	}

	private boolean remember(int x, int y, int plane, short color)
	{
		// Accepts x and y in 0..16383 and planes 0..3, which keeps each chunk coordinate within
		// the 10 bits the key reserves (16384 / 16 = 1024 chunks).
		if (x < 0 || y < 0 || x >= CHUNK_SIZE * 1024 || y >= CHUNK_SIZE * 1024 || plane < 0 || plane > 3)
		{
			return false;
		}

		// Example: (3205, 3218, plane 0) gives chunk (200, 201), key (200 << 10) | 201 = 205001
		// and index 5 | (2 << 4) = 37, stored in 0_200_201.ktc.
		int chunkX = x >> 4;
		int chunkY = y >> 4;
		int key = chunkKey(chunkX, chunkY, plane);
		ChunkData chunk = chunks.get(key);
		if (chunk == null)
		{
			chunk = new ChunkData();
			chunks.put(key, chunk);
			// A new key must reach the published map, or the overlay would never look the chunk
			// up.
			refreshSnapshot();
		}

		int index = (x & 0xF) | ((y & 0xF) << 4);
		if (!chunk.add(index, color))
		{
			return false;
		}

		// Marked dirty only on a real addition, so seeing known tiles again causes no writes.
		dirtyChunks.add(key);
		++knownTileCount;
		return true;
	}

	private boolean isRemembered(int x, int y, int plane)
	{
		if (x < 0 || y < 0 || x >= CHUNK_SIZE * 1024 || y >= CHUNK_SIZE * 1024 || plane < 0 || plane > 3)
		{
			return true;
		}
		ChunkData chunk = chunks.get(chunkKey(x >> 4, y >> 4, plane));
		return chunk != null && chunk.colorAt((x & 0xF) | ((y & 0xF) << 4)) >= 0;
	}

	private int readChunk(Path file) throws IOException
	{
		// File layout inside one zlib stream: int magic, int key, a 32-byte little-endian presence
		// bitset, then one short color per set bit in ascending index order.
		try (DataInputStream input = new DataInputStream(new BufferedInputStream(new InflaterInputStream(Files.newInputStream(file)))))
		{
			if (input.readInt() != MAGIC)
			{
				throw new IOException("Invalid chunk header");
			}
			int key = input.readInt();
			int plane = key >>> 20;
			// The header key must name this exact file, so a renamed or copied file is rejected
			// instead of loading into the wrong chunk.
			if (plane > 3 || !file.equals(chunkFile(key)))
			{
				throw new IOException("Chunk filename/header mismatch");
			}

			byte[] bitBytes = new byte[BITSET_BYTES];
			input.readFully(bitBytes);
			BitSet known = BitSet.valueOf(bitBytes);
			ChunkData chunk = new ChunkData();
			// Colors are read in the same ascending-bit order writeChunk uses. A short file ends
			// in EOFException before the put, so load skips the whole chunk.
			for (int index = known.nextSetBit(0); index >= 0; index = known.nextSetBit(index + 1))
			{
				chunk.add(index, input.readShort());
			}
			chunks.put(key, chunk);
			return key;
		}
	}

	private void migrateLegacyFile()
	{
		// Turns false on any malformed row, which keeps the legacy file on disk.
		boolean complete = true;
		long migrated = 0;
		try (BufferedReader reader = Files.newBufferedReader(LEGACY_FILE, StandardCharsets.UTF_8))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				try
				{
					// A blank line parses to null and is skipped without marking the migration
					// incomplete.
					LegacyTile tile = gson.fromJson(line, LegacyTile.class);
					if (tile == null)
					{
						continue;
					}
					synchronized (this)
					{
						// Tiles already loaded from chunk files and out-of-range rows make
						// remember return false, so they are not counted as migrated.
						if (remember(tile.x, tile.y, tile.plane, rgb565(legacyColor(tile))))
						{
							++migrated;
						}
					}
				}
				catch (RuntimeException e)
				{
					complete = false;
					// Keep the legacy source after a malformed line so no row can be irreversibly lost.
					log.warn("Keeping legacy tile file after malformed row", e);
				}
			}
		}
		catch (IOException e)
		{
			log.warn("Could not migrate legacy known-tile file {}", LEGACY_FILE, e);
			return;
		}

		// Durable compact chunks must exist before the legacy source is deleted.
		if (complete && flushDirty())
		{
			try
			{
				Files.deleteIfExists(LEGACY_FILE);
				log.info("Migrated {} legacy tiles to compact chunks", migrated);
			}
			catch (IOException e)
			{
				log.warn("Compact tile cache saved; could not remove legacy file {}", LEGACY_FILE, e);
			}
		}
	}

	private boolean flushDirty()
	{
		synchronized (saveLock)
		{
			// Copies are taken and the dirty set cleared under the monitor, so tiles added during
			// the disk writes mark their chunk dirty again for the next flush.
			Map<Integer, ChunkData> snapshots = new HashMap<>();
			synchronized (this)
			{
				for (int key : dirtyChunks)
				{
					ChunkData chunk = chunks.get(key);
					if (chunk != null)
					{
						snapshots.put(key, chunk.copy());
					}
				}
				dirtyChunks.clear();
			}

			Set<Integer> failed = new HashSet<>();
			// The writes hold only saveLock, so during scheduled saves game ticks are not blocked
			// by file IO.
			for (Map.Entry<Integer, ChunkData> entry : snapshots.entrySet())
			{
				try
				{
					writeChunk(entry.getKey(), entry.getValue());
				}
				catch (IOException e)
				{
					failed.add(entry.getKey());
					log.warn("Failed to save known-tile chunk {}", entry.getKey(), e);
				}
			}

			if (!failed.isEmpty())
			{
				synchronized (this)
				{
					// A failed write is retried on the next five-second save window.
					dirtyChunks.addAll(failed);
				}
				return false;
			}
			// Also true when nothing was dirty, which still lets migration delete the legacy file.
			return true;
		}
	}

	private void writeChunk(int key, ChunkData chunk) throws IOException
	{
		Files.createDirectories(TILE_DIR);
		Path target = chunkFile(key);
		// Written beside the target as name.ktc.tmp and then moved over it, so an interrupted
		// write leaves the previous chunk file in place.
		Path temp = target.resolveSibling(target.getFileName() + ".tmp");
		byte[] bits = new byte[BITSET_BYTES];
		// toByteArray is little-endian and drops trailing zero bytes, so it is copied into a fixed
		// 32-byte array to keep the header length constant.
		byte[] usedBits = chunk.known.toByteArray();
		System.arraycopy(usedBits, 0, bits, 0, Math.min(bits.length, usedBits.length));

		try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(
			Files.newOutputStream(temp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)))))
		{
			output.writeInt(MAGIC);
			output.writeInt(key);
			output.write(bits);
			for (int index = chunk.known.nextSetBit(0); index >= 0; index = chunk.known.nextSetBit(index + 1))
			{
				output.writeShort(chunk.colors[index]);
			}
		}

		try
		{
			// Atomic where the file system supports it; otherwise a plain replacing move.
			Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (AtomicMoveNotSupportedException e)
		{
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private void savePending()
	{
		flushDirty();
	}

	private synchronized void refreshSnapshot()
	{
		// Copies only the key-to-chunk mapping. It is reached from load and remember, and both
		// already hold the monitor.
		chunkSnapshot = Collections.unmodifiableMap(new HashMap<>(chunks));
	}

	private static Path chunkFile(int key)
	{
		// Inverse of chunkKey: plane from bits 20 and up, chunk x from bits 10–19, chunk y from
		// bits 0–9.
		int plane = key >>> 20;
		int chunkX = (key >>> 10) & 0x3FF;
		int chunkY = key & 0x3FF;
		return TILE_DIR.resolve(plane + "_" + chunkX + "_" + chunkY + ".ktc");
	}

	private static int chunkKey(int chunkX, int chunkY, int plane)
	{
		// Needs chunkX and chunkY below 1024 so the fields do not overlap; remember's range check
		// ensures this.
		return (plane << 20) | (chunkX << 10) | chunkY;
	}

	/**
	 * Averages the tile's paint or model colors into a single RGB value.
	 */
	private static int tileColor(Tile tile)
	{
		SceneTilePaint paint = tile.getSceneTilePaint();
		if (paint != null)
		{
			// A nonzero paint RGB is used as is; only a zero RGB falls back to averaging the four
			// corner HSL colors.
			int rgb = paint.getRBG() & 0xFFFFFF;
			return rgb == 0 ? averageHsl(paint.getSwColor(), paint.getSeColor(), paint.getNwColor(), paint.getNeColor()) : rgb;
		}

		SceneTileModel model = tile.getSceneTileModel();
		if (model != null)
		{
			long red = 0, green = 0, blue = 0;
			int count = 0;
			// Every vertex color of every triangle is converted to RGB and averaged per channel
			// with truncating division. Missing arrays are skipped, and when there are no colors
			// at all the result is FALLBACK_COLOR.
			for (int[] colors : new int[][]{model.getTriangleColorA(), model.getTriangleColorB(), model.getTriangleColorC()})
			{
				if (colors == null)
				{
					continue;
				}
				for (int hsl : colors)
				{
					int rgb = hslToRgb(hsl);
					red += (rgb >> 16) & 0xFF;
					green += (rgb >> 8) & 0xFF;
					blue += rgb & 0xFF;
					++count;
				}
			}
			if (count > 0)
			{
				return ((int) (red / count) << 16) | ((int) (green / count) << 8) | (int) (blue / count);
			}
		}

		return FALLBACK_COLOR;
	}

	private static int legacyColor(LegacyTile tile)
	{
		// Legacy rows carry no paint RGB, so paint tiles are always averaged from their four
		// corner colors.
		if (tile.paint != null)
		{
			return averageHsl(tile.paint.southWestColor, tile.paint.southEastColor,
				tile.paint.northWestColor, tile.paint.northEastColor);
		}

		if (tile.model != null)
		{
			long red = 0;
			long green = 0;
			long blue = 0;
			int count = 0;
			for (int[] colors : new int[][]{tile.model.triangleColorA, tile.model.triangleColorB, tile.model.triangleColorC})
			{
				if (colors == null)
				{
					continue;
				}
				for (int hsl : colors)
				{
					int rgb = hslToRgb(hsl);
					red += (rgb >> 16) & 0xFF;
					green += (rgb >> 8) & 0xFF;
					blue += rgb & 0xFF;
					++count;
				}
			}
			if (count > 0)
			{
				return ((int) (red / count) << 16) | ((int) (green / count) << 8) | (int) (blue / count);
			}
		}

		return FALLBACK_COLOR;
	}

	private static int averageHsl(int... colors)
	{
		long red = 0, green = 0, blue = 0;
		int count = 0;
		for (int hsl : colors)
		{
			int rgb = hslToRgb(hsl);
			red += (rgb >> 16) & 0xFF;
			green += (rgb >> 8) & 0xFF;
			blue += rgb & 0xFF;
			++count;
		}
		return count == 0 ? FALLBACK_COLOR
			: ((int) (red / count) << 16) | ((int) (green / count) << 8) | (int) (blue / count);
	}

	/** RuneScape's 16-bit HSL uses 6-bit hue, 3-bit saturation, and 7-bit luminance. */
	private static int hslToRgb(int packed)
	{
		// Each field is scaled into [0, 1) by 64, 8 and 128. For example, saturation 0 with
		// luminance 64 gives l = 0.5 and a gray of round(127.5) = 128 per channel.
		double h = (packed >>> 10 & 0x3F) / 64.0;
		double s = (packed >>> 7 & 7) / 8.0;
		double l = (packed & 0x7F) / 128.0;
		double r;
		double g;
		double b;

		if (s == 0)
		{
			r = g = b = l;
		}
		else
		{
			// q and p are the upper and lower channel bounds, and red and blue sample the hue one
			// third of the circle either side of green.
			double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
			double p = 2 * l - q;
			r = hueToRgb(p, q, h + 1.0 / 3.0);
			g = hueToRgb(p, q, h);
			b = hueToRgb(p, q, h - 1.0 / 3.0);
		}

		return (((int) Math.round(r * 255)) << 16)
			| (((int) Math.round(g * 255)) << 8)
			| (int) Math.round(b * 255);
	}

	private static double hueToRgb(double p, double q, double t)
	{
		// A single wrap is enough because h is in [0, 1) and the offsets are ±1/3.
		if (t < 0)
		{
			t += 1;
		}
		else if (t > 1)
		{
			t -= 1;
		}
		if (t < 1.0 / 6.0)
		{
			return p + (q - p) * 6 * t;
		}
		if (t < 1.0 / 2.0)
		{
			return q;
		}
		if (t < 2.0 / 3.0)
		{
			return p + (q - p) * (2.0 / 3.0 - t) * 6;
		}
		return p;
	}

	static short rgb565(int rgb)
	{
		// Keeps the top 5, 6 and 5 bits of red, green and blue, so 0xFF8040 becomes 0xF800 |
		// 0x0400 | 0x0008 = 0xFC08.
		return (short) (((rgb >> 8) & 0xF800) | ((rgb >> 5) & 0x07E0) | ((rgb >> 3) & 0x001F));
	}
}
