package yo.activity

/**
 * A launch intent the app can not open.
 */
class YoActivityInputException(message: String) : Exception(message)
