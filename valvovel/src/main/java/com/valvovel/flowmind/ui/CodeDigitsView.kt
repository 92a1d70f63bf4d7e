package com.valvovel.flowmind.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import com.valvovel.flowmind.R

/** The pairing code readout: each digit in a rounded cell, with a wider gap after the first
 *  group, all drawn on one canvas. Hidden from accessibility. */
class CodeDigitsView(context: Context) : View(context) {

    private val res: Resources = context.resources
    private val cellW = res.getDimension(R.dimen.fl_code_cell_width)
    private val cellH = res.getDimension(R.dimen.fl_code_cell_height)
    private val cellGap = res.getDimension(R.dimen.fl_code_cell_gap)
    private val groupGap = res.getDimension(R.dimen.fl_code_group_gap)
    private val radius = res.getDimension(R.dimen.fl_radius_s)
    private val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.fl_code_cell) }
    private val inkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.fl_code_ink)
        typeface = Typeface.MONOSPACE
        textAlign = Paint.Align.CENTER
        // The digits follow the font scale only up to MAX_FONT_SCALE.
        textSize = res.getDimension(R.dimen.fl_code_digit) / res.configuration.fontScale *
            res.configuration.fontScale.coerceAtMost(MAX_FONT_SCALE)
    }
    private val cell = RectF()
    private var digits = ""

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /** Shows [code] and redraws. */
    fun show(code: String) {
        digits = code
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (digits.isEmpty()) return
        // n cells with n−1 gaps, one of them wide; e.g. 6 digits gives 6 cells, 4 cell gaps and 1
        // group gap.
        val naturalWidth = cellW * digits.length + cellGap * (digits.length - 2) + groupGap
        // Shrink (never grow) the layout to fit the view; text is drawn at the same scale.
        val scale = (width / naturalWidth).coerceAtMost(1f)
        val boxW = cellW * scale
        // Height is only capped by the view, not scaled with the width.
        val boxH = cellH.coerceAtMost(height.toFloat())
        // Centres the scaled row horizontally.
        var x = (width - naturalWidth * scale) / 2f
        val baseSize = inkPaint.textSize
        inkPaint.textSize = baseSize * scale
        // Ascent is negative, so this centres the glyphs vertically in the cell.
        val baseline = (boxH - inkPaint.descent() - inkPaint.ascent()) / 2f
        for ((index, ch) in digits.withIndex()) {
            cell.set(x, 0f, x + boxW, boxH)
            canvas.drawRoundRect(cell, radius, radius, cellPaint)
            canvas.drawText(ch.toString(), x + boxW / 2f, baseline, inkPaint)
            // The wider gap follows the first group only.
            x += (if (index == GROUP - 1) groupGap else cellGap) * scale + boxW
        }
        inkPaint.textSize = baseSize // restore for the next draw
    }

    companion object {
        /**
         * Size of the first group, after which the wide gap is drawn.
         */
        private const val GROUP = 3
        private const val MAX_FONT_SCALE = 1.3f
    }
}
