/*
 * Fetches an exhibitor's product list from the exhibitor API rather than the v2 API.
 */
package me.welretor.api.model.v2.services;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.ProductExhib;

/**
 * An exhibitor's products on the exhibitor API.
 */
public class ProductService extends BaseService {

    private static final String PRODUCTS_URL = "exhibitors/%s/products";

    public void getProducts(String itemId, NetworkRequestCallBack<List<ProductExhib>> callBack) {
        // The template is filled with String.format before createExhibitorApiUrl is called,
        // because that method takes only the finished path; itemId fills the exhibitors/%s slot.
        ApiRequestBuilder.get(createExhibitorApiUrl(String.format(PRODUCTS_URL, itemId)), new TypeToken<ApiResponse<List<ProductExhib>>>() {
        }.getType(), callBack).execute();
    }
}
