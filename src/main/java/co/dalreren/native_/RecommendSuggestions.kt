/*
 * Passes the context, text and number straight to Ideas.recommend and returns its list.
 */
package co.dalreren.native_

import android.content.Context

suspend fun ideaQuery(ctx: Context, t: String, o: Int): List<Suggestion> {
    return Ideas.recommend(ctx, t, o)
}
