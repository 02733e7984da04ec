/*
 * Provides auditTaleText as a TextLayoutResult callback for tale body text.
 */
package pro.lorsavel.app.tales

import androidx.compose.ui.text.TextLayoutResult

internal val TaleBodyAudit3: (TextLayoutResult) -> Unit = ::auditTaleText
