/*
 * Holds the window policy as an immutable value: two SystemUiBar values, a background color, a bar
 * behavior and a cutout mode, with field-by-field equality. Companion.parse checks the behavior
 * and cutout strings first. It then parses the two bars through SystemUiBar.Companion.parse and
 * the background through SystemUiBar.Companion.parseColor. An invalid string is reported through
 * ErrorLog.fail, and if that returns, parse gives null.
 */
package com.valbeza.app;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringLists;
import unnamed.ErrorLog;

/**
 * System window policy: status and navigation bars, background color, bar behavior and cutout mode.
 */
public final class SystemUiPolicy {
    /**
     * This holds whatever SystemUiBar.Companion.parse returned. equals and hashCode dereference it
     * and navigationBar, so both must not be null when those methods are called.
     */
    public final SystemUiBar statusBar;
    public final SystemUiBar navigationBar;
    /**
     * An opaque ARGB color produced by parseColor, under the same 0 to 0xFFFFFF input rule as bar
     * colors.
     */
    public final int background;
    public final String behavior;
    public final String cutout;
    
    public SystemUiPolicy(SystemUiBar statusBar, 
            SystemUiBar navigationBar, 
            int background,
            String behavior,
            String cutout) {
    
        this.statusBar = statusBar;
        this.navigationBar = navigationBar;
        this.background = background;
        this.behavior = behavior;
        this.cutout = cutout;
    }
    
    
    @Override
    public final boolean equals(Object other) {
        // Bars are compared through SystemUiBar.equals, so two policies with separately parsed but
        // identical bars are equal.
        if (this != other) {
            if (other instanceof SystemUiPolicy) {
                if (statusBar.equals(((SystemUiPolicy)other).statusBar)) {
                    if (navigationBar.equals(((SystemUiPolicy)other).navigationBar)) {
                        if (background == ((SystemUiPolicy)other).background) {
                            if (behavior.equals(((SystemUiPolicy)other).behavior)) {
                                if (cutout.equals(((SystemUiPolicy)other).cutout)) {
                                    return true;
                                }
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
        // This gives ((((status*31 + navigation)*31 + background)*31 + behavior)*31 + cutout),
        // over the same fields that equals compares.
        int result = statusBar.hashCode() * 31;
        result = (result + navigationBar.hashCode()) * 31;
        result = (result + Integer.hashCode(background)) * 31;
        result = (result + behavior.hashCode()) * 31;
        
        result = result + cutout.hashCode();
        return result;
    }
    
    @Override
    public final String toString() {
        return "SystemUiPolicy(statusBar=" + statusBar + ", navigationBar=" + navigationBar + ", " +
                "background=" + background + ", behavior=" + behavior + ", cutout=" + cutout + ")";
    }
    
    
    /**
     * Parsing of SystemUiPolicy instances from JSON.
     */
    public static final class Companion {
        /**
         * Parses a SystemUiPolicy from a JSON object.
         *
         * @param json The JSON object containing the bar policy data.
         * @return A SystemUiPolicy instance parsed from the JSON, or null if parsing validations fail.
         */
        public static SystemUiPolicy parse(JSONObject json) throws JSONException {
            // The behavior and cutout strings are checked before any bar is parsed, so an invalid
            // string stops parsing before bar errors are reported.
            String behavior = json.getString("behavior");
            if (!(StringLists.listOf(new String[]{
                        "default", 
                        "transient-swipe" })).contains(behavior)) {
                ErrorLog.fail("Invalid bar behavior");
                return null;
            }
            String cutout = json.getString("cutout");
            if (!(StringLists.listOf(new String[]{
                        "safe", 
                        "short-edges", 
                        "always" })).contains(cutout)) {
                ErrorLog.fail("Invalid cutout policy");
                return null;
            }
            // getJSONObject throws JSONException when "statusBar" is missing or not an object.
            JSONObject statusBarJSON = json.getJSONObject("statusBar");
            
            SystemUiBar statusBar = SystemUiBar.Companion.parse(statusBarJSON);
            
            JSONObject navigationBarJSON = json.getJSONObject("navigationBar");
            
            SystemUiBar navigationBar = SystemUiBar.Companion.parse(navigationBarJSON);
            
            // The background is read from the policy object itself, not from either bar.
            int background = SystemUiBar.Companion.parseColor("background",json);
            
            return new SystemUiPolicy(
                statusBar, 
                navigationBar, 
                background, 
                behavior, 
                cutout);
        }
    }
}
