/*
 * Provides stateless one-line helpers, each exposed to Java through @JvmStatic, for float scaling
 * and clamping, hash accumulation, string joining, JSON and preference reads, view setup and
 * warning logs. Each works only on its arguments, except readPref, which reads through
 * PairingStore.getPrefs, and the two warn methods, which write to Log.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.util.Log
import app.ui2.ShapeTools
import app.ui2.PairingStore
import java.util.HashMap
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

/** Small shared helpers for arithmetic, string building, views, preferences and logging. */
object ViewHelpers {

    /**
     * For example, value 5, origin 2, scale 3 and offset 1 give 10.
     */
    @JvmStatic
    fun scaleAndOffset(value: Float, origin: Float, scale: Float, offset: Float): Float =
            (value - origin) * scale + offset

    /**
     * Value 15, origin 10 and range 20 clamped to 0..1 give 0.25; coerceIn throws when min exceeds
     * max, and a NaN from a zero range passes through unclamped.
     */
    @JvmStatic
    fun normalizeClamped(value: Float, origin: Float, range: Float, min: Float, max: Float): Float =
            ((value - origin) / range).coerceIn(min, max)

    /**
     * roundToInt rounds halves up and throws on NaN, so 0.4 scaled by 255 gives 102 before
     * clamping.
     */
    @JvmStatic
    fun scaleRoundClamped(value: Float, scale: Float, offset: Float, min: Int, max: Int): Int =
            (value * scale + offset).roundToInt().coerceIn(min, max)

    /**
     * Int.hashCode is the value itself, so value 3, seed 7 and multiplier 31 give 310; the product
     * wraps on overflow.
     */
    @JvmStatic
    fun hashCombineInt(value: Int, seed: Int, multiplier: Int): Int =
            (value.hashCode() + seed) * multiplier

    /**
     * Same formula on String.hashCode, with the seed as the first argument.
     */
    @JvmStatic
    fun hashCombineString(seed: Int, multiplier: Int, value: String): Int =
            (value.hashCode() + seed) * multiplier

    /**
     * Boolean hashes are 1231 for true and 1237 for false, so this adds one of those to the seed.
     */
    @JvmStatic
    fun hashCombineBoolean(value: Boolean, seed: Int, multiplier: Int): Int =
            (value.hashCode() + seed) * multiplier

    /**
     * shape takes a GradientDrawable constant such as RECTANGLE or OVAL.
     */
    @JvmStatic
    fun shapeDrawable(shape: Int): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.setShape(shape)
        return drawable
    }

    /** Applies the padding and returns a fresh drawable for the caller to style. */
    @JvmStatic
    fun padLayout(layout: LinearLayout, left: Int, top: Int, right: Int, bottom: Int): GradientDrawable {
        // The returned drawable is not attached to the layout here.
        layout.setPadding(left, top, right, bottom)
        return GradientDrawable()
    }

    /** Applies the padding and returns a fresh drawable for the caller to style. */
    @JvmStatic
    fun padText(view: TextView, left: Int, top: Int, right: Int, bottom: Int): GradientDrawable {
        view.setPadding(left, top, right, bottom)
        return GradientDrawable()
    }

    /**
     * orientation is LinearLayout.HORIZONTAL or VERTICAL.
     */
    @JvmStatic
    fun linearLayout(activity: Activity, orientation: Int): LinearLayout {
        val layout = LinearLayout(activity)
        layout.orientation = orientation
        return layout
    }

    /**
     * Example: 3, 4, "size=" and "x" give "size=3x4".
     */
    @JvmStatic
    fun concatIntPair(first: Int, second: Int, prefix: String, separator: String): String =
            StringBuilder(prefix).append(first).append(separator).append(second).toString()

    @JvmStatic
    fun concatInt(value: Int, prefix: String): String =
            StringBuilder(prefix).append(value).toString()

    /**
     * Reads from the preferences that PairingStore resolves for prefsContext and returns defValue
     * when the key is absent.
     */
    @JvmStatic
    fun readPref(context: Context, paramName: String, prefsContext: Context, key: String, defValue: String?): String? =
            PairingStore.getPrefs(prefsContext).getString(key, defValue)

    /**
     * Example: "n=", 5 and "px" give "n=5px".
     */
    @JvmStatic
    fun concatIntBetween(prefix: String, value: Int, suffix: String): String =
            StringBuilder(prefix).append(value).append(suffix).toString()

    @JvmStatic
    fun concat3(first: String, second: String, third: String): String = first + second + third

    /**
     * Mutates the caller's builder and returns its whole content, including any text it already
     * held.
     */
    @JvmStatic
    fun appendTwo(builder: StringBuilder, first: String, second: String): String {
        builder.append(first)
        builder.append(second)
        return builder.toString()
    }

    @JvmStatic
    fun lowerCase(locale: Locale, localeName: String, text: String, targetLocale: Locale, resultName: String): String =
            text.lowercase(targetLocale)

    /**
     * optString returns fallback when the key is missing, and the result is trimmed in both cases.
     */
    @JvmStatic
    fun optTrimmed(json: JSONObject, key: String, fallback: String, resultName: String): String =
            json.optString(key, fallback).trim()

    /** Reads [primaryKey], falling back to [key] and then to [fallback], trimmed. */
    @JvmStatic
    fun optTrimmedFallback(json: JSONObject, key: String, fallback: String, primaryKey: String, resultName: String): String =
            json.optString(primaryKey, json.optString(key, fallback)).trim()

    /**
     * Paint alpha ranges from 0 to 255; 0.5 scaled by 255 gives 127.5, which rounds to 128 before
     * clamping.
     */
    @JvmStatic
    fun setScaledAlpha(value: Float, scale: Float, min: Int, max: Int, paint: Paint) {
        paint.alpha = (value * scale).roundToInt().coerceIn(min, max)
    }

    /**
     * When both keys are equal, the second value overwrites the first.
     */
    @JvmStatic
    fun putTwo(firstValue: Int, map: HashMap<String, Int>, firstKey: String, secondValue: Int, secondKey: String) {
        map.put(firstKey, firstValue)
        map.put(secondKey, secondValue)
    }

    /**
     * radius is given in dp and converted through ShapeTools.dpToFloat for this activity.
     */
    @JvmStatic
    fun roundedShape(drawable: GradientDrawable, shape: Int, activity: Activity, radius: Float) {
        drawable.setShape(shape)
        drawable.setCornerRadius(ShapeTools.dpToFloat(activity, radius))
    }

    /**
     * setTextSize with a float uses sp units, and style takes Typeface constants such as
     * Typeface.BOLD.
     */
    @JvmStatic
    fun styleText(view: TextView, text: String, size: Float, family: String, style: Int) {
        view.setText(text)
        view.setTextSize(size)
        view.setTypeface(Typeface.create(family, style))
    }

    /**
     * Throws for any non-null value and returns normally only for null.
     */
    @JvmStatic
    fun failIfNotNull(value: Any?) {
        if (value != null) {
            throw ClassCastException()
        }
    }

    /**
     * The tag is the last argument, and the message is prefix followed by value.
     */
    @JvmStatic
    fun warnInt(prefix: String, value: Int, tag: String) {
        Log.w(tag, StringBuilder(prefix).append(value).toString())
    }

    @JvmStatic
    fun warnString(prefix: String, value: String, tag: String) {
        Log.w(tag, StringBuilder(prefix).append(value).toString())
    }
}
