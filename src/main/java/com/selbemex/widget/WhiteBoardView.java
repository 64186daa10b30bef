/*
 * A drawing surface that keeps local strokes (drawn by touch) and remote strokes (built from
 * WhiteboardPayload) in one ordered list. Every change clears the offscreen cacheBitmap and
 * redraws all strokes into it, and onDraw copies that bitmap to the screen. A finished local
 * stroke is sent out as a payload through DataCallBack, which later supplies the stroke's cmdid.
 * Undo, erasing and the clear methods report removed strokes through onDelete. Incoming payloads
 * are scaled by this view's width over the sender's width.
 */
package com.selbemex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selbemex.R;
import com.selbemex.callbacks.VCCallback;
import com.selbemex.entities.Point;
import com.selbemex.entities.Strokes;
import com.selbemex.entities.WhiteboardPayload;
import com.selbemex.utils.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WhiteBoardView extends View {

    private final String TAG = WhiteBoardView.class.getSimpleName();

    /**
     * Strokes are drawn in list order, so later entries appear on top.
     */
    private List<Strokes> strokesList;
    private BitmapCallBack bitmapCallBack;
    private DataCallBack dataCallBack;
    private View.OnClickListener clickListener;
    private ActionListener actionListener;
    private Path currentPath;
    private Strokes currentStrokes;
    /**
     * Shared by touch handling and updateByPaload, which is why payloads are deferred while
     * isDrawing is set.
     */
    private float preX, preY;
    private float downX, downY;
    private int paintColor;
    private float paintWidth;
    private boolean touchabled;
    /**
     * True from ACTION_DOWN until ACTION_UP.
     */
    private boolean isDrawing;

    private int PEN = 1;        //画笔模式
    private int ERASER = 2;     //橡皮擦模式
    private int MODE = PEN;       //当前操作模式
    private int view_width = 0;
    private int view_height = 0;

    private Paint paint = null;
    private Paint remotePaint = null;
    private Paint bmpPaint = null;
    private Bitmap cacheBitmap = null;
    private Canvas cacheCanvas = null;

    /**
     * The eraser hit box in pixels: a stroke point counts as hit when it lies within this distance
     * on both axes.
     */
    private float accuracy = 50;

    /**
     * The down point plus each move point at least 5 px from the last kept one; this becomes the
     * outgoing payload and is cleared on up.
     */
    private List<Point> points = new ArrayList<>();

    public WhiteBoardView(Context context, int view_width, int view_height, int paintColor, float paintWidth) {
        super(context);
        init(view_width, view_height, paintColor, paintWidth);
    }

    public WhiteBoardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int view_width = metrics.widthPixels;
        int view_height = metrics.heightPixels;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.whiteboard);
        // Without the attributes, the size defaults to the screen's pixel dimensions.
        view_width = typedArray.getLayoutDimension(R.styleable.whiteboard_view_width, view_width);
        view_height = typedArray.getLayoutDimension(R.styleable.whiteboard_view_height, view_height);
        int paintColor = typedArray.getColor(R.styleable.whiteboard_pen_color, Color.BLACK);
        float paintWidth = typedArray.getFloat(R.styleable.whiteboard_pen_width, 10);
        init(view_width, view_height, paintColor, paintWidth);
    }

    public void init(int view_width, int view_height, int paintColor, float paintWidth) {
        this.view_width = view_width;
        this.view_height = view_height;
        this.paintWidth = paintWidth;
        this.paintColor = paintColor;
        touchabled = true;

        // The cache bitmap has the fixed size given here and does not follow later view size
        // changes.
        cacheBitmap = Bitmap.createBitmap(this.view_width, this.view_height, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas();
        cacheCanvas.setBitmap(cacheBitmap);
        strokesList = new ArrayList<>();

        bmpPaint = new Paint();
        paint = new Paint(Paint.DITHER_FLAG);
        paint.setColor(paintColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(paintWidth);
        paint.setAntiAlias(true);
        paint.setDither(true);

        remotePaint = new Paint(Paint.DITHER_FLAG);
        remotePaint.setStyle(Paint.Style.STROKE);
        remotePaint.setStrokeJoin(Paint.Join.ROUND);
        remotePaint.setStrokeCap(Paint.Cap.ROUND);
        remotePaint.setAntiAlias(true);
        remotePaint.setDither(true);
    }

    /**
     * Strokes are added in the map's iteration order, which sets their stacking order.
     */
    public void initByPayloads(Map<Integer, WhiteboardPayload> payloads) {
        for (Integer cmdid : payloads.keySet()) {
            updateByPaload(cmdid, payloads.get(cmdid));
        }
    }

    public void setTouchabled(boolean touchabled) {
        this.touchabled = touchabled;
    }

    public void setPen() {
        MODE = PEN;
    }

    /**
     * Also returns to pen mode and restores the stored width, because drawStrokes leaves the paint
     * set to the last stroke's width and color.
     */
    public void setPenColor(int color) {
        MODE = PEN;
        paint.setXfermode(null);
        paint.setStrokeWidth(this.paintWidth);
        paint.setColor(color);
        this.paintColor = color;
    }

    public void setPenWidth(float width) {
        MODE = PEN;
        paint.setXfermode(null);
        paint.setStrokeWidth(width);
        paint.setColor(this.paintColor);
        this.paintWidth = width;
    }

    public void setPathEraser() {
        MODE = ERASER;
    }

    public void setEraserAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Removes only the most recent local stroke, skipping remote ones, and redraws.
     */
    public void fallback() {
        if (strokesList.isEmpty()) {
            return;
        }
        for (int i = strokesList.size() - 1; i >= 0; i--) {
            Strokes strokes = strokesList.get(i);
            if (strokes.isLocal()) {
                if (dataCallBack != null) {
                    dataCallBack.onDelete(strokes.getCmdid());
                }
                strokesList.remove(i);
                drawStrokes();
                break;
            }
        }
    }

    /**
     * Drops every stroke without calling onDelete.
     */
    public void clear() {
        strokesList.clear();
        cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        cacheBitmap.eraseColor(Color.TRANSPARENT);
        invalidate();
        if (bitmapCallBack != null) {
            bitmapCallBack.onBitmap(BitmapUtil.createBitmapFromView(this));
        }
    }

    /**
     * Writes the whole view, including its background, as a lossless PNG.
     */
    public void save(String path) throws IOException {
        File file = new File(path);
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        getViewBitmap().compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        fileOutputStream.flush();
        fileOutputStream.close();
    }

    public void clearLocal() {
        if (strokesList.isEmpty()) {
            return;
        }
        Iterator<Strokes> iterator = strokesList.iterator();
        while (iterator.hasNext()) {
            Strokes strokes = iterator.next();
            if (strokes.isLocal()) {
                if (dataCallBack != null) {
                    dataCallBack.onDelete(strokes.getCmdid());
                }
                iterator.remove();
            }
        }
        drawStrokes();
    }

    public void clearPayload() {
        if (strokesList.isEmpty()) {
            return;
        }
        Iterator<Strokes> iterator = strokesList.iterator();
        while (iterator.hasNext()) {
            Strokes strokes = iterator.next();
            if (!strokes.isLocal()) {
                if (dataCallBack != null) {
                    dataCallBack.onDelete(strokes.getCmdid());
                }
                iterator.remove();
            }
        }
        drawStrokes();
    }

    /**
     * Unlike the other removal methods, this one does not call onDelete.
     */
    public void deleteByCmdid(int cmdid) {
        if (strokesList.isEmpty()) {
            return;
        }
        Iterator<Strokes> iterator = strokesList.iterator();
        while (iterator.hasNext()) {
            Strokes strokes = iterator.next();
            if (strokes.getCmdid() == cmdid) {
                iterator.remove();
            }
        }
        drawStrokes();
    }

    public void updateByPaload(int cmdid, WhiteboardPayload payload) {
        Log.d(TAG, "updateByPaload begin cmdid:" + cmdid);
        // While the user is drawing, the payload is retried every 500 ms until the finger lifts,
        // so it cannot overwrite preX/preY mid-stroke.
        if (isDrawing) {
            this.postDelayed(() -> {
                updateByPaload(cmdid, payload);
            }, 500);
        } else {
            // For example, a view width of 1080 and a payload width of 540 give 2, so (100,50)
            // becomes (200,100). The same factor is used for both axes.
            float multiple = view_width * 1f / payload.getWidth();
            List<Point> points = payload.getArray();
            Strokes strokes = new Strokes(false, new ArrayList<>(), Color.parseColor(payload.getPenColor()), payload.getPenWidth() * multiple);
            Path path = new Path();
            // The first point only starts the path; later points are recorded, but only those at
            // least 5 px from the last drawn one extend the curve.
            for (int i = 0; i < points.size(); i++) {
                float x = points.get(i).getX() * multiple;
                float y = points.get(i).getY() * multiple;
                if (i == 0) {
                    path.moveTo(x, y);
                    preX = x;
                    preY = y;
                } else {
                    float dx = Math.abs(x - preX);
                    float dy = Math.abs(y - preY);
                    strokes.getPoints().add(new Point(x, y));
                    if (dx >= 5 || dy >= 5) {
                        // The previous point serves as the control point and the curve ends at the
                        // midpoint, which smooths the joints. The path stops at the last midpoint
                        // rather than the final point.
                        path.quadTo(preX, preY, (x + preX) / 2, (y + preY) / 2);
                        preX = x;
                        preY = y;
                    }
                }
            }
            strokes.setPath(path);
            strokes.setCmdid(cmdid);
            strokesList.add(strokes);
            drawStrokes();
            Log.d(TAG, "updateByPaload end cmdid:" + cmdid);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchabled) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();
        // The color is reset because drawStrokes leaves the paint set to the last local stroke's
        // color.
        paint.setColor(this.paintColor);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;
                if (actionListener != null) {
                    actionListener.onActionDown();
                }

                // Eraser mode creates no stroke; moves are only hit-tested.
                if (MODE == PEN) {
                    currentStrokes = new Strokes(true, new ArrayList<>(), this.paintColor, this.paintWidth);
                    currentPath = new Path();
                    currentPath.moveTo(x, y);
                }
                downX = x;
                downY = y;
                preX = x;
                preY = y;
                addPoint(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - preX);
                float dy = Math.abs(y - preY);
                if (MODE == ERASER) {
                    handlePath(x, y);
                } else {
                    // Every move point is kept for eraser hit-testing, even those too close to
                    // extend the path.
                    currentStrokes.getPoints().add(new Point(x, y));
                    if (dx >= 5 || dy >= 5) {
                        currentPath.quadTo(preX, preY, (x + preX) / 2, (y + preY) / 2);
                        // The growing path is drawn straight into the cache for immediate
                        // feedback; drawStrokes on up redraws everything cleanly.
                        cacheCanvas.drawPath(currentPath, paint);
                        preX = x;
                        preY = y;
                        addPoint(x, y);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                dx = Math.abs(x - downX);
                dy = Math.abs(y - downY);
                // A tap under 5 px goes to the click listener and the stroke is discarded. With no
                // listener set, a tap in pen mode is still added as a stroke.
                if (dx < 5 && dy < 5 && clickListener != null) {
                    clickListener.onClick(this);
                } else {
                    if (MODE == PEN) {
                        currentStrokes.setPath(currentPath);
                        strokesList.add(currentStrokes);
                        WhiteboardPayload payload = getPayload();
                        if (dataCallBack != null) {
                            // The id may come after the next stroke has begun, so it is kept for
                            // this stroke rather than read from currentStrokes.
                            Strokes strokes = currentStrokes;
                            dataCallBack.onPayload(payload, args -> {
                                int cmdid = (int) args[0];
                                // The cmdid arrives as the callback's first argument.
                                strokes.setCmdid(cmdid);
                                Log.d(TAG, "onPayload callback cmdid:" + cmdid);
                            });
                        }
                        drawStrokes();
                    }
                    if (actionListener != null) {
                        actionListener.onActionUp();
                    }
                }
                points.clear();
                isDrawing = false;
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Removes each local stroke that has any point inside the accuracy box around (x, y),
     * reporting and redrawing per removal. The break only ends the point loop, so later strokes
     * are still checked.
     */
    private void handlePath(float x, float y) {
        if (strokesList.isEmpty()) {
            return;
        }
        Iterator<Strokes> iterator = strokesList.iterator();
        while (iterator.hasNext()) {
            Strokes strokes = iterator.next();
            if (strokes.isLocal()) {
                for (Point point : strokes.getPoints()) {
                    float ex = Math.abs(point.getX() - x);
                    float ey = Math.abs(point.getY() - y);
                    if (ex < accuracy && ey < accuracy) {
                        iterator.remove();
                        if (dataCallBack != null) {
                            dataCallBack.onDelete(strokes.getCmdid());
                        }
                        drawStrokes();
                        break;
                    }
                }
            }
        }
    }

    public void setBackground(Bitmap bitmap) {
        // Integer division: 1920/1080 gives 1 and is left as is, while 1080/1920 gives 0 and
        // 3000/1000 gives 3, and both are reformatted. Only ratios from 1 up to below 2 skip
        // formatting.
        int raw = bitmap.getWidth() / bitmap.getHeight();
        if (raw != 1) {
            bitmap = BitmapUtil.formatBitmap16_9(bitmap);
        }
        setBackground(new BitmapDrawable(bitmap));
    }

    /**
     * Clears the cache and repaints all strokes, then hands a fresh view bitmap to bitmapCallBack
     * if one is set.
     */
    private void drawStrokes() {
        cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        cacheBitmap.eraseColor(Color.TRANSPARENT);
        for (Strokes strokes : strokesList) {
            if (strokes.isLocal()) {
                paint.setStrokeWidth(strokes.getWidth());
                paint.setColor(strokes.getColor());
                cacheCanvas.drawPath(strokes.getPath(), paint);
            } else {
                remotePaint.setStrokeWidth(strokes.getWidth());
                remotePaint.setColor(strokes.getColor());
                cacheCanvas.drawPath(strokes.getPath(), remotePaint);
            }
        }
        if (bitmapCallBack != null) {
            bitmapCallBack.onBitmap(BitmapUtil.createBitmapFromView(this));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(cacheBitmap, 0, 0, bmpPaint);
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        this.clickListener = l;
    }

    private String getHexString(int color) {
        // The four masks together rebuild the full ARGB value, so opaque black 0xFF000000 yields
        // "#ff000000".
        int a = color & 0xff000000;
        int r = color & 0xff0000;
        int g = color & 0xff00;
        int b = color & 0xff;
        return "#" + Integer.toHexString(a | r | g | b);
    }

    private void addPoint(float x, float y) {
        Point p = new Point(x, y);
        points.add(p);
    }

    /**
     * Carries the current pen width and color and this view's size, so the receiver can scale by
     * its own width.
     */
    private WhiteboardPayload getPayload() {
        WhiteboardPayload payload = new WhiteboardPayload();
        payload.setPenWidth(this.paintWidth);
        payload.setPenColor(getHexString(this.paintColor));
        payload.setWidth(this.view_width);
        payload.setHeight(this.view_height);
        payload.setArray(this.points);
        return payload;
    }

    public int getViewWidth() {
        return view_width;
    }

    public int getViewHeight() {
        return view_height;
    }

    public Bitmap getCanvasBitmap() {
        // Returns the live cache bitmap itself, which later redraws will change.
        return this.cacheBitmap;
    }

    public Bitmap getViewBitmap() {
        return BitmapUtil.createBitmapFromView(this);
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setDataCallBack(DataCallBack dataCallBack) {
        this.dataCallBack = dataCallBack;
    }

    public void setBitmapCallBack(BitmapCallBack bitmapCallBack) {
        this.bitmapCallBack = bitmapCallBack;
    }

    public interface ActionListener {
        void onActionDown();

        void onActionUp();
    }

    /**
     * onPayload passes a callback whose first argument is the cmdid assigned to the stroke;
     * onDelete reports the cmdid of a removed stroke.
     */
    public interface DataCallBack {
        void onPayload(WhiteboardPayload payload, VCCallback vcCallback);

        void onDelete(int cmdid);
    }

    public interface BitmapCallBack {
        void onBitmap(Bitmap bitmap);
    }

}
