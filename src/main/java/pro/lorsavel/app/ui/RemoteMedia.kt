/*
 * Holds process-wide nullable callbacks and flags that a screen sets on entry and clears on exit,
 * so remote-control input reaches whichever screen is open. A null callback means no screen
 * handles that action.
 */
package pro.lorsavel.app.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Мост действий пульта к открытому экрану: экран регистрирует свои обработчики
 * и очищает их при выходе.
 */
object RemoteMedia {
    /** Изменение насыщенности на шаг. */
    var satDelta: ((Int) -> Unit)? = null
    /** Установка насыщенности в заданное значение. */
    var satSet: ((Int) -> Unit)? = null
    /** Переключение меню. */
    var menuToggle: (() -> Unit)? = null

    /** Текущая насыщенность (null — нет активного экрана с насыщенностью). */
    @Volatile
    var voiceSat: Int? = null

    /** Обработчик клавиш видеоплеера по имени клавиши. */
    var videoKey: ((String) -> Unit)? = null

    /** Видео дошло до конца. */
    @Volatile
    var videoEndActive: Boolean = false

    /** Вернуть фокус на экран окончания. */
    var endFocus: (() -> Unit)? = null

    /** Счётчик нажатий кнопки поиска и последнее обработанное значение. */
    val searchTick = MutableStateFlow(0)
    /**
     * searchTick counts presses. Comparing it with handledSearchTick lets a consumer tell a new
     * press from one it already handled.
     */
    @Volatile
    var handledSearchTick = 0
}
