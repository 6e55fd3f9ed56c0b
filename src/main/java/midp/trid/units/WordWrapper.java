/*
 * Splits a string into lines that fit a pixel width for a given font, breaking at spaces, newlines
 * or the width limit. The constructor walks the enumeration twice, once to count lines and again,
 * after resetting cursor and tokenStart, to fill lines, so afterwards the enumeration is
 * exhausted.
 */
package midp.trid.units;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Font;

final class WordWrapper
        implements Enumeration {
    public Font font;
    private String text;
    private int maxWidth;
    public int cursor;
    public int length;
    public int tokenStart = 0;
    public String[] lines;
    public int lineCount;

    public WordWrapper(Font font, String st, int maxWidth) {
        this.font = font;
        this.text = st;
        this.maxWidth = maxWidth;
        length = st.length();
        cursor = 0;
        lineCount = 0;
        while (hasMoreElements()) {
            lineCount++;
            nextElement();
        }
        lines = new String[lineCount];
        cursor = 0;
        lineCount = 0;
        tokenStart = 0;
        while (hasMoreElements()) {
            lines[lineCount] = (String) nextElement();
            lineCount++;
        }
    }

    public final boolean hasMoreElements() {
        return cursor < length;
    }

    public final Object nextElement() throws NoSuchElementException {
        try {
            // The line runs from tokenStart to the index findBreak returns; findBreak has already
            // moved cursor past any break character, and that position starts the next line.
            String line = text.substring(tokenStart, findBreak());
            tokenStart = cursor;
            return line;
        } catch (Exception e) {
            throw new NoSuchElementException(e.getMessage());
        }
    }

    // Advances the cursor past the next line break (space, newline or width limit) and returns where the line ends.
    private int findBreak() {
        int n;
        int lastKnownBreak = -1;
        for (n = cursor; n < length; n++) {
            if (font.stringWidth(text.substring(cursor, n)) >= maxWidth) {
                break;
            }
            if (text.charAt(n) == ' ') {
                lastKnownBreak = n;
            } else if (text.charAt(n) == '\n') {
                lastKnownBreak = n;
                break;
            }
        }
        // The text end takes the whole remainder; a break character right at cursor gives an empty
        // line and is skipped; no break within the width cuts at n; otherwise the line stops
        // before the last break.
        if (n == length) { cursor = n; }
        else if (lastKnownBreak == cursor) { return cursor++; }
        else if (lastKnownBreak < cursor) { cursor = n; }
        else { cursor = lastKnownBreak + 1; return lastKnownBreak; }
        return cursor;
    }
}
