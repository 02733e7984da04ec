package pro.lorsavel.app.blog

/** Просмотры с разбивкой на триады: 12 345 678. */
internal fun blogViewsText(views: Long): String =
    views.coerceAtLeast(0).toString().reversed().chunked(3).joinToString(" ").reversed()
