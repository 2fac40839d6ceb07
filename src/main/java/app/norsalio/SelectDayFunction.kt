/*
 * Forwards each chosen day string to the view model's selectDay.
 */
package app.norsalio

internal class SelectDayFunction(
    private val receiver: MainViewModel
) : (String) -> Unit {
    override fun invoke(day: String) {
        receiver.selectDay(day)
    }
}
