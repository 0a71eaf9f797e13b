/*
 * Renders lines as plain text rows, reusing a recycled TextView when one is given; setShowLineInfo
 * applies at the next getView, so the list must be refreshed after calling it.
 */
package com.ae.portal.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ae.portal.datamodel.AutoLineData

/** One row per line: its name and speed, the current home marked, and its URL when line info is on. */
class AutoLineAdapter(
    private val context: Context,
    private val list: List<AutoLineData>,
    private val homeUrl: String,
) : BaseAdapter() {
    private var showLineInfo = false

    fun setShowLineInfo(show: Boolean) {
        showLineInfo = show
    }

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): AutoLineData = list[position]

    /**
     * The position serves as the id, so ids are not stable when the list changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val line = list[position]
        // A recycled row keeps its padding; only its text is reset.
        val row = convertView as? TextView ?: TextView(context).apply { setPadding(40, 24, 40, 24) }
        row.text = buildString {
            append("Line ${line.name}  ${line.speed} ms")
            // This is an exact string match, so a trailing slash on only one side hides the mark.
            if (line.url == homeUrl) append("  ✓")
            if (showLineInfo) append("\n${line.url}")
        }
        return row
    }
}
