// Stand-in for the updater app's notice provider (content://com.dorlarex.updater.notice). The updater
// is another program, not part of this app; runs and tests register this in its place. It answers
// call("notice") with the text that the run or test gave it.
package com.dorlarex.updater

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle

class NoticeProvider : ContentProvider() {
    companion object { var text: String? = null }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? =
        if (method == "notice") Bundle().apply { putString("text", text) } else null

    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
