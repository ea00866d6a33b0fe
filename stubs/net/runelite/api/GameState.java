// Stand-in for the RuneLite client API: the client's state before and after logging in.
package net.runelite.api;

public enum GameState
{
	LOGIN_SCREEN,
	LOGGED_IN
}
