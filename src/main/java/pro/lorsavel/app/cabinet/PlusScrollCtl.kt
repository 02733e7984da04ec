package pro.lorsavel.app.cabinet

import androidx.compose.foundation.ScrollState

/** Состояние скролла экрана Диафильм+ и верх контейнера для прокрутки к блокам. */
class PlusScrollCtl(val scroll: ScrollState, val containerTop: () -> Float)
