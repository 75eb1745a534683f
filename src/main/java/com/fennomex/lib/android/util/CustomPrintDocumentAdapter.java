/*
 * Lays out and renders a song as a printable PDF. Page 0 holds the title, the capture config and
 * the chart image, and pages 1..N hold vertical slices of the notation view. onLayout measures the
 * page from the printer attributes and, when the song has notes, renders the notation view into
 * one tall bitmap and counts its slices. onWrite, which needs the attributes and page count stored
 * by onLayout, draws each requested page through drawPage. scaleRatio is shared state:
 * initScaleRatio sets it just before drawBitmap uses it on the same page.
 */
package com.fennomex.lib.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fennomex.lib.android.R;
import com.fennomex.vengine.datatype.ViolinException;

import java.io.FileOutputStream;
import java.util.Map;

public class CustomPrintDocumentAdapter extends PrintDocumentAdapter {

    private Context context;
    private PrintedPdfDocument printedPdfDocument;
    private PrintAttributes printAttributes;
    private int pageCount;
    private int mRenderPageWidth;
    private int mRenderPageHeight;
    private CustomPrintView customPrintView;
    private View webView;
    private String musicalNotesNotDetectedMsg;

    /**
     * Starting margins in page pixels; onLayout only ever raises them to the printer minimum, and
     * because each comparison is against the current field, a margin raised by one layout stays
     * raised for later ones.
     */
    private int marginLeft = 50, marginRight = 50, marginTop = 50, marginBottom = 50;
    private double scaleRatio = 1;
    /**
     * pdfPageHeight is the notation slice height, a whole multiple of lineHeight; pdfPageCount is
     * the number of slices.
     */
    private int lineHeight = 0, pdfPageCount = 0, pdfPageHeight = 0; // NotationView related print config.

    /**
     * The whole notation view rendered once in onLayout and cropped per page in getNotationBitmap.
     */
    private Bitmap bitmapForPrint; // Notation view related
    private static final int MILS_IN_INCH = 1000;
    private static final int headerTextSize = 36;
    private static final int normalTextSize = 16;

    public interface CustomPrintView{
        View getNotationView();
        int getLineHeight();
        int getSongNumNotes();
        String getTitle() throws Exception;
        JsonObject getCaptureConfig() throws Exception;
        Bitmap getChartImage();
    }

    public CustomPrintDocumentAdapter(CustomPrintView customPrintView, Context appContext, String musicalNotesMsg){
        this.customPrintView = customPrintView;
        this.context = appContext;
        musicalNotesNotDetectedMsg = musicalNotesMsg;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback metadataResultCallback, Bundle bundle) {
        try {
            cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                @Override
                public void onCancel() {
                    metadataResultCallback.onLayoutCancelled();
                }
            });

            // get right size and margins specific to printer spec!
            int dpi = 1;
            // Without a resolution dpi stays 1, so every mils-to-pixel conversion below gives
            // roughly inches instead of pixels.
            if (newAttributes.getResolution() != null) {
                dpi = Math.max(newAttributes.getResolution().getHorizontalDpi(), newAttributes.getResolution().getVerticalDpi());
            }
            // min margins specified by printer specs
            PrintAttributes.Margins minMargins = newAttributes.getMinMargins();
            if (minMargins != null) {
                // Mils are thousandths of an inch, so pixels = mils * dpi / 1000; for example 250
                // mils at 300 dpi is 75 px, which beats the default 50.
                this.marginLeft = Math.max(marginLeft, (int)(minMargins.getLeftMils() * dpi / (float) MILS_IN_INCH));
                this.marginRight = Math.max(marginRight, (int) (minMargins.getRightMils() * dpi / (float) MILS_IN_INCH));
                this.marginTop = Math.max(marginTop, (int) (minMargins.getTopMils() * dpi / (float) MILS_IN_INCH));
                this.marginBottom = Math.max(marginBottom, (int) (minMargins.getBottomMils() * dpi / (float) MILS_IN_INCH));
            }

            PrintAttributes.MediaSize mediaSizeSpec = newAttributes.getMediaSize();
            if (mediaSizeSpec != null){
                // Media size as specified by user
                mRenderPageWidth = (int) (mediaSizeSpec.getWidthMils() * dpi / (float) MILS_IN_INCH) - marginLeft - marginRight;
                // Two header text heights are also reserved, so the height passed on for notation
                // slicing is the space left below the title block. For example, 11000 mils at 300
                // dpi is 3300 px, minus 100 of margin and 72 gives 3128.
                mRenderPageHeight = (int) (mediaSizeSpec.getHeightMils() * dpi / (float) MILS_IN_INCH) - marginTop - marginBottom - 2 * headerTextSize;
            }

            // kept for the document that each onWrite writes.
            printAttributes = newAttributes;

            // One page for the title, config and chart, plus one per notation slice.
            pageCount = 1;

            // prepare notation image for writing later(onWrite)
            if (customPrintView.getSongNumNotes() > 0) {
                webView = customPrintView.getNotationView();
                lineHeight = customPrintView.getLineHeight();
                pageCount += initNotationForPrinting(mRenderPageHeight);
            }

            // done calculating pagecount,
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(customPrintView.getTitle())
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pageCount)
                    .build();

            //  return print layout result!
            metadataResultCallback.onLayoutFinished(info, true);
        }catch (Exception e){
            // Any exception from the view callbacks or the measuring ends the layout with its
            // message.
            metadataResultCallback.onLayoutFailed(e.getMessage());
        }
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor parcelFileDescriptor, CancellationSignal cancellationSignal, WriteResultCallback writeResultCallback) {
        // Report cancellation when the job is cancelled; the finally block releases the document.
        try {
            // A fresh document is built on every write from the attributes kept by onLayout, so
            // onLayout must have run first.
            printedPdfDocument = new PrintedPdfDocument(context, printAttributes);
            cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                @Override
                public void onCancel() {
                    writeResultCallback.onWriteCancelled();
                }
            });

            // Actual writing process begins here!
            for(int i = 0; i < pageCount && !cancellationSignal.isCanceled(); i++){
                // Pages outside the requested ranges are skipped, but the loop still uses their
                // index so page numbers match the layout.
                if (pageRangesContainPage(i, pageRanges)) {
                    PdfDocument.Page page = printedPdfDocument.startPage(i);
                    drawPage(i, page.getCanvas());
                    printedPdfDocument.finishPage(page);
                }
            }

            // write the pdf doc to the output file, unless the job was cancelled
            if (cancellationSignal.isCanceled())
                return;
            printedPdfDocument.writeTo(new FileOutputStream(parcelFileDescriptor.getFileDescriptor()));

        } catch (Exception e) {
            // A failed write reports the exception text and returns before onWriteFinished is
            // called.
            writeResultCallback.onWriteFailed(e.toString());
            return;
        }finally {
            // release resources.
            printedPdfDocument.close();
            printedPdfDocument = null;
        }
        // Reached only when the pages were written without cancellation; the requested ranges are
        // reported back unchanged.
        writeResultCallback.onWriteFinished(pageRanges);
    }

    /**
     * Both range ends are inclusive, and an empty array matches no page.
     */
    private boolean pageRangesContainPage(int page, PageRange[] pageRanges) {
        for (int i = 0; i < pageRanges.length; i++) {
            if ((page >= pageRanges[i].getStart()) && (page <= pageRanges[i].getEnd())) {
                return true;
            }
        }
        return false;
    }

    private void drawPage(int pageNum, Canvas canvas) throws Exception {
        // The title is drawn on every page; drawSongHeaderInfo returns 46 for size 36, so with a
        // 50 margin the cursor is at 96, then 132 after the gap.
        int yAxisPos = marginTop + drawSongHeaderInfo(customPrintView.getTitle(), canvas, marginTop, headerTextSize, true);
        yAxisPos += headerTextSize;
        Bitmap image;
        if (pageNum == 0) {
            JsonObject songConfig = customPrintView.getCaptureConfig();
            for(Map.Entry<String, JsonElement> entry: songConfig.entrySet()){
                String key = entry.getKey();
                // Each config entry is drawn on its own row and the cursor moves by 32, the
                // returned text size plus another normalTextSize, so a value that wraps into extra
                // lines can overlap the next row.
                yAxisPos += normalTextSize + printSongConfigs( key + " : ", songConfig.get(key).getAsString(), canvas, yAxisPos, normalTextSize);
            }
            yAxisPos += headerTextSize;

            image = customPrintView.getChartImage();
            // Page 0 sizes the scale from the chart image. Each notation page sizes it from the
            // first notation slice, so all slices share one scale. Without the graph there is no
            // chart image.
            if (image != null)
                initScaleRatio(image, canvas, yAxisPos);
        } else {
            image = getNotationBitmap(pageNum);
            // Notation page 1 and every later page derive the scale from slice 1, so a shorter
            // final slice is not enlarged.
            initScaleRatio(pageNum == 1 ? image : getNotationBitmap(1), canvas, yAxisPos);
        }

        if (image != null)
            yAxisPos += drawBitmap(image, canvas, yAxisPos);

        // With no notes detected, the message is centred below whatever was drawn, without a
        // separator.
        if (customPrintView.getSongNumNotes() == 0){
            yAxisPos += headerTextSize;
            drawSongHeaderInfo(musicalNotesNotDetectedMsg, canvas, yAxisPos, headerTextSize, false);
        }
    }

    /**
     * Always returns fontSize + 10, whether or not the separator is drawn. The separator sits at
     * that offset below yAxisPos.
     */
    private int drawSongHeaderInfo(String title, Canvas canvas, int yAxisPos, int fontSize, boolean drawSeperator) {
        TextPaint staticLayoutPaint = new TextPaint();
        staticLayoutPaint.setTextSize(fontSize);
        staticLayoutPaint.setFakeBoldText(true);
        staticLayoutPaint.setColor(context.getResources().getColor(R.color.colorPrimaryDark));

        // The box is inset by marginLeft on both sides, and the text is centred inside it.
        Rect textBounds = new Rect(marginLeft, yAxisPos, canvas.getWidth() - marginLeft, yAxisPos+fontSize);
        StaticLayout sl = new StaticLayout(title, staticLayoutPaint, textBounds.width(), Layout.Alignment.ALIGN_CENTER, 1f, 1f, false);
        canvas.save();
        canvas.translate(textBounds.left, textBounds.top);
        sl.draw(canvas);
        canvas.restore();

        int fontOffset = fontSize+10;
        if (drawSeperator) {
            yAxisPos += fontOffset;
            canvas.drawLine(0, yAxisPos, canvas.getWidth(), yAxisPos, new Paint());
        }
        return fontOffset;
    }

    /**
     * The name is right-aligned in the left 30% of the page and the value left-aligned after it,
     * with 5 px either side of the split; at width 600 the split is 180, the name box 50..175 and
     * the value box 185..550 with a 50 margin. Only the text size is returned, not the wrapped
     * height.
     */
    private int printSongConfigs(String configName, String configValue, Canvas canvas, int yAxisPos, int requiredTextSize) {
        TextPaint staticLayoutPaint = new TextPaint();
        staticLayoutPaint.setTextSize(requiredTextSize);
        staticLayoutPaint.setColor(context.getResources().getColor(R.color.mediumblue));

        int xAxisTreshold = Double.valueOf(canvas.getWidth() * 0.3).intValue();
        Rect textBounds = new Rect(marginLeft, yAxisPos, xAxisTreshold - 5, yAxisPos+requiredTextSize);
        StaticLayout sl = new StaticLayout(configName, staticLayoutPaint, textBounds.width(), Layout.Alignment.ALIGN_OPPOSITE, 1f, 1f, false);
        canvas.save();
        canvas.translate(textBounds.left, textBounds.top);
        sl.draw(canvas);
        canvas.restore();

        textBounds = new Rect(xAxisTreshold + 5, yAxisPos, canvas.getWidth() - marginRight, yAxisPos+requiredTextSize);
        sl = new StaticLayout(configValue, staticLayoutPaint, textBounds.width(), Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
        canvas.save();
        canvas.translate(textBounds.left, textBounds.top);
        sl.draw(canvas);
        canvas.restore();

        return requiredTextSize;
    }

    /**
     * scaleRatio is a divisor of at least 1, so it only shrinks and never enlarges. If the image
     * fits both ways, it is 1. For example, width 1000 against maxX 500 gives 2, height 1.5 gives
     * 1.5, and the ratio is 2.
     */
    private void initScaleRatio(Bitmap bitmap, Canvas canvas, int yAxisPos) {
        int maxX = canvas.getWidth() - (marginLeft + marginRight);
        int maxY = canvas.getHeight() - (yAxisPos + marginBottom);
        int scaledWidth = bitmap.getScaledWidth(canvas);
        double scaleX = 1, scaleY = 1;
        if (scaledWidth > maxX) {
            scaleX = Double.valueOf((double)scaledWidth / maxX);
        }

        int scaledHeight = bitmap.getScaledHeight(canvas);
        if (scaledHeight > maxY) {
            scaleY = Double.valueOf((double)scaledHeight / maxY);
        }
        // The larger divisor wins so the image fits in both directions while keeping its aspect
        // ratio.
        scaleRatio = Math.max(scaleX, scaleY);
    }

    private int drawBitmap(Bitmap bitmap, Canvas canvas, int yAxisPos) {
        int notesWidth = bitmap.getScaledWidth(canvas);
        int notesHeight = bitmap.getScaledHeight(canvas);
        // Width and height are divided by the same ratio; a 1000x400 image at ratio 2 is drawn
        // 500x200 from the left margin, and 200 is returned for the cursor.
        int scaledHeight = Double.valueOf(notesHeight/scaleRatio).intValue();
        Paint notesPaint = new Paint();
        canvas.drawBitmap(bitmap, null, new Rect(marginLeft, yAxisPos, marginLeft + Double.valueOf(notesWidth/scaleRatio).intValue(), yAxisPos + scaledHeight), notesPaint);
        return scaledHeight;
    }

    private int initNotationForPrinting(int pageHeight) {

        // Lay out the notation view at its full unconstrained size.
        webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));

        webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
        webView.setDrawingCacheEnabled(true);
        webView.buildDrawingCache();

        // A layout can run again when the printer settings change, so the previous bitmap is
        // recycled before a new one is made.
        if (bitmapForPrint != null) {
            bitmapForPrint.recycle();
            bitmapForPrint = null;
        }

        bitmapForPrint =  Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas bigcanvas = new Canvas(bitmapForPrint);
        Paint paint = new Paint();
        int iHeight = bitmapForPrint.getHeight();
        bigcanvas.drawBitmap(bitmapForPrint, 0, iHeight, paint);
        // draw the view on the big bitmap.
        webView.draw(bigcanvas);

        webView.setDrawingCacheEnabled(false);

        //set actual page count accordingly.
        setPdfPageCount(pageHeight);
        return pdfPageCount;
    }

    /**
     * The slice height is rounded down to a whole number of notation lines so no line is cut
     * between pages; lineHeight must be nonzero. For example, height 1000 with lines of 90 gives
     * 990, and a 2500 px view then needs ceil(2500/990) = 3 slices.
     */
    private void setPdfPageCount(int pageHeight){
        // update system configs
        // align pdfPageHeight with lineHeight of notes in docview
        pageHeight = (pageHeight/ lineHeight) * lineHeight;
        pdfPageCount = Double.valueOf(Math.ceil((double)webView.getMeasuredHeight()/pageHeight)).intValue();
        pdfPageHeight = pageHeight;     // set pdfPageHeight
    }

    private Bitmap getNotationBitmap(int page) throws ViolinException {
        if (page > pdfPageCount) {
            throw new ViolinException("Invalid page count for Notation");
        }

        // crop the required portion and send it back.
        int start = (page - 1) * pdfPageHeight;
        int end = pdfPageHeight;
        //check out of bound situation
        if (start + end >= webView.getMeasuredHeight()) {
            end = webView.getMeasuredHeight() - start;
        }
        return Bitmap.createBitmap(bitmapForPrint, 0, start, webView.getMeasuredWidth(), end);
    }
}
