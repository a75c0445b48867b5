// Stand-in for the material icon Icons.Filled.SmartphoneOff, which no served material-icons-extended holds: a plain phone-shaped placeholder.
package androidx.compose.material.icons.filled

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.ui.graphics.vector.ImageVector

private var _smartphoneOff: ImageVector? = null

/** One solid rounded rectangle (a phone's outline shape) on the 24x24 icon grid. */
val Icons.Filled.SmartphoneOff: ImageVector
    get() = _smartphoneOff ?: materialIcon(name = "Filled.SmartphoneOff") {
        materialPath {
            moveTo(8.0f, 1.0f)
            horizontalLineToRelative(8.0f)
            curveToRelative(1.1f, 0.0f, 2.0f, 0.9f, 2.0f, 2.0f)
            verticalLineToRelative(18.0f)
            curveToRelative(0.0f, 1.1f, -0.9f, 2.0f, -2.0f, 2.0f)
            horizontalLineTo(8.0f)
            curveToRelative(-1.1f, 0.0f, -2.0f, -0.9f, -2.0f, -2.0f)
            verticalLineTo(3.0f)
            curveToRelative(0.0f, -1.1f, 0.9f, -2.0f, 2.0f, -2.0f)
            close()
        }
    }.also { _smartphoneOff = it }
