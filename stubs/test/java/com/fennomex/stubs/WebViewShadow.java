// Stands in for the WebView's renderer, which Robolectric lacks: the view takes new layout params, measures and lays
// out as a view of its layout size would, and measured without limits it keeps the size the page has on screen. It
// draws nothing: drawing the page is the renderer's part.
package com.fennomex.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class WebViewShadow extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void setLayoutParams(ViewGroup.LayoutParams params) {
        reflector(ViewReflector.class, webView).setLayoutParams(params);
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        reflector(ViewReflector.class, webView).setMeasuredDimension(View.getDefaultSize(webView.getWidth(), widthMeasureSpec),
                View.getDefaultSize(webView.getHeight(), heightMeasureSpec));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        void setLayoutParams(ViewGroup.LayoutParams params);

        void setMeasuredDimension(int measuredWidth, int measuredHeight);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
