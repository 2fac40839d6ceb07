/*
 * Serializable holder for one notes string, encoded as an object with a single notes field.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable data class NotesBody(val notes: String)
