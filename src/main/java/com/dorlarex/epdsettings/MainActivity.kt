package com.dorlarex.epdsettings

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat

/** Host activity. Holds the document launchers used to export and import text. */
class MainActivity : ComponentActivity() {
    lateinit var exportLauncher: ActivityResultLauncher<String>
    /** Text waiting to be written, set by the UI before launching. */
    var pendingExport: String? = null
    lateinit var importLauncher: ActivityResultLauncher<Array<String>>
    /** Where imported text is delivered; set by the UI. */
    var onImportText: ((String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored state means the activity was recreated, e.g. after rotation.
        if (savedInstanceState != null) EinkEventService.emit(this, "ROTATED")
        // Launchers have to be registered here, before the activity is started.
        exportLauncher = registerForActivityResult(
            ActivityResultContracts.CreateDocument("text/plain")
        ) { uri ->
            val text = pendingExport ?: return@registerForActivityResult
            if (uri != null) try {
                contentResolver.openOutputStream(uri)?.use {
                    it.write(text.toByteArray(Charsets.UTF_8))
                }
            } catch (e: Exception) { Toast.makeText(this, "Export failed", Toast.LENGTH_SHORT).show() }
            // Cleared even when the picker is cancelled or the write fails, so the next export
            // must set it again.
            pendingExport = null
        }
        importLauncher = registerForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri ->
            if (uri != null) try {
                contentResolver.openInputStream(uri)?.use {
                    // Reads the whole file into memory and decodes it as UTF-8, the same encoding
                    // the export writes.
                    onImportText?.invoke(it.readBytes().decodeToString())
                }
            } catch (e: Exception) { Toast.makeText(this, "Import failed", Toast.LENGTH_SHORT).show() }
        }
        setContent { EInkTheme { SettingsScreen(this, intent) } }

        // Status bar icons must stay legible on the light page in day mode.
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = !Ink.night(this)
    }
}
