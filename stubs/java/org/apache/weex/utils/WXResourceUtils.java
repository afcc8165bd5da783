// Stand-in for the Weex SDK's resource helpers (not served by any registry): CSS colours of a page's options.
package org.apache.weex.utils;

import android.graphics.Color;

public class WXResourceUtils {

    /** Parses "#RGB", "#RRGGBB", "#AARRGGBB" or a colour name; black when the text is none of these. */
    public static int getColor(String color) {
        if (color == null) {
            return Color.BLACK;
        }
        String text = color.trim();
        if (text.length() == 4 && text.charAt(0) == '#') {
            text = "#" + text.charAt(1) + text.charAt(1) + text.charAt(2) + text.charAt(2) + text.charAt(3) + text.charAt(3);
        }
        try {
            return Color.parseColor(text);
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }
}
