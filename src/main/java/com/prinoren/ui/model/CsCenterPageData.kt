package com.prinoren.ui.model

/**
 * Page data of the customer service page; the page keeps no input of its own.
 */
class CsCenterPageData
