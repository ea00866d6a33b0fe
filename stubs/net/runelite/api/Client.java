// Stand-in for the RuneLite client API: the game client's state that the plug-in reads.
package net.runelite.api;

public class Client
{
	private final int viewportWidth;
	private final int viewportHeight;
	private GameState gameState = GameState.LOGIN_SCREEN;
	private Player localPlayer;
	private int cameraX;
	private int cameraY;

	public Client(int viewportWidth, int viewportHeight)
	{
		this.viewportWidth = viewportWidth;
		this.viewportHeight = viewportHeight;
	}

	public GameState getGameState()
	{
		return gameState;
	}

	public void setGameState(GameState gameState)
	{
		this.gameState = gameState;
	}

	/** The stand-in holds one world view, the local player's. */
	public Scene getScene()
	{
		return localPlayer == null ? null : localPlayer.getWorldView().getScene();
	}

	public Player getLocalPlayer()
	{
		return localPlayer;
	}

	public void setLocalPlayer(Player localPlayer)
	{
		this.localPlayer = localPlayer;
	}

	/** Camera position in local units, the point that Perspective puts at the viewport's centre. */
	public int getCameraX()
	{
		return cameraX;
	}

	public int getCameraY()
	{
		return cameraY;
	}

	public void setCamera(int cameraX, int cameraY)
	{
		this.cameraX = cameraX;
		this.cameraY = cameraY;
	}

	/** The viewport starts at the canvas origin. */
	public int getViewportXOffset()
	{
		return 0;
	}

	public int getViewportYOffset()
	{
		return 0;
	}

	public int getViewportWidth()
	{
		return viewportWidth;
	}

	public int getViewportHeight()
	{
		return viewportHeight;
	}
}
