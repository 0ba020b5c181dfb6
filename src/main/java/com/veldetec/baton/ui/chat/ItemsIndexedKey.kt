package com.veldetec.baton.ui.chat

/** itemsIndexed 的 key 适配：按索引取出条目，转发给 key(索引, 条目)。 */
class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * i must be a valid index into items, or the lookup throws.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
