/*
 * Base class holding one object, impl, that is either a sun.misc.Unsafe or a ToastDisplay, chosen
 * by constructor. The no-argument constructor picks ToastHelper's presenter on API 30 and above
 * and SnackbarHelper's below. Each method casts impl to the type it needs, so showToast works only
 * after the no-argument constructor and the remaining methods only after the Unsafe constructor;
 * otherwise the cast throws ClassCastException.
 */
package app.support2

import android.content.Context
import android.os.Build
import sun.misc.Unsafe
import java.lang.reflect.Field

abstract class MemoryAccessor {
    protected val impl: Any

    constructor(unsafe: Unsafe) {
        impl = unsafe
    }

    constructor() {
        impl = if (Build.VERSION.SDK_INT >= 30) ToastHelper.impl else SnackbarHelper.impl
    }

    fun showToast(context: Context, resId: Int) = (impl as ToastDisplay).showResource(context, resId)
    /**
     * An array element's offset is arrayBaseOffset2 plus index times arrayIndexScale2, e.g. base
     * 16, scale 4, index 3 gives 28.
     */
    fun arrayBaseOffset2(cls: Class<*>) = (impl as Unsafe).arrayBaseOffset(cls)
    fun arrayIndexScale2(cls: Class<*>) = (impl as Unsafe).arrayIndexScale(cls)
    /**
     * field is a byte offset from objectFieldOffset2 or the array formula, not a field index.
     */
    fun getInt2(bag: Any, field: Long) = (impl as Unsafe).getInt(bag, field)
    fun getLong2(bag: Any, field: Long) = (impl as Unsafe).getLong(bag, field)
    fun objectFieldOffset2(field: Field) = (impl as Unsafe).objectFieldOffset(field)
    fun getObject2(bag: Any, field: Long) = (impl as Unsafe).getObject(bag, field)
    fun putInt2(bag: Any, field: Long, value: Int) = (impl as Unsafe).putInt(bag, field, value)
    fun putLong2(bag: Any, field: Long, value: Long) = (impl as Unsafe).putLong(bag, field, value)
    fun putObject2(bag: Any, field: Long, value: Any?) = (impl as Unsafe).putObject(bag, field, value)

    fun getBoolean(bag: Any, field: Long) = (impl as Unsafe).getBoolean(bag, field)
    fun getDouble(bag: Any, field: Long) = (impl as Unsafe).getDouble(bag, field)
    fun getFloat(bag: Any, field: Long) = (impl as Unsafe).getFloat(bag, field)
    fun putBoolean(bag: Any, field: Long, value: Boolean) = (impl as Unsafe).putBoolean(bag, field, value)
    fun putByte(bag: Any, field: Long, value: Byte) = (impl as Unsafe).putByte(bag, field, value)
    fun putDouble(bag: Any, field: Long, value: Double) = (impl as Unsafe).putDouble(bag, field, value)
    fun putFloat(bag: Any, field: Long, value: Float) = (impl as Unsafe).putFloat(bag, field, value)
}
