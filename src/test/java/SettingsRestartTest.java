/*
 * Checks that the two option toggles are kept in a file record store across a full restart of the
 * MIDlet. The emulator's home folder is deleted first so the store starts empty; sound is toggled
 * on, vibration is toggled on, and the MIDlet is destroyed. A second Headless start then loads the
 * game's classes anew, and the new canvas's labels are read by reflection and compared with the
 * texts captured before.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The options are kept in the phone's record stores across a restart of the MIDlet */
public class SettingsRestartTest {
    /**
     * Deletes a folder tree depth-first, since a folder is only removed once its contents are
     * gone.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    @Test
    public void togglesSurviveARestart() throws Exception {
        // Removes the emulator's stored data so the first start reads no saved options.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Phone.start("file");
        // With an empty store the sound option starts off.
        assertSame(Settings.optionOff[0], GameCanvas.settingsLabels[0]);
        Phone.choose(4);
        Phone.waitFor(GameCanvas.SETTINGS, 2000);
        // FIRE toggles sound, DOWN then FIRE toggles vibration, and SOFT_LEFT leaves the settings.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
        Phone.waitFor(GameCanvas.ENTER_NAME, 2000);
        String soundOn = Settings.optionOn[0];
        String vibrationOn = Settings.optionOn[1];
        Phone.onEventThread(() -> Phone.midlet.destroyApp(true));

        // A new start loads the game's classes afresh, as a phone does
        Headless.main(new String[] { "--rms", "file", "GameUtil" });
        // Polls every 20 for at most 20000 until a different GameUtil instance is current and its
        // canvas field has been set.
        long end = System.currentTimeMillis() + 20000;
        MIDlet again;
        while ((again = MIDletBridge.getCurrentMIDlet()) == null
                || !again.getClass().getName().equals("GameUtil") || again == Phone.midlet) {
            assertTrue("no second start", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        while (again.getClass().getField("canvas").get(again) == null) {
            assertTrue("no canvas", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Class<?> canvas = again.getClass().getField("canvas").get(again).getClass();
        // The new canvas class is not GameCanvas from this test's class loader, so its static
        // labels are read by reflection.
        assertNotSame(GameCanvas.class, canvas);
        String[] labels = (String[]) canvas.getField("settingsLabels").get(null);
        // The labels are compared with assertEquals because they are the new class's own strings.
        assertEquals(soundOn, labels[0]);
        assertEquals(vibrationOn, labels[1]);
    }
}
