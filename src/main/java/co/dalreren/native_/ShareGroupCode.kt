package co.dalreren.native_

import android.content.Context
import android.content.Intent
import org.json.JSONObject

internal fun shareGroupCode(context: Context, sn: JSONObject, group: DGroup) {
    // Falls back to group.code when the snapshot lacks the group object or inviteCode, or holds a
    // blank one.
    val code = sn.optJSONObject("group")?.optString("inviteCode", group.code).orEmpty()
        .ifBlank { group.code }
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(
            Intent.EXTRA_TEXT,
            "انضم إلى مجموعة الذكر «${group.name}» في آية ريلز بهذا الكود: $code",
        )
    // NEW_TASK lets this start from a non-Activity context.
    context.startActivity(
        Intent.createChooser(intent, "مشاركة الكود").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
