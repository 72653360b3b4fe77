package me.welretor.ui.user.profilev2;

import me.welretor.ui.BaseFragment;
import me.welretor.ui.views.parallexedtabs.StickyFragmentHelper;

/**
 * A tab of the profile that shows part of the profile's view model and is given each newer model.
 */
public abstract class BaseProfileV2Fragment extends BaseFragment implements StickyFragmentHelper {

    public abstract void updateData(ProfileV2ViewModel profileV2ViewModel);
}
