package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.WebSiteFragment;

/**
 * A web page in the app: the url in "ARGS", an optional "TITLE" (text or string resource), and
 * "embedGoogleDocUrl" to show PDFs through the document viewer.
 */
public class WebsiteFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, WebsiteFragmentActivity.class);
        intent.putExtra("ARGS", url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object title = getIntent().getExtras() != null ? getIntent().getExtras().get("TITLE") : null;
        if (title instanceof Integer) {
            setFlockActionBarTitle((Integer) title);
        } else if (title != null) {
            setFlockActionBarTitle(title.toString());
        }
    }

    @Override
    protected Fragment onCreatePane() {
        return WebSiteFragment.createFragment(getIntent().getStringExtra("ARGS"), false,
                getIntent().getBooleanExtra(WebSiteFragment.EMBED_GOOGLE_DOC_URL, false));
    }
}
