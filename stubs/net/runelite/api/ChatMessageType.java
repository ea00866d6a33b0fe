// Stand-in for the RuneLite client API: the chat message types the plug-in queues.
package net.runelite.api;

public enum ChatMessageType
{
	CONSOLE
}
