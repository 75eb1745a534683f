// Stands in for Android's PDF writer (PdfDocument), whose drawing is native: each page is a canvas of the page's size
// that records what is drawn on it, and writeTo writes, instead of PDF, each page's text lines and then its images,
// each page after a form feed.
package com.fennomex.stubs;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@Implements(PdfDocument.class)
public class PdfDocumentShadow {
    @RealObject
    private PdfDocument document;
    private final List<Canvas> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Canvas canvas = new Canvas() {
            // Without a bitmap the recording canvas has no clip, and text layouts would draw nothing.
            @Override
            public boolean getClipBounds(Rect bounds) {
                bounds.set(0, 0, getWidth(), getHeight());
                return true;
            }
        };
        ShadowCanvas shadow = Shadow.extract(canvas);
        shadow.setWidth(info.getPageWidth());
        shadow.setHeight(info.getPageHeight());
        pages.add(canvas);
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class, from(Canvas.class, canvas),
                from(PdfDocument.PageInfo.class, info));
        ReflectionHelpers.setField(document, "mCurrentPage", page);
        return page;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        for (Canvas page : pages) {
            ShadowCanvas canvas = Shadow.extract(page);
            StringBuilder text = new StringBuilder("\f");
            for (int i = 0; i < canvas.getTextHistoryCount(); i++)
                text.append(canvas.getDrawnTextEvent(i).text).append('\n');
            out.write(text.append(canvas.getDescription()).toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
