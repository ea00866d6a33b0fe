// Stand-in for the RuneLite client API: the type every plug-in config interface extends.
package net.runelite.client.config;

public interface Config
{
}
