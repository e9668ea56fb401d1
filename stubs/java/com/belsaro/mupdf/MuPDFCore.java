/*
 * Stand-in for the MuPDF document class com.belsaro.mupdf.MuPDFCore (not served by any registry),
 * written from its callers in this app. It renders with android.graphics.pdf.PdfRenderer.
 */
package com.belsaro.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An open PDF file. Pages are drawn with the platform's {@link PdfRenderer}. Where that renderer
 * cannot open the file, the page count is taken from the page objects in the file and
 * {@link #renderPage} returns null, so that viewers show a placeholder per page.
 *
 * <p>Form fields are not read: no field is highlighted and no signature field is ever reported
 * as missing.
 */
public class MuPDFCore {

    /** A page object: "/Type /Page" not followed by more letters (which "/Pages" has). */
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final String mPath;
    private final Map<Integer, Integer> mHighlightColors = new HashMap<>();
    private ParcelFileDescriptor mFd;
    private PdfRenderer mRenderer;
    private int mPageCount;

    /**
     * Opens the PDF file at {@code path}.
     *
     * @throws IOException if the file is missing or is not a PDF file
     */
    public MuPDFCore(Context context, String path) throws IOException {
        mPath = path;
        open();
    }

    /** Number of pages, at least 1. */
    public synchronized int countPages() {
        return mPageCount;
    }

    /**
     * Asks for form fields of {@code fieldType} to be highlighted in {@code color}. Kept only, as
     * form fields are not read.
     */
    public synchronized void addHighlightFileType(int fieldType, int color) {
        mHighlightColors.put(fieldType, color);
    }

    /**
     * Ids of the required signature fields that are still empty. Form fields are not read, so the
     * list is always empty.
     */
    public List<String> validateRequiredSignatureFields() {
        return new ArrayList<>();
    }

    /**
     * Opens the file again, to show changes made to it since it was opened. A file that can no
     * longer be read shows no pages.
     */
    public synchronized void reload() {
        close();
        try {
            open();
        } catch (IOException e) {
            mPageCount = 0;
        }
    }

    /** Releases the file. The object must not be used afterwards. */
    public synchronized void destroy() {
        close();
    }

    /**
     * Draws page {@code index} (0-based) on a white bitmap {@code width} pixels wide, keeping the
     * page's proportions. Returns null when the page cannot be drawn.
     */
    public synchronized Bitmap renderPage(int index, int width) {
        if (mRenderer == null || index < 0 || index >= mPageCount || width <= 0) {
            return null;
        }
        try (PdfRenderer.Page page = mRenderer.openPage(index)) {
            int height = Math.max(1, Math.round((float) width * page.getHeight() / page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void open() throws IOException {
        File file = new File(mPath);
        if (!file.isFile()) {
            throw new FileNotFoundException(mPath);
        }
        try {
            mFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mFd);
            mPageCount = Math.max(1, mRenderer.getPageCount());
        } catch (IOException | RuntimeException | LinkageError e) {
            close();
            mPageCount = countPageObjects(file);
        }
    }

    private void close() {
        if (mRenderer != null) {
            try {
                mRenderer.close();
            } catch (RuntimeException ignored) {
            }
            mRenderer = null;
        }
        if (mFd != null) {
            try {
                mFd.close();
            } catch (IOException ignored) {
            }
            mFd = null;
        }
    }

    private static int countPageObjects(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("Not a PDF file: " + file);
        }
        Matcher m = PAGE_OBJECT.matcher(text);
        int count = 0;
        while (m.find()) {
            count++;
        }
        return Math.max(1, count);
    }
}
