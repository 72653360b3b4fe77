package me.welretor.ui.util;

import java.text.BreakIterator;

/**
 * Text helpers for input limits shown to the user.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * The number of characters as the user sees them (an emoji or an accented letter made of
     * several code units counts once); 0 for null.
     */
    public static int countStringGraphemes(String text) {
        if (text == null) {
            return 0;
        }
        BreakIterator iterator = BreakIterator.getCharacterInstance();
        iterator.setText(text);
        int count = 0;
        while (iterator.next() != BreakIterator.DONE) {
            count++;
        }
        return count;
    }
}
