/*
 * Does nothing and returns a fixed message; PlanRetentionInput hands it to ask with its input
 * error.
 */
package co.dalreren.native_

internal class RetentionNoopAction : suspend () -> String {
    override suspend fun invoke(): String {
        return "لم يتم تنفيذ شيء"
    }
}
