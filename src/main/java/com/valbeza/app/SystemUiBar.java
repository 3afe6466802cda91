/*
 * Holds the appearance of one system bar as an immutable value with field-by-field equality.
 * Companion.parse reads each field from JSON and checks it. An invalid field is reported through
 * ErrorLog.fail, and if that call returns, parse gives null. Companion.parseColor turns a 24-bit
 * RGB number into an opaque ARGB int, and SystemUiPolicy also uses it.
 */
package com.valbeza.app;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringLists;
import unnamed.ErrorLog;

/**
 * Appearance of one system bar: visibility, layout mode, icon style and color.
 */
public final class SystemUiBar {
    public final boolean visible;
    /**
     * When built by parse, this is "inset" or "overlay".
     */
    public final String layout;
    /**
     * When built by parse, this is "auto", "light" or "dark".
     */
    public final String icons;
    /**
     * When built by parse, the alpha byte is 0xFF unless the color check failed and gave 0.
     */
    public final int color;
    
    public SystemUiBar(boolean visible, String layout, String icons, int color) {
        this.visible = visible;
        this.layout = layout;
        this.icons = icons;
        this.color = color;
    }
    
    @Override
    public final boolean equals(Object other) {
        // Both equals and hashCode dereference layout and icons, so those fields must not be null.
        if (this != other) {
            if (other instanceof SystemUiBar) {
                if (visible == ((SystemUiBar)other).visible) {
                    if (layout.equals(((SystemUiBar)other).layout)) {
                        if (icons.equals(((SystemUiBar)other).icons)) {
                            if (color == ((SystemUiBar)other).color) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }
    
    @Override
    public final int hashCode() {
        // This hashes the same four fields that equals compares, so equal bars hash alike.
        int bi = Boolean.hashCode(visible) * 31;
        int result = bi + layout.hashCode();
        result = result * 31 + icons.hashCode();
        result = result * 31 + Integer.hashCode(color);
        return result;
    }
    
    @Override
    public final String toString() {
        return "SystemUiBar(visible="+visible+", layout="+layout+", "+
            "icons="+icons+", color="+color+")";
    }
    
    public static final class Companion {
        /**
         * Reads an RGB integer field of the JSON object as an opaque ARGB color.
         */
        public static int parseColor(String field, JSONObject json) throws JSONException {
             Object o = json.get(field);
             if (o instanceof Number) {
                 // This rejects fractions and values outside the int range. For example, 255.5
                 // gives 255 as an int, which differs from its double value, so it fails.
                 if (((Number)o).doubleValue() == ((Number)o).intValue()) {
                     int v = ((Number)o).intValue();
                     // The value must fit in 24 bits. For example, 0x336699 returns 0xFF336699.
                     if (v >= 0 && v < 0x1000000) {
                         return v | 0xFF000000 /* fully opaque */;
                     }
                     ErrorLog.fail("Color is out of range");
                     // Zero is fully transparent black, not an opaque color.
                     return 0;
                 }
             }
             ErrorLog.fail("Color must be an integer RGB value");
             return 0;
        }
        
        /**
         * Parses a bar from JSON; visible, layout, icons and color must all be present and valid.
         */
        public static SystemUiBar parse(JSONObject json) throws JSONException {
            // get throws JSONException when "visible" is absent.
            Object visible = json.get("visible");
            
            if (!(visible instanceof Boolean)) {
                ErrorLog.fail("Bar visible must be boolean");
                return null;
            }
            String layout = json.getString("layout");
            if (!(StringLists.listOf(new String[]{
                    "inset", 
                    "overlay"
                })).contains(layout)
                    ) {
                ErrorLog.fail("Invalid bar layout");
                return null;
            }
            String icons = json.getString("icons");
            if (!(StringLists.listOf(new String[]{
                    "auto", 
                    "light", 
                    "dark"
                })).contains(icons)
                    ) {
                ErrorLog.fail("Invalid bar icons");
                return null;
            }
            // The color is parsed last, so color errors are reported only after visible, layout
            // and icons have passed.
            return new SystemUiBar(
                ((Boolean)visible).booleanValue(), 
                Objects.requireNonNull(layout), 
                Objects.requireNonNull(icons), 
                parseColor("color",json));
        }
    }
}
