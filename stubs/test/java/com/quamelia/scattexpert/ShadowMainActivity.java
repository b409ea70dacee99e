// Stand-in for Qt's side of the bridge (Qt's runtime and the C++ code behind MainActivity's
// natives), which can't be had here: a Robolectric shadow that keeps each call Java makes to Qt
// and answers the sync calls Qt answers.
package com.quamelia.scattexpert;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {

    /** A call that Java made to Qt, with the args as Qt received them. */
    public record Call(String command, Map args) {
        @Override
        public String toString() {
            return command + " " + args;
        }
    }

    public static final List<Call> calls = new ArrayList<>();

    @Implementation
    protected static void jniCallFromJava(String command, Map args) {
        calls.add(new Call(command, new HashMap<>(args)));
    }

    @Implementation
    protected static Map jniCallFromJavaSync(String command, Map args) {
        calls.add(new Call(command, new HashMap<>(args)));
        switch (command) {
            case "printTarget.writePdf":
            case "printCurrentPractice.writePdf":
                return writePdf(command, args);
            default:
                return null;
        }
    }

    @Implementation
    protected static boolean checkFileExists(String filePath) {
        return new File(filePath).exists();
    }

    /** Writes a one-page PDF of the page size given in mils, as Qt does, and returns {path, pageCount}. */
    private static Map writePdf(String command, Map args) {
        int width = (int) args.get("mediaWidthMils") * 72 / 1000;
        int height = (int) args.get("mediaHeightMils") * 72 / 1000;
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefStart = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 4 /Root 1 0 R >>\nstartxref\n").append(xrefStart).append("\n%%EOF\n");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), command + ".pdf");
        try {
            Files.write(file.toPath(), pdf.toString().getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            return null;
        }
        Map result = new HashMap<String, Object>();
        result.put("path", file.getPath());
        result.put("pageCount", 1);
        return result;
    }
}
