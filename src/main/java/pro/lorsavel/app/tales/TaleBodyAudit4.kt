/*
 * Wraps auditTaleText in a function value for TextLayoutResult callbacks.
 */
package pro.lorsavel.app.tales

import androidx.compose.ui.text.TextLayoutResult

internal val TaleBodyAudit4: (TextLayoutResult) -> Unit = ::auditTaleText
