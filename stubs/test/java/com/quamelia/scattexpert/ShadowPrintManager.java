// Stand-in for Android's print service, which Robolectric lacks: a shadow of PrintManager whose
// print() runs the one job as the print spooler does and writes it to a file, the printer's output.
package com.quamelia.scattexpert;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(PrintManager.class)
public class ShadowPrintManager {

    public static String jobName;
    public static File output;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        jobName = printJobName;
        output = new File(RuntimeEnvironment.getApplication().getCacheDir(), printJobName + ".pdf");
        // Null attributes get fixed A4 at 300 dpi with no margins, whereas Android takes the page
        // setup from the printer and the user's choices.
        PrintAttributes layout = attributes != null ? attributes : new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("default", "300 dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        adapter.onStart();
        // Android's spooler runs layout and write later, asynchronously; here onStart, onLayout,
        // onWrite and onFinish all run before print returns, and an empty write callback ignores
        // failure. Android's print returns a PrintJob; this one returns null.
        adapter.onLayout(layout, layout, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(output,
                        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                                | ParcelFileDescriptor.MODE_TRUNCATE)) {
                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {});
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }, new Bundle());
        adapter.onFinish();
        return null;
    }
}
