// Stand-in for the RuneLite client API: a flat tile's RGB and its four corner HSL colours.
package net.runelite.api;

public class SceneTilePaint
{
	private final int rgb;
	private final int swColor;
	private final int seColor;
	private final int nwColor;
	private final int neColor;

	public SceneTilePaint(int rgb, int swColor, int seColor, int nwColor, int neColor)
	{
		this.rgb = rgb;
		this.swColor = swColor;
		this.seColor = seColor;
		this.nwColor = nwColor;
		this.neColor = neColor;
	}

	public int getRBG()
	{
		return rgb;
	}

	public int getSwColor()
	{
		return swColor;
	}

	public int getSeColor()
	{
		return seColor;
	}

	public int getNwColor()
	{
		return nwColor;
	}

	public int getNeColor()
	{
		return neColor;
	}
}
