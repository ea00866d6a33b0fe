// Example host: does the RuneLite client's part in running the plug-in, and no more. It starts
// the plug-in, feeds it a logged-in scene around each position given, draws its overlays to a PNG
// and stops it. Arguments: the PNG file, then key=value config items and x,y,plane positions.
package net.runelite.client.plugins;

import com.example.essentialsplus.EssentialsPlusPlugin;
import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.imageio.ImageIO;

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
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.ui.overlay.OverlayManager;

public class ExampleHost
{
	private static final int CANVAS_SIZE = 800;

	public static void main(String[] args) throws Exception
	{
		Client client = new Client(CANVAS_SIZE, CANVAS_SIZE);
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		Plugin plugin = new EssentialsPlusPlugin();
		Injector injector = Guice.createInjector(binder ->
		{
			binder.bind(Client.class).toInstance(client);
			binder.bind(ScheduledExecutorService.class).toInstance(executor);
			binder.bind(Gson.class).toInstance(new Gson());
		}, plugin);
		injector.injectMembers(plugin);
		for (String arg : args)
		{
			String[] item = arg.split("=", 2);
			if (item.length == 2)
			{
				injector.getInstance(ConfigManager.class).setConfiguration("essentialsplus", item[0], item[1]);
			}
		}

		plugin.startUp();
		for (String arg : args)
		{
			String[] position = arg.split(",");
			if (position.length == 3)
			{
				enterScene(client, Integer.parseInt(position[0]), Integer.parseInt(position[1]), Integer.parseInt(position[2]));
				injector.getInstance(EventBus.class).post(new GameTick());
			}
		}

		BufferedImage image = new BufferedImage(CANVAS_SIZE, CANVAS_SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.DARK_GRAY);
		graphics.fillRect(0, 0, CANVAS_SIZE, CANVAS_SIZE);
		injector.getInstance(OverlayManager.class).render(graphics);
		graphics.dispose();
		ImageIO.write(image, "png", new File(args[0]));
		System.out.println("Drew the overlays to " + args[0]);

		plugin.shutDown();
		executor.shutdown();
	}

	/**
	 * Logs the player in at (x, y, plane) in a scene centred there. Tiles take turns by 8x8 block
	 * among the three kinds the plug-in reads, their colours taken from their coordinates.
	 */
	private static void enterScene(Client client, int x, int y, int plane)
	{
		int baseX = x - Scene.SIZE / 2;
		int baseY = y - Scene.SIZE / 2;
		Tile[][][] tiles = new Tile[4][Scene.SIZE][Scene.SIZE];
		for (int sceneX = 0; sceneX < Scene.SIZE; ++sceneX)
		{
			for (int sceneY = 0; sceneY < Scene.SIZE; ++sceneY)
			{
				int tileX = baseX + sceneX;
				int tileY = baseY + sceneY;
				int kind = (tileX / 8 + tileY / 8) % 3;
				int rgb = (tileX * 4 & 0xFF) << 16 | (tileY * 4 & 0xFF) << 8 | 0x60;
				int hsl = (tileX & 0x3F) << 10 | 5 << 7 | 32 + (tileY & 0x3F);
				tiles[plane][sceneX][sceneY] = new Tile(new WorldPoint(tileX, tileY, plane),
					kind == 2 ? null : new SceneTilePaint(kind == 0 ? rgb : 0, hsl, hsl, hsl + 8, hsl + 8),
					kind == 2 ? new SceneTileModel(new int[]{hsl}, new int[]{hsl + 8}, new int[]{hsl + 16}) : null);
			}
		}
		Scene scene = new Scene(tiles, baseX, baseY);
		client.setLocalPlayer(new Player(new WorldPoint(x, y, plane), new WorldView(scene, plane)));
		client.setCamera((x - baseX) * Perspective.LOCAL_TILE_SIZE + Perspective.LOCAL_TILE_SIZE / 2,
			(y - baseY) * Perspective.LOCAL_TILE_SIZE + Perspective.LOCAL_TILE_SIZE / 2);
		client.setGameState(GameState.LOGGED_IN);
	}
}
