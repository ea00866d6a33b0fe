// Stand-in for the RuneLite client API: builds a chat message's formatted text.
package net.runelite.client.chat;

import java.awt.Color;

public class ChatMessageBuilder
{
	private final StringBuilder text = new StringBuilder();

	/** Wraps the text in a colour tag of the given colour. */
	public ChatMessageBuilder append(Color color, String message)
	{
		text.append(String.format("<col=%06x>", color.getRGB() & 0xFFFFFF)).append(message).append("</col>");
		return this;
	}

	public String build()
	{
		return text.toString();
	}
}
