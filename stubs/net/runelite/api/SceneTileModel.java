// Stand-in for the RuneLite client API: a shaped tile's HSL colours, one a triangle corner.
package net.runelite.api;

public class SceneTileModel
{
	private final int[] triangleColorA;
	private final int[] triangleColorB;
	private final int[] triangleColorC;

	public SceneTileModel(int[] triangleColorA, int[] triangleColorB, int[] triangleColorC)
	{
		this.triangleColorA = triangleColorA;
		this.triangleColorB = triangleColorB;
		this.triangleColorC = triangleColorC;
	}

	public int[] getTriangleColorA()
	{
		return triangleColorA;
	}

	public int[] getTriangleColorB()
	{
		return triangleColorB;
	}

	public int[] getTriangleColorC()
	{
		return triangleColorC;
	}
}
