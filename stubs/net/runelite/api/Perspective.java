// Stand-in for the RuneLite client API: a plain top-down projection, not a renderer.
package net.runelite.api;

public class Perspective
{
	/** Canvas pixels along one tile's side. */
	private static final int PIXELS_PER_TILE = 4;
	public static final int LOCAL_TILE_SIZE = 128;

	/**
	 * Projects a local point onto the canvas, north up, with the camera at the viewport's
	 * centre. Height does not change a top-down view.
	 */
	public static Point localToCanvas(Client client, int x, int y, int height)
	{
		int canvasX = client.getViewportXOffset() + client.getViewportWidth() / 2
			+ (x - client.getCameraX()) * PIXELS_PER_TILE / LOCAL_TILE_SIZE;
		int canvasY = client.getViewportYOffset() + client.getViewportHeight() / 2
			- (y - client.getCameraY()) * PIXELS_PER_TILE / LOCAL_TILE_SIZE;
		return new Point(canvasX, canvasY);
	}
}
