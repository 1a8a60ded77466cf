/*
 * Helpers for the Excel export.
 */
package kd.tmc.cff.business.utils;

public class ExcelUtils {

    /**
     * Parses a colour "#RRGGBB" or "#RGB" (the '#' may be left out) into {r, g, b}; null when the
     * text is blank or not such a colour.
     */
    public static int[] toRGB(String color) {
        if (color == null) {
            return null;
        }
        String hex = color.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (!hex.matches("[0-9a-fA-F]{3}|[0-9a-fA-F]{6}")) {
            return null;
        }
        int width = hex.length() / 3;
        int[] rgb = new int[3];
        for (int i = 0; i < 3; i++) {
            String part = hex.substring(i * width, (i + 1) * width);
            rgb[i] = Integer.parseInt(width == 1 ? part + part : part, 16);
        }
        return rgb;
    }
}
