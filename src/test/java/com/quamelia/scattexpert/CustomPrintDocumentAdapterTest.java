/*
 * Checks CustomPrintDocumentAdapter's early exits without any Qt answer. Each test builds
 * adapters, drives onLayout or onWrite directly with recording callbacks, and compares the ordered
 * outcomes those callbacks appended to the shared results list. JUnit makes a new instance for
 * each test method, so results starts empty in every test.
 */
package com.quamelia.scattexpert;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomPrintDocumentAdapterTest {

    /**
     * Both callbacks append here, so one assertion proves which outcomes arrived and in what
     * order.
     */
    private final List<String> results = new ArrayList<>();

    private final PrintDocumentAdapter.LayoutResultCallback layoutCallback = new PrintDocumentAdapter.LayoutResultCallback() {
        @Override
        public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
            results.add("layout finished");
        }

        @Override
        public void onLayoutFailed(CharSequence error) {
            results.add("layout failed");
        }

        @Override
        public void onLayoutCancelled() {
            results.add("layout cancelled");
        }
    };

    private final PrintDocumentAdapter.WriteResultCallback writeCallback = new PrintDocumentAdapter.WriteResultCallback() {
        @Override
        public void onWriteFinished(PageRange[] pages) {
            results.add("write finished");
        }

        @Override
        public void onWriteFailed(CharSequence error) {
            results.add("write failed");
        }

        @Override
        public void onWriteCancelled() {
            results.add("write cancelled");
        }
    };

    private static CustomPrintDocumentAdapter adapter(String type) {
        // Every call builds a new adapter, so no layout from an earlier call can carry over;
        // writeIsCancelledOrFailsBeforeAnyLayout depends on that.
        return new CustomPrintDocumentAdapter(RuntimeEnvironment.getApplication(), type, new HashMap());
    }

    /**
     * The signal is cancelled before the adapter ever sees it, so any cancellation check the
     * adapter makes on entry takes effect at once.
     */
    private static CancellationSignal cancelled() {
        CancellationSignal signal = new CancellationSignal();
        signal.cancel();
        return signal;
    }

    @Test
    public void layoutIsCancelledOrFailsForAnUnknownType() {
        // The layout reports cancelled even though both attributes are null, so the adapter stops
        // on cancellation before it reads them.
        adapter("printTarget").onLayout(null, null, cancelled(), layoutCallback, new Bundle());
        PrintAttributes a4 = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        // The signal is live and the A4 attributes are complete, but printSomething is a type the
        // adapter does not know, so the layout fails instead of being cancelled.
        adapter("printSomething").onLayout(a4, a4, new CancellationSignal(), layoutCallback, new Bundle());
        assertEquals(List.of("layout cancelled", "layout failed"), results);
    }

    @Test
    public void writeIsCancelledOrFailsBeforeAnyLayout() {
        // A cancelled write is reported as cancelled even though no layout has run.
        adapter("printTarget").onWrite(new PageRange[]{PageRange.ALL_PAGES}, null, cancelled(), writeCallback);
        // With a live signal, the same write on a fresh adapter fails because no layout has
        // happened first.
        adapter("printTarget").onWrite(new PageRange[]{PageRange.ALL_PAGES}, null, new CancellationSignal(), writeCallback);
        assertEquals(List.of("write cancelled", "write failed"), results);
    }
}
