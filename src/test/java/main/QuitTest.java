package main;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Runs last, in surefire's alphabetical order: it ends the MIDlet the other tests share.
 */
public class QuitTest extends Phone
{
	@Test
	public void yesQuitEndsTheMIDlet()
	{
		toMainMenu();
		key(SOFT_RIGHT);
		// FIRE takes Yes, quit, the confirmation's first item.
		key(FIRE);
		frames(20);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
