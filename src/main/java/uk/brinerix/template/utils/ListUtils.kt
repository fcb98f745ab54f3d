package uk.brinerix.template.utils

import android.os.Parcelable
import androidx.recyclerview.widget.DiffUtil
import org.parceler.Parcels

object ListUtils {

    fun interface Predicate<T> {
        fun apply(item: T): Boolean
    }

    fun interface Comparator<T> {
        fun apply(firstItem: T, secondItem: T): Boolean
    }

    fun interface Transformer<T, E> {
        fun apply(item: T): E
    }

    fun interface Supplier<T> {
        fun get(): T
    }

    fun interface Applier<T> {
        fun apply(item: T)
    }

    /**
     * A null predicate matches nothing and gives an empty list.
     */
    @JvmStatic
    fun <T> filter(list: List<T>?, predicate: Predicate<T>?): List<T> =
        list?.filter { predicate?.apply(it) == true }
            ?: emptyList()

    /**
     * A matching null element gives -1, because firstOrNull cannot tell it from no match. The
     * index comes from equals, so it is the first element equal to the match.
     */
    @JvmStatic
    fun <T> indexOf(list: List<T>?, predicate: Predicate<T>?): Int =
        list?.firstOrNull { predicate?.apply(it) == true }?.let { list.indexOf(it) } ?: -1

    @JvmStatic
    fun <T> hasElement(list: List<T>?, predicate: Predicate<T>?): Boolean = if (!list.isNullOrEmpty()) list.any { predicate?.apply(it) == true } else false

    /**
     * Null results are dropped, so the output can be shorter than the input. A null transformer
     * gives an empty list.
     */
    @JvmStatic
    fun <E, T> map(list: List<T>?, transformer: Transformer<T, E>?): List<E> = list?.mapNotNull { transformer?.apply(it) } ?: emptyList()

    @JvmStatic
    fun <E, T> filterAndMap(list: List<T>?, predicate: Predicate<T>?, transformer: Transformer<T, E>?): List<E> =
        filter(list, predicate).mapNotNull { transformer?.apply(it) }

    /**
     * Returns a copy taken before the applier runs, even when the applier is null.
     */
    @JvmStatic
    fun <T> forEach(list: List<T>?, applier: Applier<T>?): List<T> =
        list?.toList()?.apply { forEach { applier?.apply(it) } } ?: emptyList()

    /**
     * A null result means either no match or a matching null element.
     */
    @JvmStatic
    fun <T> findFirstOrNull(list: List<T>?, predicate: Predicate<T>?): T? =
        list?.firstOrNull { predicate?.apply(it) == true }

    /**
     * defaultValue is also returned when onFind is null or yields null.
     */
    @JvmStatic
    fun <T, R> findFirstAndTransform(
        list: List<T>?,
        predicate: Predicate<T>?,
        onFind: Transformer<T, R>?,
        defaultValue: R
    ): R = findFirstOrNull(list, predicate)?.let { onFind?.apply(it) } ?: defaultValue

    object Parceling {

        @JvmStatic
        fun <T> parcel(list: List<T>?): ArrayList<Parcelable> =
            ArrayList(list?.map { Parcels.wrap<T>(it) } ?: emptyList())

        @JvmStatic
        fun <T> unparcel(list: List<Parcelable>?): ArrayList<T> =
            ArrayList(list?.map { Parcels.unwrap<T>(it) } ?: emptyList())

    }

    @JvmStatic
    fun <T> getDiffUtilInstance(
        oldList: List<T>?,
        newList: List<T>?,
        itemsComparator: Comparator<T>,
        contentComparator: Comparator<T>
    ): DiffUtil.Callback =
        object : DiffUtil.Callback() {
            // A null list reports size 0, so DiffUtil only asks for positions in non-null lists.
            override fun getOldListSize(): Int = oldList?.size ?: 0

            override fun getNewListSize(): Int = newList?.size ?: 0

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                if (oldList != null && newList != null) itemsComparator.apply(
                    oldList[oldItemPosition],
                    newList[newItemPosition]
                ) else false

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                if (oldList != null && newList != null) contentComparator.apply(
                    oldList[oldItemPosition],
                    newList[newItemPosition]
                ) else false

        }
}
