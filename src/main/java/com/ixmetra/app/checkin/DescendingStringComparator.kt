/*
 * Sorts strings in reverse natural order by swapping the compareTo operands.
 */
package com.ixmetra.app.checkin

class DescendingStringComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = b.compareTo(a)
}
