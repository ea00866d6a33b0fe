// Stand-in for the RuneLite client API: where an overlay is placed.
package net.runelite.client.ui.overlay;

public enum OverlayPosition
{
	DYNAMIC
}
