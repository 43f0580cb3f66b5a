/*
 * Supplies a fresh two-slot Int array, both slots null, on each call.
 */
package com.syvonix.lib.applet.page

/**
 * 创建长度为2的Integer数组
 *
 * @return 元素均为null的数组
 */
internal object IntegerPairFactory : () -> Array<Int?> {

    override fun invoke(): Array<Int?> {
        return arrayOfNulls(2)
    }
}
