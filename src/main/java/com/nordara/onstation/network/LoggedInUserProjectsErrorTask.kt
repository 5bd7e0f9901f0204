package com.nordara.onstation.network

/**
 * Компонент содержит обратный вызов ошибки загрузки данных Проектов User
 * Callback component for User Projects data loading error
 *
 * @param error Handler collback for error downloading Projects
 */
class LoggedInUserProjectsErrorTask(
    private val error: () -> Unit
) {
    /**
     * Calls error directly on the caller's thread, with no scope.
     */
    fun run() {
        error()
    }
}
