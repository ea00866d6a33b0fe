/*
 * Draws the tiles remembered by KnownTileMemory that lie outside the loaded scene, so known ground
 * stays visible past the scene edge. Each frame it takes the memory's published chunk map and
 * visits the chunks covering a 96-tile square around the player on the player's plane. Each known
 * tile is filled as a translucent quad projected onto the canvas. Colors are expanded from the
 * stored RGB565 values through a lazily filled cache.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.util.Map;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.WorldView;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

public class KnownTileOverlay extends Overlay
{
	/**
	 * Half-width in tiles of the drawn square; 192 tiles across can touch up to 13 chunks per
	 * axis.
	 */
	private static final int RENDER_RADIUS = 96;
	private static final int TILE_UNITS = Perspective.LOCAL_TILE_SIZE;
	private static final int COLOR_ALPHA = 168;
	/**
	 * One lazily built Color per RGB565 value, shared across instances.
	 */
	private static final Color[] COLORS = new Color[0x10000];

	private final Client client;
	private final EssentialsPlusConfig config;
	private final KnownTileMemory memory;

	@Inject
	KnownTileOverlay(Client client, EssentialsPlusConfig config, KnownTileMemory memory)
	{
		this.client = client;
		this.config = config;
		this.memory = memory;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_SCENE);
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		if (!config.knownTileMemory() || client.getGameState() != GameState.LOGGED_IN)
		{
			return null;
		}

		Player player = client.getLocalPlayer();
		WorldPoint location = player == null ? null : player.getWorldLocation();
		WorldView worldView = player == null ? null : player.getWorldView();
		Scene scene = worldView == null ? null : worldView.getScene();
		if (location == null || scene == null)
		{
			return null;
		}

		int plane = worldView.getPlane();
		int playerX = location.getX();
		int playerY = location.getY();
		int baseX = scene.getBaseX();
		int baseY = scene.getBaseY();
		// Clamped to 0..0x3FFF, the same tile range KnownTileMemory stores.
		int minChunkX = Math.max(0, playerX - RENDER_RADIUS) >> 4;
		int maxChunkX = Math.min(0x3FFF, playerX + RENDER_RADIUS) >> 4;
		int minChunkY = Math.max(0, playerY - RENDER_RADIUS) >> 4;
		int maxChunkY = Math.min(0x3FFF, playerY + RENDER_RADIUS) >> 4;
		int viewportX = client.getViewportXOffset();
		int viewportY = client.getViewportYOffset();
		int viewportRight = viewportX + client.getViewportWidth();
		int viewportBottom = viewportY + client.getViewportHeight();
		Map<Integer, KnownTileMemory.ChunkData> chunks = memory.snapshotChunks();
		if (chunks.isEmpty())
		{
			return null;
		}

		for (int chunkX = minChunkX; chunkX <= maxChunkX; ++chunkX)
		{
			for (int chunkY = minChunkY; chunkY <= maxChunkY; ++chunkY)
			{
				// Must match KnownTileMemory.chunkKey's layout: plane at bit 20, chunk x at bit
				// 10, chunk y in the low bits.
				KnownTileMemory.ChunkData chunk = chunks.get((plane << 20) | (chunkX << 10) | chunkY);
				if (chunk == null)
				{
					continue;
				}

				for (int index = 0; index < KnownTileMemory.CHUNK_TILE_COUNT; ++index)
				{
					int packedColor = chunk.colorAt(index);
					if (packedColor < 0)
					{
						continue;
					}
					int x = (chunkX << 4) + (index & 0xF);
					// Reverses the memory's index layout: the low four bits are local x and the
					// next four are local y.
					int y = (chunkY << 4) + (index >>> 4);
					// The chunk range covers whole chunks, so each tile is rechecked against the
					// exact radius.
					if (Math.abs(x - playerX) > RENDER_RADIUS
						|| Math.abs(y - playerY) > RENDER_RADIUS
						// Tiles inside the loaded scene are skipped; only remembered
						// tiles outside it are drawn.
						|| WorldPoint.isInScene(worldView, x, y))
					{
						continue;
					}

					// Local coordinates are relative to the scene base, so tiles outside the scene
					// get positions beyond its edges.
					int localX = (x - baseX) * TILE_UNITS;
					int localY = (y - baseY) * TILE_UNITS;
					Point center = Perspective.localToCanvas(client, localX + TILE_UNITS / 2, localY + TILE_UNITS / 2, 0);
					// The center test, with a 12-pixel margin, drops tiles far off screen before
					// four more projections are made.
					if (center == null || center.getX() < viewportX - 12 || center.getX() > viewportRight + 12
						|| center.getY() < viewportY - 12 || center.getY() > viewportBottom + 12)
					{
						continue;
					}
					Point sw = Perspective.localToCanvas(client, localX, localY, 0);
					Point se = Perspective.localToCanvas(client, localX + TILE_UNITS, localY, 0);
					Point ne = Perspective.localToCanvas(client, localX + TILE_UNITS, localY + TILE_UNITS, 0);
					Point nw = Perspective.localToCanvas(client, localX, localY + TILE_UNITS, 0);
					if (sw == null || se == null || ne == null || nw == null)
					{
						continue;
					}

					Polygon polygon = new Polygon(
						new int[]{sw.getX(), se.getX(), ne.getX(), nw.getX()},
						new int[]{sw.getY(), se.getY(), ne.getY(), nw.getY()},
						4);
					// Filled only when the quad's bounding box touches the viewport.
					if (polygon.getBounds().intersects(viewportX, viewportY, client.getViewportWidth(), client.getViewportHeight()))
					{
						graphics.setColor(color(packedColor));
						graphics.fillPolygon(polygon);
					}
				}
			}
		}

		return null;
	}

	/** Expands the stored RGB565 value back into a translucent AWT {@link Color}. */
	private static Color color(int packed)
	{
		Color color = COLORS[packed];
		if (color == null)
		{
			// Each channel is widened by repeating its top bits: 0xFC08 gives r5 31, g6 32 and b5
			// 8, which expand to 255, 130 and 66.
			int r5 = (packed >>> 11) & 0x1F;
			int g6 = (packed >>> 5) & 0x3F;
			int b5 = packed & 0x1F;
			color = new Color((r5 << 3) | (r5 >>> 2), (g6 << 2) | (g6 >>> 4), (b5 << 3) | (b5 >>> 2), COLOR_ALPHA);
			COLORS[packed] = color;
		}
		return color;
	}
}
