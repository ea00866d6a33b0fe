// Stand-in for the RuneLite client API: the loaded scene, its tiles indexed [plane][x][y].
package net.runelite.api;

public class Scene
{
	/** Tiles along each side of a loaded scene. */
	public static final int SIZE = 104;

	private final Tile[][][] tiles;
	private final int baseX;
	private final int baseY;

	public Scene(Tile[][][] tiles, int baseX, int baseY)
	{
		this.tiles = tiles;
		this.baseX = baseX;
		this.baseY = baseY;
	}

	public Tile[][][] getTiles()
	{
		return tiles;
	}

	public int getBaseX()
	{
		return baseX;
	}

	public int getBaseY()
	{
		return baseY;
	}
}
