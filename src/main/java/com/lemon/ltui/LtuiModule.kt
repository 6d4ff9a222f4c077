/*
 * Declares the single LtuiModule instance; all its behaviour comes from BaseModule.
 */
package com.lemon.ltui

import com.lemon.app.BaseModule

object LtuiModule: BaseModule()
