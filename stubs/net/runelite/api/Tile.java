// Stand-in for the RuneLite client API: one tile of the scene, drawn by paint or by a model.
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public class Tile
{
	private final WorldPoint worldLocation;
	private final SceneTilePaint sceneTilePaint;
	private final SceneTileModel sceneTileModel;

	public Tile(WorldPoint worldLocation, SceneTilePaint sceneTilePaint, SceneTileModel sceneTileModel)
	{
		this.worldLocation = worldLocation;
		this.sceneTilePaint = sceneTilePaint;
		this.sceneTileModel = sceneTileModel;
	}

	public WorldPoint getWorldLocation()
	{
		return worldLocation;
	}

	public SceneTilePaint getSceneTilePaint()
	{
		return sceneTilePaint;
	}

	public SceneTileModel getSceneTileModel()
	{
		return sceneTileModel;
	}
}
