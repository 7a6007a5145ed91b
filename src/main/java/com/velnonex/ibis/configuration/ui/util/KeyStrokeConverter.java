/*
 * Turns a Swing KeyStroke into display text such as "Ctrl+Shift+S". keyStroke2String joins two
 * parts with "+": the modifier text from getKeyModifier, built from the modifier bits in a fixed
 * order, and the key text from getKeyEventType. The key text is the typed character, or for
 * pressed and released strokes a name derived from the key code. Empty parts are dropped at both
 * levels, so a stroke without modifiers gives just the key, and an unconvertible key gives just
 * the modifiers. The locale given at construction only chooses between German and English words,
 * through getText.
 */
package com.velnonex.ibis.configuration.ui.util;

import com.velnonex.ibis.utils.IBISTracer;

import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.KeyStroke;

/**
 * Provides conversion for {@link KeyStroke}.
 */
public class KeyStrokeConverter {

    /**
     * Used only for the debug message about unknown key codes.
     */
    private static final IBISTracer TRACER = IBISTracer.getTracer(KeyStrokeConverter.class);

    /**
     * Names for the key codes that fall outside the letter, digit and numpad ranges tested in
     * getKeyText; a code missing here converts to an empty string. Map.ofEntries builds an
     * immutable map and fails during class initialization if two entries share a key code.
     */
    private static final Map<Integer, String> KEY_CODES = Map.<Integer, String>ofEntries(
            Map.entry(KeyEvent.VK_COMMA, ","),
            Map.entry(KeyEvent.VK_PERIOD, "PERIOD"),
            Map.entry(KeyEvent.VK_SLASH, "/"),
            Map.entry(KeyEvent.VK_SEMICOLON, ";"),
            Map.entry(KeyEvent.VK_EQUALS, "="),
            Map.entry(KeyEvent.VK_OPEN_BRACKET, "("),
            Map.entry(KeyEvent.VK_BACK_SLASH, "\\"),
            Map.entry(KeyEvent.VK_CLOSE_BRACKET, ")"),
            Map.entry(KeyEvent.VK_ENTER, "ENTER"),
            Map.entry(KeyEvent.VK_BACK_SPACE, "BACK_SPACE"),
            Map.entry(KeyEvent.VK_TAB, "TAB"),
            Map.entry(KeyEvent.VK_CANCEL, "CANCEL"),
            Map.entry(KeyEvent.VK_CLEAR, "CLEAR"),
            Map.entry(KeyEvent.VK_SHIFT, "SHIFT"),
            Map.entry(KeyEvent.VK_CONTROL, "CONTROL"),
            Map.entry(KeyEvent.VK_ALT, "ALT"),
            Map.entry(KeyEvent.VK_PAUSE, "PAUSE"),
            Map.entry(KeyEvent.VK_CAPS_LOCK, "CAPS_LOCK"),
            Map.entry(KeyEvent.VK_ESCAPE, "ESCAPE"),
            Map.entry(KeyEvent.VK_SPACE, "SPACE"),
            Map.entry(KeyEvent.VK_PAGE_UP, "PAGE_UP"),
            Map.entry(KeyEvent.VK_PAGE_DOWN, "PAGE_DOWN"),
            Map.entry(KeyEvent.VK_END, "END"),
            Map.entry(KeyEvent.VK_HOME, "HOME"),
            Map.entry(KeyEvent.VK_LEFT, "LEFT"),
            Map.entry(KeyEvent.VK_UP, "UP"),
            Map.entry(KeyEvent.VK_RIGHT, "RIGHT"),
            Map.entry(KeyEvent.VK_DOWN, "DOWN"),
            Map.entry(KeyEvent.VK_MULTIPLY, "MULTIPLY"),
            Map.entry(KeyEvent.VK_ADD, "ADD"),
            Map.entry(KeyEvent.VK_SEPARATER, "SEPARATOR"),
            Map.entry(KeyEvent.VK_SUBTRACT, "SUBTRACT"),
            Map.entry(KeyEvent.VK_DECIMAL, "DECIMAL"),
            Map.entry(KeyEvent.VK_DIVIDE, "DIVIDE"),
            Map.entry(KeyEvent.VK_DELETE, "DELETE"),
            Map.entry(KeyEvent.VK_NUM_LOCK, "NUM_LOCK"),
            Map.entry(KeyEvent.VK_SCROLL_LOCK, "SCROLL_LOCK"),
            Map.entry(KeyEvent.VK_F1, "F1"),
            Map.entry(KeyEvent.VK_F2, "F2"),
            Map.entry(KeyEvent.VK_F3, "F3"),
            Map.entry(KeyEvent.VK_F4, "F4"),
            Map.entry(KeyEvent.VK_F5, "F5"),
            Map.entry(KeyEvent.VK_F6, "F6"),
            Map.entry(KeyEvent.VK_F7, "F7"),
            Map.entry(KeyEvent.VK_F8, "F8"),
            Map.entry(KeyEvent.VK_F9, "F9"),
            Map.entry(KeyEvent.VK_F10, "F10"),
            Map.entry(KeyEvent.VK_F11, "F11"),
            Map.entry(KeyEvent.VK_F12, "F12"),
            Map.entry(KeyEvent.VK_F13, "F13"),
            Map.entry(KeyEvent.VK_F14, "F14"),
            Map.entry(KeyEvent.VK_F15, "F15"),
            Map.entry(KeyEvent.VK_F16, "F16"),
            Map.entry(KeyEvent.VK_F17, "F17"),
            Map.entry(KeyEvent.VK_F18, "F18"),
            Map.entry(KeyEvent.VK_F19, "F19"),
            Map.entry(KeyEvent.VK_F20, "F20"),
            Map.entry(KeyEvent.VK_F21, "F21"),
            Map.entry(KeyEvent.VK_F22, "F22"),
            Map.entry(KeyEvent.VK_F23, "F23"),
            Map.entry(KeyEvent.VK_F24, "F24"),
            Map.entry(KeyEvent.VK_PRINTSCREEN, "PRINTSCREEN"),
            Map.entry(KeyEvent.VK_INSERT, "INSERT"),
            Map.entry(KeyEvent.VK_HELP, "HELP"),
            Map.entry(KeyEvent.VK_META, "META"),
            Map.entry(KeyEvent.VK_BACK_QUOTE, "BACK_QUOTE"),
            Map.entry(KeyEvent.VK_QUOTE, "QUOTE"),
            Map.entry(KeyEvent.VK_KP_UP, "KP_UP"),
            Map.entry(KeyEvent.VK_KP_DOWN, "KP_DOWN"),
            Map.entry(KeyEvent.VK_KP_LEFT, "KP_LEFT"),
            Map.entry(KeyEvent.VK_KP_RIGHT, "KP_RIGHT"),
            Map.entry(KeyEvent.VK_DEAD_GRAVE, "DEAD_GRAVE"),
            Map.entry(KeyEvent.VK_DEAD_ACUTE, "DEAD_ACUTE"),
            Map.entry(KeyEvent.VK_DEAD_CIRCUMFLEX, "DEAD_CIRCUMFLEX"),
            Map.entry(KeyEvent.VK_DEAD_TILDE, "DEAD_TILDE"),
            Map.entry(KeyEvent.VK_DEAD_MACRON, "DEAD_MACRON"),
            Map.entry(KeyEvent.VK_DEAD_BREVE, "DEAD_BREVE"),
            Map.entry(KeyEvent.VK_DEAD_ABOVEDOT, "DEAD_ABOVEDOT"),
            Map.entry(KeyEvent.VK_DEAD_DIAERESIS, "DEAD_DIAERESIS"),
            Map.entry(KeyEvent.VK_DEAD_ABOVERING, "DEAD_ABOVERING"),
            Map.entry(KeyEvent.VK_DEAD_DOUBLEACUTE, "DEAD_DOUBLEACUTE"),
            Map.entry(KeyEvent.VK_DEAD_CARON, "DEAD_CARON"),
            Map.entry(KeyEvent.VK_DEAD_CEDILLA, "DEAD_CEDILLA"),
            Map.entry(KeyEvent.VK_DEAD_OGONEK, "DEAD_OGONEK"),
            Map.entry(KeyEvent.VK_DEAD_IOTA, "DEAD_IOTA"),
            Map.entry(KeyEvent.VK_DEAD_VOICED_SOUND, "DEAD_VOICED_SOUND"),
            Map.entry(KeyEvent.VK_DEAD_SEMIVOICED_SOUND, "DEAD_SEMIVOICED_SOUND"),
            Map.entry(KeyEvent.VK_AMPERSAND, "AMPERSAND"),
            Map.entry(KeyEvent.VK_ASTERISK, "ASTERISK"),
            Map.entry(KeyEvent.VK_QUOTEDBL, "QUOTEDBL"),
            Map.entry(KeyEvent.VK_LESS, "LESS"),
            Map.entry(KeyEvent.VK_GREATER, "GREATER"),
            Map.entry(KeyEvent.VK_BRACELEFT, "BRACELEFT"),
            Map.entry(KeyEvent.VK_BRACERIGHT, "BRACERIGHT"),
            Map.entry(KeyEvent.VK_AT, "AT"),
            Map.entry(KeyEvent.VK_COLON, "COLON"),
            Map.entry(KeyEvent.VK_CIRCUMFLEX, "CIRCUMFLEX"),
            Map.entry(KeyEvent.VK_DOLLAR, "DOLLAR"),
            Map.entry(KeyEvent.VK_EURO_SIGN, "EURO_SIGN"),
            Map.entry(KeyEvent.VK_EXCLAMATION_MARK, "EXCLAMATION_MARK"),
            Map.entry(KeyEvent.VK_INVERTED_EXCLAMATION_MARK, "INVERTED_EXCLAMATION_MARK"),
            Map.entry(KeyEvent.VK_LEFT_PARENTHESIS, "LEFT_PARENTHESIS"),
            Map.entry(KeyEvent.VK_NUMBER_SIGN, "NUMBER_SIGN"),
            Map.entry(KeyEvent.VK_MINUS, "MINUS"),
            Map.entry(KeyEvent.VK_PLUS, "PLUS"),
            Map.entry(KeyEvent.VK_RIGHT_PARENTHESIS, "RIGHT_PARENTHESIS"),
            Map.entry(KeyEvent.VK_UNDERSCORE, "UNDERSCORE"),
            Map.entry(KeyEvent.VK_FINAL, "FINAL"),
            Map.entry(KeyEvent.VK_CONVERT, "CONVERT"),
            Map.entry(KeyEvent.VK_NONCONVERT, "NONCONVERT"),
            Map.entry(KeyEvent.VK_ACCEPT, "ACCEPT"),
            Map.entry(KeyEvent.VK_MODECHANGE, "MODECHANGE"),
            Map.entry(KeyEvent.VK_KANA, "KANA"),
            Map.entry(KeyEvent.VK_KANJI, "KANJI"),
            Map.entry(KeyEvent.VK_ALPHANUMERIC, "ALPHANUMERIC"),
            Map.entry(KeyEvent.VK_KATAKANA, "KATAKANA"),
            Map.entry(KeyEvent.VK_HIRAGANA, "HIRAGANA"),
            Map.entry(KeyEvent.VK_FULL_WIDTH, "FULL_WIDTH"),
            Map.entry(KeyEvent.VK_HALF_WIDTH, "HALF_WIDTH"),
            Map.entry(KeyEvent.VK_ROMAN_CHARACTERS, "ROMAN_CHARACTERS"),
            Map.entry(KeyEvent.VK_ALL_CANDIDATES, "ALL_CANDIDATES"),
            Map.entry(KeyEvent.VK_PREVIOUS_CANDIDATE, "PREVIOUS_CANDIDATE"),
            Map.entry(KeyEvent.VK_CODE_INPUT, "CODE_INPUT"),
            Map.entry(KeyEvent.VK_JAPANESE_KATAKANA, "JAPANESE_KATAKANA"),
            Map.entry(KeyEvent.VK_JAPANESE_HIRAGANA, "JAPANESE_HIRAGANA"),
            Map.entry(KeyEvent.VK_JAPANESE_ROMAN, "JAPANESE_ROMAN"),
            Map.entry(KeyEvent.VK_KANA_LOCK, "KANA_LOCK"),
            Map.entry(KeyEvent.VK_INPUT_METHOD_ON_OFF, "INPUT_METHOD_ON_OFF"),
            Map.entry(KeyEvent.VK_AGAIN, "AGAIN"),
            Map.entry(KeyEvent.VK_UNDO, "UNDO"),
            Map.entry(KeyEvent.VK_COPY, "COPY"),
            Map.entry(KeyEvent.VK_PASTE, "PASTE"),
            Map.entry(KeyEvent.VK_CUT, "CUT"),
            Map.entry(KeyEvent.VK_FIND, "FIND"),
            Map.entry(KeyEvent.VK_PROPS, "PROPS"),
            Map.entry(KeyEvent.VK_STOP, "STOP"),
            Map.entry(KeyEvent.VK_COMPOSE, "COMPOSE"),
            Map.entry(KeyEvent.VK_ALT_GRAPH, "ALT_GRAPH"));

    /**
     * Compared with equals in getText; a null locale makes getText throw as soon as a Ctrl or
     * mouse-button modifier needs its label.
     */
    private final Locale locale;

    public KeyStrokeConverter(Locale locale) {
        this.locale = locale;
    }

    /**
     * Example: VK_S pressed with Ctrl and Shift gives "Ctrl+Shift+S", or "Strg+Shift+S" for a
     * German locale. A stroke with an empty key part yields the modifiers alone, and one with
     * neither part yields an empty string.
     */
    public String keyStroke2String(KeyStroke keyStroke) {
        return Stream.of(getKeyModifier(keyStroke), getKeyEventType(keyStroke))
                .filter(value -> !value.isEmpty())
                .collect(Collectors.joining("+"));
    }

    /**
     * Returns the {@link KeyStroke} modifier keys.
     * 
     * @param key The {@link KeyStroke}.
     * @return The {@link KeyStroke} modifier keys joined by "+", e.g. Ctrl+Alt+Shift.
     */
    private String getKeyModifier(KeyStroke key) {
        // The order of this stream, not the bit order, fixes the output: Ctrl, Alt, Shift, Meta,
        // then the left, middle and right mouse buttons. Each helper returns an empty string when
        // its bit is clear, and the filter drops it, so no stray "+" appears.
        int keyModifiers = key.getModifiers();
        return Stream.of(controlModifier(keyModifiers), altModifier(keyModifiers), shiftModifier(keyModifiers),
                metaModifier(keyModifiers), leftMouseButtonModifier(keyModifiers),
                middleMouseButtonModifier(keyModifiers), rightMouseButtonModifier(keyModifiers))
                .filter(value -> !value.isEmpty())
                .collect(Collectors.joining("+"));
    }

    private String getText(String textDE, String textDefault) {
        // Locale.equals compares language, country and variant, so only "de" and "de_DE" get
        // German; Locale("de", "AT") or Locale("de", "CH") falls back to the default text.
        if (locale.equals(Locale.GERMAN) || locale.equals(Locale.GERMANY)) {
            return textDE;
        }
        return textDefault;
    }

    private String getKeyEventType(KeyStroke keyStroke) {
        // KEY_TYPED strokes carry a character, while pressed and released strokes carry a key
        // code; any other event type gives an empty key part.
        switch (keyStroke.getKeyEventType()) {
            case KeyEvent.KEY_TYPED:
                // The character is used as is, so a typed 'a' stays lower case, unlike VK_A, which
                // becomes "A".
                return String.valueOf(keyStroke.getKeyChar());
            case KeyEvent.KEY_PRESSED:
            case KeyEvent.KEY_RELEASED:
                return getKeyText(keyStroke.getKeyCode());
            default:
                return "";
        }
    }

    private String getKeyText(int keyCode) {
        // VK_0 to VK_9 and VK_A to VK_Z have the same values as the ASCII characters '0' to '9'
        // and 'A' to 'Z', so the cast yields the character directly, and letters come out upper
        // case.
        if (isAlphaNumeric(keyCode)) {
            return String.valueOf((char) keyCode);
        }

        if (isNumpad(keyCode)) {
            // VK_NUMPAD0 to VK_NUMPAD9 are consecutive, so adding the offset from VK_NUMPAD0 to
            // '0' gives the digit: VK_NUMPAD7 becomes "NUMPAD7".
            char c = (char) (keyCode - KeyEvent.VK_NUMPAD0 + '0');
            return "NUMPAD" + c;
        }

        // Any other code is looked up in the table; a miss is logged with the code in hexadecimal
        // and yields an empty string, which keyStroke2String then drops.
        String key = KEY_CODES.get(keyCode);
        if (key == null) {
            TRACER.debug("Unable to convert unknown key code (0x" + Integer.toString(keyCode, 16) + ").");
            return "";
        }
        return key;
    }

    private boolean isAlphaNumeric(int keyCode) {
        // The two ranges are checked separately because codes between '9' and 'A', such as
        // VK_SEMICOLON and VK_EQUALS, are left to the table.
        return ((keyCode >= KeyEvent.VK_0) && (keyCode <= KeyEvent.VK_9))
                || ((keyCode >= KeyEvent.VK_A) && (keyCode <= KeyEvent.VK_Z));
    }

    private boolean isNumpad(int keyCode) {
        return (keyCode >= KeyEvent.VK_NUMPAD0) && (keyCode <= KeyEvent.VK_NUMPAD9);
    }

    /**
     * Mouse-button labels go through getText, so they follow the locale, and they come after all
     * keyboard modifiers in the output.
     */
    private String middleMouseButtonModifier(int keyModifiers) {
        if (isMiddleMouseButton(keyModifiers)) {
            return getText("Mittlere Maustaste", "Middle mouse button");
        }
        return "";
    }

    /**
     * Each is-check tests a single extended DOWN_MASK bit of the stroke's modifiers, so several
     * buttons and keys can be reported together.
     */
    private boolean isMiddleMouseButton(int keyModifiers) {
        return (keyModifiers & KeyEvent.BUTTON3_DOWN_MASK) != 0;
    }

    private String rightMouseButtonModifier(int keyModifiers) {
        if (isRightMouseButton(keyModifiers)) {
            return getText("Rechte Maustaste", "Right mouse button");
        }
        return "";
    }

    private boolean isRightMouseButton(int keyModifiers) {
        return (keyModifiers & KeyEvent.BUTTON2_DOWN_MASK) != 0;
    }

    private String leftMouseButtonModifier(int keyModifiers) {
        if (isLeftMouseButton(keyModifiers)) {
            return getText("Linke Maustaste", "Left mouse button");
        }
        return "";
    }

    private boolean isLeftMouseButton(int keyModifiers) {
        return (keyModifiers & KeyEvent.BUTTON1_DOWN_MASK) != 0;
    }

    /**
     * Alt, like Meta and Shift below, has the same label in every locale and does not go through
     * getText.
     */
    private String altModifier(int keyModifiers) {
        if (isAltModifier(keyModifiers)) {
            return "Alt";
        }
        return "";
    }

    private boolean isAltModifier(int keyModifiers) {
        return (keyModifiers & KeyEvent.ALT_DOWN_MASK) != 0;
    }

    private String metaModifier(int keyModifiers) {
        if (isMetaModifier(keyModifiers)) {
            return "Meta";
        }
        return "";
    }

    private boolean isMetaModifier(int keyModifiers) {
        return (keyModifiers & KeyEvent.META_DOWN_MASK) != 0;
    }

    /**
     * Among the keyboard modifiers only Ctrl is localized: "Strg" for German, "Ctrl" otherwise.
     */
    private String controlModifier(int keyModifiers) {
        if (isControlModifier(keyModifiers)) {
            return getText("Strg", "Ctrl");
        }
        return "";
    }

    private boolean isControlModifier(int keyModifiers) {
        return (keyModifiers & KeyEvent.CTRL_DOWN_MASK) != 0;
    }

    /**
     * Shift comes third in the output, after Ctrl and Alt, because of its place in the
     * getKeyModifier stream, even though SHIFT_DOWN_MASK is the lowest of the three bits.
     */
    private String shiftModifier(int keyModifiers) {
        if (isShiftModifier(keyModifiers)) {
            return "Shift";
        }
        return "";
    }

    private boolean isShiftModifier(int keyModifiers) {
        return (keyModifiers & KeyEvent.SHIFT_DOWN_MASK) != 0;
    }
}
