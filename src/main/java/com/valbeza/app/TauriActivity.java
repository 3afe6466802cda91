package com.valbeza.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Collection;
import java.util.Set;

import unnamed.ActivityHost;
import unnamed.Intrinsics;
import unnamed.Iterables;

public abstract class TauriActivity extends WryActivity {
    /**
     * Always reports that back is not handled at this level.
     */
    @Override
    public boolean isBackHandled() {
        return false;
    }
    
    public final PluginManager getPluginManager() {
        return PluginManager.a;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Collection<PluginHandle> v = PluginManager.d.values();
        
         for(Object element : v) {
             PluginHandle it = (PluginHandle)(element);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The framework setup in super runs before this activity is handed to PluginManager.
        super.onCreate(savedInstanceState);
        PluginManager pluginManager = PluginManager.a;
        PluginManager.b(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Collection<PluginHandle> v = PluginManager.d.values();
         
         for(Object element : v) {
             PluginHandle it = (PluginHandle)(element);
        }
        
        // This activity is removed from b first, so it cannot be chosen again as the replacement
        // for c.
        PluginManager.b.remove(this);
        // c is reassigned only when it still refers to this activity. It is picked from b's
        // remaining keys, or null when none are left.
        if (Intrinsics.areEqual(PluginManager.c, this)) {
            Set<ActivityHost> v2 = PluginManager.b.keySet();
            
            PluginManager.c = (ActivityHost) Iterables.elementOrNull(v2);
        }
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Collection<PluginHandle> v = PluginManager.d.values();
        
        for(Object element : v) {
            PluginHandle it = (PluginHandle)(element);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Collection<PluginHandle> v = PluginManager.d.values();
          for(Object element : v) {
             PluginHandle it = (PluginHandle)(element);
        }
    }
    
    @Override
    public final void onRestart() {
        super.onRestart();
        Collection<PluginHandle> v = PluginManager.d.values();
          for(Object element : v) {
              PluginHandle it = (PluginHandle)(element);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Collection<PluginHandle> v = PluginManager.d.values();
          for(Object element : v) {
              PluginHandle it = (PluginHandle)(element);
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        Collection<PluginHandle> v = PluginManager.d.values();
        for(Object element : v) {
            PluginHandle it = (PluginHandle)(element);
        }
    }
}
