package com.fennomex.capture;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.lib.android.activity.TunerMeter;
import com.fennomex.lib.android.util.AndroidFileHelper;
import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.VNote;
import com.fennomex.vengine.datatype.ViolinException;

import java.util.ArrayList;

/**
 * Helper class to encapsulate WebView functionality to load notation.
 */
class NotationHelper {
    private static final String TAG = "NotationHelper";
    private WebView webView;
    private int lineHeight;
    private CaptureActivity activity;

    /**
     * The WebView stays hidden until displayNotation has content to show. A layout without it
     * leaves webView null.
     */
    NotationHelper(CaptureActivity activity) {
        Log.v(TAG, "Initializing NotationHelper");
        webView = null;
        lineHeight = 0;
        this.activity = activity;
        webView = activity.findViewById(R.id.notationWebView);
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
    }

// Loads the notation page for the song into the WebView
    void displayNotation(final Song song) throws Exception {
        final WebView notationWebView = activity.findViewById(R.id.notationWebView);
        webView = notationWebView;
        if (notationWebView == null) return;
        AssetManager assetManager = activity.getBaseContext().getAssets();
        notationWebView.setVisibility(View.VISIBLE);
        String htmlString = AndroidFileHelper.readFile(assetManager, "www/display-notation.html");
        // Page script reaches WebAppInterface under the name "Android". JavaScript must be enabled
        // for the page and the calls in webViewOnPageFinished to work.
        notationWebView.addJavascriptInterface(new WebAppInterface(activity), "Android");
        notationWebView.getSettings().setJavaScriptEnabled(true);
        notationWebView.getSettings().setDomStorageEnabled(true);
        final String escapedMusicXml = escapeJsString(song.getMusicXml());

// Set the WebViewClient so it will use the WebView to handle the url requests.
        notationWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // The page's functions exist only after it has loaded, so all javascript:
                    // calls are made from here.
                    webViewOnPageFinished(song, notationWebView, escapedMusicXml);
                } catch (Exception e) {
                    activity.logError(TAG, new ViolinException(e), "Exception while printing notation.");
                }
            }
        });
/* loadDataWithBaseURL() renders the html from the String;
 * once loaded, onPageFinished() runs the notation scripts.
 */
        notationWebView.loadDataWithBaseURL("file:///android_asset/www/", htmlString, "text/html", "UTF-8", "");
    }

    private void webViewOnPageFinished(Song song, WebView notationWebView, String escapedMusicXml) throws Exception {
        int measuresPerRow = (FennoMexBaseActivity.isPhone ? 2 : 4);
        int renderColor, untunedColor, fontColor;
        String colorStr;

// Render notation
        renderColor = activity.getResources().getColor(R.color.notation_bg_color);
        // The alpha byte is masked off and the value is quoted for JavaScript. For example
        // 0xFF112233 becomes "#112233" with the quotes.
        colorStr = String.format("\"#%06X\"", 0xFFFFFF & renderColor);
        fontColor = activity.getResources().getColor(R.color.default_font_color);
        String fontColorStr = String.format("\"#%06X\"", 0xFFFFFF & fontColor);
        untunedColor = activity.getResources().getColor(R.color.untuned_color);
        untunedColor = 0xFFFFFF & untunedColor;
        String untunedColorStr = String.format("\"#%06X\"", untunedColor);

// set background
        notationWebView.loadUrl("javascript:init(" + colorStr + ", " + fontColorStr
                + ", " + untunedColorStr + ", " + measuresPerRow + ")");
// set the Notation in the webview
        notationWebView.loadUrl("javascript:displayNotation(\"" + escapedMusicXml + "\")");
// Resize webView height to fit the number of rows
        ViewGroup.LayoutParams layoutParams = notationWebView.getLayoutParams();
        // This is ceiling division. For example 9 measures at 4 per row gives 2 + 1 = 3 rows.
        int numRows = (song.getNumMeasures() / measuresPerRow) + (song.getNumMeasures() % measuresPerRow == 0 ? 0 : 1);
        numRows = (numRows >= 2 ? numRows : 2);    // 2 rows at least
        // The layout's height for the view, notationRowHeight, is the height of one row.
        lineHeight = activity.getResources().getDimensionPixelSize(R.dimen.notationRowHeight);
        layoutParams.height = lineHeight * numRows;
        notationWebView.setLayoutParams(layoutParams);

// and highlight untuned notes
        ArrayList<VNote> vNotes = song.getVNotesArr();
        VNote vNote;
        int count = 0;
        while (count < vNotes.size()) {
            vNote = vNotes.get(count);
            boolean tuned = TunerMeter.
                    isCentsOnTune(vNote.getCaptureNoteDetails().getCents(),
                            vNote.getMidiInfo());
            if (!tuned) {
                // The index is 0-based, in the same order as getVNotesArr.
                notationWebView.loadUrl("javascript:setNoteUntuned(\"" + count + "\")");
            }
            count++;
        }
    }

// Escapes text for use inside a double-quoted JavaScript string literal of a javascript: URL
    private static String escapeJsString(String text) {
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '"' || c == '\'' || c == '%' || c == '<' || c == '>'
                    || c < 0x20 || c == 0x7F || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    void highlightNote(int songNoteNo) {
// Notes will be counted from 1..n in the song
// javascript function will count it as 0..n
        songNoteNo--;
        if (webView != null) {
            webView.loadUrl("javascript:highlightNote(" + songNoteNo + ")");
        }
    }

    WebView getView() {
        return webView;
    }

    int getLineHeight() {
        return lineHeight;
    }

    public void init() {

    }

// inner class to handle NotationHelper events
    private class WebAppInterface {
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void showToast(int vnoteNumber) {
            try {
                Log.i(TAG, "User clicked note: " + vnoteNumber);
                activity.updateMeter(vnoteNumber);
            } catch (Exception e) {
                activity.logError(TAG, new ViolinException("Exception while printing notation", e), "WebAppInterface::showToast");
            }
        }
    }
}
