package com.prinoren.ui.model

/**
 * Page data of the float center page; the page keeps no input of its own.
 */
class FloatCenterPageData
