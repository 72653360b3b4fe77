package me.welretor.ui.image.swipeable;

import java.io.Serializable;

/**
 * Records what a person does in an image gallery. It travels in intents and fragment arguments,
 * so implementations keep only serializable state.
 */
public interface ImageGalleryTracker extends Serializable {

    /**
     * An image came into view, either in a full screen gallery or in a card's pager.
     */
    void trackImageViewFromPager(int imageIndex, boolean isGalleryMode);

    void trackCloseAction();
}
