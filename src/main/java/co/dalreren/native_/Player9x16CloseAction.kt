package co.dalreren.native_

// ---------- مشغل شاشة كاملة 9:16 ----------
/**
 * إجراء إغلاق مشغل 9:16: يستدعي onClose.
 */
internal class Player9x16CloseAction(private val onClose: () -> Unit) {
    /**
     * Forwards to onClose with no checks; every call invokes it again.
     */
    operator fun invoke() {
        onClose()
    }
}
