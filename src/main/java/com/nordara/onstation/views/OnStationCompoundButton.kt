/*
 * A custom view combining an icon and a text label, inflated from a layout and configured from XML
 * attributes. The attribute-set constructor reads the label, image and sizing flags into fields
 * before setupViews runs, because setupViews reads those fields. Clicks go only through the icon:
 * the view registers itself on the image view and forwards each tap to the listener supplied by
 * callers. The remaining methods change the text, colour and image after inflation.
 */
package com.nordara.onstation.views

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.nordara.onstation.App
import com.nordara.onstation.R

import kotlin.math.roundToInt

class OnStationCompoundButton: ConstraintLayout, View.OnClickListener {
    var string: String? = ""
    var image: Drawable? = null
    var fixedWidth: Boolean? = null
    var accommodateLargerIcon: Boolean? = null
    var accommodateExtraLargeIcon: Boolean? = null

    var textView: TextView? = null
    var imageView: ImageView? = null
    var otherClickListener: View.OnClickListener? = null

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): super(context, attrs, defStyleAttr)

    /**
     * Only this constructor inflates the layout; when built through the primary one, textView and
     * imageView stay null and every setter does nothing.
     */
    constructor(context: Context, attrs: AttributeSet): this(context, attrs, 0) {
        val ta = context.theme.obtainStyledAttributes(
            attrs, R.styleable.OnStationCompoundButton, 0, 0
        )
        if (ta != null) {
            string = ta.getString(R.styleable.OnStationCompoundButton_string)
            image = ta.getDrawable(R.styleable.OnStationCompoundButton_image)
            // After this, the flags are never null, so setupViews always applies the space
            // visibility.
            fixedWidth = ta.getBoolean(R.styleable.OnStationCompoundButton_fixedWidth, false)
            accommodateLargerIcon = ta.getBoolean(R.styleable.OnStationCompoundButton_accommodateLargerIcon, false)
            accommodateExtraLargeIcon = ta.getBoolean(R.styleable.OnStationCompoundButton_accommodateExtraLargeIcon, false)

            ta.recycle()
        }

        setupViews()
    }

    private fun setupViews() {
        val view = inflate(App.ctx, R.layout.onstation_compound_button, this)

        textView = view.findViewById<TextView>(R.id.textview)
        textView?.text = string
        // Only the exact label "GPS" is made bold.
        if (string?.equals("GPS") == true) {
            textView?.setTypeface(textView?.typeface, Typeface.BOLD);
        }

        imageView = view.findViewById<ImageView>(R.id.imageview)
        imageView?.setImageDrawable(image)

        if (fixedWidth != null) {
            if (fixedWidth!!) {
                view.findViewById<View>(R.id.space).visibility = View.VISIBLE
            } else {
                view.findViewById<View>(R.id.space).visibility = View.GONE
            }
        }

        // For example, a 30 px icon width becomes 39.9, which rounds to 40; if both flags are set,
        // this result is scaled again below, giving 68.
        if (accommodateLargerIcon != null && accommodateLargerIcon!!) {
            imageView?.let { iv ->
                val params = iv.layoutParams
                params.width = (params.width * 1.33f).roundToInt()
                iv.layoutParams = params
            }
        }
        if (accommodateExtraLargeIcon != null && accommodateExtraLargeIcon!!) {
            imageView?.let { iv ->
                val params = iv.layoutParams as ViewGroup.MarginLayoutParams
                val width = (params.width * 1.70f).roundToInt()
                // Only "Camera" also grows in height (30 becomes 39) and moves up through a −20 px
                // top margin plus a −7 px translation.
                if (string == "Camera") {
                    params.height = (params.height * 1.3f).roundToInt()
                    params.setMargins(0, -20, 0, 0)
                    iv.translationY = -7f
                }
                params.width = width
                iv.layoutParams = params
            }
        }
    }

    /**
     * A null image view leaves nothing registered, and taps on the label never reach l.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        imageView?.setOnClickListener(this)
        otherClickListener = l
    }

    override fun onClick(v: View?) {
        // v is the image view, not this compound view.
        otherClickListener?.onClick(v)
    }

    fun setTextColor(color: Int) {
        textView?.setTextColor(color)
    }

    fun getDrawable(): Drawable? {
        return imageView?.drawable
    }

    fun setText(text: String) {
        textView?.text = text
    }

    fun setImage(drawable: Int) {
        imageView?.setImageDrawable(ContextCompat.getDrawable(App.ctx, drawable))
    }

    fun setImageWithRotation(drawable: Int, rotation: Float) {
        imageView?.setImageDrawable(ContextCompat.getDrawable(App.ctx, drawable))
        // setImage never resets this rotation, so it persists across later image changes.
        imageView?.rotation = rotation
    }

    fun text(): String {
        // With no text view, this returns the string "null".
        return textView?.text.toString()
    }

}
