package pl.valsavio.mojlicznik.activity;

/**
 * Posted by BaseActivity each time the soft keyboard shows or hides; it is not sent again while
 * the state stays the same.
 */
public class KeyboardVisibility {

    /**
     * The state after the change, not the one before it.
     */
    private final boolean keyboardVisible;

    public KeyboardVisibility(boolean keyboardVisible) {
        this.keyboardVisible = keyboardVisible;
    }

    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }
}
