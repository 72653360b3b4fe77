/*
 * Static helpers for the user interface. The colour helpers all start from getCustomColor, with
 * getPrimaryColor taking the event's stored colour and falling back to a resource. From that
 * colour they derive half-opacity, darker and whitened shades, and the pressed-state drawables
 * used in lists and the drawer. Other helpers tint drawables, convert sizes, check that a fragment
 * or activity can still take UI work, and show or hide the keyboard. The image helpers find a
 * photo's rotation from the media store or its EXIF data. The upload helper runs a download and
 * then a profile photo upload.
 */
package me.welretor.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.IOException;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.services.ImageUploadService;
import me.welretor.image.DownloadImageTask;
import me.welretor.image.IImageDownloadedCallback;
import me.welretor.image.Utils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Shared UI helpers: the event's brand colours, tinted drawables, keyboard, snackbars, sizes and
 * image orientation.
 */
public class UIUtils {

    private static final String TAG = UIUtils.class.getSimpleName();
    /**
     * Milliseconds, shared by both arrow rotations.
     */
    private static final int ROTATION_DURATION = 200;

    private UIUtils() {
    }

    /**
     * Parses the colour string (for example "#AD1457"); a blank or malformed one gives the colour
     * resource instead.
     */
    public static int getCustomColor(String color, int defaultColorResId, Context context) {
        // Null, empty and whitespace-only strings skip parsing and go straight to the fallback.
        if (StringUtils.isNotBlank(color)) {
            try {
                // A missing hash is added, so "AD1457" parses like "#AD1457"; any form parseColor
                // rejects throws IllegalArgumentException and falls back.
                return Color.parseColor(color.startsWith("#") ? color : "#" + color);
            } catch (IllegalArgumentException e) {
                DDLog.e(TAG, "Bad colour " + color, e);
            }
        }
        // Reached for blank input and for any string that failed to parse.
        return context.getResources().getColor(defaultColorResId);
    }

    /**
     * The event's brand colour, or the app's primary colour when the event sets none.
     */
    public static int getPrimaryColor(Context context) {
        return getCustomColor(StateManager.getPrimaryColor(context), R.color.material_color_primary, context);
    }

    public static ColorStateList getPrimaryColorStateList(Context context) {
        // One colour for every state.
        return ColorStateList.valueOf(getPrimaryColor(context));
    }

    public static int getAccentColor(Context context) {
        return context.getResources().getColor(R.color.material_color_accent);
    }

    /**
     * The primary colour at half opacity, used for pressed states.
     */
    public static int getMediumOpacityPrimaryColor(Context context) {
        int color = getPrimaryColor(context);
        // An alpha of 0x80 is 128 of 255: 0xFFAD1457 becomes 0x80AD1457.
        return Color.argb(0x80, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The primary colour with its brightness scaled by the factor (below 1 is darker).
     */
    public static int getDarkerPrimaryColorWithHSB(Context context, float brightnessFactor) {
        float[] hsv = new float[3];
        Color.colorToHSV(getPrimaryColor(context), hsv);
        // Index 2 is the brightness; a value of 0.8 times 0.7 gives 0.56, and a result above 1 is
        // clamped to 1.
        hsv[2] = Math.max(0f, Math.min(1f, hsv[2] * brightnessFactor));
        return Color.HSVToColor(hsv);
    }

    /**
     * Blends the primary colour towards white: 0 gives the primary colour, 1 gives white.
     */
    public static int getWhiteScaledPrimaryColor(Context context, float whiteFraction) {
        int color = getPrimaryColor(context);
        float f = Math.max(0f, Math.min(1f, whiteFraction));
        // Each channel moves linearly towards 255: red 173 with a fraction of 0.9 gives 173 + 82 ×
        // 0.9 = 246.8, truncated to 246.
        int r = (int) (Color.red(color) + (255 - Color.red(color)) * f);
        int g = (int) (Color.green(color) + (255 - Color.green(color)) * f);
        int b = (int) (Color.blue(color) + (255 - Color.blue(color)) * f);
        return Color.rgb(r, g, b);
    }

    /**
     * Tints the drawable in place; drawables loaded from the same resource share that state.
     */
    public static Drawable colorImageDrawables(int drawableResId, Context context, int color) {
        Drawable drawable = context.getResources().getDrawable(drawableResId);
        // SRC_ATOP keeps the drawable's alpha and replaces its colour.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /**
     * Tints a mutated copy, so other users of the same resource keep their colour.
     */
    public static Drawable colorImageDrawablesAndMutate(int drawableResId, Context context, int color) {
        Drawable drawable = context.getResources().getDrawable(drawableResId).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    public static void updateTextViewDrawableTint(TextView textView, int color) {
        // The four compound slots are left, top, right and bottom; empty slots are null and
        // skipped, and each drawable is mutated before tinting.
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    public static Drawable getStateListDrawable(int pressedColor, int normalColor) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the empty set, which matches
        // everything, must come last.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(normalColor));
        return stateListDrawable;
    }

    public static Drawable getStateListGradientDrawable(int pressedColor, Drawable normalDrawable) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        stateListDrawable.addState(new int[]{}, normalDrawable);
        return stateListDrawable;
    }

    /**
     * Background of the first, promoted rows of the drawer: a light tint of the primary colour,
     * pressed and checked rows in the pressed colour.
     */
    public static Drawable getNavDrawerStateListPromotedDrawable(Context context) {
        int pressed = getMediumOpacityPrimaryColor(context);
        // 90% of the way to white, giving a pale tint.
        int normal = getWhiteScaledPrimaryColor(context, 0.9f);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressed));
        // The activated state marks the checked drawer row.
        stateListDrawable.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(pressed));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(normal));
        return stateListDrawable;
    }

    public static Drawable getNavDrawerStateListDrawable(Context context) {
        int pressed = getMediumOpacityPrimaryColor(context);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressed));
        stateListDrawable.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(pressed));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.WHITE));
        return stateListDrawable;
    }

    public static void setupTabSelectorColor(TabLayout tabLayout, int color) {
        tabLayout.setSelectedTabIndicatorColor(color);
        // Unselected tabs use the standard text colour; the selected tab and its indicator use the
        // given colour.
        tabLayout.setTabTextColors(tabLayout.getContext().getResources().getColor(R.color.text_color), color);
    }

    public static Animation getNormalToInvertedRotationAnimation() {
        return createRotation(0f, 180f);
    }

    public static Animation getInvertedToNormalRotationAnimation() {
        // Going from 180 to 360 instead of back to 0 keeps the arrow turning the same way.
        return createRotation(180f, 360f);
    }

    private static Animation createRotation(float from, float to) {
        RotateAnimation rotateAnimation = new RotateAnimation(from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(ROTATION_DURATION);
        // Keeps the end angle after the animation, with the pivot at the view's centre.
        rotateAnimation.setFillAfter(true);
        return rotateAnimation;
    }

    public static int convertDPtoPX(int dp, Context context) {
        // The result is truncated: 16 dp at density 2.0 gives 32 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Margins are given in dp; the view must sit in a parent with margin layout params.
     */
    public static void setMargins(View view, int leftDp, int topDp, int rightDp, int bottomDp) {
        // Views whose params have no margins are left unchanged.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            Context context = view.getContext();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(convertDPtoPX(leftDp, context), convertDPtoPX(topDp, context),
                    convertDPtoPX(rightDp, context), convertDPtoPX(bottomDp, context));
            // Setting the params again triggers a new layout with the margins applied.
            view.setLayoutParams(params);
        }
    }

    public static int getScreenHeightInPx(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The height in pixels of the default display in its current orientation.
        return metrics.heightPixels;
    }

    public static boolean isFragmentInValidState(Fragment fragment) {
        // Lets callbacks that arrive after a fragment is detached or its activity is finishing
        // skip their UI work.
        return fragment != null && fragment.isAdded() && !fragment.isRemoving()
                && isActivityInValidState(fragment.getActivity());
    }

    public static boolean isActivityInValidState(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        // With no focused view, the decor view's window token is used, so the keyboard still
        // closes.
        if (focused == null) {
            focused = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, View view) {
        // The view takes focus first, because the input method shows for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showSnackBar(String message, Activity activity) {
        if (isActivityInValidState(activity)) {
            // The content view serves as the anchor, and the snackbar is skipped for a finishing
            // or null activity.
            View root = activity.findViewById(android.R.id.content);
            Snackbar.make(root, message, Snackbar.LENGTH_LONG).show();
        }
    }

    public static Bitmap getAppIconAsBitmap(Context context) {
        Drawable icon = context.getResources().getDrawable(R.drawable.icon);
        if (icon instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned, not a copy.
            return ((BitmapDrawable) icon).getBitmap();
        }
        // Drawables without an intrinsic size report -1, so the bitmap is at least 1 by 1 pixel.
        int width = Math.max(1, icon.getIntrinsicWidth());
        int height = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }

    public static Intent newEmailIntent(String to, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This type asks for apps that handle mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // The CC field is set only when a cc address is given.
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        return intent;
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DDLog.e(TAG, "Package not found", e);
            // An empty string stands for an unknown version.
            return "";
        }
    }

    /**
     * Before Android 4.2 any page could reach every public method of a JavaScript bridge, so the
     * Twitter sign-in page gets no bridge there.
     */
    public static boolean isTwitterOffForSecurity(Context context) {
        // True below API 17, which is Android 4.2.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Rotation in degrees stored for a media store image, 0 when unknown.
     */
    public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = null;
        try {
            // Reads the media store orientation column; uris without that column, or with no row,
            // end up returning 0.
            cursor = context.getContentResolver().query(photoUri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            DDLog.e(TAG, "No orientation for " + photoUri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Rotates the bitmap upright as its EXIF data says. The image is a file path, or with
     * isFilePath false a uri string (file uris are read from their path; others keep the bitmap).
     */
    public static Bitmap correctImageOrientation(String image, Bitmap bitmap, boolean isFilePath) {
        if (bitmap == null || image == null) {
            return bitmap;
        }
        String path = image;
        if (!isFilePath) {
            Uri uri = Uri.parse(image);
            // A uri with no scheme is read as a plain path; a content or other non-file uri
            // returns the bitmap untouched.
            if (uri.getScheme() != null && !"file".equalsIgnoreCase(uri.getScheme())) {
                return bitmap;
            }
            path = uri.getPath();
        }
        int degrees = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag reads as normal, and flipped or transposed values fall through with 0
            // degrees.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            DDLog.e(TAG, "No EXIF data for " + path, e);
        }
        if (degrees == 0) {
            // Nothing to turn, so the same bitmap is returned without copying.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Returns a new, filtered bitmap and leaves the input unchanged; a 90 or 270 degree turn
        // swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Downloads the picture into the app cache, then uploads it as the user's profile photo.
     */
    public static void uploadProfileImage(final Activity activity, Uri imageUri, final String userId) {
        DownloadImageTask downloadImageTask = new DownloadImageTask(activity,
                activity.getString(R.string.downloading_image_), false);
        downloadImageTask.setImageDownloadedCallback(new IImageDownloadedCallback() {
            @Override
            public void imageDownloaded(Uri uri) {
                // A null uri means the download failed, and nothing is uploaded.
                if (uri != null) {
                    // The file path form is preferred, with the downloaded uri as the fallback.
                    Uri fileUri = Utils.getRealPathFromURI(activity, uri);
                    ImageUploadService.uploadProfilePhotos(activity, userId, fileUri != null ? fileUri : uri);
                }
            }
        });
        // The download starts here; the upload happens only in the callback above.
        downloadImageTask.execute(imageUri.toString());
    }
}
