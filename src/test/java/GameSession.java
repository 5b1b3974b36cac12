import org.junit.Before;
import org.junit.BeforeClass;

/** Test classes that play: the MIDlet runs once a class, and each test begins at the title list */
abstract class GameSession {
    /**
     * Shared by every test. Phone.start runs the MIDlet only once a JVM.
     */
    static GameEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        engine = Phone.engine;
    }

    @Before
    public void toTitle() throws Exception {
        // Clears the records each time, so no test sees another's results.
        Phone.toTitle();
    }
}
