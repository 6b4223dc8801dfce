package com.prinoren.ui.model

/**
 * Page data of the VIP center page; the page keeps no input of its own.
 */
class VipCenterPageData
