// Stand-in for the RuneLite client API: the scene the player is in and its current plane.
package net.runelite.api;

public class WorldView
{
	private final Scene scene;
	private final int plane;

	public WorldView(Scene scene, int plane)
	{
		this.scene = scene;
		this.plane = plane;
	}

	public Scene getScene()
	{
		return scene;
	}

	public int getPlane()
	{
		return plane;
	}
}
