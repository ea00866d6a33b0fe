// Stand-in for the RuneLite client API: a tile's position in the world.
package net.runelite.api.coords;

import net.runelite.api.Scene;
import net.runelite.api.WorldView;

public class WorldPoint
{
	private final int x;
	private final int y;
	private final int plane;

	public WorldPoint(int x, int y, int plane)
	{
		this.x = x;
		this.y = y;
		this.plane = plane;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getPlane()
	{
		return plane;
	}

	/** True when (x, y) lies in the world view's loaded scene, counted from the scene's base. */
	public static boolean isInScene(WorldView worldView, int x, int y)
	{
		Scene scene = worldView.getScene();
		int sceneX = x - scene.getBaseX();
		int sceneY = y - scene.getBaseY();
		return sceneX >= 0 && sceneY >= 0 && sceneX < Scene.SIZE && sceneY < Scene.SIZE;
	}
}
