/*
 * Declares a single public top-level integer constant whose value is 99.
 */
package com.dorrovio

const val LINK_UI_REQUEST = 99
