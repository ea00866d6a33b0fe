// Stand-in for the RuneLite client API: where the client keeps its files.
package net.runelite.client;

import java.io.File;

public class RuneLite
{
	public static final File RUNELITE_DIR = new File(System.getProperty("user.home"), ".runelite");
}
