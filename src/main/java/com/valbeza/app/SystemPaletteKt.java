/*
 * Builds a JSON object of hex color strings from the system dynamic color resources. For each of
 * twelve named roles, putPaletteEntry reads one light-theme and one dark-theme resource and stores
 * them under "light-<role>" and "dark-<role>". Below Android 12 the result is null, because these
 * system color resources exist only from that release.
 */
package com.valbeza.app;

import android.content.Context;
import android.os.Build;

import java.util.Arrays;

import org.json.JSONObject;

/** Builds light and dark palette colors from the system dynamic color tones; null before Android 12. */
public final class SystemPaletteKt {
    public static final JSONObject buildPalette(Context context) {
        // Returning here keeps every later android.R.color.system_* lookup from running on a
        // release without those resources.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null;
        
        JSONObject jsonObject = new JSONObject();
        // Each call adds two keys. This one adds "light-page" and "dark-page", so the finished
        // object holds 24 keys.
        putPaletteEntry(jsonObject, context, 
            "page", 
            android.R.color.system_neutral1_10, 
            android.R.color.system_neutral1_900);
        
        putPaletteEntry(jsonObject, 
            context, 
            "panel", 
            android.R.color.system_neutral1_50, 
            android.R.color.system_neutral1_800);
        
        putPaletteEntry(jsonObject, 
            context, 
            "text", 
            android.R.color.system_neutral1_900, 
            android.R.color.system_neutral1_100);
        
        putPaletteEntry(jsonObject, 
            context, 
            "muted", 
            android.R.color.system_neutral2_700, 
            android.R.color.system_neutral2_200);
        
        putPaletteEntry(jsonObject, 
            context, 
            "border", 
            android.R.color.system_neutral2_200, 
            android.R.color.system_neutral2_700);
        
        putPaletteEntry(jsonObject, 
            context, 
            "control-border", 
            android.R.color.system_neutral2_500, 
            android.R.color.system_neutral2_400);
        
        putPaletteEntry(jsonObject, 
            context, 
            "field-surface", 
            android.R.color.system_neutral1_0, 
            android.R.color.system_neutral1_900);
        
        putPaletteEntry(jsonObject, 
            context, 
            "highlight", 
            android.R.color.system_accent1_100, 
            android.R.color.system_accent1_700);
        
        putPaletteEntry(jsonObject, 
            context, 
            "heading", 
            android.R.color.system_accent1_600, 
            android.R.color.system_accent1_200);
        
        // The "heading-dark" role still gets its own light and dark pair, like every other role.
        putPaletteEntry(jsonObject, 
            context, 
            "heading-dark", 
            android.R.color.system_accent1_700, 
            android.R.color.system_accent1_100);
        
        putPaletteEntry(jsonObject, 
            context, 
            "on-accent", 
            android.R.color.system_accent1_0, 
            android.R.color.system_accent1_800);
        
        putPaletteEntry(jsonObject, 
            context, 
            "author", 
            android.R.color.system_accent3_600, 
            android.R.color.system_accent3_200);
        
        return jsonObject;
    }
    public static final void putPaletteEntry(JSONObject jsonObject, 
            Context context, 
            String mode, 
            int light, 
            int dark) {
        try {
            // Masking with 0xFFFFFF drops the alpha byte, and %06x pads to six lowercase hex
            // digits. For example, 0xFF1A2B3C becomes "#1a2b3c" and 0xFF00000A becomes "#00000a".
            String formatted = String.format("#%06x", 
                Arrays.copyOf(new Object[]{Integer.valueOf(context.getColor((light)) & 0xFFFFFF)}, 1));
            
            jsonObject.put("light-".concat(mode), formatted);
            String formatted2 = String.format("#%06x", Arrays.copyOf(new Object[]{Integer.valueOf(context.getColor((dark)) & 0xFFFFFF)}, 1));
            
            jsonObject.put("dark-".concat(mode), formatted2);
        } catch (Throwable thrown) {
            // Any failure, such as a JSONException from put or a missing resource, is rethrown as
            // is, without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
