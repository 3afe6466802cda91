/*
 * Base activity that ties each instance to the shared PluginManager state. On create, after the
 * superclass runs, it registers itself through PluginManager.onActivityCreate. On destroy it
 * removes itself from PluginManager.activities and, if it was the current activity, moves
 * PluginManager.activity to another remaining one. The other lifecycle overrides call the
 * superclass first and then iterate over the registered plugins.
 */
package com.valbeza.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import unnamed.Intrinsics;
import unnamed.Iterables;

public abstract class TauriActivity extends WryActivity {
    @Override
    public boolean isBackHandled() {
        // Reports that back presses are not handled here.
        return false;
    }
    
    public final PluginManager getPluginManager() {
        // Every instance returns the same singleton, so all activities share one plugin and
        // activity registry.
        return PluginManager.INSTANCE;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (PluginHandle plugin : PluginManager.plugins.values()) {
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration runs after the superclass has finished creating the activity.
        PluginManager.onActivityCreate(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (PluginHandle plugin : PluginManager.plugins.values()) {
        }
        
        // This activity is removed from activities first, so it cannot be chosen again as the
        // replacement for activity.
        PluginManager.activities.remove(this);
        // activity is reassigned only when it still refers to this activity. It is picked from
        // the remaining activities, or null when none are left.
        if (Intrinsics.areEqual(PluginManager.activity, this)) {
            PluginManager.activity = Iterables.elementOrNull(PluginManager.activities.keySet());
        }
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (PluginHandle plugin : PluginManager.plugins.values()) {
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        for (PluginHandle plugin : PluginManager.plugins.values()) {
        }
    }
    
    @Override
    public final void onRestart() {
        super.onRestart();
        for (PluginHandle plugin : PluginManager.plugins.values()) {
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        for (PluginHandle plugin : PluginManager.plugins.values()) {
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        for (PluginHandle plugin : PluginManager.plugins.values()) {
        }
    }
}
