/*
 * Exposes auditTaleText as a function value that takes a TextLayoutResult.
 */
package pro.lorsavel.app.tales

import androidx.compose.ui.text.TextLayoutResult

internal val TaleBodyAudit: (TextLayoutResult) -> Unit = ::auditTaleText
