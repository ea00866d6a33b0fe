// Stand-in for the RuneLite client API: the local player, where it stands and in which view.
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public class Player
{
	private final WorldPoint worldLocation;
	private final WorldView worldView;

	public Player(WorldPoint worldLocation, WorldView worldView)
	{
		this.worldLocation = worldLocation;
		this.worldView = worldView;
	}

	public WorldPoint getWorldLocation()
	{
		return worldLocation;
	}

	public WorldView getWorldView()
	{
		return worldView;
	}
}
