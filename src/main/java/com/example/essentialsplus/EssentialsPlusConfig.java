package com.example.essentialsplus;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

@ConfigGroup("essentialsplus")
public interface EssentialsPlusConfig extends Config
{
	/**
	 * Read on every game tick and frame, so switching it off stops both remembering and drawing
	 * at once.
	 */
	@ConfigItem(
		keyName = "knownTileMemory",
		name = "Known tile memory",
		description = "Remembers every map tile seen and draws the remembered tiles beyond the loaded scene"
	)
	default boolean knownTileMemory()
	{
		return true;
	}
}
