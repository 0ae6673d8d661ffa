package co.dalreren.native_

/**
 * Dialog action for error prompts that does nothing but return a message.
 */
internal class LimitNoopAction : suspend () -> String {
    override suspend fun invoke(): String {
        return "لم يتم تنفيذ شيء"
    }
}
