/*
 * Renders the pages of a local PDF into Bitmaps with PdfRenderer, either at the page's own size or
 * fitted into a white 16:9 frame. openFile opens the document, renders page 0 and keeps the file
 * descriptor, renderer and current page open. nextPage and prevPage then close that page and step
 * the index. Those calls, getPageCount and openPage need a file opened first, and close releases
 * everything. Below Lollipop every method does nothing and returns null or 0.
 */
package com.selbemex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;

public class PDFUtil {
    private Context mContext;
    private ParcelFileDescriptor mFileDescriptor;
    private PdfRenderer mPdfRenderer;
    /**
     * PdfRenderer lets only one page be open at a time, so every path that opens a page first
     * closes this one.
     */
    private PdfRenderer.Page mCurrentPage;
    /**
     * A zero-based index, changed only by openFile, nextPage and prevPage.
     */
    private int mCurrentPdfIndex;
    private boolean isFormat16_9;
    /**
     * Upper bounds on the output width and height, used only in 16:9 mode.
     */
    private int expectWidth;
    private int expectHeight;

    public PDFUtil(Context context, boolean is16_9, int w, int h) {
        this.mContext = context;
        this.isFormat16_9 = is16_9;
        this.expectWidth = w;
        this.expectHeight = h;
    }

    /**
     * Returns null when the Uri cannot be resolved to a local path.
     */
    public Bitmap openFile(Uri uri) {
        Bitmap bitmap = null;
        String localPath = RealPathUtil.getRealPathFromURI(mContext, uri);
        if (localPath != null) {
            File file = new File(localPath);
            bitmap = openFile(file);
        }
        return bitmap;
    }

    /**
     * Returns page 0 as a Bitmap, or null below Lollipop, for a document with no pages (the
     * document stays open), or when opening fails.
     */
    public Bitmap openFile(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The file opened before is closed first, and one that fails to open is closed too.
            close();
            try {
                mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                mPdfRenderer = new PdfRenderer(mFileDescriptor);
                if (mPdfRenderer.getPageCount() > 0) {
                    mCurrentPdfIndex = 0;
                    mCurrentPage = mPdfRenderer.openPage(mCurrentPdfIndex);
                    return renderCurrentBitmap();
                }
            } catch (Exception e) {
                e.printStackTrace();
                close();
            }
        }
        return null;
    }

    /**
     * Closes the open page, the renderer and the file.
     */
    public void close() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            closePage(mCurrentPage);
            mCurrentPage = null;
            try {
                if (mPdfRenderer != null) mPdfRenderer.close();
                if (mFileDescriptor != null) mFileDescriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPdfRenderer = null;
            mFileDescriptor = null;
        }
    }

    /**
     * On Lollipop and above this needs a successful openFile first, because the renderer is used
     * without a null check.
     */
    public int getPageCount() {
        int count = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            count = mPdfRenderer.getPageCount();
        }
        return count;
    }

    public int getCurrentPageIndex() {
        return mCurrentPdfIndex;
    }


    /**
     * On the last page this returns null and leaves the index unchanged.
     */
    public Bitmap nextPage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mCurrentPage != null) closePage(mCurrentPage);
            int nextPage = mCurrentPdfIndex + 1;
            if (nextPage < mPdfRenderer.getPageCount()) {
                mCurrentPdfIndex = nextPage;
                mCurrentPage = mPdfRenderer.openPage(mCurrentPdfIndex);
                return renderCurrentBitmap();
            }
        }
        return null;
    }

    public Bitmap prevPage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mCurrentPage != null) closePage(mCurrentPage);
            int prevPage = mCurrentPdfIndex - 1;
            if (prevPage >= 0) {
                mCurrentPdfIndex = prevPage;
                mCurrentPage = mPdfRenderer.openPage(mCurrentPdfIndex);
                return renderCurrentBitmap();
            }
        }
        return null;
    }

    /**
     * Renders any valid page without changing mCurrentPdfIndex, and closes the page right after
     * rendering, so nextPage and prevPage still step from the earlier index.
     */
    public Bitmap openPage(int pageIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (pageIndex >= 0 && pageIndex < mPdfRenderer.getPageCount()) {
                if (mCurrentPage != null) closePage(mCurrentPage);
                PdfRenderer.Page page = mPdfRenderer.openPage(pageIndex);
                Bitmap bitmap = isFormat16_9 ? renderBitmap16_9(page) : renderBitmap(page);
                closePage(page);
                return bitmap;
            }
        }
        return null;
    }

    private Bitmap renderCurrentBitmap() {
        return isFormat16_9 ? renderBitmap16_9(mCurrentPage) : renderBitmap(mCurrentPage);
    }

    private Bitmap renderBitmap(PdfRenderer.Page page) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The page size in points is used one to one as the bitmap size in pixels; the white
            // fill gives the page an opaque background.
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        }
        return null;
    }

    private Bitmap renderBitmap16_9(PdfRenderer.Page page) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int width = page.getWidth();
            int height = page.getHeight();
            // A ratio above 1 means the page is wider than 16:9; for example 800x400 gives
            // 7200/6400 = 1.125.
            float ratio = width * 9f / (height * 16);
            int resultWidth, resultHeight;
            int bitmapWidth, bitmapHeight;
            int left = 0, top = 0;
            Bitmap sourceBitmap;
            if (ratio > 1) {
                //适应宽
                bitmapWidth = width > expectWidth ? expectWidth : width;
                bitmapHeight = bitmapWidth * 9 / 16;
                float scaledHeight = height * (bitmapWidth / (float) width);
                resultHeight = (int) scaledHeight;
                resultWidth = bitmapWidth;
                top = (int) ((bitmapHeight - scaledHeight) / 2.f);
                sourceBitmap = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
            } else {
                //适应高
                bitmapHeight = height > expectHeight ? expectHeight : height;
                bitmapWidth = bitmapHeight * 16 / 9;
                float scaledWidth = width * (bitmapHeight / (float) height);
                resultWidth = (int) scaledWidth;
                resultHeight = bitmapHeight;
                left = (int) ((bitmapWidth - scaledWidth) / 2.f);
                sourceBitmap = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
            }
            sourceBitmap.eraseColor(Color.WHITE);
            page.render(sourceBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // Halving and doubling rounds each size down to an even number, so 641 becomes 640;
            // the frame outside the drawn page stays transparent.
            Bitmap ret = Bitmap.createBitmap(bitmapWidth / 2 * 2, bitmapHeight / 2 * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(ret);
            canvas.drawBitmap(sourceBitmap, left, top, null);
            if (!sourceBitmap.isRecycled()) sourceBitmap.recycle();
            return ret;
        }
        return null;
    }

    /**
     * Safe to call with null; any exception from closing is printed and then ignored.
     */
    private void closePage(PdfRenderer.Page page) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (page == null) return;
            try {
                page.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
