package me.welretor.ui;

/**
 * Told when a fragment switches the action bar's navigation mode (standard or list).
 */
public interface ActionBarModeChangeListner {
    void onActionBarModeChange(int actionBarMode);
}
