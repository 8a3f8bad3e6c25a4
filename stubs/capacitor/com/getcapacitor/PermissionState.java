// Stand-in for the Capacitor Android runtime's PermissionState.
package com.getcapacitor;

public enum PermissionState {
    /**
     * Lacks Capacitor's PROMPT_WITH_RATIONALE state.
     */
    GRANTED, DENIED, PROMPT;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
