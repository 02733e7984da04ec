/*
 * Holds a reference to auditTaleText typed as a TextLayoutResult callback.
 */
package pro.lorsavel.app.tales

import androidx.compose.ui.text.TextLayoutResult

internal val TaleBodyAudit5: (TextLayoutResult) -> Unit = ::auditTaleText
