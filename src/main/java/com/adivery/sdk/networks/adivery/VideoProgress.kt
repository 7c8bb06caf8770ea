/*
 * Draws a horizontal progress bar: one rectangle across the whole view, then a second color
 * covering progress percent of the width from the left.
 */
package com.adivery.sdk.networks.adivery

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class VideoProgress : View {
    var progress: Float = 0f
        set(progress) {
            field = progress
            if (field < 0) field = 0f
            if (field > 100) field = 100f

            invalidate()
        }
    var paint = Paint()

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        paint.color = -0x78000000
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        paint.color = -0x23272b
        // At width 400 and progress 25, fills x from 0 to 100.
        canvas.drawRect(0f, 0f, width * progress / 100, height.toFloat(), paint)
    }
}
