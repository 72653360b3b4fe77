/*
 * Fixed, ordered stages of a progress sequence. Each stage pairs a completion percentage, rising
 * from 0 at START to 100 at COMPLETE, with the drawable shown while that stage is current.
 */
package me.welretor.ui.onboarding;

import android.support.annotation.DrawableRes;

import me.welretor.R;

public enum ProgressStep {

        START(0.0f, R.drawable.ic_refresh_indicator),
        OLD_CLEANUP_COMPLETE(10.0f, R.drawable.ic_linking_indicator),
        LINK_USER_COMPLETE(30.0f, R.drawable.ic_downloading_indicator),
        ASSET_DOWNLOAD_COMPLETE(80.0f, R.drawable.ic_event_data_indicator),
        COMPLETE(100f, R.drawable.ic_check_indicator);

    /**
     * Percentage from 0.0 to 100.0. For example, LINK_USER_COMPLETE reports 30.
     */
    private float progress;
    @DrawableRes private int progressIcon;

    ProgressStep(float progress, int progressIcon) {
        this.progress = progress;
        this.progressIcon = progressIcon;
    }

    public float getProgress() {
        return progress;
    }

    public int getProgressIcon() {
        return progressIcon;
    }
}
