/*
 * Checks that title list entry 7 asks before quitting, that No, offered first, returns to the
 * list, and that Yes ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the title list */
public class ExitTest {
    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.choose(7);
        Phone.waitFor(GameCanvas.QUIT_CONFIRM, 2000);
        // "No" is offered first
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.ENTER_NAME, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(GameCanvas.QUIT_CONFIRM, 2000);
        assertSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        // UP moves the cursor from No to Yes, then FIRE answers.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitUntil("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }
}
