/*
 * A STAND-IN for Android's PDF renderer (android.graphics.pdf.PdfRenderer), which can't open a file under
 * Robolectric: a shadow with only the members PdfPages calls. Apache PDFBox reads the page count and each page's
 * size in points from the file; render draws nothing, so a page stays the white PdfPages paints. A file that is
 * not a PDF makes the constructor throw IOException, as Android's does. Registered in robolectric.properties.
 */
package app.norsalio.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    /** Each page's width and height in points, as the page shows (turned pages swapped). */
    private var sizes = emptyList<Pair<Int, Int>>()

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor stays open: its owner closes it.
        sizes = Loader.loadPDF(FileInputStream(input.fileDescriptor).readAllBytes()).use { doc ->
            doc.pages.map { page ->
                val box = page.cropBox
                val size = box.width.toInt() to box.height.toInt()
                if (page.rotation % 180 == 0) size else size.second to size.first
            }
        }
    }

    @Implementation
    fun getPageCount(): Int = sizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    fun close() {}

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private var size = 0 to 0

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            size = Shadow.extract<ShadowPdfRenderer>(renderer).sizes[index]
        }

        @Implementation
        fun getWidth(): Int = size.first

        @Implementation
        fun getHeight(): Int = size.second

        @Implementation
        fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {}

        @Implementation
        fun close() {}
    }
}
