package co.dalreren.native_

// ───── announcements ─────
private class AnnouncementsNoopAction : suspend () -> String {
    /**
     * Does nothing and just returns a fixed status message.
     */
    override suspend fun invoke(): String {
        return "لم يتم تنفيذ شيء"
    }
}
