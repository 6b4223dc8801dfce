package com.prinoren.ui.model

/**
 * Page data of the user center page; the page keeps no input of its own.
 */
class UserCenterPageData
