/*
 * Binds auditTaleText to a callback value taking a TextLayoutResult.
 */
package pro.lorsavel.app.tales

import androidx.compose.ui.text.TextLayoutResult

internal val TaleBodyAudit2: (TextLayoutResult) -> Unit = ::auditTaleText
