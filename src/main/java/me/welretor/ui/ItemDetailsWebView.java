package me.welretor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import me.welretor.R;

/**
 * Web view for the HTML descriptions of items, drawn flush with the card it sits in.
 */
public class ItemDetailsWebView extends WebView {

    /**
     * Told about every link tapped in the description.
     */
    public interface UrlListener {
        void onURLClicked(String url);
    }

    /**
     * Told when a page has finished loading.
     */
    public interface PageFinishedListener {
        void onPageFinished(String url);
    }

    private String mBackgroundColor = "transparent";
    private String mTextColor = "#000000";

    public ItemDetailsWebView(Context context) {
        super(context);
    }

    public ItemDetailsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemDetailsWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Gives the view, and the pages it shows, the background of the cards.
     */
    public void loadCardBackgroundColor() {
        int color = getResources().getColor(R.color.white);
        setBackgroundColor(color);
        mBackgroundColor = String.format("#%06X", 0xFFFFFF & color);
    }

    /**
     * Text color of the pages shown next, as "#RRGGBB".
     */
    public void setTextColor(String color) {
        mTextColor = color;
    }

    /**
     * Shows an HTML fragment without the page margins a web view adds by default.
     */
    public void loadDataWithoutDefaultPadding(String html) {
        String page = "<html><head><meta name=\"viewport\" content=\"width=device-width\"/><style>"
                + "body{margin:0;padding:0;background-color:" + mBackgroundColor + ";color:" + mTextColor + ";}"
                + "img{max-width:100%;height:auto;}"
                + "</style></head><body>" + html + "</body></html>";
        loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
    }
}
