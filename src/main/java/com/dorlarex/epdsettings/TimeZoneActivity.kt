/*
 * Lists every canonical time zone, lets the user narrow the list by typing, and reports the tapped
 * zone to EinkEventService before closing. onCreate builds the layout in code. A Runnable then
 * refills shown from all and notifies a BaseAdapter that reads shown directly. Each edit re-posts
 * that Runnable after a short delay. Query words and zone keys both pass through the same fold, so
 * accents and case never block a match. The suggested zone is moved to the top only while the
 * query is empty.
 */
package com.dorlarex.epdsettings

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.text.Normalizer
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

class TimeZoneActivity : Activity() {
    // One searchable entry: IANA id, city, country, long zone name, current
    // offset and a pre-folded key (accents and case stripped; city, country,
    // long name and id joined) that search words are matched against.
    data class Zone(
        val id: String,
        val city: String,
        val country: String,
        val longName: String,
        val offsetMs: Int,
        val key: String,
    )

    /**
     * Set once in onCreate before anything reads it. shown is the only list the adapter and click
     * handler read, and each refresh replaces it whole.
     */
    private lateinit var all: List<Zone>
    private var shown: List<Zone> = emptyList()
    /**
     * Quiet time after the last edit before the list is filtered.
     */
    private val REFRESH_MS = 150L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // All zones, and the one to list first: the service's suggestion,
        // or the device default when there is none, by its canonical id as the list holds it.
        all = zones()
        // If ICU returns null for an unknown id, the raw id is kept; no row then matches it, so
        // nothing is moved first or tagged.
        val defaultId = (EinkEventService.tzSuggested ?: TimeZone.getDefault().id)
            .let { android.icu.util.TimeZone.getCanonicalID(it) ?: it }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(bgColor)
        }

        val title = TextView(this).apply {
            text = "Time zone"
            textSize = 28f
            setTextColor(textColor)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(24f), dp(28f), dp(24f), dp(12f))
        }
        root.addView(title)

        val search = EditText(this).apply {
            hint = "Search a city, country or zone"
            textSize = 18f
            setTextColor(textColor)
            // The hint uses the text colour at alpha 150 of 255; the selection highlight below
            // uses alpha 80.
            setHintTextColor(Color.argb(150, Color.red(textColor), Color.green(textColor), Color.blue(textColor)))
            backgroundTintList = ColorStateList.valueOf(textColor)
            val cursor = GradientDrawable().apply { setColor(textColor); setSize(dp(2f), 0) }
            textCursorDrawable = cursor
            highlightColor = Color.argb(80, Color.red(textColor), Color.green(textColor), Color.blue(textColor))
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            // The search key only hides the keyboard and consumes the action; filtering still
            // happens only through the timer.
            setOnEditorActionListener { v, _, _ ->
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(v.windowToken, 0)
                true
            }
        }
        root.addView(search, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { setMargins(dp(20f), 0, dp(20f), dp(8f)) })

        val list = ListView(this).apply {
            divider = ColorDrawable(textColor)
            dividerHeight = 1
            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalFadingEdgeEnabled = false
            selector = ColorDrawable(Color.TRANSPARENT)
        }

        val adapter = object : BaseAdapter() {
            override fun getCount() = shown.size
            override fun getItem(position: Int) = shown[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row is reused when it is a LinearLayout. Rows built here always hold
                // the bold city view at index 0 and the details view at index 1, which the
                // getChildAt casts below rely on.
                val row = (convertView as? LinearLayout) ?: LinearLayout(this@TimeZoneActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(24f), dp(14f), dp(24f), dp(14f))
                    gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(this@TimeZoneActivity).apply {
                        textSize = 19f
                        typeface = Typeface.DEFAULT_BOLD
                    })
                    addView(TextView(this@TimeZoneActivity).apply { textSize = 15f })
                }
                val zone = shown[position]
                (row.getChildAt(0) as TextView).apply {
                    // The suggested default only tags its plain list row.
                    text = if (position == 0 && zone.id == defaultId && search.text.isEmpty())
                        "${zone.city} (suggested)" else zone.city
                    setTextColor(textColor)
                }
                (row.getChildAt(1) as TextView).apply {
                    // Empty parts are dropped, so a zone whose region is "001" has no country and
                    // shows only its offset and long name.
                    text = listOf(zone.country, gmt(zone.offsetMs), zone.longName)
                        .filter { it.isNotEmpty() }.joinToString("  ·  ")
                    setTextColor(textColor)
                }
                return row
            }
        }
        list.adapter = adapter
        // tzPicked is set before the event is emitted, then the screen closes.
        list.setOnItemClickListener { _, _, pos, _ ->
            val zone = shown[pos]
            EinkEventService.tzPicked = true
            EinkEventService.emit(this, "TZ_SET ${zone.id}")
            finish()
        }

        // Filter on a debounced timer rather than per keystroke: fast
        // typing collapses into a single pass at the end.
        val refresh = Runnable {
            // A blank or whitespace-only query yields no words and shows the full list. The two
            // filters put the default first and keep the remaining zones in offset order.
            val words = words(search.text.toString())
            shown = if (words.isEmpty())
                all.filter { it.id == defaultId } + all.filter { it.id != defaultId }
            else all.filter { matches(it, words) }
            adapter.notifyDataSetChanged()
            // Jumps back to the top so the first match is in view after each pass.
            list.setSelection(0)
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Dropping the pending run before re-posting means only an edit followed by 150 ms
                // without another one filters. Posting on the list runs the filter on the UI
                // thread.
                list.removeCallbacks(refresh)
                list.postDelayed(refresh, REFRESH_MS)
            }
        })

        root.addView(list, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f,
        ))

        // Runs once right away so the list is filled before the first layout; later runs come only
        // from the timer.
        refresh.run()
        setContentView(root)
        Ink.bars(window, this)
    }

    /**
     * Converts density-independent units to pixels, truncated toward zero.
     */
    private fun dp(v: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

    /**
     * Getters, so each use reads the colour from Ink again.
     */
    private val textColor get() = Ink.fg(this)
    private val bgColor get() = Ink.bg(this)

    companion object {
        // Combining marks left after NFD decomposition, e.g. "São" splits into S, a, a tilde mark,
        // o and folds to "sao".
        private val MARKS = Regex("\\p{M}+")
        private val SPACES = Regex("\\s+")

        private fun fold(s: String) = MARKS
            .replace(Normalizer.normalize(s, Normalizer.Form.NFD), "").lowercase(Locale.ROOT)

        fun gmt(ms: Int): String {
            // Whole minutes of the absolute offset, e.g. -12600000 ms gives 210 minutes and
            // "GMT-03:30".
            val total = abs(ms) / 60000
            return "GMT%s%02d:%02d".format(Locale.ROOT, if (ms < 0) "-" else "+",
                total / 60, total % 60)
        }

        // One entry per canonical zone, named by ICU's exemplar city or,
        // failing that, the last segment of its id; sorted by current
        // offset, then city.
        fun zones(locale: Locale = Locale.getDefault()): List<Zone> {
            // One instant for all zones, so offsets and daylight-time names agree.
            val now = System.currentTimeMillis()
            val names = android.icu.text.TimeZoneNames.getInstance(locale)
            val ids = android.icu.util.TimeZone.getAvailableIDs(
                android.icu.util.TimeZone.SystemTimeZoneType.CANONICAL_LOCATION, null, null)
            return ids.map { id ->
                val tz = TimeZone.getTimeZone(id)
                val city = names.getExemplarLocationName(id) ?: id.substringAfterLast('/').replace('_', ' ')
                val region = android.icu.util.TimeZone.getRegion(id)
                // A missing region or "001" leaves the country empty instead of naming a region.
                val country = if (region.isNullOrEmpty() || region == "001") ""
                    else Locale("", region).getDisplayCountry(locale)
                val long = tz.getDisplayName(tz.inDaylightTime(java.util.Date(now)),
                    TimeZone.LONG, locale)
                // The key also holds the id with underscores as spaces, so "new york" finds
                // America/New_York.
                Zone(id, city, country, long, tz.getOffset(now),
                    fold("$city $country $long $id ${id.replace('_', ' ')}"))
            }.sortedWith(compareBy({ it.offsetMs }, { it.city }))
        }

        // "  São  Paulo " folds and splits to ["sao", "paulo"]; a blank query gives an empty list.
        fun words(query: String): List<String> = fold(query).split(SPACES).filter { it.isNotEmpty() }

        // Every query word must appear somewhere in the zone's key.
        fun matches(z: Zone, words: List<String>): Boolean = words.all { z.key.contains(it) }

        // Folds and splits the query first; an empty query matches every zone, since all over no
        // words is true.
        fun matches(z: Zone, query: String): Boolean = matches(z, words(query))
    }
}
