// Stand-in for the RuneLite client API: holds the added overlays and draws them for the host.
package net.runelite.client.ui.overlay;

import java.awt.Graphics2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

@Singleton
public class OverlayManager
{
	private final List<Overlay> overlays = new CopyOnWriteArrayList<>();

	public void add(Overlay overlay)
	{
		overlays.add(overlay);
	}

	public void remove(Overlay overlay)
	{
		overlays.remove(overlay);
	}

	/** Draws every added overlay, in the order added, onto one frame. */
	public void render(Graphics2D graphics)
	{
		for (Overlay overlay : overlays)
		{
			overlay.render(graphics);
		}
	}
}
