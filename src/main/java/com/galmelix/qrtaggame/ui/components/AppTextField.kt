/*
 * Wraps a Material 3 outlined text field so callers can set its colours through a few parameters,
 * and the field always fills the available width.
 */
package com.galmelix.qrtaggame.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.VisualTransformation

/**
 * The defaults come from the Material colour scheme: the label uses onSurface at 0.72 alpha, the
 * idle border uses onSurface at 0.45 alpha, and the container is transparent so the backdrop shows
 * through.
 */
@Composable
fun AppTextField(
    value: String,
    label: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    labelColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
    borderColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
    focusedBorderColor: Color = MaterialTheme.colorScheme.primary,
    containerColor: Color = Color.Transparent
) {
    // focusedBorderColor also tints the focused label and the cursor. Text and container colours
    // stay the same whether or not the field has focus. fillMaxWidth is chained after the caller's
    // modifier.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = {
            Text(text = label)
        },
        modifier = modifier.fillMaxWidth(),
        visualTransformation = visualTransformation,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textColor,
            unfocusedTextColor = textColor,
            focusedContainerColor = containerColor,
            unfocusedContainerColor = containerColor,
            focusedBorderColor = focusedBorderColor,
            unfocusedBorderColor = borderColor,
            focusedLabelColor = focusedBorderColor,
            unfocusedLabelColor = labelColor,
            cursorColor = focusedBorderColor
        )
    )
}
