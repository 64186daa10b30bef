// Stand-in for the platform's native PDF engine (pdfium) behind android.graphics.pdf.PdfRenderer, which does not
// load on the JVM: see README. A Robolectric shadow (src/test/resources/robolectric.properties).
package pdfium;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an uncompressed PDF's page tree (pages in order, with their MediaBox, inherited or their own) and draws
 * each page's filled rectangles (the rg, g, re and f operators); other content is not drawn.
 */
@Implements(value = PdfProcessor.class, isInAndroidSdk = false)
public class ShadowPdfProcessor {
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private final List<float[]> boxes = new ArrayList<>();
    private final List<String> contents = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
    }

    /**
     * The params are ignored in this stub, so no password is applied to the file, unlike the
     * platform's engine, which uses the one they carry.
     */
    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> objects = new HashMap<>();
        // Objects packed in compressed object streams are not found here, though pdfium reads
        // them.
        for (Matcher m = OBJECT.matcher(pdf); m.find(); ) {
            objects.put(m.group(1), m.group(2));
        }
        Matcher root = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R").matcher(pdf);
        if (!pdf.startsWith("%PDF-") || !root.find()) {
            throw new IOException("file not in PDF format or corrupted");
        }
        addPages(objects, ref(objects.get(root.group(1)), "/Pages"), null);
    }

    private void addPages(Map<String, String> objects, String id, float[] box) {
        String node = objects.getOrDefault(id, "");
        Matcher mediaBox = Pattern.compile("/MediaBox\\s*\\[([^\\]]*)\\]").matcher(node);
        if (mediaBox.find()) {
            String[] n = mediaBox.group(1).trim().split("\\s+");
            box = new float[]{Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]), Float.parseFloat(n[3])};
        }
        Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(node);
        if (kids.find()) {
            for (Matcher kid = REF.matcher(kids.group(1)); kid.find(); ) {
                addPages(objects, kid.group(1), box);
            }
        } else {
            boxes.add(box == null ? new float[]{0, 0, 612, 792} : box);
            // A /Contents array, or a filtered stream such as a Flate one, leaves the page empty
            // here, where pdfium joins the array and decodes the filter.
            Matcher stream = Pattern.compile("stream\\r?\\n(.*)endstream", Pattern.DOTALL)
                    .matcher(objects.getOrDefault(ref(node, "/Contents"), ""));
            contents.add(stream.find() && !stream.group().contains("/Filter") ? stream.group(1) : "");
        }
    }

    private static String ref(String dictionary, String key) {
        Matcher m = Pattern.compile(key + "\\s+(\\d+)\\s+\\d+\\s+R").matcher(dictionary == null ? "" : dictionary);
        return m.find() ? m.group(1) : "";
    }

    @Implementation
    protected int getNumPages() {
        return boxes.size();
    }

    @Implementation
    protected int getPageWidth(int index) {
        return Math.round(boxes.get(index)[2] - boxes.get(index)[0]);
    }

    @Implementation
    protected int getPageHeight(int index) {
        return Math.round(boxes.get(index)[3] - boxes.get(index)[1]);
    }

    @Implementation
    protected void retainPage(int index) {
    }

    @Implementation
    protected void releasePage(int index) {
    }

    @Implementation
    protected void ensurePdfDestroyed() {
    }

    /** Without a transform the page fills the bitmap, as the platform renders it. */
    @Implementation
    protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forms) {
        float[] box = boxes.get(index);
        Matrix toBitmap = new Matrix();
        toBitmap.setTranslate(-box[0], -box[3]);
        toBitmap.postScale(1, -1);
        if (transform == null) {
            toBitmap.postScale(bitmap.getWidth() / (box[2] - box[0]), bitmap.getHeight() / (box[3] - box[1]));
        } else {
            toBitmap.postConcat(transform);
        }
        Canvas canvas = new Canvas(bitmap);
        if (clip != null) {
            canvas.clipRect(clip);
        }
        canvas.concat(toBitmap);
        Paint fill = new Paint();
        Path path = new Path();
        Deque<Float> operands = new ArrayDeque<>();
        for (String token : contents.get(index).split("\\s+")) {
            if (token.matches("-?[0-9.]+")) {
                operands.push(Float.parseFloat(token));
                continue;
            }
            float[] o = new float[operands.size()];
            for (int i = o.length - 1; i >= 0; i--) {
                o[i] = operands.pop();
            }
            if (token.equals("rg") && o.length == 3) {
                fill.setColor(Color.rgb(o[0], o[1], o[2]));
            } else if (token.equals("g") && o.length == 1) {
                fill.setColor(Color.rgb(o[0], o[0], o[0]));
            } else if (token.equals("re") && o.length == 4) {
                path.addRect(o[0], o[1], o[0] + o[2], o[1] + o[3], Path.Direction.CW);
            } else if (token.equals("f") || token.equals("F") || token.equals("f*")) {
                canvas.drawPath(path, fill);
                path.reset();
            } else if (token.equals("n")) {
                path.reset();
            }
        }
    }
}
