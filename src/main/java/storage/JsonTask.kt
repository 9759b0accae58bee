package storage

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.RsError
import rs.core.task.Task
import java.io.File

/**
 * Task that reads the JSON object in the file at path and hands it to processJson; a missing or
 * unreadable file finishes the task with an error.
 */
abstract class JsonTask(private val path: String) : Task() {

    protected abstract fun processJson(data: JsonObject)

    override fun doStart() {
        val data = try {
            // JSON that is not an object also throws here and ends in the error.
            Json.parseToJsonElement(File(path).readText()).jsonObject
        } catch (e: Exception) {
            errorFinish(RsError("JsonError", "Can't read $path: $e"))
            return
        }
        processJson(data)
        // Reached only after processJson returns without throwing.
        done()
    }
}
