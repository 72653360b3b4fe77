package me.welretor.image;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;

/**
 * Hosts CropFragment for the image in the launching intent; the fragment sets the result.
 */
public class CropActivity extends BaseFragmentActivity {

    public static Intent createIntent(Context context, Uri imageUri) {
        Intent intent = new Intent(context, CropActivity.class);
        intent.putExtra(CropFragment.IMAGE_URI_KEY, imageUri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Uri imageUri = getIntent().getParcelableExtra(CropFragment.IMAGE_URI_KEY);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_container, CropFragment.createFragment(imageUri)).commit();
        }
    }
}
