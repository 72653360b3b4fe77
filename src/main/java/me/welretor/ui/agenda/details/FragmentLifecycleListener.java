package me.welretor.ui.agenda.details;

/**
 * A pager page that is told when the pager leaves it, since pager pages are not paused then.
 */
public interface FragmentLifecycleListener {

    void onPauseFragment();
}
