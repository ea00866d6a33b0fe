package com.example.essentialsplus;

import com.example.essentialsplus.helpers.KnownTileMemory;
import com.example.essentialsplus.helpers.KnownTileOverlay;
import com.google.inject.Provides;

import javax.inject.Inject;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

@PluginDescriptor(name = "Essentials Plus")
public class EssentialsPlusPlugin extends Plugin
{
	@Inject
	private EventBus eventBus;

	@Inject
	private OverlayManager overlayManager;

	@Inject
	private KnownTileMemory knownTileMemory;

	@Inject
	private KnownTileOverlay knownTileOverlay;

	@Provides
	EssentialsPlusConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(EssentialsPlusConfig.class);
	}

	@Override
	protected void startUp()
	{
		// Loaded before the first game tick is delivered, so tiles already on disk are not
		// counted as new.
		knownTileMemory.load();
		knownTileMemory.start();
		eventBus.register(knownTileMemory);
		overlayManager.add(knownTileOverlay);
	}

	@Override
	protected void shutDown()
	{
		overlayManager.remove(knownTileOverlay);
		eventBus.unregister(knownTileMemory);
		// Saves the chunks still pending since the last five-second save.
		knownTileMemory.stop();
	}
}
