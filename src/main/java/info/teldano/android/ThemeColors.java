/*
 * Color ints and theme settings held as public static fields, set when the class loads. They are
 * not final, so any assignment changes the value for every later reader. Color.parseColor reads
 * six hex digits as an opaque #RRGGBB color and eight as #AARRGGBB with a leading alpha byte.
 */
package info.teldano.android;

import android.graphics.Color;

public class ThemeColors {
    public static int colorWhite = Color.WHITE;
    public static int colorGrayLight = Color.parseColor("#999999");
    /**
     * The alpha byte 0x77 is 119 of 255, so this gray is about 47 percent opaque.
     */
    public static int colorOverlay = Color.parseColor("#77404040");
    public static int colorWhiteText = Color.WHITE;
    public static int colorGrayDark = Color.parseColor("#666666");
    public static String themeKey = "r";
    /**
     * The defaults describe the light theme: lightTheme is true and themeName is "Light".
     */
    public static boolean lightTheme = true;
    public static String themeName = "Light";
    public static int colorWhiteBg = Color.WHITE;
    /**
     * The three bubble colors share alpha 0xEE, 238 of 255, about 93 percent opaque.
     */
    public static int colorBubbleOut = Color.parseColor("#EE999999");
    public static int colorBubbleIn = Color.parseColor("#EECCCCCC");
    public static int colorBubbleAlt = Color.parseColor("#EEEFEFEF");
    public static int colorTextBlack = Color.BLACK;
    public static int colorIconBlack = Color.BLACK;
    public static int colorLinkBlack = Color.BLACK;
    public static int colorHintBlack = Color.BLACK;
    public static int colorShadowBlack = Color.BLACK;
    public static int colorAccentSoft = Color.parseColor("#F16322");
    public static int colorMuted = Color.parseColor("#666666");
    public static int colorWarn = Color.parseColor("#CC0000");
    public static int colorSubtle = Color.parseColor("#AAAA66");
    /**
     * colorDarkSurface and colorDarkBar start with the same value, but as separate fields they can
     * be changed independently.
     */
    public static int colorDarkSurface = Color.parseColor("#2323AA");
    public static int colorDarkBar = Color.parseColor("#2323AA");
    public static int colorRowHighlight = Color.parseColor("#AA2323");
    public static int colorDarkText = Color.parseColor("#239923");
    public static int colorDivider = Color.parseColor("#777777");
    public static int colorPanelBlack = Color.BLACK;
    public static int colorPanelEdge = Color.BLACK;
    public static int colorAlert = Color.parseColor("#DD0000");
    public static int colorOrange = Color.parseColor("#df9202");
    public static int colorGray = Color.parseColor("#626262");
    public static int colorGreenDark = Color.parseColor("#2E7D32");
    public static int colorGreenDeep = Color.parseColor("#105917");
    public static int colorGreen = Color.parseColor("#43A047");
    public static int colorGreenMid = Color.parseColor("#388E3C");
    public static int colorBlueDark = Color.parseColor("#01579B");
    public static int colorBlueDeep = Color.parseColor("#014275");
    public static int colorBlue = Color.parseColor("#0D47A1");
    public static int colorBlueNavy = Color.parseColor("#003090");
    public static int colorRed = Color.parseColor("#C40000");
    public static int colorRedDark = Color.parseColor("#A90000");
    public static int colorNearBlack = Color.parseColor("#212121");
    public static int colorBlackPure = Color.parseColor("#000000");

}
