package app.norsalio

internal class SignOutCall(
    private val old: ServerConfig,
) {
    internal suspend operator fun invoke() {
        // Failures of the server-side logout are ignored.
        runCatching { Api(old).logOut() }
    }
}
