/*
 * Declares an enum with no constants, so it has no values.
 */
package com.pelnovia.apps.md.view.gui

enum class AdjustmentMethod {
}
