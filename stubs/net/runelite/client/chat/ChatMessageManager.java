// Stand-in for the RuneLite client API: with no chat box, queued messages go to standard output.
package net.runelite.client.chat;

import javax.inject.Singleton;

@Singleton
public class ChatMessageManager
{
	public void queue(QueuedMessage message)
	{
		System.out.println("[" + message.getType() + "] " + message.getRuneLiteFormattedMessage());
	}
}
