/*
 * Exposes auditTaleText as the TextLayoutResult callback for tale button text.
 */
package pro.lorsavel.app.tales

import androidx.compose.ui.text.TextLayoutResult

internal val TaleButtonAudit: (TextLayoutResult) -> Unit = ::auditTaleText
