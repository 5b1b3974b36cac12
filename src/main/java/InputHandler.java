/**
 * Shared by the canvas and the engine: the text height of the in-game message box.
 */
public interface InputHandler {
    /**
     * Whole lines of the normal font that fit in 221 pixels. The message box is 263 pixels tall,
     * and a tutorial message puts 47 pixels above its text (title and up arrow) and 11 below it
     * (down arrow), so both arrows stay inside the box.
     */
    short textAreaHeight = GameUtil.fitHeight(GameCanvas.normalFont, (short) 221);
}
