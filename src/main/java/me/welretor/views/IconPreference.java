/*
 * Exposes Preference's icon setter under another name; the drawable is handed straight to setIcon
 * with nothing else done.
 */
package me.welretor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A settings row with an icon before its title.
 */
public class IconPreference extends Preference {

    public IconPreference(Context context) {
        super(context);
    }

    public IconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPrefIcon(Drawable icon) {
        setIcon(icon);
    }
}
