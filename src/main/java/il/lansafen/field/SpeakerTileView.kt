/*
 * Builds a fixed-height banner whose rounded card holds a circular avatar, a name and channel text
 * column, and a clock time. The card slides up and down inside a clipping frame. bind() only fills
 * the views, while show() and hide() move the card and switch the frame's visibility. The card
 * starts shifted down by its own height, so it stays clipped out of sight until show() runs. Each
 * animation cancels the running one first, so quick show/hide calls carry on from the card's
 * current offset.
 */
package il.lansafen.field

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Speaker banner: photo tile + call info card that slides up from the bottom
 * edge on show() and slides away on hide(). Pure Views, animated with
 * ViewPropertyAnimator.
 */
class SpeakerTileView(ctx: Context, scale: Float = 1f) : FrameLayout(ctx) {
    // `scale` grows the whole tile and every internal size.
    private val d = resources.displayMetrics.density * scale
    /**
     * Used for the card height, the measured height and the hidden offset; density 2 with scale
     * 1.5 gives 78 * 3 = 234 px.
     */
    private val barH = 78 * d

    private val avatar = ImageView(ctx).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
    }
    private val nameV = TextView(ctx).apply {
        setTextColor(Color.WHITE); textSize = 22f * scale; maxLines = 1
        setTypeface(typeface, Typeface.BOLD)
    }
    private val chanV = TextView(ctx).apply {
        textSize = 15f * scale; maxLines = 1
    }
    private val timeV = TextView(ctx).apply {
        setTextColor(Color.argb(210, 200, 214, 222)); textSize = 20f * scale
        maxLines = 1; typeface = Typeface.MONOSPACE
    }

    private val bg = GradientDrawable().apply {
        cornerRadius = 22 * d
        setColor(Color.argb(230, 11, 24, 32))
        setStroke((2 * d).toInt(), Color.argb(102, 255, 255, 255))
    }
    private val card = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Right-to-left: the avatar sits at the right edge, the time at the left.
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        background = bg
        elevation = 12 * d
        // setPadding takes absolute left and right, so under RTL the 16d lands beside the time and
        // the 22d beside the avatar.
        setPadding((16 * d).toInt(), 0, (22 * d).toInt(), 0)
    }

    init {
        clipChildren = true
        clipToPadding = true
        val avatarSize = (56 * d).toInt()
        card.addView(
            avatar,
            LinearLayout.LayoutParams(avatarSize, avatarSize).apply {
                marginStart = 0
                // Under RTL, end is the avatar's left side, so this gap separates it from the text
                // column.
                marginEnd = (14 * d).toInt()
            },
        )
        val texts = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(nameV)
            addView(chanV)
        }
        // Zero width with weight 1 gives the text column only the width the avatar and time leave,
        // so a long name is cut to one line instead of pushing the time out.
        card.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        card.addView(timeV)
        addView(card, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barH.toInt()))
        // With clipChildren on, a card shifted by its full height draws nothing until show()
        // animates it to 0.
        card.translationY = barH
    }

    /** The fixed bar height in px. */
    val barPx: Int get() = barH.toInt()

    // Always exactly barPx tall, whatever height the parent offers.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the height spec is replaced; the parent's width spec passes through unchanged.
        super.onMeasure(
            widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec(barH.toInt(), View.MeasureSpec.EXACTLY),
        )
    }

    fun bind(name: String, channel: String?, at: Date, photo: Bitmap?, channelColor: Int,
             org: String? = null) {
        // The org name trails the speaker name after a separator, smaller and
        // amber so it never competes with the speaker name.
        nameV.text = if (!org.isNullOrBlank()) {
            SpannableStringBuilder("$name · ").apply {
                // The split index is the length after the separator, so both spans cover only the
                // org text; for name "Ab", "Ab · " gives split 5.
                val split = length
                append(org)
                setSpan(RelativeSizeSpan(0.72f), split, length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(Color.argb(230, 242, 201, 76)),
                    split, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } else {
            name
        }
        chanV.text = channel ?: ""
        // A null or blank channel removes the row, and the card's vertical centring keeps the name
        // alone in the middle.
        chanV.visibility = if (channel.isNullOrBlank()) View.GONE else View.VISIBLE
        chanV.setTextColor(channelColor)
        // Locale.US keeps the digits ASCII on any device locale, and HH gives 24-hour time.
        timeV.text = SimpleDateFormat("HH:mm:ss", Locale.US).format(at)
        if (photo != null) {
            avatar.setImageDrawable(
                RoundedBitmapDrawableFactory.create(resources, photo).apply { isCircular = true },
            )
            // This clears the padding and oval background that the no-photo branch sets, since a
            // reused tile may be rebound with a photo.
            avatar.setPadding(0, 0, 0, 0)
            avatar.background = null
        } else {
            // No photo: the app logo on a dark circle, inset so the mark reads.
            avatar.setImageResource(R.drawable.logo_shield)
            val p = (10 * d).toInt()
            avatar.setPadding(p, p, p, p)
            avatar.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.argb(255, 22, 50, 63))
            }
        }
    }

    fun show() {
        // Needed because hide() leaves the frame GONE once its animation finishes.
        visibility = View.VISIBLE
        card.animate().cancel()
        card.animate().translationY(0f).setDuration(220)
            .setInterpolator(DecelerateInterpolator()).start()
    }

    fun hide() {
        card.animate().cancel()
        // The end action runs only when the animation ends normally, so a show() that cancels this
        // slide keeps the frame visible.
        card.animate().translationY(barH).setDuration(180)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction { visibility = View.GONE }
            .start()
    }
}
