package me.welretor.ibeacon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.model.Showup;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;

/**
 * Opened from the headcount prompt (or a "showup" route): counts the user in at the item and
 * shows the item.
 */
public class ShowupAndShowItemActionActivity extends Activity {

    private static final String ITEM_ID = "itemId";

    public static Intent createIntent(Context context, String itemId) {
        Intent intent = new Intent(context, ShowupAndShowItemActionActivity.class);
        intent.putExtra(ITEM_ID, itemId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String itemId = getIntent().getStringExtra(ITEM_ID);
        ServerApi.createShowup(itemId, new NetworkRequestCallBack<Showup>() {
            @Override
            protected void handleResponse(ApiResponse<Showup> response) {
                UserContextCacheImpl.getInstance().storeShowup(itemId);
            }
        });
        startActivity(ItemDetailsFragmentActivity.createItemDetailsIntent(itemId, this));
        finish();
    }
}
