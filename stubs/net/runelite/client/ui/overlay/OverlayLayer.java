// Stand-in for the RuneLite client API: which layer an overlay is drawn in.
package net.runelite.client.ui.overlay;

public enum OverlayLayer
{
	ABOVE_SCENE
}
