package com.syvonix.lib.applet.main.state;

/**
 * One state of an applet's launch, as FinAppletStateManager holds it (current and previous): loading
 * steps, launched, failed, stopped. Its name is its class's simple name.
 */
public interface AppletState {

    String getName();

    /** The name of state: its class's simple name, such as "FailureState". */
    static String stateName(AppletState state) {
        return state.getClass().getSimpleName();
    }
}
