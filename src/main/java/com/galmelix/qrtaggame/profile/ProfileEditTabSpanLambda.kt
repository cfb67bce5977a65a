/*
 * Adapts a per-item grid span function so that the grid can ask for each span by index.
 */
package com.galmelix.qrtaggame.profile

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ProfileEditTabSpanLambda(
    private val span: LazyGridItemSpanScope.(item: Any?) -> GridItemSpan,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The span scope is passed through unchanged, and an index outside items throws.
     */
    override fun invoke(p1: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span.invoke(p1, items[index])
}
