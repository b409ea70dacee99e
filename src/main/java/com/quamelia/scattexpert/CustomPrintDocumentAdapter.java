/*
 * Bridges the Android print framework to PDF rendering done on the Qt side. onLayout sends the
 * printer's page geometry to a synchronous MainActivity call that writes a PDF and returns its
 * path and page count, and onWrite later streams that file into the print destination. The path is
 * the only state the two callbacks share, so onWrite depends on a prior successful onLayout. The
 * type given to the constructor picks which Qt command renders the document.
 */
package com.quamelia.scattexpert;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class CustomPrintDocumentAdapter extends PrintDocumentAdapter {

    /**
     * Selects the Qt render command; only "printTarget" and "printCurrentPractice" are handled,
     * and any other value makes every layout fail.
     */
    private final String type;
    private final Map params;
    private static String TAG = "Printing";

    private Context mContext;

    /**
     * Set by each successful onLayout and read by onWrite; it stays null until the first layout
     * succeeds.
     */
    private String mPdfPath;

    public CustomPrintDocumentAdapter(Context context, String type, Map params) {
        mContext = context;
        this.type = type;
        this.params = params;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle metadata) {

        // Checked before the synchronous render call, whose result would be discarded anyway once
        // the job is cancelled.
        if (cancellationSignal.isCanceled()) {
            Log.d(TAG, "onLayout::cancel1");
            callback.onLayoutCancelled();
            return;
        }

        Log.d(TAG, String.format("onLayout1 oldAttributes=%s, newAttributes=%s, metadata=%s",
                                 oldAttributes.toString(), newAttributes.toString(),
                                 metadata.toString()));

        Map params = new HashMap();
        // Only one DPI value is sent, the larger of the two axes; for 300 x 600 dpi the renderer
        // receives 600.
        params.put("resolution", Math.max(newAttributes.getResolution().getHorizontalDpi(), newAttributes.getResolution().getVerticalDpi()));
        // Media size and margins stay in mils (thousandths of an inch), as PrintAttributes reports
        // them.
        params.put("mediaWidthMils", newAttributes.getMediaSize().getWidthMils());
        params.put("mediaHeightMils", newAttributes.getMediaSize().getHeightMils());
        params.put("minMarginLeftMils", newAttributes.getMinMargins().getLeftMils());
        params.put("minMarginTopMils", newAttributes.getMinMargins().getTopMils());
        params.put("minMarginRightMils", newAttributes.getMinMargins().getRightMils());
        params.put("minMarginBottomMils", newAttributes.getMinMargins().getBottomMils());

        Map writePdfResult;

        switch (type) {
            case "printTarget":
                writePdfResult = MainActivity.callToQtSync("printTarget.writePdf", params);
                break;
            case "printCurrentPractice":
                writePdfResult = MainActivity.callToQtSync("printCurrentPractice.writePdf", params);
                break;
            default:
                Log.d(TAG, String.format("unknown command %s", this.type));
                callback.onLayoutFailed(null);
                return;
        }

        // The reply must carry "path" and an Integer "pageCount"; a missing key or another type
        // throws here instead of reporting a layout failure.
        mPdfPath = writePdfResult.get("path").toString();
        int count = ((Integer)writePdfResult.get("pageCount")).intValue();

        Log.d(TAG, String.format("onLayout2 %s", mPdfPath));

        PrintDocumentInfo info = new PrintDocumentInfo.Builder(mPdfPath)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(count)
                .build();

        Log.d(TAG, "onLayout3");

        // Passing true marks the content as changed, so the framework requests a fresh onWrite
        // after this layout.
        callback.onLayoutFinished(info, true);

        Log.d(TAG, "onLayout4");
    }

    @Override
    public void onWrite(final PageRange[] pages,
                        final ParcelFileDescriptor destination,
                        final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback) {

        if (cancellationSignal.isCanceled()) {
            Log.d(TAG, "onWrite::cancel1");
            callback.onWriteCancelled();
            return;
        }

        Log.d(TAG, "onWrite1");

        boolean writingFinished = false;

        InputStream input = null;
        OutputStream output = null;

        try {
            // If no layout has succeeded, mPdfPath is null, the File constructor throws, and the
            // catch below reports a write failure.
            File f = new File(mPdfPath);
            input = new FileInputStream(f);

            output = new FileOutputStream(destination.getFileDescriptor());

            byte[] buf = new byte[16384];
            int bytesRead;

            Log.d(TAG, "onWrite::beforeWrite");

            // The whole PDF is copied whatever pages were requested; the loop ends at end of file
            // or when cancellation is seen between 16 KB chunks.
            while ((bytesRead = input.read(buf)) >= 0 && !cancellationSignal.isCanceled()) {
                output.write(buf, 0, bytesRead);
            }

            Log.d(TAG, "onWrite::afterWrite");

            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                Log.d(TAG, "onWrite::canceled");
            } else {
                Log.d(TAG, "onWrite::finished");
                writingFinished = true;
            }
        } catch (final Exception e) {
            Log.d(TAG, "onWrite::failed");
            callback.onWriteFailed(e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                // Either stream may be unopened if opening failed
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Success is reported only after both streams are closed, so the destination is complete
        // when the framework reads it; ALL_PAGES matches copying the entire file.
        if (writingFinished) {
            callback.onWriteFinished(new PageRange[]{ PageRange.ALL_PAGES });
        }
    }

    @Override
    public void onFinish() {
        Log.d(TAG, "onFinish");
    }
}
