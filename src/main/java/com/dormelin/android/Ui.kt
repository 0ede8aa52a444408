/*
 * Builds every view the screens use, in two skins chosen by the sl flag, which is read once when a
 * Ui is created. Most helpers branch on sl and return a fully styled view; sizes are given in dp
 * or sp and converted through dp/dpf using the display density. Small builders (label, bg, icon,
 * vertical, row, fill, pressable) are combined into larger ones such as card, banner, navBar,
 * gameCard and optionRow. The tone helpers map Tone values and status colors to colors and icon
 * resources for banners, chips and notices.
 */
package com.dormelin.android

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** View-building helpers, shared by every screen. Each helper branches on the
 *  Brand.isSl gate; every Signal Lab reskin is branch-local. */
class Ui(private val context: Context) {
    /**
     * Pixels per dp for this context's display, captured once; every dp and dpf conversion
     * multiplies by it.
     */
    private val density = context.resources.displayMetrics.density
    /** Read once at construction. */
    val sl: Boolean = Brand.isSl

    /**
     * Truncates toward zero, so at density 2.75, dp(10) = 27.5 becomes 27 px, and at density 0.75,
     * dp(1) becomes 0.
     */
    fun dp(v: Int) = (v * density).toInt()
    /**
     * Unrounded variant for APIs that take float pixels, such as corner radii.
     */
    fun dpf(v: Float) = v * density

    /** Solid rounded fill with an optional stroke (at least 1px wide). */
    fun bg(color: Int, radiusDp: Float, stroke: Int? = null, strokeDp: Float = 1f) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dpf(radiusDp)
        // The stroke width is truncated and then clamped, so a 1dp stroke at density 0.75 (0.75
        // px, truncated to 0) still draws 1 px wide.
        if (stroke != null) setStroke(dpf(strokeDp).toInt().coerceAtLeast(1), stroke)
    }

    /** Themed text: in SL the size goes through slSize first. */
    fun text(value: String, sp: Float, color: Int = Theme.DIM, bold: Boolean = false,
             mono: Boolean = false): TextView = label(
        value, if (sl) slSize(sp) else sp, color, bold, mono)

    /** SL type mapping: sizes up to 15sp are bumped one step (11→12 … 15→16);
     *  larger sizes pass through. */
    fun slSize(sp: Float): Float = when {
        // Branches are checked in order, so fractional sizes round up to the next step: 9sp and
        // 11sp give 12sp, 12.5sp gives 14sp, and 16sp is returned unchanged.
        sp <= 11f -> 12f
        sp <= 12f -> 13f
        sp <= 13f -> 14f
        sp <= 14f -> 15f
        sp <= 15f -> 16f
        else -> sp
    }

    /**
     * Uses sp exactly as given; only text() applies the SL size bump. SL components that call
     * label directly therefore set their final size themselves.
     */
    fun label(value: String, sp: Float, color: Int = Theme.DIM, bold: Boolean = false,
              mono: Boolean = false) = TextView(context).apply {
        text = value; textSize = sp; setTextColor(color)
        // Mono takes precedence over bold here, so the next line restores bold for a mono-and-bold
        // request.
        typeface = if (mono) Typeface.MONOSPACE else if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        if (mono && bold) setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
        // Every label in the SL skin gets tabular figures, so digits keep equal widths as numbers
        // change.
        if (sl) setFontFeatureSettings("tnum")  // tabular figures
    }

    fun vertical(spacingDp: Int = 0) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // SHOW_DIVIDER_MIDDLE puts the gap only between children, never before the first or after
        // the last. With spacing 0 no divider is set at all.
        if (spacingDp > 0) { showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            dividerDrawable = space(spacingDp) }
    }

    fun row(spacingDp: Int = 0) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        if (spacingDp > 0) { showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            // The horizontal flag makes space() size the gap by width instead of height.
            dividerDrawable = space(spacingDp, horizontal = true) }
    }

    /**
     * A transparent drawable used only for its intrinsic size: a vertical LinearLayout reads the
     * divider's height and a horizontal one reads its width, so the other dimension is a nominal 1
     * px.
     */
    private fun space(dpValue: Int, horizontal: Boolean = false): GradientDrawable =
        GradientDrawable().apply { setColor(Color.TRANSPARENT)
            val v = dp(dpValue)
            if (horizontal) setSize(v, 1) else setSize(1, v) }

    /** The brand mark; in SL clipped to a rounded outline. Decorative. */
    fun brandMark(size: Int = 40) = ImageView(context).apply {
        if (sl) {
            setImageResource(R.drawable.ic_sl_mark)
            scaleType = ImageView.ScaleType.FIT_XY
            // The corner radius scales with the mark: at the default size 40 it is 9.6dp.
            outlineProvider = roundOutline(size * 0.24f)
            // Without clipToOutline the outline provider would only shape the shadow, not clip the
            // image.
            clipToOutline = true
        } else setImageResource(R.mipmap.ic_launcher)
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
        // Hidden from accessibility services because the mark carries no information of its own.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun roundOutline(radiusDp: Float) = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // The rectangle is computed each time the outline is requested, from the view's
            // current size, so it follows layout changes.
            outline.setRoundRect(0, 0, view.width, view.height, dpf(radiusDp))
        }
    }

    fun weight() = View(context).apply {
        // Zero width with weight 1 makes the view take all leftover width in a horizontal row,
        // pushing later siblings to the end edge.
        layoutParams = LinearLayout.LayoutParams(0, 1, 1f)
    }

    fun fill(view: View, weight: Float = 1f): View {
        // Replaces any layout params already on the view. The zero width plus weight only shares
        // space when the parent is a horizontal LinearLayout.
        view.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)
        return view
    }

    fun full(view: View): View {
        // Full parent width and content height, also replacing existing params.
        view.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return view
    }

    /** A card surface with themed padding and border. */
    fun card(tint: Int? = null): LinearLayout = if (sl) {
        vertical(12).apply {
            setPadding(dp(16), dp(16), dp(16), dp(16))
            // A tinted card gets a 1.5dp stroke in the tint; an untinted card gets a 1dp stroke in
            // the border color. The non-SL branch below applies the same rule with smaller padding
            // and radius.
            background = bg(Theme.CARD, 16f, tint ?: Theme.BORDER, if (tint != null) 1.5f else 1f)
        }
    } else vertical(10).apply {
        setPadding(dp(14), dp(14), dp(14), dp(14))
        background = bg(Theme.CARD, 14f, tint ?: Theme.BORDER, if (tint != null) 1.5f else 1f)
    }

    /** A status pill; the caller picks the fg/fill pair. */
    fun pill(value: String, fg: Int, fill: Int): TextView = if (sl) {
        // Uses label, not text, so the SL pill stays at exactly 12sp without the slSize bump.
        label(value, 12f, fg, bold = true).apply {
            setPadding(dp(10), dp(4), dp(10), dp(4))
            background = bg(fill, 8f)
            gravity = Gravity.CENTER
        }
    } else text(value, 11f, fg, bold = true).apply {
        setPadding(dp(12), dp(5), dp(12), dp(5))
        // A 100dp radius is far larger than the pill's height, which gives it fully rounded
        // capsule ends. Because sl is false in this branch, text() keeps the 11sp size unchanged.
        background = bg(fill, 100f)
    }

    /** If `filled` (default) the button has a solid background with the given color.
     *  The primary ACCENT action renders as a diagonal 3-stop gradient
     *  (gold_light → accent → gold_dark). */
    fun button(title: String, color: Int, filled: Boolean = true, sp: Float = 14f,
               action: () -> Unit): Button = if (sl) {
        // In SL, all styling and state handling is delegated to slButton.
        slButton(title, color, filled, sp, action)
    } else Button(context).apply {
        text = title; isAllCaps = false; textSize = sp; typeface = Typeface.DEFAULT_BOLD
        // Clearing the platform minimum sizes lets padding and text alone decide the button's
        // size.
        minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
        // Removes the default press elevation animation, so the flat background drawable is the
        // only feedback.
        stateListAnimator = null
        setPadding(dp(14), dp(8), dp(14), dp(8))
        // Filled ACCENT gets BG text, other filled colors get TEXT, and unfilled buttons use the
        // color itself as the text color.
        setTextColor(if (filled) (if (color == Theme.ACCENT) Theme.BG else Theme.TEXT) else color)
        // Only a filled ACCENT button gets the gradient; every other case falls through to the
        // solid bg below.
        val gradient: Drawable? = if (filled && color == Theme.ACCENT) {
            GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(
                Theme.GOLD_LIGHT, Theme.ACCENT, Theme.GOLD_DARK
            )).apply { cornerRadius = dpf(9f) }
        } else null
        // Unfilled buttons get a 16%-alpha wash of their color behind text in the full color.
        background = gradient ?: bg(if (filled) color else Theme.alpha(color, 0.16), 9f)
        setOnClickListener { action() }
    }

    /** The SL button: filled primary = accent gradient with white text;
     *  unfilled ACCENT = felt fill with a highlight border; BAD = transparent
     *  with a tinted border; others = tinted fill and border. 12dp radius,
     *  48dp minimum height; separate pressed and disabled states. */
    private fun slButton(title: String, color: Int, filled: Boolean, sp: Float,
                         action: () -> Unit): Button = Button(context).apply {
        // The size goes through slSize, then is floored at 14sp: sp 12 becomes 13, then 14; sp 16
        // stays 16.
        text = title; isAllCaps = false; textSize = maxOf(14f, slSize(sp));
        typeface = Typeface.DEFAULT_BOLD; setFontFeatureSettings("tnum")
        // Sets the 48dp minimum height on both the TextView and View minimums so neither smaller
        // value applies.
        minWidth = 0; minimumWidth = 0; minHeight = dp(48); minimumHeight = dp(48)
        stateListAnimator = null
        setPadding(dp(16), dp(6), dp(16), dp(6))
        // accent and confirm cannot both be true: ACCENT filled is accent, ACCENT unfilled is
        // confirm.
        val accent = filled && color == Theme.ACCENT
        val confirm = !accent && color == Theme.ACCENT
        val fg = when {
            accent -> Color.WHITE
            confirm -> Theme.HIGHLIGHT
            else -> color
        }
        val idle: Drawable = when {
            accent -> GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Theme.current.accent, Theme.current.accentEnd)).apply { cornerRadius = dpf(12f) }
            confirm -> bg(Theme.FELT, 12f, Theme.HIGHLIGHT)
            // BAD gets an idle look of its own, but no pressed look of its own; its pressed state
            // falls to the generic tinted case.
            color == Theme.BAD -> bg(Color.TRANSPARENT, 12f, Theme.alpha(color, 0.55))
            else -> bg(Theme.alpha(color, 0.14), 12f, Theme.alpha(color, 0.5))
        }
        val pressed: Drawable = when {
            // The accent pressed state drops the gradient for a solid pressed fill with no stroke.
            accent -> bg(Theme.current.accentPressed, 12f)
            confirm -> bg(Theme.alpha(Theme.HIGHLIGHT, 0.18), 12f, Theme.HIGHLIGHT)
            else -> bg(Theme.alpha(color, 0.24), 12f, Theme.alpha(color, 0.7))
        }
        // Disabled accent buttons use the busy fill without a stroke; all others use the card fill
        // with the border stroke.
        val disabled: Drawable = bg(if (accent) Theme.current.busyFill else Theme.CARD, 12f,
            if (accent) null else Theme.BORDER)
        // StateListDrawable uses the first entry that matches, so disabled is listed before
        // pressed and a disabled button never shows the pressed look. The empty state set matches
        // everything and must stay last.
        background = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), disabled)
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
            addState(intArrayOf(), idle)
        }
        // The same first-match order applies here: the disabled color comes first and the empty
        // set is the fallback, which uses fg.
        setTextColor(ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(if (accent) Theme.DIM else Theme.TEXT_TERTIARY, fg)))
        setOnClickListener { action() }
    }

    /** Disable a view AND dim it (0.45) so the disabled state reads at a glance —
     *  otherwise a greyed control can look fully enabled. In the SL skin buttons
     *  keep their alpha and carry the disabled state in their own fills instead. */
    fun enable(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        // Example: in SL a disabled Button stays at alpha 1, while a disabled row or card still
        // drops to 0.45. Calling this overrides any alpha a builder set at creation.
        view.alpha = if (enabled || (sl && view is Button)) 1f else 0.45f
    }

    /**
     * The default input type is single-line URI text; callers pass other InputType flags for
     * numbers or passwords.
     */
    fun field(hintText: String, type: Int = InputType.TYPE_CLASS_TEXT or
              InputType.TYPE_TEXT_VARIATION_URI, mono: Boolean = false) =
        EditText(context).apply {
            // Field sizes are fixed per skin (16sp in SL) instead of going through slSize.
            hint = hintText; inputType = type; textSize = if (sl) 16f else 15f
            setTextColor(if (sl) Theme.TEXT_PRIMARY else Color.WHITE)
            setHintTextColor(if (sl) Theme.TEXT_TERTIARY else Theme.alpha(Theme.DIM, 0.8))
            setSingleLine()
            // Entered values are neither saved with the view state nor offered to autofill.
            isSaveEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            if (mono) typeface = Typeface.MONOSPACE
            if (sl) {
                setFontFeatureSettings("tnum")
                minHeight = dp(50)
                // The SL field uses a state list so the border changes on focus; the other skin
                // has a flat fill with no stroke.
                background = fieldBackground(Theme.WHITE_07)
                setPadding(dp(14), dp(12), dp(14), dp(12))
            } else {
                background = bg(Theme.WHITE_07, 12f)
                setPadding(dp(13), dp(12), dp(13), dp(12))
            }
        }

    /** Outlined field states: border color idle, 1.5dp highlight on focus. */
    fun fieldBackground(fill: Int): StateListDrawable = StateListDrawable().apply {
        // The focused entry must precede the empty catch-all entry, or the focus highlight would
        // never be chosen.
        addState(intArrayOf(android.R.attr.state_focused), bg(fill, 12f, Theme.HIGHLIGHT, 1.5f))
        addState(intArrayOf(), bg(fill, 12f, Theme.BORDER))
    }

    /** A tonal status banner: a tinted fill plus a full border. `trailing`
     *  rides to the right of the title block. */
    fun banner(icon: String, color: Int, title: String, detail: String,
               trailing: View? = null): LinearLayout = if (sl) {
        // In SL the leading glyph is a tinted icon picked from the banner color through toneOf and
        // toneIcon.
        row(10).apply {
            setPadding(dp(12), dp(12), dp(12), dp(12))
            background = bg(Theme.alpha(color, 0.10), 12f, Theme.alpha(color, 0.4))
            addView(icon(toneIcon(toneOf(color)), color, 18))
            val copy = vertical(2).apply {
                addView(label(title, 15f, Theme.TEXT_PRIMARY, bold = true))
                // An empty detail adds no second line, so the title sits alone.
                if (detail.isNotEmpty()) addView(label(detail, 13f, Theme.DIM))
            }
            // Filling the copy column gives it all free width, which keeps trailing at the end
            // edge.
            addView(fill(copy))
            if (trailing != null) addView(trailing)
        }
    } else row(10).apply {
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = bg(Theme.alpha(color, 0.12), 12f, Theme.alpha(color, 0.45))
        // The other skin draws the icon argument as a bold text glyph in the banner color.
        addView(text(icon, 16f, color, bold = true))
        val copy = vertical(2).apply {
            addView(text(title, 14f, Color.WHITE, bold = true))
            if (detail.isNotEmpty()) addView(text(detail, 12f))
        }
        addView(fill(copy))
        if (trailing != null) addView(trailing)
    }

    /** A pushed screen's nav bar: a back target on the start edge and a
     *  centered title. SL uses a 56dp container with a chevron icon; the
     *  other skin a 40dp bar with a "‹ Back" text link. */
    fun navBar(back: String, title: String, onBack: () -> Unit): FrameLayout =
        if (sl) FrameLayout(context).apply {
            // The 56dp container wraps a 48dp back target, which keeps a minimum touch height.
            minimumHeight = dp(56)
            addView(row(4).apply {
                minimumHeight = dp(48)
                setPadding(dp(4), 0, dp(12), 0)
                addView(icon(R.drawable.ic_sl_back, Theme.LINK, 20))
                addView(label(back, 15f, Theme.LINK))
                isClickable = true
                // Prefixes a fixed string to the back label, so screen readers announce it as a
                // back action.
                contentDescription = "返回$back"
                pressable(this, 10f)
                setOnClickListener { onBack() }
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
            addView(label(title, 18f, Theme.TEXT_PRIMARY, bold = true),
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        } else FrameLayout(context).apply {
            minimumHeight = dp(40)
            // The other skin uses a text link whose chevron is part of the string, with no icon
            // view.
            addView(text("‹ $back", 15f, Theme.ACCENT).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(8), dp(16), dp(8)); isClickable = true
                contentDescription = "返回$back"
                setOnClickListener { onBack() }
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
            addView(text(title, 17f, Color.WHITE, bold = true), FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }

    /** A launch-page game button: a hexagon mark with the game's letter, an
     *  optional "last used" pill, the title and a one-line detail. */
    fun gameCell(mark: String, title: String, detail: String, last: Boolean,
                 enabled: Boolean, action: () -> Unit): LinearLayout =
        vertical(6).apply {
            setPadding(dp(12), dp(12), dp(12), dp(12))
            // The last-used cell gets a brighter fill and an accent-tinted stroke; others get a
            // faint white stroke.
            background = bg(Theme.alpha(Color.WHITE, if (last) 0.07 else 0.03), 12f,
                if (last) Theme.alpha(Theme.ACCENT, 0.65) else Theme.alpha(Color.WHITE, 0.08))
            // Hexagon mark with the letter centered over it.
            addView(row().apply {
                addView(FrameLayout(context).apply {
                    // A filled hexagon marks the last-used game and an outline marks the rest.
                    // Font padding is removed so the glyph and the letter overlap truly centered.
                    addView(text(if (last) "⬢" else "⬡", 30f,
                        if (last) Theme.ACCENT else Theme.alpha(Theme.ACCENT, 0.7)).apply { includeFontPadding = false },
                        FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                    // The letter is drawn in BG over the filled hexagon and in ACCENT over the
                    // outline, so it stays readable on both.
                    addView(text(mark, 11f, if (last) Theme.BG else Theme.ACCENT, bold = true).apply { includeFontPadding = false },
                        FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                })
                // The weight spacer pushes the optional pill to the row's end edge.
                addView(weight())
                if (last) addView(pill("上次", Theme.BG, Theme.ACCENT).apply {
                    // Replaces the padding pill() set, giving the same size in both skins.
                    setPadding(dp(10), dp(4), dp(10), dp(4))
                })
            })
            addView(text(title, 17f, Color.WHITE, bold = true))
            addView(text(detail, 11f).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            })
            // Because isEnabled is set to the caller's flag, a disabled cell receives touches but
            // does not fire the click listener.
            isClickable = true
            setOnClickListener { action() }
            isEnabled = enabled
            alpha = if (enabled) 1f else 0.45f
            // Builds one spoken label from title and detail, plus a suffix only when the cell is
            // the last used.
            contentDescription = "游戏 $title，$detail${if (last) "，上次使用" else ""}"
        }

    /** An SL launch-page game card: a mark tile, title, up to two lines of
     *  detail and an optional "last used" pill. `wide` lays it out as one row
     *  with a trailing chevron; otherwise the copy sits under the tile. */
    fun gameCard(mark: String, markColor: Int, title: String, detail: String,
                 last: Boolean, enabled: Boolean, wide: Boolean,
                 action: () -> Unit): LinearLayout = run {
        // The title is capped at one line and the detail at two, both ellipsized at the end, so
        // card heights stay bounded.
        val copy = vertical(2).apply {
            addView(label(title, 17f, Theme.TEXT_PRIMARY, bold = true).apply { maxLines = 1
                ellipsize = TextUtils.TruncateAt.END })
            addView(label(detail, 13f, Theme.DIM).apply { maxLines = 2
                ellipsize = TextUtils.TruncateAt.END })
        }
        val hint = if (last)
            // The pill exists only for the last-used card; it is placed differently by layout
            // below.
            pill("上次", Theme.SELECTED, Theme.alpha(Theme.SELECTED, 0.16)) else null
        (if (wide) row(14) else vertical(10)).apply {
            setPadding(dp(16), dp(16), dp(16), dp(16))
            // Wide cards get an 84dp minimum height and stacked cards 64dp; the tile is 52dp or
            // 44dp.
            minimumHeight = dp(if (wide) 84 else 64)
            background = if (last) bg(Theme.FELT, 16f, Theme.SELECTED, 1.5f)
                else bg(Theme.CARD, 16f, Theme.BORDER)
            val tile = if (wide) 52 else 44
            val markView = label(mark, if (wide) 26f else 22f, markColor, bold = true).apply {
                gravity = Gravity.CENTER
                includeFontPadding = false
                // The tile fill is a fixed color that is the same in every theme.
                background = bg(SlTokens.CARD_FACE, 12f)
                layoutParams = LinearLayout.LayoutParams(dp(tile), dp(tile))
                // The mark is hidden from accessibility because the card's contentDescription
                // already names the game.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            if (wide) {
                // One row: tile / copy / pill / chevron.
                addView(markView)
                addView(fill(copy))
                if (hint != null) addView(hint)
                // The chevron is only shown in the wide layout.
                addView(icon(R.drawable.ic_sl_chevron, Theme.TEXT_TERTIARY, 18))
            } else {
                // In the stacked layout the tile sits at the start and the weight spacer pushes
                // the pill to the end, with the copy below.
                addView(row().apply { addView(markView); addView(weight()); if (hint != null) addView(hint) })
                addView(copy)
            }
            isClickable = true
            // The ripple mask radius of 16 matches the card's 16dp corners, so press feedback
            // stays inside them.
            pressable(this, 16f)
            setOnClickListener { action() }
            isEnabled = enabled
            alpha = if (enabled) 1f else 0.45f
            contentDescription = "游戏 $title，$detail${if (last) "，上次使用" else ""}"
        }
    }

    /** A selection row: leading glyph (a radio icon in SL), title + detail and
     *  a trailing pill; `selected` highlights it. `enabled` dims the row and
     *  ignores taps. */
    fun optionRow(icon: String, title: String, detail: String, selected: Boolean,
                  pill: String, enabled: Boolean = true,
                  action: () -> Unit): LinearLayout = if (sl) {
        row(12).apply {
            setPadding(dp(14), dp(12), dp(12), dp(12))
            minimumHeight = dp(64)
            // Selected = selected-color stroke over felt; otherwise a border only.
            background = if (selected) bg(Theme.FELT, 12f, Theme.SELECTED, 1.5f)
                else bg(Color.TRANSPARENT, 12f, Theme.BORDER)
            // The radio icon and its tint both follow selected: the selected color when on,
            // tertiary text color when off.
            addView(icon(if (selected) R.drawable.ic_sl_radio_on else R.drawable.ic_sl_radio_off,
                if (selected) Theme.SELECTED else Theme.TEXT_TERTIARY, 20))
            addView(vertical(2).apply {
                addView(label(title, 16f, Theme.TEXT_PRIMARY, bold = true))
                addView(label(detail, 13f, Theme.DIM))
            }.let { fill(it) })
            // The pill's text and fill follow selected too: the selected color over its 16% wash,
            // or dim text over 8% white.
            addView(pill(pill, if (selected) Theme.SELECTED else Theme.DIM,
                Theme.alpha(if (selected) Theme.SELECTED else Color.WHITE, if (selected) 0.16 else 0.08)))
            isClickable = true
            pressable(this, 12f)
            setOnClickListener { action() }
            isEnabled = enabled
            alpha = if (enabled) 1f else 0.45f
            // Screen readers hear title, detail and the pill text as one label.
            contentDescription = "$title，$detail，$pill"
        }
    } else row(12).apply {
        setPadding(dp(12), dp(10), dp(12), dp(10))
        // In the other skin, selection shows as a brighter fill plus an accent stroke, matching
        // gameCell's last-used style.
        background = bg(Theme.alpha(Color.WHITE, if (selected) 0.07 else 0.03), 12f,
            if (selected) Theme.alpha(Theme.ACCENT, 0.65) else Theme.alpha(Color.WHITE, 0.08))
        // The leading glyph is text, colored accent when selected and faded dim otherwise.
        addView(text(icon, 15f, if (selected) Theme.ACCENT else Theme.alpha(Theme.DIM, 0.55),
            bold = true))
        addView(vertical(1).apply {
            addView(text(title, 14f, Color.WHITE, bold = true))
            addView(text(detail, 11f))
        }.let { fill(it) })
        addView(pill(pill, if (selected) Theme.BG else Theme.DIM,
            if (selected) Theme.ACCENT else Theme.alpha(Color.WHITE, 0.1)))
        isClickable = true
        setOnClickListener { action() }
        isEnabled = enabled
        alpha = if (enabled) 1f else 0.45f
        contentDescription = "$title，$detail，$pill"
    }

    /** A drawable resource tinted to `color`. Decorative: every icon sits
     *  beside its text. */
    fun icon(res: Int, color: Int, sizeDp: Int) = ImageView(context).apply {
        // mutate() gives this view its own drawable state, so the tint does not change other views
        // that load the same resource. A null drawable leaves the image empty.
        setImageDrawable(context.getDrawable(res)?.mutate()?.apply { setTint(color) })
        // notice() casts these params to LinearLayout.LayoutParams, so they must stay of that
        // type.
        layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /** Tone → status color. */
    fun toneColor(tone: Tone): Int = when (tone) {
        // Each Tone maps to exactly one status color; toneOf maps colors back.
        Tone.NEUTRAL -> Theme.DIM
        Tone.PROGRESS -> Theme.HIGHLIGHT
        Tone.SUCCESS -> Theme.OK
        Tone.WARNING -> Theme.AMBER
        Tone.ERROR -> Theme.BAD
    }

    /** Status color → Tone, for picking a banner icon. */
    private fun toneOf(color: Int): Tone = when (color) {
        // Compares int color values, and the first matching branch wins. BUSY maps to WARNING,
        // unlisted colors map to NEUTRAL, and PROGRESS is never returned.
        Theme.BAD -> Tone.ERROR
        Theme.OK -> Tone.SUCCESS
        Theme.AMBER, Theme.BUSY -> Tone.WARNING
        else -> Tone.NEUTRAL
    }

    /**
     * The SL icon resource for each tone; used when a status gives no icon of its own.
     */
    fun toneIcon(tone: Tone): Int = when (tone) {
        Tone.ERROR -> R.drawable.ic_sl_cross
        Tone.SUCCESS -> R.drawable.ic_sl_check
        Tone.WARNING -> R.drawable.ic_sl_warn
        Tone.PROGRESS -> R.drawable.ic_sl_progress
        Tone.NEUTRAL -> R.drawable.ic_sl_info
    }

    /** A status chip: a tone-colored icon plus text on a tinted fill. */
    fun chip(state: StatusText): LinearLayout {
        // One tone color drives the icon tint, the text color and the 14% background wash.
        val c = toneColor(state.tone)
        return row(6).apply {
            setPadding(dp(10), dp(5), dp(10), dp(5))
            background = bg(Theme.alpha(c, 0.14), 8f)
            addView(icon(state.icon ?: toneIcon(state.tone), c, 14))   // falls back to the tone's glyph
            // Chips stay on one line; the text does not wrap.
            addView(label(state.text, 13f, c, bold = true).apply { maxLines = 1 })
            // The row itself carries the status text for accessibility, since the icon is
            // decorative.
            contentDescription = state.text
        }
    }

    /** An inline status line: a tone icon followed by wrapping text. */
    fun notice(state: StatusText): LinearLayout = row(6).apply {
        // Top gravity keeps the icon at the first line when the text wraps to several.
        gravity = Gravity.TOP
        val c = toneColor(state.tone)
        val glyph = icon(state.icon ?: toneIcon(state.tone), c, 14)
        // Relies on icon() having set LinearLayout.LayoutParams; other params here would fail the
        // cast.
        glyph.layoutParams = (glyph.layoutParams as LinearLayout.LayoutParams).apply {
            topMargin = dp(3)   // aligns the icon with the first text line
        }
        addView(glyph)
        // Filling the label gives it the remaining width, so long text wraps instead of pushing
        // past the edge.
        addView(fill(label(state.text, 13f, c)))
    }

    /** A section-heading row: an optional leading icon, the title, and an
     *  optional `trailing` view on the right edge. */
    fun sectionHeader(iconRes: Int?, title: String, iconColor: Int,
                      trailing: View? = null): LinearLayout =
        row(8).apply {
            if (iconRes != null) addView(icon(iconRes, iconColor, 20))
            // The filled title takes the free width, placing trailing at the end edge.
            addView(fill(label(title, 18f, Theme.TEXT_PRIMARY, bold = true)))
            if (trailing != null) addView(trailing)
        }

    /** A quiet text action with an optional leading icon. */
    fun textButton(title: String, color: Int = Theme.LINK, iconRes: Int? = null,
                   action: () -> Unit): LinearLayout = row(6).apply {
        gravity = Gravity.CENTER
        // The 48dp minimum keeps a comfortable touch target even though the text is small.
        minimumHeight = dp(48)
        setPadding(dp(10), 0, dp(10), 0)
        if (iconRes != null) addView(icon(iconRes, color, 18))
        addView(label(title, 14f, color, bold = true).apply { maxLines = 1 })
        isClickable = true
        contentDescription = title
        // The ripple uses a 10dp radius; the row has no background of its own.
        pressable(this, 10f)
        setOnClickListener { action() }
    }

    /** A 1dp (at least 1px) border-colored rule. */
    fun divider() = View(context).apply {
        setBackgroundColor(Theme.BORDER)
        // The height is clamped so the rule stays visible at densities below 1, where dp(1)
        // truncates to 0.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(1).coerceAtLeast(1))
    }

    /** A wrapping horizontal flow row; spacing is in dp. */
    fun flow(spacingDp: Int) = FlowRow(context, dp(spacingDp))

    /** Ripple feedback: a white-10% ripple masked to the given radius (dp). */
    fun pressable(view: View, radiusDp: Float) {
        // The ripple is set as the foreground, so it draws over the children and leaves any
        // background in place. The rounded mask limits the ripple to the given radius.
        view.foreground = RippleDrawable(
            ColorStateList.valueOf(Theme.alpha(Color.WHITE, 0.1)),
            null, bg(Color.WHITE, radiusDp))
    }
}
