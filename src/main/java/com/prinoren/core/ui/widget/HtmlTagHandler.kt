/*
 * Turns custom tags in HTML into spans while Html.fromHtml walks the markup: click tags become
 * clickable spans, center becomes centered alignment, and ktag becomes a RadiusBgSpan. Each
 * opening of one of these tags records the current text length, and its closing tag sets a span
 * from that point to the new length. ktag attributes are not taken from the parser; they are
 * pulled from the raw html string by regex into a queue, one entry per ktag in source order, and
 * each closing ktag takes the next entry.
 */
package com.prinoren.core.ui.widget

import android.graphics.Color
import android.text.Editable
import android.text.Html
import android.text.Layout
import android.text.Spannable
import android.text.style.AlignmentSpan
import android.view.View
import androidx.collection.ArrayMap
import java.util.Locale
import org.xml.sax.XMLReader

class HtmlTagHandler(private val html: String, private val view: PixelationTextView) : Html.TagHandler {
    /**
     * Set by click, center and ktag openings, so these elements don't nest.
     */
    private var startTag = 0
    private var endTag = 0
    /**
     * One entry per ktag in the raw html, in source order, where null means defaults. It is filled
     * once, on a ktag opening while empty, and closings drain it from the front.
     */
    private val ktagsAttributes: MutableList<MutableMap<String, String>?> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { mutableListOf() }

    override fun handleTag(opening: Boolean, tag: String, editable: Editable, xmlReader: XMLReader) {
        // Wrapper html and body tags are skipped, and names are compared in lowercase.
        if (tag.lowercase(Locale.getDefault()) != "html" && tag.lowercase(Locale.getDefault()) != "body") {
            if (opening) {
                val name = tag.lowercase(Locale.getDefault())
                if (name.startsWith("click") || name == "center" || name.startsWith("ktag")) startTag = editable.length
                if (tag.lowercase(Locale.getDefault()).startsWith("ktag") && ktagsAttributes.isEmpty()) parseKtagAttributes()
            } else if (tag.lowercase(Locale.getDefault()).startsWith("click")) handleClickTag(tag, editable)
            else if (tag.lowercase(Locale.getDefault()) == "center") handleCenterTag(editable)
            else if (tag.lowercase(Locale.getDefault()).startsWith("ktag")) handleKtagTag(tag, editable)
        }
    }

    private fun parseKtagAttributes() {
        // The reluctant match stops at the first '>', so <ktag kBgColor="#00ff00" kStyle=1> gives
        // a group with kBgColor mapped to #00ff00 and kStyle mapped to 1.
        val ktagMatcher = "<ktag(.+?)>".toPattern().matcher(html)
        while (ktagMatcher.find()) {
            if (ktagMatcher.groupCount() == 1) {
                if (!ktagMatcher.group(1)!!.isBlank()) {
                    val attrsMap = ArrayMap<String, String>()
                    ktagsAttributes.add(attrsMap)
                    // Values end at the next space, so they cannot contain spaces. Quotes around a
                    // value are dropped.
                    val attrMatcher = "([\\w]+?)=(?<grp1>[^ ]+)".toPattern().matcher(ktagMatcher.group(1)!!)
                    while (attrMatcher.find()) {
                        if (attrMatcher.groupCount() == 2) {
                            attrsMap[attrMatcher.group(1)!!] = attrMatcher.group(2)!!.trim('"', '\'')
                        }
                    }
                } else {
                    // A ktag with blank attributes takes the defaults.
                    ktagsAttributes.add(null)
                }
            } else {
                ktagsAttributes.add(null)
            }
        }
    }

    private fun handleCenterTag(editable: Editable) {
        endTag = editable.length
        editable.setSpan(AlignmentSpan { return@AlignmentSpan Layout.Alignment.ALIGN_CENTER }, startTag, endTag, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun handleClickTag(tag: String, editable: Editable) {
        endTag = editable.length
        val name = editable.subSequence(startTag, endTag).toString()
        var flag = ""
        // The flag is the part after a single underscore: click_buy gives buy, while click or
        // click_a_b give an empty flag.
        val tagSplit: Array<String> = tag.split("_").toTypedArray()
        if (tagSplit.count() == 2) flag = tagSplit[1]
        editable.setSpan(object : PixelationTextView.HtmlClickableSpan(flag, name) {
            override fun onClick(widget: View, flag: String?, text: String?) {
                // The listener is read from the view at click time, so one set after the text was
                // built still gets the click.
                view.mOnHtmlClickListener?.onHtmlClick(this.flag, this.text)
            }
        }, startTag, endTag, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun handleKtagTag(tag: String, editable: Editable) {
        endTag = editable.length
        // Takes this ktag's entry; since ktags don't nest, closings arrive in the same order the
        // regex found the openings.
        val attrsMap = ktagsAttributes.removeAt(0)
        var bgColor = "#666666"
        var fgColor = "#ff0000"
        var kStyle = "0"
        attrsMap?.let {
            if (it.containsKey("kBgColor")) bgColor = it["kBgColor"]!!
            if (it.containsKey("kFgColor")) fgColor = it["kFgColor"]!!
            if (it.containsKey("kStyle")) kStyle = it["kStyle"]!!
        }
        // Color.parseColor throws IllegalArgumentException on an unknown color, and toInt throws
        // NumberFormatException on a non-numeric kStyle, so either fails the whole fromHtml call.
        editable.setSpan(
            RadiusBgSpan(Color.parseColor(bgColor), Color.parseColor(fgColor), view, kStyle.toInt()),
            startTag,
            endTag,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
}
