/*
 * Only holds the YnShell it was built with and has no behavior.
 */
package com.valbeza.app;

public final class YnShell$installNavigation$1 {
    
    public final YnShell shell;
    
    public YnShell$installNavigation$1(YnShell shell) {
        this.shell = shell;
    }

}
