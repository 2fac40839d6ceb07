package app.norsalio

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.unit.em

// Marked text may carry light superscript / subscript HTML
// (plus escaped &lt; etc.) instead of plain text.
private val superscript = SpanStyle(fontSize = 0.7.em, baselineShift = BaselineShift.Superscript)
private val subscript = SpanStyle(fontSize = 0.7.em, baselineShift = BaselineShift(-0.2f))
/**
 * Only these four tags and three entities are recognised; any other markup stays literal text.
 */
private val tag = Regex("</?su[bp]>|&(amp|lt|gt);")

/** Parse the tiny HTML dialect in [marked] into styled text; use [plain] when [marked] is empty. */
fun rich(marked: String, plain: String): AnnotatedString {
    if (marked.isEmpty()) return AnnotatedString(plain)
    var cursor = 0
    return buildAnnotatedString {
        for (m in tag.findAll(marked)) {
            append(marked.substring(cursor, m.range.first))
            // An unmatched closing tag would make pop() throw, so runCatching ignores it.
            when (m.value) {
                "<sup>" -> pushStyle(superscript)
                "</sup>", "</sub>" -> runCatching { pop() }
                "<sub>" -> pushStyle(subscript)
                "&lt;" -> append("<")
                "&gt;" -> append(">")
                "&amp;" -> append("&")
            }
            // For "x<sup>2</sup>", "x" is copied, then "2" is appended in superscript.
            cursor = m.range.last + 1
        }
        append(marked.substring(cursor))
    }
}
