/*
 * Base for API service classes. It builds request URLs for the backend hosts held in serviceInfo,
 * appends common query parameters, and supplies Gson configurations and response parsers. The URL
 * helpers work by string concatenation, so callers chain them: a create method or
 * appendApiEnvelope begins the query string, and the append helpers then add "&name=value" pairs.
 * API v2 URLs always get the allowhtml and binaryVersion parameters.
 */
package me.welretor.api.impl.base;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.model.Image;
import me.welretor.util.DDLog;
import me.welretor.util.ISO8601;

public class BaseService implements IBaseService {

    private static final String API_ENVELOPE = "?apiwrapper=true";

    /**
     * Must be set through setServiceInfo before any create*Url method runs, since each of them
     * reads its base URL from it.
     */
    public ServiceInfo serviceInfo;

    @Override
    public void setServiceInfo(ServiceInfo serviceInfo){
        this.serviceInfo = serviceInfo;
    }

    /**
     * The append helpers add "&..." and so expect the URL to contain a query string already; a
     * null activityId leaves the URL unchanged.
     */
    protected String appendActivityId(String url, String activityId){
        if (activityId != null) {
            url += "&activityid=" + activityId;
        }

        return url;
    }

    protected String appendPackageType(String url, String packageType){
        return url + "&packageType=" + packageType;
    }
    protected String appendType(String url, String type){
        return url + "&type=" + type;
    }

    protected String appendModifiedSince(String url,String type){
        // A stored sync time of -1 means none is recorded, and the URL is then returned without a
        // modifiedSince filter.
        long syncTime = StateManager.getAPISyncTime(WelreTorApplication.getInstance().getApplicationContext(), type);

        if (syncTime != -1) {
            Date date = new Date(syncTime);
            if (date != null) {
                url += "&modifiedSince=" + ISO8601.fromDate(date);
            }
        }
        return url;
    }
    /**
     * Same as appendModifiedSince, except that the parameter is spelled "modifiedsince" in lower
     * case.
     */
    protected String appendModifiedSinceForExhibitor(String url,String type){
        long syncTime = StateManager.getAPISyncTime(WelreTorApplication.getInstance().getApplicationContext(), type);
        if (syncTime != -1) {
            Date date = new Date(syncTime);
            if (date != null) {
                url += "&modifiedsince=" + ISO8601.fromDate(date);
            }
        }
        return url;
    }

    protected String appendCountAndPage(String url, int count, int page){
        // Locale.US keeps the numbers as ASCII digits on any device locale; for example, "x?a=1"
        // with count 20 and page 2 gives "x?a=1&count=20&page=2".
        return String.format(Locale.US, "%s&count=%d&page=%d", url, count, page);
    }

    protected String appendSearchQuery(String url, String keywords){
        // Keywords are URL-encoded so that spaces and reserved characters survive; if encoding
        // fails, the method returns null instead of a URL.
        try{
            url += "&q=" + URLEncoder.encode(keywords, "utf-8");
        }catch(UnsupportedEncodingException e){
            DDLog.e("Could not encode keywords!", e.getMessage(), e);
            url = null;
        }
        return url;
    }

    /**
     * Falls back to the raw value if encoding fails, so callers always get a string back.
     */
    protected static String encode(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    protected String createApiV2Url(String actionUrl,Object... args){
        String url = serviceInfo.getApiV2Url() + "/" + actionUrl;
        // Chooses "&" or "?" depending on whether actionUrl already carries a query; this also
        // guarantees a "?" exists before appendAppVersion adds "&binaryVersion".
        if (actionUrl.contains("?")){
            url += "&allowhtml=true";
        }else{
            url += "?allowhtml=true";
        }
        // A varargs call with no arguments passes an empty array, so the URL still goes through
        // String.format; placeholders in actionUrl are filled after allowhtml has been added.
        if(args !=null){
            url = String.format(url, args);
        }
        return appendAppVersion(url);
    }

    protected String createExhibitorApiUrl(String actionUrl){
        String url = serviceInfo.getExhibitorApiUrl() + "/" + actionUrl;
        return url;
    }

    //Append version to all API v2 urls
    private String appendAppVersion (String url){
        Context context = WelreTorApplication.getInstance();

        String version = Utils.getAppVersion(context);

        url = url + "&binaryVersion=" + version;

        return url;
    }

    protected GsonBuilder createPostGsonBuilder(){
        // UPPER_CAMEL_CASE turns a field such as sessionId into the JSON key SessionId.
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
    }

    protected Gson createPostGson(){
        return createPostGsonBuilder().create();
    }

    protected String createChatUrl(String actionUrl,Object... args){
        String url = serviceInfo.getApiChatUrl() + "/" + actionUrl;

        if(args !=null){
            url = String.format(url, args);
        }

        return url;
    }

    protected String createRecommendationUrl(String actionUrl,Object... args){
        String url = serviceInfo.getApiRecommendationUrl() + "/" + actionUrl;

        if(args !=null){
            url = String.format(url, args);
        }

        return url;
    }

    protected Gson getV2JsonSerializer(){
        return getV2JsonSerializerBuilder().create();
    }
    protected GsonBuilder getV2JsonSerializerBuilder(){
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).setDateFormat("yyyy-MM-dd'T'HH:mm.SZ'Z'");
    }

    protected Gson getV2NullJsonSerializer(){
        return getV2NullJsonSerializerBuilder().create();
    }
    protected GsonBuilder getV2NullJsonSerializerBuilder(){
        // Same as getV2JsonSerializerBuilder, but it also writes fields whose value is null
        // instead of leaving them out.
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).setDateFormat("yyyy-MM-dd'T'HH:mm.SZ'Z'").serializeNulls();
    }

    protected BaseJsonParser<Image> createImageParser(){
        BaseJsonParser<Image> parser = new BaseJsonParser<Image>(){
            @Override
            public ApiResponse<Image> parse(InputStream inputStream) throws ResponseException{
                // The anonymous TypeToken subclass keeps the generic type at runtime. The payload
                // is declared as a list of images, while the parser yields a single Image through
                // parseJSONFirstV2.
                Type imageListType = new TypeToken<ApiResponse<List<Image>>>(){}.getType();
                return parseJSONFirstV2(inputStream, imageListType);
            }
        };
        return parser;
    }

    protected BaseJsonParser<Boolean> createBooleanParser(){
        BaseJsonParser<Boolean> parser = new BaseJsonParser<Boolean>(){
            @Override
            public ApiResponse<Boolean> parse(InputStream inputStream) throws ResponseException{
                // The payload here is a single Boolean, parsed with parseJSONv2.
                Type responseType = new TypeToken<ApiResponse<Boolean>>(){}.getType();
                return parseJSONv2(inputStream, responseType);
            }
        };
        return parser;
    }

    protected String createIdentityUrl(String actionUrl,Object... args){
        String url = serviceInfo.getIdentityUrl() + "/" + actionUrl;

        if(args !=null){
            url = String.format(url, args);
        }

        return url;
    }

    protected String appendApiEnvelope(String url){
        // The envelope constant begins with "?", so this must be the first query parameter added,
        // and the append helpers come after it.
        url += API_ENVELOPE;
        return url;
    }
}
