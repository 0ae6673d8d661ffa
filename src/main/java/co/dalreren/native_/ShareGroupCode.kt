package co.dalreren.native_

import android.content.Context
import org.json.JSONObject

internal fun shareGroupCode(context: Context, sn: JSONObject, group: DGroup) {
    // Falls back to group.code when the snapshot lacks the group object or inviteCode, or holds a
    // blank one.
    val code = sn.optJSONObject("group")?.optString("inviteCode", group.code).orEmpty()
        .ifBlank { group.code }
    val text = "انضم إلى مجموعة الذكر «${group.name}» في آية ريلز بهذا الكود: $code"
    // shareSheet adds NEW_TASK so this starts from a non-Activity context; with no app to share
    // with, the text goes to the clipboard.
    if (!shareSheet(context, text, "مشاركة الكود")) copyClip(context, text)
}
