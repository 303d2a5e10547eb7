/*
 * Tracks the modifier and character state of the last key event for the whole application, through
 * one key event dispatcher registered when the class is first loaded. Events are only observed,
 * never consumed, and callers poll the static getters; any key release resets all state.
 */
package dk.jalrolix.dispatch.gui.utils;

import dk.jalrolix.dispatch.gui.dayroute.visit.VisitToolTip;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.Objects;

public class KeyboardUtil  {

    public static boolean altPressed = false;
    public static boolean shiftPressed  = false;
    public static Character keyChar = null;

    static {
        // Installed in the static initializer, so nothing is tracked until some code first touches
        // this class.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent ke) {
                // Updates happen while holding the lock on the VisitToolTip class object; the
                // getters below read without that lock.
                synchronized (VisitToolTip.class) {
                    switch (ke.getID()) { 
                        case KeyEvent.KEY_PRESSED: 
                            altPressed = ke.isAltDown();
                            shiftPressed = ke.isShiftDown();
                            // For keys without a character, such as arrows, KeyEvent reports
                            // CHAR_UNDEFINED here rather than null.
                            keyChar = ke.getKeyChar();
                            break;
                        case KeyEvent.KEY_RELEASED:
                            altPressed = false; 
                            shiftPressed = false;
                            keyChar = null;
                            break;
                    }
                    // Returning false lets the event continue to its normal target.
                    return false;
                }
            }
        });
    }

    public static boolean isAltPressed() {
        return altPressed;
    }

    public static boolean isShiftPressed() {
        return shiftPressed;
    }

    /**
     * With no key held keyChar is null, so isCharPressed(null) returns true.
     */
    public static boolean isCharPressed(Character c) {
        return Objects.equals(keyChar, c);
    }

}
