/*
 * Holds the colours as static fields, many under several names, and fills them in apply() from the
 * mode and theme fields; views read the fields directly. The static block runs apply() when the
 * class loads, so with the initial values (day mode, dayTheme 8) the light day colours are set
 * before anything reads them. After changing nightMode, a theme or the accent, apply() must be
 * called again for the colours to follow.
 */
package com.cytera.display;

/**
 * The colours every view of the status app draws with. apply() sets them for day or night mode
 * from the chosen day theme (2 green, otherwise light), night theme (1 blue, 2 green, otherwise
 * red) and field accent colour.
 */
public class Theme {
    public static boolean nightMode;
    public static int dayTheme = 8;
    public static int nightTheme;
    public static int fieldAccentColour = 4;
    public static boolean snrUseAccent;

    // The colour names the views read
    public static int backgroundColour, backgroundColor, panelColour, panelColor, panelEmptyColor;
    public static int titleColour, titleColor, titleTextColor, titleShadowColour, titleShadowColor, titleAccentColor;
    public static int buttonColour, buttonColor, buttonTextColour, buttonTextColor, buttonPressedColor;
    public static int textColour, textColor, highlightColour, highlightColor, captionColor, captionTextColor;
    public static int fieldTextColor, messageColor, accentColor, dialogColour;
    public static int colorPressed, colorNormal, colorSelected, colorHighlight, colorBorder, colorCircle;
    public static int colorSelectedIcon, colorPrimary, colorLabel, colorInactive;

    private static final int[] ACCENTS = {0xFFFFFFFF, 0xFFFFE040, 0xFF40E040, 0xFF40E0FF, 0xFFFF9020, 0xFFFF4040};

    static {
        apply();
    }

    public static void apply() {
        if (nightMode) {
            switch (nightTheme) {
                case 1: set(0xFF000010, 0xFF000830, 0xFF70A0FF, 0xFF304880); break;
                case 2: set(0xFF000800, 0xFF002000, 0xFF60FF60, 0xFF208020); break;
                default: set(0xFF000000, 0xFF200000, 0xFFFF4040, 0xFF802020); break;
            }
        } else if (dayTheme == 2) {
            set(0xFFE0F0E0, 0xFFFFFFFF, 0xFF102010, 0xFF307030);
        } else {
            set(0xFFE8E8E8, 0xFFFFFFFF, 0xFF101010, 0xFF3060A0);
        }
        // The index is clamped to the table, so 4 picks the fifth entry, 9 the last and -1 the
        // first. In night mode the accent is the text colour instead.
        int accent = ACCENTS[Math.max(0, Math.min(ACCENTS.length - 1, fieldAccentColour))];
        accentColor = nightMode ? textColour : accent;
    }

    /**
     * Derives every colour name from four values: background, panel, text, and a strong colour for
     * titles, buttons, captions and highlights.
     */
    private static void set(int background, int panel, int text, int strong) {
        backgroundColour = backgroundColor = background;
        panelColour = panelColor = panel;
        panelEmptyColor = background;
        titleColour = titleColor = titleTextColor = text;
        titleShadowColour = titleShadowColor = titleAccentColor = strong;
        buttonColour = buttonColor = strong;
        // These depend on nightMode as well as the arguments, so button text is the theme's text
        // colour at night and white by day.
        buttonTextColour = buttonTextColor = nightMode ? text : 0xFFFFFFFF;
        buttonPressedColor = nightMode ? 0xFF000000 : 0xFFC0D8FF;
        textColour = textColor = fieldTextColor = messageColor = text;
        highlightColour = highlightColor = strong;
        captionColor = captionTextColor = strong;
        dialogColour = strong;
        colorNormal = panel;
        colorPressed = colorSelected = colorHighlight = strong;
        colorBorder = colorInactive = 0xFF808080;
        colorCircle = panel;
        colorSelectedIcon = strong;
        colorPrimary = colorLabel = text;
    }
}
