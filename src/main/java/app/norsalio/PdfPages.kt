package app.norsalio

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/** The pages of a PDF file, rendered on demand; [close] releases the file. */
class PdfPages(file: File) {
    private val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    private val renderer = runCatching { PdfRenderer(fd) }.onFailure { fd.close() }.getOrThrow()

    val count: Int get() = renderer.pageCount

    /** Each page's size in points, width to height. */
    val sizes: List<Pair<Int, Int>> = (0 until count).map { i ->
        renderer.openPage(i).use { it.width to it.height }
    }

    /** Page [index] drawn [widthPx] wide on white; null once closed. */
    @Synchronized
    fun render(index: Int, widthPx: Int): Bitmap? = runCatching {
        renderer.openPage(index).use { page ->
            val height = (widthPx.toLong() * page.height / page.width).toInt().coerceAtLeast(1)
            Bitmap.createBitmap(widthPx.coerceAtLeast(1), height, Bitmap.Config.ARGB_8888).also {
                it.eraseColor(Color.WHITE)
                page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
        }
    }.getOrNull()

    @Synchronized
    fun close() {
        runCatching { renderer.close() }
        fd.close()
    }
}
