/*
 * Runs the plug-in against a mocked client, chat manager and scheduler, starting it through a new
 * Guice injector each time and posting game ticks over mocked scenes. Each test then checks the
 * chat lines queued, the chunk files on disk and the colours the overlays fill. The mocks are
 * fields, so chat messages pile up across restarts within one test, while config values and the
 * event bus belong to each injector. setUp wipes the data folder so every test starts with nothing
 * remembered.
 */
package com.example.essentialsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Scene;
import net.runelite.api.SceneTileModel;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.client.RuneLite;
import net.runelite.client.chat.ChatMessageManager;
import net.runelite.client.chat.QueuedMessage;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.ui.overlay.OverlayManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/** Drives the plug-in as the host joins it, with a mocked client, scene and tiles. */
public class EssentialsPlusPluginTest
{
	/**
	 * The stub RuneLite directory lies in the user's home folder, so these tests read and delete
	 * real files there.
	 */
	private static final Path DATA_DIR = RuneLite.RUNELITE_DIR.toPath().resolve("plugin-data").resolve("essentialsplus");
	/**
	 * Chunk files are named plane_chunkX_chunkY; tile (3200, 3200) on plane 0 lands in 0_200_200,
	 * since 3200 / 16 = 200.
	 */
	private static final Path TILE_DIR = DATA_DIR.resolve("known-tiles");
	private static final Path LEGACY_FILE = DATA_DIR.resolve("known-tiles.jsonl");
	/** Grey at half luminance, 0x808080 in RGB. */
	private static final int GREY_HSL = 64;

	private final Client client = mock(Client.class);
	private final ChatMessageManager chat = mock(ChatMessageManager.class);
	/**
	 * Mocked, so the periodic save never runs on its own; a test captures the task and runs it by
	 * hand.
	 */
	private final ScheduledExecutorService executor = mock(ScheduledExecutorService.class);
	private Injector injector;
	private EssentialsPlusPlugin plugin;

	@Before
	public void setUp() throws Exception
	{
		if (Files.exists(DATA_DIR))
		{
			try (Stream<Path> files = Files.walk(DATA_DIR))
			{
				// Reverse order deletes each file before the folder holding it, as a folder must
				// be empty to delete.
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
		when(client.getGameState()).thenReturn(GameState.LOGGED_IN);
		when(client.getViewportWidth()).thenReturn(800);
		// An 800-pixel viewport puts the player's tile at canvas point (400, 400), which
		// drawnColor measures from.
		when(client.getViewportHeight()).thenReturn(800);
	}

	@After
	public void tearDown() throws Exception
	{
		plugin.shutDown();
	}

	@Test
	public void remembersNewTilesAndLoadsThemAfterRestart() throws Exception
	{
		startPlugin();
		Tile first = tile(3200, 3200, null, null);
		Tile second = tile(3201, 3200, null, null);
		// The first tick reports both tiles as new; the second, with one more tile, reports only
		// that one.
		tick(3200, 3200, first, second);
		tick(3200, 3200, first, second, tile(3202, 3200, null, null));
		assertEquals(List.of("Tile Memory: +2 tiles (2 total)", "Tile Memory: +1 tiles (3 total)"), chatLines());

		ArgumentCaptor<Runnable> saver = ArgumentCaptor.forClass(Runnable.class);
		// Startup must schedule the save every five seconds after a five-second delay.
		verify(executor).scheduleWithFixedDelay(saver.capture(), eq(5L), eq(5L), eq(TimeUnit.SECONDS));
		saver.getValue().run();
		assertTrue(Files.exists(TILE_DIR.resolve("0_200_200.ktc")));

		plugin.shutDown();
		// Stopped, the plug-in neither remembers nor draws.
		tick(3260, 3200, tile(3203, 3200, null, null));
		assertNull(drawnColor(-60, 0));
		// The restart loads the saved chunks, so the same three tiles bring no third line; the
		// shared chat mock still holds the first run's two.
		startPlugin();
		tick(3200, 3200, first, second, tile(3202, 3200, null, null));
		assertEquals(2, chatLines().size());
	}

	@Test
	public void skipsUnreadableChunksAndLoadsTheRest() throws Exception
	{
		startPlugin();
		// One tile each in chunks 200, 201 and 202 along x.
		Tile[] tiles = {tile(3200, 3200, null, null), tile(3216, 3200, null, null), tile(3232, 3200, null, null)};
		tick(3200, 3200, tiles);
		plugin.shutDown();
		Files.write(TILE_DIR.resolve("0_201_200.ktc"), "not a chunk".getBytes(StandardCharsets.UTF_8));
		// A valid chunk under another chunk's name must not load there.
		Files.move(TILE_DIR.resolve("0_202_200.ktc"), TILE_DIR.resolve("0_202_201.ktc"));

		startPlugin();
		tick(3200, 3200, tiles);
		// Only chunk 200 loads, so 3216 and 3232 count as new: one loaded plus two new makes 3;
		// the first line is the first run's +3.
		assertEquals("Tile Memory: +2 tiles (3 total)", chatLines().get(1));
	}

	@Test
	public void migratesLegacyFileAndKeepsItAfterMalformedLine() throws Exception
	{
		Files.createDirectories(DATA_DIR);
		// Two tiles, one with paint corners and one with a model, a blank line between them.
		Files.write(LEGACY_FILE, List.of(
			"{\"x\":3200,\"y\":3200,\"plane\":0,\"paint\":{\"southWestColor\":64,\"southEastColor\":64,\"northWestColor\":64,\"northEastColor\":64}}",
			"",
			"{\"x\":3201,\"y\":3200,\"plane\":0,\"model\":{\"triangleColorA\":[64],\"triangleColorB\":[64],\"triangleColorC\":[0]}}"));
		startPlugin();
		// The chunk must be written at startup by the migration itself, since the mocked executor
		// never ran a save.
		assertFalse(Files.exists(LEGACY_FILE));
		assertTrue(Files.exists(TILE_DIR.resolve("0_200_200.ktc")));
		tick(3200, 3200, tile(3200, 3200, null, null), tile(3201, 3200, null, null));
		plugin.shutDown();

		Files.write(LEGACY_FILE, List.of("{\"x\":3202,\"y\":3200,\"plane\":0}", "{not json"));
		startPlugin();
		// A malformed line keeps the legacy file, yet its valid line still loads: tile 3202 brings
		// no message.
		assertTrue(Files.exists(LEGACY_FILE));
		tick(3200, 3200, tile(3202, 3200, null, null));
		assertEquals(List.of(), chatLines());
	}

	@Test
	public void drawsRememberedTilesBeyondTheSceneOnly() throws Exception
	{
		startPlugin();
		tick(3200, 3200, tile(3200, 3200, null, null), tile(3250, 3200, null, null));
		// Moving to 3260 puts the scene base at 3208, so 3200 lies outside at dx -60 while 3250
		// stays inside at dx -10.
		tick(3260, 3200);
		// The fallback color 0x71845A packs to RGB565 0x742B, which the overlay draws as
		// (115, 134, 90) at alpha 168.
		assertEquals(new Color(115, 134, 90, 168), drawnColor(-60, 0));
		assertNull(drawnColor(-10, 0));
	}

	@Test
	public void colorsTilesFromPaintCornersModelOrFallback() throws Exception
	{
		startPlugin();
		// Hue 0, saturation 7 and luminance 64 give 0xEF1010.
		int red = 7 << 7 | GREY_HSL;
		tick(3200, 3200,
			tile(3200, 3200, new SceneTilePaint(0x123456, 0, 0, 0, 0), null),
			tile(3201, 3200, new SceneTilePaint(0, GREY_HSL, GREY_HSL, 0, 0), null),
			tile(3202, 3200, null, new SceneTileModel(new int[]{red}, new int[]{red}, null)),
			tile(3203, 3200, null, new SceneTileModel(null, null, null)));
		// From 3290 the base is 3238, so all four tiles lie outside the scene at dx -90 to -87.
		tick(3290, 3200);
		// RGB565 keeps the top five, six and five bits and widens them by repeating their top
		// bits: 0x12 becomes 0x10, 0x34 stays, 0x56 becomes 0x52.
		assertEquals(new Color(0x10, 0x34, 0x52, 168), drawnColor(-90, 0));
		// With RGB 0, the expected colour is 0x404040, the mean of two 0x808080 corners and two
		// zero ones, through RGB565.
		assertEquals(new Color(0x42, 0x41, 0x42, 168), drawnColor(-89, 0));
		// Triangle C is null here, yet red from A and B is still expected.
		assertEquals(new Color(0xEF, 0x10, 0x10, 168), drawnColor(-88, 0));
		assertEquals(new Color(115, 134, 90, 168), drawnColor(-87, 0));
	}

	@Test
	public void switchedOffRemembersAndDrawsNothing() throws Exception
	{
		startPlugin();
		tick(3200, 3200, tile(3200, 3200, null, null));
		// The config proxy reads values on each call, so switching off takes effect on the next
		// tick.
		injector.getInstance(ConfigManager.class).setConfiguration("essentialsplus", "knownTileMemory", "false");
		tick(3260, 3200, tile(3261, 3200, null, null));
		assertNull(drawnColor(-60, 0));

		injector.getInstance(ConfigManager.class).setConfiguration("essentialsplus", "knownTileMemory", "true");
		// Tile 3261 was seen while switched off, so it counts as new now, for a total of 2.
		tick(3260, 3200, tile(3261, 3200, null, null));
		assertEquals(List.of("Tile Memory: +1 tiles (1 total)", "Tile Memory: +1 tiles (2 total)"), chatLines());
	}

	/** Starts the plug-in as the host does, with a new injector. */
	private void startPlugin() throws Exception
	{
		plugin = new EssentialsPlusPlugin();
		// Passing the plug-in as a module lets it provide the config; each call gets its own
		// singleton bus, overlay manager and config manager.
		injector = Guice.createInjector(binder ->
		{
			binder.bind(Client.class).toInstance(client);
			binder.bind(ChatMessageManager.class).toInstance(chat);
			binder.bind(ScheduledExecutorService.class).toInstance(executor);
			binder.bind(Gson.class).toInstance(new Gson());
		}, plugin);
		injector.injectMembers(plugin);
		plugin.startUp();
	}

	private static Tile tile(int x, int y, SceneTilePaint paint, SceneTileModel model)
	{
		Tile tile = mock(Tile.class);
		when(tile.getWorldLocation()).thenReturn(new WorldPoint(x, y, 0));
		when(tile.getSceneTilePaint()).thenReturn(paint);
		when(tile.getSceneTileModel()).thenReturn(model);
		return tile;
	}

	/** Puts the player at (x, y) in a scene centred there that holds the tiles, then posts a tick. */
	private void tick(int x, int y, Tile... tiles)
	{
		Scene scene = mock(Scene.class);
		// All tiles sit in one array column of plane 0, so their array places don't match their
		// coordinates; only each tile's world location does.
		when(scene.getTiles()).thenReturn(new Tile[][][]{{tiles}});
		when(scene.getBaseX()).thenReturn(x - Scene.SIZE / 2);
		when(scene.getBaseY()).thenReturn(y - Scene.SIZE / 2);
		when(client.getScene()).thenReturn(scene);
		when(client.getLocalPlayer()).thenReturn(new Player(new WorldPoint(x, y, 0), new WorldView(scene, 0)));
		// 52 * 128 + 64 = 6720 local units, the centre of the player's tile, which the stub
		// projection puts at the viewport centre.
		int camera = Scene.SIZE / 2 * Perspective.LOCAL_TILE_SIZE + Perspective.LOCAL_TILE_SIZE / 2;
		when(client.getCameraX()).thenReturn(camera);
		when(client.getCameraY()).thenReturn(camera);
		injector.getInstance(EventBus.class).post(new GameTick());
	}

	private List<String> chatLines()
	{
		ArgumentCaptor<QueuedMessage> messages = ArgumentCaptor.forClass(QueuedMessage.class);
		// atLeast(0) captures every queued message and still passes when none was queued.
		verify(chat, atLeast(0)).queue(messages.capture());
		// Colour tags are stripped so lines compare as plain text.
		return messages.getAllValues().stream()
			.map(message -> message.getRuneLiteFormattedMessage().replaceAll("<[^>]*>", ""))
			.collect(Collectors.toList());
	}

	/** The color the overlays fill the tile dx, dy tiles east and north of the player with. */
	private Color drawnColor(int dx, int dy)
	{
		Graphics2D graphics = mock(Graphics2D.class);
		injector.getInstance(OverlayManager.class).render(graphics);
		ArgumentCaptor<Color> colors = ArgumentCaptor.forClass(Color.class);
		ArgumentCaptor<Polygon> polygons = ArgumentCaptor.forClass(Polygon.class);
		// The i-th colour set is paired with the i-th polygon filled, so this relies on one
		// setColor before each fill.
		verify(graphics, atLeast(0)).setColor(colors.capture());
		verify(graphics, atLeast(0)).fillPolygon(polygons.capture());
		for (int i = 0; i < polygons.getAllValues().size(); ++i)
		{
			// The stub projection gives four canvas pixels per tile, with north up, so dy is
			// subtracted.
			if (polygons.getAllValues().get(i).contains(400 + dx * 4, 400 - dy * 4))
			{
				return colors.getAllValues().get(i);
			}
		}
		return null;
	}
}
