package app.norsalio

import android.content.Context
import java.io.File

/** Files the user explicitly saved in the app. Each downloaded PDF is
 * named after the paper's arXiv id, and the catalogue is kept beside
 * them as `library.json`. */
class PaperLibrary(context: Context) {
  private val root = File(context.filesDir, "library")
  private val prefs = context.getSharedPreferences("library", Context.MODE_PRIVATE)

  /* The signed-in person whose saves these are; null when none is stored.
   * Every folder below is keyed by it. */
  var user: Int?
    get() = prefs.getInt("user", -1).takeIf { it >= 0 }
    set(value) =
        prefs.edit().apply { if (value == null) remove("user") else putInt("user", value) }.apply()

  /* Everything lives in a folder per person. */
  private fun dir(user: Int) = File(root, user.toString())

  /** The catalogue as last saved; empty if it is missing or unreadable. */
  fun cached(user: Int): List<LibraryEntry> = runCatching {
    // A missing file and malformed JSON both fall through to the empty list.
    appJson.decodeFromString(LibraryList.serializer(), File(dir(user), "library.json").readText()).papers
  }.getOrDefault(emptyList())

  fun save(entries: List<LibraryEntry>, user: Int) {
    // writeText does not create parent folders, so the first save needs this.
    dir(user).mkdirs()
    File(dir(user), "library.json").writeText(appJson.encodeToString(LibraryList.serializer(), LibraryList(entries)))
  }

  fun pdfDestination(user: Int, arxivId: String): File =
      File(dir(user), pdfName(arxivId))

  fun pdfFile(user: Int, arxivId: String): File? =
      pdfDestination(user, arxivId).takeIf(File::exists)

  /** Which saved papers already have their file on this device. */
  fun pdfIds(user: Int, entries: List<LibraryEntry>): Set<String> {
    // A missing folder lists as null, which becomes an empty set, so no paper counts as present.
    val present = dir(user).list()?.toSet().orEmpty()
    return entries.map { it.arxivId }.filter { present.contains(pdfName(it)) }.toSet()
  }

  /** A downloaded PDF, copied under its paper's name. */
  fun adopt(file: File, user: Int, arxivId: String) {
    dir(user).mkdirs()
    // Without overwrite, copyTo throws when the paper was downloaded before. This way a new
    // download replaces the old copy.
    file.copyTo(pdfDestination(user, arxivId), overwrite = true)
  }

  fun removePdf(user: Int, arxivId: String) {
    pdfDestination(user, arxivId).delete()
  }

  /** Deletes every file in the person's folder except the catalogue and
   * the PDFs of the entries kept. */
  fun prune(user: Int, keeping: List<LibraryEntry>) {
    val keep = keeping.map { pdfName(it.arxivId) }.toSet() + "library.json"
    // listFiles returns null when the folder is missing, so there is nothing to prune. The
    // catalogue name is always in the keep set.
    dir(user).listFiles { f -> f.name !in keep }?.forEach(File::delete)
  }

  /** Clears everything stored for this person. */
  fun delete(user: Int) {
    dir(user).deleteRecursively()
  }
}
